// Stands in for the device the app runs on: at start it puts the sample music (stubs/music, into
// the Music folder) and picture (stubs/images, into Pictures) on the external storage, registers
// the media store and scans the storage, as the device's media scanner would.
package device;

import android.app.Application;
import android.os.Environment;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class DeviceApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		File storage = Environment.getExternalStorageDirectory();
		copy(new File("stubs/music"), musicFolder());
		copy(new File("stubs/images/cover.png"), new File(storage, Environment.DIRECTORY_PICTURES + "/cover.png"));
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		MediaScanner.scanFolder(this, storage);
	}

	/** The device's Music folder, which holds the sample songs. */
	public static File musicFolder() {
		return new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MUSIC);
	}

	/** Copies a file, or a folder's songs and pictures with their sub-folders. */
	private static void copy(File from, File to) {
		if (from.isDirectory()) {
			for (File file : from.listFiles()) {
				copy(file, new File(to, file.getName()));
			}
		} else if (from.getName().matches(".*\\.(mp3|png)")) {
			try {
				to.getParentFile().mkdirs();
				Files.copy(from.toPath(), to.toPath());
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
