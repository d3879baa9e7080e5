// Stand-in for the Google AdMob SDK (com.google.ads.AdView): a banner that shows the word "Ad" and
// fetches nothing; a tap on it tells its AdListener onLeaveApplication, as an ad click would.
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class AdView extends TextView implements Ad {

    private AdListener adListener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Ad");
        setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (adListener != null) {
                    adListener.onLeaveApplication(AdView.this);
                }
            }
        });
    }

    public void loadAd(AdRequest request) {
        // No ad service: nothing is fetched.
    }

    public void stopLoading() {
    }

    public void setAdListener(AdListener listener) {
        this.adListener = listener;
    }
}
