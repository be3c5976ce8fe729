/*
 * Walks through the app in a Robolectric run with native graphics and writes two screens to PNG
 * files. Each activity is built with setup and the main looper is drained, so posted work finishes
 * before anything is clicked or drawn. Each step builds the activity that the previous click
 * started, so the clicks must run in this order.
 */
package com.zennerix.musiclight;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.zennerix.musiclight.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start (not run by the test suite): launches MainActivity on the stand-in device and
 * saves target/screens/home.png; then opens the tracks page from the header, plays the first song
 * and opens the now-playing screen from the mini player: target/screens/playing.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		// The launcher action and category make this the intent that a home-screen launch sends.
		Activity home = Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		// Drained before drawing so that layout and posted work show in the first picture.
		idle();
		save(home, "home");

		RecyclerView grid = (RecyclerView) home.findViewById(R.id.main_recycler_view);
		// This needs the grid to have laid out at least one child, because getChildAt returns null
		// otherwise.
		grid.getChildAt(0).performClick();
		Activity tracks = next(home);
		RecyclerView songs = (RecyclerView) tracks.findViewById(R.id.my_recycler_view);
		songs.getChildAt(0).performClick();
		idle();
		// The include view is the mini player, and clicking it starts the now-playing screen.
		tracks.findViewById(R.id.include).performClick();
		save(next(tracks), "playing");
	}

	/**
	 * Builds whichever activity from last started, taking the class from the intent's component,
	 * so from must have started one. The looper is drained before the activity is returned.
	 */
	private static Activity next(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		Activity activity;
		try {
			activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class), intent).setup().get();
		} catch (ClassNotFoundException e) {
			// Turns the checked lookup failure into an unchecked one, which fails the run.
			throw new RuntimeException(e);
		}
		idle();
		return activity;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void save(Activity activity, String name) throws Exception {
		View decor = activity.getWindow().getDecorView();
		// The bitmap matches the laid-out decor view, and a zero width or height makes
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + name + ".png");
		// Creates target/screens on the first save, relative to the working directory.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value of 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
