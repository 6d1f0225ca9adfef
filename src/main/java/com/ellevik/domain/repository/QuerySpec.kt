/*
 * Bundles filters, ordering, an optional limit and start-after cursor, and the read source for
 * queryCollection.
 */
package com.ellevik.domain.repository

import com.google.firebase.firestore.Source

data class QuerySpec(
    val filters: List<QueryFilter> = emptyList(),
    val orderBy: List<QueryOrder> = emptyList(),
    val limit: Long? = null,
    val startAfter: Map<String, Any?>? = null,
    val source: Source = Source.DEFAULT,
)
