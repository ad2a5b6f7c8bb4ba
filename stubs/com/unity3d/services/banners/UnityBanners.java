// Plain stand-in for the Unity Ads SDK's banners (an ad service, not served by any registry here):
// loadBanner hands the listener a placeholder banner, a solid bar of banner height, at once.
package com.unity3d.services.banners;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

public class UnityBanners {
    private static IUnityBannerListener listener;
    private static View banner;

    public static void setBannerListener(IUnityBannerListener bannerListener) {
        listener = bannerListener;
    }

    public static void loadBanner(Activity activity, String placementId) {
        // One banner per screen, handed again on each load, as the screen removes it before adding it.
        if (banner == null || banner.getContext() != activity) {
            banner = new View(activity);
            banner.setBackgroundColor(Color.GRAY);
            int height = (int) (50 * activity.getResources().getDisplayMetrics().density);
            banner.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        }
        if (listener != null) {
            listener.onUnityBannerLoaded(placementId, banner);
        }
    }
}
