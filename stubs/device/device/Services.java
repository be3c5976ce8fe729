// Stands in for the device's service manager: binding or starting a service of the app creates it
// once and hands its binder to every client, and each start reaches its onStartCommand, as Android
// does. Robolectric on its own hands clients a null binder and only records starts.
package device;

import android.app.ActivityThread;
import android.app.Instrumentation;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;

import java.util.HashMap;
import java.util.Map;

@Implements(Instrumentation.class)
public class Services extends ShadowInstrumentation {
	private final Map<ComponentName, Service> running = new HashMap<>();
	private int startId;

	/** The running service of that class, created on its first bind or start; null before. */
	public static <T extends Service> T running(Class<T> serviceClass) {
		Services services = Shadow.extract(((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation());
		return serviceClass.cast(services.running.get(new ComponentName(RuntimeEnvironment.getApplication(), serviceClass)));
	}

	private Service service(Intent intent) {
		ComponentName component = intent.getComponent();
		if (component == null) {
			return null;
		}
		Service service = running.get(component);
		if (service == null) {
			try {
				service = Robolectric.buildService(Class.forName(component.getClassName()).asSubclass(Service.class), intent).create().get();
			} catch (ClassNotFoundException e) {
				return null;
			}
			running.put(component, service);
			Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(component, service.onBind(intent));
		}
		return service;
	}

	@Override
	protected ServiceConnectionDataWrapper getServiceConnectionDataWrapper(Intent intent) {
		service(intent);
		return super.getServiceConnectionDataWrapper(intent);
	}

	@Override
	@Implementation
	protected ComponentName startService(final Intent intent) {
		final Service service = service(intent);
		if (service != null) {
			final int id = ++startId;
			new Handler(Looper.getMainLooper()).post(() -> service.onStartCommand(intent, 0, id));
		}
		return super.startService(intent);
	}
}
