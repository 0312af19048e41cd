/*
 * Provides two kinds of storage. Static helpers save and load one serialized Java object per key
 * as a file. Instance accessors read and write a shared SharedPreferences store whose keys take
 * the form prefix + "_" + key. setPrefix makes currentInstance the accessor for a given prefix,
 * and the static prefs field must be assigned before any accessor is used.
 */
package app.chat.media;

import android.content.SharedPreferences;

import app.text.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class Prefs {
    public static SharedPreferences prefs = null;
    public static boolean isInitialized;
    public static Prefs defaultInstance;
    public static Prefs currentInstance;
    public String prefix;

    public static void setPrefix(String prefix) {
        // A new instance is made only when the prefix differs ignoring case. Switching from
        // "room1" to "ROOM1" keeps the old instance but stores the new spelling, which changes the
        // keys it uses.
        if (currentInstance == null || !currentInstance.prefix.equalsIgnoreCase(prefix)) {
            currentInstance = new Prefs();
        }
        if (currentInstance != null) {
            currentInstance.prefix = prefix;
        }
    }

    public static Object loadObject(String key) {
        Object result = null;
        try {
            File file = new File(MeetingUtils.getFilePath(key));
            // A missing file, a read error or a failed deserialization all give null, so a caller
            // cannot tell a missing key from a failure.
            if (file.exists()) {
                ByteArrayOutputStream ous = new ByteArrayOutputStream();
                InputStream ios = null;
                try {
                    byte[] buffer = new byte[1024];
                    int read;
                    ios = new FileInputStream(file);
                    // Reads the whole file into memory in 1 KB chunks before deserializing; a read
                    // error part way through still deserializes whatever bytes were collected.
                    while ((read = ios.read(buffer)) != -1) {
                        ous.write(buffer, 0, read);
                    }
                    ios.close();
                } catch (Exception ignored) {
                }
                byte[] blobBytes = ous.toByteArray();
                InputStream bis = new ByteArrayInputStream(blobBytes);
                ObjectInput in = new ObjectInputStream(bis);
                result = in.readObject();
                in.close();
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    public static void saveObject(String key, Object value) {
        try {
            File file = new File(MeetingUtils.getFilePath(key));
            // The old file is removed first, so passing null erases the key, and a failed write
            // does not leave the earlier value behind.
            if (file.exists()) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
            if (value != null) {
                FileOutputStream outStream;
                outStream = new FileOutputStream(file);
                ObjectOutputStream outputStream = new ObjectOutputStream(outStream);
                outputStream.writeObject(value);
                outputStream.close();
            }
        } catch (Exception ignored) {
        }
    }

    public String getString(String key, String defValue) {
        // For example, prefix "room" and key "last" read the entry "room_last".
        return prefs.getString(StringUtils.concatWithBuilder(new StringBuilder(), prefix, "_", key), defValue);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(StringUtils.concatWithBuilder(new StringBuilder(), prefix, "_", key), defValue);
    }

    public long getLong(String key, long defValue) {
        return prefs.getLong(StringUtils.concatWithBuilder(new StringBuilder(), prefix, "_", key), defValue);
    }

    public void putLong2(String key, long val) {
        // apply() updates the in-memory values at once and writes them to disk in the background.
        prefs.edit().putLong(StringUtils.concatWithBuilder(new StringBuilder(), prefix, "_", key), val).apply();
    }

    public void putString(String key, String val) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(StringUtils.concatWithBuilder(new StringBuilder(), prefix, "_", key), val);
        editor.apply();
    }

    public void putBoolean(String key, boolean val) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(StringUtils.concatWithBuilder(new StringBuilder(), prefix, "_", key), val);
        editor.apply();
    }
}
