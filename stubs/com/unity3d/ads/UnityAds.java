// Plain stand-in for the Unity Ads SDK (an ad service, not served by any registry here): it does
// no network work; banners come from the UnityBanners stand-in.
package com.unity3d.ads;

import android.app.Activity;

public class UnityAds {
    public static void initialize(Activity activity, String gameId, boolean testMode) {
    }
}
