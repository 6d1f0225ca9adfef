/*
 * Wraps the Google Mobile Ads SDK and the UMP consent SDK in one singleton. initialize starts the
 * SDK and caches the consent information. requestConsent refreshes consent, may show the consent
 * form, and then sets canRequestAds. That flag gates every interstitial and native load, so calls
 * should go initialize, then requestConsent, then the loads. At most one interstitial is cached at
 * a time. showAdBeforeAction consumes it, and loadInterstitial fills it again.
 */
package com.ellevik.ads

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform

object AdManager {

    // Test ad unit IDs
    const val BANNER_AD_UNIT_ID = "ca-app-pub-3940256099942544/6300978111"
    const val INTERSTITIAL_AD_UNIT_ID = "ca-app-pub-3940256099942544/1033173712"
    const val NATIVE_AD_UNIT_ID = "ca-app-pub-3940256099942544/2247696110"
    const val APP_ID = "ca-app-pub-3940256099942544~3347511713"

    /**
     * Single cached interstitial. It is set by the load callback and cleared when the ad is
     * dismissed or fails to show.
     */
    private var interstitialAd: InterstitialAd? = null
    /**
     * Stays false until a requestConsent callback runs, so loads made before that request nothing.
     */
    private var canRequestAds = false

    // UMP consent management
    private var consentInformation: ConsentInformation? = null
    fun initialize(context: Context) {
        MobileAds.initialize(context)
        consentInformation = UserMessagingPlatform.getConsentInformation(context)
    }

    /**
     * Call this BEFORE loading any ads.
     * Requests consent and records whether ads may be requested.
     */
    fun requestConsent(activity: Activity, onReady: () -> Unit = {}) {
        val params = ConsentRequestParameters.Builder().build()
        // Falls back to fetching consent information directly when initialize has not been called.
        val ci = consentInformation ?: UserMessagingPlatform.getConsentInformation(activity)
        ci.requestConsentInfoUpdate(
            activity,
            params,
            {
                // Consent info updated — now load the form if required
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) { error ->
                    // Refresh canRequestAds after the consent form interaction
                    canRequestAds = ci.canRequestAds()
                    // onReady runs even when the form reports an error, because the error is
                    // ignored and ci.canRequestAds() alone decides the flag.
                    onReady()
                }
            },
            {
                // Consent info failed — no ads are requested
                canRequestAds = false
                onReady()
            }
        )
    }

    fun buildAdRequest(): AdRequest = AdRequest.Builder().build()

    // --- Interstitial Ads ---

    fun loadInterstitial(activity: Activity) {
        // Without consent this returns silently, and any interstitial already cached stays in
        // place.
        if (!canRequestAds) return

        InterstitialAd.load(
            activity,
            INTERSTITIAL_AD_UNIT_ID,
            buildAdRequest(),
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    interstitialAd = ad
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    interstitialAd = null
                }
            }
        )
    }

    /**
     * Show interstitial then invoke [onComplete] to proceed with the action.
     * If no ad is ready, the action proceeds immediately.
     */
    fun showAdBeforeAction(activity: Activity, onComplete: () -> Unit) {
        // A local copy lets the callback and show() act on the same instance while the field is
        // being cleared.
        val ad = interstitialAd
        if (ad == null) {
            onComplete()
            return
        }

        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                interstitialAd = null
                // A new interstitial is loaded only after dismissal. After a show failure the slot
                // stays empty until loadInterstitial is called again.
                loadInterstitial(activity)
                onComplete()
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                interstitialAd = null
                onComplete()
            }
        }

        // onComplete runs only from the callbacks above, so the caller's action waits until the ad
        // is dismissed or fails.
        ad.show(activity)
    }

    // --- Native Ads ---

    fun loadNativeAd(context: Context, onLoaded: (NativeAd) -> Unit, onFailed: () -> Unit = {}) {
        // Unlike loadInterstitial, this reports the missing consent through onFailed.
        if (!canRequestAds) {
            onFailed()
            return
        }

        // Each loaded NativeAd goes straight to onLoaded, and nothing is cached here.
        val loader = AdLoader.Builder(context, NATIVE_AD_UNIT_ID)
            .forNativeAd { ad -> onLoaded(ad) }
            .withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(error: LoadAdError) {
                    onFailed()
                }
            })
            .build()

        loader.loadAd(buildAdRequest())
    }

    fun adaptiveBannerSize(context: Context, widthDp: Int): AdSize {
        // The returned height depends on the given width in dp and on the device's current
        // orientation.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, widthDp)
    }
}
