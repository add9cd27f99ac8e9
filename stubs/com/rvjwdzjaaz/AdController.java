// Stand-in for the ad service's SDK: no network, no ads; it only logs what the app asks of it.
package com.rvjwdzjaaz;

import android.app.Activity;
import android.util.Log;

public class AdController {
    private final String sectionId;

    public AdController(Activity activity, String sectionId) {
        this.sectionId = sectionId;
    }

    public void loadAd() {
        Log.i("AdController", "loadAd " + sectionId);
    }

    public void destroyAd() {
        Log.i("AdController", "destroyAd " + sectionId);
    }
}
