/*
 * Stand-in for the ad service's banner view (com.google.android.gms.ads.AdView). The ad service is
 * not rebuilt here: this view only holds the banner's place in the layout and loads nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Stand-in: no network and no ads, the banner area stays blank. */
    public void loadAd(AdRequest adRequest) {
    }
}
