package com.renverix.india.romantic.songs;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification sound or alarm sound: it copies the track into the
 * shared folder for that kind of sound, adds the copy to the MediaStore and makes it the default.
 * The screens have already checked storage, permissions and that the track is not a live stream.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.renverix.india.romantic.songs.SetRingtoneService.";
	static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	static final String BROADCAST_ERROR = PREFIX + "ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem audioItem = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String assetFolder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		int ringtoneType = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		String action = BROADCAST_ERROR;
		try {
			File file = copyTrack(audioItem, assetFolder, ringtoneType);
			Uri uri = addToMediaStore(file, audioItem, ringtoneType);
			RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, uri);
			// RingtoneManager only logs a uri it refuses, so the setting is read back.
			if (uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, ringtoneType))) {
				action = BROADCAST_RINGTONE_SET;
			}
		} catch (IOException | SecurityException e) {
			e.printStackTrace();
		}
		Intent broadcastIntent = new Intent(action);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}

	/**
	 * Copies an asset, relative to the playlist's asset folder, or a remote file into the shared
	 * folder for the type, under the track's file name.
	 */
	private File copyTrack(AudioItem audioItem, String assetFolder, int ringtoneType)
			throws IOException {
		File folder = Environment.getExternalStoragePublicDirectory(getFolderName(ringtoneType));
		folder.mkdirs();
		File file = new File(folder, Uri.parse(audioItem.uri).getLastPathSegment());
		InputStream in;
		if (audioItem.isAsset()) {
			in = getAssets().open(Playlist.assetPath(assetFolder, audioItem.uri));
		} else {
			in = new URL(audioItem.uri).openStream();
		}
		try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = input.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		}
		return (file);
	}

	private static String getFolderName(int ringtoneType) {
		switch (ringtoneType) {
			case RingtoneManager.TYPE_NOTIFICATION:
				return (Environment.DIRECTORY_NOTIFICATIONS);
			case RingtoneManager.TYPE_ALARM:
				return (Environment.DIRECTORY_ALARMS);
			default:
				return (Environment.DIRECTORY_RINGTONES);
		}
	}

	/**
	 * Adds the copy to the MediaStore as the type's kind of sound, replacing an earlier row for
	 * the same file.
	 */
	private Uri addToMediaStore(File file, AudioItem audioItem, int ringtoneType)
			throws IOException {
		String path = file.getAbsolutePath();
		Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
		getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?",
				new String[]{path});
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, audioItem.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE,
				URLConnection.guessContentTypeFromName(file.getName()));
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE,
				ringtoneType == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
				ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM,
				ringtoneType == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		Uri uri = getContentResolver().insert(contentUri, values);
		if (uri == null) {
			throw new IOException("MediaStore refused " + path);
		}
		return (uri);
	}
}
