package com.mivorio.dev5592.app255971;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache entries of one cache file, by episode URI. The map holds at most capacity entries;
 * adding one more evicts the entry used longest ago and deletes its downloaded file, which is
 * reported to the DeleteListener. Every status change is reported to the StatusListener. All
 * methods are synchronized, because the saver and updater services read maps on their worker
 * threads.
 */
public class AudioCacheMap {

    /** Told the outcome of deleting the file of an evicted entry. */
    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean result);
    }

    /** A shared map that stands for "no map yet"; never add to it. */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    public AudioCacheController.StatusListener statusListener;
    public DeleteListener deleteListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        // Access order: every lookup moves the entry to the young end.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() > AudioCacheMap.this.capacity) {
                    evict(eldest.getKey(), eldest.getValue());
                    return true;
                }
                return false;
            }
        };
    }

    private void evict(String key, CacheItem item) {
        if (item.path.length() == 0) {
            return;
        }
        new File(item.path + HttpHelper.TEMP_SUFFIX).delete();
        File file = new File(item.path);
        if (file.exists()) {
            boolean result = file.delete();
            if (deleteListener != null) {
                deleteListener.onDeleteResult(key, item.path, result);
            }
        }
    }

    /** The entry of the URI, made with its cache path when there is none; null for no URI. */
    private CacheItem obtain(String uri) {
        if (uri == null || uri.length() == 0) {
            return null;
        }
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem(getFilePath(uri));
            item.tempPath = item.path + HttpHelper.TEMP_SUFFIX;
            item.timestamp = System.currentTimeMillis();
            items.put(uri, item);
        }
        return item;
    }

    public synchronized int getProgress(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.progress : -1;
    }

    public synchronized void setProgress(String uri, int progress) {
        CacheItem item = obtain(uri);
        if (item != null) {
            item.progress = progress;
            item.timestamp = System.currentTimeMillis();
        }
    }

    public void setItemStatusWithProgress(String uri, int progress, CacheItem.CacheState state) {
        setProgress(uri, progress);
        setStatus(uri, state);
    }

    public synchronized CacheItem.CacheState getStatus(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /** Sets the state; the StatusListener hears of it only when the state changes. */
    public void setStatus(String uri, CacheItem.CacheState state) {
        boolean changed = false;
        synchronized (this) {
            CacheItem item = obtain(uri);
            if (item != null && item.state != state) {
                item.state = state;
                item.timestamp = System.currentTimeMillis();
                changed = true;
            }
        }
        AudioCacheController.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.setStatus(uri, state);
        }
    }

    public String getCacheDirectory() {
        return StorageUtils.getCacheDirectory().getPath();
    }

    /** Marks the URI's downloaded file as kept in the cache, or no longer kept. */
    public synchronized void setPersistent(String uri, boolean persistent) {
        CacheItem item = obtain(uri);
        if (item != null && item.persistent != persistent) {
            item.persistent = persistent;
            item.timestamp = System.currentTimeMillis();
        }
    }

    /**
     * Adds the other map's entries. Where both maps hold a URI, the entry changed last wins, and
     * on equal times the other map's entry (it holds the changes made while this one loaded).
     */
    public void merge(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                CacheItem mine = items.get(entry.getKey());
                if (mine == null || entry.getValue().timestamp >= mine.timestamp) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /** True while the URI's downloaded file is kept in the cache. */
    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.persistent && item.path.length() > 0;
    }

    public synchronized boolean isTracked(String uri) {
        return uri != null && items.containsKey(uri);
    }

    /**
     * The file of the URI in the cache directory. A key that already names a file in the cache
     * directory is its own path (the list screen checks stored paths this way).
     */
    public synchronized String getFilePath(String uri) {
        if (uri == null || uri.length() == 0) {
            return "";
        }
        CacheItem item = items.get(uri);
        if (item != null && item.path.length() > 0) {
            return item.path;
        }
        File directory = StorageUtils.getCacheDirectory();
        if (uri.startsWith(directory.getPath() + File.separator)) {
            return uri;
        }
        // The hash keeps apart episodes whose URLs end in the same file name.
        String name = uri;
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(directory, Integer.toHexString(uri.hashCode()) + "_" + name).getPath();
    }

    /** Where the URI's download is written until it is complete. */
    public String getTempFilePath(String uri) {
        return getFilePath(uri) + HttpHelper.TEMP_SUFFIX;
    }

    public synchronized void setTempPath(String uri, String tempPath) {
        CacheItem item = obtain(uri);
        if (item != null) {
            item.tempPath = tempPath;
        }
    }

    /** The partial file recorded for the URI's download, "" for a URI not tracked. */
    public synchronized String getAlternatePath(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.tempPath : "";
    }

    /** The live entry of the URI, or CacheItem.empty() for a URI not tracked. */
    public synchronized CacheItem getCacheItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    /** The entries as JSON, the one used longest ago first, as the cache files hold them. */
    public synchronized String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject object = new JSONObject();
            object.put("uri", entry.getKey());
            object.put("path", item.path);
            object.put("tempPath", item.tempPath);
            object.put("state", item.state.name());
            object.put("persistent", item.persistent);
            object.put("progress", item.progress);
            object.put("timestamp", item.timestamp);
            array.put(object);
        }
        return new JSONObject().put("items", array).toString();
    }

    /** Reads a map written by toJson. */
    public static AudioCacheMap fromJson(String json, int capacity, DeleteListener deleteListener) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(capacity, deleteListener);
        JSONArray array = new JSONObject(json).getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem(object.getString("path"));
            item.tempPath = object.optString("tempPath", item.path + HttpHelper.TEMP_SUFFIX);
            try {
                item.state = CacheItem.CacheState.valueOf(object.getString("state"));
            } catch (IllegalArgumentException e) {
                throw new JSONException("unknown state " + object.getString("state"));
            }
            item.persistent = object.getBoolean("persistent");
            item.progress = object.getInt("progress");
            item.timestamp = object.getLong("timestamp");
            map.items.put(object.getString("uri"), item);
        }
        return map;
    }
}
