package com.fenraRex;

import android.net.Uri;
import android.os.Environment;

import com.fenraRex.CacheItem.CacheStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The cache entries of audio tracks, keyed by track uri, in the order they were added. It holds at
 * most maxSize entries: adding one more drops the oldest, deletes its file and reports that
 * through deleteCallback. Every status change is passed to statusListener. The methods may be
 * called from worker threads.
 */
public class AudioCacheMap {

    /**
     * Told when the file of a dropped entry has been deleted, or could not be.
     */
    public interface DeleteCallback {
        void onDeleted(String key, String path, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    DeleteCallback deleteCallback;
    StatusListener statusListener;

    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int maxSize, DeleteCallback deleteCallback) {
        this.maxSize = maxSize;
        this.deleteCallback = deleteCallback;
    }

    public synchronized boolean isTracked(String key) {
        return this.items.containsKey(key);
    }

    /**
     * True when the entry's downloaded file is kept (pinned).
     */
    public synchronized boolean isCached(String key) {
        CacheItem item = this.items.get(key);
        return (item != null) && item.pinned;
    }

    /**
     * The entry itself, or an empty item when the key is not tracked.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = this.items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized CacheStatus getStatus(String key) {
        CacheItem item = this.items.get(key);
        return (item != null) ? item.status : CacheStatus.NONE;
    }

    /**
     * Adds the entry if needed; a changed status is passed to the status listener.
     */
    public void setStatus(String key, CacheStatus status) {
        boolean changed;
        List<Map.Entry<String, CacheItem>> dropped = new ArrayList<>();
        synchronized (this) {
            CacheItem item = this.obtain(key, dropped);
            changed = (item.status != status);
            item.status = status;
        }
        this.deleteFiles(dropped);
        StatusListener listener = this.statusListener;
        if (changed && (listener != null)) {
            listener.onStatusChanged(key, status);
        }
    }

    public void setPinned(String key, boolean pinned) {
        List<Map.Entry<String, CacheItem>> dropped = new ArrayList<>();
        synchronized (this) {
            this.obtain(key, dropped).pinned = pinned;
        }
        this.deleteFiles(dropped);
    }

    /**
     * Sets the saved playback position of a tracked entry.
     */
    public synchronized void setProgress(String key, int progress) {
        CacheItem item = this.items.get(key);
        if (item != null) {
            item.progress = progress;
        }
    }

    public void setProgressStatus(String key, int progress, CacheStatus status) {
        List<Map.Entry<String, CacheItem>> dropped = new ArrayList<>();
        synchronized (this) {
            this.obtain(key, dropped).progress = progress;
        }
        this.deleteFiles(dropped);
        this.setStatus(key, status);
    }

    /**
     * Where the cached files go: a folder of the app on external storage.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.fenraRex/cache/audio").getAbsolutePath();
    }

    /**
     * A new, unique file name for the key, keeping the extension of the uri's last segment.
     */
    public String createFileName(String key) {
        String extension = "";
        String segment = Uri.parse(key).getLastPathSegment();
        if (segment != null) {
            int dot = segment.lastIndexOf('.');
            if ((dot >= 0) && segment.substring(dot).matches("\\.[A-Za-z0-9]{1,5}")) {
                extension = segment.substring(dot);
            }
        }
        return UUID.randomUUID().toString() + extension;
    }

    public void setFileName(String key, String fileName) {
        List<Map.Entry<String, CacheItem>> dropped = new ArrayList<>();
        synchronized (this) {
            this.obtain(key, dropped).fileName = fileName;
        }
        this.deleteFiles(dropped);
    }

    /**
     * The entry's file name, or "" when there is none.
     */
    public synchronized String getFileName(String key) {
        CacheItem item = this.items.get(key);
        return ((item != null) && (item.fileName != null)) ? item.fileName : "";
    }

    /**
     * The full path of the entry's file. A name that is not a tracked key is taken as a file name
     * itself, so an entry's file name resolves as well. "" when there is no file name.
     */
    public String getFilePath(String keyOrFileName) {
        String name;
        synchronized (this) {
            CacheItem item = this.items.get(keyOrFileName);
            name = (item != null) ? item.fileName : keyOrFileName;
        }
        if ((name == null) || (name.length() == 0)) {
            return "";
        }
        File file = new File(name);
        if (!file.isAbsolute()) {
            file = new File(this.getDirectory(), name);
        }
        return file.getPath();
    }

    /**
     * Folds the other map's entries into this one. An entry of the other map replaces this map's
     * entry for the key, except that this map's file name and pin are kept when the other entry
     * has no file name.
     */
    public void merge(AudioCacheMap other) {
        if ((other == null) || (other == this)) {
            return;
        }
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                entries.add(new AbstractMap.SimpleEntry<>(entry.getKey(),
                        copy(entry.getValue())));
            }
        }
        List<Map.Entry<String, CacheItem>> dropped = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                CacheItem theirs = entry.getValue();
                CacheItem mine = this.items.get(entry.getKey());
                if ((mine != null) && ((theirs.fileName == null) || theirs.fileName.isEmpty())) {
                    theirs.fileName = mine.fileName;
                    theirs.pinned = mine.pinned;
                }
                this.items.put(entry.getKey(), theirs);
            }
            this.trim(null, dropped);
        }
        this.deleteFiles(dropped);
    }

    /**
     * The entries as JSON, for saving.
     */
    synchronized String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject object = new JSONObject();
            object.put("key", entry.getKey());
            object.put("status", item.status.name());
            object.put("pinned", item.pinned);
            if (item.fileName != null) {
                object.put("fileName", item.fileName);
            }
            object.put("progress", item.progress);
            array.put(object);
        }
        return new JSONObject().put("items", array).toString();
    }

    /**
     * A map of the default size read from toJson's form, with no callbacks set.
     */
    static AudioCacheMap fromJson(String json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        JSONArray array = new JSONObject(json).getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.status = CacheStatus.valueOf(object.getString("status"));
            item.pinned = object.getBoolean("pinned");
            item.fileName = object.optString("fileName", null);
            item.progress = object.getInt("progress");
            map.items.put(object.getString("key"), item);
        }
        return map;
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem result = new CacheItem();
        result.status = item.status;
        result.pinned = item.pinned;
        result.fileName = item.fileName;
        result.progress = item.progress;
        return result;
    }

    /**
     * The key's entry, added when missing; entries dropped to keep the size go to dropped.
     */
    private CacheItem obtain(String key, List<Map.Entry<String, CacheItem>> dropped) {
        CacheItem item = this.items.get(key);
        if (item == null) {
            item = new CacheItem();
            this.items.put(key, item);
            this.trim(key, dropped);
        }
        return item;
    }

    private void trim(String keep, List<Map.Entry<String, CacheItem>> dropped) {
        Iterator<Map.Entry<String, CacheItem>> iterator = this.items.entrySet().iterator();
        while ((this.items.size() > this.maxSize) && iterator.hasNext()) {
            Map.Entry<String, CacheItem> entry = iterator.next();
            if ((keep == null) || !keep.equals(entry.getKey())) {
                iterator.remove();
                dropped.add(entry);
            }
        }
    }

    /**
     * Deletes the files of dropped entries and reports each through deleteCallback.
     */
    private void deleteFiles(List<Map.Entry<String, CacheItem>> dropped) {
        for (Map.Entry<String, CacheItem> entry : dropped) {
            String fileName = entry.getValue().fileName;
            if ((fileName != null) && (fileName.length() > 0)) {
                String path = this.getFilePath(fileName);
                File file = new File(path);
                if (file.exists()) {
                    boolean deleted = file.delete();
                    DeleteCallback callback = this.deleteCallback;
                    if (callback != null) {
                        callback.onDeleted(entry.getKey(), path, deleted);
                    }
                }
            }
        }
    }
}
