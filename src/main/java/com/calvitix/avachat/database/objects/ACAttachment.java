/*
 * Plain holder for an attachment's id, type, titles and image, as URL or bitmap.
 */
package com.calvitix.avachat.database.objects;

import android.graphics.Bitmap;

public class ACAttachment {

    public String objectId;

    public String type;
    public String title;
    public String subtitle;

    public String imageUrl;

    public Bitmap imageBitmap;
}
