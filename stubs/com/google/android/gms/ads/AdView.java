// Stand-in for the ad service's banner view: the ad service is not served here and is not
// rebuilt. It fetches and shows no ad; a loaded request turns it into a plain grey placeholder.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	// The request it was last asked to load
	private AdRequest request;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest adRequest) {
		request = adRequest;
		setBackgroundColor(Color.DKGRAY);
	}
}
