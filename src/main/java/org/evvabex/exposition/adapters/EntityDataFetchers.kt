/*
 * Declares a singleton object in this package that has no members.
 */
package org.evvabex.exposition.adapters

object EntityDataFetchers {

}
