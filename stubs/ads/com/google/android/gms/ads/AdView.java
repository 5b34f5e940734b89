// Stand-in for Google Mobile Ads (an ad service, not served here): a view that, once an ad is
// loaded, shows a plain solid placeholder instead of an ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
		// No ad is fetched, unlike the library; only a solid background is painted.
		setBackgroundColor(0xFFFFC107);
	}
}
