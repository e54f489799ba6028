package com.renverix.india.romantic.songs;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A screen's list of tracks with its cursor and play modes. The service and the activity share
 * the same object. A list is built from a screen's four resource arrays; its id and asset folder
 * are the Builder's path.
 */
public class Playlist {
	/** Kept by the Builder so the expander can open the M3U lists in the assets. */
	private static Context appContext;

	public String id, title, description, imageUrl, author, link, category, folder, ownerClassName;
	public int count, currentIndex, position;
	/** The resource arrays the list was made from, before expansion. */
	public String[] titles, files, trackTypes;
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	private final List<AudioItem> items;

	/** The names are stored in preferences and read back with valueOf. */
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	/** MANUAL is a tap on next; AUTOMATIC is the end of the track. */
	public enum AdvanceReason { MANUAL, AUTOMATIC }

	public enum PlaylistSource { AUTOMATIC }

	private Playlist(List<AudioItem> items) {
		this.items = items;
		currentIndex = items.isEmpty() ? -1 : 0;
	}

	/** True when some track is an M3U list, so the list is loaded and expanded by the manager. */
	public static boolean isExpandable(Context c, int typesArrayRes, int filesArrayRes) {
		String[] types = c.getResources().getStringArray(typesArrayRes);
		String[] files = c.getResources().getStringArray(filesArrayRes);
		for (int i = 0; i < Math.min(types.length, files.length); i++) {
			if (type(types[i]) == AudioItem.Type.PLAYLIST) {
				return true;
			}
		}
		return false;
	}

	/** Indexes are looked up afresh on every call, so there is no index session to renew. */
	public static void getCurrent() {
	}

	public int size() {
		return items.size();
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int i) {
		currentIndex = i;
	}

	public boolean isValidIndex(int i) {
		return i >= 0 && i < items.size();
	}

	public boolean isCurrentIndex(int i) {
		return isValidIndex(i) && i == currentIndex;
	}

	/** An M3U entry that was not expanded has nothing to play. */
	public boolean isPlayable(int i) {
		AudioItem item = getItem(i);
		return item != null && item.type != AudioItem.Type.PLAYLIST;
	}

	public AudioItem getItem(int i) {
		return isValidIndex(i) ? items.get(i) : null;
	}

	public String getItemUri(int i) {
		AudioItem item = getItem(i);
		return item == null ? null : item.uri;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/** By object; a reloaded list holds other objects, so callers then try indexOf(uri). */
	public int indexOf(AudioItem item) {
		return items.indexOf(item);
	}

	public int indexOf(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/** The same list, maybe another object (a reloaded or expanded copy keeps the id). */
	public boolean isSameList(Playlist p) {
		return p != null && id != null && id.equals(p.id);
	}

	/**
	 * The same list with the same tracks in the same order and the same current track, so the
	 * screens need not set its index from the other.
	 */
	public boolean isIdentical(Playlist p) {
		return isSameList(p) && hasSameOrder(p) && currentIndex == p.currentIndex;
	}

	public boolean hasSameOrder(Playlist p) {
		if (p == this) {
			return true;
		}
		if (p == null || p.items.size() != items.size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).matches(p.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/** Reorders the tracks at random; the current track moves to the front and stays current. */
	public void shuffle() {
		AudioItem current = getCurrentItem();
		Collections.shuffle(items);
		if (current != null) {
			items.remove(current);
			items.add(0, current);
			currentIndex = 0;
		}
	}

	/** Moves the cursor back; at the first track it wraps only when repeating all tracks. */
	public void previous() {
		if (items.isEmpty()) {
			return;
		}
		if (currentIndex > 0) {
			currentIndex = Math.min(currentIndex, items.size()) - 1;
		} else {
			currentIndex = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
		}
	}

	/**
	 * Moves the cursor on. A track that ends under ONE_TRACK stays current. Returns false when
	 * there is no track to go to: the last track under OFF or ONE_TRACK, or an empty list.
	 */
	public boolean next(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		if (currentIndex + 1 < items.size()) {
			currentIndex++;
			return true;
		}
		if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = 0;
			return true;
		}
		return false;
	}

	private static AudioItem.Type type(String name) {
		return AudioItem.Type.valueOf(name.trim().toUpperCase(Locale.ROOT));
	}

	private static String at(String[] values, int i) {
		return values != null && i < values.length && values[i] != null ? values[i] : "";
	}

	private static String[] concat(String[] first, String[] second) {
		List<String> all = new ArrayList<>();
		if (first != null) {
			all.addAll(Arrays.asList(first));
		}
		if (second != null) {
			all.addAll(Arrays.asList(second));
		}
		return all.toArray(new String[0]);
	}

	private static boolean isHttp(String uri) {
		return uri.startsWith("http://") || uri.startsWith("https://");
	}

	/** An asset's path: relative to the folder; a null or empty folder leaves the file as it is. */
	static String assetPath(String folder, String file) {
		return folder == null || folder.isEmpty() ? file : folder + "/" + file;
	}

	public static class Builder {
		public String path;
		public PlaylistSource source;
		public ShuffleMode shuffleMode;
		public RepeatMode repeatMode;
		public String ownerClassName;
		private final List<AudioItem> items = new ArrayList<>();
		private String[] titles, files, trackTypes;

		public Builder(Context c) {
			appContext = c.getApplicationContext();
		}

		/** Adds one track per entry of the four parallel arrays, in order. */
		public Builder fromResources(Context c, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources res = c.getResources();
			files = res.getStringArray(filesRes);
			titles = res.getStringArray(titlesRes);
			trackTypes = res.getStringArray(typesRes);
			String[] descriptions = res.getStringArray(descriptionsRes);
			for (int i = 0; i < files.length; i++) {
				items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type(trackTypes[i])));
			}
			return this;
		}

		public Playlist build() {
			Playlist p = new Playlist(new ArrayList<>(items));
			p.id = path;
			p.folder = path;
			p.title = path == null ? null : path.substring(path.lastIndexOf('/') + 1);
			p.ownerClassName = ownerClassName;
			p.titles = titles;
			p.files = files;
			p.trackTypes = trackTypes;
			if (shuffleMode != null) {
				p.shuffleMode = shuffleMode;
			}
			if (repeatMode != null) {
				p.repeatMode = repeatMode;
			}
			return p;
		}
	}

	/**
	 * Saves a playlist as JSON in the app's files directory and loads it back with its save time.
	 * Setting state to CANCELLED from another thread stops a load.
	 */
	public static class PlaylistLoader {
		public enum LoadState { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

		public volatile LoadState state = LoadState.PENDING;
		/** Save time of the file, epoch ms. */
		public long timestamp;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist p) {
			playlist = p;
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoadState.FAILED;
		}

		public boolean isRunning() {
			return state == LoadState.LOADING || state == LoadState.SAVING;
		}

		public boolean isPending() {
			return state == LoadState.PENDING;
		}

		public boolean isLoading() {
			return state == LoadState.LOADING;
		}

		public boolean isSaving() {
			return state == LoadState.SAVING;
		}

		/** Throws FileNotFoundException when the file is missing. */
		public void load(Context c, String file) throws IOException {
			if (isCancelled()) {
				return;
			}
			state = LoadState.LOADING;
			try {
				ByteArrayOutputStream text = new ByteArrayOutputStream();
				try (InputStream in = c.openFileInput(file)) {
					byte[] buffer = new byte[8192];
					int count;
					while ((count = in.read(buffer)) > 0) {
						if (isCancelled()) {
							return;
						}
						text.write(buffer, 0, count);
					}
				}
				JSONObject o = new JSONObject(new String(text.toByteArray(), StandardCharsets.UTF_8));
				Playlist p = fromJson(o);
				if (!isCancelled()) {
					timestamp = o.getLong("timestamp");
					playlist = p;
					state = LoadState.DONE;
				}
			} catch (JSONException e) {
				state = LoadState.FAILED;
				throw new IOException(e);
			} catch (IOException e) {
				if (!isCancelled()) {
					state = LoadState.FAILED;
				}
				throw e;
			}
		}

		public Playlist toPlaylist(Context c) {
			return playlist;
		}

		/** Stamps the file with the current time. */
		public void save(Context c, String file) throws IOException {
			state = LoadState.SAVING;
			try {
				JSONObject o = toJson(playlist);
				timestamp = System.currentTimeMillis();
				o.put("timestamp", timestamp);
				try (OutputStream out = c.openFileOutput(file, Context.MODE_PRIVATE)) {
					out.write(o.toString().getBytes(StandardCharsets.UTF_8));
				}
				state = LoadState.DONE;
			} catch (JSONException e) {
				state = LoadState.FAILED;
				throw new IOException(e);
			} catch (IOException e) {
				state = LoadState.FAILED;
				throw e;
			}
		}

		private static JSONObject toJson(Playlist p) throws JSONException {
			JSONObject o = new JSONObject();
			o.put("id", p.id).put("title", p.title).put("description", p.description).put("imageUrl", p.imageUrl)
					.put("author", p.author).put("link", p.link).put("category", p.category).put("folder", p.folder)
					.put("ownerClassName", p.ownerClassName).put("count", p.count).put("currentIndex", p.currentIndex)
					.put("position", p.position).put("playerState", p.playerState.name())
					.put("repeatMode", p.repeatMode.name()).put("shuffleMode", p.shuffleMode.name());
			putArray(o, "titles", p.titles);
			putArray(o, "files", p.files);
			putArray(o, "trackTypes", p.trackTypes);
			JSONArray items = new JSONArray();
			for (AudioItem item : p.items) {
				items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
						.put("description", item.description).put("artist", item.artist).put("album", item.album)
						.put("year", item.year).put("type", item.type.name()));
			}
			return o.put("items", items);
		}

		private static Playlist fromJson(JSONObject o) throws JSONException {
			JSONArray array = o.getJSONArray("items");
			List<AudioItem> items = new ArrayList<>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject entry = array.getJSONObject(i);
				AudioItem item = new AudioItem(string(entry, "uri"), string(entry, "title"), string(entry, "description"),
						AudioItem.Type.valueOf(entry.getString("type")));
				item.artist = string(entry, "artist");
				item.album = string(entry, "album");
				item.year = string(entry, "year");
				items.add(item);
			}
			Playlist p = new Playlist(items);
			p.id = string(o, "id");
			p.title = string(o, "title");
			p.description = string(o, "description");
			p.imageUrl = string(o, "imageUrl");
			p.author = string(o, "author");
			p.link = string(o, "link");
			p.category = string(o, "category");
			p.folder = string(o, "folder");
			p.ownerClassName = string(o, "ownerClassName");
			p.count = o.getInt("count");
			p.currentIndex = o.getInt("currentIndex");
			p.position = o.getInt("position");
			p.playerState = AudioService.PlayerState.valueOf(o.getString("playerState"));
			p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
			p.shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
			p.titles = array(o, "titles");
			p.files = array(o, "files");
			p.trackTypes = array(o, "trackTypes");
			return p;
		}

		/** put(name, null) leaves the key out; it reads back as null. */
		private static String string(JSONObject o, String name) throws JSONException {
			return o.isNull(name) ? null : o.getString(name);
		}

		private static void putArray(JSONObject o, String name, String[] values) throws JSONException {
			if (values != null) {
				o.put(name, new JSONArray(Arrays.asList(values)));
			}
		}

		private static String[] array(JSONObject o, String name) throws JSONException {
			if (o.isNull(name)) {
				return null;
			}
			JSONArray values = o.getJSONArray(name);
			String[] strings = new String[values.length()];
			for (int i = 0; i < strings.length; i++) {
				strings[i] = values.getString(i);
			}
			return strings;
		}
	}

	/**
	 * Builds a list from the four arrays, each "playlist" entry replaced by the entries of its M3U
	 * file: an asset in the list's folder or a remote file. The list keeps the given id, which is
	 * also its asset folder (see Builder.build). cancel() may come from another thread.
	 */
	public static class PlaylistExpander {
		public String description, imageUrl, category, author, link;
		public int count, currentIndex, position;
		public String[] titles, files, trackTypes;
		public ShuffleMode shuffleMode;
		public RepeatMode repeatMode;
		private final String id, title;
		private String[] descriptions;
		private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;
		private volatile HttpURLConnection connection;

		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/** Appends the entries to those already set; the earlier ones have no description. */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			this.descriptions = concat(new String[this.files == null ? 0 : this.files.length], descriptions);
			this.files = concat(this.files, files);
			this.titles = concat(this.titles, titles);
			this.trackTypes = concat(this.trackTypes, trackTypes);
			return this;
		}

		public boolean isRunning() {
			return state == PlaylistLoader.LoadState.LOADING;
		}

		public boolean isPending() {
			return state == PlaylistLoader.LoadState.PENDING;
		}

		public boolean isFinished() {
			return state == PlaylistLoader.LoadState.DONE;
		}

		public boolean isCancelled() {
			return state == PlaylistLoader.LoadState.CANCELLED;
		}

		/** Also breaks off a download in progress. */
		public void cancel() {
			state = PlaylistLoader.LoadState.CANCELLED;
			HttpURLConnection c = connection;
			if (c != null) {
				c.disconnect();
			}
		}

		/** Null when an M3U list can't be read, or when cancelled. */
		public Playlist build() {
			if (isCancelled()) {
				return null;
			}
			state = PlaylistLoader.LoadState.LOADING;
			List<AudioItem> items = new ArrayList<>();
			try {
				for (int i = 0; files != null && i < files.length && !isCancelled(); i++) {
					AudioItem.Type type = type(trackTypes[i]);
					if (type == AudioItem.Type.PLAYLIST) {
						readM3u(files[i], at(descriptions, i), items);
					} else {
						items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
					}
				}
			} catch (IOException e) {
				if (!isCancelled()) {
					state = PlaylistLoader.LoadState.FAILED;
				}
				return null;
			} catch (RuntimeException e) {
				// cancel() disconnecting from another thread may break the connection's own state
				if (!isCancelled()) {
					throw e;
				}
				return null;
			}
			if (isCancelled()) {
				return null;
			}
			Playlist p = new Playlist(items);
			p.id = id;
			p.folder = id;
			p.title = title;
			p.description = description;
			p.imageUrl = imageUrl;
			p.category = category;
			p.author = author;
			p.link = link;
			p.count = count;
			p.position = position;
			p.titles = titles;
			p.files = files;
			p.trackTypes = trackTypes;
			if (p.isValidIndex(currentIndex)) {
				p.currentIndex = currentIndex;
			}
			if (shuffleMode != null) {
				p.shuffleMode = shuffleMode;
			}
			if (repeatMode != null) {
				p.repeatMode = repeatMode;
			}
			state = PlaylistLoader.LoadState.DONE;
			return p;
		}

		/** "#EXTINF:seconds,title" names the next entry; other lines starting with # are skipped. */
		private void readM3u(String file, String description, List<AudioItem> items) throws IOException {
			InputStream in;
			HttpURLConnection c = null;
			if (isHttp(file)) {
				c = (HttpURLConnection) new URL(file).openConnection();
				c.setConnectTimeout(15000);
				c.setReadTimeout(15000);
				connection = c;
				int code = c.getResponseCode();
				if (code != HttpURLConnection.HTTP_OK) {
					c.disconnect();
					throw new IOException("HTTP " + code + " for " + file);
				}
				in = c.getInputStream();
			} else {
				in = appContext.getAssets().open(assetPath(id, file));
			}
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
				String line, entryTitle = null;
				while ((line = reader.readLine()) != null && !isCancelled()) {
					line = line.trim();
					if (line.startsWith("#EXTINF:")) {
						int comma = line.indexOf(',');
						entryTitle = comma < 0 ? null : line.substring(comma + 1).trim();
					} else if (!line.isEmpty() && !line.startsWith("#")) {
						// Entries of a remote list are relative to its url; those of an asset list
						// to the playlist's folder.
						String uri = c != null ? new URL(new URL(file), line).toString() : line;
						if (entryTitle == null || entryTitle.isEmpty()) {
							entryTitle = uri.substring(uri.lastIndexOf('/') + 1);
						}
						items.add(new AudioItem(uri, entryTitle, description,
								isHttp(uri) ? AudioItem.Type.URL : AudioItem.Type.ASSET));
						entryTitle = null;
					}
				}
			} finally {
				connection = null;
				if (c != null) {
					c.disconnect();
				}
			}
		}
	}
}
