/*
 * Sets up the home-screen widget, whose three buttons send play/pause, next and previous actions
 * to AudioPlayService and whose body opens MainActivity. onUpdate pushes the same views to every
 * widget id it is given.
 */
package com.zennerix.musiclight;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.zennerix.musiclight.activities.MainActivity;

public class WidgetProviderZennerix extends AppWidgetProvider {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Adds nothing to the base behaviour, which routes update broadcasts to onUpdate.
		super.onReceive(context, intent);

	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);


		// Each widget instance gets the same freshly built views.
		for(int appWidgetId : appWidgetIds) {
			appWidgetManager.updateAppWidget(appWidgetId, buildRemoteViews(context));
		}
	}

	/**
	 * The widget's views with its button and body intents. AudioPlayService.updateWidget builds its
	 * views here too, so pushing the song keeps the buttons working.
	 */
	static RemoteViews buildRemoteViews(Context context) {

		Intent play_pause_intent = new Intent(context, AudioPlayService.class);
		play_pause_intent.setAction("com.zennerix.play_pause");
		// All three service intents share request code 0 but differ in action, so each gets its
		// own PendingIntent.
		PendingIntent play_pause_pending_intent = PendingIntent.getService(context, 0, play_pause_intent, 0);

		Intent next_intent = new Intent(context, AudioPlayService.class);
		next_intent.setAction("com.zennerix.next");
		PendingIntent next_pending_intent = PendingIntent.getService(context, 0, next_intent, 0);

		Intent prev_intent = new Intent(context, AudioPlayService.class);
		prev_intent.setAction("com.zennerix.previous");
		PendingIntent prev_pending_intent = PendingIntent.getService(context, 0, prev_intent, 0);

		Intent start_activity_intent = new Intent(context, MainActivity.class);
		PendingIntent start_activity_pending_intent = PendingIntent.getActivity(context, 0, start_activity_intent, 0);

		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_view);

		views.setOnClickPendingIntent(R.id.widget_button_play, play_pause_pending_intent);
		views.setOnClickPendingIntent(R.id.widget_button_next, next_pending_intent);
		views.setOnClickPendingIntent(R.id.widget_button_previous, prev_pending_intent);
		// Tapping anywhere else on the widget opens the main screen.
		views.setOnClickPendingIntent(R.id.widget_layout, start_activity_pending_intent);
		return views;
	}
}
