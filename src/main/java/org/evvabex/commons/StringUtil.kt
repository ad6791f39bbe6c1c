package org.evvabex.commons

object StringUtil {

    /**
     * Null for null or blank text, else the text without its leading and trailing white space.
     */
    fun trimToNull(value: String?): String? = value?.trim()?.ifEmpty { null }
}
