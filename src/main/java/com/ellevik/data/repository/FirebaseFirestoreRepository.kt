/*
 * Adapts the domain FirestoreRepository contract to the Firestore SDK. Each suspend operation
 * builds a document or query reference from collection and id strings, awaits the SDK task with
 * awaitResult, and wraps the outcome in a Result whose failure passes through mapError. Queries
 * are built by folding filters, ordering, limit and cursor onto a single Query. Batch writes
 * collect every operation into one WriteBatch that is committed once. observeDocument instead
 * exposes a listener as a cold Flow whose registration lives as long as collection does.
 */
package com.ellevik.data.repository

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.Source
import com.ellevik.data.util.awaitResult
import com.ellevik.domain.repository.BatchOperation
import com.ellevik.domain.repository.BatchOperationType
import com.ellevik.domain.repository.FilterOperator
import com.ellevik.domain.repository.FirestoreRepository
import com.ellevik.domain.repository.QueryFilter
import com.ellevik.domain.repository.QuerySpec
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import javax.inject.Inject

class FirebaseFirestoreRepository @Inject constructor(
    private val firestore: FirebaseFirestore
) : FirestoreRepository {

    /**
     * The explicit Unit type argument makes the lambda discard the awaited value, so the block
     * fits Result<Unit>.
     */
    override suspend fun createDocument(
        collection: String,
        documentId: String,
        data: Map<String, Any?>
    ): Result<Unit> = runCatching<Unit> {
        firestore.collection(collection).document(documentId).set(data).awaitResult()
    }.mapError()

    override suspend fun readDocument(
        collection: String,
        documentId: String,
        source: Source
    ): Result<Map<String, Any?>?> = runCatching {
        // A snapshot of a missing document yields null data, so absence is a successful null
        // rather than a failure.
        firestore.collection(collection).document(documentId).get(source).awaitResult().data
    }.mapError()

    override suspend fun updateDocument(
        collection: String,
        documentId: String,
        data: Map<String, Any?>
    ): Result<Unit> = runCatching<Unit> {
        // Unlike set, update fails when the document does not exist; mapError turns that NOT_FOUND
        // into its own message.
        firestore.collection(collection).document(documentId).update(data).awaitResult()
    }.mapError()

    override suspend fun deleteDocument(
        collection: String,
        documentId: String
    ): Result<Unit> = runCatching<Unit> {
        firestore.collection(collection).document(documentId).delete().awaitResult()
    }.mapError()

    override suspend fun queryCollection(
        collection: String,
        spec: QuerySpec
    ): Result<List<Map<String, Any?>>> = runCatching {
        // Query objects are immutable, so each step reassigns the variable with the narrowed query
        // returned by the call.
        var query: Query = firestore.collection(collection)
        spec.filters.forEach { filter -> query = applyFilter(query, filter) }
        spec.orderBy.forEach { order -> query = query.orderBy(order.field, order.direction) }
        spec.limit?.let { query = query.limit(it) }
        // Cursor values are read in orderBy order. For orderBy [createdAt, name] and cursor
        // {createdAt: 5, name: "a"}, this calls startAfter(5, "a"). A field missing from the
        // cursor contributes null.
        spec.startAfter?.let { cursor -> query = query.startAfter(*spec.orderBy.map { cursor[it.field] }.toTypedArray()) }
        // mapNotNull drops any document whose data map is null.
        query.get(spec.source).awaitResult().documents.mapNotNull { it.data }
    }.mapError()

    override suspend fun batchWrite(
        operations: List<BatchOperation>
    ): Result<Unit> = runCatching<Unit> {
        // Nothing is written until commit. All queued writes then succeed or fail together, so one
        // bad operation rejects the whole list.
        val batch = firestore.batch()
        operations.forEach { operation ->
            val docRef = firestore.collection(operation.collection).document(operation.documentId)
            when (operation.type) {
                BatchOperationType.SET -> batch.set(docRef, operation.data)
                BatchOperationType.UPDATE -> batch.update(docRef, operation.data)
                BatchOperationType.DELETE -> batch.delete(docRef)
            }
        }
        batch.commit().awaitResult()
    }.mapError()

    override fun observeDocument(collection: String, documentId: String): Flow<Map<String, Any?>?> =
        callbackFlow {
            val registration = firestore.collection(collection).document(documentId)
                .addSnapshotListener { snapshot, error ->
                    if (error != null) { close(error); return@addSnapshotListener }
                    // Emits null when the document is absent. The trySend outcome is ignored.
                    trySend(snapshot?.data)
                }
            // This suspends until the collector cancels or the flow is closed, then detaches the
            // listener so it stops receiving updates.
            awaitClose { registration.remove() }
        }

    // Filters with a null value, or list operators with no usable values, leave the query unchanged.
    private fun applyFilter(query: Query, filter: QueryFilter): Query {
        val value = filter.value ?: return query
        return when (filter.operator) {
            FilterOperator.EQUAL -> query.whereEqualTo(filter.field, value)
            FilterOperator.NOT_EQUAL -> query.whereNotEqualTo(filter.field, value)
            FilterOperator.GREATER_THAN -> query.whereGreaterThan(filter.field, value)
            FilterOperator.GREATER_THAN_OR_EQUAL -> query.whereGreaterThanOrEqualTo(filter.field, value)
            FilterOperator.LESS_THAN -> query.whereLessThan(filter.field, value)
            FilterOperator.LESS_THAN_OR_EQUAL -> query.whereLessThanOrEqualTo(filter.field, value)
            FilterOperator.ARRAY_CONTAINS -> query.whereArrayContains(filter.field, value)
            FilterOperator.ARRAY_CONTAINS_ANY -> {
                // A value that is not a List is ignored like a null one. Null elements are
                // stripped first, so [null] becomes empty and leaves the query unchanged.
                val list = (value as? List<*>)?.filterNotNull() ?: return query
                if (list.isEmpty()) query else query.whereArrayContainsAny(filter.field, list)
            }
            FilterOperator.IN -> {
                val list = (value as? List<*>)?.filterNotNull() ?: return query
                if (list.isEmpty()) query else query.whereIn(filter.field, list)
            }
            FilterOperator.NOT_IN -> {
                val list = (value as? List<*>)?.filterNotNull() ?: return query
                if (list.isEmpty()) query else query.whereNotIn(filter.field, list)
            }
        }
    }

    // Firestore errors become IllegalStateException with a readable message; other failures pass through.
    private fun <T> Result<T>.mapError(): Result<T> = fold(
        onSuccess = { Result.success(it) },
        onFailure = { ex ->
            if (ex is FirebaseFirestoreException) {
                Result.failure(
                    IllegalStateException(
                        when (ex.code) {
                            // Only these four codes get fixed messages. Any other code falls back
                            // to the exception's own message.
                            FirebaseFirestoreException.Code.PERMISSION_DENIED -> "Accès refusé"
                            FirebaseFirestoreException.Code.UNAVAILABLE -> "Service indisponible"
                            // Every FAILED_PRECONDITION receives this message, whatever the actual
                            // precondition was.
                            FirebaseFirestoreException.Code.FAILED_PRECONDITION -> "Index composite requis"
                            FirebaseFirestoreException.Code.NOT_FOUND -> "Document introuvable"
                            else -> ex.message ?: ""
                        }
                    )
                )
            } else {
                // Non-Firestore exceptions, such as those thrown by the SDK before a task exists,
                // are returned unchanged.
                Result.failure(ex)
            }
        }
    )
}
