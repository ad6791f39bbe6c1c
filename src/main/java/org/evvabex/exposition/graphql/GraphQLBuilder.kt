/*
 * Collects operation objects in a set, and each build call passes them to GraphQLFactory, wrapping
 * the resulting GraphQL in DefaultGraphQLEngineImpl.
 */
package org.evvabex.exposition.graphql

import graphql.GraphQL
import org.evvabex.exposition.adapters.DefaultGraphQLEngineImpl
import org.evvabex.exposition.adapters.GraphQLFactory
import java.util.HashSet

class GraphQLBuilder {

    private val types = HashSet<Any>()

    fun add(operation: Any) {
        types.add(operation)
    }

    fun build(): GraphQLEngine {
        return DefaultGraphQLEngineImpl(buildGraph())
    }

    fun buildGraph(): GraphQL {
        return GraphQLFactory(types).build()
    }
}
