package org.evvabex.domain.repository

/**
 * A page number, counted from 0, and the number of entities on a page.
 */
data class Paging(val page: Int, val size: Int)
