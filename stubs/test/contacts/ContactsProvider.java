// Stand-in for Android's contacts provider (com.android.contacts) and SMS provider (sms), which
// Robolectric lacks: rows of ContactsContract.Data and of the sent SMS in an in-memory SQLite
// database, queried with the caller's projection, selection and sort order.
package contacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Telephony;

import org.robolectric.Robolectric;

public class ContactsProvider extends ContentProvider {

    private SQLiteDatabase db;

    /** Registers the stand-in for both authorities. */
    public static ContactsProvider register() {
        ContactsProvider p = Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        Robolectric.buildContentProvider(ContactsProvider.class).create("sms");
        return p;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE data (contact_id INTEGER, display_name TEXT, mimetype TEXT, data1 TEXT, data2 INTEGER)");
        db.execSQL("CREATE VIEW emails AS SELECT * FROM data WHERE mimetype='" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "'");
        db.execSQL("CREATE VIEW phones AS SELECT * FROM data WHERE mimetype='" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'");
        db.execSQL("CREATE TABLE sent (address TEXT, date INTEGER, creator TEXT, body TEXT)");
        return true;
    }

    /** A data row of a contact: value is the address, number, date or group id (data1). */
    public void addData(int contactId, String name, String mimetype, String value, int type) {
        db.execSQL("INSERT INTO data VALUES (?, ?, ?, ?, ?)", new Object[]{contactId, name, mimetype, value, type});
    }

    /** An SMS this device sent, by the app creator. */
    public static void addSentSms(String address, long date, String creator, String body) {
        ContentValues v = new ContentValues();
        v.put("address", address);
        v.put("date", date);
        v.put("creator", creator);
        v.put("body", body);
        org.robolectric.RuntimeEnvironment.getApplication().getContentResolver().insert(Telephony.Sms.Sent.CONTENT_URI, v);
    }

    private String table(Uri uri) {
        // Every sms URI, inbox included, reads the sent rows in this stub, where Android's SMS
        // provider filters by message type.
        if (uri.getAuthority().equals("sms")) return "sent";
        String last = uri.getLastPathSegment();
        return last.equals("emails") || last.equals("phones") ? last : "data";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return db.query(table(uri), projection, selection, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return Uri.withAppendedPath(uri, String.valueOf(db.insert(table(uri), null, values)));
    }

    @Override
    public String getType(Uri uri) {
        // Gives null in this stub, where the Android contacts provider gives the MIME type of the
        // URI.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // Deletes nothing and gives 0 here, unlike Android's providers, which remove the matching
        // rows.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
