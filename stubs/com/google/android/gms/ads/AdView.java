// Stand-in for the Google Mobile Ads SDK's AdView, which no registry reached here serves:
// a plain banner-sized placeholder that loads nothing and uses no network.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class AdView extends View {

	private AdSize mAdSize;

	public AdView(Context context) {
		super(context);
	}

	public void setAdSize(AdSize adSize) {
		mAdSize = adSize;
	}

	public void setAdUnitId(String adUnitId) {
	}

	/**
	 * Only paints grey; the SDK requests an ad.
	 */
	public void loadAd(AdRequest adRequest) {
		setBackgroundColor(Color.LTGRAY);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension((int) (mAdSize.width * density), (int) (mAdSize.height * density));
	}
}
