// Stand-in for Google Mobile Ads' AdLoader: loading delivers a native ad (headline and body, no icon).
package com.google.android.gms.ads;

import android.content.Context;
import com.google.android.gms.ads.nativead.NativeAd;

public class AdLoader {
    private final Builder builder;

    private AdLoader(Builder builder) { this.builder = builder; }

    public void loadAd(AdRequest request) {
        if (builder.onLoaded == null) {
            builder.listener.onAdFailedToLoad(new LoadAdError(0, "No ad format was requested.", "com.google.android.gms.ads"));
            return;
        }
        // In this stub the call returns a fixed native ad at once, while the real loader requests
        // one over the network and calls back later.
        builder.onLoaded.onNativeAdLoaded(new NativeAd("Annonce", "Annonce native du bloc " + builder.adUnitId));
    }

    public static class Builder {
        private final String adUnitId;
        private NativeAd.OnNativeAdLoadedListener onLoaded;
        private AdListener listener = new AdListener() {};

        public Builder(Context context, String adUnitId) { this.adUnitId = adUnitId; }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            onLoaded = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            this.listener = listener;
            return this;
        }

        public AdLoader build() { return new AdLoader(this); }
    }
}
