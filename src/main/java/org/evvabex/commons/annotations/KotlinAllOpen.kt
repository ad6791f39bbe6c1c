package org.evvabex.commons.annotations

/**
 * Registered with Kotlin's all-open compiler plugin (see pom.xml): an annotated class and its members
 * are open.
 */
annotation class KotlinAllOpen
