/*
 * Contract for running a GraphQLRequest and producing its GraphQLResponse.
 */
package org.evvabex.exposition.graphql

interface GraphQLEngine {
    fun execute(request: GraphQLRequest): GraphQLResponse
}
