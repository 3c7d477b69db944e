/*
 * Stores one Java-serialized value per key as a file under the app cache directory. put writes the
 * value, getAsObject and getAsString read it back, and remove deletes it. Every call opens its own
 * stream, and the only state kept is the directory, so instances built from the same context see
 * the same files.
 */
package com.obroro.xiaolong.pref;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * 本地缓存：每个键一个文件，存放在应用缓存目录的 ACache 下，重启后仍在
 */
public class ACache {
    private final File dir;

    private ACache(File dir) {
        this.dir = dir;
    }

    public static ACache get(Context context) {
        File dir = new File(context.getCacheDir(), "ACache");
        dir.mkdirs();
        return new ACache(dir);
    }

    public void put(String key, String value) {
        put(key, (Serializable) value);
    }

    /**
     * A failed write deletes the file, so a half-written entry is not read later. The value and
     * everything it references must be Serializable.
     */
    public void put(String key, Serializable value) {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file(key)))) {
            out.writeObject(value);
        } catch (IOException e) {
            file(key).delete();
        }
    }

    /**
     * Returns null both for a missing key and for a stored value that is not a String.
     */
    public String getAsString(String key) {
        Object value = getAsObject(key);
        return value instanceof String ? (String) value : null;
    }

    public Object getAsObject(String key) {
        File file = file(key);
        if (!file.exists()) {
            return null;
        }
        // A corrupt file, or a class that can no longer be loaded, yields null instead of an
        // exception.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            return null;
        }
    }

    public void remove(String key) {
        file(key).delete();
    }

    /**
     * The file name is the key's decimal hashCode; for example, key "a" maps to file "97". Keys
     * with equal hashCodes map to the same file.
     */
    private File file(String key) {
        return new File(dir, String.valueOf(key.hashCode()));
    }
}
