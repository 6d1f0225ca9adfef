/*
 * Exercises FirebaseFirestoreRepository against Firestore under Robolectric, with a randomly named
 * collection so documents from other tests cannot match. Every test body goes through pumping.
 * pumping moves the coroutine onto an IO thread while the test thread idles the main looper,
 * because the Task listeners the repository awaits are delivered on that looper. The tests cover
 * create, read, update and delete with the not-found message, queries with filters, descending
 * order, a limit and a start-after cursor, and a mixed batch seen through a document observer.
 */
package com.ellevik.data.repository

import android.os.Looper
import com.ellevik.domain.repository.BatchOperation
import com.ellevik.domain.repository.BatchOperationType
import com.ellevik.domain.repository.FilterOperator
import com.ellevik.domain.repository.QueryFilter
import com.ellevik.domain.repository.QueryOrder
import com.ellevik.domain.repository.QuerySpec
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Runs [block] off the main thread while the test thread drives the main looper, where Firebase
 * Task listeners (and so awaitResult) are delivered.
 */
internal fun <T> pumping(block: suspend CoroutineScope.() -> T): T {
    // The block must not run on the test thread. That thread is busy idling the looper below, so a
    // suspension waiting there for a main-looper callback would never resume.
    val result = CoroutineScope(Dispatchers.IO).async(block = block)
    // Twenty seconds from now. Once past it, check throws IllegalStateException with "timed out"
    // instead of hanging the test.
    val deadline = System.currentTimeMillis() + 20_000
    while (!result.isCompleted) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        // Each pass delivers the pending main-looper messages, such as Task completion callbacks.
        // The 1 ms sleep keeps the loop from spinning while the IO work proceeds.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(1)
    }
    // The deferred is already complete here, so runBlocking returns at once with its value or
    // rethrows the block's exception.
    return runBlocking { result.await() }
}

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class FirestoreRepositoryTest {
    /**
     * JUnit creates a new instance for each test method, so each test gets its own col value.
     */
    private val repo = FirebaseFirestoreRepository(FirebaseFirestore.getInstance())
    private val col = "test_${UUID.randomUUID()}"

    @Test
    fun createReadUpdateDeleteWithMappedNotFound() = pumping {
        repo.createDocument(col, "a", mapOf("n" to 1L, "name" to "one")).getOrThrow()
        assertEquals(mapOf("n" to 1L, "name" to "one"), repo.readDocument(col, "a").getOrThrow())
        // A missing document is a successful null, not a failure.
        assertNull(repo.readDocument(col, "absent").getOrThrow())

        repo.updateDocument(col, "a", mapOf("n" to 2L)).getOrThrow()
        // The update merges: "n" becomes 2 while "name" is kept.
        assertEquals(mapOf("n" to 2L, "name" to "one"), repo.readDocument(col, "a").getOrThrow())
        // Updating a missing document fails, and the Result carries the message "Document
        // introuvable".
        val missing = repo.updateDocument(col, "absent", mapOf("n" to 2L)).exceptionOrNull()
        assertEquals("Document introuvable", missing?.message)

        repo.deleteDocument(col, "a").getOrThrow()
        assertNull(repo.readDocument(col, "a").getOrThrow())
    }

    @Test
    fun queryAppliesFiltersOrderLimitAndCursor() = pumping {
        (1L..6L).forEach { n ->
            repo.createDocument(col, "d$n", mapOf("n" to n, "kind" to if (n % 2 == 0L) "even" else "odd")).getOrThrow()
        }
        // Only the equality on "kind" narrows the result, which leaves the even values 6, 4 and 2.
        // Descending "n" with limit 2 then gives a first page of 6 and 4.
        val spec = QuerySpec(
            filters = listOf(
                QueryFilter("kind", FilterOperator.EQUAL, "even"),
                // A null value and an empty list leave the query unfiltered.
                QueryFilter("n", FilterOperator.LESS_THAN, null),
                QueryFilter("n", FilterOperator.IN, emptyList<Long>()),
            ),
            orderBy = listOf(QueryOrder("n", Query.Direction.DESCENDING)),
            limit = 2,
        )
        val firstPage = repo.queryCollection(col, spec).getOrThrow()
        assertEquals(listOf(6L, 4L), firstPage.map { it["n"] })
        // startAfter takes the last map of the first page (n = 4), so the next page holds only the
        // remaining even value, 2.
        val nextPage = repo.queryCollection(col, spec.copy(startAfter = firstPage.last())).getOrThrow()
        assertEquals(listOf(2L), nextPage.map { it["n"] })
        // With no order or limit, the values are compared as a set. Out of 1..6, the values
        // greater than 4 are 5 and 6.
        val range = QuerySpec(filters = listOf(QueryFilter("n", FilterOperator.GREATER_THAN, 4L)))
        assertEquals(setOf(5L, 6L), repo.queryCollection(col, range).getOrThrow().map { it["n"] }.toSet())
    }

    @Test
    fun batchWritesAllAndObserverSeesChanges() = pumping {
        // The channel has unlimited capacity, so send inside the collector never suspends waiting
        // for the receiver.
        val seen = Channel<Map<String, Any?>?>(Channel.UNLIMITED)
        val watcher = launch { repo.observeDocument(col, "w").collect { seen.send(it) } }
        // The first emission for "w", which does not exist yet, is null.
        assertNull(seen.receive())

        repo.createDocument(col, "u", mapOf("v" to 0L)).getOrThrow()
        repo.createDocument(col, "x", mapOf("v" to 0L)).getOrThrow()
        repo.batchWrite(
            listOf(
                BatchOperation(BatchOperationType.SET, col, "w", mapOf("v" to 1L)),
                BatchOperation(BatchOperationType.UPDATE, col, "u", mapOf("v" to 2L)),
                BatchOperation(BatchOperationType.DELETE, col, "x"),
            )
        ).getOrThrow()

        // The SET of "w" in the batch reaches the observer as {v=1}. The UPDATE and DELETE are
        // checked by reading back.
        assertEquals(mapOf("v" to 1L), seen.receive())
        assertEquals(mapOf("v" to 2L), repo.readDocument(col, "u").getOrThrow())
        assertNull(repo.readDocument(col, "x").getOrThrow())
        // The watcher is a child launched in the async block's scope, so that block cannot
        // complete while it runs. Without this cancel, pumping's loop would end in "timed out".
        watcher.cancel()
    }
}
