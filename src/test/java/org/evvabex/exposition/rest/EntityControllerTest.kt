/*
 * Drives the example BookController directly, without GraphQL, over a fresh in-memory repository
 * that holds three books in each test. It checks the inherited entity-controller helpers: listing,
 * lookup, filtering with paging, saving, updating with ignored fields and removal. It also checks
 * the reflection and mapping that turn DTOs into entities.
 */
package org.evvabex.exposition.rest

import org.evvabex.commons.ClassUtils
import org.evvabex.domain.repository.Paging
import org.evvabex.domain.support.ModelMapper
import org.evvabex.example.Book
import org.evvabex.example.BookController
import org.evvabex.example.BookDto
import org.evvabex.example.BookFilter
import org.evvabex.example.BookId
import org.evvabex.example.InMemoryBookRepository
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class EntityControllerTest {

    /**
     * A subclass of the example's controller, reaching what that one doesn't call.
     */
    class ShelfController(repo: InMemoryBookRepository) : BookController(repo) {
        /**
         * Returns entities, not DTOs, which is why the test casts each item to Book.
         */
        fun list(paging: Paging?) = listInternal(paging)

        fun update(id: String, model: Any, ignoreField: List<String>) = doUpdate(id, model, ignoreField)
    }

    private val repo = InMemoryBookRepository()
    private val controller = ShelfController(repo)
    /**
     * These are saved in this order, so they get book-1, book-2 and book-3.
     */
    private val dune = controller.addBook(BookDto(title = "Dune", author = "Frank Herbert", year = 1965))
    private val emma = controller.addBook(BookDto(title = "Emma", author = "Jane Austen", year = 1815))
    private val persuasion = controller.addBook(BookDto(title = "Persuasion", author = "Jane Austen", year = 1817))

    @Test
    fun `reads list, get and filter entities mapped to the DTO`() {
        assertEquals(BookDto("book-2", "Emma", "Jane Austen", 1815), emma)
        assertEquals(listOf(dune, emma, persuasion), controller.books())
        assertEquals(persuasion, controller.book("book-3"))
        // Two books match Jane Austen; page 1 of size 1 skips Emma and keeps Persuasion.
        assertEquals(listOf(persuasion), controller.searchBooks(BookFilter("Jane Austen"), Paging(1, 1)))
        // An empty filter matches every book, and page 0 of size 2 gives the first two.
        assertEquals(listOf(dune, emma), controller.searchBooks(BookFilter(), Paging(0, 2)))
        assertEquals(listOf("Emma"), controller.list(Paging(1, 1)).map { (it as Book).title })
    }

    @Test
    fun `writes save, update and remove entities`() {
        // The DTO's id book-9 is ignored, and the id passed as the argument wins.
        val changed = controller.updateBook("book-1", BookDto("book-9", "Dune Messiah", "Frank Herbert", 1969))
        assertEquals(BookDto("book-1", "Dune Messiah", "Frank Herbert", 1969), changed)
        assertEquals(changed, controller.book("book-1"))

        // removeBook answers with the id it removed.
        assertEquals("book-2", controller.removeBook("book-2"))
        assertEquals(listOf(changed, persuasion), controller.books())
    }

    @Test
    fun `doUpdate keeps the id and the ignored fields, and an unknown id gives null`() {
        // author is listed as ignored, so Jane Austen stays while the title and year change.
        val changed = controller.update("book-2", BookDto("book-9", "Emma!", "Someone", 2000), listOf("author"))
        assertEquals(BookDto("book-2", "Emma!", "Jane Austen", 2000), changed)
        assertEquals("book-2", repo.get(BookId("book-2"))!!.id!!.value)

        assertNull(controller.book("book-9"))
        // No book-9 exists, so the update gives null and adds nothing, as the list that follows
        // shows.
        assertNull(controller.updateBook("book-9", emma))
        assertEquals(listOf(dune, changed, persuasion), controller.books())
    }

    @Test
    fun `mapping finds the entity and id classes and turns a String id into the id class`() {
        // ShelfController's own superclass BookController is not generic, so the walk goes one
        // level up to EntityController<Book, BookId>.
        val types = ClassUtils.getParameterizedType(ShelfController::class.java).actualTypeArguments
        assertEquals(listOf(Book::class.java, BookId::class.java), types.toList())

        // The String id becomes a BookId through its single-String constructor, and the unknown
        // isbn key is ignored.
        val book = ModelMapper.map(mapOf("id" to "book-7", "title" to "Emma", "author" to "Jane Austen", "year" to 1815, "isbn" to "x"), Book::class)
        assertEquals("book-7", book.id!!.value)
        assertNull(ModelMapper.map(null, BookDto::class))
    }
}
