/*
 * Plain data holder for one photo entry: its id, thumbnail and full-size locations, and a storage
 * Uri.
 */
package com.calvitix.avachat.components.imagepickerview;

import android.net.Uri;

public class PhotoAlbumObject {
    public String photoId;
	public String thumbnailUrl;
	public String fullUrl;
	public String absoluteFullUrl;
	public Uri storageUri;
}
