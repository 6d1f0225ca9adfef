// Stand-in for Google Mobile Ads' NativeAdView: a FrameLayout holding the asset views and the ad shown.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class NativeAdView extends FrameLayout {
    private View iconView;
    private View headlineView;
    private View bodyView;
    private NativeAd nativeAd;

    public NativeAdView(Context context) { super(context); }

    public View getIconView() { return iconView; }

    public void setIconView(View view) { iconView = view; }

    public View getHeadlineView() { return headlineView; }

    public void setHeadlineView(View view) { headlineView = view; }

    public View getBodyView() { return bodyView; }

    public void setBodyView(View view) { bodyView = view; }

    public NativeAd getNativeAd() { return nativeAd; }

    /**
     * In this stub the ad is only stored, whereas the real view also registers it for impression
     * and click tracking.
     */
    public void setNativeAd(NativeAd ad) { nativeAd = ad; }
}
