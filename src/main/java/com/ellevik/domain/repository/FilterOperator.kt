/*
 * Lists the comparison operators a QueryFilter can apply to a field.
 */
package com.ellevik.domain.repository

enum class FilterOperator {
    EQUAL,
    NOT_EQUAL,
    GREATER_THAN,
    GREATER_THAN_OR_EQUAL,
    LESS_THAN,
    LESS_THAN_OR_EQUAL,
    ARRAY_CONTAINS,
    ARRAY_CONTAINS_ANY,
    IN,
    NOT_IN,
}
