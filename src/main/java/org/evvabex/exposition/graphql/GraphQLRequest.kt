/*
 * Holds a query string with its variables and operation name, both defaulting empty.
 */
package org.evvabex.exposition.graphql

class GraphQLRequest(
    val query: String,
    val variables: Map<String, Any?> = mapOf(),
    val operationName: String = ""
)
