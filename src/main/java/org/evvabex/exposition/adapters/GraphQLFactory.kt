/*
 * Builds an executable GraphQL schema by reflecting over a set of service objects. build passes
 * each service to scanObjet, which turns every function annotated as a query or mutation into a
 * field on the root Query or Mutation type and wires a data fetcher for it. createOperation
 * derives the field's arguments and return type through createType, which maps Kotlin types to
 * scalars, lists or object types; createObjectType builds input or output object types
 * recursively. Object types are cached by name in typesRegistry, which build then hands to the
 * schema so that type references can resolve; methodsArgumentsMaps is filled per method as a side
 * effect of createOperation.
 */
package org.evvabex.exposition.adapters

import com.fasterxml.jackson.annotation.JsonProperty
import graphql.GraphQL
import graphql.Scalars
import graphql.scalars.ExtendedScalars
import graphql.schema.FieldCoordinates
import graphql.schema.GraphQLCodeRegistry
import graphql.schema.GraphQLFieldDefinition
import graphql.schema.GraphQLInputObjectField
import graphql.schema.GraphQLInputObjectType
import graphql.schema.GraphQLInputType
import graphql.schema.GraphQLList
import graphql.schema.GraphQLNonNull
import graphql.schema.GraphQLObjectType
import graphql.schema.GraphQLOutputType
import graphql.schema.GraphQLSchema
import graphql.schema.GraphQLType
import graphql.schema.GraphQLTypeReference
import graphql.schema.idl.RuntimeWiring
import java.lang.reflect.Method
import java.util.Date
import kotlin.reflect.KClass
import kotlin.reflect.KFunction
import kotlin.reflect.KType
import kotlin.reflect.full.declaredMembers
import kotlin.reflect.full.isSubclassOf
import kotlin.reflect.full.memberFunctions
import kotlin.reflect.full.memberProperties
import kotlin.reflect.full.starProjectedType
import kotlin.reflect.full.valueParameters
import kotlin.reflect.jvm.javaField
import kotlin.reflect.jvm.javaMethod
import kotlin.reflect.jvm.jvmErasure
import org.evvabex.commons.StringUtil
import org.evvabex.domain.repository.EntityId
import org.evvabex.exposition.graphql.GraphQLArgument
import org.evvabex.exposition.graphql.GraphQLID
import org.evvabex.exposition.graphql.GraphQLMutation
import org.evvabex.exposition.graphql.GraphQLQuery

class GraphQLFactory(private val types: Set<Any>) {
    /**
     * Per reflected Java method, maps JVM positional names such as arg0 to the declared Kotlin
     * parameter names.
     */
    private val methodsArgumentsMaps = mutableMapOf<Method, MutableMap<String, String>>()
    /**
     * Object types built so far, keyed by GraphQL type name; it may briefly hold a type reference
     * while that type is still being built.
     */
    private val typesRegistry = mutableMapOf<String, GraphQLType>()

    fun build(): GraphQL {
        val query = GraphQLObjectType.newObject().name("Query")
        val mutation = GraphQLObjectType.newObject().name("Mutation")
        val codeRegistry = GraphQLCodeRegistry.newCodeRegistry()

        RuntimeWiring.newRuntimeWiring().scalar(ExtendedScalars.Json)
        RuntimeWiring.newRuntimeWiring().scalar(ExtendedScalars.Object)
        RuntimeWiring.newRuntimeWiring().scalar(ExtendedScalars.Url)
        RuntimeWiring.newRuntimeWiring().scalar(Scalars.GraphQLID)
        types.forEach { scanObjet(codeRegistry, query, mutation, it) }

        // Every registered object type is added explicitly because fields that point back to a
        // type under construction hold only a GraphQLTypeReference, which must resolve against a
        // type in the schema.
        val schema = GraphQLSchema
            .newSchema()
            .mutation(mutation)
            .query(query)
            .additionalTypes(typesRegistry.values.toSet())
            .codeRegistry(codeRegistry.build())
            .build()

        return GraphQL
            .newGraphQL(schema)
            .build()
    }

    private fun scanObjet(
        codeRegistry: GraphQLCodeRegistry.Builder,
        query: GraphQLObjectType.Builder,
        mutation: GraphQLObjectType.Builder,
        service: Any
    ) {
        // Functions with neither annotation are skipped; if both are present, the function becomes
        // a mutation only.
        for (method in service::class.memberFunctions) {
            val aMutation = (method.annotations.find { it is GraphQLMutation } as GraphQLMutation?)
            val aQuery = method.annotations.find { it is GraphQLQuery } as GraphQLQuery?
            if (aMutation == null && aQuery == null) {
                continue
            }
            // The mutation's name wins over the query's; a name that trimToNull turns into null
            // falls through to the next choice and finally to the Kotlin function name.
            val name = aMutation?.name.let { StringUtil.trimToNull(it) }
                ?: aQuery?.name.let { StringUtil.trimToNull(it) }
                ?: method.name
            val operation = createOperation(name, "", method)
            if (aMutation != null) {
                mutation.field(operation)
            } else if (aQuery != null) {
                query.field(operation)
            }
            val parentType = if (aMutation != null) "Mutation" else "Query"
            // The coordinates must use the same name as the field just added, or the fetcher would
            // not be attached to it.
            codeRegistry.dataFetcher(FieldCoordinates.coordinates(parentType, name), MethodDataFetecher(method, service))
        }
    }

    private fun createOperation(
        name: String,
        prefix: String,
        method: KFunction<*>
    ): GraphQLFieldDefinition.Builder {
        // With a prefix such as get and a name user, the field becomes getUser; scanObjet always
        // passes an empty prefix, so the name is used unchanged there.
        var fieldName = name
        if (prefix.isNotBlank()) {
            fieldName = prefix + fieldName[0].uppercaseChar() + fieldName.substring(1)
        }
        val arguments = method.valueParameters.map { parameter ->
            val aArgument = parameter.annotations.find { it is GraphQLArgument } as GraphQLArgument?
            val aId = parameter.annotations.find { it is GraphQLID } as GraphQLID?
            val argumentName = aArgument?.name ?: parameter.name
            // A parameter marked with GraphQLID is exposed as the ID scalar whatever its Kotlin
            // type; otherwise its type is mapped in input mode, so object parameters become
            // Input-suffixed input types.
            var argumentType = if (aId != null) Scalars.GraphQLID else this.createType(parameter.type, true)
            // Nullability comes from the parameter's Kotlin type, as for input fields below.
            if (!parameter.type.isMarkedNullable) argumentType = GraphQLNonNull(argumentType)

            // Maps the JVM argument name (arg0, arg1, ...) to the declared parameter name
            val argumentNames = methodsArgumentsMaps.getOrPut(method.javaMethod!!) {
                mutableMapOf()
            }
            // parameter.index counts the receiver at 0, so the first value parameter has index 1
            // and is stored under arg0.
            argumentNames["arg" + (parameter.index - 1)] = parameter.name!!

            // The cast holds for types produced in input mode, which yields scalars, lists or
            // input object types.
            graphql.schema.GraphQLArgument.newArgument().name(argumentName).type(argumentType as GraphQLInputType).build()
        }
        // The builder is returned unbuilt; scanObjet adds it to the root type, and the return type
        // is mapped in output mode.
        return GraphQLFieldDefinition.newFieldDefinition().name(fieldName)
            .type(this.createType(method.returnType, false) as GraphQLOutputType)
            .argument(arguments)
    }

    private fun createType(type: KClass<*>, input: Boolean): GraphQLType {
        return createType(type.starProjectedType, input)
    }

    private fun createType(type: KType, input: Boolean): GraphQLType {
        val jvmType = type.jvmErasure
        // Exact scalar matches are checked before the subclass checks, so a plain Map takes the
        // Json branch at the top and only its subtypes reach the later Map check.
        return when {
            jvmType == String::class -> Scalars.GraphQLString
            jvmType == Int::class -> Scalars.GraphQLInt
            jvmType == Boolean::class -> Scalars.GraphQLBoolean
            jvmType == Short::class -> Scalars.GraphQLShort
            jvmType == Float::class -> Scalars.GraphQLFloat
            jvmType == Long::class -> Scalars.GraphQLLong
            jvmType == Byte::class -> Scalars.GraphQLByte
            jvmType == Map::class -> ExtendedScalars.Json
            jvmType == Date::class -> ExtendedScalars.DateTime
            jvmType == Unit::class -> {
                throw Error("GraphQL operation is returning a valid type")
            }

            jvmType.isSubclassOf(EntityId::class) -> Scalars.GraphQLID
            // The element type comes from the first type argument, so List<String> becomes a list
            // of String.
            jvmType.isSubclassOf(Collection::class) -> GraphQLList(this.createType(type.arguments.first().type!!, input))
            // A Map subtype is Json too, as a plain Map.
            jvmType.isSubclassOf(Map::class) -> ExtendedScalars.Json
            jvmType.declaredMembers.isEmpty() -> {
                TODO("Unsupported type: " + jvmType.simpleName)
            }

            else -> this.createObjectType(jvmType, input)
        }
    }

    private fun createObjectType(
        jvmType: KClass<*>,
        input: Boolean
    ): GraphQLType {
        var typeName = jvmType.simpleName!!
        // In input mode a class User is named UserInput, while names already ending in Input or
        // Filter are kept as they are.
        if (input && !typeName.endsWith("Input") && !typeName.endsWith("Filter")) {
            typeName += "Input"
        }
        // Returning the cached entry ends recursion for self-referencing classes and lets each
        // name be built only once.
        if (typesRegistry.containsKey(typeName)) {
            return typesRegistry[typeName]!!
        }
        // Placeholder entry so that recursive references to this type stop here, as a reference to it
        typesRegistry[typeName] = GraphQLTypeReference.typeRef(typeName)
        val finalType: GraphQLType
        if (input) {
            val objectField = GraphQLInputObjectType.newInputObject().name(typeName)
            for (prop in jvmType.memberProperties) {
                // JsonProperty is looked up on the Kotlin property first and then on its Java
                // backing field; a property with neither annotation is always included.
                val property = prop.annotations.find { it is JsonProperty } as JsonProperty?
                    ?: prop.javaField?.getAnnotation(JsonProperty::class.java)
                // Read-only properties are left out of input types, and a property whose Kotlin
                // type is not nullable becomes a non-null input field.
                if (property?.access != JsonProperty.Access.READ_ONLY) {
                    var ftype = this.createType(prop.returnType, input) as GraphQLInputType
                    if (!prop.returnType.isMarkedNullable) {
                        ftype = GraphQLNonNull(ftype)
                    }
                    val field = GraphQLInputObjectField.newInputObjectField()
                        .name(prop.name)
                        .type(ftype)
                    objectField.field(field)
                }
            }
            finalType = objectField.build()
        } else {
            val objectField = GraphQLObjectType.newObject().name(typeName)
            for (prop in jvmType.memberProperties) {
                val property = prop.annotations.find { it is JsonProperty } as JsonProperty?
                    ?: prop.javaField?.getAnnotation(JsonProperty::class.java)
                // Write-only properties are left out of output types.
                if (property?.access != JsonProperty.Access.WRITE_ONLY) {
                    val field = GraphQLFieldDefinition.newFieldDefinition()
                        .name(prop.name)
                        .type(this.createType(prop.returnType, input) as GraphQLOutputType)
                    objectField.field(field)
                }
            }
            finalType = objectField.build()
        }
        // Replaces the placeholder reference with the finished type, so later lookups by this name
        // get the full type.
        typesRegistry[typeName] = finalType
        return finalType
    }
}
