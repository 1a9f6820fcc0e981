/*
 * Writes a bitmap as a JPEG into the shared image store through a ContentResolver and returns the
 * new entry's URL as a string.
 */
package com.calvitix.avachat.components.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.OutputStream;

public class CapturePhotoUtils {
    // Saves the bitmap into the device's photo gallery; returns its content URL, or null when it could not.
    public static String insertImage(ContentResolver cr, Bitmap source, String title, String description) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, title);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, title);
        values.put(MediaStore.Images.Media.DESCRIPTION, description);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // DATE_ADDED is in seconds and DATE_TAKEN in milliseconds, which is why only the first is
        // divided by 1000.
        values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());

        Uri url = null;
        try {
            url = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            // If insert returned null, this call fails and the catch returns null with nothing to
            // delete.
            OutputStream imageOut = cr.openOutputStream(url);
            try {
                source.compress(Bitmap.CompressFormat.JPEG, 90, imageOut);
            } finally {
                imageOut.close();
            }
            return url.toString();
        } catch (Exception e) {
            Log.d("avachat", "cannot save image: " + e.toString());
            if (url != null) {
                // Removes the entry already inserted when writing the image failed, so no empty
                // gallery entry is left behind.
                cr.delete(url, null, null);
            }
            return null;
        }
    }
}
