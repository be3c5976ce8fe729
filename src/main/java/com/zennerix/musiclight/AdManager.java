/*
 * Builds one interstitial ad, keeps it in a static field shared by every AdManager and by
 * getInterstitialAd, and starts loading it at once. Each new instance or loadAd call replaces the
 * stored ad, and the field is null until the first instance exists.
 */
package com.zennerix.musiclight;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.zennerix.musiclight.activities.MainActivity;

public class AdManager {
	static InterstitialAd interstitialAd;

	public AdManager(Context context){
		loadAd(context);
	}

	public void loadAd(Context context){
		//set Unit ID and Listener
		interstitialAd = new InterstitialAd(context);
		interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		interstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				// Closing the ad clears MainActivity's first-launch flag.
				MainActivity.firstLaunch = false;
			}
		});
		//load
		AdRequest adRequest = new AdRequest.Builder().build();
		interstitialAd.loadAd(adRequest);


	}

	public static InterstitialAd getInterstitialAd(){
		return interstitialAd;
	}
}
