// Stand-in for the phone's own content providers that Robolectric lacks: contacts
// ("com.android.contacts"), call log ("call_log"), SMS ("sms") and media store ("media"). A device
// part, not app code: only the tests and the README's start run register it, never the app.
package com.galvator.transferdata.standins;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Telephony;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the phone's contacts, call log, SMS and media providers, over one in-memory SQLite
 * database. Each kind of URI has its table; a column that an insert, update or query names and the
 * table lacks is added on the spot. Selections, their arguments and sort orders go to SQLite as
 * given, and an insert answers the URI with the new row's _id appended.
 * <p>
 * Contacts keep the platform's split: raw_contacts rows (_id, contact_id, lookup, display_name,
 * photo_thumb_uri) own data rows (_id, raw_contact_id, mimetype, data1...). Data.CONTENT_URI and
 * Phone.CONTENT_URI (data rows of the phone MIME type) are read with their raw contact's columns
 * joined in, as the platform shows them. Inserting a phone row with display_name, data1 (number)
 * and data2 (type) and no raw_contact_id makes its raw contact, whose contact_id is its own _id and
 * whose lookup key is "r" followed by it; a name row (StructuredName) names its raw contact.
 * Deleting through contacts or raw_contacts also deletes their data rows.
 * Contacts.CONTENT_VCARD_URI with a lookup key reads the contact as vCard 3.0 text.
 * <p>
 * The SMS boxes (sms/inbox, sms/sent, sms/draft, sms/outbox) are the sms rows of their type.
 * Media rows given a _data path get the display name, title, folder (bucket_display_name), size,
 * date and MIME type of that file where not given, as the media scanner would; audio rows are music
 * unless told otherwise. Opening a media row opens its _data file.
 */
public class PhoneContentProvider extends ContentProvider {

    /**
     * The authorities this stand-in serves, joined as a provider declares several.
     */
    public static final String AUTHORITIES = ContactsContract.AUTHORITY + ";" + CallLog.AUTHORITY + ";"
            + Telephony.Sms.CONTENT_URI.getAuthority() + ";" + MediaStore.AUTHORITY;

    private static final String RAW_CONTACTS = "raw_contacts";
    private static final String DATA = "data";
    private static final String PHONE_TYPE = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
    private static final String NAME_TYPE = ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE;

    /**
     * Columns of a data row that belong to its raw contact and are joined in when data is read.
     */
    private static final Set<String> CONTACT_COLUMNS = new HashSet<>(Arrays.asList(
            "contact_id", "lookup", "display_name", "photo_thumb_uri"));

    /**
     * Data rows with their raw contact's columns, as Data.CONTENT_URI shows them.
     */
    private static final String DATA_VIEW = "(SELECT d.*, r.contact_id AS contact_id, r.lookup AS lookup,"
            + " r.display_name AS display_name, r.photo_thumb_uri AS photo_thumb_uri"
            + " FROM data d LEFT JOIN raw_contacts r ON d.raw_contact_id = r._id)";

    /**
     * Contacts as Contacts.CONTENT_URI shows them: one per contact_id.
     */
    private static final String CONTACTS_VIEW = "(SELECT contact_id AS _id, lookup, display_name, photo_thumb_uri"
            + " FROM raw_contacts GROUP BY contact_id)";

    private static final Map<String, Integer> SMS_BOXES = new HashMap<>();

    static {
        SMS_BOXES.put("inbox", Telephony.Sms.MESSAGE_TYPE_INBOX);
        SMS_BOXES.put("sent", Telephony.Sms.MESSAGE_TYPE_SENT);
        SMS_BOXES.put("draft", Telephony.Sms.MESSAGE_TYPE_DRAFT);
        SMS_BOXES.put("outbox", Telephony.Sms.MESSAGE_TYPE_OUTBOX);
    }

    private static final Pattern MISSING_COLUMN = Pattern.compile("no such column: (?:\\w+\\.)?(\\w+)");

    /**
     * What a URI addresses.
     */
    private enum Kind { DATA, RAW_CONTACTS, CONTACTS, VCARD, TABLE }

    private SQLiteOpenHelper helper;
    private final Map<String, Set<String>> columns = new HashMap<>();

    /**
     * Registers one stand-in for all four authorities with Robolectric's content resolver and
     * returns it. Call it in a Robolectric test (or run) before the app first reads them.
     */
    public static PhoneContentProvider register() {
        return Robolectric.setupContentProvider(PhoneContentProvider.class, AUTHORITIES);
    }

    @Override
    public boolean onCreate() {
        // No name: the database lives in memory as long as this provider.
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, contact_id INTEGER, lookup TEXT,"
                        + " display_name TEXT, photo_thumb_uri TEXT, account_name TEXT, account_type TEXT)");
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT,"
                        + " is_primary INTEGER, data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT)");
                db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, date INTEGER,"
                        + " duration INTEGER, type INTEGER, name TEXT, new INTEGER)");
                db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT,"
                        + " person INTEGER, date INTEGER, date_sent INTEGER, read INTEGER, seen INTEGER,"
                        + " status INTEGER, type INTEGER, subject TEXT, body TEXT, service_center TEXT)");
                for (String table : new String[]{"images", "audio", "video"}) {
                    db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY, _data TEXT,"
                            + " _display_name TEXT, title TEXT, mime_type TEXT, size INTEGER,"
                            + " date_added INTEGER, date_modified INTEGER, bucket_display_name TEXT,"
                            + " duration INTEGER, artist TEXT, album TEXT, is_music INTEGER)");
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                     String sortOrder) {
        final Target target = resolve(uri);
        if (target.kind == Kind.VCARD) {
            throw new IllegalArgumentException("Read a vCard with openAssetFileDescriptor: " + uri);
        }
        final String sql = SQLiteQueryBuilder.buildQueryString(false, target.source, projection,
                target.where(selection), null, null, sortOrder, null);
        final String[] args = target.args(selectionArgs);
        // An unknown column is added to its table and the query is run again, whereas the
        // platform's providers reject a column they do not have.
        return withColumns(target, new Supplier<Cursor>() {
            @Override
            public Cursor get() {
                return db().rawQuery(sql, args);
            }
        });
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues given) {
        Target target = resolve(uri);
        ContentValues values = new ContentValues(given);
        values.putAll(target.defaults);
        long id;
        switch (target.kind) {
            case DATA:
                id = insertData(values);
                break;
            case RAW_CONTACTS:
                id = insertRawContact(values);
                break;
            case TABLE:
                if (MediaStore.AUTHORITY.equals(uri.getAuthority())) {
                    fillFromMediaFile(target.table, values);
                }
                addColumns(target.table, values);
                id = db().insertOrThrow(target.table, null, values);
                break;
            default:
                throw new UnsupportedOperationException("Cannot insert into " + uri);
        }
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues given, String selection, String[] selectionArgs) {
        final Target target = resolve(uri);
        final ContentValues values = new ContentValues(given);
        final String where = target.where(selection);
        final String[] args = target.args(selectionArgs);
        switch (target.kind) {
            case DATA: {
                // Columns of the raw contact change the raw contacts of the chosen data rows.
                final ContentValues contactValues = takeContactColumns(values);
                int count = 0;
                if (contactValues.size() > 0) {
                    addColumns(RAW_CONTACTS, contactValues);
                    count = withColumns(target, new Supplier<Integer>() {
                        @Override
                        public Integer get() {
                            return db().update(RAW_CONTACTS, contactValues, "_id IN (SELECT raw_contact_id FROM "
                                    + DATA_VIEW + whereClause(where) + ")", args);
                        }
                    });
                }
                if (values.size() > 0) {
                    addColumns(DATA, values);
                    count = withColumns(target, new Supplier<Integer>() {
                        @Override
                        public Integer get() {
                            return db().update(DATA, values, "_id IN (SELECT _id FROM " + DATA_VIEW
                                    + whereClause(where) + ")", args);
                        }
                    });
                }
                return count;
            }
            case RAW_CONTACTS:
            case TABLE:
                addColumns(target.table, values);
                return withColumns(target, new Supplier<Integer>() {
                    @Override
                    public Integer get() {
                        return db().update(target.table, values, where, args);
                    }
                });
            default:
                throw new UnsupportedOperationException("Cannot update " + uri);
        }
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        final Target target = resolve(uri);
        final String where = target.where(selection);
        final String[] args = target.args(selectionArgs);
        return withColumns(target, new Supplier<Integer>() {
            @Override
            public Integer get() {
                switch (target.kind) {
                    case DATA:
                        return db().delete(DATA, "_id IN (SELECT _id FROM " + DATA_VIEW + whereClause(where) + ")", args);
                    // Rows are removed at once here, while the platform's contacts provider only
                    // marks raw contacts deleted unless it is called as a sync adapter.
                    case RAW_CONTACTS: {
                        String raws = "SELECT _id FROM raw_contacts" + whereClause(where);
                        db().delete(DATA, "raw_contact_id IN (" + raws + ")", args);
                        return db().delete(RAW_CONTACTS, where, args);
                    }
                    case CONTACTS: {
                        String contacts = "SELECT _id FROM " + CONTACTS_VIEW + whereClause(where);
                        db().delete(DATA, "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE contact_id IN ("
                                + contacts + "))", args);
                        return db().delete(RAW_CONTACTS, "contact_id IN (" + contacts + ")", args);
                    }
                    case TABLE:
                        return db().delete(target.table, where, args);
                    default:
                        throw new UnsupportedOperationException("Cannot delete " + uri);
                }
            }
        });
    }

    @Override
    public String getType(Uri uri) {
        // Every URI but a vCard gets null here, while the platform's providers name a type for the
        // URIs they serve, such as vnd.android.cursor.dir/contact for the contacts list.
        return resolve(uri).kind == Kind.VCARD ? "text/x-vcard" : null;
    }

    @Override
    public synchronized AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        Target target = resolve(uri);
        if (target.kind == Kind.VCARD) {
            return openVCard(uri.getLastPathSegment());
        }
        return super.openAssetFile(uri, mode);
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Target target = resolve(uri);
        if (target.kind != Kind.TABLE || !MediaStore.AUTHORITY.equals(uri.getAuthority())
                || target.args.isEmpty()) {
            throw new FileNotFoundException("No file for " + uri);
        }
        String path = null;
        Cursor cursor = db().rawQuery("SELECT _data FROM " + target.table + " WHERE _id = ?",
                new String[]{target.args.get(0)});
        try {
            if (!cursor.moveToFirst()) {
                throw new FileNotFoundException("No row " + uri);
            }
            path = cursor.getString(0);
        } finally {
            cursor.close();
        }
        if (path == null) {
            throw new FileNotFoundException("No _data for " + uri);
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }

    private SQLiteDatabase db() {
        return helper.getWritableDatabase();
    }

    // ---- URIs ----

    /**
     * Table, read source, fixed conditions and insert defaults of one URI.
     */
    private static final class Target {
        Kind kind = Kind.TABLE;
        String table;
        String source;
        final List<String> where = new ArrayList<>();
        final List<String> args = new ArrayList<>();
        final ContentValues defaults = new ContentValues();

        void require(String column, String value) {
            where.add(column + " = ?");
            args.add(value);
        }

        String where(String selection) {
            List<String> parts = new ArrayList<>(where);
            if (selection != null && !selection.trim().isEmpty()) {
                parts.add("(" + selection + ")");
            }
            return parts.isEmpty() ? null : join(parts, " AND ");
        }

        String[] args(String[] selectionArgs) {
            List<String> all = new ArrayList<>(args);
            if (selectionArgs != null) {
                all.addAll(Arrays.asList(selectionArgs));
            }
            return all.toArray(new String[0]);
        }

        /**
         * Base table of a column that this URI's query found missing.
         */
        String tableFor(String column) {
            if (kind == Kind.DATA) {
                return CONTACT_COLUMNS.contains(column) ? RAW_CONTACTS : DATA;
            }
            return kind == Kind.CONTACTS ? RAW_CONTACTS : table;
        }
    }

    private static Target resolve(Uri uri) {
        String authority = uri.getAuthority();
        List<String> path = uri.getPathSegments();
        Target target = new Target();
        if (ContactsContract.AUTHORITY.equals(authority) && !path.isEmpty()) {
            String first = path.get(0);
            if (first.equals("data")) {
                target.kind = Kind.DATA;
                target.table = DATA;
                target.source = DATA_VIEW;
                int next = 1;
                if (path.size() > 1 && path.get(1).equals("phones")) {
                    target.require("mimetype", PHONE_TYPE);
                    target.defaults.put("mimetype", PHONE_TYPE);
                    next = 2;
                }
                return withId(uri, target, path, next);
            }
            if (first.equals("raw_contacts")) {
                target.kind = Kind.RAW_CONTACTS;
                target.table = RAW_CONTACTS;
                target.source = RAW_CONTACTS;
                return withId(uri, target, path, 1);
            }
            if (first.equals("contacts")) {
                target.kind = Kind.CONTACTS;
                target.source = CONTACTS_VIEW;
                if (path.size() == 3 && path.get(1).equals("as_vcard")) {
                    target.kind = Kind.VCARD;
                    return target;
                }
                if (path.size() >= 3 && path.get(1).equals("lookup")) {
                    target.require("lookup", path.get(2));
                    return withId(uri, target, path, 3);
                }
                return withId(uri, target, path, 1);
            }
        } else if (CallLog.AUTHORITY.equals(authority) && !path.isEmpty() && path.get(0).equals("calls")) {
            target.table = "calls";
            target.source = "calls";
            return withId(uri, target, path, 1);
        } else if (Telephony.Sms.CONTENT_URI.getAuthority().equals(authority)) {
            // thread_id is kept as given here, while the platform's SMS provider fills it from the
            // address when it is absent. Any caller may write here, not only the default SMS app.
            target.table = "sms";
            target.source = "sms";
            int next = 0;
            if (!path.isEmpty() && SMS_BOXES.containsKey(path.get(0))) {
                Integer type = SMS_BOXES.get(path.get(0));
                target.require("type", String.valueOf(type));
                target.defaults.put("type", type);
                next = 1;
            }
            return withId(uri, target, path, next);
        } else if (MediaStore.AUTHORITY.equals(authority) && path.size() >= 3 && path.get(2).equals("media")) {
            // <volume>/<images|audio|video>/media[/<id>]
            String kind = path.get(1);
            if (kind.equals("images") || kind.equals("audio") || kind.equals("video")) {
                target.table = kind;
                target.source = kind;
                return withId(uri, target, path, 3);
            }
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    /**
     * Reads an optional row id at path index next; anything after it is unknown.
     */
    private static Target withId(Uri uri, Target target, List<String> path, int next) {
        if (path.size() == next + 1 && path.get(next).matches("\\d+")) {
            target.require("_id", path.get(next));
        } else if (path.size() != next) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return target;
    }

    // ---- contacts ----

    /**
     * Inserts a raw contact. Without a contact_id it is a contact of its own, and without a lookup
     * key it gets "r" and its _id.
     */
    private long insertRawContact(ContentValues values) {
        addColumns(RAW_CONTACTS, values);
        long id = db().insertOrThrow(RAW_CONTACTS, null, values);
        ContentValues own = new ContentValues();
        // A raw contact is its own contact here unless contact_id is given, whereas the platform
        // aggregates raw contacts itself and keeps contact_id read-only.
        if (values.get("contact_id") == null) {
            own.put("contact_id", id);
        }
        if (values.get("lookup") == null) {
            own.put("lookup", "r" + id);
        }
        if (own.size() > 0) {
            db().update(RAW_CONTACTS, own, "_id = ?", new String[]{String.valueOf(id)});
        }
        return id;
    }

    /**
     * Inserts a data row. Raw contact columns among the values go to its raw contact, which is made
     * when the row names none or one that does not exist yet.
     */
    private long insertData(ContentValues values) {
        ContentValues contactValues = takeContactColumns(values);
        Long rawId = values.getAsLong("raw_contact_id");
        // A data row without raw_contact_id makes its own raw contact here, while the platform's
        // provider refuses such an insert.
        if (rawId == null) {
            rawId = insertRawContact(contactValues);
            values.put("raw_contact_id", rawId);
        } else {
            String[] idArg = {String.valueOf(rawId)};
            Cursor cursor = db().rawQuery("SELECT _id FROM raw_contacts WHERE _id = ?", idArg);
            boolean exists;
            try {
                exists = cursor.moveToFirst();
            } finally {
                cursor.close();
            }
            if (!exists) {
                contactValues.put("_id", rawId);
                insertRawContact(contactValues);
            } else if (contactValues.size() > 0) {
                addColumns(RAW_CONTACTS, contactValues);
                db().update(RAW_CONTACTS, contactValues, "_id = ?", idArg);
            }
        }
        String name = values.getAsString(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME);
        if (NAME_TYPE.equals(values.getAsString("mimetype")) && name != null) {
            ContentValues named = new ContentValues();
            named.put("display_name", name);
            db().update(RAW_CONTACTS, named, "_id = ?", new String[]{String.valueOf(rawId)});
        }
        addColumns(DATA, values);
        return db().insertOrThrow(DATA, null, values);
    }

    /**
     * Removes the raw contact columns from the values and returns them.
     */
    private static ContentValues takeContactColumns(ContentValues values) {
        ContentValues taken = new ContentValues();
        for (String column : CONTACT_COLUMNS) {
            if (values.containsKey(column)) {
                Object value = values.get(column);
                if (value == null) {
                    taken.putNull(column);
                } else {
                    putObject(taken, column, value);
                }
                values.remove(column);
            }
        }
        return taken;
    }

    /**
     * The vCard 3.0 text of the contact with this lookup key: its name and each of its phone
     * numbers with its type.
     */
    private AssetFileDescriptor openVCard(String lookupKey) throws FileNotFoundException {
        String name = null;
        boolean found = false;
        Cursor raw = db().rawQuery("SELECT display_name FROM raw_contacts WHERE lookup = ? ORDER BY _id",
                new String[]{lookupKey});
        try {
            while (raw.moveToNext()) {
                found = true;
                if (name == null) {
                    name = raw.getString(0);
                }
            }
        } finally {
            raw.close();
        }
        if (!found) {
            throw new FileNotFoundException("No contact with lookup key " + lookupKey);
        }
        StringBuilder card = new StringBuilder();
        String text = name == null ? "" : escapeVCard(name);
        card.append("BEGIN:VCARD\r\n").append("VERSION:3.0\r\n");
        // The card holds only the name and phone numbers, while the platform's export also writes
        // the contact's other data, such as emails and postal addresses.
        card.append("N:;").append(text).append(";;;\r\n");
        card.append("FN:").append(text).append("\r\n");
        Cursor phones = db().rawQuery("SELECT d.data1, d.data2 FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id"
                + " WHERE r.lookup = ? AND d.mimetype = ? ORDER BY d._id", new String[]{lookupKey, PHONE_TYPE});
        try {
            while (phones.moveToNext()) {
                String number = phones.getString(0);
                if (number == null) {
                    continue;
                }
                card.append("TEL;TYPE=").append(telType(phones.isNull(1) ? -1 : phones.getInt(1)))
                        .append(':').append(number.replaceAll("[\\r\\n]", "")).append("\r\n");
            }
        } finally {
            phones.close();
        }
        card.append("END:VCARD\r\n");
        byte[] bytes = card.toString().getBytes(StandardCharsets.UTF_8);
        try {
            File file = File.createTempFile("contact", ".vcf", getContext().getCacheDir());
            OutputStream out = new FileOutputStream(file);
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            // The open descriptor keeps the bytes readable; the name is no longer needed.
            file.delete();
            return new AssetFileDescriptor(descriptor, 0, bytes.length);
        } catch (IOException e) {
            throw new FileNotFoundException("Cannot write the vCard: " + e);
        }
    }

    private static String telType(int type) {
        switch (type) {
            case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                return "HOME";
            case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                return "CELL";
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                return "WORK";
            case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
                return "WORK,FAX";
            case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
                return "HOME,FAX";
            case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
                return "PAGER";
            default:
                return "VOICE";
        }
    }

    private static String escapeVCard(String text) {
        return text.replace("\\", "\\\\").replace(",", "\\,").replace(";", "\\;")
                .replace("\r\n", "\\n").replace("\n", "\\n");
    }

    // ---- media ----

    /**
     * Fills what the media scanner would read from the file at _data, where not given.
     */
    private static void fillFromMediaFile(String table, ContentValues values) {
        if (table.equals("audio") && !values.containsKey("is_music")) {
            values.put("is_music", 1);
        }
        String path = values.getAsString("_data");
        if (path == null) {
            return;
        }
        File file = new File(path);
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        putIfAbsent(values, "_display_name", name);
        putIfAbsent(values, "title", dot > 0 ? name.substring(0, dot) : name);
        if (file.getParentFile() != null) {
            putIfAbsent(values, "bucket_display_name", file.getParentFile().getName());
        }
        if (file.exists()) {
            putIfAbsent(values, "size", file.length());
            putIfAbsent(values, "date_modified", file.lastModified() / 1000);
        }
        putIfAbsent(values, "date_added", System.currentTimeMillis() / 1000);
        String mimeType = URLConnection.guessContentTypeFromName(name);
        if (mimeType != null) {
            putIfAbsent(values, "mime_type", mimeType);
        }
    }

    private static void putIfAbsent(ContentValues values, String column, Object value) {
        if (values.get(column) == null) {
            putObject(values, column, value);
        }
    }

    // ---- columns ----

    /**
     * Runs a statement; when SQLite reports a column the tables lack, adds it and runs it again.
     */
    private <T> T withColumns(Target target, Supplier<T> statement) {
        for (int added = 0; ; added++) {
            try {
                return statement.get();
            } catch (SQLiteException e) {
                Matcher missing = MISSING_COLUMN.matcher(String.valueOf(e.getMessage()));
                if (added >= 50 || !missing.find()) {
                    throw e;
                }
                String column = missing.group(1);
                Set<String> known = columnsOf(target.tableFor(column));
                if (known.contains(column.toLowerCase())) {
                    throw e;
                }
                addColumn(target.tableFor(column), column, null);
            }
        }
    }

    /**
     * Adds to the table each column of the values that it lacks.
     */
    private void addColumns(String table, ContentValues values) {
        Set<String> known = columnsOf(table);
        for (String column : values.keySet()) {
            if (!known.contains(column.toLowerCase())) {
                addColumn(table, column, values.get(column));
            }
        }
    }

    /**
     * Adds a column, typed by its first value: INTEGER or REAL for numbers, BLOB for bytes, TEXT
     * otherwise.
     */
    private void addColumn(String table, String column, Object sample) {
        String type = "TEXT";
        if (sample instanceof Long || sample instanceof Integer || sample instanceof Short
                || sample instanceof Byte || sample instanceof Boolean) {
            type = "INTEGER";
        } else if (sample instanceof Double || sample instanceof Float) {
            type = "REAL";
        } else if (sample instanceof byte[]) {
            type = "BLOB";
        }
        db().execSQL("ALTER TABLE " + table + " ADD COLUMN \"" + column.replace("\"", "\"\"") + "\" " + type);
        columnsOf(table).add(column.toLowerCase());
    }

    private Set<String> columnsOf(String table) {
        Set<String> known = columns.get(table);
        if (known == null) {
            known = new HashSet<>();
            Cursor cursor = db().rawQuery("PRAGMA table_info(" + table + ")", null);
            try {
                while (cursor.moveToNext()) {
                    known.add(cursor.getString(cursor.getColumnIndexOrThrow("name")).toLowerCase());
                }
            } finally {
                cursor.close();
            }
            columns.put(table, known);
        }
        return known;
    }

    // ---- helpers ----

    private static String whereClause(String where) {
        return where == null ? "" : " WHERE " + where;
    }

    private static String join(List<String> parts, String separator) {
        StringBuilder joined = new StringBuilder();
        for (String part : parts) {
            if (joined.length() > 0) {
                joined.append(separator);
            }
            joined.append(part);
        }
        return joined.toString();
    }

    private static void putObject(ContentValues values, String column, Object value) {
        if (value instanceof String) {
            values.put(column, (String) value);
        } else if (value instanceof Long) {
            values.put(column, (Long) value);
        } else if (value instanceof Integer) {
            values.put(column, (Integer) value);
        } else if (value instanceof Short) {
            values.put(column, (Short) value);
        } else if (value instanceof Byte) {
            values.put(column, (Byte) value);
        } else if (value instanceof Double) {
            values.put(column, (Double) value);
        } else if (value instanceof Float) {
            values.put(column, (Float) value);
        } else if (value instanceof Boolean) {
            values.put(column, (Boolean) value);
        } else if (value instanceof byte[]) {
            values.put(column, (byte[]) value);
        } else {
            values.put(column, String.valueOf(value));
        }
    }
}
