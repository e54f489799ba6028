package com.renverix.india.romantic.songs;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons and as both row callbacks of PlaylistAdapter;
 * refreshPlaylistView passes this activity to the adapter for each listener role, so row taps and
 * long presses come back to onRowSelected and onCreateRowContextMenu.
 */
public class Audio572989 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnRowSelectListener, PlaylistAdapter.OnRowContextListener {
    /**
     * Static, so one checker instance is shared by every instance of this activity; checkGate
     * asks it with the argument "none".
     */
    private static AndromoActivity.PermissionChecker adHelper = new AndromoActivity.PermissionChecker();
    private static boolean sFirstLaunch = true;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private int controlsBackgroundColor;
    private String statusText;
    /**
     * Request code of a sound-setting action waiting on a permission step, or -1 when none is
     * pending. The values 1, 2 and 3 mean ringtone, notification sound and alarm sound, matching
     * the context menu groups.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index of the track that the pending request applies to. It is kept here because
     * onActivityResult and onRequestPermissionsResult carry no track index. Like
     * pendingRequestCode, -1 means nothing is pending and both are always reset together.
     */
    private int pendingTrackIndex = -1;
    /**
     * -1 until onCreate resolves it through AppInfo.getNameResId; the share actions pass it to
     * AppInfo.getName for the fallback text.
     */
    int appNameResId = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private AudioService audioService;
    private int primaryColor = -536870913;
    private int indicatorColor = -536870913;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean configurationRetained;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or the unbind in
     * onStop; playTrack uses it to decide whether it must bind again.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called so that onStart does not bind a second time while the
     * first connection is still pending; onStop clears it together with serviceBound.
     */
    private boolean bindRequested = false;
    /**
     * These switches gate which entries onCreateRowContextMenu adds and which groups
     * onContextItemSelected acts on; the ringtone entry also needs hasTelephony.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
     * removed; the refresh animation methods test it before touching the menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation requested before the options menu existed, so
     * onCreateOptionsMenu can start it once the item is available; it is saved in the instance
     * state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh menu item is kept; it is set when the playlist can be expanded
     * from resources and is restored from the instance state.
     */
    private boolean needRefreshAction;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's own playlist; the service may hold the same or another instance, and
     * Playlist.matches decides whether they count as the same list.
     */
    private Playlist playlist;
    /**
     * Toggled by each run of the blink runnable so that the current time view alternates between
     * shown and hidden.
     */
    private boolean textBlinkVisible = false;
    private final Handler handler = new Handler();
    private LocalBroadcastManager broadcastManager;
    private AudioCacheService audioCacheService;
    private boolean cacheConnected;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi pendingCacheRequest;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * One-shot request to start the first track once both the playlist and the service are
     * available; onCreate sets it false and the two consumers clear it after use.
     */
    private boolean autoPlayFirst;
    /**
     * Track index taken from the launch intent extra "AutoPlayTrack", -1 when absent. Whichever of
     * onServiceConnected and refreshPlaylistView first sees both a playlist and a service consumes
     * it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * True when the resource arrays can build a playlist; it decides between loading through the
     * manager and building directly, whether onStop saves the playlist, and whether onRestart
     * resets the ads.
     */
    private boolean playlistExpandable;
    /**
     * The views below are looked up lazily with findViewById and then cached; onStop drops seekBar
     * and trackTitleView so they are found again after restart.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * This group of fields holds the contents of track info dialog 2; onSaveInstanceState stores
     * every one of them so the dialog can be refilled after the activity is recreated.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; onContextItemSelected sets it before showDialog(3), and
     * onPrepareDialog reads it to choose which task to start.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Task currently fetching track info, or null; the progress dialog's cancel listener and
     * onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Url for which the status fetch reported bad HTML; isNewHtml compares against it so the same
     * url is not fetched again. It is volatile so a write from the fetch callback is seen by other
     * threads.
     */
    volatile String lastBadHtml;
    /**
     * Connection to AudioService; onStart binds it with BIND_AUTO_CREATE and onStop unbinds it.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a weak reference to the service instance
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Runs even when audioService is null; updatePlaybackUi then disables the seek bar and
            // shows the no-track text.
            updatePlaybackUi();

            if (audioService != null) {
                // A service paused on this same playlist makes the current time blink so the
                // paused state is visible after reconnecting.
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkController != null) blinkController.start();
                    }

                }
            }
            // There are three outcomes: a service with no playlist receives ours; a service whose
            // playlist matches ours has its instance adopted, keeping its current index and state,
            // and pushed into the adapter; a service on a different playlist is left untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service playlist is empty or undetermined. Set it.
                    audioService.setPlaylist(playlist);
                    // The queue index is reset to 0 and play-when-ready is turned off here, as at
                    // every other place in this class where the playlist is handed to the service.
                    audioService.queueIndex = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameList(servicePlaylist)) {
                    // The service playlist appears to be the same. Replace it with the latest version.
                    playlist = servicePlaylist;
                    audioService.queueIndex = 0;
                    audioService.setAutoResume(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A specific track wins over autoplay-first, and both requests are cleared so a
                // later reconnect does not start the track again. For example, a launch with
                // AutoPlayTrack 4 calls playTrack(4) and then resets autoPlayTrack to -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // The indicators follow the values saved in preferences, not the service's own modes.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared: audioService keeps the old reference and bindRequested
            // stays true, so onStart does not bind again; playTrack binds again because
            // serviceBound is false.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheConnected = true;
            audioCacheService.selectCacheFile("audio_cache.dat");
            audioCacheService.loadCacheFile("Audio572989_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheConnected = false;
            pendingCacheRequest = null;
        }
    };
    /**
     * Each run flips the visibility of the current time view; the view is set from the old flag
     * value before the flip, so the first run, with the flag false, hides it.
     */
    private BlinkTask blinkController = new BlinkTask(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(textBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                textBlinkVisible = !textBlinkVisible;
            }
        }
    });
    /**
     * Refreshes the seek bar and time once, then posts itself again after 1000 ms only while the
     * service reports playing. When playback pauses or stops the chain ends, and updatePlaybackUi
     * restarts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }

            final SeekBar seekBar = Audio572989.this.seekBar;
            if (seekBar != null) {
                int playerTime = audioService.getPosition();
                // -1 from getCurrentPosition means the player has no position; in that case the
                // text falls back to 0:00.
                if (playerTime != -1) {
                    seekBar.setProgress(playerTime);
                    setCurrentTimeText(TimeFormatter.format(playerTime));
                } else {
                    seekBar.setProgress(playerTime);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for one item as "title (artist, album, year) url", leaving out missing
     * parts, and passes it through the listening_to format string. For example, title "Song",
     * artist "A", no album, year "1999" and a url give "Song (A, 1999) url". A null item or one
     * with neither title nor url gives an empty text, for the callers' fallback.
     */
    private String buildListeningText(AudioItem item) {
        String message = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                message = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The parentheses appear only when at least one of artist, album or year is
                // present, and ", " goes only between parts that are present, so the text never
                // has an empty slot such as "(, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    message = message + " (";
                    if (hasArtist) {
                        message = message + artist;
                        if (hasAlbum) {
                            message = message + ", " + album;
                        }
                        if (hasYear) {
                            message = message + ", " + year;
                        }
                    } else if (hasAlbum) {
                        message = message + album;
                        if (hasYear) {
                            message = message + ", " + year;
                        }
                    } else if (hasYear) {
                        message = message + year;
                    }

                    message = message + ")";
                }

                // The url follows after a single space; the length check keeps a leading space
                // away when the message is still empty.
                if (item.isRemote()) {
                    if (message.length() > 0) {
                        message = message + " ";
                    }
                    message = message + item.uri;
                }

            } else {
                // Without a title only the url is used, and the artist, album and year are ignored
                // even when present.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    message = item.uri;
                }
            }
        }

        return message.length() == 0 ? "" : getString(R.string.listening_to, message);
    }

    /**
     * Static and taking the activity explicitly so CacheSyncTask can call it for its owner. It
     * needs a connected cache service and a non-empty value, which it maps through getItemPath and
     * then tests for an existing file on disk.
     */
    private static boolean isCachedFile(Audio572989 activity, String url) {
        return activity.audioCacheService != null
                && url != null
                && url.length() > 0
                && new File(activity.audioCacheService.getItemPath(url)).exists();
    }

    /**
     * Final step of every track info fetch, whether it succeeded, failed or was skipped. It clears
     * the running task and the pending item first so a new request can start, then posts the
     * dialog work to handler, which was created on the thread that built the activity, so the
     * dialog calls run there.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            final Audio572989 activity = this;
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog 3 is removed before info dialog 2 is shown, so the two
                    // never appear together.
                    removeDialog(3);
                    String newline = System.getProperty("line.separator");
                    String shoutcast;
                    // An empty or null result gives the item title alone and an empty status
                    // string, which makes onPrepareDialog hide the status section.
                    if (result == null || result == TrackInfo.empty()) {
                        shoutcast = "";
                        activity.trackInfoTitle = item.title;
                    } else {
                        String songTitle = result.getSongTitle();
                        if (songTitle.length() > 0) {
                            // The song title is appended after two line separators, so it shows
                            // as a paragraph under the title.
                            activity.trackInfoTitle = item.title + newline + newline + result.getSongTitle();
                        } else {
                            activity.trackInfoTitle = item.title;
                        }
                        // Any non-zero online value selects the online status string; the status
                        // block lists current and total listeners, peak listeners, maximum
                        // listeners and bitrate, one per line.
                        shoutcast = getString(result.status != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline)
                                + newline
                                + getString(R.string.metadata_current_listeners,
                                result.currentListeners,
                                result.uniqueListeners)
                                + newline
                                + getString(R.string.metadata_peak_listeners,
                                result.peakListeners)
                                + newline
                                + getString(R.string.metadata_max_listeners,
                                result.maxListeners)
                                + newline
                                + getString(R.string.metadata_bitrate,
                                result.bitrate);
                    }

                    activity.trackInfoShoutcast = shoutcast;

                    // Artist, album and year are always cleared here, so onPrepareDialog hides
                    // those three sections for every item shown through this path.
                    activity.trackInfoArtist = "";
                    activity.trackInfoAlbum = "";
                    activity.trackInfoYear = "";

                    activity.trackInfoDescription = item.description;
                    activity.trackInfoScrollY = 0;
                    activity.showingTrackInfo = true;

                    // All the dialog fields must be set before this call, because onPrepareDialog
                    // reads them to fill dialog 2 each time it is shown.
                    showDialog(2);
                    activity.isNewHtml(item.uri);
                }
            });
        }
    }
    void removeTrackInfoDialog() { removeDialog(2); }
    void doTrackInfoFormatting() { trackInfoScrollY = 0; }

    /**
     * SHUFFLE keeps the current drawable and tints it with the primary color; SEQUENTIAL and any
     * other mode reset the drawable and use the dimmer indicator color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist, and shuffles it when turning shuffle on, then
     * applies it to the service playlist. The service playlist is shuffled only when its tracks
     * differ from the local ones. The mode name is written under PLAYLIST_MODE with commit, which
     * writes synchronously. A toast appears only for a non-empty message; the options menu passes
     * null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // With no local playlist there is nothing to compare against, so the service
                // playlist counts as different and is shuffled.
                boolean differs = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
                if (differs) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; ONE_TRACK and ALL_TRACKS are tinted with the
     * primary color, while OFF and any other value use the indicator color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service, the local playlist, the indicator and the preference under REPEAT_MODE are all
     * updated, so getSavedRepeatMode returns the new mode from now on.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Callers pass a single click listener that switches on its which argument, treating
     * BUTTON_POSITIVE as consent and any other value as refusal; the cancel listener covers a
     * dismissal without a button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the player is playing and
     * the service is on this playlist, so while another playlist plays, this screen still offers
     * play.
     */
    private void updatePlayPauseButtons(boolean playerIsPlaying) {
        boolean playing = playerIsPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for any non-null url other than the last one that gave bad HTML; a null url is never
     * considered new.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Stores the pending request, then takes one of three paths. If storage permission is missing
     * and a rationale should be shown, a dialog appears whose positive button requests the
     * permission with the stored code. If it is missing otherwise, the permission is requested
     * directly. If it is granted, the sound is set at once and the pending values are cleared. The
     * request paths finish in onRequestPermissionsResult.
     */
    private void checkPermissionAndSetSound(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio572989.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Codes 1, 2 and 3 map to the ringtone, notification and alarm sound types; any other
            // code does nothing but still clears the pending values.
            switch (requestCode) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping its place in the
     * current track. If the service holds a playlist that differs from the old local one and does
     * not match the new one, the service is left alone. Otherwise the current index is checked
     * against the item actually playing and looked up again when stale. The service's player state
     * is then copied across before the new playlist is installed. A service with no playlist
     * simply receives the new one.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.getCurrent();
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSameList(newPlaylist)) {
                        return;
                    }
                    // For example, if the service list says index 2 but the service is playing the
                    // item at index 5, the lookup below finds 5 in the new playlist, first by item
                    // and then by url.
                    int itemIndex = servicePlaylist.getCurrentIndex();
                    if (itemIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(itemIndex), audioService.getCurrentItem())) {
                        // The service playlist had no index set, or it was set to something that is not the same as the actually playing item.
                        // Attempt to find the correct index from the service instance.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            itemIndex = newPlaylist.indexOf(currentItem);
                            if (itemIndex == -1) {
                                // Looks like we'll have to match by URL only
                                itemIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            itemIndex = -1;
                        }
                    }

                    // Only an index that is valid in the new playlist is applied; -1 or an
                    // out-of-range value leaves the new playlist's own index unchanged.
                    if (newPlaylist.isValidIndex(itemIndex)) {
                        newPlaylist.setCurrentIndex(itemIndex);
                    }
                }

                // The state is copied so the list rows render the same playing or paused state
                // that the service holds.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached also when the service had no playlist, so the service always ends up with
            // the new playlist unless the early return above was taken.
            audioService.setPlaylist(newPlaylist);
            audioService.queueIndex = 0;
        }
    }

    /**
     * One Toast is created lazily and reused, so rapid toggles replace its text instead of
     * stacking several toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Used when canWriteSettings is false: after the user agrees, the system write-settings screen
     * for this package opens with request code 50. onActivityResult then checks the permission
     * again and continues with the storage permission step.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: scheme makes the settings screen open for this app's own
                        // entry.
                        intent.setData(Uri.parse("package:com.renverix.india.romantic.songs"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * The view is found on first use and then cached; a missing view leaves the call with no
     * effect.
     */
    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Applies a color to the playback controls and derives the indicator color from it.
     *
     * @param primaryColor A color, or -1 to use the text color of the toolbar theme.
     */
    private void applyThemeColors(int primaryColor) {
        // -1 selects the toolbar theme's text color; when no toolbar theme resolves, the preset
        // primary color stays unchanged.
        if (primaryColor == -1) {
            int primaryThemeResId = ThemeUtils.getAttrResourceId(
                    this, R.attr.toolbar_theme);
            if (primaryThemeResId != 0) {
                primaryColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, primaryThemeResId));
                // If the theme is not set, the preset color is kept
                Audio572989.this.primaryColor = primaryColor;
            }
        } else {
            Audio572989.this.primaryColor = primaryColor;
        }

        // The indicator color starts equal to the primary color and is then replaced by the
        // toolbar theme's text color, with the primary color passed as the fallback.
        Audio572989.this.indicatorColor = Audio572989.this.primaryColor;
        int indicatorThemeResId = ThemeUtils.getAttrResourceId(
                this, R.attr.toolbar_theme);
        if (indicatorThemeResId != 0) {
            indicatorColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeColor(this, indicatorThemeResId), this.primaryColor);
        }

        // Play, pause, previous, next and both time and title texts take the primary color, while
        // the shuffle and repeat indicators take the indicator color; each view is skipped when
        // the layout lacks it.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(Audio572989.this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(Audio572989.this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(Audio572989.this.primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(Audio572989.this.primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(Audio572989.this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(Audio572989.this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(Audio572989.this.indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(Audio572989.this.indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(Audio572989.this.primaryColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and, for ringtones only, that the device has telephony. It then
     * asks SetRingtoneService to do the work, passing the item, the playlist folder and the type.
     * Each failed check shows its own long toast instead.
     */
    private void setAsSound(int trackIndex, int type) {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    // Live streams have no fixed file, so they can't be used as any of the three
                    // sound types.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.renverix.india.romantic.songs.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.renverix.india.romantic.songs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.renverix.india.romantic.songs.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is found on first use and then cached; stopBlinking relies on this cached view.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Sets the local current index, then looks up the item through the adapter, so nothing starts
     * before refreshPlaylistView has created an adapter. The playlist is handed to the service and
     * a play intent carrying TRACK_INDEX is started. Clearing trackTitleView makes
     * updatePlaybackUi write the service's track title again.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(position) : null);

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.queueIndex = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.renverix.india.romantic.songs.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;

            // A service that was unbound is bound again with the same play intent;
            // onServiceConnected then refreshes the UI instead of the call below.
            if (!serviceBound) {
                // The service has been stopped or terminated, re-bind to it
                bindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * The text is kept in statusText so it survives recreation through onSaveInstanceState;
     * updatePlaybackUi compares it with the no_track string.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Only the three RingtoneManager types used by setAsSound are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.renverix.india.romantic.songs.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.renverix.india.romantic.songs.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Lower-cases the literal, giving audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /*
     *    PLAYLIST METHODS
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.renverix.india.romantic.songs.Audio572989.PlaylistManager.action.SAVE", null, this, Audio572989_PlaylistManager.class);
        intent.putExtra("com.renverix.india.romantic.songs.PlaylistManager.extra.FILENAME", "Audio572989_playlist.json");
        Audio572989_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds an empty playlist carrying the key, the AUTOMATIC source, the saved modes and this
     * class name as id, and passes it to the manager along with the four resource array ids. The
     * manager is told to save after expanding. The result comes back as PLAYLIST_EXPANDED or
     * ERROR, and both of those broadcasts stop the refresh animation started here.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.renverix.india.romantic.songs.Audio572989.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio572989_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = "Audio572989/playlist_1012891_800077_572989";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio572989_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.renverix.india.romantic.songs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio572989_track_files);
        intent.putExtra("com.renverix.india.romantic.songs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio572989_track_titles);
        intent.putExtra("com.renverix.india.romantic.songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio572989_track_descriptions);
        intent.putExtra("com.renverix.india.romantic.songs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio572989_track_types);
        intent.putExtra("com.renverix.india.romantic.songs.PlaylistManager.extra.FILENAME", "Audio572989_playlist.json");
        intent.putExtra("com.renverix.india.romantic.songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps in the current playlist. The
     * list is scrolled to the listIndex saved by savePlaybackState, defaulting to 0. Then any
     * pending autoplay is handled, but only while the service is stopped or is paused on another
     * playlist, so a track the user is already playing is not restarted.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio572989));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean match = playlist.isSameList(audioService.getPlaylist());
                // Auto-play only while stopped, or when paused on a different playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !match)) {
                    playTrack(autoPlayTrack);
                }
                // autoPlayTrack is consumed even when the condition above kept playback from
                // starting.
                autoPlayTrack = -1;

            } else if (autoPlayFirst) {
                boolean match = playlist.isSameList(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !match)) {
                    playTrack(0);
                }
            } else {
                // With no autoplay request there is nothing left to clear.
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * A named preferences file, distinct from the getPreferences file that savePlaybackState uses,
     * so the shuffle and repeat modes and the list position are kept in separate files.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.renverix.india.romantic.songs.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored name with OFF as the default. Enum valueOf throws IllegalArgumentException
     * for a name that is not a constant and never returns null, so the fallback chain below runs
     * only when getPrefs returns null.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same pattern as getSavedRepeatMode, with SEQUENTIAL as the default and PLAYLIST_MODE as the
     * key.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * The central test for whether the controls should reflect the service: it needs a service, a
     * local playlist, and a service playlist that matches it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist());
    }

    /**
     * From API 23 the write-settings permission must be granted in system settings; before that it
     * is always treated as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Only PHONE_TYPE_NONE counts as having no telephony, for example on a Wi-Fi-only tablet; a
     * null manager is treated as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telMan = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telMan == null || telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * When the menu item doesn't exist yet, the request is deferred through startProgressWhenReady
     * and onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The deferred flag is cleared even when there is no menu item, so a stopped refresh does not
     * start the animation when the menu appears.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the whole control area from the service. The seek bar is looked up again on every
     * call and is enabled only when the service is on this playlist. In that case its range,
     * position, times and title come from the service, the progress updater is started while
     * playing, and a seek listener is attached. Otherwise everything is reset to 0:00, the
     * no-track text is shown, blinking stops and the rows are redrawn.
     */
    void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view isn't cached, no status text
                    // exists, or it still shows no_track, so text from a NOW_PLAYING_TEXT_CHANGED
                    // or ERROR broadcast is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Each call while playing posts the updater again on the seek bar, which keeps
                    // the once-per-second refresh running.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser filters out setProgress calls made by the updater and by
                        // broadcasts, which would otherwise seek the player to the position it
                        // just reported; the time text still follows the thumb even when another
                        // playlist is playing.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            }
        }
    }

    /**
     * Does nothing until currentTimeView has been looked up; the view is made visible as the blink
     * controller stops.
     */
    private void stopBlinking() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stores the first fully visible row, with -1 (no row fully visible) stored as 0, and, when a
     * playlist exists, its player state name and current index. It runs from onPause and before a
     * manual refresh, and refreshPlaylistView restores the list position from it.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    public final void onRowSelected(int position) {
        // Negative positions, such as a row that is no longer in the adapter, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getString(R.string.Audio572989_activity_title);
    }

    @Override
    public final void onRowContextMenu(ContextMenu menu, int position) {
        // The menu group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
        // share) and the item id carries the row position, which onContextItemSelected reads back
        // as the track index. For a null item only the generic header appears and the info entry
        // is left out, but the sound and share entries are still added.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Posted when the asset file can't be opened, so the info dialog still appears, showing only
     * the title.
     */
    static class AssetFailureRunnable implements Runnable {
        private final Audio572989 activity;
        private final AudioItem item;

        AssetFailureRunnable(Audio572989 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run() {
            activity.showTrackInfo(item, TrackInfo.empty());
        }
    }

    /**
     * Posted when dialog 3 is prepared without a pending item, so the progress dialog does not
     * stay open.
     */
    static class MissingItemRunnable implements Runnable {
        private final Audio572989 activity;

        MissingItemRunnable(Audio572989 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.removeDialog(3);
        }
    }

    /**
     * Receives results from both the asset and the stream info task; a cancellation clears the
     * running task and the progress dialog without showing any info.
     */
    static class AssetInfoCallback implements InfoListener {
        private final Audio572989 activity;
        private final AudioItem item;

        AssetInfoCallback(Audio572989 anAudio572989, AudioItem anItem) {
            activity = anAudio572989;
            item = anItem;
        }

        @Override
        public void onInfoLoaded(TrackInfo result) {
            activity.showTrackInfo(item, result);
        }

        public void onCancelled() {
            activity.trackInfoTask = null;
            activity.pendingTrackInfoItem = null;
            activity.removeDialog(3);
        }
    }

    /**
     * Used for live streams; bad HTML records the url in lastBadHtml so the next request for the
     * same url skips the fetch in onPrepareDialog and shows only the title.
     */
    static class StatusFetchCallback implements StatusFetchTask.LoadListener {
        private final Audio572989 activity;
        private final AudioItem item;

        StatusFetchCallback(Audio572989 anAudio572989, AudioItem anItem) {
            activity = anAudio572989;
            item = anItem;
        }

        @Override
        public void onError(String url, int code) {
            activity.lastBadHtml = url;
            activity.showTrackInfo(item, TrackInfo.empty());
        }

        @Override
        public void onTrackInfo(TrackInfo trackInfo) {
            activity.showTrackInfo(item, trackInfo);
        }
    }

    /**
     * Reconciles the cache service's records for each playlist item with the files on disk and
     * with what the player is doing, in the background, and returns whether anything changed.
     * owner must be assigned before execute, since doInBackground uses it without a check. The
     * loops test isCancelled on each item, so the cancel in onStop ends them early.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio572989 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (owner.playlist != null && owner.audioCacheService != null) {
                // With network access disallowed, saved files are treated as missing, so their
                // saved flags are cleared below.
                boolean networkAllowed = ConnectivityChecker.isNetworkAllowed();
                boolean connected = ConnectivityChecker.isConnected();
                String url;
                boolean playingThis;

                if (owner.audioService != null) {
                    playingThis = owner.playlist.isSameList(owner.audioService.getPlaylist());
                    // When the service is on another playlist, items are compared against an empty
                    // item, so no row counts as the current one.
                    AudioItem currentItem = playingThis ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int size = owner.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            url = item.uri;
                            boolean thisItem = item.matches(currentItem);

                            if (owner.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(url);
                                // A saved item whose file is gone loses its saved flag; a
                                // downloaded but unsaved item becomes saved when its file exists
                                // and goes back to NONE when it doesn't.
                                if (cacheItem.saved) {
                                    // Marked as saved; check that the file still exists.
                                    if (!(networkAllowed && isCachedFile(owner, cacheItem.fileName))) {
                                        owner.audioCacheService.setItemSaved(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    // Marked as downloaded but not saved. Check if we can find the file.
                                    boolean cached = networkAllowed && isCachedFile(owner, cacheItem.fileName);
                                    if (cached) {
                                        owner.audioCacheService.setItemSaved(url, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(url, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.Status state = cacheItem.status;
                                // Items still queued while downloading is allowed are queued
                                // again, except items that are not cacheable or are live.
                                if (connected && state == CacheItem.Status.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        // Still queued although downloading is allowed; queue it again.
                                        owner.audioCacheService.downloadItem(item.uri);
                                    }

                                } else if (state == CacheItem.Status.PLAYING
                                        || state == CacheItem.Status.STREAMING) {
                                    // A PLAYING or STREAMING record that isn't the item actually
                                    // playing in this playlist is set to STOPPED, which clears
                                    // stale row states left by an earlier session.
                                    if (!playingThis || !thisItem) {
                                        // This item has the playing/streaming state, but it isn't playing.
                                        owner.audioCacheService.setItemStatus(url, CacheItem.Status.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current item gets STREAMING, PLAYING or PAUSED from the player,
                            // and changed is set each time, so a playing list is always redrawn
                            // after a sync.
                            if (playingThis && thisItem) {
                                // We're playing this item right now; apply the matching state.
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemStatus(url, CacheItem.Status.STREAMING);
                                        changed = true;
                                    } else {
                                        owner.audioCacheService.setItemStatus(url, CacheItem.Status.PLAYING);
                                        changed = true;
                                    }

                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemStatus(url, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }

                } else {
                    // Without a service only the saved and downloaded records are checked, since
                    // no item can be current.
                    int size = owner.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            url = item.uri;
                            if (owner.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(url);
                                if (cacheItem.saved) {
                                    boolean cached = networkAllowed && isCachedFile(owner, cacheItem.fileName);
                                    if (cached) {
                                        continue;
                                    }
                                    // ... else unset its save status.
                                    owner.audioCacheService.setItemSaved(url, false);
                                    changed = true;
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean cached = networkAllowed && isCachedFile(owner, cacheItem.fileName);
                                    if (cached) {
                                        owner.audioCacheService.setItemSaved(url, true);
                                    } else {
                                        // We were supposed to have a cached file but it is not there.
                                        owner.audioCacheService.setItemStatus(url, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // onPostExecute runs on the main thread, so the adapter can be refreshed here; a
            // cancelled task or an unchanged cache leaves the list alone.
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored while the service is on another playlist, so this screen
            // never shows another list's progress.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.renverix.india.romantic.songs.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.renverix.india.romantic.songs.extra.STATE");
                intent.getIntExtra("com.renverix.india.romantic.songs.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlayerState.valueOf(stateName)) {
                    // Playing rebuilds the whole control area, which also restarts the progress
                    // updater, before the buttons are set.
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                    }
                    break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;

                    // Preparing shows the pause button and resets position and time before any
                    // duration is known.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped resets the seek bar and time; the title is cleared unless it already
                    // shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                // The rows are redrawn after every state change so each row's play state follows
                // the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.renverix.india.romantic.songs.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position extra defaults to 0 when missing.
                if (seekBar != null) {
                    int newPosition = intent.getIntExtra("com.renverix.india.romantic.songs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTimeText(TimeFormatter.format(newPosition));
                }

            } else if ("com.renverix.india.romantic.songs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // The current track text has changed. Update the track title.
                String trackTitle = intent.getStringExtra("com.renverix.india.romantic.songs.extra.NOW_PLAYING_TEXT");
                // An empty text falls back to no_track; after a stop, any other title is replaced
                // with an empty string.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                    // Clear the track text once the player has stopped.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                }
                setTrackTitle(trackTitle);

            } else if ("com.renverix.india.romantic.songs.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.renverix.india.romantic.songs.broadcast.ERROR".equals(action)) {
                // Set the track title text to the error message.
                String message = intent.getStringExtra("com.renverix.india.romantic.songs.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.renverix.india.romantic.songs.Audio572989.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // sync is computed before the playlist is replaced, so it compares the service
                // playlist with the previous local one; a service that had none or held the same
                // list receives the new instance below.
                boolean sync = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist newPlaylist = Audio572989_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The saved preference modes override whatever modes were stored in the loaded
                    // file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    // The loaded playlist, now carrying the saved modes and the service state, is
                    // written back to the file.
                    savePlaylist();

                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }
                    // The UI is refreshed once the service holds the new playlist, and a paused
                    // service makes the time blink, as in onServiceConnected.
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlayerState.Paused) {
                                if (blinkController != null) {
                                    blinkController.start();
                                }
                            }
                        }
                    }
                }

            } else if ("com.renverix.india.romantic.songs.Audio572989.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so expand it.
                startPlaylistExpand();

            } else if ("com.renverix.india.romantic.songs.Audio572989.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED, except that no save is started here, because
                // the expand request already asked the manager to save after expanding.
                boolean sync = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist mgrPlaylist = Audio572989_PlaylistManager.getCurrentPlaylist();

                if (mgrPlaylist != null) {
                    playlist = mgrPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }
                }
                // The refresh animation stops even when the manager returned no playlist.
                stopRefreshAnimation();

            } else if ("com.renverix.india.romantic.songs.Audio572989.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.renverix.india.romantic.songs.Audio572989.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.renverix.india.romantic.songs.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws for a status name outside PlaylistStatus; only an expand
                    // error needs handling here, to stop the refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected final void setControlColors(int rootBackgroundColor, int contentColor) {
        // -1 leaves the controls background unchanged; a content color of -1 makes
        // applyThemeColors use the toolbar theme.
        if (rootBackgroundColor != -1) {
            controlsBackgroundColor = rootBackgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(contentColor);
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio572989_activity_title);
    }

    @Override
    protected final boolean checkGate() {
        return adHelper.check(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void setupAds() {
        super.setupAds();
        findViewById(R.id.contentAdLayout);
        AdManager.load();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used by requestWriteSettingsPermission; the flow continues only
        // when both pending values are still set and the permission is now granted.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    checkPermissionAndSetSound(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        // Play hands this playlist to the service first, so the play action targets this list,
        // starting at its current index, or 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.queueIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.renverix.india.romantic.songs.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.renverix.india.romantic.songs.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getString(R.string.Audio572989_activity_title);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service is on another playlist, previous and next only move the local index
            // and redraw the rows; nothing starts playing.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getActionPrevious(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between the two modes based on the saved value, not on the playlist
            // field.
            Playlist.ShuffleMode mode = getSavedShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
            // for each step.
            Playlist.RepeatMode mode = getSavedRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        int index = item.getItemId();
        // An item id of -1 carries no row position, so it is passed to the superclass.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // The item is only recorded here; onPrepareDialog for dialog 3 starts the
                        // matching fetch task.
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case 1:
                if (ringtoneEnabled) {
                    // Sound setting first needs the write-settings permission and then the storage
                    // permission; each step stores the request code and index so it can resume
                    // when the result comes back.
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;

            case 4:
                if (shareEnabled) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String shareText = buildListeningText(audioItem);

                            // An empty text falls back to listening_to with the name resolved from
                            // appNameResId.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getName(this, appNameResId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadItem(audioItem.uri);
                        } else {
                            // Without a connected cache service the download is requested through
                            // an intent with AUTOPLAY false.
                            intent = new Intent("com.renverix.india.romantic.songs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.renverix.india.romantic.songs.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.renverix.india.romantic.songs.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;

            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Two separate request codes from NotificationIds.next keep the two
                        // PendingIntents built below from being treated as the same one.
                        int pendingIntentId = NotificationIds.next();
                        Playlist aplaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.renverix.india.romantic.songs.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.renverix.india.romantic.songs.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.renverix.india.romantic.songs.extra.PLAYER_TYPE", 0);

                        if (aplaylist != null) {
                            playIntent.putExtra("com.renverix.india.romantic.songs.extra.PLAYLIST_ID", aplaylist.id);
                        }
                        playIntent.putExtra("com.renverix.india.romantic.songs.extra.PLAYLIST_MANAGER_PREFIX", Audio572989_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.renverix.india.romantic.songs.extra.TITLE", title);
                        }
                        // The play intent also carries a PendingIntent for the manager's load
                        // intent on the saved playlist file, together with the playlist id and the
                        // manager's action prefix.
                        Intent playlistLoadIntent = Audio572989_PlaylistManager.buildLoadIntent(this, "Audio572989_playlist.json");
                        playIntent.putExtra("com.renverix.india.romantic.songs.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NotificationIds.next(), playlistLoadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, pendingIntentId, playIntent, 0);

                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                // Without a connected cache service the same request goes through
                                // an intent with AUTOPLAY true and the play PendingIntent
                                // attached.
                                intent = new Intent("com.renverix.india.romantic.songs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.renverix.india.romantic.songs.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.renverix.india.romantic.songs.extra.AUTOPLAY", true);
                                intent.putExtra("com.renverix.india.romantic.songs.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getString(R.string.Audio572989_activity_title);
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }

                        return true;
                    }
                }
                break;

            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;

            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                            return true;
                        }
                        intent = new Intent("com.renverix.india.romantic.songs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.renverix.india.romantic.songs.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;

            case 14:
            case 15:
                // Both groups start the selected row, exactly as a row tap does.
                playTrack(index);
                getEventName();
                getString(R.string.Audio572989_activity_title);
                return true;

            case 16:
                // Pause and stop act only when the service is on this playlist and the row is
                // playable; otherwise the group falls through to return true without doing
                // anything.
                if (audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist())) {
                    if (playlist.isPlayable(index)) {
                        audioService.queueIndex = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist())) {
                    if (playlist.isPlayable(index)) {
                        audioService.queueIndex = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;

            case 18:
                if (audioService != null && playlist != null) {
                    boolean update = false;
                    // On this playlist the player is rewound and the cached progress cleared; on
                    // another playlist only the cached progress for the row's url is reset.
                    if (playlist.isSameList(audioService.getPlaylist()) && playlist.isPlayable(index)) {
                        audioService.queueIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
                        }
                        update = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
                        update = true;
                    }

                    if (update) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group reports the selection as consumed, including groups whose conditions
        // did nothing.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here: the controls stub must be inflated before the buttons are looked up,
        // and the recycler and its layout manager must exist before refreshPlaylistView runs
        // further down.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio572989_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps the id from its own layout file.
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getNameResId(this);
        }

        boolean bundleLoaded = false;
        // Restores the track info dialog contents and the menu flags. bundleLoaded becomes true
        // when the dialog was open or a fetch was pending, which changes the maximum age of the
        // playlist load below.
        if (savedInstanceState != null) {
            bundleLoaded = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = bundleLoaded;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                bundleLoaded = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested; refreshPlaylistView or onServiceConnected consumes
            // a requested index.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // When the manager is already loading, for example after recreation mid-load, no second
        // load starts; its broadcast still reaches the receiver registered in onStart.
        if (!Audio572989_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio572989_track_types, R.array.Audio572989_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // A saved playlist up to a day old is reused, unless track info state is being restored.
                long maxAge = (!showingTrackInfo && !bundleLoaded) ? android.text.format.DateUtils.DAY_IN_MILLIS : 0L;
                intent = new Intent("com.renverix.india.romantic.songs.Audio572989.PlaylistManager.action.LOAD", null, this, Audio572989_PlaylistManager.class);
                intent.putExtra("com.renverix.india.romantic.songs.PlaylistManager.extra.FILENAME", "Audio572989_playlist.json");
                intent.putExtra("com.renverix.india.romantic.songs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(intent);

            } else {
                // A playlist that can't be expanded is built straight from the resource arrays and
                // shown at once, without the manager.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.path = "Audio572989/playlist_1012891_800077_572989";
                Playlist.Builder resourceBuilder = builder.fromResources(this,
                        R.array.Audio572989_track_files,
                        R.array.Audio572989_track_titles,
                        R.array.Audio572989_track_descriptions,
                        R.array.Audio572989_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getSavedShuffleMode();
                resourceBuilder.repeatMode = getSavedRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }

        } else {
            // The playlist manager is already loading the playlist.
            if (savedInstanceState == null) {
                // Only on a fresh start; after recreation the restored values from the bundle are
                // kept.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio572989_track_types, R.array.Audio572989_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio572989_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.load();

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Dialog 2 shows the inflated track info layout; both closing and cancelling clear
            // showingTrackInfo, so the dialog is not marked to reopen after recreation.
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;

            // Dialog 3 is an indeterminate progress dialog; cancelling it cancels the running
            // fetch so no info dialog follows.
            case 3: {
                ProgressDialog streamTaskDialog = new ProgressDialog(this);
                streamTaskDialog.setMessage(getString(R.string.getting_track_info));
                streamTaskDialog.setIndeterminate(true);
                streamTaskDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Hide the progress bar and cancel the task.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = streamTaskDialog;
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled the share item is always shown as an action with its icon;
        // otherwise it is removed.
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when the playlist can be expanded, and an animation
        // requested before the menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateCommonOptionsMenu(inflater, menu);
    }

    @Override
    protected void onDestroy() {
        // Cancelling the fetch keeps its callback from posting an info dialog after the activity
        // is gone.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.refresh:
                savePlaybackState();
                startPlaylistExpand();
                getEventName();
                getString(R.string.Audio572989_activity_title);
                handled = true;
                break;

            case R.id.share:
                String shareText = "";
                // The share text comes from the service's current track when it has one, otherwise
                // from the local current item; the app name resolved from appNameResId is the last
                // fallback.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildListeningText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getName(this, appNameResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // The shuffle items leave handled false, so the superclass also receives them.
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                // The repeat items act only when a playlist exists; without one the superclass
                // receives them.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            default:
                break;
        }

        // The result is true when this method or the superclass handled the item.
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // List position and player state are saved on every pause, so refreshPlaylistView can
        // restore them later.
        savePlaybackState();
        configurationRetained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each optional section below (artist, album, year, status, description) is shown with its
        // heading and divider when its field is non-empty and hidden otherwise; a missing title
        // shows track_has_no_title.
        if (id == 2) {

            // Track info
            if (showingTrackInfo && trackInfoView != null) {
                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    String title = trackInfoTitle;
                    if (title == null || title.length() <= 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    text.setText(title);
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll restore is posted so it runs after the new text has been
                            // laid out; scrolling earlier would be clamped to the old content
                            // height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }

        } else if (id == 3) {
            // Chooses the fetch for the pending item: live streams use the status fetch unless the
            // url last gave bad HTML, non-asset files use the stream info task, and assets are
            // opened from the app's assets.
            AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        StatusFetchCallback callback = new StatusFetchCallback(this, item);
                        StatusFetchTask task = new StatusFetchTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo.empty());
                    }

                } else {
                    pendingTrackInfoItem = item;
                    InfoListener callback = new Audio572989TrackInfoFetchListener(this, item);
                    if (!item.isAsset()) {
                        StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String file = item.uri;
                            // The list may not be back yet when the dialog is restored after a turn
                            String folder = playlist == null ? null : playlist.folder;

                            if (folder != null && !"".equals(folder)) {
                                // For example, folder "music" and url "a.mp3" open "music/a.mp3";
                                // an empty folder leaves the url as the path.
                                file = folder + "/" + file;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(file)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new AssetFailureRunnable(this, item));
                            }
                        }
                    }
                }
            } else if (handler != null) {
                handler.post(new MissingItemRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem parent, item;
        SubMenu submenu;

        // The checked entries in both submenus follow the saved preferences on every menu
        // preparation.
        parent = menu.findItem(R.id.shuffle_mode);
        if (parent != null) {
            submenu = parent.getSubMenu();
            if (submenu != null) {
                item = submenu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        parent = menu.findItem(R.id.repeat_mode);
        if (parent != null) {
            submenu = parent.getSubMenu();
            if (submenu != null) {
                int id;
                Playlist.RepeatMode mode = getSavedRepeatMode();
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from checkPermissionAndSetSound; the track comes from
        // pendingTrackIndex, since the platform callback carries none. A denial does nothing, and
        // the pending values are cleared in every case.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The ads are reset on restart only when the playlist is expandable.
        if (playlistExpandable) {
            AdManager.reset();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // the flag.
        configurationRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        View scrollView;
        // The scroll position is captured only while the info dialog is showing; otherwise the
        // last stored value is not written.
        if (showingTrackInfo && trackInfoView != null && (scrollView = trackInfoView.findViewById(R.id.scrollview)) != null) {
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds at most once per start; the connection callback then syncs playlists and handles
        // any autoplay request.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.renverix.india.romantic.songs.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.renverix.india.romantic.songs.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        // Each receiver is registered only when its field is null; onStop unregisters it and nulls
        // the field, so the register and unregister calls stay paired.
        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.renverix.india.romantic.songs.broadcast.STATE_CHANGED");
            filter.addAction("com.renverix.india.romantic.songs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.renverix.india.romantic.songs.broadcast.POSITION_CHANGED");
            filter.addAction("com.renverix.india.romantic.songs.broadcast.TRACK_CHANGED");
            filter.addAction("com.renverix.india.romantic.songs.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            filter = new IntentFilter("com.renverix.india.romantic.songs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.renverix.india.romantic.songs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            filter = new IntentFilter("com.renverix.india.romantic.songs.Audio572989.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.renverix.india.romantic.songs.Audio572989.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.renverix.india.romantic.songs.Audio572989.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.renverix.india.romantic.songs.Audio572989.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.renverix.india.romantic.songs.Audio572989.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // The controls are refreshed right away, showing the no-track state until the service
        // connects.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved unless the manager is already saving, so two saves don't run at
        // once.
        if (playlistExpandable && !Audio572989_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding, also a bind still pending or one whose service disconnected, and clearing both
        // flags lets the next onStart bind again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped so they are looked up again after restart; the refresh
        // animation is stopped because the receiver that would stop it is now unregistered.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }
}
