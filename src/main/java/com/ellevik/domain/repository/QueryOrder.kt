/*
 * Sorts by one field, ascending unless another Query.Direction is given.
 */
package com.ellevik.domain.repository

import com.google.firebase.firestore.Query

data class QueryOrder(
    val field: String,
    val direction: Query.Direction = Query.Direction.ASCENDING,
)
