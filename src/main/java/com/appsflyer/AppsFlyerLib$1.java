/*
 * Handles the outcome of an attribution lookup. On success it merges the received values into the
 * map passed in, stores that map as JSON under "deeplinkAttribution" and hands it to AppsFlyerLib;
 * on failure it stores the unchanged map and forwards the error.
 */
package com.appsflyer;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONObject;

final class AppsFlyerLib$1 implements AttributionFetcher.AttributionListener {
    private AppsFlyerLib appsFlyerLib;
    private Map attributionData;
    /**
     * Held weakly, so the context can be collected first, in which case saving is skipped.
     */
    private WeakReference contextReference;

    AppsFlyerLib$1(AppsFlyerLib appsFlyerLib, Map map, WeakReference weakReference) {
        this.appsFlyerLib = appsFlyerLib;
        this.attributionData = map;
        this.contextReference = weakReference;
    }

    // Persists the attribution data as JSON while the context is still alive.
    private void saveDeepLinkAttribution(Map<String, String> map) {
        if (this.contextReference.get() != null) {
            AppsFlyerLib.access$4200((Context) this.contextReference.get(), "deeplinkAttribution", new JSONObject(map).toString());
        }
    }

    @Override
    public final void onAttributionReceived(Map<String, String> map) {
        // Received values overwrite existing keys in the passed-in map itself, not a copy.
        for (String str : map.keySet()) {
            this.attributionData.put(str, map.get(str));
        }
        saveDeepLinkAttribution(this.attributionData);
        AppsFlyerLib.access$5800(this.attributionData);
    }

    @Override
    public final void onAttributionFailure(String str) {
        // With no conversion listener registered, a failure neither saves anything nor is
        // reported.
        if (AppsFlyerLib.conversionListener != null) {
            saveDeepLinkAttribution(this.attributionData);
            AppsFlyerLib.conversionListener.onAttributionFailure(str);
        }
    }
}
