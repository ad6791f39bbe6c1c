/*
 * Runtime-retained annotation with an optional name that defaults to empty.
 */
package org.evvabex.exposition.graphql

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

@Retention(AnnotationRetention.RUNTIME)
annotation class GraphQLQuery(val name: String = "")
