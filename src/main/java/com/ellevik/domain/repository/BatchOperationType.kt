/*
 * Names the three kinds of write a BatchOperation can request.
 */
package com.ellevik.domain.repository

enum class BatchOperationType {
    SET,
    UPDATE,
    DELETE,
}
