/*
 * Uploads a user's avatar. It reads the image behind a content URI, decodes it, shrinks it so its
 * longest side is at most 512 px, re-encodes it as JPEG at quality 80 and stores it at
 * avatars/<userId>.jpg in Firebase Storage. It then returns the download URL, and any exception
 * along the way becomes Result.failure.
 */
package com.ellevik.data.storage

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.google.firebase.storage.FirebaseStorage
import com.ellevik.data.util.awaitResult
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.ByteArrayOutputStream
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Singleton
class ImageUploader @Inject constructor(
    private val storage: FirebaseStorage,
    @ApplicationContext private val context: Context,
) {
    suspend fun uploadAvatar(userId: String, uri: Uri): Result<String> = runCatching {
        // Reading the stream, decoding and compressing are blocking work, so they run on the IO
        // dispatcher.
        withContext(Dispatchers.IO) {
            val input = context.contentResolver.openInputStream(uri) ?: error("Image introuvable")
            val original = input.use { BitmapFactory.decodeStream(it) } ?: error("Image invalide")

            val resized = resize(original, 512)
            val output = ByteArrayOutputStream()
            resized.compress(Bitmap.CompressFormat.JPEG, 80, output)
            val bytes = output.toByteArray()

            val ref = storage.reference.child("avatars").child("$userId.jpg")
            ref.putBytes(bytes).awaitResult()
            // The URL is requested only after the upload has finished.
            ref.downloadUrl.awaitResult().toString()
        }
    }

    private fun resize(source: Bitmap, maxSize: Int): Bitmap {
        val longestSide = max(source.width, source.height).toFloat()
        // Images already within the limit are returned unchanged and are never enlarged.
        if (longestSide <= maxSize) return source
        // A 2048×1536 image gives a scale of 0.25 and becomes 512×384; toInt truncates any
        // fractional size.
        val scale = maxSize / longestSide
        val width = (source.width * scale).toInt()
        val height = (source.height * scale).toInt()
        return Bitmap.createScaledBitmap(source, width, height, true)
    }
}
