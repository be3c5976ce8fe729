/*
 * Exercises the now-playing and queue screens along the path a user takes to them. A row of the
 * tracks tab is played, the mini player is tapped, then the queue button; each screen is built
 * from the intent its predecessor started. Playback state is read from the service through helpers
 * imported from PlaybackTest, and idle and idleFor move time on so that song ends, seek-bar
 * updates and row animations happen. drag feeds touch events with a layout pass after each move,
 * and the seek bar, drag-to-reorder and swipe-to-remove tests all rely on it. Rows follow title
 * order: Afternoon, Moonrise, Morning Light, River Bend, Starfall, Stone Bridge.
 */
package com.zennerix.musiclight;

import static com.zennerix.musiclight.PlaybackTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.zennerix.musiclight.activities.PlayScreenActivity;
import com.zennerix.musiclight.activities.QueueActivity;
import com.zennerix.musiclight.activities.TabActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The now-playing screen and the queue screen, opened as the app opens them. */
@RunWith(RobolectricTestRunner.class)
public class PlayScreenTest {

	/** Plays a row of the tracks tab (title order) and opens the now-playing screen from the mini player. */
	private static PlayScreenActivity playScreen(int row) {
		TabActivity tab = tracks();
		tap(tab, row);
		click(tab, R.id.include);
		// The screen is built from the intent the mini player started, so it receives the same
		// extras the app passes.
		PlayScreenActivity screen = Robolectric.buildActivity(PlayScreenActivity.class, shadowOf(tab).getNextStartedActivity()).setup().get();
		idle();
		return screen;
	}

	/** The queue screen, opened from the now-playing screen. */
	private static RecyclerView queue(int row) {
		PlayScreenActivity screen = playScreen(row);
		click(screen, R.id.play_screen_queue);
		// The queue screen is built from the intent the queue button started.
		QueueActivity queue = Robolectric.buildActivity(QueueActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
		idle();
		return (RecyclerView) queue.findViewById(R.id.recycler_view);
	}

	private static View row(RecyclerView queue, int position) {
		// There is no scrolling here, so only rows that are already laid out can be addressed.
		return queue.findViewHolderForAdapterPosition(position).itemView;
	}

	/** A finger moving across the view in ten steps, the view laying out between them. */
	private static void drag(View view, float x0, float y0, float x1, float y1) {
		// All events share one timestamp, and the ten moves split the path evenly; e.g. from x 20
		// to x 200 each move adds 18.
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
			idle();
		}
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x1, y1, 0));
		idleFor(300); // the rows settle
	}

	private static void swipe(RecyclerView queue, int position) {
		View row = row(queue, position);
		// The drag starts 20 px from the left at the row's vertical centre and ends at 90% of the
		// width, which makes it a horizontal swipe.
		float y = row.getTop() + row.getHeight() / 2f;
		drag(queue, 20, y, queue.getWidth() * 0.9f, y);
	}

	private static List<String> titles() {
		// These are the service's queue titles, not the adapter's.
		return MediaUtilsTest.titles(service().getPlaylist());
	}

	@Test
	public void theNowPlayingScreenShowsTheSongAndItsButtonsControlItWrappingAtBothEnds() {
		PlayScreenActivity screen = playScreen(0);
		assertEquals("Afternoon", text(screen, R.id.play_screen_title));
		assertEquals("Ana Sol", text(screen, R.id.play_screen_artist));
		assertEquals(R.drawable.ic_pause_white_48dp, icon(screen, R.id.play_screen_play));
		click(screen, R.id.play_screen_play);
		assertFalse(playing());
		assertEquals(R.drawable.ic_play_arrow_white_48dp, icon(screen, R.id.play_screen_play));
		// Previous from the first song wraps to the last one, Stone Bridge, and starts playing
		// again. Next from there wraps back to Afternoon.
		click(screen, R.id.play_screen_previous);
		assertEquals("Stone Bridge", text(screen, R.id.play_screen_title));
		assertTrue(playing());
		click(screen, R.id.play_screen_next);
		assertEquals("Afternoon", text(screen, R.id.play_screen_title));
		click(screen, R.id.play_screen_next);
		assertEquals("Moonrise", text(screen, R.id.play_screen_title));
		click(screen, R.id.play_screen_queue);
		assertEquals(QueueActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theSeekBarFollowsThePlayerAndSeeksIt() {
		PlayScreenActivity screen = playScreen(3); // River Bend, 3240 ms
		idleFor(2000);
		SeekBar bar = (SeekBar) screen.findViewById(R.id.play_screen_seek_bar);
		// The expected 66 is 2 * 100 / 3 in integer arithmetic.
		assertEquals(66, bar.getProgress()); // 2 of 3 whole seconds
		drag(bar, bar.getWidth() / 2f, bar.getHeight() / 2f, bar.getWidth() / 2f, bar.getHeight() / 2f);
		assertEquals(50, bar.getProgress());
		// The track is 3 whole seconds, so 50% maps to 1 second. The 300 ms idle at the end of
		// drag accounts for the rest.
		assertEquals(1000 + 300, service().getMediaPlayer().getCurrentPosition()); // 1 of 3 whole seconds, then on
	}

	@Test
	public void shuffleKeepsTheCurrentSongAndTurningItOffRestoresTheOrder() {
		PlayScreenActivity screen = playScreen(2);
		List<String> order = titles();
		// Shuffle keeps Morning Light current and holds the same songs. Turning it off brings back
		// the exact title order.
		click(screen, R.id.play_screen_shuffle);
		assertTrue(service().isShuffleEnabled());
		assertEquals(R.drawable.ic_shuffle_on, icon(screen, R.id.play_screen_shuffle));
		assertEquals("Morning Light", current());
		assertTrue(titles().containsAll(order));
		click(screen, R.id.play_screen_shuffle);
		assertFalse(service().isShuffleEnabled());
		assertEquals(R.drawable.ic_shuffle_off, icon(screen, R.id.play_screen_shuffle));
		assertEquals(order, titles());
		assertEquals("Morning Light", current());
		assertTrue(playing());
	}

	@Test
	public void theRepeatModeDecidesWhatFollowsTheEndOfASong() {
		PlayScreenActivity screen = playScreen(0);
		// Two presses from Afternoon wrap to Stone Bridge, then step back to Starfall.
		click(screen, R.id.play_screen_previous);
		click(screen, R.id.play_screen_previous);
		assertEquals("Starfall", current());
		idleFor(1300);
		assertEquals("Stone Bridge", text(screen, R.id.play_screen_title));
		// With repeat off, the end of the last song stops playback and leaves it current with the
		// play icon.
		idleFor(2300);
		assertFalse(playing());
		assertEquals("Stone Bridge", current());
		assertEquals(R.drawable.ic_play_arrow_white_48dp, icon(screen, R.id.play_screen_play));

		// Each press cycles the repeat mode: off, queue, track, then off again.
		click(screen, R.id.play_screen_repeat);
		assertEquals(R.drawable.ic_repeat_queue, icon(screen, R.id.play_screen_repeat));
		// Previous then next restarts Stone Bridge playing; with queue repeat its end wraps to
		// Afternoon.
		click(screen, R.id.play_screen_previous);
		click(screen, R.id.play_screen_next);
		idleFor(2300);
		assertEquals("Afternoon", text(screen, R.id.play_screen_title));
		assertTrue(playing());

		click(screen, R.id.play_screen_repeat);
		assertEquals(R.drawable.ic_repeat_track, icon(screen, R.id.play_screen_repeat));
		// With track repeat, Afternoon is still current and playing after its length has passed.
		idleFor(1300);
		assertEquals("Afternoon", current());
		assertTrue(playing());
		click(screen, R.id.play_screen_repeat);
		assertEquals(R.drawable.ic_repeat_off, icon(screen, R.id.play_screen_repeat));
	}

	@Test
	public void theQueueShowsTheLiveQueueAndATapPlaysTheRow() {
		// queue(1) plays Moonrise, so both queue row 1 and the mini player text show it.
		RecyclerView queue = queue(1);
		QueueActivity screen = (QueueActivity) queue.getContext();
		assertEquals(titles().size(), queue.getAdapter().getItemCount());
		assertEquals("Moonrise", text(row(queue, 1), R.id.queue_title));
		assertEquals("Moonrise", text(screen, R.id.textView4));
		row(queue, 3).performClick();
		idle();
		assertEquals("River Bend", current());
		assertTrue(playing());
		assertEquals("River Bend", text(screen, R.id.textView4));
		click(screen, R.id.include);
		assertEquals(PlayScreenActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void draggingARowByItsHandleReordersTheServiceQueue() {
		RecyclerView queue = queue(1);
		View first = row(queue, 0);
		View handle = first.findViewById(R.id.handle);
		// Takes row 0's handle and moves it one and a half rows down, so Afternoon lands after
		// Moonrise. Moonrise keeps playing and now leads, which makes the current index 0.
		float x = handle.getLeft() + handle.getWidth() / 2f;
		float y = first.getTop() + first.getHeight() / 2f;
		drag(queue, x, y, x, y + first.getHeight() * 1.5f);
		assertEquals("[Moonrise, Afternoon, Morning Light, River Bend, Starfall, Stone Bridge]", titles().toString());
		assertEquals(0, service().getCurrentIndex());
		assertTrue(playing());
	}

	@Test
	public void swipingRemovesARowAndThePlayingRowGivesWayToTheNext() {
		RecyclerView queue = queue(1);
		// Swiping Afternoon, which is not playing, only removes it. Swiping Moonrise, the current
		// song, moves play on to Morning Light.
		swipe(queue, 0);
		assertEquals("[Moonrise, Morning Light, River Bend, Starfall, Stone Bridge]", titles().toString());
		assertEquals("Moonrise", current());
		swipe(queue, 0);
		assertEquals("Morning Light", current());
		assertTrue(playing());
		// Row 3 is now Stone Bridge, the last row. Swiping it away while it plays hands play back
		// to Morning Light at the front.
		row(queue, 3).performClick();
		idle();
		swipe(queue, 3);
		assertEquals("[Morning Light, River Bend, Starfall]", titles().toString());
		assertEquals("Morning Light", current());
		assertTrue(playing());
		// Removing the last three rows empties the queue, stops playback and ends the service's
		// foreground state.
		swipe(queue, 0);
		swipe(queue, 0);
		swipe(queue, 0);
		assertTrue(titles().isEmpty());
		assertFalse(playing());
		assertTrue(shadowOf(service()).isForegroundStopped());
	}
}
