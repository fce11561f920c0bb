/*
 * Maps plain model classes onto SQLite by reflection. onOpen builds a table per class from its
 * storable fields, save turns field values into ContentValues, and query reads rows back into new
 * instances made through each class's no-argument constructor. One lazily made instance serves the
 * app, and init must supply the context before its first use. Writes that span several rows go
 * through runInTransaction, which saveEvent uses so that an event and its children are stored
 * together. The Android contacts provider is also queried here, for contacts by e-mail address or
 * by name.
 */
package com.prilelia.android.persistency;

import android.provider.ContactsContract;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.prilelia.android.model.Account;
import com.prilelia.android.model.Attachment;
import com.prilelia.android.model.Attendee;
import com.prilelia.android.model.Calendar;
import com.prilelia.android.model.Entity;
import com.prilelia.android.model.Event;
import com.prilelia.android.model.ExchangeCategory;
import com.prilelia.android.model.ParsedRecurrence;
import com.prilelia.android.model.Reminder;
import com.prilelia.android.model.SnoozedReminder;
import com.prilelia.android.model.TasksAccount;
import com.prilelia.android.model.googleTasks.GTasksList;
import com.prilelia.android.model.googleTasks.GTasksTask;
import com.prilelia.android.model.googleTasks.GTasksTaskLink;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The app's SQLite store. Each class of TABLES is a table of its own name whose columns are the
 * class's fields (those of Entity included, pk the key). Fields that are static, transient or start
 * with an underscore are not stored. Booleans are 0/1, enums their ordinal, dates text in
 * DATE_FORMAT (UTC).
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    public static final String NAME = "prilelia.sqlite";
    /**
     * Fixed width with UTC, so stored text sorts in the same order as time, which the date
     * comparisons in SQL rely on.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    /** The stored classes: the schema. */
    static final Class<?>[] TABLES = {
            Account.class, Calendar.class, Event.class, Reminder.class, Attendee.class, Attachment.class,
            ParsedRecurrence.class, ExchangeCategory.class, ReminderLog.class,
            TasksAccount.class, GTasksList.class, GTasksTask.class, GTasksTaskLink.class, SnoozedReminder.class,
            com.prilelia.android.model.CalendarReminder.class, com.prilelia.android.model.CustomerNotification.class,
    };

    /**
     * Set by init; getInstance passes it to the helper, so init must run first.
     */
    private static Context appContext;
    private static DatabaseHelper instance;

    /** A transaction whose work may throw; its exception reaches the caller unchanged. */
    public interface Work extends Runnable {
        /**
         * The checked exceptions of runWork pass through run unwrapped.
         */
        void runWork() throws Exception;

        default void run() {
            try {
                runWork();
            } catch (Exception e) {
                // The cast is erased at run time, so the checked exception is thrown as it is,
                // without a wrapper.
                DatabaseHelper.<RuntimeException>rethrow(e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <E extends Exception> void rethrow(Exception e) throws E {
        throw (E) e;
    }

    private DatabaseHelper(Context context) {
        // Version 1 with empty onCreate and onUpgrade; the tables come from onOpen.
        super(context, NAME, null, 1);
    }

    /** Called once at the app's start; the store opens on first use. */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static synchronized DatabaseHelper getInstance() {
        if (instance == null) {
            instance = new DatabaseHelper(appContext);
        }
        return instance;
    }

    /** Renames the store's file from an older name when only that one exists. */
    public static void migrateDatabase(Context context, String oldName, String newName, ContentResolver resolver, boolean force, Object unused) {
        File oldFile = context.getDatabasePath(oldName);
        File newFile = context.getDatabasePath(newName);
        if (oldFile.exists() && (force || !newFile.exists())) {
            oldFile.renameTo(newFile);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        for (Class<?> c : TABLES) {
            // Runs on every open. IF NOT EXISTS leaves existing tables as they are, so a field
            // added later gets a column only in a table created after it.
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(c.getSimpleName()).append(" (");
            String sep = "";
            for (Field f : fields(c)) {
                Class<?> t = f.getType();
                // Strings and dates are TEXT, float types REAL, and everything else (ints, longs,
                // booleans, enums) INTEGER.
                String type = t == String.class || t == Date.class ? "TEXT" : t == double.class || t == Double.class || t == float.class || t == Float.class ? "REAL" : "INTEGER";
                // Only a field named pk becomes the auto-increment key.
                sql.append(sep).append(f.getName()).append(' ').append(type).append(f.getName().equals("pk") ? " PRIMARY KEY AUTOINCREMENT" : "");
                sep = ", ";
            }
            db.execSQL(sql.append(")").toString());
        }
    }

    private static List<Field> fields(Class<?> c) {
        List<Field> list = new ArrayList<>();
        // Walks up the superclasses, so inherited fields such as Entity's pk are stored too.
        for (; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                // Leaves out static, transient, underscore-prefixed and synthetic fields, and
                // fields of types that cannot be stored. setAccessible lets private fields be read
                // and set.
                if (!Modifier.isStatic(m) && !Modifier.isTransient(m) && !f.getName().startsWith("_") && !f.isSynthetic() && storable(f.getType())) {
                    f.setAccessible(true);
                    list.add(f);
                }
            }
        }
        return list;
    }

    private static boolean storable(Class<?> t) {
        // Collections and other object types are skipped without error, so they never reach the
        // table.
        return t.isPrimitive() || t.isEnum() || t == String.class || t == Date.class || Number.class.isAssignableFrom(t) || t == Boolean.class;
    }

    private static SimpleDateFormat dateFormat() {
        // A new format on each call, since SimpleDateFormat keeps parsing state. Locale.US keeps
        // the digits ASCII.
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /** The text a date column holds, for SQL that compares one. */
    public static String formatDate(Date date) {
        return dateFormat().format(date);
    }

    /** Inserts an entity without pk (and gives it one) or replaces the row of its pk. */
    public void save(Object object) {
        Entity entity = (Entity) object;
        ContentValues values = new ContentValues();
        try {
            for (Field f : fields(object.getClass())) {
                Object v = f.get(object);
                String name = f.getName();
                // Leaving pk out when it is 0 lets SQLite assign the next one.
                if (name.equals("pk") && entity.getPk() == 0) continue;
                if (v == null) values.putNull(name);
                else if (v instanceof Boolean) values.put(name, (Boolean) v ? 1 : 0);
                else if (v instanceof Enum) values.put(name, ((Enum<?>) v).ordinal());
                else if (v instanceof Date) values.put(name, formatDate((Date) v));
                else if (v instanceof Double || v instanceof Float) values.put(name, ((Number) v).doubleValue());
                else if (v instanceof Number) values.put(name, ((Number) v).longValue());
                else values.put(name, v.toString());
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        // CONFLICT_REPLACE overwrites a row with the same pk as a whole. The returned row id, or
        // -1 on failure, becomes the entity's pk.
        long id = getWritableDatabase().insertWithOnConflict(object.getClass().getSimpleName(), null, values, SQLiteDatabase.CONFLICT_REPLACE);
        entity.setPk((int) id);
    }

    /** Saves an event with the reminders, attendees and parsed rule it holds, pointed at its pk. */
    public void saveEvent(Event event) {
        runInTransaction(() -> {
            // The event is saved first, so its pk exists before the children point to it.
            save(event);
            // Only the reminders and attendees the event holds are saved; rows not in those lists
            // are left in the table.
            if (event.get_cachedReminders() != null) {
                for (Reminder r : event.get_cachedReminders()) {
                    r.setFkEvent(event.getPk());
                    save(r);
                }
            }
            if (event.get_cachedAttendees() != null) {
                for (Attendee a : event.get_cachedAttendees()) {
                    a.setFkEvent(event.getPk());
                    save(a);
                }
            }
            ParsedRecurrence rec = event.get_parsedRecurrence();
            if (rec != null) {
                // Removes this event's other parsed rules and keeps rec's own row. When rec is new
                // (pk 0), every older rule of the event goes.
                deleteWhere("fkEvent=? AND pk<>?", ParsedRecurrence.class, java.util.Arrays.asList(event.getPk(), rec.getPk()));
                rec.setFkEvent(event.getPk());
                save(rec);
            }
        });
    }

    public void delete(Object object) {
        // Matches by pk only, so an unsaved entity with pk 0 deletes no row.
        getWritableDatabase().delete(object.getClass().getSimpleName(), "pk=?", new String[]{String.valueOf(((Entity) object).getPk())});
    }

    public void deleteWhere(String where, Class<?> c) {
        deleteWhere(where, c, Collections.emptyList());
    }

    public void deleteWhere(String where, Class<?> c, List<?> args) {
        getWritableDatabase().delete(c.getSimpleName(), where, strings(args));
    }

    /** The rows of class c that match where (all when null), in pk order unless where ends in its own ORDER BY. */
    public <T> List<T> query(Class<T> c, String where, String... args) {
        List<T> list = new ArrayList<>();
        // The where text is inserted as given, with ? values bound from args.
        String sql = "SELECT * FROM " + c.getSimpleName() + (where != null ? " WHERE " + where : "");
        // ORDER BY pk is added unless the where text already holds " ORDER BY ", checked in upper
        // case.
        if (where == null || !where.toUpperCase(Locale.US).contains(" ORDER BY ")) {
            sql += " ORDER BY pk";
        }
        try (Cursor cursor = getReadableDatabase().rawQuery(sql, args)) {
            List<Field> fields = fields(c);
            while (cursor.moveToNext()) {
                // Needs a no-argument constructor, which may be private.
                T item = newInstance(c);
                for (Field f : fields) {
                    int i = cursor.getColumnIndex(f.getName());
                    // A field with no column in the table keeps the value its constructor gave it.
                    if (i >= 0) f.set(item, read(cursor, i, f.getType()));
                }
                list.add(item);
            }
        } catch (ReflectiveOperationException | ParseException e) {
            throw new IllegalStateException(e);
        }
        return list;
    }

    private static Object read(Cursor cursor, int i, Class<?> t) throws ParseException {
        if (cursor.isNull(i)) {
            // NULL becomes false for boolean, 0 for other primitives and null for object types.
            return t == boolean.class ? Boolean.FALSE : t.isPrimitive() ? (Object) 0 : null;
        }
        if (t == String.class) return cursor.getString(i);
        if (t == Date.class) return dateFormat().parse(cursor.getString(i));
        if (t == boolean.class || t == Boolean.class) return cursor.getLong(i) != 0;
        // Enums are read back by ordinal, so reordering an enum's constants changes the meaning of
        // stored rows.
        if (t.isEnum()) return t.getEnumConstants()[cursor.getInt(i)];
        if (t == long.class || t == Long.class) return cursor.getLong(i);
        if (t == double.class || t == Double.class) return cursor.getDouble(i);
        if (t == float.class || t == Float.class) return cursor.getFloat(i);
        // Everything else, such as int, is read as an int.
        return cursor.getInt(i);
    }

    private static <T> T newInstance(Class<T> c) throws ReflectiveOperationException {
        java.lang.reflect.Constructor<T> constructor = c.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    public <T> List<T> loadAll(Class<T> c) {
        // With no where clause, every row comes back in pk order.
        return query(c, null);
    }

    public <T> T loadByPk(int pk, Class<T> c) {
        List<T> list = query(c, "pk=?", String.valueOf(pk));
        return list.isEmpty() ? null : list.get(0);
    }

    /** The first row that matches, or null. */
    public <T> T loadSingle(Class<T> c, String where, List<String> args) {
        // The arguments are turned to strings first; null stays null.
        List<T> list = query(c, where, strings(args));
        return list.isEmpty() ? null : list.get(0);
    }

    /** Runs work in one transaction, here and now; it is undone when work throws. */
    public void runInTransaction(Runnable work) {
        SQLiteDatabase db = getWritableDatabase();
        // Nested calls join the outer transaction. setTransactionSuccessful runs only when work
        // returns normally, so endTransaction rolls back on any exception, which then reaches the
        // caller.
        db.beginTransaction();
        try {
            work.run();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void runInTransaction(Work work) {
        // The cast selects the Runnable overload; Work's own run does the unchanged rethrow.
        runInTransaction((Runnable) work);
    }

    /** Runs one SQL statement with its ? values. */
    public void executeSql(String sql, List<?> args) {
        // A null argument list runs the statement with no bound values.
        getWritableDatabase().execSQL(sql, args == null ? new Object[0] : strings(args));
    }

    private static String[] strings(List<?> args) {
        String[] result = new String[args.size()];
        for (int i = 0; i < result.length; i++) {
            // Null stays null, so it binds as SQL NULL and not as the text "null".
            result[i] = args.get(i) == null ? null : String.valueOf(args.get(i));
        }
        return result;
    }

    /** A contact found in the Android contacts: its id and name. */
    public static class ContactRow {
        public String id;
        public String name;
    }

    /** The contacts that have the given e-mail address. */
    public List<ContactRow> findContactsByEmail(ContentResolver resolver, String email, Context context) {
        List<ContactRow> rows = new ArrayList<>();
        // A null address returns an empty list without querying.
        if (email == null) {
            return rows;
        }
        // The provider may return a null cursor, which the loop checks. Try-with-resources skips
        // closing a null resource.
        try (Cursor c = resolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Email.CONTACT_ID, ContactsContract.CommonDataKinds.Email.DISPLAY_NAME},
                ContactsContract.CommonDataKinds.Email.ADDRESS + "=?", new String[]{email}, null)) {
            while (c != null && c.moveToNext()) {
                ContactRow row = new ContactRow();
                // Columns 0 and 1 follow the projection's order: the contact id, then the display
                // name.
                row.id = c.getString(0);
                row.name = c.getString(1);
                rows.add(row);
            }
        }
        return rows;
    }

    /** The ids of the contacts named as the event title that have a mobile number. */
    public List<Integer> queryPhoneNumbers(ContentResolver resolver, String name) {
        List<Integer> ids = new ArrayList<>();
        // Matches the display name exactly and only numbers of the mobile type.
        try (Cursor c = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID},
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + "=? AND " + ContactsContract.CommonDataKinds.Phone.TYPE + "=?",
                new String[]{name, String.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)}, null)) {
            while (c != null && c.moveToNext()) {
                // A contact with several mobile numbers yields several rows, so each id is added
                // only once.
                if (!ids.contains(c.getInt(0))) {
                    ids.add(c.getInt(0));
                }
            }
        }
        return ids;
    }
}
