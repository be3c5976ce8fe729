/*
 * Drives the app's AudioPlayService from every place that controls playback: the tracks tab, the
 * notification, the home-screen widget, media-button broadcasts, audio focus, headset broadcasts,
 * the sleep timer and saving and restoring the queue. Each action is followed by idle() or
 * idleFor(), so that broadcasts, service starts and view updates queued by the action run before
 * anything is asserted. service() fetches the running instance through Services.running, so it is
 * called only after an action has started the service. The Session shadow keeps the last metadata
 * in a static field, which is shared by every test in the class.
 */
package com.zennerix.musiclight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.zennerix.musiclight.activities.MainActivity;
import com.zennerix.musiclight.activities.TabActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import device.Services;

/** The playback jobs of AudioPlayService, driven by the screens, the notification, the widget and the media keys. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaybackTest.Session.class)
public class PlaybackTest {

	/** Keeps the metadata the app gives its media session, which Robolectric's session drops. */
	@Implements(MediaSession.class)
	public static class Session extends ShadowMediaSession {
		/**
		 * Static, so a value set in one test stays visible in the next. The first test clears it
		 * before tapping, so an old value cannot satisfy its assertions.
		 */
		static MediaMetadata metadata;

		@Implementation
		protected void setMetadata(MediaMetadata metadata) {
			Session.metadata = metadata;
		}
	}

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Runs every task already due on the main looper. Without it, work posted by a click or
	 * broadcast would still be pending when the next assertion reads the service or the views.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Moves the looper clock forward by the given time and runs whatever falls due in that span.
	 * The sleep-timer test and the saved playback position depend on this.
	 */
	static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	static AudioPlayService service() {
		return Services.running(AudioPlayService.class);
	}

	static boolean playing() {
		return service().getMediaPlayer().isPlaying();
	}

	/** The title of the service's current song. */
	static String current() {
		// Reads the playlist at the service's current index. Both calls go to the same running
		// instance.
		return service().getPlaylist().get(service().getCurrentIndex()).getTitle();
	}

	/** The tracks tab as the home grid opens it: Afternoon, Moonrise, Morning Light, River Bend, Starfall, Stone Bridge. */
	static TabActivity tracks() {
		// setup() takes the activity through create, start and resume, and SELECT_TAB 0 picks the
		// tracks tab. The following idle lets the list load before any row is tapped. By the
		// listed order, row 1 is Moonrise, row 2 Morning Light and row 3 River Bend.
		TabActivity tab = Robolectric.buildActivity(TabActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), TabActivity.class).putExtra("SELECT_TAB", 0)).setup().get();
		idle();
		return tab;
	}

	/**
	 * getChildAt counts laid-out children, not adapter positions. It matches the listed order only
	 * while the list sits at its top.
	 */
	static void tap(TabActivity tab, int row) {
		((RecyclerView) tab.findViewById(R.id.my_recycler_view)).getChildAt(row).performClick();
		idle();
	}

	/** A view of an activity, or within a view. */
	static View find(Object root, int id) {
		// Activity and View share no findViewById type, hence the branch. Any other root throws
		// ClassCastException.
		return root instanceof Activity ? ((Activity) root).findViewById(id) : ((View) root).findViewById(id);
	}

	static void click(Object root, int id) {
		find(root, id).performClick();
		idle();
	}

	static String text(Object root, int id) {
		return ((TextView) find(root, id)).getText().toString();
	}

	static int icon(Object root, int id) {
		// getCreatedFromResId gives the drawable resource the image was loaded from. This lets the
		// tests compare icons with R.drawable constants.
		return shadowOf(((ImageView) find(root, id)).getDrawable()).getCreatedFromResId();
	}

	private View shown(RemoteViews views) {
		// Inflates the notification's RemoteViews into ordinary views with no parent, so their
		// buttons can be clicked and their pending intents fired.
		return views.apply(context, null);
	}

	private android.app.Notification notification() {
		// 921 is the id the service posts its notification under, the same id the first test
		// expects as its foreground notification id.
		return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(921);
	}

	private void press(int keyAction, int keyCode) {
		// The broadcast is addressed to RemoteClientReceiver alone and carries a KeyEvent built
		// from the given action and key code.
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(new ComponentName(context, RemoteClientReceiver.class))
				.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(keyAction, keyCode)));
		idle();
	}

	@Test
	public void aTappedSongPlaysWithItsNotificationSessionAndMiniPlayer() throws Exception {
		TabActivity tab = tracks();
		Session.metadata = null;
		// Row 2 is Morning Light, which is why every title check below expects it.
		tap(tab, 2);
		assertTrue(playing());
		// The player's data source must be the path of morning.mp3 in the test's files, wrapped
		// the same way Robolectric records it.
		assertEquals(DataSource.toDataSource(MediaUtilsTest.file("morning.mp3").getPath()), shadowOf(service().getMediaPlayer()).getDataSource());
		assertEquals("Morning Light", text(tab, R.id.textView4));
		assertEquals("Ana Sol", text(tab, R.id.textView5));
		assertEquals(921, shadowOf(service()).getLastForegroundNotificationId());
		// The collapsed and expanded layouts are checked separately, because the service fills
		// each one with its own view ids.
		View collapsed = shown(notification().contentView);
		View expanded = shown(notification().bigContentView);
		assertEquals("Morning Light", text(collapsed, R.id.notification_base_line_one));
		assertEquals("Ana Sol", text(collapsed, R.id.notification_base_line_two));
		assertEquals("Morning Light", text(expanded, R.id.notification_expanded_base_line_one));
		// A second idle lets work queued during the first round, such as the session metadata, run
		// before the metadata is read.
		idle();
		assertEquals("Morning Light", Session.metadata.getString(MediaMetadata.METADATA_KEY_TITLE));
		assertEquals("Ana Sol", Session.metadata.getString(MediaMetadata.METADATA_KEY_ARTIST));
		assertEquals("Daylight", Session.metadata.getString(MediaMetadata.METADATA_KEY_ALBUM));
		assertEquals(2232, Session.metadata.getLong(MediaMetadata.METADATA_KEY_DURATION));
	}

	@Test
	public void theNotificationButtonsPauseSkipAndCollapse() {
		TabActivity tab = tracks();
		tap(tab, 1);
		// Pause goes through the collapsed layout and resume through the expanded one, so both
		// layouts' play buttons are wired. The tab's play icon must follow each change.
		click(shown(notification().contentView), R.id.notification_base_play);
		assertFalse(playing());
		assertEquals(R.drawable.ic_play_arrow_white_36dp, icon(tab, R.id.imageButton_play));
		click(shown(notification().bigContentView), R.id.notification_expanded_base_play);
		assertTrue(playing());
		assertEquals(R.drawable.ic_pause_white_36dp, icon(tab, R.id.imageButton_play));
		// Starting from Moonrise (row 1), next gives Morning Light and previous goes back. This
		// shows the queue is the tab's list in its order.
		click(shown(notification().contentView), R.id.notification_base_next);
		assertEquals("Morning Light", text(tab, R.id.textView4));
		click(shown(notification().bigContentView), R.id.notification_expanded_base_previous);
		assertEquals("Moonrise", text(tab, R.id.textView4));
		// Collapse must pause playback, leave the foreground state with the notification removed,
		// and stop the service itself.
		click(shown(notification().contentView), R.id.notification_base_collapse);
		assertFalse(playing());
		assertTrue(shadowOf(service()).isForegroundStopped() && shadowOf(service()).getNotificationShouldRemoved());
		assertTrue(shadowOf(service()).isStoppedBySelf());
	}

	@Test
	public void theWidgetShowsTheSongAndItsButtonsKeepWorking() throws Exception {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
		widgets.setAlwaysRecreateViewsDuringUpdate(true); // the home screen shows only the views last pushed
		// The widget is created with no screen open, so its play button alone has to start the
		// service.
		int id = widgets.createWidget(WidgetProviderZennerix.class, R.layout.widget_view);
		click(widgets.getViewFor(id), R.id.widget_button_play);
		assertTrue(playing());
		// Next later reaches index 1, so the first song played is at index 0.
		String first = current();
		// The widget is read only after another idle, since its update is queued after playback
		// starts. getViewFor is called afresh each time because each update replaces the views.
		idle();
		assertEquals(first, text(widgets.getViewFor(id), R.id.widget_textView_track_title));
		assertEquals(R.drawable.ic_pause_white_48dp, icon(widgets.getViewFor(id), R.id.widget_button_play));
		click(widgets.getViewFor(id), R.id.widget_button_next);
		assertEquals(1, service().getCurrentIndex());
		String second = current();
		idle();
		assertEquals(second, text(widgets.getViewFor(id), R.id.widget_textView_track_title));
		click(widgets.getViewFor(id), R.id.widget_button_previous);
		assertEquals(first, current());
		click(widgets.getViewFor(id), R.id.widget_button_play);
		assertFalse(playing());
		// Tapping the widget's body launches MainActivity. getNextStartedActivity takes that
		// intent off Robolectric's record.
		click(widgets.getViewFor(id), R.id.widget_layout);
		assertEquals(MainActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void mediaKeysPlayPauseAndSkipOnKeyDownOnly() {
		// No screen is open, so this key press alone has to start the service and playback.
		press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		assertTrue(playing());
		String first = current();
		// The key-up of the same key must change nothing; playback continues.
		press(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		assertTrue(playing());
		press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT);
		assertEquals(1, service().getCurrentIndex());
		press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
		assertEquals(first, current());
		// The headset hook acts as play/pause, so here it pauses.
		press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK);
		assertFalse(playing());
	}

	@Test
	public void theSleepTimerPausesAndStopsTheServiceAndCancellingKeepsPlaying() {
		TabActivity tab = tracks();
		tap(tab, 1);
		service().setRepeatMode(service().REPEAT_ALL); // the queue goes round until the timer ends
		// By these timings the argument counts minutes: playback continues at 59 s and has paused
		// by 61 s.
		service().startSleepTimer(1);
		idleFor(59000);
		assertTrue(playing());
		idleFor(2000);
		assertFalse(playing());
		assertEquals(R.drawable.ic_play_arrow_white_36dp, icon(tab, R.id.imageButton_play));
		assertTrue(shadowOf(service()).isForegroundStopped() && shadowOf(service()).getNotificationShouldRemoved());
		assertTrue(shadowOf(service()).isStoppedBySelf());

		// Play resumes playback, so the second timer is started on a running service.
		click(tab, R.id.imageButton_play);
		service().startSleepTimer(1);
		service().getSleepTimer().cancel(); // as the screens' sleep dialog does
		// The timer would have ended within this 61 s; playback continuing shows the cancel took
		// effect.
		idleFor(61000);
		assertTrue(playing());
	}

	@Test
	public void aLostFocusPausesAndRegainedFocusResumesOnlyThatPause() {
		TabActivity tab = tracks();
		tap(tab, 1);
		// This is the listener the service passed to its last audio-focus request, so calling it
		// acts as the system would.
		AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) context.getSystemService(Context.AUDIO_SERVICE))
				.getLastAudioFocusRequest().listener; // the service, as the system calls it
		// A transient loss pauses and updates the tab's icon. The gain that follows resumes,
		// because focus caused that pause.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		idle();
		assertFalse(playing());
		assertEquals(R.drawable.ic_play_arrow_white_36dp, icon(tab, R.id.imageButton_play));
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		idle();
		assertTrue(playing());

		// This time the user pauses first. A permanent loss and a gain must then leave playback
		// paused.
		click(tab, R.id.imageButton_play);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		idle();
		assertFalse(playing());
	}

	@Test
	public void unpluggingAHeadsetPauses() {
		TabActivity tab = tracks();
		tap(tab, 1);
		// Becoming noisy pauses playback and switches the tab's icon to play.
		context.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		idle();
		assertFalse(playing());
		assertEquals(R.drawable.ic_play_arrow_white_36dp, icon(tab, R.id.imageButton_play));
		click(tab, R.id.imageButton_play);
		// A headset-plug broadcast with state 0 must also pause, after the play button has resumed
		// playback.
		context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		idle();
		assertFalse(playing());
	}

	@Test
	public void theQueueIsSavedOnDestroyAndRestoredOnCreate() {
		TabActivity tab = tracks();
		// Row 3 is River Bend. Playing it for 1500 ms gives the position the restored player must
		// report.
		tap(tab, 3);
		idleFor(1500);
		service().shuffleQueue();
		// The restored service must report this same repeat value, 2.
		service().setRepeatMode(2);
		service().onDestroy(); // as the system does once the service has stopped
		// Sent as a sticky broadcast so the new service receives it as soon as it registers. The
		// later isPlaying check shows that plugged-in headphones do not start playback on restore.
		context.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1)); // headphones already in
		// A fresh instance built directly, so its state can only come from what onDestroy saved.
		AudioPlayService restored = Robolectric.buildService(AudioPlayService.class).create().get();
		idle();
		// The shuffled order must survive, not just the set of songs.
		assertEquals(MediaUtilsTest.titles(service().getPlaylist()), MediaUtilsTest.titles(restored.getPlaylist()));
		assertEquals("River Bend", restored.getPlaylist().get(restored.getCurrentIndex()).getTitle());
		assertEquals(1500, restored.getMediaPlayer().getCurrentPosition());
		assertFalse(restored.getMediaPlayer().isPlaying());
		assertEquals(2, restored.getRepeatMode());
		assertTrue(restored.isShuffleEnabled());
		// Restoring the order brings back the tab's sorted list, and the index follows River Bend
		// to position 3.
		restored.restoreQueueOrder();
		assertEquals("[Afternoon, Moonrise, Morning Light, River Bend, Starfall, Stone Bridge]", MediaUtilsTest.titles(restored.getPlaylist()).toString());
		assertEquals(3, restored.getCurrentIndex());
	}
}
