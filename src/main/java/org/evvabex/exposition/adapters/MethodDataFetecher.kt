package org.evvabex.exposition.adapters

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import graphql.schema.DataFetcher
import graphql.schema.DataFetchingEnvironment
import kotlin.reflect.KCallable
import kotlin.reflect.full.findAnnotation
import kotlin.reflect.full.isSubclassOf
import kotlin.reflect.full.valueParameters
import kotlin.reflect.jvm.jvmErasure
import org.evvabex.exposition.graphql.GraphQLArgument

class MethodDataFetecher(private val method: KCallable<*>, private val target: Any) : DataFetcher<Any?> {

    private val mapper: ObjectMapper = jacksonObjectMapper()
    /**
     * The method's parameters, keyed by each argument's name in the schema: its @GraphQLArgument
     * name, else the parameter's name.
     */
    private val params = method.valueParameters.map { (it.findAnnotation<GraphQLArgument>()?.name ?: it.name) to it }.toMap()

    override fun get(env: DataFetchingEnvironment): Any? {

        // A parameter with a default is not passed when its argument is left out, so the default applies.
        val args = params.filter { (key, parameter) -> !parameter.isOptional || env.arguments.containsKey(key) }.map { (key, parameter) ->
            val type = parameter.type
            val kind = type.jvmErasure
            val arg = env.arguments[key]

            val value = when {
                // An argument missing from the request becomes null; the schema lets only a
                // nullable parameter's argument be left out.
                arg == null -> null
                // Collections are always converted to a List of the first type argument; a
                // star-projected element type throws on the !!.
                kind.isSubclassOf(Collection::class) ->
                    mapper.convertValue(
                        arg, mapper.typeFactory.constructCollectionType(
                            java.util.List::class.java,
                            type.arguments.first().type!!.jvmErasure.java
                        )
                    )
                else -> mapper.convertValue(arg, type.jvmErasure.java)
            }
            parameter to value
        }
        // the receiver is passed as the first parameter of the call
        val all = (listOf(method.parameters.first() to target) + args).toMap()
        return method.callBy(all)
    }
}
