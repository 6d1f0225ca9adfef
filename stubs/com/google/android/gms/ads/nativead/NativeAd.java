// Stand-in for Google Mobile Ads' NativeAd: a headline and a body, no icon.
package com.google.android.gms.ads.nativead;

import android.graphics.drawable.Drawable;

public class NativeAd {
    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }

    public abstract static class Image {
        public abstract Drawable getDrawable();
    }

    private final String headline;
    private final String body;
    private boolean destroyed;

    public NativeAd(String headline, String body) {
        this.headline = headline;
        this.body = body;
    }

    public String getHeadline() { return destroyed ? null : headline; }

    public String getBody() { return destroyed ? null : body; }

    /**
     * Always null in this stub; a real ad gives an Image when it has an icon.
     */
    public Image getIcon() { return null; }

    public void destroy() { destroyed = true; }
}
