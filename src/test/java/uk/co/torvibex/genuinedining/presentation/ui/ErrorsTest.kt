package uk.co.torvibex.genuinedining.presentation.ui

import java.io.IOException
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import uk.co.torvibex.bootstrap.data.network.models.ServerErrorException
import uk.co.torvibex.bootstrap.data.network.models.ServerValidation
import uk.co.torvibex.bootstrap.data.network.models.get
import uk.co.torvibex.bootstrap.data.network.models.handleServerError
import uk.co.torvibex.bootstrap.data.network.models.joinErrors
import uk.co.torvibex.bootstrap.data.network.models.toList

class ErrorsTest {
    @Test // a failed body becomes ServerErrorException with message and field messages; unreadable gives a plain one
    fun handleServerError() {
        val e = """{"message":"Bad","errors":{"email":["Wrong"]}}""".toResponseBody().handleServerError() as ServerErrorException
        assertEquals("Bad", e.message)
        assertEquals(listOf("Wrong"), e.serverValidation["email"])
        val plain = "Something went wrong, please try again"
        assertEquals(plain, "".toResponseBody().handleServerError().message)
        assertEquals(plain, "<html>".toResponseBody().handleServerError().message)
        assertEquals(plain, null.handleServerError().message)
    }

    @Test // toList flattens every field, joinErrors uses its separator, get is null for a missing field
    fun serverValidationHelpers() {
        val v = ServerValidation(mapOf("a" to listOf("A1", "A2"), "b" to listOf("B")))
        assertEquals(listOf("A1", "A2", "B"), v.toList())
        assertEquals("A1\nA2\nB", v.joinErrors())
        assertEquals("A1, A2, B", v.joinErrors(", "))
        assertNull(v["c"])
    }

    @Test // server message then field messages, one a line; IOException gives the can't-reach sentence
    fun getErrorString() {
        val e = ServerErrorException("Bad", ServerValidation(mapOf("email" to listOf("Wrong"), "code" to listOf("Old"))))
        assertEquals("Bad\nWrong\nOld", e.getErrorString())
        assertEquals("Bad", ServerErrorException("Bad").getErrorString())
        assertEquals(
            "The server can't be reached, please check your connection and try again.",
            IOException("refused").getErrorString(),
        )
    }
}
