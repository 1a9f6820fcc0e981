/*
 * A Robolectric content provider that stands in for the MediaStore gallery, with all state kept in
 * the static photos list, where a photo's position in the list is its row id. insert appends a
 * path in the cache directory and returns a URI ending in that index; openFile then opens the file
 * at that index so the caller can write the image. query lists the entries that are not null as
 * (id, path) rows for the external images URI. delete leaves a null in the slot, so later ids keep
 * their positions.
 */
package com.calvitix.avachat.example;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

// The device's photo gallery (MediaStore's "media" provider) under Robolectric: the photos it holds are files, listed
// under external images; an image inserted by an app gets a file that the app then writes.
public class ExampleGallery extends ContentProvider {
    /**
     * Shared by every instance and kept across providers, so it has to be cleared before each run
     * (ExampleHost's constructor does this); a null entry marks a deleted photo.
     */
    public static final List<File> photos = new ArrayList<>();

    @Override
    public boolean onCreate() {
        // All state lives in the static list, so there is nothing to set up.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Each row supplies exactly two values, id then path, and MatrixCursor rejects a row whose
        // length differs from the column count, so the projection must name two columns in that
        // order.
        MatrixCursor cursor = new MatrixCursor(projection);
        // Any other URI gets an empty cursor.
        if (uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) {
            for (int i = 0; i < photos.size(); i++) {
                // Deleted slots are skipped, but the remaining rows keep their list positions as
                // ids: after deleting id 1 of three photos, the rows are "0" and "2".
                if (photos.get(i) != null) cursor.addRow(new Object[]{String.valueOf(i), photos.get(i).getAbsolutePath()});
            }
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The name uses the size before the add, so the first insert makes gallery-0.jpg with id
        // 0; the file itself only appears once openFile opens it for writing.
        photos.add(new File(getContext().getCacheDir(), "gallery-" + photos.size() + ".jpg"));
        // size() - 1 is the index of the entry just added.
        return ContentUris.withAppendedId(uri, photos.size() - 1);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The id is the URI's last segment; an id past the end of the list throws
        // IndexOutOfBoundsException.
        File file = photos.get((int) ContentUris.parseId(uri));
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        // Every URI is reported as JPEG.
        return "image/jpeg";
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // set returns the previous file, which is then removed from disk, while the null keeps the
        // slot so other ids do not shift.
        photos.set((int) ContentUris.parseId(uri), null).delete();
        // Always reports one deleted row.
        return 1;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Updates are ignored and report zero rows.
        return 0;
    }
}
