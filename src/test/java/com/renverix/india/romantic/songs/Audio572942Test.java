/*
 * Robolectric tests that work the Audio572942 screen the way a user would, by tapping rows and
 * buttons, picking options and context menu items and moving the seek bar. They then check the
 * results in the audio service, the shared preferences, the started activities and services,
 * toasts and dialogs. setUp builds a fresh screen for each test after starting AppHost, and later
 * steps call AppHost.run after anything that starts a service so its effect can be asserted. Menus
 * are built by hand from the screen's own callbacks. Live-stream tests point a track's uri at a
 * throwaway local HTTP server that answers the stream's status page.
 */
package com.renverix.india.romantic.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toolbar;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The Audio572942 screen's jobs, through the screen: its list of an asset and a live stream, the
 * audio service it binds and the intents it sends.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio572942Test {
	/**
	 * Prefix for action names, extra keys, the preferences file name and the class name of the
	 * other screen, all compared with values built from it below.
	 */
	private static final String PREFIX = AppHost.P;

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The AudioService instance AppHost holds once the screen's startup has run; tests assert its
	 * state directly instead of through the views.
	 */
	private AudioService service;
	private Audio572942 screen;

	@Before
	public void setUp() {
		// Every source plays 10 s; the track-info lookups run at once.
		AppHost.start(10000);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// setup() takes the screen through creation to resumed and visible, so its views and list
		// are ready to click.
		screen = Robolectric.buildActivity(Audio572942.class).setup().get();
		// Must come before the next line so the service is read only after the screen's startup
		// requests have been handled.
		AppHost.run();
		service = AppHost.service(AudioService.class);
	}

	private static void idle() {
		// Runs every main-looper task already due without moving the clock; advance below also
		// moves the paused clock, which is what lets delayed work such as the elapsed-time update
		// and the pause blink happen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void advance(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private View row(int position) {
		// The recycler view's first child is the ListView whose children are the rows, so a
		// position only reaches rows that have been laid out.
		ListView list = (ListView) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
		return list.getChildAt(position);
	}

	private String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Hands the intents the screen started on to their services; returns the first. */
	private Intent deliver() {
		// peek leaves the intent queued, and null comes back when nothing was started; AppHost.run
		// is called either way.
		Intent intent = shadowOf(app).peekNextStartedService();
		AppHost.run();
		return intent;
	}

	private void play(int position) {
		// Clicks the row and then delivers the resulting intent so the service is already playing
		// when the test goes on.
		row(position).performClick();
		deliver();
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		deliver();
	}

	private Menu optionsMenu() {
		// Both callbacks run on a new MenuBuilder, so the items carry the titles and checked
		// states the screen sets when preparing its menu, as the mode tests read them.
		Menu menu = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		return menu;
	}

	private void chooseOption(int id) {
		// A fresh menu is built for each choice; idle then runs anything the choice posted to the
		// main looper.
		screen.onOptionsItemSelected(optionsMenu().findItem(id));
		idle();
	}

	private void chooseFromRowMenu(int position, int titleRes) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		// The row fills the menu as a long press would; items are then matched by their displayed
		// title string.
		row(position).createContextMenu(menu);
		// The loop does not stop at the first match and silently does nothing when no title
		// matches, so a wrong resource id shows up only as a later failed assertion.
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().toString().equals(screen.getString(titleRes))) {
				screen.onContextItemSelected(menu.getItem(i));
			}
		}
		idle();
	}

	private View infoDialog() {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Fails early when the latest dialog is not showing; the decor view lets the text lookups
		// search the whole dialog layout.
		assertTrue(dialog.isShowing());
		return dialog.getWindow().getDecorView();
	}

	private MenuItem optionsItem(String title) {
		Menu menu = optionsMenu();
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().toString().equals(title)) {
				return menu.getItem(i);
			}
		}
		// Null means the options menu has no item with that title, which the last test uses to
		// show a screen does not list itself.
		return null;
	}

	private AudioItem track(int position) {
		// The item returned is the adapter's own object, so tests that change its uri redirect the
		// screen's next lookup for that row.
		return ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(position);
	}

	/** A stream server's status page, 7.html, answering with the code and body; hits counts the asks. */
	private static HttpServer statusServer(int code, String body, AtomicInteger hits) throws IOException {
		// Port 0 lets the system pick a free port, read back through getAddress().getPort(); a
		// backlog of 0 uses the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			hits.incrementAndGet();
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			// A length of -1 tells the server there is no body, so for example a 404 with an empty
			// body sends headers only and the write below writes nothing.
			exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		return server;
	}

	private void allowWritingSettings(boolean allow) {
		// MODE_ERRORED makes the screen treat settings writes as not yet allowed, so it must send
		// the user to the system page first.
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
				Process.myUid(), app.getPackageName(), allow ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	private SharedPreferences prefs() {
		// The file the screen keeps its shuffle and repeat modes in, stored as enum names.
		return app.getSharedPreferences(PREFIX + "AudioActivity", Context.MODE_PRIVATE);
	}

	@Test
	public void showsItsTracks() {
		assertEquals("Romantic Duets", screen.getTitle().toString());
		assertEquals("First Song", text(row(0), R.id.row_title));
		assertEquals("A slow love song", text(row(0), R.id.row_description));
		assertEquals("Love Radio", text(row(1), R.id.row_title));
		// Before anything plays, the now-playing title shows the placeholder.
		assertEquals("No track", text(screen.getWindow().getDecorView(), R.id.track_title));
	}

	@Test
	public void tappingARowPlaysIt() {
		row(1).performClick();
		// Clicking directly rather than through play keeps the intent that deliver returns; -1 as
		// the default below makes a missing index fail.
		Intent intent = deliver();
		assertEquals(PREFIX + "audio.action.PLAY", intent.getAction());
		assertEquals(1, intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1));
		assertTrue(service.isPlaying());
		assertEquals("Love Radio", service.getCurrentItem().title);
		// Compared with the service's now-playing text rather than a literal, since that text is
		// what the screen is expected to show.
		assertEquals(service.getNowPlayingText(), text(screen.getWindow().getDecorView(), R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void stopFromTheMenuStopsPlayback() {
		play(0);
		chooseOption(R.id.stop);
		// The stop choice starts a service intent that chooseOption only leaves queued; deliver
		// hands it to the service.
		deliver();
		assertTrue(service.isStopped());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals("0:00", text(screen.getWindow().getDecorView(), R.id.time_current));
	}

	@Test
	public void seekBarAndTimesFollowTheTrackAndSeekIt() {
		play(0);
		View controls = screen.findViewById(R.id.music_controls);
		// 10000 ms reads as 0:10 in m:ss, and after advance(2000) the elapsed time reads 0:02.
		assertEquals("0:10", text(controls, R.id.time_total));
		advance(2000);
		assertEquals("0:02", text(controls, R.id.time_current));
		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		// fromUser is true as for a drag; the label follows at once to 0:07, but the service
		// position is checked only after idle, divided by 1000 to drop any sub-second part.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 7000, true);
		assertEquals("0:07", text(controls, R.id.time_current));
		idle();
		assertEquals(7, service.getPosition() / 1000);
	}

	@Test
	public void pauseBlinksTheTimeAndPlayPreviousAndNextGoToTheService() {
		play(0);
		click(R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		View time = screen.findViewById(R.id.time_current);
		// After pausing, the elapsed time flips every 500 ms: hidden at 500, shown at 1000; play
		// at 1500 shows it again and it stays shown 1500 ms later.
		advance(500);
		assertEquals(View.INVISIBLE, time.getVisibility());
		advance(500);
		assertEquals(View.VISIBLE, time.getVisibility());
		advance(500);
		click(R.id.play);
		assertTrue(service.isPlaying());
		assertEquals(View.VISIBLE, time.getVisibility());
		advance(1500);
		assertEquals(View.VISIBLE, time.getVisibility());
		click(R.id.next);
		assertEquals("Love Radio", service.getCurrentItem().title);
		click(R.id.prev);
		assertEquals("First Song", service.getCurrentItem().title);
	}

	@Test
	public void shuffleAndRepeatFromButtonsAndMenuAreKept() {
		play(0);
		// One tap each turns shuffle on and repeat to one track; the options below then set repeat
		// to all tracks and shuffle off, and both are written to preferences.
		screen.findViewById(R.id.indicator_shuffle).performClick();
		screen.findViewById(R.id.indicator_repeat).performClick();
		assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		chooseOption(R.id.repeat_mode_all);
		chooseOption(R.id.shuffle_mode_off);
		assertEquals("ALL_TRACKS", prefs().getString("REPEAT_MODE", null));
		assertEquals("SEQUENTIAL", prefs().getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

		// A second screen built after the changes reads the stored modes and checks the matching
		// menu items.
		Audio572942 next = Robolectric.buildActivity(Audio572942.class).setup().get();
		Menu menu = new MenuBuilder(next);
		next.onCreateOptionsMenu(menu);
		next.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
	}

	@Test
	public void sharesWhatIsPlayingOrTheChosenTrack() {
		play(1);
		chooseOption(R.id.share);
		Intent shared = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		assertEquals("text/plain", shared.getType());
		// Sharing the playing stream appends its address after the now-playing text, while the row
		// share of the asset below gives its title alone.
		assertEquals("Listening to " + service.getNowPlayingText() + " http://localhost:8000/stream",
				shared.getStringExtra(Intent.EXTRA_TEXT));
		chooseFromRowMenu(0, R.string.audio_context_menu_share);
		assertEquals("Listening to First Song",
				shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void goesToTheCurrentTrack() {
		play(1);
		chooseOption(R.id.goto_current_track);
		ListView list = (ListView) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
		// The option selects the playing row, position 1, in the list.
		assertEquals(1, list.getSelectedItemPosition());
	}

	@Test
	public void refreshExpandsTheListAgainWithItsProgress() {
		Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
		MenuItem refresh = menu.findItem(R.id.refresh);
		// The refresh item's action view stays expanded while the EXPAND intent is pending and
		// collapses once it has been delivered and the list has grown to three rows.
		menu.performIdentifierAction(R.id.refresh, 0);
		assertTrue(refresh.isActionViewExpanded());
		assertEquals(Audio572942_PlaylistManager.getActionPrefix() + "action.EXPAND", deliver().getAction());
		assertFalse(refresh.isActionViewExpanded());
		assertEquals("Rose Song", text(row(2), R.id.row_title));
	}

	@Test
	public void aListTheManagerCannotLoadIsExpandedAndSaved() throws Exception {
		String broadcast = Audio572942_PlaylistManager.getActionPrefix() + "broadcast.";
		// The screen listens on the local broadcast manager; the default category is added so its
		// filter matches.
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(broadcast + "PLAYLIST_NOT_LOADED")
				.addCategory(Intent.CATEGORY_DEFAULT));
		idle();
		assertEquals(Audio572942_PlaylistManager.getActionPrefix() + "action.EXPAND", deliver().getAction());
		Playlist expanded = Audio572942_PlaylistManager.getLoadedPlaylist();
		// After delivery the expanded list holds three tracks, is the same object in the manager,
		// the service and the adapter, and is written to the file named below.
		assertEquals(3, expanded.size());
		assertSame(expanded, service.getPlaylist());
		assertSame(expanded.getItem(1), track(1));
		assertEquals("Love Radio", text(row(1), R.id.row_title));
		assertTrue(app.getFileStreamPath("Audio572942_playlist.json").exists());
	}

	@Test
	public void trackInfoShowsTheTagsOfAnAsset() {
		// The asset's tags fill title and description; with no artist or stream status, those
		// views are gone.
		chooseFromRowMenu(0, R.string.audio_context_menu_track_info);
		idle();
		View dialog = infoDialog();
		assertEquals("First Song", text(dialog, R.id.title_text));
		assertEquals("A slow love song", text(dialog, R.id.description_text));
		assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void anAssetThatCannotBeOpenedShowsAnError() {
		// An asset name that cannot be opened leads to a toast and no dialog registered under id
		// 3.
		track(0).uri = "missing.wav";
		chooseFromRowMenu(0, R.string.audio_context_menu_track_info);
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getDialogById(3));
	}

	@Test
	public void trackInfoShowsTheStatusOfALiveStreamAfterAnotherTracksInfo() throws IOException {
		// The first and third to seventh fields become listeners 3, peak 10, max 100, unique 2,
		// bitrate 128 and the song title appended after a blank line, as asserted below.
		HttpServer server = statusServer(200, "<html><body>3,1,10,100,2,128,Song Title</body></html>", new AtomicInteger());
		try {
			chooseFromRowMenu(0, R.string.audio_context_menu_track_info);
			idle();
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// The asset's info dialog is dismissed first so the stream's dialog becomes the latest
			// one.
			track(1).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
			chooseFromRowMenu(1, R.string.audio_context_menu_track_info);
			idle();
			View dialog = infoDialog();
			assertEquals("Love Radio\n\nSong Title", text(dialog, R.id.title_text));
			assertEquals("Stream is online\nListeners: 3 (2 unique)\nPeak listeners: 10\nMax listeners: 100"
					+ "\nBitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
			assertEquals("A live stream", text(dialog, R.id.description_text));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void aStreamWhoseStatusFailedShowsItsTitleAndIsNotAskedAgain() throws IOException {
		AtomicInteger hits = new AtomicInteger();
		HttpServer server = statusServer(404, "", hits);
		try {
			String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
			track(1).uri = uri;
			chooseFromRowMenu(1, R.string.audio_context_menu_track_info);
			// With lookups running inline, the failed address is recorded before the pick returns.
			assertEquals(uri, screen.lastBadHtml);
			idle();
			// No dialog is registered under id 3, but the latest dialog still shows the track
			// title alone.
			assertNull(shadowOf(screen).getDialogById(3));
			assertEquals("Love Radio", text(infoDialog(), R.id.title_text));
			ShadowDialog.getLatestDialog().cancel();
			idle();
			chooseFromRowMenu(1, R.string.audio_context_menu_track_info);
			idle();
			// One hit in all: the second pick uses the recorded failure and does not ask the
			// server again.
			assertEquals(1, hits.get());
			View dialog = infoDialog();
			assertEquals("Love Radio", text(dialog, R.id.title_text));
			assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void setsATrackAsASoundThroughThePermissionSteps() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Writes are refused at first, so the confirm dialog's positive button opens the system
		// write-settings page for result.
		allowWritingSettings(false);
		chooseFromRowMenu(0, R.string.audio_context_menu_alarm_sound);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

		allowWritingSettings(true);
		// Once writes are allowed, the result leads to a storage permission request, and no
		// service starts until that is granted.
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		assertNull(shadowOf(app).getNextStartedService());

		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] {PackageManager.PERMISSION_GRANTED});
		// The granted permission starts SetRingtoneService with the asset, its folder and the
		// alarm type; the default 0 is not the alarm type, so a missing extra fails.
		Intent set = shadowOf(app).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
		AudioItem item = set.getParcelableExtra(PREFIX + "SetRingtoneService.AUDIO_ITEM");
		assertEquals("track_1.wav", item.uri);
		assertEquals("Audio572942/playlist_1012891_800077_572942",
				set.getStringExtra(PREFIX + "SetRingtoneService.AUDIO_FOLDER"));
		assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra(PREFIX + "SetRingtoneService.RINGTONE_TYPE", 0));
	}

	@Test
	public void aLiveStreamIsNotSetAsASound() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// A live stream is refused with a toast even with storage granted, and no service starts.
		chooseFromRowMenu(1, R.string.audio_context_menu_notification_sound);
		assertEquals("Unable to set a live stream as the notification sound", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void reachesTheOtherScreensAndAbout() {
		// The screen does not list its own title; the other entries start their screens.
		assertNull(optionsItem("Romantic Duets"));
		screen.onOptionsItemSelected(optionsItem("Love Ballads"));
		assertEquals(PREFIX + "Audio572955", shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		screen.onOptionsItemSelected(optionsItem("About"));
		assertEquals(AndromoAboutActivity.class.getName(),
				shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}
}
