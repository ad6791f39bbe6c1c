package org.evvabex.example

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import org.evvabex.exposition.graphql.GraphQLBuilder
import org.evvabex.exposition.graphql.GraphQLRequest

/**
 * Reads one GraphQL request a line from standard input and prints each response as one line of JSON.
 */
fun main() {
    val builder = GraphQLBuilder()
    builder.add(BookController(InMemoryBookRepository()))
    val engine = builder.build()
    val mapper = jacksonObjectMapper()
    generateSequence(::readLine).filter { it.isNotBlank() }.forEach {
        println(mapper.writeValueAsString(engine.execute(GraphQLRequest(it))))
    }
}
