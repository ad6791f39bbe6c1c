/*
 * Builds a GraphQL engine from annotated Kotlin classes and checks what the builder derives from
 * them. It covers field and argument names, nullability, input and output object types, scalar
 * mappings, and how thrown exceptions become error messages. Library supplies the queries and
 * mutations, while Named only exercises naming. fieldTypes reads a type's fields back by
 * introspection, so schema shapes can be compared as strings.
 */
package org.evvabex.exposition.graphql

import com.fasterxml.jackson.annotation.JsonProperty
import org.evvabex.example.BookId
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class GraphQLBuilderTest {

    /**
     * age is READ_ONLY, so it appears only on the output type. password is WRITE_ONLY, so it
     * appears only on the input type PersonInput.
     */
    class Person(
        val name: String,
        val nickname: String?,
        @field:JsonProperty(access = JsonProperty.Access.READ_ONLY) val age: Int = 0,
        @field:JsonProperty(access = JsonProperty.Access.WRITE_ONLY) val password: String = ""
    )

    /**
     * Every property has a default, so everything() builds it without arguments. Its properties
     * cover each scalar mapping checked below, plus a nullable self reference.
     */
    class Everything(
        val string: String = "s", val int: Int = 1, val boolean: Boolean = true, val short: Short = 2,
        val float: Float = 1.5f, val long: Long = 3, val byte: Byte = 4, val map: Map<String, Any> = mapOf("k" to 1),
        val id: BookId = BookId("b-1"), val list: List<Person> = listOf(), val person: Person = Person("p", null),
        val hashMap: HashMap<String, Int> = hashMapOf("k" to 2), val parent: Everything? = null
    )

    class Library {
        /**
         * The argument is exposed as who rather than name.
         */
        @GraphQLQuery
        fun greet(@GraphQLArgument("who") name: String) = "hello $name"

        @GraphQLQuery
        fun optional(name: String?) = name ?: "nobody"

        /**
         * The Kotlin default fills in when the query leaves name out.
         */
        @GraphQLQuery
        fun defaulted(name: String? = "world") = "hello $name"

        /**
         * The field is named person, not findPerson.
         */
        @GraphQLQuery("person")
        fun findPerson(name: String) = Person(name, "nick", 30, "secret")

        @GraphQLQuery
        fun everything() = Everything()

        @GraphQLMutation
        fun register(person: Person, tags: List<String>) = "${person.name}/${person.nickname}: ${tags.joinToString()}"

        @GraphQLQuery
        fun fail(): String = throw IllegalStateException("no such person")

        @GraphQLQuery
        fun nothing(): String = throw NullPointerException()
    }

    class Named {
        @GraphQLMutation("byMutation")
        @GraphQLQuery("byQuery")
        fun both() = ""

        /**
         * The blank mutation name falls back to queryName, and no query field is made.
         */
        @GraphQLMutation(" ")
        @GraphQLQuery("queryName")
        fun blankMutation() = ""

        @GraphQLQuery(" ")
        fun blankQuery() = ""

        @GraphQLQuery("renamed")
        fun function() = ""
    }

    /**
     * JUnit makes a fresh test instance per test by default, so each test gets its own engine.
     */
    private val engine = GraphQLBuilder().apply { add(Library()) }.build()

    private fun execute(query: String, variables: Map<String, Any?> = mapOf()) =
        engine.execute(GraphQLRequest(query, variables))

    /**
     * The fields of a schema type, read by introspection, each with its type as the schema prints it.
     */
    @Suppress("UNCHECKED_CAST")
    private fun fieldTypes(typeName: String): Map<String, String> {
        // Unwraps three type levels, enough for shapes such as [Person]! but not [Person!]!.
        val ref = "kind name ofType { kind name ofType { kind name } }"
        val found = execute("{ __type(name: \"$typeName\") { fields { name type { $ref } } inputFields { name type { $ref } } } }")
        val type = found.data["__type"] as Map<String, List<Map<String, Any>>?>
        // For example, NON_NULL wrapping String prints String!, and LIST of Person prints
        // [Person].
        fun printed(t: Map<String, Any>): String = when (t["kind"]) {
            "NON_NULL" -> printed(t["ofType"] as Map<String, Any>) + "!"
            "LIST" -> "[" + printed(t["ofType"] as Map<String, Any>) + "]"
            else -> t["name"] as String
        }
        // Object types fill fields and input types fill inputFields; the other list is null, so
        // whichever one is present is used.
        return (type["fields"] ?: type["inputFields"]!!).associate { it["name"] as String to printed(it["type"] as Map<String, Any>) }
    }

    @Test
    fun `queries answer with renamed arguments, variables and object types`() {
        val response = execute(
            "query(\$who: String!) { greet(who: \$who) person(name: \"ann\") { name nickname age } }",
            mapOf("who" to "bob")
        )
        assertFalse(response.hasErrors(), response.errors.toString())
        assertEquals(
            mapOf("greet" to "hello bob", "person" to mapOf("name" to "ann", "nickname" to "nick", "age" to 30)),
            response.data
        )
        // a WRITE_ONLY property is no field of the output type
        assertTrue(execute("{ person(name: \"ann\") { password } }").hasErrors())
    }

    @Test
    fun `mutations take input types and collections`() {
        // nickname is left out, so it reaches the function as null and prints as ann/null.
        val response = execute("mutation { register(person: {name: \"ann\", password: \"pw\"}, tags: [\"a\", \"b\"]) }")
        assertEquals(mapOf("register" to "ann/null: a, b"), response.data)
        // READ_ONLY age is left out; fields are non-null unless the Kotlin type is nullable
        assertEquals(mapOf("name" to "String!", "nickname" to "String", "password" to "String!"), fieldTypes("PersonInput"))
    }

    @Test
    fun `errors come back as messages`() {
        val failed = execute("{ fail }")
        assertTrue(failed.hasErrors())
        // A failing resolver leaves data empty rather than holding a null field.
        assertEquals(emptyMap<String, Any?>(), failed.data)
        assertEquals(listOf(mapOf("message" to "no such person")), failed.errors)
        // an exception without a message gives the error's own message
        assertEquals(listOf(mapOf("message" to "Exception while fetching data (/nothing) : null")), execute("{ nothing }").errors)

        // An undefined field fails validation with a single error that names it.
        val invalid = execute("{ unknown }")
        assertEquals(1, invalid.errors!!.size)
        assertTrue(invalid.errors!![0]["message"]!!.contains("unknown"), invalid.errors.toString())
    }

    @Test
    fun `a nullable argument takes null while a non-null one is required`() {
        assertEquals(mapOf("optional" to "nobody"), execute("{ optional }").data)
        // Leaving the argument out and passing an explicit null both reach the elvis default.
        assertEquals(mapOf("optional" to "nobody"), execute("{ optional(name: null) }").data)
        // a left-out argument takes the parameter's default
        assertEquals(mapOf("defaulted" to "hello world"), execute("{ defaulted }").data)
        // A non-null argument that is missing or null is rejected.
        assertTrue(execute("{ greet }").hasErrors())
        assertTrue(execute("{ greet(who: null) }").hasErrors())
    }

    @Test
    fun `fields are named by the mutation name, the query name, then the function name`() {
        // A separate engine holds only the Named fields.
        val named = GraphQLBuilder().apply { add(Named()) }.build()
        val schema = named.execute(GraphQLRequest("{ __schema { mutationType { fields { name } } queryType { fields { name } } } }"))
        val types = schema.data["__schema"] as Map<*, *>
        fun names(type: String) = ((types[type] as Map<*, *>)["fields"] as List<*>).map { (it as Map<*, *>)["name"] }.toSet()
        assertEquals(setOf("byMutation", "queryName"), names("mutationType"))
        assertEquals(setOf("blankQuery", "renamed"), names("queryType"))
    }

    @Test
    fun `return types map to scalars, lists and object types`() {
        // Unlike the input type, output fields print without !, even for non-null Kotlin
        // properties. Map and HashMap both become JSON, and BookId becomes ID.
        assertEquals(
            mapOf(
                "string" to "String", "int" to "Int", "boolean" to "Boolean", "short" to "Short",
                "float" to "Float", "long" to "Long", "byte" to "Byte", "map" to "JSON", "id" to "ID",
                "list" to "[Person]", "person" to "Person", "hashMap" to "JSON", "parent" to "Everything"
            ),
            fieldTypes("Everything")
        )
        // The BookId comes back as its plain value b-1, and the maps pass through unchanged.
        assertEquals(
            mapOf("everything" to mapOf("id" to "b-1", "map" to mapOf("k" to 1), "list" to emptyList<Any>(), "hashMap" to mapOf("k" to 2), "parent" to null)),
            execute("{ everything { id map list { name } hashMap parent { id } } }").data
        )
    }
}
