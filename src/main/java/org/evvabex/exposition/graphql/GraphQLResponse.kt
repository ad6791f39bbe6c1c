/*
 * Carries result data and optional errors; null errors count as none.
 */
package org.evvabex.exposition.graphql

class GraphQLResponse(
    val data: Map<String, Any?>,
    val errors: List<Map<String, String>>? = null
) {
    fun hasErrors() = errors?.isNotEmpty() ?: false
}
