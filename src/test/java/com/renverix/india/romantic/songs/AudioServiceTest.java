/*
 * Runs AudioService on its own under Robolectric, driving it with onStartCommand intents and
 * moving the main looper clock through ShadowMediaPlayer's timings. A local broadcast receiver
 * records each state, now-playing text or error as one string, so tests check the order of events.
 * Alongside that they check position, state, the foreground notification and the playlist the
 * service ends up with.
 */
package com.renverix.india.romantic.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * The Audio572939 folder, so the playlist is built as that screen's own would be.
	 */
	private static final String FOLDER = "Audio572939/playlist_1012891_800077_572939";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * One string per broadcast, in the order received.
	 */
	private final List<String> heard = new ArrayList<>();
	private AudioService service;

	@Before
	public void setUp() {
		// The device's part: every source is ready 100 ms after prepareAsync and plays 10 s.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 100));
		IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
		filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		filter.addAction(AudioService.BROADCAST_ERROR);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String state = intent.getStringExtra(AudioService.EXTRA_STATE);
				String text = intent.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT);
				// The state is taken first, then the now-playing text, then the error message, so
				// a start reads Morning Song, Preparing, Playing.
				heard.add(state != null ? state : text != null ? text
						: intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
			}
		}, filter);
		service = Robolectric.buildService(AudioService.class).create().get();
	}

	/** An asset of the 572939 folder and a remote file, as the screen's Builder names them. */
	private static Playlist twoTracks() {
		Playlist playlist = new Playlist.PlaylistExpander(FOLDER, "Songs").addTracks(
				new String[] {"track_2.wav", "http://localhost:8000/b.wav"},
				new String[] {"Morning Song", "Remote Song"}, new String[] {"", ""},
				new String[] {"asset", "url"}).build();
		// The notification's content intent opens this class, as the first test checks.
		playlist.ownerClassName = "com.renverix.india.romantic.songs.Audio572939";
		return playlist;
	}

	private void send(String action, int trackIndex) {
		// startId 1, flags 0; idling lets the work the command posts run before assertions.
		service.onStartCommand(new Intent(action).putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex), 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void advance(int ms) {
		// idleFor moves the clock, so the 100 ms preparation and 10 s playing time elapse.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void playsPausesResumesAndStopsWithBroadcastsAndNotification() {
		service.setPlaylist(twoTracks());
		send(service.getPlayAction(), 0);
		assertEquals(AudioService.PlayerState.Preparing, service.getState());
		advance(100);
		assertEquals(AudioService.PlayerState.Playing, service.getState());
		assertEquals(Arrays.asList("Morning Song", "Preparing", "Playing"), heard);
		assertEquals(10000, service.getDuration());

		Notification notification = shadowOf(service).getLastForegroundNotification();
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals("com.renverix.india.romantic.songs.Audio572939", open.getComponent().getClassName());
		// A track index of -1 asks the opened screen to play nothing, and the flag marks it as
		// opened from the notification.
		assertEquals(-1, open.getIntExtra("AutoPlayTrack", 0));
		assertTrue(open.getBooleanExtra("fromNotification", false));

		advance(4000);
		send(service.getPauseAction(), -1);
		advance(3000);
		// 4000 ms were played; the 3000 ms spent paused do not count, and after resuming another
		// 1000 ms gives 5000.
		assertEquals(4000, service.getPosition());
		send(service.getPlayAction(), 0);
		advance(1000);
		assertEquals(5000, service.getPosition());
		send(service.getStopAction(), -1);
		assertEquals(Arrays.asList("Morning Song", "Preparing", "Playing", "Paused", "Playing", "Stopped"), heard);
		// After stop the position reads -1 and the foreground notification is gone.
		assertEquals(-1, service.getPosition());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void endOfLastTrackStartsOverUnderRepeatAllAndStopsUnderOff() {
		Playlist playlist = twoTracks();
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		service.setPlaylist(playlist);
		send(service.getPlayAction(), 1);
		// 100 ms preparing, 10000 ms of the last track, then 100 ms preparing the next: under
		// repeat all the list wraps to index 0.
		advance(100 + 10000 + 100);
		assertEquals(AudioService.PlayerState.Playing, service.getState());
		assertEquals("Morning Song", service.getNowPlayingText());
		assertEquals(0, playlist.getCurrentIndex());

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		send(service.getPlayAction(), 1);
		advance(100 + 10000 + 100);
		assertEquals(AudioService.PlayerState.Stopped, service.getState());
	}

	@Test
	public void playerErrorIsRetriedOnceThenBroadcast() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(10000, 100);
			// Each preparation of the source gets an error 2000 ms into playing.
			info.scheduleErrorAtOffset(2000, 1, -1004);
			return info;
		});
		service.setPlaylist(twoTracks());
		send(service.getPlayAction(), 1);
		// The first error, 2000 ms in, is retried, so it still plays at 2200 ms; the next error
		// 2000 ms later stops the service and broadcasts the message.
		advance(100 + 2000 + 100);
		assertEquals(AudioService.PlayerState.Playing, service.getState());
		advance(2000);
		assertEquals(AudioService.PlayerState.Stopped, service.getState());
		assertEquals("Unable to play Remote Song", heard.get(heard.size() - 1));
	}

	@Test
	public void quickStartLoadsTheSavedListAndPlaysTheAskedTrack() {
		Playlist saved = twoTracks();
		// SAVE writes the manager's current playlist to quick.json.
		Audio572939_PlaylistManager.setCurrentPlaylist(saved);
		Robolectric.buildIntentService(Audio572939_PlaylistManager.class, new Intent(
				"com.renverix.india.romantic.songs.Audio572939.PlaylistManager.action.SAVE")
				.putExtra("com.renverix.india.romantic.songs.PlaylistManager.extra.FILENAME", "quick.json"))
				.create().handleIntent();

		// As the screen builds it for AudioCacheService to fire after a download
		Intent play = new Intent("com.renverix.india.romantic.songs.audio.action.PLAY", null, app, AudioService.class)
				.putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
				.putExtra(AudioService.EXTRA_PLAYLIST_ID, saved.id)
				.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 1,
						Audio572939_PlaylistManager.createLoadIntent(app, "quick.json"), PendingIntent.FLAG_IMMUTABLE));
		// The intent names a playlist id and a pending intent to load it; the service starts that
		// load, which the next lines run by hand.
		service.onStartCommand(play, 0, 1);
		Intent load = shadowOf(app).getNextStartedService();
		Robolectric.buildIntentService(Audio572939_PlaylistManager.class, load).create().handleIntent();
		advance(100);
		assertEquals(AudioService.PlayerState.Playing, service.getState());
		// A different instance, read back from the file, holding the same list.
		assertTrue(service.getPlaylist() != saved && saved.isSameList(service.getPlaylist()));
		assertEquals("http://localhost:8000/b.wav", service.getCurrentItem().uri);
	}
}
