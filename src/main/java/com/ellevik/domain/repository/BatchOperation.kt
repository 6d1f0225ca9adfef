/*
 * Describes one write in a batch: its type, target document and field data.
 */
package com.ellevik.domain.repository

data class BatchOperation(
    val type: BatchOperationType,
    val collection: String,
    val documentId: String,
    val data: Map<String, Any?> = emptyMap(),
)
