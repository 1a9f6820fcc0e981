/*
 * Lists in a six-column grid of PhotoCell cells every image that MediaStore reports on internal
 * and external storage. photoAndThumbnailList queries full images and thumbnails for each volume,
 * pairs them by image id and returns internal images before external ones. When a cell reports a
 * send, the full image path goes straight to delegate, or, with needThumbnail set, an
 * ImageScaledView is pushed first and the path it picks is forwarded after it is popped.
 */
package com.calvitix.avachat.components.imagepickerview;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.calvitix.avachat.avachat.ACController;
import com.calvitix.avachat.components.cell.PhotoCell;
import com.calvitix.avachat.components.listview.CellDataAdapter;
import com.calvitix.avachat.components.subclasses.RltGridView;
import com.calvitix.avachat.components.utils.RltViewUtils;

import java.util.ArrayList;
import java.util.List;

public class ImagePickerGridView extends RltGridView implements ImageScaledView.ImageScaledViewDelegate,PhotoCell.PhotoCellDelegate
{
    public interface  ImagePickerGridViewDelegate
    {
        void pickImage(ImagePickerGridView  photoView,String  imagePath);

    }
    /**
     * When true, a sent image first passes through an ImageScaledView before reaching delegate.
     */
    public boolean needThumbnail;
    private CellDataAdapter photoAdapter;
    private ACController  controller;
    public  ImagePickerGridViewDelegate  delegate;
    /**
     * controller must be set before initView, which reads its current context to query the images.
     */
    public ImagePickerGridView(Context context, int[] rect, ACController controller)
    {
        super(context, rect);

        this.controller=controller;
        this.initView();
    }
    /**
     * Queries storage while building the view; each cell is one sixth of the grid width on both
     * sides to fill the six columns, so a width of 720 gives 120 by 120 cells.
     */
    public  void  initView()
    {
        this.setNumColumns(6);

        photoAdapter=new CellDataAdapter(getContext(),new int[]{0,0,getRltWidth()/6,getRltWidth()/6},PhotoCell.class,photoAndThumbnailList(this.controller.getCurrentContext()),this);

        this.setAdapter(photoAdapter);
    }

    public static List<PhotoAlbumObject>  photoAndThumbnailList(Context context)
    {
        List<PhotoAlbumObject>  exThumbnailsList=getAllThumbnailImagesInStorage(context,MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI);
        List<PhotoAlbumObject>  exPhotosList=getAllShownImagesInStorage(context,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        for(PhotoAlbumObject  photo:exPhotosList)
        {
            // The image query stores the file path in thumbnailUrl, so it is copied to fullUrl
            // before a matching thumbnail may overwrite thumbnailUrl; images with no thumbnail
            // keep the full path in both.
            photo.fullUrl=photo.thumbnailUrl;
            // Linear scan per image, so the work grows with images times thumbnails; the first
            // thumbnail with the same id wins.
            for(PhotoAlbumObject   thumbnail:exThumbnailsList)
            {
                if(photo.photoId.equals(thumbnail.photoId))
                {
                    photo.thumbnailUrl=thumbnail.thumbnailUrl;
                    break;

                }
            }
        }
        List<PhotoAlbumObject>  inThumbnailsList=getAllThumbnailImagesInStorage(context,MediaStore.Images.Thumbnails.INTERNAL_CONTENT_URI);
        List<PhotoAlbumObject>  inPhotosList=getAllShownImagesInStorage(context,MediaStore.Images.Media.INTERNAL_CONTENT_URI);
        for(PhotoAlbumObject  photo:inPhotosList)
        {
            photo.fullUrl=photo.thumbnailUrl;
            for(PhotoAlbumObject   thumbnail:inThumbnailsList)
            {
                if(photo.photoId.equals(thumbnail.photoId))
                {
                    photo.thumbnailUrl=thumbnail.thumbnailUrl;
                    break;

                }
            }
        }
        // Internal images come first, then external ones.
        ArrayList<PhotoAlbumObject>  listOfAllImages= new ArrayList<PhotoAlbumObject>();
        listOfAllImages.addAll(inPhotosList);
        listOfAllImages.addAll(exPhotosList);
        return  listOfAllImages;
    }
    public static ArrayList<PhotoAlbumObject> getAllShownImagesInStorage(Context context,Uri storage)
    {
        ArrayList<PhotoAlbumObject> listOfAllImages = new ArrayList<PhotoAlbumObject>();
        String[] projection = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA };

        // No selection or sort order, so every row is returned in the provider's order.
        Cursor cursor = context.getContentResolver().query(storage, projection, null, null, null);

        int column_index_data = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        int column_index_id = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);

        while(cursor.moveToNext())

        {
            String absolutePathOfImage =String.format("file://%s",cursor.getString(column_index_data));
            String absoluteIdOfImage = cursor.getString(column_index_id);
            PhotoAlbumObject photoAlbumObject=new PhotoAlbumObject();
            photoAlbumObject.thumbnailUrl=absolutePathOfImage;
            photoAlbumObject.photoId=absoluteIdOfImage;
            photoAlbumObject.storageUri=storage;
            listOfAllImages.add(photoAlbumObject);
        }
        cursor.close();

        return listOfAllImages;
    }
    public static ArrayList<PhotoAlbumObject> getAllThumbnailImagesInStorage(Context context,Uri storage)
    {
        ArrayList<PhotoAlbumObject> listOfAllImages = new ArrayList<PhotoAlbumObject>();
        // IMAGE_ID is the id of the image a thumbnail belongs to, which is what lets
        // photoAndThumbnailList match it against the image's _ID.
        String[] projection = { MediaStore.Images.Thumbnails.IMAGE_ID,MediaStore.Images.Thumbnails.DATA};
        Cursor cursor = context.getContentResolver().query(storage, projection, null, null, null);
        int column_index_data = cursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails.DATA);
        int column_index_id = cursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails.IMAGE_ID);
        while(cursor.moveToNext())

        {
            String absolutePathOfImage =String.format("file://%s",cursor.getString(column_index_data));
            String absoluteIdOfImage = cursor.getString(column_index_id);
            PhotoAlbumObject photoAlbumObject=new PhotoAlbumObject();
            photoAlbumObject.thumbnailUrl=absolutePathOfImage;
            photoAlbumObject.photoId=absoluteIdOfImage;
            photoAlbumObject.storageUri=storage;
            listOfAllImages.add(photoAlbumObject);
        }
        cursor.close();

        return listOfAllImages;
    }
    /**
     * Always sends fullUrl, the full image path, never the thumbnail path.
     */
    @Override
    public void   didSend(PhotoCell photoCell,PhotoAlbumObject photoAlbumObject)
    {
        String photoUrl=photoAlbumObject.fullUrl;
        if(this.needThumbnail)
        {
            ImageScaledView scaledView=new ImageScaledView(this.getContext(),this.controller.mainView.getBounds(), RltViewUtils.pxFromDp(120),RltViewUtils.pxFromDp(120),photoUrl,this.controller);
            scaledView.delegate=this;
            this.controller.mainView.addACView(scaledView);
        }
        else if(this.delegate!=null)
        {
            this.delegate.pickImage(this,photoUrl);
        }
    }
    /**
     * Plain taps are ignored; only didSend leads to a pick.
     */
    @Override
    public void   didTap(PhotoCell photoCell,String photoUrl)
    {
    }
    /**
     * Called by the ImageScaledView pushed in didSend: it is popped first, then the URL is
     * forwarded with this grid as the sender.
     */
    @Override
    public void   pickImage(ImageScaledView  scaledView,String   imageUrl)
    {
        this.controller.mainView.popACView();
        if(this.delegate != null)
        {
            this.delegate.pickImage(this,imageUrl);
        }
    }


}
