package com.ellevik.ui.news

/**
 * Une actualité affichée dans l'écran News.
 */
 data class NewsEntry(
    val id: String,
    val title: String,
    val body: String,
)
