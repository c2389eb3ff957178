package com.sellevik.vod.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;

import com.android.vending.billing.PlayBillingStandIn;
import com.sellevik.vod.utility.ApiConstants;
import com.sun.net.httpserver.HttpsServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The host's part of running the app under Robolectric, as a phone would give it: the backend
 * replacement (stubs/backend) on a free local port with the app pointed at it, the Play Store
 * package, the Play billing stand-in bound where the app binds, mounted shared storage, and a crash
 * handler that prints what ends the app's background work. The JVM trusts the backend's
 * certificate through -Djavax.net.ssl.trustStore (see pom.xml and start.sh).
 */
public final class Host {
	private static HttpsServer server;

	private Host() {
	}

	/** Call once per Robolectric application, before the app's first screen starts. */
	public static void boot() throws Exception {
		if (server == null) {
			// The backend hands the app the Play key that the billing stand-in signs with.
			System.setProperty("vod.playKey", PlayBillingStandIn.publicKeyBase64());
			server = backend.VodApiServer.start(0, Paths.get("stubs/backend/vod-data.txt"));
		}
		ApiConstants.apiBaseUrl = "https://127.0.0.1:" + server.getAddress().getPort() + "/vodapi.php?";
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo play = new PackageInfo();
		play.packageName = PlayBillingStandIn.PLAY_PACKAGE;
		play.applicationInfo = new ApplicationInfo();
		play.applicationInfo.packageName = PlayBillingStandIn.PLAY_PACKAGE;
		play.applicationInfo.nonLocalizedLabel = "Google Play Store";
		shadowOf(app.getPackageManager()).installPackage(play);
		shadowOf(app).setComponentNameAndServiceForBindService(PlayBillingStandIn.COMPONENT, PlayBillingStandIn.binder(app));
		// A phone's shared storage is mounted, so downloads go to the sandbox's external folder.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A crash in the app's background work ends the app's process on a phone, not the phone. The
		// app's own handler would end this JVM and every test after it, so the host prints the crash.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
			System.err.println("Uncaught in " + thread + ":");
			e.printStackTrace();
		});
	}

	public static void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	/**
	 * Lets the app's background work finish and the main looper, with its clock, run until done
	 * holds; false if it still does not after timeoutMs of real time.
	 */
	public static boolean runUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (done.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(20);
		}
	}

	/** Runs the app for about ms milliseconds. */
	public static void run(long ms) throws InterruptedException {
		runUntil(() -> false, ms);
	}
}
