package com.google.android.gms.ads;

/** Stand-in for the ads SDK's ad callbacks: the one the app overrides. */
public abstract class AdListener {
	public void onAdClosed() {
	}
}
