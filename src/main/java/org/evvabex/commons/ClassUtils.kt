package org.evvabex.commons

import java.lang.reflect.ParameterizedType

object ClassUtils {

    /**
     * The nearest parameterized generic superclass of type, walking up past plain superclasses.
     */
    fun getParameterizedType(type: Class<*>): ParameterizedType {
        var current: Class<*> = type
        while (true) {
            val superType = current.genericSuperclass
            if (superType is ParameterizedType) return superType
            current = current.superclass ?: throw IllegalArgumentException("${type.name} has no parameterized superclass")
        }
    }
}
