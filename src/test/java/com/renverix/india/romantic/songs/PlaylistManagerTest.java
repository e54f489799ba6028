/*
 * Runs the four screens' playlist managers as intent services, each with its own action prefix,
 * and records their local broadcasts. A screen first hands its list over through a static setter;
 * then an EXPAND, SAVE or LOAD intent is handled on the test thread, and the main looper is
 * drained so broadcasts arrive before the asserts. The tests cover expanding with a save while
 * AudioService waits to play that list, saving and reloading a handed list, and the NOT_FOUND and
 * cancelled outcomes of LOAD.
 */
package com.renverix.india.romantic.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String PACKAGE = "com.renverix.india.romantic.songs.";
	private static final String EXTRA = PACKAGE + "PlaylistManager.extra.";
	private static final String[] SCREENS = {"Audio572939", "Audio572942", "Audio572955", "Audio572989"};
	/**
	 * Index m picks the same screen in SCREENS, MANAGERS and HAND_OVER, so the three lists must
	 * stay in the same order.
	 */
	private static final List<Class<? extends IntentService>> MANAGERS = Arrays.asList(
			Audio572939_PlaylistManager.class, Audio572942_PlaylistManager.class,
			Audio572955_PlaylistManager.class, Audio572989_PlaylistManager.class);
	// How each screen parks the list it wants expanded or saved
	private static final List<Consumer<Playlist>> HAND_OVER = Arrays.asList(
			Audio572939_PlaylistManager::setCurrentPlaylist, Audio572942_PlaylistManager::setLoadedPlaylist,
			Audio572955_PlaylistManager::setCurrentPlaylist, Audio572989_PlaylistManager::setCurrentPlaylist);

	private final Application app = RuntimeEnvironment.getApplication();
	// "<broadcast> <STATUS or PLAYLIST_ID extra>"
	private final List<String> heard = new ArrayList<>();
	private HttpServer server;

	@Before
	public void listen() {
		IntentFilter filter = new IntentFilter();
		for (String screen : SCREENS) {
			for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
				filter.addAction(PACKAGE + screen + ".PlaylistManager.broadcast." + broadcast);
			}
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String status = intent.getStringExtra(EXTRA + "STATUS");
				String action = intent.getAction();
				// Only the part of the action after the last dot is kept, for example
				// PLAYLIST_SAVED. It is followed by the status or, failing that, the list id; a
				// broadcast with neither shows as null.
				heard.add(action.substring(action.lastIndexOf('.') + 1) + " "
						+ (status != null ? status : intent.getStringExtra(EXTRA + "PLAYLIST_ID")));
			}
		}, filter);
	}

	private void run(int manager, String action, Intent extras) {
		Intent intent = new Intent(PACKAGE + SCREENS[manager] + ".PlaylistManager.action." + action).putExtras(extras);
		// handleIntent runs the intent on the test thread, so the work is done when run returns,
		// and idling the looper then delivers its broadcasts.
		Robolectric.buildIntentService(MANAGERS.get(manager), intent).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Intent file(String name) {
		return new Intent().putExtra(EXTRA + "FILENAME", name);
	}

	private int array(int manager, String kind) {
		// Resource arrays are named <screen>_track_<kind> and looked up at run time; getIdentifier
		// gives 0 for a name that does not exist.
		return app.getResources().getIdentifier(SCREENS[manager] + "_track_" + kind, "array", app.getPackageName());
	}

	/** The blank list a screen hands over before EXPAND, with the path the screen gives it. */
	private Playlist blank(int manager) {
		Playlist.Builder builder = new Playlist.Builder(app);
		// substring(5) strips the Audio prefix, so Audio572939 gives
		// Audio572939/playlist_1012891_800077_572939.
		builder.path = SCREENS[manager] + "/playlist_1012891_800077_" + SCREENS[manager].substring(5);
		// The saved file must still contain this screen class name after expansion.
		builder.ownerClassName = PACKAGE + SCREENS[manager];
		return builder.build();
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	@Test
	public void expandWithSaveBroadcastsExpandedAndWritesTheFileThatLoadReadsBack() throws Exception {
		// 572989's list names a remote M3U list on the port the arrays name
		server = AppHost.localhost8000();
		server.createContext("/", exchange -> {
			// Each request is answered with the asset at the same path, minus the leading slash.
			try (InputStream in = app.getAssets().open(exchange.getRequestURI().getPath().substring(1))) {
				byte[] body = in.readAllBytes();
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		// Every media source reports a 10000 ms duration and no preparation delay, so the shadow
		// player can prepare the expanded tracks.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		AudioService service = Robolectric.buildService(AudioService.class).create().get();
		for (int m = 0; m < 4; m++) {
			heard.clear();
			Playlist blank = blank(m);
			HAND_OVER.get(m).accept(blank);
			// A quick start waits for this list
			PendingIntent load = PendingIntent.getService(app, m, new Intent(app, MANAGERS.get(m)), PendingIntent.FLAG_IMMUTABLE);
			// A PLAY for the blank list's id that carries a load intent; after EXPAND, the service
			// must be playing the first title of the screen's titles array.
			service.onStartCommand(new Intent(PACKAGE + "audio.action.PLAY").putExtra(AudioService.EXTRA_PLAYLIST_ID, blank.id)
					.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, load), 0, 1);
			String name = SCREENS[m] + "_playlist.json";
			// SAVE_AFTER_EXPANDING makes one EXPAND broadcast PLAYLIST_EXPANDED with the blank id
			// and then PLAYLIST_SAVED, in that order.
			run(m, "EXPAND", file(name).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
					.putExtra(EXTRA + "FILES_RES_ID", array(m, "files"))
					.putExtra(EXTRA + "TITLES_RES_ID", array(m, "titles"))
					.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(m, "descriptions"))
					.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(m, "types")));
			assertEquals(SCREENS[m], Arrays.asList("PLAYLIST_EXPANDED " + blank.id, "PLAYLIST_SAVED null"), heard);
			// and plays the expanded list
			assertEquals(SCREENS[m], app.getResources().getStringArray(array(m, "titles"))[0], service.getCurrentItem().title);
			// The screen to open from the notification is kept through expansion
			String saved = new String(Files.readAllBytes(app.getFileStreamPath(name).toPath()), StandardCharsets.UTF_8);
			assertTrue(saved.contains("\"" + PACKAGE + SCREENS[m] + "\""));

			run(m, "LOAD", file(name));
			// heard is not cleared after EXPAND, so the LOAD broadcast is its third entry.
			assertEquals(SCREENS[m], "PLAYLIST_LOADED " + blank.id, heard.get(2));
		}
	}

	@Test
	public void saveWritesTheHandedListAndLoadReadsItBack() {
		heard.clear();
		Playlist playlist = new Playlist.PlaylistExpander("Audio572989/list", "Songs").addTracks(
				new String[] {"http://localhost:8000/a.wav"}, new String[] {"A"}, new String[] {""},
				new String[] {"url"}).build();
		// Manager 3 saves the handed list and loads it back; the loaded list becomes its current
		// list, which the last assert reads.
		HAND_OVER.get(3).accept(playlist);
		run(3, "SAVE", file("Audio572989_playlist.json"));
		run(3, "LOAD", file("Audio572989_playlist.json"));
		assertEquals(Arrays.asList("PLAYLIST_SAVED null", "PLAYLIST_LOADED Audio572989/list"), heard);
		assertEquals("http://localhost:8000/a.wav", Audio572989_PlaylistManager.getCurrentPlaylist().getItemUri(0));
	}

	@Test
	public void loadOfAMissingFileBroadcastsNotLoadedAndACancelledLoadAnError() {
		for (int m = 0; m < 4; m++) {
			heard.clear();
			run(m, "LOAD", file("missing.json"));
			// A missing file gives PLAYLIST_NOT_LOADED with status NOT_FOUND, not ERROR.
			assertEquals(SCREENS[m], Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), heard);

			// CANCEL is acted on in onStartCommand, ahead of the queued work
			Intent cancel = new Intent(PACKAGE + SCREENS[m] + ".PlaylistManager.action.CANCEL");
			Intent load = new Intent(PACKAGE + SCREENS[m] + ".PlaylistManager.action.LOAD").putExtras(file("missing.json"));
			IntentServiceController<? extends IntentService> manager = Robolectric.buildIntentService(MANAGERS.get(m), load).create();
			// The cancel goes straight through onStartCommand, and the queued LOAD only runs
			// afterwards through handleIntent, so the load already sees the cancel.
			manager.get().onStartCommand(cancel, 0, 1);
			manager.handleIntent();
			shadowOf(Looper.getMainLooper()).idle();
			// The NOT_FOUND broadcast from the first run stays at index 0, so the cancelled load's
			// ERROR is at index 1.
			assertEquals(SCREENS[m], "ERROR CANCELLED_LOADING", heard.get(1));
		}
	}
}
