/*
 * Immutable app record whose equality compares its id, name and category.
 */
package com.ellevik.ui.search

data class AppCatalogItem(
    val appId: String,
    val name: String,
    val category: String
)
