package com.renverix.india.romantic.songs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

/**
 * The host's part, for the start command and the screen tests: what the device does for the app.
 * Its decoder plays any source for a fixed time; a bind creates the service; a started intent
 * reaches its service (an IntentService handles it at once, another service keeps one instance).
 */
final class AppHost {
	static final String P = "com.renverix.india.romantic.songs.";

	private static final Map<Class<?>, Service> services = new HashMap<>();

	private AppHost() {
	}

	/** Call before a screen starts. */
	static void start(int durationMs) {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(durationMs, 0));
		services.clear();
		Application app = RuntimeEnvironment.getApplication();
		// AudioService for every bind but the cache's
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				service(AudioService.class).onBind(new Intent()));
		Intent cache = new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache,
				new ComponentName(app, AudioCacheService.class), service(AudioCacheService.class).onBind(cache));
	}

	@SuppressWarnings("unchecked")
	static <T extends Service> T service(Class<T> type) {
		return (T) services.computeIfAbsent(type, t -> Robolectric.buildService(type).create().get());
	}

	/**
	 * A server, not yet started, on 127.0.0.1:8000, which the arrays' remote entries name. Other test
	 * runs on this machine may hold the port for a while, so the bind is tried for a minute.
	 */
	static HttpServer localhost8000() throws IOException, InterruptedException {
		for (int tries = 0; ; tries++) {
			try {
				return HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
			} catch (BindException e) {
				if (tries == 120) {
					throw e;
				}
				Thread.sleep(500);
			}
		}
	}

	/** Runs posted work and hands each started intent to its service, until nothing is left. */
	static void run() {
		Application app = RuntimeEnvironment.getApplication();
		int id = 1;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null) {
				return;
			}
			try {
				Class<?> type = Class.forName(intent.getComponent().getClassName());
				if (IntentService.class.isAssignableFrom(type)) {
					Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent();
				} else {
					service(type.asSubclass(Service.class)).onStartCommand(intent, 0, id++);
				}
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
