/*
 * Wraps the default SharedPreferences in static typed getters and setters. init must run first.
 * Every read goes through getValue, which returns the stored object with whatever type it has, and
 * each getter converts that object, so a value stored as a number or as text reads the same.
 * setValue chooses the put method from the runtime type of the value.
 */
package com.prilelia.android.persistency;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.preference.PreferenceManager;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Static access to the app's settings (its default SharedPreferences). A setting may be kept per
 * calendar: a non-null settingId scopes the key to it. Numbers may be stored as numbers or as the
 * text that list settings write.
 */
public class Preferences {
    /** Background colour of the dark theme. */
    public static final int darkBackground = Color.rgb(33, 33, 33);
    /** Padding of detail rows, in dp. */
    public static final int defaultPadding = 8;

    /**
     * Shared by every static method, so any call before init throws NullPointerException.
     */
    private static SharedPreferences prefs;

    /** A list font: its size in sp and its typeface. */
    public static class FontSetting {
        public final int size;
        public final Typeface typeface;

        FontSetting(int size, Typeface typeface) {
            this.size = size;
            this.typeface = typeface;
        }
    }

    public static void init(Context context) {
        // Uses the application context so the static field keeps no Activity alive.
        prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    private static String key(Integer settingId, String key) {
        // For example, key color with settingId 5 becomes color_5, and a null settingId keeps the
        // global key.
        return settingId == null ? key : key + "_" + settingId;
    }

    public static Object getValue(Integer settingId, String key) {
        // Reads through getAll, so the value keeps its stored type. A null key gives null without
        // touching prefs.
        return key == null ? null : prefs.getAll().get(key(settingId, key));
    }

    public static void setValue(Integer settingId, String key, Object value) {
        SharedPreferences.Editor editor = prefs.edit();
        String k = key(settingId, key);
        // A null value removes the key, so the next read returns the caller's default. Any type
        // other than Boolean, Integer or Long is stored as its toString text.
        if (value == null) editor.remove(k);
        else if (value instanceof Boolean) editor.putBoolean(k, (Boolean) value);
        else if (value instanceof Integer) editor.putInt(k, (Integer) value);
        else if (value instanceof Long) editor.putLong(k, (Long) value);
        else editor.putString(k, value.toString());
        // apply writes to disk asynchronously, but the in-memory map already holds the new value
        // for the next getValue.
        editor.apply();
    }

    public static boolean hasValue(Integer settingId, String key) {
        return getValue(settingId, key) != null;
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return getBoolean(null, key, defaultValue);
    }

    public static boolean getBoolean(Integer settingId, String key, boolean defaultValue) {
        Object v = getValue(settingId, key);
        // Stored text, such as what list settings write, is parsed, so anything other than true
        // (case ignored) reads as false.
        return v == null ? defaultValue : v instanceof Boolean ? (Boolean) v : Boolean.parseBoolean(v.toString());
    }

    public static void setBoolean(String key, boolean value) {
        setValue(null, key, value);
    }

    public static void setBoolean(Integer settingId, String key, boolean value) {
        setValue(settingId, key, value);
    }

    public static String getString(String key) {
        return getString(key, null);
    }

    public static String getString(String key, String defaultValue) {
        Object v = getValue(null, key);
        return v == null ? defaultValue : v.toString();
    }

    public static void setString(String key, String value) {
        setValue(null, key, value);
    }

    public static void setString(Integer settingId, String key, String value) {
        setValue(settingId, key, value);
    }

    public static int getInt(String key, int defaultValue) {
        return getInt(null, key, defaultValue);
    }

    private static int getInt(Integer settingId, String key, int defaultValue) {
        Object v = getValue(settingId, key);
        try {
            // Numbers of any width are narrowed with intValue. Text is trimmed and parsed, so " 12
            // " gives 12, while "abc" gives defaultValue.
            return v == null ? defaultValue : v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString().trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static Integer getInteger(String key, Integer defaultValue) {
        return getInt(key, defaultValue);
    }

    public static int getColor(String key, int defaultValue) {
        // Colors are plain ints, so they share getInt's parsing and fallback.
        return getInt(null, key, defaultValue);
    }

    public static int getColor(Integer settingId, String key, int defaultValue) {
        return getInt(settingId, key, defaultValue);
    }

    public static void setColor(Integer settingId, String key, int color) {
        setValue(settingId, key, color);
    }

    public static <E extends Enum<E>> E getEnumPreference(E[] values, String key, int defaultOrdinal) {
        int i = getInt(key, defaultOrdinal);
        // An ordinal outside the enum falls back to defaultOrdinal, which must itself be a valid
        // index.
        return values[i >= 0 && i < values.length ? i : defaultOrdinal];
    }

    /** The numbers of a comma-separated list setting. */
    public static Set<Integer> getIntegerSet(String key, String defaultValue) {
        return getIntegerSet(null, key, defaultValue);
    }

    public static Set<Integer> getIntegerSet(Integer settingId, String key, String defaultValue) {
        Object v = getValue(settingId, key);
        Set<Integer> set = new LinkedHashSet<>();
        // The default is split the same way. Blank entries are skipped, duplicates are kept once
        // in first-seen order, and an entry that isn't a number throws NumberFormatException; for
        // example, "1, 3,,1" gives {1, 3}.
        for (String s : (v == null ? defaultValue : v.toString()).split(",")) {
            if (!s.trim().isEmpty()) set.add(Integer.parseInt(s.trim()));
        }
        return set;
    }

    public static Date getDate(String key, Date defaultValue) {
        Object v = getValue(null, key);
        // Only a stored Long, as setDate writes, counts as a date. Any other stored type gives
        // defaultValue.
        return v instanceof Long ? new Date((Long) v) : defaultValue;
    }

    public static void setDate(String key, Date date) {
        setValue(null, key, date == null ? null : date.getTime());
    }

    /** A font setting "size:style", style as Typeface's (0 normal, 1 bold, 2 italic). */
    public static FontSetting getFontSetting(String key, String defaultValue, Context context) {
        return getFontSetting(null, key, defaultValue, context);
    }

    public static FontSetting getFontSetting(Integer settingId, String key, String defaultValue, Context context) {
        Object v = getValue(settingId, key);
        // "14:1" gives size 14 in bold, and "14" alone gives normal style. A part that isn't a
        // number throws NumberFormatException.
        String[] parts = (v == null ? defaultValue : v.toString()).split(":");
        int style = parts.length > 1 ? Integer.parseInt(parts[1]) : Typeface.NORMAL;
        return new FontSetting(Integer.parseInt(parts[0]), Typeface.defaultFromStyle(style));
    }

    public static boolean isDarkTheme() {
        return getBoolean("darktheme", false);
    }

    public static boolean isLightTheme() {
        return !isDarkTheme();
    }

    /** Agenda rows are divided by a dark line in the dark theme. */
    public static boolean useDarkSeparator() {
        return isDarkTheme();
    }

    public static int getAgendaTimeLines() {
        return getInt("agendatimelines", 1);
    }

    public static int getAgendaMaxLines() {
        return getInt("agendamaxlines", 3);
    }

    public static boolean useAppCompatDialogStyle() {
        return getBoolean("appcompatdialogs", true);
    }
}
