/*
 * Exposes a Book repository as GraphQL queries and mutations. Each annotated function hands its
 * arguments to an inherited entity-controller helper and casts the result to BookDto or a list of
 * BookDto. Book ids arrive as plain Strings marked as GraphQL IDs.
 */
package org.evvabex.example

import org.evvabex.domain.repository.Paging
import org.evvabex.domain.repository.Repository
import org.evvabex.exposition.graphql.GraphQLID
import org.evvabex.exposition.graphql.GraphQLMutation
import org.evvabex.exposition.graphql.GraphQLQuery
import org.evvabex.exposition.rest.EntityController

/**
 * Casting to List<BookDto> cannot be checked at run time, so the warning is suppressed for the
 * whole class.
 */
@Suppress("UNCHECKED_CAST")
class BookController(repo: Repository<Book, BookId>) : EntityController<Book, BookId>(repo) {

    /**
     * BookDto is the class the helpers' results come back as, and the casts below rely on it.
     */
    override fun getDtoOut() = BookDto::class

    @GraphQLQuery
    fun books(): List<BookDto> = doList() as List<BookDto>

    @GraphQLQuery
    fun book(@GraphQLID id: String): BookDto? = doGet(id) as BookDto?

    @GraphQLQuery
    fun searchBooks(filter: BookFilter, paging: Paging?): List<BookDto> =
        doFilterInternal(filter, paging) as List<BookDto>

    @GraphQLMutation
    fun addBook(book: BookDto): BookDto = doSave(book) as BookDto

    /**
     * Gives null when no book has that id.
     */
    @GraphQLMutation
    fun updateBook(@GraphQLID id: String, book: BookDto): BookDto? = doUpdate(id, book) as BookDto?

    @GraphQLMutation
    fun removeBook(@GraphQLID id: String): String = doRemove(id) as String
}
