/*
 * Shows a rounded, fixed-height placeholder card that hosts a native ad view once an ad has been
 * loaded through AdManager. Loading starts when the composable enters composition, and the
 * callback stores the ad in Compose state, which triggers recomposition and adds the AndroidView.
 * The factory builds the view tree once and registers the icon, headline and body views with the
 * NativeAdView. The update block fills those views from the current ad and then attaches the ad to
 * the view.
 */
package com.ellevik.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.ellevik.ads.AdManager
import com.ellevik.ui.theme.CyberpunkSurface

@Composable
fun NativeAdItem(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Held across recompositions; it stays null until the load callback delivers an ad, so the
    // placeholder shows alone until then.
    var nativeAd by remember { mutableStateOf<NativeAd?>(null) }
    // The outer box and the AndroidView share this value so the card keeps the same height before
    // and after the ad arrives.
    val height = 140.dp

    // Keyed on Unit, so the load runs once per entry into composition, and recompositions caused
    // by the ad arriving do not start another load.
    LaunchedEffect(Unit) {
        AdManager.loadNativeAd(context, { ad ->
            // Release the previously shown ad before replacing it
            nativeAd?.destroy()
            nativeAd = ad
        })
    }

    DisposableEffect(Unit) {
        // The delegated state is read when disposal happens, so this destroys whichever ad is
        // current at that time, not the one present when the effect was set up.
        onDispose { nativeAd?.destroy() }
    }

    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .background(CyberpunkSurface, RoundedCornerShape(18.dp))
    ) {
        // The native view is composed inside the placeholder only once an ad has arrived. Until
        // then only the placeholder box shows.
        if (nativeAd != null) {
            // On recomposition the factory is not run again; only update runs, with the latest ad.
            AndroidView(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(height)
                    .padding(8.dp)
                    .background(CyberpunkSurface, RoundedCornerShape(18.dp)),
                factory = {
                    val view = NativeAdView(it)
                    val container = android.widget.LinearLayout(it).apply {
                        orientation = android.widget.LinearLayout.HORIZONTAL
                        // These values are raw pixels, not dp, so the spacing changes with screen
                        // density.
                        setPadding(16, 16, 16, 16)
                        setBackgroundColor(android.graphics.Color.parseColor("#1A1A1A"))
                    }
                    val icon = android.widget.ImageView(it).apply {
                        // The icon is a fixed 96 by 96 pixel square on the left of the horizontal
                        // row.
                        layoutParams = android.widget.LinearLayout.LayoutParams(96, 96)
                    }
                    val textContainer = android.widget.LinearLayout(it).apply {
                        orientation = android.widget.LinearLayout.VERTICAL
                        // The text column takes its width from the parent and sits 16 pixels after
                        // the icon.
                        layoutParams = android.widget.LinearLayout.LayoutParams(
                            android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                            android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
                        ).apply { marginStart = 16 }
                    }
                    val headline = android.widget.TextView(it).apply {
                        setTextColor(android.graphics.Color.parseColor("#00FF41"))
                        textSize = 16f
                    }
                    val body = android.widget.TextView(it).apply {
                        setTextColor(android.graphics.Color.parseColor("#E0E0E0"))
                        textSize = 13f
                    }
                    textContainer.addView(headline)
                    textContainer.addView(body)
                    container.addView(icon)
                    container.addView(textContainer)
                    view.addView(container)
                    view.iconView = icon
                    view.headlineView = headline
                    view.bodyView = body
                    view
                },
                update = {
                    val ad = nativeAd ?: return@AndroidView
                    val headlineView = it.headlineView as? android.widget.TextView
                    val bodyView = it.bodyView as? android.widget.TextView
                    val iconView = it.iconView as? android.widget.ImageView
                    headlineView?.text = ad.headline
                    bodyView?.text = ad.body ?: "Découvre une LiveApp"
                    ad.icon?.let { drawable ->
                        iconView?.setImageDrawable(drawable.drawable)
                        // With no icon, INVISIBLE rather than GONE keeps the 96-pixel slot, so the
                        // text does not shift left.
                        iconView?.visibility = android.view.View.VISIBLE
                    } ?: run { iconView?.visibility = android.view.View.INVISIBLE }
                    it.nativeAd = ad
                }
            )
        }
    }
}
