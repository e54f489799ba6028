/*
 * Drives the Audio572989 screen under Robolectric the way a user would, through taps, menus,
 * context menus and dialogs. Each test then checks the rows, texts, toasts, started intents and
 * AudioService state. An HttpServer on localhost answers each request from the app's assets,
 * unless the test fields below swap the list or the status page, or make every request fail. Those
 * fields are volatile because the server's handler reads them while the test thread writes them.
 * Most tests call serve, then start, then act through helpers that finish with AppHost.run. The
 * helpers idle the main looper so that rows, menus and dialogs are up to date before they are
 * read.
 */
package com.renverix.india.romantic.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toolbar;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The Audio572989 screen as a user drives it. Its list holds an asset and a remote M3U list, which
 * a server on localhost:8000 answers from the assets; some tests hand it a saved list of their own.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio572989Test {
	/**
	 * Remote tracks resolve under this prefix, so the second row's URI is checked as URL +
	 * "track_2.wav".
	 */
	private static final String URL = "http://localhost:8000/Audio572989/playlist_1012891_800077_572989/";
	/**
	 * Tests save this URL with type stream, so the screen treats it as live: its track info reads
	 * /7.html and it cannot be set as a sound.
	 */
	private static final String STREAM = "http://localhost:8000/stream";
	/**
	 * Default /7.html body. The live-stream test expects 12, 11, 40, 100, 128 and the trailing
	 * text to show as listeners, unique listeners, peak, max, bitrate and song.
	 */
	private static final String STATUS = "<html><body>12,1,40,100,11,128,Artist - Song</body></html>";

	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;
	// Served instead of the asset list.m3u, when set
	private volatile String list;
	/**
	 * When true, the handler answers 404 to every path, which makes expansion and refresh fail.
	 */
	private volatile boolean failing;
	/**
	 * Replaced by one test with a page the screen cannot read as a status page.
	 */
	private volatile String statusPage = STATUS;
	/**
	 * Counts /7.html requests so a test can prove that a result is reused rather than fetched
	 * again.
	 */
	private volatile int statusFetches;
	/**
	 * Set by start and replaced by restart; two tests build it themselves to control the startup
	 * steps.
	 */
	private ActivityController<Audio572989> controller;
	private Audio572989 screen;

	@Before
	public void setUp() {
		// The same 180000 is what tappedRowPlaysWithTitleTimesAndSeekBar checks as the seek bar
		// maximum and the 3:00 total.
		AppHost.start(180000);
		// Runs each AsyncTask at once on the calling thread, so its result is in place when the
		// action returns; one test swaps in an executor that drops tasks.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void stopServer() {
		// Null if no server was started, or if a test already stopped it and cleared the field.
		if (server != null) {
			server.stop(0);
		}
	}

	private void serve() throws Exception {
		server = AppHost.localhost8000();
		// The checks run in order: failing first, so it overrides everything; then the status
		// page; then the list override; then the assets.
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = null;
			if (failing) {
				// 404 to all
			} else if (path.equals("/7.html")) {
				statusFetches++;
				body = statusPage.getBytes(StandardCharsets.UTF_8);
			} else if (list != null && path.endsWith("/list.m3u")) {
				body = list.getBytes(StandardCharsets.UTF_8);
			} else {
				// Dropping the leading slash turns the URL path into an asset path, e.g.
				// /Audio572989/playlist_1012891_800077_572989/track_2.wav.
				try (InputStream in = app.getAssets().open(path.substring(1))) {
					body = in.readAllBytes();
				} catch (Exception e) {
					// Any asset that cannot be opened becomes a 404.
					body = null;
				}
			}
			// A length of -1 tells HttpServer there is no body; the headers have to be sent before
			// the body stream is written.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
			// Closing ends the exchange in the 404 case too, where no body stream was opened.
			exchange.close();
		});
		server.start();
	}

	/** A list saved today by the manager, which the screen then reuses. */
	private void saveList(String[] files, String[] titles, String[] types) throws Exception {
		// The third array is passed with one null per file.
		Playlist p = new Playlist.PlaylistExpander("Audio572989/playlist_1012891_800077_572989", "list")
				.addTracks(files, titles, new String[files.length], types).build();
		// Saved under the name that the first test shows the screen writing, so start finds this
		// list and shows it instead of the served one.
		new Playlist.PlaylistLoader(p).save(app, "Audio572989_playlist.json");
	}

	/** Storage and the MediaStore are there, and the system settings may be written when the mode allows. */
	private void allowWriteSettings(int mode) {
		// The ringtone steps need mounted storage and a MediaStore provider to insert into.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.buildContentProvider(RingtoneServiceTest.MediaStoreProvider.class).create(MediaStore.AUTHORITY);
		// The mode set for this uid and package decides whether the screen must first send the
		// user to the write-settings screen.
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
				.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
	}

	private Audio572989 start() {
		// setup takes the activity through create, start, resume and visible before AppHost.run
		// lets the started work finish.
		controller = Robolectric.buildActivity(Audio572989.class).setup();
		AppHost.run();
		screen = controller.get();
		return screen;
	}

	private void restart() {
		// A full teardown followed by a fresh activity with no saved instance state, so only what
		// outlives the activity, such as the saved list and modes, can carry over.
		controller.pause().stop().destroy();
		start();
	}

	private ListView rows() {
		// Idling lets pending layout and adapter updates land before the rows are read.
		shadowOf(Looper.getMainLooper()).idle();
		// The ListView is taken as the first child of the view with id recycler.
		return (ListView) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
	}

	private List<String> titles() {
		List<String> titles = new ArrayList<>();
		ListView rows = rows();
		// Only laid-out child views are read, so the result lists the rows the view has drawn.
		for (int i = 0; i < rows.getChildCount(); i++) {
			titles.add(((TextView) rows.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
		}
		return titles;
	}

	private void tap(int id) {
		screen.findViewById(id).performClick();
		AppHost.run();
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private Menu menu() {
		return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
	}

	/** The menu as it is shown again, after onPrepareOptionsMenu. */
	private Menu preparedMenu() {
		// Invalidating and idling runs onPrepareOptionsMenu, so checkmarks reflect modes set from
		// the buttons.
		screen.invalidateOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		return menu();
	}

	private void menu(int id) {
		menu().performIdentifierAction(id, 0);
		AppHost.run();
	}

	/** A long press on the row, then the entry of its context menu. */
	private void contextMenu(int row, String entry) {
		// The long press opens the context menu as an AlertDialog, which is the latest dialog.
		rows().getChildAt(row).performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
			// Entries are matched by the text each adapter item gives, i.e. the label shown.
			if (entry.equals(menu.getListView().getAdapter().getItem(i).toString())) {
				shadowOf(menu).clickOnItem(i);
				AppHost.run();
				return;
			}
		}
		// Failing here keeps a missing entry from passing unnoticed.
		throw new AssertionError("no entry " + entry);
	}

	/** The visible texts of the track info dialog, one per line; then the dialog is closed. */
	private String trackInfo() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		StringBuilder shown = new StringBuilder();
		// The order of these ids is the order of lines in the returned text.
		for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
				R.id.shoutcast_text, R.id.description_text}) {
			TextView view = dialog.findViewById(id);
			// Hidden fields add nothing, so an asset with only a title and a description gives two
			// lines.
			if (view.getVisibility() == View.VISIBLE) {
				shown.append(view.getText()).append('\n');
			}
		}
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		// The host's part: where the device prepares a dialog on every show, Robolectric does so
		// only when it creates it
		screen.removeDialog(2);
		// Line separators inside the texts are turned into \n so the expected strings hold on any
		// platform.
		return shown.toString().replace(System.lineSeparator(), "\n");
	}

	private static void click(Dialog dialog, int button) {
		((AlertDialog) dialog).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String sharedText() {
		// Each call takes the next started activity, so two shares in a row are checked in order.
		Intent send = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void showsTheExpandedRemoteListAndReusesItsSavedCopy() throws Exception {
		serve();
		start();
		assertEquals(List.of("Spring Song", "Rain Song", "River Song"), titles());
		// The first start expanded the remote list and saved it under this name.
		assertTrue(app.getFileStreamPath("Audio572989_playlist.json").exists());

		server.stop(0);
		// Nulling the field keeps @After from stopping the server again.
		server = null;
		// With no server running, the restarted screen can only show the titles from the saved
		// file.
		restart();
		assertEquals(List.of("Spring Song", "Rain Song", "River Song"), titles());
	}

	@Test
	public void failedExpansionLeavesNoPlaylist() throws Exception {
		failing = true;
		serve();
		// No AppHost.run here, so the load request stays pending and can be run by hand.
		controller = Robolectric.buildActivity(Audio572989.class).setup();
		screen = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
		// Only the load: nothing is saved yet, so the screen asks for the expansion and shows its progress
		Intent load = shadowOf(app).getNextStartedService();
		Robolectric.buildIntentService(Audio572989_PlaylistManager.class, load).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
		// While the load runs, the refresh item shows its action view expanded as progress.
		assertTrue(menu().findItem(R.id.refresh).isActionViewExpanded());

		// With failing set, the expansion's requests get 404s; once they finish, the progress ends
		// and no rows remain.
		AppHost.run();
		assertFalse(menu().findItem(R.id.refresh).isActionViewExpanded());
		assertEquals(List.of(), titles());
		assertEquals("No track", text(R.id.track_title));
		// With no playlist, next gives a toast and share sends only the fixed text.
		tap(R.id.next);
		assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
		menu(R.id.share);
		assertEquals("Listening to India Romantic Songs", sharedText());
	}

	@Test
	public void refreshExpandsTheListAgainOrKeepsIt() throws Exception {
		serve();
		start();
		// The override has one entry. After refresh, the asset row stays and the two remote titles
		// become Winter Song, so three rows become two.
		list = "#EXTM3U\n#EXTINF:-1,Winter Song\ntrack_3.wav\n";
		menu(R.id.refresh);
		assertEquals(List.of("Spring Song", "Winter Song"), titles());
		assertFalse(menu().findItem(R.id.refresh).isActionViewExpanded());

		// A failed refresh keeps the list shown
		failing = true;
		menu(R.id.refresh);
		assertEquals(List.of("Spring Song", "Winter Song"), titles());
		assertFalse(menu().findItem(R.id.refresh).isActionViewExpanded());
	}

	@Test
	public void tappedRowPlaysWithTitleTimesAndSeekBar() throws Exception {
		serve();
		start();
		// Row 1 is the first remote track, track_2.wav under URL.
		rows().getChildAt(1).performClick();
		AppHost.run();
		AudioService service = AppHost.service(AudioService.class);
		assertEquals(AudioService.PlayerState.Playing, service.getState());
		assertEquals(URL + "track_2.wav", service.getCurrentItem().uri);
		assertEquals("Rain Song", text(R.id.track_title));
		assertEquals("3:00", text(R.id.time_total));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		// Only the playing row shows its indicator; the others are INVISIBLE.
		assertEquals(View.INVISIBLE, rows().getChildAt(0).findViewById(R.id.row_indicator).getVisibility());
		assertEquals(View.VISIBLE, rows().getChildAt(1).findViewById(R.id.row_indicator).getVisibility());

		// Two seconds of clock give a progress of about 2000 ms, which reads as 2 s and "0:02".
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		assertEquals(180000, seekBar.getMax());
		assertEquals(2, seekBar.getProgress() / 1000);
		assertEquals("0:02", text(R.id.time_current));
	}

	@Test
	public void controlsPauseWithBlinkingTimePlayStepSeekAndStop() throws Exception {
		serve();
		start();
		rows().getChildAt(1).performClick();
		AppHost.run();
		AudioService service = AppHost.service(AudioService.class);

		tap(R.id.pause);
		assertEquals(AudioService.PlayerState.Paused, service.getState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		View time = screen.findViewById(R.id.time_current);
		// While paused, the current time blinks: hidden after 500 ms, shown again after another
		// 500 ms; once playing it stays shown.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertEquals(View.INVISIBLE, time.getVisibility());
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertEquals(View.VISIBLE, time.getVisibility());

		tap(R.id.play);
		assertEquals(AudioService.PlayerState.Playing, service.getState());
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertEquals(View.VISIBLE, time.getVisibility());

		tap(R.id.next);
		assertEquals("River Song", text(R.id.track_title));
		tap(R.id.prev);
		assertEquals("Rain Song", text(R.id.track_title));
		// next moves from index 1 to River Song and prev back, so the index is 1 again.
		assertEquals(1, service.getPlaylist().getCurrentIndex());

		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		long now = SystemClock.uptimeMillis();
		// A down and up at the middle of the bar: half of the 180000 maximum gives 90000 ms, shown
		// as "1:30".
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, seekBar.getWidth() / 2f, seekBar.getHeight() / 2f, 0));
		}
		AppHost.run();
		assertEquals(90000, service.getPosition());
		assertEquals("1:30", text(R.id.time_current));

		menu(R.id.stop);
		assertEquals(AudioService.PlayerState.Stopped, service.getState());
		assertEquals("0:00", text(R.id.time_current));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void shuffleAndRepeatFromButtonsAndMenuAreKeptAfterRestart() throws Exception {
		serve();
		start();
		AudioService service = AppHost.service(AudioService.class);
		tap(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
		// From off, the first tap repeats one track and the second repeats all; each step is
		// announced by a toast.
		tap(R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		tap(R.id.indicator_repeat);
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		// preparedMenu is needed here because the modes were changed from the buttons, not from
		// the menu.
		assertTrue(preparedMenu().findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());

		menu(R.id.shuffle_mode_off);
		menu(R.id.repeat_mode_single);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getPlaylist().shuffleMode);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

		restart();
		// After the restart the menu, the service playlist and the repeat icon all still show the
		// modes last chosen from the menu.
		assertTrue(preparedMenu().findItem(R.id.shuffle_mode_off).isChecked());
		assertTrue(menu().findItem(R.id.repeat_mode_single).isChecked());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
		assertEquals(R.drawable.ic_repeat_one_black_24dp,
				shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void afterShuffleATappedRowPlaysTheTitleItShows() throws Exception {
		serve();
		start();
		PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
		String second = adapter.getItem(1).title;
		// A shuffle can leave row 1 where it was, so it is repeated until row 1 holds another
		// item.
		do {
			menu(R.id.shuffle_mode_on);
		} while (adapter.getItem(1).title.equals(second));
		String shown = titles().get(1);
		rows().getChildAt(1).performClick();
		AppHost.run();
		// The tapped row plays the item it shows, not the item that was at that position before
		// the shuffle.
		assertEquals(shown, AppHost.service(AudioService.class).getCurrentItem().title);
	}

	@Test
	public void aTrackToAutoplayPlaysWhenThePlayerIsIdle() throws Exception {
		serve();
		controller = Robolectric.buildActivity(Audio572989.class,
				new Intent(app, Audio572989.class).putExtra("AutoPlayTrack", 1)).setup();
		AppHost.run();
		assertEquals(AudioService.PlayerState.Playing, AppHost.service(AudioService.class).getState());
		assertEquals("Rain Song", AppHost.service(AudioService.class).getCurrentItem().title);
	}

	@Test
	public void sharesThePlayingTrackAndARow() throws Exception {
		serve();
		start();
		rows().getChildAt(1).performClick();
		AppHost.run();
		menu(R.id.share);
		// Sharing the playing remote track gives its title followed by its URL.
		assertEquals("Listening to Rain Song " + URL + "track_2.wav", sharedText());

		contextMenu(0, "Share");
		// An asset row's share gives only its title.
		assertEquals("Listening to Spring Song", sharedText());
	}

	@Test
	public void menuLeadsToCurrentTrackAboutAndTheOtherScreens() throws Exception {
		serve();
		start();
		menu(R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());

		Menu menu = menu();
		List<String> screens = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) {
			// Only items with a group are other screens; their titles are collected in menu order.
			if (menu.getItem(i).getGroupId() != Menu.NONE) {
				screens.add(menu.getItem(i).getTitle().toString());
			}
		}
		assertEquals(List.of("Romantic Hits", "Romantic Duets", "Love Ballads"), screens);
		// The item before last opens Audio572955 and the last one opens the about screen.
		menu.performIdentifierAction(menu.getItem(menu.size() - 2).getItemId(), 0);
		assertEquals(Audio572955.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		menu.performIdentifierAction(menu.getItem(menu.size() - 1).getItemId(), 0);
		assertEquals(AndromoAboutActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void trackInfoShowsTheTagsOfAnAssetAndOfARemoteFile() throws Exception {
		serve();
		// The tags are keyed by the remote URL as a data source and registered before the screen
		// reads them.
		DataSource remote = DataSource.toDataSource(URL + "track_2.wav", new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_TITLE, "Rain");
		ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
		ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		start();
		contextMenu(0, "Track info");
		// The asset shows its title and a description line.
		assertEquals("Spring Song\nA slow love song\n", trackInfo());

		contextMenu(1, "Track info");
		// The tag title "Rain" is not shown, but the list's "Rain Song" is; artist and year come
		// from the tags, and the last line marks a remote list.
		assertEquals("Rain Song\nSinger\n1999\nFrom a remote list\n", trackInfo());
	}

	@Test
	public void turningTheScreenWhileAnAssetsTagsAreReadShowsItsTitle() throws Exception {
		serve();
		start();
		// The tags are still being read when the screen turns
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		contextMenu(0, "Track info");
		// recreate rebuilds the activity from saved state while the dropped tag read never
		// finishes.
		controller.recreate();
		screen = controller.get();
		// The host's part: the device shows the restored dialog again before the list is back
		screen.showDialog(3);
		AppHost.run();
		// The asset's title is shown even though its tags were never read.
		assertEquals("Spring Song\nA slow love song\n", trackInfo());
	}

	@Test
	public void trackInfoOfALiveStreamAndABadStatusPageFetchedOnce() throws Exception {
		serve();
		// A saved list holding only the live stream.
		saveList(new String[] {STREAM}, new String[] {"Love Radio"}, new String[] {"stream"});
		start();
		contextMenu(0, "Track info");
		// The status fields come from STATUS, so the dialog shows 12 listeners with 11 unique,
		// peak 40, max 100 and 128 kbps.
		assertEquals("Love Radio\n\nArtist - Song\nStream is online\nListeners: 12 (11 unique)\nPeak listeners: 40\n"
				+ "Max listeners: 100\nBitrate: 128 kbps\n", trackInfo());

		statusPage = "<html><body>Not a status page</body></html>";
		contextMenu(0, "Track info");
		// The page cannot be read, so only the title is left.
		assertEquals("Love Radio\n", trackInfo());
		contextMenu(0, "Track info");
		assertEquals("Love Radio\n", trackInfo());
		// One fetch for the first dialog and one for the second; the third dialog reuses the
		// failed result and does not fetch.
		assertEquals(2, statusFetches);
	}

	@Test
	public void trackWithoutTitleShowsNoTitleAndSharesItsUrl() throws Exception {
		serve();
		// An empty title on a url track.
		saveList(new String[] {URL + "track_2.wav"}, new String[] {""}, new String[] {"url"});
		start();
		contextMenu(0, "Track info");
		// An empty title is replaced by a fixed text in the dialog, while sharing falls back to
		// the URL.
		assertEquals("Track has no title\n", trackInfo());
		contextMenu(0, "Share");
		assertEquals("Listening to " + URL + "track_2.wav", sharedText());
	}

	@Test
	public void setsRingtoneNotificationAndAlarmThroughThePermissionSteps() throws Exception {
		serve();
		// MODE_ERRORED means the system settings may not be written yet, so the screen asks first.
		allowWriteSettings(AppOpsManager.MODE_ERRORED);
		start();
		contextMenu(0, "Set as ringtone");
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(screen.getString(R.string.write_settings_permission_request), shadowOf(ask).getMessage());
		click(ask, AlertDialog.BUTTON_POSITIVE);
		// The positive answer opens the write-settings screen for result, for this package.
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		assertEquals("package:" + app.getPackageName(), settings.getDataString());

		allowWriteSettings(AppOpsManager.MODE_ALLOWED);
		// Once allowed, returning RESULT_OK moves on to the storage permission, requested with
		// code 1 for the ringtone.
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The test delivers the grant itself, as the system dialog would.
		screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[] {PackageManager.PERMISSION_GRANTED});
		AppHost.run();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

		// With both permissions held, the notification and alarm sounds are set without further
		// questions.
		contextMenu(0, "Set as notification sound");
		contextMenu(0, "Set as alarm sound");
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void soundIsNotSetWhenAStepIsDeclinedOrTheTrackIsLive() throws Exception {
		serve();
		saveList(new String[] {"track_1.wav", STREAM}, new String[] {"Spring Song", "Love Radio"},
				new String[] {"asset", "stream"});
		allowWriteSettings(AppOpsManager.MODE_ERRORED);
		start();
		contextMenu(0, "Set as alarm sound");
		// Declining the first question starts no settings screen.
		click(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertNull(shadowOf(screen).getNextStartedActivityForResult());

		allowWriteSettings(AppOpsManager.MODE_ALLOWED);
		contextMenu(0, "Set as alarm sound");
		// The alarm's request uses code 3; a denial leaves the alarm sound unset.
		screen.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[] {PackageManager.PERMISSION_DENIED});
		AppHost.run();
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Even with both permissions held, the live stream row is refused with a toast.
		contextMenu(1, "Set as alarm sound");
		assertEquals("Unable to set a live stream as the alarm sound", ShadowToast.getTextOfLatestToast());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}
}
