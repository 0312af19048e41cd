package app.meeting;

import app.meeting.MeetingModels.MeetingOptions;
import android.text.TextUtils;

import app.chat.media.Prefs;

import com.pelvino.nirvana.MainActivity;

import java.util.HashMap;

public class Preferences {

    public static Preferences instance = null;

    public final HashMap<String, String> values = new HashMap<>();
    public MeetingOptions profile = null;

    /**
     * Creates the singleton if needed, then reloads the profile for the current user's mobile
     * number, falling back to defaults.
     */
    public static void load() {

        Preferences preferences = instance;
        if (preferences == null) {
            if (preferences == null) {
                instance = new Preferences();
            }
        }
        instance.profile = (MeetingOptions) Prefs.loadObject(MainActivity.currentUser.mobileNo + "_pref.dat");
        if (instance.profile == null) {
            instance.profile = new MeetingOptions();
        }

    }

    /**
     * Missing keys and null values both come back as "", never null.
     */
    public String getString(String key) {
        String value = null;
        if (values != null) {
            value = values.get(key);
        }
        if (value != null) {
            return value;
        }

        return "";
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    /**
     * With preserve set, an existing non-empty value is kept and the new value is ignored.
     */
    public void putPreserve(String key, String value, boolean preserve) {

        if (preserve) {
            String prev = getString(key);
            if (!TextUtils.isEmpty(prev)) {
                values.put(key, prev);
                return;
            }
        }

        values.put(key, value);
    }

    public void putBoolean(String key, boolean value) {
        put(key, value + "");
    }

    /**
     * Accepts "1"/"0" and "true"/"false" in any letter case; an empty or any other string gives
     * false.
     */
    public boolean getBoolean(String key) {
        String s = getString(key);


        try {
            String value = s.toString();
            if (value.length() != 0) {
                if (value.equals("1")) {
                    return true;
                }
                if (value.equals("0")) {
                    return false;
                }
                if (value.equalsIgnoreCase("true")) {
                    return true;
                }
                if (value.equalsIgnoreCase("false")) {
                    return false;
                }
                return Boolean.parseBoolean(value);
            }
        } catch (Exception e) {
            // values that cannot be read count as false
        }

        return false;
    }
}
