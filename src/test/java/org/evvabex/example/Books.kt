/*
 * An example Book domain: an entity with a String-backed id, its DTO, a filter by author, and a
 * map-backed repository that numbers ids and pages results.
 */
package org.evvabex.example

import org.evvabex.domain.repository.BaseEntity
import org.evvabex.domain.repository.EntityFilter
import org.evvabex.domain.repository.EntityId
import org.evvabex.domain.repository.Paging
import org.evvabex.domain.repository.Repository

class BookId(value: String) : EntityId(value)

class Book(var title: String, var author: String, var year: Int) : BaseEntity<BookId>()

data class BookDto(val id: String? = null, val title: String, val author: String, val year: Int)

class BookFilter(val author: String? = null) : EntityFilter

/**
 * Keeps the books in memory, in the order they were saved.
 */
class InMemoryBookRepository : Repository<Book, BookId> {
    private val books = linkedMapOf<String, Book>()
    private var lastId = 0

    override fun get(id: BookId): Book? = books[id.value]

    override fun save(entity: Book): Book {
        // Pre-increment gives book-1 to the first save and book-2 to the second. Any id already on
        // the entity is overwritten.
        entity.id = BookId("book-" + ++lastId)
        books[entity.id!!.value] = entity
        return entity
    }

    override fun update(entity: Book) {
        // A null id throws, and an id not yet stored adds a new entry.
        books[entity.id!!.value] = entity
    }

    override fun delete(id: BookId) {
        books.remove(id.value)
    }

    override fun findAll(paging: Paging?): List<Book> = page(books.values.toList(), paging)

    override fun findAll(filter: EntityFilter, paging: Paging?): List<Book> {
        // Any filter other than BookFilter throws ClassCastException. A null author matches every
        // book.
        val author = (filter as BookFilter).author
        return page(books.values.filter { author == null || it.author == author }, paging)
    }

    /**
     * Page 1 of size 1 drops one book and takes the next. A page past the end gives an empty list.
     */
    private fun page(found: List<Book>, paging: Paging?) =
        if (paging == null) found else found.drop(paging.page * paging.size).take(paging.size)
}
