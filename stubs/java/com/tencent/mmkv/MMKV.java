// Stand-in for the key-value store (the real one is native-only): one in-memory map per id, in
// insertion order, for the life of the process.
package com.tencent.mmkv;

import java.util.LinkedHashMap;
import java.util.Map;

public class MMKV {
    public static final int MULTI_PROCESS_MODE = 2;
    private static final Map<String, MMKV> stores = new LinkedHashMap<>();
    private final Map<String, String> values = new LinkedHashMap<>();

    public static synchronized MMKV mmkvWithID(String id, int mode) {
        // The mode is ignored and nothing is saved, unlike MMKV, whose stores persist on disk.
        return stores.computeIfAbsent(id, key -> new MMKV());
    }

    public synchronized void clearAll() {
        values.clear();
    }

    public synchronized boolean encode(String key, String value) {
        values.put(key, value);
        return true;
    }

    public synchronized String decodeString(String key) {
        return values.get(key);
    }

    public synchronized String[] allKeys() {
        return values.keySet().toArray(new String[0]);
    }
}
