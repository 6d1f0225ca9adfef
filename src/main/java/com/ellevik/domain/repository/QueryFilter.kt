/*
 * Pairs a field and an operator with the value to compare against.
 */
package com.ellevik.domain.repository

data class QueryFilter(
    val field: String,
    val operator: FilterOperator,
    val value: Any?,
)
