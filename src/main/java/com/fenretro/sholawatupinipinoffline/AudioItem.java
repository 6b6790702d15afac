package com.fenretro.sholawatupinipinoffline;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. The uri is the asset file name inside the playlist's folder for an
 * asset, or an http(s) address for a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

	/** The kind of track; its names are the values of the AudioNNNNNN_track_types arrays. */
	public enum Type {
		ASSET, REMOTE, STREAM;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		/** "asset", "remote" or "stream". */
		static Type fromString(String name) {
			// Locale.US keeps the uppercasing independent of the device language. An unknown name
			// throws IllegalArgumentException.
			return valueOf(name.toUpperCase(Locale.US));
		}
	}

	public String title;
	public String description;
	public String uri;
	public String album;
	public String artist;
	public String year;
	public String season;
	public String episode;
	public Type type;

	AudioItem(String title, String description, String uri, Type type) {
		this.title = title;
		this.description = description;
		this.uri = uri;
		this.type = type;
		// The tags start as empty strings rather than null.
		album = "";
		artist = "";
		year = "";
		season = "";
		episode = "";
	}

	/** An item that stands for "no track". */
	public static AudioItem empty() {
		return new AudioItem("", "", "", Type.ASSET);
	}

	/** True when both are the same track: the same object, or equal uri, title, description and type. */
	public static boolean areSame(AudioItem a, AudioItem b) {
		if (a == b)
			return true;
		if (a == null || b == null)
			return false;
		// Album, artist, year, season and episode are not compared.
		return TextUtils.equals(a.uri, b.uri) && TextUtils.equals(a.title, b.title)
				&& TextUtils.equals(a.description, b.description) && a.type == b.type;
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	public boolean isRemote() {
		// Every type but ASSET counts as remote, STREAM included.
		return !isAsset();
	}

	/** A remote file that is not a live stream can be downloaded into the audio cache. */
	public boolean isCacheable() {
		// Only REMOTE qualifies.
		return isRemote() && !type.isLiveStream();
	}

	public boolean hasShareableUrl() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The write order must match the read order in createFromParcel.
		out.writeString(title);
		out.writeString(description);
		out.writeString(uri);
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
		out.writeString(season);
		out.writeString(episode);
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// The type is read last, so it stays null until the end. The blank tags set by the
			// constructor are overwritten below.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			item.season = in.readString();
			item.episode = in.readString();
			// The type is stored by name; a name unknown to Type makes valueOf throw.
			item.type = Type.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
