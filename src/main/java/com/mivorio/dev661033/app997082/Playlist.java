package com.mivorio.dev661033.app997082;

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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A list of audio items with a current index, a play order (display order, or a shuffled order)
 * and the repeat and shuffle modes. Built from the resource arrays by {@link PlaylistBuilder},
 * kept in internal storage as JSON by {@link PlaylistLoader}.
 */
public class Playlist {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/** Why the current index moves on: a button press, or the end of the current track. */
	public enum AdvanceReason { MANUAL, COMPLETED }

	public enum PlaylistSource { AUTOMATIC }

	/** The owning activity's class name; same-playlist tests compare it. */
	public String id;
	/** Asset folder, such as "Audio554062/playlist_11". */
	public String folder;
	public String title;
	public String author;
	public String description;
	public String imageUrl;
	public String link;
	public PlaylistSource source;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/** The service's playback state for this list, which the screens save with their list position; never null. */
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items;
	/** Shuffled play order: order[k] is the index of the k-th item played when shuffling. */
	private int[] order;
	private int currentIndex = -1;

	private Playlist(List<AudioItem> items) {
		this.items = items;
		this.order = new int[items.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index) {
		return isValidIndex(index) ? items.get(index).uri : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).matches(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOf(String uri) {
		if (uri != null) {
			for (int i = 0; i < items.size(); i++) {
				if (uri.equals(items.get(i).uri)) {
					return i;
				}
			}
		}
		return -1;
	}

	/** Same playlist: the same id. */
	public boolean isSamePlaylist(Playlist other) {
		return other != null && (id == null ? other.id == null : id.equals(other.id));
	}

	/** The very object. */
	public boolean isEqualTo(Object other) {
		return this == other;
	}

	public boolean hasSameOrder(Playlist other) {
		return other == this || (other != null && Arrays.equals(order, other.order));
	}

	/** Draws a new play order. The current track stays current and comes first in the order. */
	public void shuffle() {
		List<Integer> list = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			if (i != currentIndex) {
				list.add(i);
			}
		}
		Collections.shuffle(list);
		if (isValidIndex(currentIndex)) {
			list.add(0, currentIndex);
		}
		for (int k = 0; k < order.length; k++) {
			order[k] = list.get(k);
		}
	}

	/** Position of the current track in the play order, -1 for none. */
	private int playPosition() {
		if (!isValidIndex(currentIndex)) {
			return -1;
		}
		if (shuffleMode != ShuffleMode.SHUFFLE) {
			return currentIndex;
		}
		for (int k = 0; k < order.length; k++) {
			if (order[k] == currentIndex) {
				return k;
			}
		}
		return -1;
	}

	private int indexAt(int position) {
		return (shuffleMode == ShuffleMode.SHUFFLE) ? order[position] : position;
	}

	/**
	 * Moves on in play order. A completed track replays with ONE_TRACK; past the last track
	 * ALL_TRACKS wraps to the first, a completed list ends (-1) and a manual move stays.
	 */
	public void next(AdvanceReason reason) {
		int n = items.size();
		if (n == 0) {
			currentIndex = -1;
			return;
		}
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return;
		}
		int position = playPosition() + 1;
		if (position >= n) {
			if (repeatMode == RepeatMode.ALL_TRACKS) {
				position = 0;
			} else if (reason == AdvanceReason.COMPLETED) {
				currentIndex = -1;
				return;
			} else {
				return;
			}
		}
		currentIndex = indexAt(position);
	}

	/** Moves back in play order; before the first track ALL_TRACKS wraps to the last. */
	public void previous() {
		int n = items.size();
		if (n == 0) {
			currentIndex = -1;
			return;
		}
		int position = playPosition();
		if (position < 0) {
			position = 0;
		} else if (position > 0) {
			position--;
		} else if (repeatMode == RepeatMode.ALL_TRACKS) {
			position = n - 1;
		}
		currentIndex = indexAt(position);
	}

	/** True when an entry of the arrays is an expandable playlist, which is loaded or expanded by the manager. */
	public static boolean isExpandable(Context context, int typesResId, int filesResId) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesResId);
		String[] files = res.getStringArray(filesResId);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.PLAYLIST) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds a playlist from the four parallel track arrays. Entries of type "playlist" are
	 * downloaded and replaced by their .pls/.m3u entries, so build() runs on a worker thread
	 * when there are any; cancel() stops it between entries.
	 */
	public static class PlaylistBuilder {
		public String id;
		public String folder;
		public String title;
		public String author;
		public String description;
		public String imageUrl;
		public String link;
		public PlaylistSource source;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		private final List<AudioItem> entries = new ArrayList<>();
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

		public PlaylistBuilder(Context context) {
			this.id = context.getClass().getName();
		}

		public PlaylistBuilder(String id, String title) {
			this.id = id;
			this.title = title;
		}

		public PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
			Resources res = context.getResources();
			return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
					res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
		}

		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			for (int i = 0; i < files.length; i++) {
				entries.add(new AudioItem(files[i], element(titles, i), element(descriptions, i),
						AudioItem.TrackType.parse(element(types, i))));
			}
			return this;
		}

		private static String element(String[] array, int i) {
			return (array != null && i < array.length) ? array[i] : null;
		}

		public void cancel() {
			state = PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isPending() {
			return state == PlaylistLoader.LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistLoader.LoaderState.RUNNING;
		}

		/** The playlist, or null when an expandable entry could not be read. */
		public Playlist build() {
			if (state == PlaylistLoader.LoaderState.PENDING) {
				state = PlaylistLoader.LoaderState.RUNNING;
			}
			List<AudioItem> items = new ArrayList<>();
			for (AudioItem entry : entries) {
				if (isCancelled()) {
					break;
				}
				if (entry.type == AudioItem.TrackType.PLAYLIST) {
					try {
						items.addAll(readEntries(entry));
					} catch (IOException e) {
						e.printStackTrace();
						if (!isCancelled()) {
							state = PlaylistLoader.LoaderState.FAILED;
						}
						return null;
					}
				} else {
					items.add(entry);
				}
			}
			if (state == PlaylistLoader.LoaderState.RUNNING) {
				state = PlaylistLoader.LoaderState.DONE;
			}
			Playlist playlist = new Playlist(items);
			playlist.id = id;
			playlist.folder = folder;
			playlist.title = title;
			playlist.author = author;
			playlist.description = description;
			playlist.imageUrl = imageUrl;
			playlist.link = link;
			playlist.source = source;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			return playlist;
		}

		/** Reads a .pls or .m3u playlist; its entries keep the entry's title and description when it names none. */
		private List<AudioItem> readEntries(AudioItem entry) throws IOException {
			HttpURLConnection connection = (HttpURLConnection) new URL(entry.uri).openConnection();
			List<AudioItem> result = new ArrayList<>();
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				List<String> lines = new ArrayList<>();
				String line;
				while ((line = reader.readLine()) != null && !isCancelled()) {
					lines.add(line.trim());
				}
				boolean pls = !lines.isEmpty() && lines.get(0).equalsIgnoreCase("[playlist]");
				if (pls) {
					parsePls(lines, entry, result);
				} else {
					parseM3u(lines, entry, result);
				}
			} finally {
				connection.disconnect();
			}
			return result;
		}

		/** A length of -1 (or none) marks a live stream, as in SHOUTcast's .pls files. */
		private static void parsePls(List<String> lines, AudioItem entry, List<AudioItem> result) {
			List<String[]> fields = new ArrayList<>();
			for (String line : lines) {
				int eq = line.indexOf('=');
				if (eq > 0) {
					fields.add(new String[] {line.substring(0, eq).trim().toLowerCase(), line.substring(eq + 1).trim()});
				}
			}
			for (String[] field : fields) {
				if (field[0].startsWith("file")) {
					String n = field[0].substring(4);
					String title = null;
					String length = null;
					for (String[] other : fields) {
						if (other[0].equals("title" + n)) {
							title = other[1];
						} else if (other[0].equals("length" + n)) {
							length = other[1];
						}
					}
					boolean live = length == null || length.startsWith("-");
					result.add(new AudioItem(field[1], (title == null || title.isEmpty()) ? entry.title : title, entry.description,
							live ? AudioItem.TrackType.STREAM : AudioItem.TrackType.FILE));
				}
			}
		}

		/** An #EXTINF duration of -1 marks a live stream; other entries are files. */
		private static void parseM3u(List<String> lines, AudioItem entry, List<AudioItem> result) {
			String title = null;
			boolean live = false;
			for (String line : lines) {
				if (line.startsWith("#EXTINF:")) {
					int comma = line.indexOf(',');
					String duration = (comma < 0) ? line.substring(8) : line.substring(8, comma);
					live = duration.trim().startsWith("-");
					title = (comma < 0) ? null : line.substring(comma + 1).trim();
				} else if (!line.isEmpty() && !line.startsWith("#")) {
					result.add(new AudioItem(line, (title == null || title.isEmpty()) ? entry.title : title, entry.description,
							live ? AudioItem.TrackType.STREAM : AudioItem.TrackType.FILE));
					title = null;
					live = false;
				}
			}
		}
	}

	/**
	 * Reads and writes a playlist as JSON in the app's internal storage. The same object loads
	 * (then getPlaylist) or saves the playlist it was made with; timestamp is the time it was saved.
	 */
	public static class PlaylistLoader {

		public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/** Written from the main thread to cancel. */
		public volatile LoaderState state = LoaderState.PENDING;
		/** When the file was saved, in ms. */
		public long timestamp;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		/** The file was read but its content is not a playlist. */
		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		/** The loaded playlist, or null when the load did not succeed. */
		public Playlist getPlaylist(Context context) {
			return (state == LoaderState.DONE) ? playlist : null;
		}

		public void load(Context context, String filename) throws IOException {
			if (!start()) {
				return;
			}
			String text;
			try (InputStream in = context.openFileInput(filename)) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) > 0 && !isCancelled()) {
					bytes.write(buffer, 0, n);
				}
				text = bytes.toString("UTF-8");
			} catch (IOException e) {
				finish(LoaderState.FAILED);
				throw e;
			}
			if (isCancelled()) {
				return;
			}
			try {
				JSONObject json = new JSONObject(text);
				long savedAt = json.getLong("timestamp");
				JSONArray array = json.getJSONArray("items");
				List<AudioItem> items = new ArrayList<>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject o = array.getJSONObject(i);
					AudioItem item = new AudioItem(string(o, "uri"), string(o, "title"), string(o, "description"),
							AudioItem.TrackType.parse(string(o, "type")));
					item.artist = string(o, "artist");
					item.album = string(o, "album");
					item.year = string(o, "year");
					items.add(item);
				}
				Playlist loaded = new Playlist(items);
				loaded.id = string(json, "id");
				loaded.folder = string(json, "folder");
				loaded.title = string(json, "title");
				loaded.author = string(json, "author");
				loaded.description = string(json, "description");
				loaded.imageUrl = string(json, "imageUrl");
				loaded.link = string(json, "link");
				String source = string(json, "source");
				loaded.source = (source == null) ? null : PlaylistSource.valueOf(source);
				loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				loaded.currentIndex = json.optInt("currentIndex", -1);
				if (loaded.shuffleMode == ShuffleMode.SHUFFLE) {
					loaded.shuffle();
				}
				playlist = loaded;
				timestamp = savedAt;
				finish(LoaderState.DONE);
			} catch (JSONException | IllegalArgumentException e) {
				finish(LoaderState.FAILED);
			}
		}

		public void save(Context context, String filename) throws IOException {
			if (!start()) {
				return;
			}
			try {
				long now = System.currentTimeMillis();
				JSONObject json = new JSONObject();
				JSONArray array = new JSONArray();
				for (AudioItem item : playlist.items) {
					JSONObject o = new JSONObject();
					o.put("uri", item.uri);
					o.put("title", item.title);
					o.put("description", item.description);
					o.put("type", item.type.name());
					o.put("artist", item.artist);
					o.put("album", item.album);
					o.put("year", item.year);
					array.put(o);
				}
				json.put("id", playlist.id);
				json.put("folder", playlist.folder);
				json.put("title", playlist.title);
				json.put("author", playlist.author);
				json.put("description", playlist.description);
				json.put("imageUrl", playlist.imageUrl);
				json.put("link", playlist.link);
				json.put("source", (playlist.source == null) ? null : playlist.source.name());
				json.put("shuffleMode", playlist.shuffleMode.name());
				json.put("repeatMode", playlist.repeatMode.name());
				json.put("currentIndex", playlist.currentIndex);
				json.put("timestamp", now);
				json.put("items", array);
				try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
					out.write(json.toString().getBytes("UTF-8"));
				}
				timestamp = now;
				finish(LoaderState.DONE);
			} catch (JSONException e) {
				finish(LoaderState.FAILED);
				throw new IOException(e);
			} catch (IOException e) {
				finish(LoaderState.FAILED);
				throw e;
			}
		}

		/** Moves PENDING to RUNNING; false when already cancelled. */
		private boolean start() {
			if (state == LoaderState.CANCELLED) {
				return false;
			}
			state = LoaderState.RUNNING;
			return true;
		}

		/** A cancel that came in meanwhile is kept. */
		private void finish(LoaderState end) {
			if (state != LoaderState.CANCELLED) {
				state = end;
			}
		}

		private static String string(JSONObject json, String name) {
			return json.isNull(name) ? null : json.optString(name, null);
		}
	}
}
