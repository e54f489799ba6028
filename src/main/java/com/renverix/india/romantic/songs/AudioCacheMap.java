package com.renverix.india.romantic.songs;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The download cache index: url to CacheItem. All access is synchronised, as the saver and the
 * updater read a map on their own threads while the screens change it. AudioCacheLoader,
 * AudioCacheSaver and AudioCacheUpdater read and write it with load and save.
 */
public class AudioCacheMap {
	public interface ItemCallback {
		void onFileDeleted(String url, String path, boolean success);
	}

	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	private static final int FILE_VERSION = 1;

	volatile StatusListener statusCallback;
	volatile ItemCallback cacheCallback;
	private final Map<String, CacheItem> items = new HashMap<>();

	public AudioCacheMap(ItemCallback cb) {
		cacheCallback = cb;
	}

	public synchronized boolean hasItem(String url) {
		return items.containsKey(url);
	}

	/** Callers hold the lock. */
	private CacheItem obtain(String url) {
		CacheItem item = items.get(url);
		if (item == null) {
			item = new CacheItem();
			items.put(url, item);
		}
		return item;
	}

	public void setStatus(String url, CacheItem.Status status) {
		boolean changed;
		synchronized (this) {
			changed = !items.containsKey(url);
			CacheItem item = obtain(url);
			changed |= item.status != status;
			item.status = status;
		}
		StatusListener listener = statusCallback;
		if (changed && listener != null) {
			listener.onItemStatusChanged(url, status);
		}
	}

	public synchronized void setSaved(String url, boolean saved) {
		obtain(url).saved = saved;
	}

	public synchronized void setProgress(String url, int percent) {
		obtain(url).progress = percent;
	}

	/** A file the item had before, other than the new one, is deleted and the deletion reported. */
	public void setPath(String url, String path) {
		String oldPath;
		String newPath;
		synchronized (this) {
			oldPath = getPath(url);
			obtain(url).fileName = new File(path).getName();
			newPath = getPath(url);
		}
		File oldFile = new File(oldPath);
		if (oldPath.length() > 0 && !oldPath.equals(newPath) && oldFile.exists()) {
			boolean success = oldFile.delete();
			ItemCallback callback = cacheCallback;
			if (callback != null) {
				callback.onFileDeleted(url, oldPath, success);
			}
		}
	}

	/** The file of a url, or a bare file name (CacheItem.fileName) resolved in the directory; "" when unknown. */
	public synchronized String getPath(String key) {
		CacheItem item = items.get(key);
		String fileName = (item != null ? item.fileName : key);
		if (fileName == null || fileName.length() == 0 || (item == null && fileName.contains("/"))) {
			return "";
		}
		return new File(getDirectory(), fileName).getPath();
	}

	public synchronized boolean isCached(String url) {
		CacheItem item = items.get(url);
		return item != null && item.saved;
	}

	public synchronized CacheItem getItem(String url) {
		CacheItem item = items.get(url);
		return (item != null ? item.copy() : CacheItem.empty());
	}

	public synchronized CacheItem.Status getStatus(String url) {
		CacheItem item = items.get(url);
		return (item != null ? item.status : CacheItem.Status.NONE);
	}

	public String getDirectory() {
		return new File(AndromoApplication.getContext().getCacheDir(), "audio").getPath();
	}

	/**
	 * A new path in the directory, named after the url's last segment (the download notification
	 * shows it), with a number added when a file or another item has that name.
	 */
	public synchronized String createPath(String url) {
		String name = url.replaceAll("[?#].*$", "").replaceAll(".*/", "").replaceAll("[^A-Za-z0-9._-]", "_");
		if (name.length() == 0 || name.startsWith(".")) {
			name = "audio" + name;
		}
		int dot = name.lastIndexOf('.');
		String base = (dot > 0 ? name.substring(0, dot) : name);
		String extension = (dot > 0 ? name.substring(dot) : "");
		File file = new File(getDirectory(), name);
		for (int i = 1; file.exists() || isFileNameUsed(file.getName()); i++) {
			file = new File(getDirectory(), base + "-" + i + extension);
		}
		return file.getPath();
	}

	private boolean isFileNameUsed(String fileName) {
		for (CacheItem item : items.values()) {
			if (fileName.equals(item.fileName)) {
				return true;
			}
		}
		return false;
	}

	/** The other map's entries are copied in and win over this map's. */
	public void mergeFrom(AudioCacheMap other) {
		Map<String, CacheItem> copies = other.snapshot();
		synchronized (this) {
			items.putAll(copies);
		}
	}

	private synchronized Map<String, CacheItem> snapshot() {
		Map<String, CacheItem> copies = new HashMap<>();
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			copies.put(entry.getKey(), entry.getValue().copy());
		}
		return copies;
	}

	/** Reads an index file from the app's files directory; FileNotFoundException when there is none. */
	static AudioCacheMap load(Context context, String fileName) throws IOException {
		AudioCacheMap map = new AudioCacheMap(null);
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
			if (in.readInt() != FILE_VERSION) {
				throw new IOException("Unknown cache file version: " + fileName);
			}
			for (int count = in.readInt(); count > 0; count--) {
				String url = in.readUTF();
				CacheItem item = new CacheItem();
				item.status = CacheItem.Status.valueOf(in.readUTF());
				item.saved = in.readBoolean();
				item.fileName = in.readUTF();
				item.progress = in.readInt();
				map.items.put(url, item);
			}
		}
		return map;
	}

	/** Writes a snapshot to a temporary file that then replaces the index file, so a load never reads half a file. */
	void save(Context context, String fileName) throws IOException {
		Map<String, CacheItem> copies = snapshot();
		File temp = File.createTempFile(fileName, ".tmp", context.getFilesDir());
		try {
			try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)))) {
				out.writeInt(FILE_VERSION);
				out.writeInt(copies.size());
				for (Map.Entry<String, CacheItem> entry : copies.entrySet()) {
					CacheItem item = entry.getValue();
					out.writeUTF(entry.getKey());
					out.writeUTF(item.status.name());
					out.writeBoolean(item.saved);
					out.writeUTF(item.fileName);
					out.writeInt(item.progress);
				}
			}
			if (!temp.renameTo(context.getFileStreamPath(fileName))) {
				throw new IOException("Cannot replace " + fileName);
			}
		} finally {
			temp.delete();
		}
	}
}
