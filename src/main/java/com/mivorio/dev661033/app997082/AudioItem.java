package com.mivorio.dev661033.app997082;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Parcelable, because it is put into intents and saved instance state.
 */
public class AudioItem implements Parcelable {

	/** The track types of the R.array.*_track_types strings. */
	public enum TrackType {
		/** A file in assets/&lt;playlist folder&gt;/&lt;uri&gt;. */
		ASSET,
		/** A local path, or an http(s) URL of a downloadable file. */
		FILE,
		/** A live SHOUTcast stream URL. */
		STREAM,
		/** The URL of a .pls/.m3u playlist, expanded into its entries. */
		PLAYLIST;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		/** "asset", "file", "stream" or "playlist", in any case; anything else is a file. */
		public static TrackType parse(String name) {
			if (name != null) {
				for (TrackType type : values()) {
					if (type.name().equalsIgnoreCase(name.trim())) {
						return type;
					}
				}
			}
			return FILE;
		}
	}

	private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.FILE);

	/** Asset name relative to the playlist folder, local path or http(s) URL; also the cache key. */
	public String uri;
	public String title;
	public String description;
	public TrackType type;
	public String artist;
	public String album;
	public String year;

	AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/** The placeholder for "no item of this list"; it matches no item. */
	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/** The uri is an http(s) URL: it can be downloaded, cached and shared. */
	public boolean isRemote() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	/** The same track: same uri, title and type. */
	public boolean matches(AudioItem other) {
		return other != null && uri != null && uri.equals(other.uri)
				&& (title == null ? other.title == null : title.equals(other.title)) && type == other.type;
	}

	public static boolean same(AudioItem a, AudioItem b) {
		return a == b || (a != null && a.matches(b));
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
		out.writeString(type.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
