/*
 * Runs the example's main with three request lines fed through standard input, then checks the
 * three JSON lines it prints.
 */
package org.evvabex.example

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class BookExampleTest {

    @Test
    fun `main answers each request line with one line of JSON`() {
        // The second request reads the book the first one added. The third names an undefined
        // field, so it yields a validation error with empty data.
        val requests = """
            mutation { addBook(book: {title: "Dune", author: "Frank Herbert", year: 1965}) { id } }
            { books { id title } }
            { books { isbn } }
        """.trimIndent()
        val out = ByteArrayOutputStream()
        // The streams are process-wide, so the finally block restores them even if main throws.
        val (stdin, stdout) = System.`in` to System.out
        try {
            System.setIn(requests.byteInputStream())
            // Autoflush is on, so each println reaches the buffer.
            System.setOut(PrintStream(out, true))
            main()
        } finally {
            System.setIn(stdin)
            System.setOut(stdout)
        }
        assertEquals(
            listOf(
                """{"data":{"addBook":{"id":"book-1"}},"errors":null}""",
                """{"data":{"books":[{"id":"book-1","title":"Dune"}]},"errors":null}""",
                """{"data":{},"errors":[{"message":"Validation error of type FieldUndefined: Field 'isbn' in type 'BookDto' is undefined @ 'books/isbn'"}]}"""
            ),
            out.toString().lines().filter { it.isNotBlank() }
        )
    }
}
