/*
 * Runtime annotation naming a method parameter's argument in the schema.
 */
package org.evvabex.exposition.graphql

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

@Retention(AnnotationRetention.RUNTIME)
annotation class GraphQLArgument(val name: String)
