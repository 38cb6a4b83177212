package com.mivorio.dev661033.app997082;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache index: one CacheItem per track key (its URL). It keeps at most `capacity` items,
 * dropping the least recently used one and deleting its file beyond that. The index is saved to
 * and loaded from a file in the app's files dir; the audio files sit in getDirectory() on external
 * storage. Screens' background tasks and the service's main thread both use it, hence synchronized.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final int FILE_VERSION = 1;

    public DeleteListener deleteListener;
    public AudioCacheStatusListener statusListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap() {
        this(AudioCacheService.getDefaultCacheSize(), null);
    }

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);
    }

    /** The cache folder. No Context is needed: the map is built before its service's onCreate. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getPath();
    }

    /** The path a key is downloaded to. The file is not created here. */
    public String getTempPath(String key) {
        String name = String.format("%08x_%s", key.hashCode(), URLUtil.guessFileName(key, null, null));
        return new File(getDirectory(), name).getPath();
    }

    public synchronized boolean containsItem(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean hasItemFlag(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getItemStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized void setItemFlag(String key, boolean flag) {
        obtain(key).cached = flag;
    }

    public synchronized void setItemStatus(String key, CacheItem.CacheState status) {
        CacheItem item = obtain(key);
        if (item.state != status) {
            item.state = status;
            if (statusListener != null)
                statusListener.onStatusChanged(key, status);
        }
    }

    public synchronized void setItemProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    public synchronized void setItemProgressStatus(String key, int progress, CacheItem.CacheState status) {
        obtain(key).progress = progress;
        setItemStatus(key, status);
    }

    /** Only the file name is kept; the file is always looked for in getDirectory(). */
    public synchronized void setItemPath(String key, String path) {
        obtain(key).fileName = new File(path).getName();
    }

    public synchronized String getItemFileName(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.fileName : "";
    }

    /**
     * The full path of an item's file, given its key or the file name stored in its CacheItem.
     * An item without a file, or an empty name, gives "".
     */
    public synchronized String getItemPath(String keyOrName) {
        CacheItem item = items.get(keyOrName);
        String name = item != null ? item.fileName : keyOrName;
        if (name == null || name.length() == 0)
            return "";
        return new File(getDirectory(), name).getPath();
    }

    /** Copies the other map's items in; where both have a key, the other's item wins. */
    public void mergeFrom(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> copies = new ArrayList<Map.Entry<String, CacheItem>>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
                copies.add(new java.util.AbstractMap.SimpleEntry<String, CacheItem>(entry.getKey(), copy(entry.getValue())));
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copies)
                put(entry.getKey(), entry.getValue());
        }
    }

    /** Reads the index file; a missing file throws FileNotFoundException. Stops when cancelled. */
    public void loadFromFile(Context context, String fileName, CacheTask task) throws IOException {
        InputStream in = context.openFileInput(fileName);
        try {
            DataInputStream data = new DataInputStream(in);
            if (data.readInt() != FILE_VERSION)
                throw new IOException("Unknown cache file version: " + fileName);
            int count = data.readInt();
            for (int i = 0; i < count && !(task != null && task.isCancelled()); i++) {
                String key = data.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = data.readUTF();
                item.cached = data.readBoolean();
                item.state = CacheItem.CacheState.valueOf(data.readUTF());
                item.progress = data.readInt();
                synchronized (this) {
                    put(key, item);
                }
            }
        }
        catch (IllegalArgumentException e) {
            throw new IOException("Damaged cache file: " + fileName, e);
        }
        finally {
            in.close();
        }
    }

    /** Writes the index file. A cancelled save leaves the old file untouched. */
    public void saveToFile(Context context, String fileName, CacheTask task) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        synchronized (this) {
            data.writeInt(FILE_VERSION);
            data.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                if (task != null && task.isCancelled())
                    return;
                CacheItem item = entry.getValue();
                data.writeUTF(entry.getKey());
                data.writeUTF(item.fileName);
                data.writeBoolean(item.cached);
                data.writeUTF(item.state.name());
                data.writeInt(item.progress);
            }
        }
        OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            bytes.writeTo(out);
        }
        finally {
            out.close();
        }
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            put(key, item);
        }
        return item;
    }

    /** Adds an item, then drops the least recently used ones beyond capacity with their files. */
    private void put(String key, CacheItem item) {
        items.put(key, item);
        Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
        while (items.size() > capacity && eldest.hasNext()) {
            Map.Entry<String, CacheItem> entry = eldest.next();
            eldest.remove();
            String name = entry.getValue().fileName;
            if (name.length() > 0) {
                File file = new File(getDirectory(), name);
                if (file.exists()) {
                    boolean deleted = file.delete();
                    if (deleteListener != null)
                        deleteListener.onFileDeleted(entry.getKey(), file.getPath(), deleted);
                }
            }
        }
    }

    private static CacheItem copy(CacheItem from) {
        CacheItem item = new CacheItem();
        item.state = from.state;
        item.cached = from.cached;
        item.fileName = from.fileName;
        item.progress = from.progress;
        return item;
    }
}
