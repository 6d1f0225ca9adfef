/*
 * Declares generic document access by collection name and document ID, with fields held as
 * string-keyed maps; one-shot calls suspend and return Result, while observeDocument returns a
 * Flow of nullable maps.
 */
package com.ellevik.domain.repository

import com.google.firebase.firestore.Source
import kotlinx.coroutines.flow.Flow

interface FirestoreRepository {
    suspend fun createDocument(collection: String, documentId: String, data: Map<String, Any?>): Result<Unit>

    suspend fun updateDocument(collection: String, documentId: String, data: Map<String, Any?>): Result<Unit>

    suspend fun readDocument(
        collection: String,
        documentId: String,
        source: Source = Source.DEFAULT,
    ): Result<Map<String, Any?>?>

    suspend fun deleteDocument(collection: String, documentId: String): Result<Unit>

    /**
     * Defaults to an empty QuerySpec, with no filters, ordering, limit or cursor.
     */
    suspend fun queryCollection(collection: String, spec: QuerySpec = QuerySpec()): Result<List<Map<String, Any?>>>

    suspend fun batchWrite(operations: List<BatchOperation>): Result<Unit>

    fun observeDocument(collection: String, documentId: String): Flow<Map<String, Any?>?>
}
