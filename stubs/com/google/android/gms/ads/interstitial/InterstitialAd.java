// Stand-in for Google Mobile Ads' InterstitialAd: load delivers an ad; show() opens a dialog naming the
// ad unit, whose closing ends in onAdDismissedFullScreenContent, and a second show of the same ad fails.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;

public class InterstitialAd {
    private final String adUnitId;
    private FullScreenContentCallback fullScreenContentCallback;
    private boolean shown;

    private InterstitialAd(String adUnitId) { this.adUnitId = adUnitId; }

    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        // In this stub the callback runs at once and the request is ignored, while the real load
        // fetches an ad asynchronously.
        callback.onAdLoaded(new InterstitialAd(adUnitId));
    }

    public FullScreenContentCallback getFullScreenContentCallback() { return fullScreenContentCallback; }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) { fullScreenContentCallback = callback; }

    public void show(Activity activity) {
        FullScreenContentCallback callback = fullScreenContentCallback;
        boolean again = shown;
        shown = true;
        // Without a callback this stub shows nothing, whereas the real ad still shows.
        if (callback == null) return;
        if (again) callback.onAdFailedToShowFullScreenContent(new AdError(1, "The ad has already been shown.", "com.google.android.gms.ads"));
        else new AlertDialog.Builder(activity)
                .setMessage("Annonce interstitielle du bloc " + adUnitId)
                .setPositiveButton("Fermer", null)
                .setOnDismissListener(dialog -> callback.onAdDismissedFullScreenContent())
                .show();
    }
}
