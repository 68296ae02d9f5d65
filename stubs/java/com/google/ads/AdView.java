package com.google.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for the ad SDK's banner view (no ad network here): loadAd shows a plain placeholder
 * banner.
 */
public class AdView extends TextView {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        setText("Ad banner");
        setGravity(Gravity.CENTER);
        setTextColor(Color.BLACK);
        setBackgroundColor(Color.rgb(255, 214, 102));
        setMinimumWidth((int) (320 * getResources().getDisplayMetrics().density));
        setMinimumHeight((int) (50 * getResources().getDisplayMetrics().density));
    }
}
