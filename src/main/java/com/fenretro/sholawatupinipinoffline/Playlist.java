package com.fenretro.sholawatupinipinoffline;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks with its current track, repeat and shuffle modes. The play order is
 * the item order in SEQUENTIAL mode and a random order (made by shuffle) in SHUFFLE mode.
 */
public class Playlist extends PlaylistInfo {

	/** Who moved the playlist on: the user, or the end of the track that was playing. */
	public enum AdvanceReason { MANUAL, TRACK_ENDED }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum PlaylistSource { AUTOMATIC }

	/**
	 * One generator shared by all playlists.
	 */
	private static final Random random = new Random();

	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items;
	private int currentIndex;
	/** Item indexes in shuffled play order. */
	private int[] order;

	private Playlist(String id, String folder, List<AudioItem> items) {
		super(id, folder);
		this.items = items;
		// Set before shuffle, so the first order starts with track 0; an empty list keeps -1 and
		// an empty order.
		currentIndex = items.isEmpty() ? -1 : 0;
		shuffle();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public boolean isCurrentIndex(int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (AudioItem.areSame(items.get(i), item))
				return i;
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (TextUtils.equals(items.get(i).uri, uri))
				return i;
		}
		return -1;
	}

	public String getItemUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	/**
	 * Moves to the next track of the play order. A MANUAL move always moves on and wraps at the
	 * end. At TRACK_ENDED, ONE_TRACK stays on the track, ALL_TRACKS wraps, and OFF stops at the end.
	 * @return true when there is a track to play, false when the playlist stops (or is empty)
	 */
	public boolean advance(AdvanceReason reason) {
		// A current index outside the list, such as -1, moves to the first track of the play order
		// and counts as a track to play.
		final int count = items.size();
		if (count == 0)
			return false;
		if (!isValidIndex(currentIndex)) {
			currentIndex = indexAt(0);
			return true;
		}
		if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK)
			return true;
		// In SHUFFLE with order [2, 0, 1] and current track 0: position 1 becomes 2, and track 1
		// is next.
		int position = positionOf(currentIndex) + 1;
		if (position == count) {
			// Returning false leaves currentIndex on the last track.
			if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.OFF)
				return false;
			position = 0;
		}
		currentIndex = indexAt(position);
		return true;
	}

	/** Moves to the previous track of the play order, wrapping from the first to the last. */
	public void previous() {
		final int count = items.size();
		if (count == 0)
			return;
		if (!isValidIndex(currentIndex)) {
			currentIndex = indexAt(0);
			return;
		}
		// From the first position this gives -1, which wraps to count - 1, the last track.
		int position = positionOf(currentIndex) - 1;
		if (position < 0)
			position = count - 1;
		currentIndex = indexAt(position);
	}

	/** Makes a new random play order that starts with the current track. */
	public void shuffle() {
		final int count = items.size();
		int[] newOrder = new int[count];
		for (int i = 0; i < count; i++)
			newOrder[i] = i;
		// Fisher-Yates shuffle; every order is equally likely.
		for (int i = count - 1; i > 0; i--) {
			int j = random.nextInt(i + 1);
			int swap = newOrder[i];
			newOrder[i] = newOrder[j];
			newOrder[j] = swap;
		}
		// The current track is swapped to the front: [3, 1, 0, 2] with current 0 becomes [0, 1, 3,
		// 2]. With -1 nothing moves.
		for (int i = 1; i < count; i++) {
			if (newOrder[i] == currentIndex) {
				newOrder[i] = newOrder[0];
				newOrder[0] = currentIndex;
			}
		}
		order = newOrder;
	}

	private int positionOf(int index) {
		// Outside SHUFFLE, positions and indexes are the same, and order is not read.
		if (shuffleMode != ShuffleMode.SHUFFLE)
			return index;
		for (int position = 0; position < order.length; position++) {
			if (order[position] == index)
				return position;
		}
		return -1;
	}

	private int indexAt(int position) {
		return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
	}

	/** The same playlist: the same id. */
	public boolean isSameAs(Playlist other) {
		return other != null && TextUtils.equals(id, other.id);
	}

	/** The same playlist with the same items in the same order, so an index means the same track. */
	public boolean matches(Playlist other) {
		return isSameAs(other) && hasSameItems(other);
	}

	/** The same items in the same order and the same shuffled play order. */
	public boolean hasSameOrder(Playlist other) {
		// Also compares the shuffled orders, even in SEQUENTIAL mode, where order is unused.
		return other != null && hasSameItems(other) && Arrays.equals(order, other.order);
	}

	private boolean hasSameItems(Playlist other) {
		if (other.items.size() != items.size())
			return false;
		for (int i = 0; i < items.size(); i++) {
			if (!AudioItem.areSame(items.get(i), other.items.get(i)))
				return false;
		}
		return true;
	}

	/**
	 * Called by the screens before they compare their playlist with the service's. The comparisons
	 * read only the two playlists, so there is nothing to prepare.
	 */
	public static void beginSync() {
	}

	/** True when any track named in the files array has a type other than "asset". */
	public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
		final Resources res = context.getResources();
		final String[] types = res.getStringArray(typesArrayId);
		final String[] files = res.getStringArray(filesArrayId);
		// types is indexed by the files' index, so it must be at least as long as files.
		for (int i = 0; i < files.length; i++) {
			if (AudioItem.Type.fromString(types[i]) != AudioItem.Type.ASSET)
				return true;
		}
		return false;
	}

	/** Builds a playlist from a screen's four string arrays (files, titles, descriptions, types). */
	public static class PlaylistExpander extends PlaylistInfo {
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * volatile because cancel and the state checks can run on another thread than expand.
		 */
		private volatile PlaylistFile.LoaderState state = PlaylistFile.LoaderState.PENDING;
		private volatile boolean cancelled;

		public PlaylistExpander(Context context) {
			// The calling screen's class name becomes the playlist id.
			this(context.getClass().getName(), null);
		}

		public PlaylistExpander(String id, String folder) {
			super(id, folder);
		}

		public PlaylistExpander fromResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
			final Resources res = context.getResources();
			return expand(res.getStringArray(filesId), res.getStringArray(titlesId),
					res.getStringArray(descriptionsId), res.getStringArray(typesId));
		}

		/** Appends one track per file; stops early when cancelled. */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			state = PlaylistFile.LoaderState.RUNNING;
			// A cancelled expand keeps the items already added and still ends in DONE; isPending
			// and isRunning report false once cancelled.
			for (int i = 0; i < files.length && !cancelled; i++)
				items.add(new AudioItem(titles[i], descriptions[i], files[i], AudioItem.Type.fromString(types[i])));
			state = PlaylistFile.LoaderState.DONE;
			return this;
		}

		public Playlist build() {
			// The items are copied, so a later expand does not change a playlist already built.
			final Playlist playlist = new Playlist(id, folder, new ArrayList<AudioItem>(items));
			playlist.copyInfo(this);
			return playlist;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		/** Created, expand not started yet. */
		public boolean isPending() {
			return !cancelled && state == PlaylistFile.LoaderState.PENDING;
		}

		/** Inside expand. */
		public boolean isRunning() {
			return !cancelled && state == PlaylistFile.LoaderState.RUNNING;
		}
	}

	/**
	 * A playlist saved as JSON in the app's files folder, with the time it was saved. A load is
	 * open (file and timestamp) then readPlaylist; a save writes the whole file at once.
	 */
	public static class PlaylistFile {
		public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		public volatile LoaderState state = LoaderState.PENDING;
		/** When the file was saved, in System.currentTimeMillis() time. */
		public long timestamp;

		private Playlist playlist;
		private JSONObject json;

		public PlaylistFile() {
		}

		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the file and its timestamp. A missing file throws FileNotFoundException; a file
		 * that is not a saved playlist leaves the state FAILED and throws an IOException. Does
		 * nothing once cancelled.
		 */
		public void open(Context context, String fileName) throws IOException {
			if (state == LoaderState.CANCELLED)
				return;
			state = LoaderState.RUNNING;
			try {
				// The whole file is collected before decoding, so a UTF-8 character split between
				// two reads decodes correctly.
				final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				final InputStream in = context.openFileInput(fileName);
				try {
					final byte[] buffer = new byte[8192];
					int count;
					// Cancellation is checked between reads; a cancelled read returns without
					// parsing and leaves the state CANCELLED.
					while ((count = in.read(buffer)) != -1 && state != LoaderState.CANCELLED)
						bytes.write(buffer, 0, count);
				} finally {
					in.close();
				}
				if (state == LoaderState.CANCELLED)
					return;
				json = new JSONObject(bytes.toString("UTF-8"));
				timestamp = json.getLong("timestamp");
				finish(LoaderState.DONE);
			} catch (JSONException e) {
				finish(LoaderState.FAILED);
				throw new IOException(fileName + " is not a saved playlist", e);
			} catch (IOException e) {
				finish(LoaderState.FAILED);
				throw e;
			}
		}

		/** The playlist of the opened file. */
		public Playlist readPlaylist(Context context) throws IOException {
			try {
				final JSONArray itemsJson = json.getJSONArray("items");
				final List<AudioItem> items = new ArrayList<AudioItem>();
				for (int i = 0; i < itemsJson.length(); i++) {
					final JSONObject itemJson = itemsJson.getJSONObject(i);
					final AudioItem item = new AudioItem(getString(itemJson, "title"), getString(itemJson, "description"),
							getString(itemJson, "uri"), AudioItem.Type.valueOf(itemJson.getString("type")));
					item.album = getString(itemJson, "album");
					item.artist = getString(itemJson, "artist");
					item.year = getString(itemJson, "year");
					item.season = getString(itemJson, "season");
					item.episode = getString(itemJson, "episode");
					items.add(item);
				}
				// The constructor builds a fresh order; currentIndex and order are then replaced
				// by the saved values.
				final Playlist result = new Playlist(getString(json, "id"), getString(json, "folder"), items);
				result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				result.source = PlaylistSource.valueOf(json.getString("source"));
				result.description = getString(json, "description");
				result.creator = getString(json, "creator");
				result.image = getString(json, "image");
				result.location = getString(json, "location");
				result.genre = getString(json, "genre");
				result.flags = getString(json, "flags");
				result.options = getString(json, "options");
				result.extras = getString(json, "extras");
				result.mode = getString(json, "mode");
				result.mediaType = getString(json, "mediaType");
				result.album = getString(json, "album");
				result.year = getString(json, "year");
				result.currentIndex = json.getInt("currentIndex");
				final JSONArray orderJson = json.getJSONArray("order");
				// The order length comes from the item count; a saved order with fewer entries
				// throws JSONException, which is reported as an IOException.
				for (int i = 0; i < result.order.length; i++)
					result.order[i] = orderJson.getInt(i);
				return result;
			} catch (JSONException | IllegalArgumentException e) {
				throw new IOException("Not a saved playlist", e);
			}
		}

		/** Writes the playlist with the current time as its timestamp. */
		public void save(Context context, String fileName) throws IOException {
			state = LoaderState.RUNNING;
			try {
				// Set before writing, so the field equals the value stored in the file.
				timestamp = System.currentTimeMillis();
				final JSONObject out = new JSONObject();
				out.put("timestamp", timestamp);
				out.put("id", playlist.id);
				out.put("folder", playlist.folder);
				out.put("repeatMode", playlist.repeatMode.name());
				out.put("shuffleMode", playlist.shuffleMode.name());
				out.put("source", playlist.source.name());
				out.put("description", playlist.description);
				out.put("creator", playlist.creator);
				out.put("image", playlist.image);
				out.put("location", playlist.location);
				out.put("genre", playlist.genre);
				out.put("flags", playlist.flags);
				out.put("options", playlist.options);
				out.put("extras", playlist.extras);
				out.put("mode", playlist.mode);
				out.put("mediaType", playlist.mediaType);
				out.put("album", playlist.album);
				out.put("year", playlist.year);
				out.put("currentIndex", playlist.currentIndex);
				final JSONArray orderJson = new JSONArray();
				for (int index : playlist.order)
					orderJson.put(index);
				out.put("order", orderJson);
				final JSONArray itemsJson = new JSONArray();
				for (AudioItem item : playlist.items) {
					final JSONObject itemJson = new JSONObject();
					itemJson.put("title", item.title);
					itemJson.put("description", item.description);
					itemJson.put("uri", item.uri);
					itemJson.put("type", item.type.name());
					itemJson.put("album", item.album);
					itemJson.put("artist", item.artist);
					itemJson.put("year", item.year);
					itemJson.put("season", item.season);
					itemJson.put("episode", item.episode);
					itemsJson.put(itemJson);
				}
				out.put("items", itemsJson);
				// MODE_PRIVATE replaces an existing file of that name.
				final OutputStream file = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				try {
					file.write(out.toString().getBytes("UTF-8"));
				} finally {
					file.close();
				}
				finish(LoaderState.DONE);
			} catch (JSONException e) {
				finish(LoaderState.FAILED);
				throw new IOException(e);
			} catch (IOException e) {
				finish(LoaderState.FAILED);
				throw e;
			}
		}

		private void finish(LoaderState end) {
			// A cancelled load or save keeps CANCELLED; no result overwrites it.
			if (state != LoaderState.CANCELLED)
				state = end;
		}

		/** A null value is left out of the JSON, so a missing key reads back as null. */
		private static String getString(JSONObject object, String key) throws JSONException {
			return object.isNull(key) ? null : object.getString(key);
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		/** Reading or writing. */
		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}
	}
}
