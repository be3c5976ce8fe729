/*
 * Drives the equalizer screen through Robolectric the way a user reaches it, from the favorites
 * screen's menu, and checks that its switches, preset spinner and five band bars reach the
 * Equalizer, BassBoost and Virtualizer that AudioPlayService exposes. open() builds the screen
 * from the intent the menu click started, idles the main looper and only then looks up the running
 * service, so every test begins with open(). Band bars are moved with touch events and read back
 * as SeekBar progress, while levels() reads the equalizer's band levels in millibels, and tests
 * compare the two arrays side by side. leave() takes the screen through pause, stop and destroy so
 * that later tests can reopen the screen or start a fresh service and see what was saved.
 */
package com.zennerix.musiclight.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.audiofx.Equalizer;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.zennerix.musiclight.AudioPlayService;
import com.zennerix.musiclight.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import device.Services;

/** The equalizer screen as a screen's menu opens it, on the bound service's audio session. */
@RunWith(RobolectricTestRunner.class)
public class EqualizerActivityTest {

	/**
	 * Bar ids in band order: index i of BARS pairs with equalizer band i in levels(), so bars()
	 * and levels() line up element by element.
	 */
	private static final int[] BARS = {R.id.seekBar_60Hz, R.id.seekBar_230Hz, R.id.seekBar_910Hz, R.id.seekBar_3_6kHz, R.id.seekBar_14kHz};

	/**
	 * Kept so leave() can run the later lifecycle steps on the same screen instance that open()
	 * created.
	 */
	private ActivityController<EqualizerActivity> controller;
	private EqualizerActivity screen;
	/**
	 * The effects are read from the service anew in each assertion, because switching an effect
	 * off makes its getter return null.
	 */
	private AudioPlayService service;

	private void open() {
		// The favorites screen is only the place whose menu starts the equalizer; the intent it
		// starts is what the equalizer screen is built from.
		FavoriteActivity favorites = Robolectric.buildActivity(FavoriteActivity.class).setup().get();
		shadowOf(favorites).clickMenuItem(R.id.action_equalizer);
		controller = Robolectric.buildActivity(EqualizerActivity.class, shadowOf(favorites).getNextStartedActivity()).setup();
		// Idling lets the main looper deliver what setup posted, so the screen is ready before the
		// test acts on it.
		shadowOf(Looper.getMainLooper()).idle();
		screen = controller.get();
		// Looked up after the idle above, so the service is already running when it is fetched.
		service = Services.running(AudioPlayService.class);
	}

	private void leave() {
		// The idle after destroy flushes anything the teardown posted before the next open() or
		// service start.
		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private SwitchCompat toggle() {
		// The on/off switch is the action view of a toolbar menu item rather than a view in the
		// layout, so it is reached through the toolbar's menu.
		return (SwitchCompat) ((Toolbar) screen.findViewById(R.id.toolbar_eq)).getMenu().findItem(R.id.toggle_switch).getActionView();
	}

	private <T extends View> T view(int id) {
		return (T) screen.findViewById(id);
	}

	private static int[] levels(Equalizer equalizer) {
		int[] levels = new int[5];
		// Equalizer bands are addressed by short; 0 to 4 covers the five bars.
		for (short band = 0; band < 5; band++) {
			levels[band] = equalizer.getBandLevel(band);
		}
		return levels;
	}

	private int[] bars() {
		int[] bars = new int[5];
		for (int i = 0; i < 5; i++) {
			bars[i] = ((SeekBar) view(BARS[i])).getProgress();
		}
		return bars;
	}

	/** A finger down on the bar at height y (0 is the top) and moved there. */
	private void touch(int bar, float y) {
		View view = view(bar);
		// All three events share one y, so the bar's final progress depends only on that height; x
		// stays fixed at 5.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 5, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, y, 0));
	}

	private void choosePreset(int position) {
		((Spinner) view(R.id.preset_spinner)).setSelection(position);
	}

	@Test
	public void theToolbarSwitchTurnsTheEqualizerOnAndOff() {
		// Before the first click the switch is off and the controls are disabled; one click
		// enables the service's Equalizer, enables the controls and selects spinner position 3,
		// and a second click releases the equalizer so its getter returns null.
		open();
		assertFalse(toggle().isChecked());
		assertFalse(view(R.id.seekBar_60Hz).isEnabled());
		assertFalse(view(R.id.preset_spinner).isEnabled());
		toggle().performClick();
		Equalizer equalizer = service.getEqualizer();
		assertTrue(equalizer.getEnabled());
		assertTrue(view(R.id.seekBar_14kHz).isEnabled());
		assertTrue(view(R.id.preset_spinner).isEnabled());
		assertEquals(3, ((Spinner) view(R.id.preset_spinner)).getSelectedItemPosition());
		toggle().performClick();
		assertNull(service.getEqualizer());
		assertFalse(view(R.id.seekBar_14kHz).isEnabled());
		assertFalse(view(R.id.preset_spinner).isEnabled());
	}

	@Test
	public void movingABandBarSetsThatBandAndShowsCustom() {
		open();
		toggle().performClick();
		choosePreset(9); // Rock
		// y 30 lands at bar position 25, nine steps above the middle 16, so band 3 becomes (25 −
		// 16) × 100 = 900 mB while the other bands keep the Rock values and the spinner shows
		// Custom.
		touch(R.id.seekBar_3_6kHz, 30);
		assertEquals(25, bars()[3]);
		assertArrayEquals(new int[] {500, 300, -100, 900, 500}, levels(service.getEqualizer()));
		assertEquals("Custom", ((Spinner) view(R.id.preset_spinner)).getSelectedItem());
	}

	@Test
	public void aPresetSetsTheFiveBandsAndMovesTheBarsAndOutlivesTurningTheEqualizerOffAndOn() {
		open();
		toggle().performClick();
		choosePreset(2); // Normal
		assertArrayEquals(new int[] {300, 0, 0, 0, 300}, levels(service.getEqualizer()));
		// Each bar shows level / 100 + 16: 300 mB gives 19 and 0 mB gives 16.
		assertArrayEquals(new int[] {19, 16, 16, 16, 19}, bars());
		toggle().performClick(); // off and on again: the chosen preset stays
		toggle().performClick();
		// The idle lets the re-enabled screen restore the preset and the bars before they are
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Normal", ((Spinner) view(R.id.preset_spinner)).getSelectedItem());
		assertArrayEquals(new int[] {300, 0, 0, 0, 300}, levels(service.getEqualizer()));
		assertArrayEquals(new int[] {19, 16, 16, 16, 19}, bars());
	}

	@Test
	public void bassBoostAndVirtualizerFollowTheirSwitchesAndBars() {
		open();
		((SwitchCompat) view(R.id.Switch_bass_boost)).performClick();
		((SwitchCompat) view(R.id.Switch_virtualizer)).performClick();
		// Both effect switches start off and create an enabled effect on the service when clicked.
		assertTrue(service.getBassBoost().getEnabled());
		assertTrue(service.getVirtualizer().getEnabled());
		((SeekBar) view(R.id.seekBar_bass_boost)).setProgress(735);
		((SeekBar) view(R.id.seekBar_virtualizer)).setProgress(400);
		assertEquals(735, service.getBassBoost().getRoundedStrength());
		// The label shows progress / 10 rounded down, so 735 reads 73% and 400 reads 40%.
		assertEquals("73%", ((TextView) view(R.id.text_bass_boost_percent)).getText().toString());
		assertEquals(400, service.getVirtualizer().getRoundedStrength());
		assertEquals("40%", ((TextView) view(R.id.text_virtualizer_percent)).getText().toString());
		((SwitchCompat) view(R.id.Switch_bass_boost)).performClick();
		// Switching bass boost off releases the effect, so the getter returns null, and disables
		// its bar.
		assertNull(service.getBassBoost());
		assertFalse(view(R.id.seekBar_bass_boost).isEnabled());
	}

	@Test
	public void everySettingIsSavedOnLeavingAndReadBackByTheScreen() {
		open();
		toggle().performClick();
		choosePreset(8); // Jazz
		((SwitchCompat) view(R.id.Switch_bass_boost)).performClick();
		((SeekBar) view(R.id.seekBar_bass_boost)).setProgress(600);
		// Leaving saves the Jazz preset and bass boost at 600; the reopened screen must bring back
		// every control from what was saved.
		leave();
		open();
		assertTrue(toggle().isChecked());
		assertTrue(view(R.id.seekBar_60Hz).isEnabled());
		assertEquals("Jazz", ((Spinner) view(R.id.preset_spinner)).getSelectedItem());
		// Jazz bars 20, 18, 14, 18 and 21 stand for 400, 200, −200, 200 and 500 mB under the level
		// / 100 + 16 mapping.
		assertArrayEquals(new int[] {20, 18, 14, 18, 21}, bars());
		assertTrue(((SwitchCompat) view(R.id.Switch_bass_boost)).isChecked());
		assertEquals(600, ((SeekBar) view(R.id.seekBar_bass_boost)).getProgress());
		assertEquals("60%", ((TextView) view(R.id.text_bass_boost_percent)).getText().toString());
		// The virtualizer was never switched on, so it comes back off with its bar disabled.
		assertFalse(((SwitchCompat) view(R.id.Switch_virtualizer)).isChecked());
		assertFalse(view(R.id.seekBar_virtualizer).isEnabled());
	}

	@Test
	public void backOnTheScreenBeforeTheServiceConnectsTheSwitchesTurnBack() {
		open();
		// Pausing and resuming with no idle leaves the screen without a connected service when the
		// switches are clicked; each click is turned back, leaving both switches off and the bass
		// bar disabled.
		controller.pause().resume();
		toggle().performClick();
		((SwitchCompat) view(R.id.Switch_bass_boost)).performClick();
		assertFalse(toggle().isChecked());
		assertFalse(((SwitchCompat) view(R.id.Switch_bass_boost)).isChecked());
		assertFalse(view(R.id.seekBar_bass_boost).isEnabled());
	}

	@Test
	public void barPositionsAreHundredMillibelStepsFromTheMiddleWithTheFloorAtZero() {
		open();
		toggle().performClick();
		// The bar maps y 0 at the top to 150 at the bottom onto positions 31 down to 0; position p
		// sets (p − 16) × 100 mB, so 16 is 0 mB, 11 is −500 and 31 is +1500.
		touch(R.id.seekBar_60Hz, 150); // bottom: position 0
		touch(R.id.seekBar_230Hz, 148); // position 1
		touch(R.id.seekBar_910Hz, 75); // position 16
		touch(R.id.seekBar_3_6kHz, 100); // position 11
		touch(R.id.seekBar_14kHz, 0); // top: position 31
		assertArrayEquals(new int[] {0, 1, 16, 11, 31}, bars());
		// Positions 0 and 1 both give −1500: 1 already works out to (1 − 16) × 100, and 0 is held
		// at that floor.
		assertArrayEquals(new int[] {-1500, -1500, 0, -500, 1500}, levels(service.getEqualizer()));
		touch(R.id.seekBar_910Hz, 170); // below the bottom
		touch(R.id.seekBar_3_6kHz, -20); // above the top
		// Touches past either end clamp to position 0 or 31 instead of leaving the bar where it
		// was.
		assertArrayEquals(new int[] {0, 1, 0, 31, 31}, bars());
		assertArrayEquals(new int[] {-1500, -1500, -1500, 1500, 1500}, levels(service.getEqualizer()));
	}

	@Test
	public void theServiceAppliesTheSavedSettingsWhenItStarts() {
		// Bands touched here go to −1500, +1500 and −500, the untouched ones stay at 0, the
		// virtualizer is set to 250, and bass boost is never switched on.
		open();
		toggle().performClick();
		touch(R.id.seekBar_60Hz, 150);
		touch(R.id.seekBar_910Hz, 0);
		touch(R.id.seekBar_14kHz, 100);
		((SwitchCompat) view(R.id.Switch_virtualizer)).performClick();
		((SeekBar) view(R.id.seekBar_virtualizer)).setProgress(250);
		leave();
		// A service built directly, without the screen, shows that the settings it applies come
		// from what leave() saved.
		AudioPlayService started = Robolectric.buildService(AudioPlayService.class).create().get();
		assertArrayEquals(new int[] {-1500, 0, 1500, 0, -500}, levels(started.getEqualizer()));
		assertTrue(started.getEqualizer().getEnabled());
		assertEquals(250, started.getVirtualizer().getRoundedStrength());
		// Bass boost was off when the screen was left, so the new service has none.
		assertNull(started.getBassBoost());
	}
}
