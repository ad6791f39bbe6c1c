package org.evvabex.domain.repository

/**
 * Implemented by a caller's filter; the caller's Repository applies it.
 */
interface EntityFilter
