// Stands in for the device the app runs on: at start it puts the sample music (stubs/music, into
// the Music folder) and picture (stubs/images, into Pictures) on the external storage, registers
// the media store and scans the storage, as the device's media scanner would.
package device;

import android.app.Application;
import android.os.Environment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.google.common.util.concurrent.MoreExecutors;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;

public class DeviceApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		// Each start is a fresh process with a Glide of its own (Robolectric keeps the singleton and
		// its application RequestManager from test to test); it loads on the caller's thread, so no
		// load outlives its test.
		ReflectionHelpers.setStaticField(Glide.class, "glide", null);
		ReflectionHelpers.setField(RequestManagerRetriever.get(), "applicationManager", null);
		ExecutorService callersThread = MoreExecutors.newDirectExecutorService();
		Glide.setup(new GlideBuilder(this).setDiskCacheService(callersThread).setResizeService(callersThread));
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
