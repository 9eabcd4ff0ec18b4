// Stand-in for Android's media store content provider (authority "media"), which Robolectric
// lacks: image and video rows in SQLite over real files. It serves queries (selection, arguments,
// sort order, and a limit as a query argument but not in the sort order, as on Android 11 and up)
// on the images and video tables, opening an item's file, inserts (a file under
// RELATIVE_PATH/DISPLAY_NAME of shared storage when no _data is given), and change notification to
// observers (queries carry it, changes send it). It also takes the scanner's broadcast for a file.
package host.android;

import android.provider.MediaStore;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class MediaStoreProvider extends ContentProvider {
    private static final int MEDIA = 1;
    private static final int ITEM = 2;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        for (String table : new String[]{"images", "video"}) {
            // Only the images and video tables are matched, under any volume name; audio, files
            // and downloads uris, which Android's media store serves, throw
            // IllegalArgumentException here.
            MATCHER.addURI(MediaStore.AUTHORITY, "*/" + table + "/media", MEDIA);
            MATCHER.addURI(MediaStore.AUTHORITY, "*/" + table + "/media/#", ITEM);
        }
    }

    private SQLiteOpenHelper helper;

    /**
     * Registers the provider with the app's content resolver, as Android's is, and the scanner's
     * receiver of ACTION_MEDIA_SCANNER_SCAN_FILE for a file: uri.
     */
    public static void register() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        filter.addDataScheme("file");
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                scan(context, intent.getData().getPath());
            }
        }, filter);
    }

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, volume TEXT, media TEXT,"
                        + " _data TEXT, _display_name TEXT, title TEXT, mime_type TEXT, relative_path TEXT,"
                        + " bucket_id TEXT, bucket_display_name TEXT, width INTEGER, height INTEGER,"
                        + " _size INTEGER, date_added INTEGER, date_modified INTEGER, datetaken INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /**
     * Adds the row of a scanned or new file, or answers the row it already has. As Android 10 and
     * later do, the type comes from the file's name: a video goes to the video table.
     */
    public static Uri scan(Context context, String path) {
        String type = mimeType(new File(path));
        Uri media = type != null && type.startsWith("video/")
                ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        try (Cursor cursor = context.getContentResolver().query(media, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DATA + " = ?", new String[]{path}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return ContentUris.withAppendedId(media, cursor.getLong(0));
            }
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        return context.getContentResolver().insert(media, values);
    }

    private static String mimeType(File file) {
        return MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName()).toLowerCase(Locale.ROOT));
    }

    private static String volume(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    private static String table(Uri uri) {
        return uri.getPathSegments().get(1);
    }

    private static String where(Uri uri, String selection) {
        // Rows are kept per volume segment as given, so items inserted under external are not seen
        // through external_primary, whereas on Android the external volume covers the primary one.
        String where = "volume = ? AND media = ?" + (MATCHER.match(uri) == ITEM ? " AND _id = ?" : "");
        return selection == null ? where : where + " AND (" + selection + ")";
    }

    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        List<String> args = new ArrayList<>(uri.getPathSegments().subList(0, 2));
        if (MATCHER.match(uri) == ITEM) {
            args.add(uri.getLastPathSegment());
        }
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        return args.toArray(new String[0]);
    }

    private void checkMediaUri(Uri uri) {
        if (MATCHER.match(uri) == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("unknown media uri " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, Bundle queryArgs, CancellationSignal signal) {
        Bundle args = queryArgs == null ? Bundle.EMPTY : queryArgs;
        return query(uri, projection, args.getString(ContentResolver.QUERY_ARG_SQL_SELECTION),
                args.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS),
                args.getString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER),
                args.containsKey(ContentResolver.QUERY_ARG_LIMIT) ? String.valueOf(args.getInt(ContentResolver.QUERY_ARG_LIMIT)) : null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return query(uri, projection, selection, selectionArgs, sortOrder, (String) null);
    }

    private Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, String limit) {
        checkMediaUri(uri);
        // As the media store does from Android 11 on: a limit comes as a query argument only.
        if (sortOrder != null && sortOrder.toLowerCase(Locale.ROOT).matches(".*\\blimit\\b.*")) {
            throw new IllegalArgumentException("Invalid token LIMIT in sort order " + sortOrder);
        }
        Cursor cursor = helper.getReadableDatabase().query("files", projection, where(uri, selection),
                whereArgs(uri, selectionArgs), null, null, sortOrder, limit);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // A collection uri answers the first row's MIME type here, or null, where Android's media
        // store answers a directory type.
        try (Cursor cursor = query(uri, new String[]{MediaStore.MediaColumns.MIME_TYPE}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues initial) {
        checkMediaUri(uri);
        ContentValues values = new ContentValues(initial);
        String path = values.getAsString(MediaStore.MediaColumns.DATA);
        if (path == null) {
            File dir = Environment.getExternalStoragePublicDirectory(
                    String.valueOf(values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)));
            dir.mkdirs();
            path = new File(dir, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)).getAbsolutePath();
            values.put(MediaStore.MediaColumns.DATA, path);
        }
        File file = new File(path);
        File parent = file.getAbsoluteFile().getParentFile();
        long now = System.currentTimeMillis();
        values.put("volume", volume(uri));
        values.put("media", table(uri));
        putIfAbsent(values, MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        putIfAbsent(values, MediaStore.MediaColumns.MIME_TYPE, mimeType(file));
        putIfAbsent(values, MediaStore.MediaColumns.BUCKET_ID, String.valueOf(parent.getPath().toLowerCase(Locale.ROOT).hashCode()));
        putIfAbsent(values, MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, parent.getName());
        if (!values.containsKey(MediaStore.MediaColumns.DATE_ADDED)) {
            values.put(MediaStore.MediaColumns.DATE_ADDED, now / 1000);
        }
        if (!values.containsKey(MediaStore.MediaColumns.DATE_MODIFIED)) {
            values.put(MediaStore.MediaColumns.DATE_MODIFIED, (file.exists() ? file.lastModified() : now) / 1000);
        }
        if (!values.containsKey(MediaStore.MediaColumns.DATE_TAKEN)) {
            values.put(MediaStore.MediaColumns.DATE_TAKEN, now);
        }
        // Width, height and size are set only when the row is added and the file already exists;
        // unlike Android, which rescans a file after it is written, a file written later through
        // openFile keeps the stored values.
        if (file.exists() && !values.containsKey(MediaStore.MediaColumns.WIDTH)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            values.put(MediaStore.MediaColumns.WIDTH, Math.max(options.outWidth, 0));
            values.put(MediaStore.MediaColumns.HEIGHT, Math.max(options.outHeight, 0));
            values.put(MediaStore.MediaColumns.SIZE, file.length());
        }
        long id = helper.getWritableDatabase().insert("files", null, values);
        Uri item = ContentUris.withAppendedId(uri, id);
        getContext().getContentResolver().notifyChange(item, null);
        return item;
    }

    private static void putIfAbsent(ContentValues values, String key, String value) {
        if (values.getAsString(key) == null) {
            values.put(key, value);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        checkMediaUri(uri);
        // Only the rows go; the files stay on disk, whereas Android's media store also deletes an
        // item's file.
        int count = helper.getWritableDatabase().delete("files", where(uri, selection), whereArgs(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        checkMediaUri(uri);
        // Only the row changes; a new display name or relative path doesn't move the file as
        // Android's media store does.
        int count = helper.getWritableDatabase().update("files", values, where(uri, selection), whereArgs(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (MATCHER.match(uri) != ITEM) {
            throw new FileNotFoundException("not a media item: " + uri);
        }
        try (Cursor cursor = query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (!cursor.moveToFirst()) {
                throw new FileNotFoundException("no media item " + uri);
            }
            return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.parseMode(mode));
        }
    }
}
