/*
 * Adapts a graphql-java GraphQL instance to the GraphQLEngine interface. The request's query,
 * operation name and variables are packed into an ExecutionInput and run. The ExecutionResult is
 * then reduced to a GraphQLResponse that carries either the data or a list of message maps.
 */
package org.evvabex.exposition.adapters

import graphql.ExceptionWhileDataFetching
import graphql.ExecutionInput
import graphql.ExecutionResult
import graphql.GraphQL
import graphql.GraphQLError
import org.evvabex.exposition.graphql.GraphQLEngine
import org.evvabex.exposition.graphql.GraphQLRequest
import org.evvabex.exposition.graphql.GraphQLResponse

class DefaultGraphQLEngineImpl(private val graphQL: GraphQL) : GraphQLEngine {

    override fun execute(request: GraphQLRequest): GraphQLResponse {

        val executionInput = ExecutionInput.newExecutionInput()
            .query(request.query)
            .operationName(request.operationName)
            .variables(request.variables)
            .build()

        val executionResult: ExecutionResult = graphQL.execute(executionInput)

        // Adaptamos resultados en estructura neutra
        val data = executionResult.getData<Map<String, Any>>()

        // Each error becomes a single-entry map holding only its message, so locations, paths and
        // extensions are not carried over.
        val errors = executionResult.errors.map { error: GraphQLError ->
            when (error) {
                is ExceptionWhileDataFetching -> {
                    // Prefer the message of the underlying cause, falling back to the exception's own
                    // message, then to the error's
                    val ex = error.exception
                    val message = ex.cause?.message ?: ex.message ?: error.message
                    mapOf("message" to message)
                }
                else -> mapOf("message" to error.message!!)
            }
        }

        // When any error is present, an empty map is sent instead of the data, so any partial data
        // the execution returned is dropped.
        return if (executionResult.errors.isNullOrEmpty()) {
            GraphQLResponse(data = data)
        } else {
            GraphQLResponse(emptyMap(), errors)
        }
    }
}
