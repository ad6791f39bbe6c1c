package org.evvabex.domain.support

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import kotlin.reflect.KClass

/**
 * Turns a model into an instance of another class by its properties; properties that the target
 * class lacks are ignored, and null maps to null.
 */
object ModelMapper {

    private val mapper: ObjectMapper = jacksonObjectMapper()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

    fun <T> map(input: Any?, kind: Class<T>): T = mapper.convertValue(input, kind)

    fun <T : Any> map(input: Any?, kind: KClass<T>): T = map(input, kind.java)

    fun <T : Any> map(input: List<*>, kind: KClass<T>): List<T> = input.map { map(it, kind) }
}
