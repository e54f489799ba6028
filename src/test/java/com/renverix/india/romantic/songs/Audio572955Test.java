/*
 * Robolectric tests of the Audio572955 screen, held in one ActivityController per test so a test
 * can pause, restart, recreate, close and reopen the same screen and check what survives. Each
 * test starts AppHost with a 180000 ms source length and opens the screen; steps that start
 * service work are followed by AppHost.run. Context menus are opened by long press and picked from
 * the list dialog by title, while options come from the toolbar menu. Track info is read through
 * ShadowMediaMetadataRetriever for tagged assets and from a status page served on the
 * localhost:8000 address the stream uses, with background lookups awaited through the screen's
 * task field. Stored-list tests write or backdate the JSON file the screen saves its list to.
 */
package com.renverix.india.romantic.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toolbar;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Audio572955Test {
	/**
	 * Name of the file in the app's files directory where the screen stores its expanded list with
	 * a timestamp.
	 */
	private static final String FILE = "Audio572955_playlist.json";
	/**
	 * Address of the list's second track; tests compare the service's uri and the share text
	 * against it.
	 */
	private static final String REMOTE = "http://localhost:8000/Audio572955/playlist_1012891_800077_572955/track_2.wav";

	/**
	 * Kept so close can tear the screen down and open can build a new one within one test.
	 */
	private ActivityController<Audio572955> controller;
	private Audio572955 screen;

	@Before
	public void start() {
		// 180000 ms is three minutes, shown as 3:00 and used as the seek bar's maximum.
		AppHost.start(180000);
		open();
	}

	private void open() {
		// setup brings the screen to resumed and visible; AppHost.run then lets its startup
		// requests be handled before the test reads anything.
		controller = Robolectric.buildActivity(Audio572955.class).setup();
		screen = controller.get();
		AppHost.run();
	}

	private ListView rows() {
		return (ListView) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
	}

	private View row(int i) {
		return rows().getChildAt(i);
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * AppHost.run after each click so service requests the click caused are handled before
	 * asserting.
	 */
	private void click(View view) {
		view.performClick();
		AppHost.run();
	}

	private void click(int id) {
		click(screen.findViewById(id));
	}

	private void close() {
		// Tears down in lifecycle order; the screen field keeps the old instance until open
		// replaces it, which the stored-list tests rely on for getFileStreamPath.
		controller.pause().stop().destroy();
		AppHost.run();
	}

	private Menu optionsMenu() {
		// The toolbar's menu is the one the screen filled, so performIdentifierAction below acts
		// as a tap on the item.
		return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
	}

	private void menu(int id) {
		optionsMenu().performIdentifierAction(id, 0);
		AppHost.run();
	}

	/** Long-presses the row and picks the context menu item with this title. */
	private void contextMenu(int position, int title) {
		// The long press shows the row's items as a list dialog whose adapter holds MenuItem
		// objects, matched by title.
		row(position).performLongClick();
		ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
		for (int i = 0; i < items.getCount(); i++) {
			if (((MenuItem) items.getAdapter().getItem(i)).getTitle().toString().equals(screen.getString(title))) {
				shadowOf(items).performItemClick(i);
				// Stops at the first match after idling the looper so the item's work runs; a
				// missing title fails with its text.
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no context item " + screen.getString(title));
	}

	private AudioService service() {
		return AppHost.service(AudioService.class);
	}

	private void idleFor(int ms) {
		// Moves the paused main-looper clock, running delayed work such as the elapsed-time
		// updates and the pause blink.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void tappedRowPlaysWithTitleTimesAndSeekBar() {
		// Four entries; getView builds row 3 straight from the adapter instead of reading a list
		// child.
		assertEquals(4, rows().getCount());
		assertEquals("Sunset Song", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
		// The last entry, the bundled M3U list, is expanded in place
		View last = rows().getAdapter().getView(3, null, rows());
		assertEquals("Lotus Song", ((TextView) last.findViewById(R.id.row_title)).getText().toString());
		assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));

		click(row(0));
		// After 2000 ms of a 180000 ms track, the time reads 0:02 and the seek bar progress 2000,
		// checked in whole seconds.
		idleFor(2000);

		assertEquals(AudioService.PlayerState.Playing, service().getState());
		assertEquals("Sunrise Song", service().getCurrentItem().title);
		assertEquals("Sunrise Song", text(R.id.track_title));
		assertEquals("3:00", text(R.id.time_total));
		assertEquals("0:02", text(R.id.time_current));
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		assertEquals(180000, seekBar.getMax());
		assertEquals(2, seekBar.getProgress() / 1000);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		// The playing row is marked activated.
		assertTrue(row(0).isActivated());
	}

	@Test
	public void pauseBlinksTheTimePlayResumesStopEnds() {
		click(row(0));
		idleFor(3000);
		// Paused after 3 s; the position is kept, so play resumes at 3 s below.
		click(R.id.pause);

		assertEquals(AudioService.PlayerState.Paused, service().getState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		View time = screen.findViewById(R.id.time_current);
		// Blink: hidden at 500 ms, shown at 1000, hidden again at 1500; play then ends it, and the
		// time stays shown 1500 ms later.
		idleFor(500);
		assertEquals(View.INVISIBLE, time.getVisibility());
		idleFor(500);
		assertEquals(View.VISIBLE, time.getVisibility());
		idleFor(500);
		assertEquals(View.INVISIBLE, time.getVisibility());

		click(R.id.play);
		assertEquals(AudioService.PlayerState.Playing, service().getState());
		assertEquals(3, service().getPosition() / 1000);
		idleFor(1500);
		assertEquals(View.VISIBLE, time.getVisibility());

		// Stop resets the label to 0:00 and the seek bar to 0 and brings back the play button.
		menu(R.id.stop);
		assertEquals(AudioService.PlayerState.Stopped, service().getState());
		assertEquals("0:00", text(R.id.time_current));
		assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void nextPreviousAndSeekingMoveThePlayer() {
		click(row(0));
		// Next from the first track plays the remote file; prev returns to the first.
		click(R.id.next);
		assertEquals(REMOTE, service().getCurrentItem().uri);
		assertEquals("Sunset Song", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Sunrise Song", service().getCurrentItem().title);

		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// A user move to 90000 ms reaches the service exactly once AppHost.run has run, and reads
		// 1:30.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 90000, true);
		AppHost.run();
		assertEquals(90000, service().getPosition());
		assertEquals("1:30", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatFromButtonsAndMenuAreKeptAfterRestart() {
		click(row(1));
		// Each tap shows a toast naming the new mode; one repeat tap means one track, and the
		// repeat-all option then replaces it while shuffle stays on.
		click(R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
		menu(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());

		// Left and come back to, then closed and opened again
		controller.pause().stop().restart().start().resume();
		// Coming back from a stop keeps playback going, shown by the pause button.
		AppHost.run();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		close();
		// After a full close and reopen, the title is taken from the service and the menu checks
		// the stored modes.
		open();

		assertEquals(service().getCurrentItem().title, text(R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		Menu menu = optionsMenu();
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		menu(R.id.shuffle_mode_off);
		menu(R.id.repeat_mode_off);
		// Modes are stored as enum names in this preferences file.
		SharedPreferences prefs = screen.getSharedPreferences("com.renverix.india.romantic.songs.AudioActivity",
				Context.MODE_PRIVATE);
		assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
		assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
	}

	@Test
	public void afterShuffleATappedRowPlaysTheTitleItShows() {
		PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
		String second = adapter.getItem(1).title;
		// Shuffles until row 1 shows a different title than before, so the tap below proves the
		// service plays what the row shows rather than what was at that index earlier; each
		// shuffle is a fresh draw, so the loop ends once any draw moves that title.
		do {
			menu(R.id.shuffle_mode_on);
		} while (adapter.getItem(1).title.equals(second));
		String shown = ((TextView) row(1).findViewById(R.id.row_title)).getText().toString();
		click(row(1));
		assertEquals(shown, service().getCurrentItem().title);
	}

	@Test
	public void shareSendsTheTrackText() {
		menu(R.id.share);
		// With nothing playing, the share uses the first track's title only.
		Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		// Nothing plays yet: the list's current track, the first
		assertEquals("Listening to Sunrise Song", sent.getStringExtra(Intent.EXTRA_TEXT));

		// Once the remote file plays, its address is appended, and the row share of the stream
		// adds the stream's address.
		click(row(1));
		menu(R.id.share);
		sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("Listening to Sunset Song " + REMOTE, sent.getStringExtra(Intent.EXTRA_TEXT));

		contextMenu(2, R.string.audio_context_menu_share);
		sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("Listening to Love Radio http://localhost:8000/stream", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void menuLeadsToTheOtherScreensAndAbout() {
		Map<String, MenuItem> items = new HashMap<>();
		// Titles map to items; this screen's own title is missing, and each other entry starts the
		// class paired with it.
		for (int i = 0; i < optionsMenu().size(); i++) {
			items.put(optionsMenu().getItem(i).getTitle().toString(), optionsMenu().getItem(i));
		}
		assertFalse(items.containsKey("Love Ballads"));
		String[][] choices = {{"Evergreen Melodies", Audio572989.class.getName()},
				{"Romantic Hits", Audio572939.class.getName()}, {"About", AndromoAboutActivity.class.getName()}};
		for (String[] choice : choices) {
			screen.onOptionsItemSelected(items.get(choice[0]));
			assertEquals(choice[1], shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void goToCurrentTrackSaysThereIsNone() {
		// With row 0 playing, the option still reports that there is no current track.
		click(row(0));
		menu(R.id.goto_current_track);
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	private void finishInfoTask() throws Exception {
		// The field is null when no lookup was started, as for a stream whose status already
		// failed; get waits up to 10 s and throws TimeoutException if the task has not finished.
		TrackInfoTask task = screen.trackInfoTask;
		if (task != null) {
			task.get(10, TimeUnit.SECONDS);
		}
		AppHost.run();
	}

	private String infoText(int id) {
		TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
		// Hidden views yield null so tests can assert that a field is absent.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void trackInfoShowsTheTagsOfATrackOrItsTitleWithoutTags() throws Exception {
		// The device's decoder: the asset's tags
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		// Every asset descriptor maps to the key "asset", so the tags registered under it answer
		// whichever asset is opened.
		DataSource asset = DataSource.toDataSource("asset");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Dawn");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Mornings");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
		contextMenu(0, R.string.audio_context_menu_track_info);
		finishInfoTask();

		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Dawn", infoText(R.id.title_text));
		assertEquals("Singer", infoText(R.id.artist_text));
		assertEquals("Mornings", infoText(R.id.album_text));
		assertEquals("2001", infoText(R.id.year_text));
		// The description comes from the list entry, not from the tags.
		assertEquals("A slow love song", infoText(R.id.description_text));

		// The remote file has no tags
		ShadowDialog.getLatestDialog().cancel();
		// The remote file has no tags registered, so the title falls back to the entry's title and
		// the artist view is hidden.
		contextMenu(1, R.string.audio_context_menu_track_info);
		finishInfoTask();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Sunset Song", infoText(R.id.title_text));
		assertNull(infoText(R.id.artist_text));
		assertEquals("A remote file", infoText(R.id.description_text));
	}

	@Test
	public void turningTheScreenWhileAnAssetsTagsAreReadEndsTheWait() throws Exception {
		// The tags are still being read when the screen turns
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		// With tasks discarded the lookup never finishes, and the screen is recreated while it is
		// still pending.
		contextMenu(0, R.string.audio_context_menu_track_info);
		controller.recreate();
		// recreate replaces the instance, so the field must be read again.
		screen = controller.get();
		// The host's part: the device shows the restored dialog again before the list is back
		screen.showDialog(3);
		AppHost.run();
		// pendingItem must be null once the restored dialog has been shown on the recreated
		// screen.
		assertNull(screen.pendingItem);
	}

	/** Answers the live stream's status page, on the port the arrays name, with this page or with 404 for null. */
	private static HttpServer serve(String page) throws Exception {
		// The context for the status page is added before start; a null page answers 404 with a
		// length of -1, meaning no body.
		HttpServer server = AppHost.localhost8000();
		server.createContext("/7.html", exchange -> {
			byte[] body = page == null ? new byte[0] : page.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(page == null ? 404 : 200, page == null ? -1 : body.length);
			// Closing the body stream ends the exchange.
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	private void liveStreamInfo(String page) throws Exception {
		HttpServer server = serve(page);
		try {
			contextMenu(2, R.string.audio_context_menu_track_info);
			finishInfoTask();
		} finally {
			// Stopped in finally, without delay, so a failed pick does not leave the port taken
			// for the next test.
			server.stop(0);
		}
	}

	@Test
	public void trackInfoOfTheLiveStreamShowsItsStatus() throws Exception {
		// Fields map to listeners 5, peak 9, max 50, unique 4, bitrate 128 and the song, which
		// follows the title after a blank line.
		liveStreamInfo("<html><body>5,1,9,50,4,128,Singer - Song</body></html>");

		// Lines are joined with the platform line separator.
		String separator = System.getProperty("line.separator");
		assertEquals("Love Radio" + separator + separator + "Singer - Song", infoText(R.id.title_text));
		assertEquals(String.join(separator, "Stream is online", "Listeners: 5 (4 unique)", "Peak listeners: 9",
				"Max listeners: 50", "Bitrate: 128 kbps"), infoText(R.id.shoutcast_text));
		assertEquals("A live stream", infoText(R.id.description_text));
	}

	@Test
	public void streamWithoutStatusPageIsToldAndShownWithoutFetchingAgain() throws Exception {
		liveStreamInfo(null);
		// The 404 gives a toast and no dialog under id 3.
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getDialogById(3));

		contextMenu(2, R.string.audio_context_menu_track_info);
		// The second pick starts no task and shows the title without stream status.
		assertNull(screen.trackInfoTask);
		assertEquals("Love Radio", infoText(R.id.title_text));
		assertNull(infoText(R.id.shoutcast_text));
	}

	/** What the user allows on the device's "modify system settings" page. */
	private void writeSettings(int mode) {
		((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				android.os.Process.myUid(), screen.getPackageName(), mode);
	}

	@Test
	public void ringtoneIsSetThroughTheSettingsAndStoragePermissions() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Writes are refused at first, so the positive button of the confirm dialog opens the
		// write-settings page for result.
		writeSettings(AppOpsManager.MODE_ERRORED);
		contextMenu(0, R.string.audio_context_menu_ringtone);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

		writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		// After the page returns with writes allowed, storage permission is asked with request
		// code 1, the code answered below.
		assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_GRANTED });

		// Once granted, the ringtone type goes to SetRingtoneService with the first asset and its
		// folder.
		Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), sent.getComponent().getClassName());
		assertEquals("track_1.wav", ((AudioItem) sent.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM)).uri);
		assertEquals("Audio572955/playlist_1012891_800077_572955", sent.getStringExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER));
		assertEquals(RingtoneManager.TYPE_RINGTONE, sent.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
	}

	@Test
	public void notificationGoesStraightOnceAllowedAndAlarmRefusesTheLiveStream() {
		// Settings writes are allowed by the device's default
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// With permission already held, the remote file's notification request starts the service
		// at once with its address.
		contextMenu(1, R.string.audio_context_menu_notification_sound);
		Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(REMOTE, ((AudioItem) sent.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM)).uri);
		assertEquals(RingtoneManager.TYPE_NOTIFICATION, sent.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));

		contextMenu(2, R.string.audio_context_menu_alarm_sound);
		// The stream is refused for the alarm: no service starts, and the toast is built from the
		// alarm sound string.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		assertEquals("Unable to set a live stream as the " + screen.getString(R.string.alarm_sound),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void storedListIsShownWhileYoungerThanADayElseExpandedAgain() throws Exception {
		close();
		// A one-track list saved while the screen is closed is shown as it is on reopening.
		Playlist stored = new Playlist.PlaylistExpander("Audio572955/playlist_1012891_800077_572955", "Stored")
				.addTracks(new String[] {"track_1.wav"}, new String[] {"Stored Song"}, new String[] {""},
						new String[] {"asset"}).build();
		new Playlist.PlaylistLoader(stored).save(screen, FILE);
		open();
		assertEquals(1, rows().getCount());
		assertEquals("Stored Song", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());

		close();
		File file = screen.getFileStreamPath(FILE);
		JSONObject saved = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		// Backdating the timestamp by 2 days, 172800000 ms, makes the stored list older than a
		// day, so reopening expands it again to four rows and rewrites the file with a current
		// timestamp, checked against the last 60000 ms.
		saved.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
		Files.write(file.toPath(), saved.toString().getBytes(StandardCharsets.UTF_8));
		open();
		assertEquals(4, rows().getCount());
		assertTrue(new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
				.getLong("timestamp") > System.currentTimeMillis() - 60000);
	}

	@Test
	public void refreshExpandsTheListAgainAndKeepsThePlayingTrack() {
		click(row(2));
		// Refresh swaps in a new list object while the stream in row 2 keeps playing and stays
		// activated.
		Playlist shown = service().getPlaylist();
		menu(R.id.refresh);
		assertTrue(service().getPlaylist() != shown);
		assertEquals(4, rows().getCount());
		assertTrue(row(2).isActivated());
		assertEquals("Love Radio", text(R.id.track_title));
	}

	@Test
	public void untilTheListArrivesNextSaysThereIsNoPlaylist() {
		// Built without AppHost.run, so next is tapped before the screen has any playlist.
		controller = Robolectric.buildActivity(Audio572955.class).setup();
		screen = controller.get();
		// The manager has not answered yet
		screen.findViewById(R.id.next).performClick();
		assertEquals(screen.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void untitledTrackIsSharedByItsAddressAndItsInfoSaysItHasNoTitle() throws Exception {
		close();
		String uri = "http://localhost:8000/untitled.wav";
		// An untitled entry with a url source: the share falls back to its address, and the info
		// dialog shows the no-title text.
		new Playlist.PlaylistLoader(new Playlist.PlaylistExpander("Audio572955/playlist_1012891_800077_572955", "")
				.addTracks(new String[] {uri}, new String[] {""}, new String[] {""}, new String[] {"url"}).build())
				.save(RuntimeEnvironment.getApplication(), FILE);
		open();

		contextMenu(0, R.string.audio_context_menu_share);
		assertEquals("Listening to " + uri,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		contextMenu(0, R.string.audio_context_menu_track_info);
		finishInfoTask();
		assertEquals(screen.getString(R.string.track_has_no_title), infoText(R.id.title_text));
	}
}
