package com.renverix.india.romantic.songs;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Parcelable only: were it also Serializable, Intent.putExtra(String,
 * AudioItem) would be ambiguous.
 */
public class AudioItem implements Parcelable {
	private static final AudioItem EMPTY = new AudioItem(null, "", "", Type.ASSET);

	/** The values of the *_track_types arrays, in upper case. */
	public enum Type {
		ASSET, URL, STREAM, PLAYLIST;

		public boolean isLiveStream() {
			return this == STREAM;
		}
	}

	public String uri, title, description, artist, album, year;
	public Type type;

	public AudioItem(String uri, String title, String description, Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/** Not a live stream: a remote file that can be downloaded. */
	public boolean isCacheable() {
		return type == Type.URL;
	}

	/** Has a uri that can be shared, one not inside the app's assets. */
	public boolean isRemote() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	/** The uri is relative to the playlist's folder in the assets. */
	public boolean isAsset() {
		return type == Type.ASSET;
	}

	/** The same track, as a reloaded playlist holds it: same uri and type. */
	public boolean matches(AudioItem o) {
		return o != null && uri != null && uri.equals(o.uri) && type == o.type;
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		return a == b || (a != null && a.matches(b));
	}

	/** Has no uri, so it matches no item. */
	public static AudioItem empty() {
		return EMPTY;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.type = Type.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
