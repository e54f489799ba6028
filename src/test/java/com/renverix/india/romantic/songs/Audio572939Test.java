/*
 * Drives the launcher screen through its views, options menu and row context menu, and checks what
 * reaches the audio service, the stored playlist, toasts, dialogs and started intents. In setUp,
 * AppHost.start makes every source report 180000 ms and resets the services. open() builds the
 * screen, and AppHost.run() then drains posted work and delivers queued service intents. storeList
 * optionally saves a three-row list whose second entry is a live stream on a local HTTP server
 * that serves /7.html as its status page; tearDown stops that server.
 */
package com.renverix.india.romantic.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The launcher screen as a user drives it: its views, its options menu and its rows' context menu.
 * Robolectric's showDialog prepares a dialog only when it creates it, so each test opens one
 * track info dialog at most. The screen is tall enough to show every row.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h720dp")
public class Audio572939Test {
	private static final String P = AppHost.P;
	/**
	 * FOLDER is both the playlist path given to the builder and, as the launcher test shows, the
	 * stored playlist's id.
	 */
	private static final String FOLDER = "Audio572939/playlist_1012891_800077_572939";
	/**
	 * Remote URI of the third row (index 2). Tests register playback failures and tags against
	 * this exact string.
	 */
	private static final String TRACK_4 = "http://localhost:8000/" + FOLDER + "/track_4.wav";

	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<Audio572939> controller;
	private Audio572939 screen;
	private HttpServer server;
	/**
	 * Written on the HTTP server's thread and read on the test thread, hence volatile. It counts
	 * requests for the status page.
	 */
	private volatile int statusPageHits;
	/** When set, the status page waits for it. */
	private volatile CountDownLatch statusPageHeld;

	@Before
	public void setUp() {
		// Every source lasts 3:00 (180000 ms) and the services start afresh. Storage is set to
		// mounted because one test unmounts it.
		AppHost.start(180000);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void tearDown() {
		// Only tests that called storeList started a server, and it is stopped with no delay.
		if (server != null) {
			server.stop(0);
		}
	}

	private Audio572939 open() {
		// setup() takes the activity through create, start and resume. AppHost.run() then lets the
		// playlist load and delivered intents finish before views are read.
		controller = Robolectric.buildActivity(Audio572939.class).setup();
		screen = controller.get();
		AppHost.run();
		return screen;
	}

	private void restart() {
		// The old screen is paused, stopped and destroyed, and its pending work is drained, before
		// a new one opens. The new screen therefore sees only what the services and the stored
		// playlist kept.
		controller.pause().stop().destroy();
		AppHost.run();
		open();
	}

	/** Stores a list for the screen to load, made from its arrays, the second entry a live stream. */
	private Playlist storeList(String statusPage) throws Exception {
		// Port 0 lets the system pick a free port, and the stream URI below uses whichever port
		// was chosen.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// This handler runs on the server's thread, not the main looper, so the test can hold or
		// count requests while the lookup waits.
		server.createContext("/7.html", exchange -> {
			statusPageHits++;
			try {
				// When a test sets the latch, the response waits until it counts down or 5 seconds
				// pass. This keeps the lookup running long enough to be cancelled.
				if (statusPageHeld != null) {
					statusPageHeld.await(5, TimeUnit.SECONDS);
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			// The length is sent in the headers before the body; closing the stream ends the
			// exchange.
			byte[] body = statusPage.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		Playlist.Builder builder = new Playlist.Builder(app);
		builder.path = FOLDER;
		// Built from the same resource arrays and path as the bundled playlist, so only the entry
		// changed below differs.
		Playlist list = builder.fromResources(app, R.array.Audio572939_track_files, R.array.Audio572939_track_titles,
				R.array.Audio572939_track_descriptions, R.array.Audio572939_track_types).build();
		// The second entry, which the launcher expands into Evening and Moonlight rows, becomes a
		// live stream titled Love Radio. That leaves three rows.
		AudioItem stream = list.getItem(1);
		stream.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
		stream.type = AudioItem.Type.STREAM;
		stream.title = "Love Radio";
		// Saved under the file name the launcher stores to, so open() shows this list instead of
		// the bundled one.
		new Playlist.PlaylistLoader(list).save(app, "Audio572939_playlist.json");
		return list;
	}

	private ListView list() {
		// The recycler container holds the ListView as its first child.
		return (ListView) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
	}

	private List<String> rowTitles() {
		List<String> titles = new ArrayList<>();
		ListView list = list();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Rows are built from the adapter instead of read from visible children, so every
			// title comes from the data.
			View row = list.getAdapter().getView(i, null, list);
			titles.add(((TextView) row.findViewById(R.id.row_title)).getText().toString());
		}
		return titles;
	}

	private void click(int id) {
		// Clicking only queues service intents. run() delivers them so that service state and
		// views are current before assertions.
		screen.findViewById(id).performClick();
		AppHost.run();
	}

	private void tapRow(int row) {
		list().getChildAt(row).performClick();
		AppHost.run();
	}

	/** Long-presses the row and picks the context menu item with that title. */
	private void contextItem(int row, String title) {
		// The long press opens the context menu as an AlertDialog list, and items are matched by
		// their shown title.
		list().getChildAt(row).performLongClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = menu.getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (title.equals(items.getAdapter().getItem(i).toString())) {
				shadowOf(menu).clickOnItem(i);
				return;
			}
		}
		throw new AssertionError("No context item " + title);
	}

	private Menu menu() {
		return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
	}

	private void menuItem(int id) {
		// Runs the item's handler as a menu selection would; run() then delivers any intent it
		// queued.
		menu().performIdentifierAction(id, 0);
		AppHost.run();
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static String text(Dialog dialog, int id) {
		TextView view = dialog.findViewById(id);
		// Gives null for a hidden field, so tests can assert that a field is not shown.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private void idle(long millis) {
		// Advances the main looper's clock, which runs the timed updates (time text, blinking) due
		// within that span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Waits for the track info task on its worker thread, then shows its result. */
	private Dialog trackInfo() throws InterruptedException {
		// Polls up to 100 times, 100 ms apart (about 10 seconds), until the task reference is
		// cleared and the dialog is marked as showing. The sleep gives the worker thread time, and
		// the idle delivers its result.
		for (int i = 0; i < 100 && (screen.infoTask != null || !screen.showingTrackInfo); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// A last idle runs anything the result posted. The assertion then fails the test if the
		// dialog never showed.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.showingTrackInfo);
		return ShadowDialog.getLatestDialog();
	}

	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling runs what the button's handler posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private AudioService player() {
		return AppHost.service(AudioService.class);
	}

	private static List<String> checkedSubItems(Menu menu) {
		List<String> checked = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) {
			// Items without a submenu are skipped. Each checked sub-item is reported as its
			// parent's title plus its own, for example "Shuffle On".
			Menu sub = menu.getItem(i).getSubMenu();
			for (int j = 0; sub != null && j < sub.size(); j++) {
				if (sub.getItem(j).isChecked()) {
					checked.add(menu.getItem(i).getTitle() + " " + sub.getItem(j).getTitle());
				}
			}
		}
		return checked;
	}

	private void setCanWriteSettings(boolean allowed) {
		// Write-settings access is modelled by the app-op mode for this app's uid and package;
		// MODE_ERRORED makes the check fail.
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	private Intent ringtoneIntent() {
		// Takes the next started service intent off the queue and requires it to target the
		// ringtone service.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	// The app starts as the host starts it, through the manifest's launcher intent.
	@Test
	public void launcherShowsItsExpandedListAndStoresItForTheNextStart() throws Exception {
		// The manifest's launcher intent must name this activity, so the screen starts just as the
		// device would start it.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(Audio572939.class.getName(), launch.getComponent().getClassName());
		controller = Robolectric.buildActivity(Audio572939.class, launch).setup();
		screen = controller.get();
		AppHost.run();
		// The bundled M3U entry is expanded in place
		assertEquals(List.of("Morning Song", "Evening Song", "Moonlight Song", "Starlight Song"), rowTitles());
		// Reading the saved file back shows that the expanded four-item list was stored with
		// FOLDER as its id.
		Playlist.PlaylistLoader stored = new Playlist.PlaylistLoader();
		stored.load(app, "Audio572939_playlist.json");
		Playlist list = stored.toPlaylist(app);
		assertEquals(FOLDER, list.id);
		assertEquals(4, list.size());
		assertEquals(TRACK_4, list.getItemUri(2));
	}

	@Test
	public void tappedRowPlaysWithTitleTimesAndSeekBar() {
		open();
		// The click is made without run(), so the queued PLAY intent with track index 1 can be
		// checked before it is delivered.
		list().getChildAt(1).performClick();
		Intent play = shadowOf(app).peekNextStartedService();
		assertEquals(P + "audio.action.PLAY", play.getAction());
		assertEquals(1, play.getIntExtra(P + "extra.TRACK_INDEX", -1));
		AppHost.run();
		// Two seconds of looper time move playback forward: 2000 ms gives "0:02", and the total of
		// 180000 ms from setUp gives "3:00".
		idle(2000);

		assertTrue(player().isPlaying());
		assertEquals("Evening Song", text(R.id.track_title));
		assertEquals("0:02", text(R.id.time_current));
		assertEquals("3:00", text(R.id.time_total));
		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		assertEquals(180000, seekBar.getMax());
		assertTrue(seekBar.getProgress() >= 2000);
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		// The playing row is marked
		assertTrue(list().getChildAt(1).isActivated());
		assertFalse(list().getChildAt(0).isActivated());
	}

	@Test
	public void trackThatCannotPlayShowsTheError() {
		// An IOException registered for TRACK_4's data source makes playback fail for row 2 only.
		ShadowMediaPlayer.addException(DataSource.toDataSource(TRACK_4), new IOException("gone"));
		open();
		tapRow(2);
		assertTrue(player().isStopped());
		assertEquals("Unable to play Moonlight Song", text(R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void whileAnotherListPlaysNextMovesOnlyTheRowAndPlayTakesOver() {
		// The service is given another list before the screen opens, so the screen's list and the
		// playing list differ.
		Playlist.Builder other = new Playlist.Builder(app);
		other.path = "Audio572955/playlist_1012891_800077_572955";
		player().setPlaylist(other.fromResources(app, R.array.Audio572955_track_files, R.array.Audio572955_track_titles,
				R.array.Audio572955_track_descriptions, R.array.Audio572955_track_types).build());
		open();
		// With another list loaded, next moves only the highlighted row; the service keeps its
		// list and stays stopped.
		click(R.id.next);
		assertTrue(list().getChildAt(1).isActivated());
		assertEquals(other.path, player().getPlaylist().id);
		assertTrue(player().isStopped());

		// Play then switches the service to this screen's list, at the highlighted row.
		click(R.id.play);
		assertEquals(FOLDER, player().getPlaylist().id);
		assertEquals("Evening Song", text(R.id.track_title));
	}

	@Test
	public void pauseBlinksTheTimeAndPlayResumes() {
		open();
		tapRow(0);
		click(R.id.pause);
		assertTrue(player().isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		View time = screen.findViewById(R.id.time_current);
		// While paused, the current time blinks: hidden after 500 ms, shown after another 500.
		idle(500);
		assertEquals(View.INVISIBLE, time.getVisibility());
		idle(500);
		assertEquals(View.VISIBLE, time.getVisibility());
		idle(500);

		// Once play resumes, the time stays visible through a full second of looper time.
		click(R.id.play);
		assertTrue(player().isPlaying());
		assertEquals(View.VISIBLE, time.getVisibility());
		idle(1000);
		assertEquals(View.VISIBLE, time.getVisibility());
		assertEquals("Morning Song", text(R.id.track_title));
	}

	@Test
	public void stopFromTheMenuClearsTheControls() {
		open();
		tapRow(0);
		// Three seconds in, stop must reset the title, time, progress and buttons, not only the
		// service.
		idle(3000);
		menuItem(R.id.stop);
		assertTrue(player().isStopped());
		assertEquals("", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
		assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void nextAndPreviousChangeTheTrack() {
		open();
		tapRow(0);
		click(R.id.next);
		assertEquals("Evening Song", text(R.id.track_title));
		assertEquals(1, player().getPlaylist().getCurrentIndex());
		// Moving to row 2 and back must return both the title and the row highlight to Evening
		// Song.
		click(R.id.next);
		click(R.id.prev);
		assertEquals("Evening Song", text(R.id.track_title));
		assertTrue(list().getChildAt(1).isActivated());
	}

	@Test
	public void seekBarDragSeeksThePlayer() {
		open();
		tapRow(0);
		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
		AppHost.run();
		assertEquals(60000, player().getPosition());
		assertEquals("1:00", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatFromButtonsAndMenuAreKeptAfterARestart() {
		open();
		// Successive repeat taps go off → current song → all songs → off, each announced by a
		// toast.
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", toast());
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current song", toast());
		click(R.id.indicator_repeat);
		assertEquals("Repeating all songs", toast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
		click(R.id.indicator_repeat);
		assertEquals("Repeat is off", toast());
		// The menu can also pick a repeat mode directly.
		menuItem(R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());

		// After a restart the menu checks come from the modes the service kept;
		// onPrepareOptionsMenu is called by hand to refresh them.
		restart();
		screen.onPrepareOptionsMenu(menu());
		assertEquals(List.of("Shuffle On", "Repeat Current song"), checkedSubItems(menu()));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
		menuItem(R.id.shuffle_mode_off);
		menuItem(R.id.repeat_mode_off);
		screen.onPrepareOptionsMenu(menu());
		assertEquals(List.of("Shuffle Off", "Repeat Off"), checkedSubItems(menu()));
	}

	@Test
	public void afterShuffleATappedRowPlaysTheTitleItShows() {
		open();
		String second = rowTitles().get(1);
		// Shuffling can leave the second row unchanged, so it is repeated until its title differs.
		do {
			menuItem(R.id.shuffle_mode_on);
		} while (rowTitles().get(1).equals(second));
		// The title is read from the row on screen, so the played track is compared with what a
		// user sees.
		String shown = ((TextView) list().getChildAt(1).findViewById(R.id.row_title)).getText().toString();
		tapRow(1);
		assertEquals(shown, player().getCurrentItem().title);
	}

	@Test
	public void shareSendsWhatPlaysWithTheRemoteUri() {
		open();
		tapRow(2);
		menuItem(R.id.share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		// A remote track is shared with its URI after the title; the asset row below is shared
		// with its title only.
		assertEquals("Listening to Moonlight Song " + TRACK_4, share.getStringExtra(Intent.EXTRA_TEXT));

		contextItem(0, "Share");
		assertEquals("Listening to Morning Song",
				shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void goToCurrentTrackSaysThereIsNone() {
		open();
		tapRow(0);
		menuItem(R.id.goto_current_track);
		assertEquals("No current track", toast());
	}

	@Test
	public void refreshExpandsTheListAgainWithItsSpinner() throws Exception {
		// An empty status page is enough, since this test only needs the stored three-row list.
		storeList("");
		open();
		assertEquals(List.of("Morning Song", "Love Radio", "Starlight Song"), rowTitles());
		MenuItem refresh = menu().findItem(R.id.refresh);
		assertFalse(refresh.isActionViewExpanded());

		// While the EXPAND intent waits undelivered, the refresh item shows its action view as a
		// spinner. Delivering the intent collapses it and brings back the four expanded rows.
		menu().performIdentifierAction(R.id.refresh, 0);
		assertEquals(P + "Audio572939.PlaylistManager.action.EXPAND", shadowOf(app).peekNextStartedService().getAction());
		assertTrue(refresh.isActionViewExpanded());
		AppHost.run();
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(List.of("Morning Song", "Evening Song", "Moonlight Song", "Starlight Song"), rowTitles());
		// The expanded list is stored, so a restart shows four rows again.
		restart();
		assertEquals(4, list().getAdapter().getCount());
	}

	@Test
	public void refreshWhilePlayingKeepsThePlayingTrackCurrent() {
		open();
		tapRow(2);
		// After a refresh the playing row (2) stays highlighted, and next continues from it to
		// Starlight Song.
		menuItem(R.id.refresh);
		assertTrue(list().getChildAt(2).isActivated());
		assertFalse(list().getChildAt(0).isActivated());
		click(R.id.next);
		assertEquals("Starlight Song", text(R.id.track_title));
	}

	@Test
	public void trackInfoOfAnAssetShowsTitleAndDescription() throws Exception {
		open();
		contextItem(0, "Track info");
		// A progress dialog shows first; trackInfo() then waits for the lookup.
		assertEquals("Getting track info…", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
		Dialog info = trackInfo();
		assertEquals("Morning Song", text(info, R.id.title_text));
		assertEquals("A slow love song", text(info, R.id.description_text));
		// The asset has no tags here, so the artist and status fields are hidden.
		assertNull(text(info, R.id.artist_text));
		assertNull(text(info, R.id.shoutcast_text));
	}

	@Test
	public void turningTheScreenWhileAnAssetsTagsAreReadEndsTheWait() throws Exception {
		open();
		// The tags are still being read when the screen turns
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		contextItem(0, "Track info");
		controller.recreate();
		screen = controller.get();
		// The host's part: the device shows the restored dialog again before the list is back
		screen.showDialog(3);
		AppHost.run();
		// The list is not back yet, so the item can't be found: a toast shows and pendingItem is
		// cleared.
		assertEquals("Could not get the selected track", toast());
		assertNull(screen.pendingItem);
	}

	@Test
	public void trackInfoOfARemoteFileShowsItsTags() throws Exception {
		// Tags are keyed by the URI with an empty header map, the same source StreamInfoTask sets;
		// any other key would find no tags.
		DataSource source = DataSource.toDataSource(TRACK_4, new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		open();
		contextItem(2, "Track info");
		Dialog info = trackInfo();
		// No title tag: the row's title stays
		assertEquals("Moonlight Song", text(info, R.id.title_text));
		assertEquals("Singer", text(info, R.id.artist_text));
		assertEquals("Album", text(info, R.id.album_text));
		assertEquals("1999", text(info, R.id.year_text));
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsStatusPage() throws Exception {
		// The page's fields, traced through the assertions below, are 12 current listeners, 1
		// online, 40 peak, 100 max, 11 unique and 128 kbps, then the song.
		storeList("<html><body>12,1,40,100,11,128,Artist - Song</body></html>");
		open();
		contextItem(1, "Track info");
		Dialog info = trackInfo();
		String nl = System.lineSeparator();
		// The row title and the song are joined by a blank line, using the platform's line
		// separator.
		assertEquals("Love Radio" + nl + nl + "Artist - Song", text(info, R.id.title_text));
		assertEquals("Stream is online" + nl + "Listeners: 12 (11 unique)" + nl + "Peak listeners: 40" + nl
				+ "Max listeners: 100" + nl + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
	}

	@Test
	public void liveStreamWithoutAStatusPageIsNotAskedAgain() throws Exception {
		// A page without the comma list counts as no status page. The second lookup must not
		// request it again, so the hit count stays at 1.
		storeList("<html><body>Not found</body></html>");
		open();
		contextItem(1, "Track info");
		Dialog info = trackInfo();
		assertEquals("Love Radio", text(info, R.id.title_text));
		// Closing with the positive button clears showingTrackInfo before the second lookup.
		press((AlertDialog) info, DialogInterface.BUTTON_POSITIVE);
		assertFalse(screen.showingTrackInfo);
		contextItem(1, "Track info");
		trackInfo();
		assertEquals(1, statusPageHits);
	}

	@Test
	public void cancelledLookupAndMissingAssetShowNoTrackInfo() throws Exception {
		Playlist list = storeList("<html><body>1,1,1,1,1,1,Song</body></html>");
		// Row 0 now points at an asset file that does not exist.
		list.getItem(0).uri = "missing.wav";
		new Playlist.PlaylistLoader(list).save(app, "Audio572939_playlist.json");
		// The latch holds the status page, so the stream's lookup is still running when its
		// progress dialog is cancelled.
		statusPageHeld = new CountDownLatch(1);
		open();
		contextItem(1, "Track info");
		ShadowDialog.getLatestDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		// Once released, the held request completes, but the cancelled lookup's result must not
		// show.
		statusPageHeld.countDown();
		contextItem(0, "Track info");
		// Half a second lets the worker fail on the missing asset before the looper delivers the
		// result.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Could not get the selected track", toast());
		assertFalse(screen.showingTrackInfo);
		assertNull(screen.pendingItem);
	}

	@Test
	public void ringtoneGoesThroughWriteSettingsAndStoragePermission() {
		// Without write-settings access, the ringtone item first asks to open the system's
		// manage-write-settings screen for this package.
		setCanWriteSettings(false);
		open();
		contextItem(0, "Set as ringtone");
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("To set the sound, the app needs to change system settings.", shadowOf(ask).getMessage());
		press(ask, DialogInterface.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());

		setCanWriteSettings(true);
		// Coming back with access granted moves on to the storage permission request; no service
		// starts yet.
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		assertNull(shadowOf(app).peekNextStartedService());
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// A grant result of 0 is PERMISSION_GRANTED. Only then is the ringtone service started
		// with the item, the folder and the ringtone type.
		screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {0});

		Intent intent = ringtoneIntent();
		AudioItem item = intent.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM");
		// The asset row is passed by its relative file name, with the folder in a separate extra.
		assertEquals("track_1.wav", item.uri);
		assertEquals(FOLDER, intent.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
		assertEquals(RingtoneManager.TYPE_RINGTONE, intent.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", -1));
	}

	@Test
	public void notificationAndAlarmSoundsAfterTheStorageRationale() {
		open();
		// When a rationale is due, an explanation dialog comes before the storage request.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
				Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		contextItem(1, "Set as notification sound");
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("To set the sound, the app needs to save the track to storage.", shadowOf(ask).getMessage());
		press(ask, DialogInterface.BUTTON_POSITIVE);
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {0});
		Intent intent = ringtoneIntent();
		assertEquals("track_2.wav", ((AudioItem) intent.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).uri);
		assertEquals(RingtoneManager.TYPE_NOTIFICATION,
				intent.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", -1));

		// With storage granted the alarm sound is set at once
		contextItem(3, "Set as alarm sound");
		intent = ringtoneIntent();
		// Row 3 is a remote track whose URI differs from TRACK_4 only in the file name.
		assertEquals(TRACK_4.replace("track_4", "track_3"),
				((AudioItem) intent.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).uri);
		assertEquals(RingtoneManager.TYPE_ALARM, intent.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", -1));
	}

	@Test
	public void declinedRightsLiveStreamsAndMissingStorageSetNothing() throws Exception {
		setCanWriteSettings(false);
		storeList("");
		open();
		contextItem(0, "Set as ringtone");
		press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
		// A later return from the settings screen starts nothing
		setCanWriteSettings(true);
		shadowOf(screen).callOnActivityResult(50, Activity.RESULT_OK, null);
		assertNull(shadowOf(screen).getLastRequestedPermission());

		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// With storage granted, the live stream row is still refused with a toast, and later so is
		// unmounted storage; neither starts a service.
		contextItem(1, "Set as ringtone");
		assertEquals("Unable to set a live stream as the ringtone", toast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		contextItem(0, "Set as alarm sound");
		assertEquals("Unable to set the alarm sound: no external storage", toast());
		assertNull(shadowOf(app).peekNextStartedService());
	}

	@Test
	public void menuLeadsToTheOtherScreensButItselfAndToAbout() {
		open();
		List<String> titles = new ArrayList<>();
		// Items before index 6 are skipped. From 6 on come the other screens and About, without
		// this screen's own entry.
		for (int i = 6; i < menu().size(); i++) {
			titles.add(menu().getItem(i).getTitle().toString());
		}
		assertEquals(List.of("Romantic Duets", "Love Ballads", "Evergreen Melodies", "About"), titles);
		// Item 6 opens Audio572942 by its class name under the app's package.
		menu().performIdentifierAction(menu().getItem(6).getItemId(), 0);
		assertEquals(app.getPackageName() + ".Audio572942",
				shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		menu().performIdentifierAction(menu().getItem(9).getItemId(), 0);
		assertEquals(AndromoAboutActivity.class.getName(),
				shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void previousAndNextBeforeThePlaylistLoadsSayThereIsNone() {
		// run() is not called, so the playlist has not loaded when next and prev are tapped.
		controller = Robolectric.buildActivity(Audio572939.class).setup();
		screen = controller.get();
		screen.findViewById(R.id.next).performClick();
		assertEquals("No playlist", toast());
		// Resetting makes sure the second assertion sees a new toast, not the first one.
		ShadowToast.reset();
		screen.findViewById(R.id.prev).performClick();
		assertEquals("No playlist", toast());
	}

	@Test
	public void itemWithoutATitleFallsBackToItsUri() throws Exception {
		Playlist list = storeList("");
		// With an empty title, sharing falls back to the file name and the info dialog to a
		// no-title message.
		list.getItem(0).title = "";
		new Playlist.PlaylistLoader(list).save(app, "Audio572939_playlist.json");
		open();
		contextItem(0, "Share");
		assertEquals("Listening to track_1.wav",
				shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		contextItem(0, "Track info");
		assertEquals("Track has no title", text(trackInfo(), R.id.title_text));
	}
}
