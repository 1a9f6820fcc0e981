/*
 * Shows a message's photos in one row of numColumns square image views (2 by default), placed
 * after a left margin built from the avatar column sizes. The column side is a static calculation
 * from the cell width, so it can be computed without an instance. fastUpdateData builds the URL
 * list from photoLinks, or falls back to the single imageUrl of a PhotosMessage, which is dimmed
 * until sent. It clears the images only when the list changes, and fullUpdateData then loads each
 * URL into its column. Image taps report the URL through the delegate, and didTap from PhotoCell
 * is forwarded the same way.
 */
package com.calvitix.avachat.components.cell;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.calvitix.avachat.components.imagepickerview.PhotoAlbumObject;
import com.calvitix.avachat.components.listview.Cell;
import com.calvitix.avachat.components.subclasses.FakeRltView;
import com.calvitix.avachat.components.subclasses.RltImageView;
import com.calvitix.avachat.components.utils.RltViewUtils;
import com.calvitix.avachat.components.utils.Utils;
import com.calvitix.avachat.database.objects.PhotosMessage;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class PhotoMessageCell extends Cell implements PhotoCell.PhotoCellDelegate {
    public PhotoMessageCellDelegate delegate;
    public FakeRltView photoGridView;
    public List photoList;
    public List photoCellList;
    public int numColumns;
    private PhotosMessage photosMessage;
	private int[] cellBounds;

    public static int marginLeft() {
        // Made from the same avatar offset 15.5 and side 37 that MessageCell uses, plus a 10.5
        // gap.
        return RltViewUtils.sizeForXSize(15.5) + RltViewUtils.sizeForYSize(37) + RltViewUtils.sizeForXSize(10.5);
    }

    public static int marginRight() {
        return RltViewUtils.sizeForXSize(29);
    }

    public static int marginBottom() {
        return RltViewUtils.sizeForYSize(10);
    }

    public static int spaceBetweenCell() {
        return RltViewUtils.sizeForXSize(7.5);
    }

    public static int photoCellSideFor(int[] cellBounds, int numColumns) {
        // Integer division drops the remainder, and numColumns must be at least 1. With a width of
        // 320, marginRight 29, marginLeft 63, a spacing of 8 and 2 columns: (320 - 29 - 63 - 8) /
        // 2 = 110.
        return (cellBounds[2]-marginRight()-marginLeft()-spaceBetweenCell()*(numColumns-1)) / numColumns;
    }

    public PhotoMessageCell(Context context, int[] cellBounds, int numColumns) {
        super(context, cellBounds);

		// Stored because initCellWithNumColumns reads it to size the columns.
		this.cellBounds = cellBounds;
        this.numColumns = numColumns;

        initCellWithNumColumns();
    }

    public PhotoMessageCell(Context context, int[] cellBounds) {
        super(context, cellBounds);

		this.cellBounds = cellBounds;
        this.numColumns = 2;

        initCellWithNumColumns();
    }

    @Override
    public void setDelegate(Object delegate) {
        this.delegate = (PhotoMessageCellDelegate) delegate;
    }

    @Override
    public void initView() {
        super.initView();

        setRltHeight(LayoutParams.WRAP_CONTENT);
    }

    public void initCellWithNumColumns() {
        final PhotoMessageCell cell = this;

        int photoSide = photoCellSideFor(this.cellBounds, this.numColumns);
        photoGridView = new FakeRltView(getContext(), getBounds());
        this.photoGridView.addInsideView(this);

        photoCellList = new ArrayList();
        for (int i=0; i<this.numColumns; i++) {
            // Column i starts at marginLeft + (spacing + side) * i; with 63, 8 and 110, column 1
            // starts at 181.
            RltImageView imageView = new RltImageView(getContext(), new int[] {marginLeft() + (spaceBetweenCell()+photoSide)*i, 0, photoSide, photoSide});
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The bottom padding, converted by pxFromDp, leaves the marginBottom gap under the
            // photos.
            imageView.setPadding(0, 0, 0, RltViewUtils.pxFromDp(marginBottom()));
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The column index selects the URL; a column with no photo fails the bounds
                    // check and the tap is ignored.
                    int idx = cell.photoCellList.indexOf(imageView);
                    if (idx >= 0 && idx < cell.photoList.size() && cell.delegate != null) {
                        cell.delegate.didTapImageUrl(cell, (String)cell.photoList.get(idx));
                    }
                }
            });
            imageView.setImageResource(0);

            photoGridView.addView(imageView);

            this.photoCellList.add(imageView);
        }

        photoList = new ArrayList();
    }

    @Override
    public void fastUpdateData(Object data) {
        PhotosMessage photosMessage = (PhotosMessage)data;
        this.photosMessage = photosMessage;

        // Reset on each bind so a reused cell does not keep the dimming from an unsent upload.
        photoGridView.setAlpha(1.0f);

        List newPhotoList = new ArrayList();
        // photoLinks takes priority; only the single-imageUrl fallback is dimmed, to half alpha,
        // while unsent.
        if (photosMessage.photoLinks != null && photosMessage.photoLinks.size() > 0) {
            newPhotoList.addAll(photosMessage.photoLinks);
        } else if (photosMessage.imageUrl != null) {
            newPhotoList.add(photosMessage.imageUrl);
            if (photosMessage.sent) {
                photoGridView.setAlpha(1.0f);
            } else {
                photoGridView.setAlpha(0.5f);
            }
        }

        // On a changed or empty list, every column is cleared, including those past the new list's
        // end, so no stale photo remains.
        if (photoList.size() == 0 || !Utils.compareList(newPhotoList, photoList)) {
            photoList = newPhotoList;

            for (Object imageView : photoCellList) {
                ImageLoader.getInstance().cancelDisplayTask((RltImageView)imageView);
                ((RltImageView) imageView).setImageDrawable(null);
            }
        }
    }

    @Override
    public void fullUpdateData(Object data) {
        int index = 0;
        String imageUrl;
        RltImageView imageView;
        // URLs fill the columns in order; columns past the end of the list stay empty.
        for (Object photoUrl : photoList) {
            imageUrl = (String)photoUrl;
            imageView = (RltImageView)photoCellList.get(index);
            ImageLoader.getInstance().displayImage(imageUrl, imageView);
            index++;
        }
    }

    public interface PhotoMessageCellDelegate {
        void didTapImageUrl(PhotoMessageCell cell, String imageUrl);
    }

    @Override
    public void didSend(PhotoCell photoCell, PhotoAlbumObject photoObject) {

    }

    @Override
    public void didTap(PhotoCell photoCell, String imageUrl) {
        // Forwards a PhotoCell tap as if the image in this cell had been tapped.
        if (this.delegate != null) {
            this.delegate.didTapImageUrl(this, imageUrl);
        }
    }
}
