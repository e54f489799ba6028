/*
 * Runs SetRingtoneService's intent handling against a fake MediaStore provider and records the
 * broadcasts it sends. setUp registers the provider under the MediaStore authority and a local
 * receiver for the RINGTONE_SET and ERROR actions. setAs builds the service intent, calls
 * onHandleIntent directly and then idles the main looper so the queued broadcasts are delivered.
 * The tests cover each sound kind for an asset, an asset that does not exist, and a file served
 * over HTTP by a local server.
 */
package com.renverix.india.romantic.songs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneServiceTest {
	/**
	 * An asset folder from the Audio572939 screen; ASSET is read from under it.
	 */
	private static final String ASSET_FOLDER = "Audio572939/playlist_1012891_800077_572939";
	private static final String ASSET = "track_1.wav";

	/** The device's MediaStore: keeps the inserted rows and gives their type. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Rows in insert order; a row's id is its 1-based position, so id n is rows.get(n - 1).
		 */
		final List<ContentValues> rows = new ArrayList<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			rows.add(values);
			// The id equals the new size, so the first insert gives id 1.
			return ContentUris.withAppendedId(uri, rows.size());
		}

		@Override
		public String getType(Uri uri) {
			// Reverses insert's numbering; an id never inserted throws IndexOutOfBoundsException.
			return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			// Deleting, querying and updating do nothing here; the tests read the rows list
			// directly.
			return 0;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * The last segment of each received action, in arrival order.
	 */
	private final List<String> broadcasts = new ArrayList<>();
	private MediaStoreProvider mediaStore;

	@Before
	public void setUp() {
		// Registering under MediaStore.AUTHORITY sends the resolver's MediaStore inserts and
		// getType calls to this provider.
		mediaStore = Robolectric.buildContentProvider(MediaStoreProvider.class).create(MediaStore.AUTHORITY).get();
		IntentFilter filter = new IntentFilter("com.renverix.india.romantic.songs.SetRingtoneService.RINGTONE_SET");
		filter.addAction("com.renverix.india.romantic.songs.SetRingtoneService.ERROR");
		// IntentFilter.match fails when the intent carries a category the filter lacks, so DEFAULT
		// is listed here.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				// Keeps only the text after the last dot, e.g. ...SetRingtoneService.ERROR gives
				// ERROR.
				broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
			}
		}, filter);
	}

	private void setAs(String uri, AudioItem.Type itemType, int type) {
		Intent intent = new Intent(context, SetRingtoneService.class)
				.putExtra("com.renverix.india.romantic.songs.SetRingtoneService.AUDIO_ITEM",
						new AudioItem(uri, "Tone", "", itemType))
				.putExtra("com.renverix.india.romantic.songs.SetRingtoneService.AUDIO_FOLDER", ASSET_FOLDER)
				.putExtra("com.renverix.india.romantic.songs.SetRingtoneService.RINGTONE_TYPE", type);
		// onHandleIntent runs on the test thread, and the test relies on its work being done when
		// it returns; the idle then runs the broadcasts posted to the main looper.
		Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void assetBecomesEachKindOfSound() throws Exception {
		// The reference bytes that each copied file must match.
		byte[] asset;
		try (InputStream in = context.getAssets().open(ASSET_FOLDER + "/" + ASSET)) {
			asset = in.readAllBytes();
		}
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		String[] folders = {"/Ringtones/", "/Notifications/", "/Alarms/"};
		String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
				MediaStore.Audio.AudioColumns.IS_ALARM};
		for (int i = 0; i < types.length; i++) {
			setAs(ASSET, AudioItem.Type.ASSET, types[i]);

			Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, types[i]);
			// The default URI's id points back into the provider's rows, so the row it was set
			// from can be read.
			ContentValues row = mediaStore.rows.get((int) ContentUris.parseId(uri) - 1);
			String path = row.getAsString(MediaStore.MediaColumns.DATA);
			// Takes the last two path segments: for .../Ringtones/track_1.wav the inner
			// lastIndexOf finds the slash before the file name, and the outer one the slash before
			// Ringtones.
			assertEquals(path, folders[i] + ASSET, path.substring(path.lastIndexOf('/', path.lastIndexOf('/') - 1)));
			assertArrayEquals(asset, Files.readAllBytes(Paths.get(path)));
			for (int j = 0; j < flags.length; j++) {
				// Only the flag of the kind just set is true; for TYPE_NOTIFICATION,
				// IS_NOTIFICATION is true and the other two are false.
				assertEquals(flags[j], i == j, row.getAsBoolean(flags[j]));
			}
		}
		assertEquals(List.of("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), broadcasts);
	}

	@Test
	public void missingAssetEndsInError() {
		setAs("missing.wav", AudioItem.Type.ASSET, RingtoneManager.TYPE_ALARM);

		assertEquals(List.of("ERROR"), broadcasts);
		// The failure must leave no default alarm set.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void remoteFileIsCopiedFromItsServer() throws Exception {
		byte[] song = {1, 2, 3, 4};
		// Port 0 lets the system choose a free port, read back later through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/songs/song.wav", exchange -> {
			exchange.sendResponseHeaders(200, song.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(song);
			}
		});
		server.start();
		try {
			setAs("http://127.0.0.1:" + server.getAddress().getPort() + "/songs/song.wav", AudioItem.Type.URL,
					RingtoneManager.TYPE_RINGTONE);
		} finally {
			// Stopping in finally frees the port even if setAs throws; setAs has returned before
			// this, so the copy has finished.
			server.stop(0);
		}

		assertEquals(List.of("RINGTONE_SET"), broadcasts);
		// Only one insert happened, so its row is at index 0.
		String path = mediaStore.rows.get(0).getAsString(MediaStore.MediaColumns.DATA);
		// The stored file keeps the URL's name song.wav under a Ringtones folder.
		assertTrue(path, path.endsWith("/Ringtones/song.wav"));
		assertArrayEquals(song, Files.readAllBytes(Paths.get(path)));
	}
}
