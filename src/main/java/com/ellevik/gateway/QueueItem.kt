/*
 * Pairs an envelope with its sender, and reverses comparison so larger priority values sort first.
 */
package com.ellevik.gateway

data class QueueItem(val priority: Int, val envelope: CommandEnvelope, val sender: String): Comparable<QueueItem> {
    // Higher priority sorts first
    override fun compareTo(other: QueueItem): Int = other.priority.compareTo(priority)
}
