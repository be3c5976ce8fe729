/*
 * Turns headset and media-button key presses into play/pause, next or previous commands sent to
 * AudioPlayService. Only the key-down half of each press is used.
 */
package com.zennerix.musiclight;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

public class RemoteClientReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()))
		{
			KeyEvent event = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			// Ignoring the key-up keeps one press from sending its command twice.
			if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
				return;
			}

			// The headset hook acts as play/pause; any other key is ignored.
			switch (event.getKeyCode())
			{
				case KeyEvent.KEYCODE_HEADSETHOOK:
				case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
				{
					Intent serviceIntent = new Intent(context, AudioPlayService.class);
					serviceIntent.setAction("com.zennerix.play_pause");
					context.startService(serviceIntent);
					break;
				}
				case KeyEvent.KEYCODE_MEDIA_NEXT: {
					Intent serviceIntent = new Intent(context, AudioPlayService.class);
					serviceIntent.setAction("com.zennerix.next");
					context.startService(serviceIntent);
					break;
				}
				case KeyEvent.KEYCODE_MEDIA_PREVIOUS: {
					Intent serviceIntent = new Intent(context, AudioPlayService.class);
					serviceIntent.setAction("com.zennerix.previous");
					context.startService(serviceIntent);
					break;
				}
			}
		}
	}
}
