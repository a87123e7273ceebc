// Stand-in for what Android's system does for Service_Process, which Robolectric does not: it creates the
// service once, passes each intent given to startService to onStartCommand, and hands the service's
// ServiceBinder to bindService (so Activity_ProcessDetail connects). Tests and the start command call
// install() first, then pump() while they wait.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.drasato.fileJoin_and_Split.Service_Process;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ServiceHost {
	public static Service_Process service;
	private static int startId;

	public static void install(Application app) {
		service = Robolectric.setupService(Service_Process.class);
		startId = 0;
		Intent i = new Intent(app, Service_Process.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(i, i.getComponent(), service.onBind(i));
	}

	// Delivers the intents started since the last call, then runs what is due on the main looper.
	// Robolectric records bindService's intent as started too; the app's bind intent has no extras and
	// starts nothing, as on Android.
	public static void pump() {
		Intent i;
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
			if (i.getExtras() != null) service.onStartCommand(i, 0, ++startId);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
