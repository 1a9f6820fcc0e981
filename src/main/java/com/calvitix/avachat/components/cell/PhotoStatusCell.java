/*
 * Shows a chat message's photos as one row of square image views beside a bubble background view,
 * and passes a tapped photo's URL to a delegate. The constructor builds one image view per column.
 * fastUpdateData picks the URL list from the message, clears the views when that list changes, and
 * sets the alpha and bubble shape. fullUpdateData then loads each URL into the view at the same
 * index through the shared ImageLoader. photoList and photoCellList are matched by index, so a tap
 * on view i reports photoList entry i.
 */
package com.calvitix.avachat.components.cell;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calvitix.avachat.R;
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

public class PhotoStatusCell extends Cell implements PhotoCell.PhotoCellDelegate {
    private PhotosMessage photosMessage;
    public interface PhotoStatusCellDelegate {
        void didTapImageUrl(PhotoStatusCell cell, String imageUrl);
    }
    public PhotoStatusCellDelegate delegate;

    /**
     * Image views in column order. Entry i displays photoList entry i and is the view that reports
     * it when tapped.
     */
    public List photoCellList;
    /**
     * URLs currently assigned to the views. It starts empty, so the first fastUpdateData always
     * replaces it and clears the views.
     */
    public List photoList;

    private int[] cellBounds;
    /**
     * Number of image views built. The two-argument constructor uses 2.
     */
    public int numColumns;

    private RltImageView bubbleView;

    public FakeRltView photoGridView;

    public PhotoStatusCell(Context context, int[] bounds, int columnNum) {
        super(context, bounds);
        this.cellBounds = bounds;
        this.numColumns = columnNum;
        initCellWithNumColumns();
    }

    public PhotoStatusCell(Context context, int[] bounds) {
        super(context, bounds);
        this.cellBounds = bounds;
        this.numColumns = 2;
        initCellWithNumColumns();
    }

    @Override
    public void didSend(PhotoCell cell, PhotoAlbumObject photoAlbumObject) {
        //no need
    }

    @Override
    public void didTap(PhotoCell cell, String imageUrl) {
        if (delegate != null)
            delegate.didTapImageUrl(this, imageUrl);
    }

    @Override
    public void setDelegate(Object obj) {
        delegate = (PhotoStatusCellDelegate) obj;
    }

    @Override
    public void initView() {
        super.initView();
        setRltHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public static int marginLeft() {
        return RltViewUtils.sizeForXSize(15.5) + RltViewUtils.sizeForYSize(37) + RltViewUtils.sizeForXSize(30);
    }

    public static int marginRight() {
        return RltViewUtils.sizeForXSize(205);
    }

    public static int marginBottom() {
        return RltViewUtils.sizeForYSize(10);
    }

    public static int spaceBetweenCell() {
        return RltViewUtils.sizeForXSize(7.5);
    }
    /**
     * viewBounds[2] is the width; the margins and the gaps between columns are subtracted, and the
     * rest is split evenly with integer division. Example: width 600, margins 250 in total, gap 8,
     * two columns gives (600 - 250 - 8) / 2 = 171.
     */
    public static int photoCellSideFor(int[] viewBounds, int columnNum) {
        return (viewBounds[2] - marginRight() - marginLeft() - spaceBetweenCell() * (columnNum - 1))/columnNum;
    }

    public void initCellWithNumColumns() {
        // The side is computed from the stored bounds, so cellBounds and numColumns must be set
        // before this method runs, as both constructors do.
        final int photoSide = photoCellSideFor(cellBounds, numColumns);

        photoGridView = new FakeRltView(getContext(), getBounds());
        photoGridView.addInsideView(this);

        photoCellList = new ArrayList();
        for (int i = 0; i < numColumns; i++) {
            RltImageView photoCell = new RltImageView(getContext(),
                    new int[]{marginLeft() + (spaceBetweenCell() + photoSide)*i, 0, photoSide, photoSide});
            photoCell.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The bottom padding keeps a gap under the image inside its square.
            photoCell.setPadding(0, 0, 0, RltViewUtils.pxFromDp(marginBottom()));

            final PhotoStatusCell cell = this;
            final RltImageView imgView = photoCell;
            photoCell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tapped view is found by position in photoCellList. When there are fewer
                    // URLs than columns, for example one URL with two columns, a tap on view 1
                    // fails the range check and reports nothing.
                    int ind = cell.photoCellList.indexOf(imgView);
                    if (ind < 0 || ind >= cell.photoList.size()) return;

                    if (cell.delegate != null) {
                        cell.delegate.didTapImageUrl(cell, (String) cell.photoList.get(ind));
                    }
                }
            });

            // Resource 0 leaves the view with no image until a URL is loaded.
            photoCell.setImageResource(0);
            photoGridView.addView(photoCell);

            photoCellList.add(photoCell);
        }
        photoList = new ArrayList();

        // The bubble has the same height as a photo and a fixed scaled width of 317. Its x comes
        // from AttachmentStatusCell's left margin, not this cell's.
        bubbleView = new RltImageView(getContext(),
                new int[]{AttachmentStatusCell.marginLeft() - RltViewUtils.sizeForXSize(30), 0, RltViewUtils.sizeForXSize(317), photoSide});
        bubbleView.setBackgroundResource(R.drawable.bubble_middle);
        photoGridView.addView(bubbleView);
    }

    @Override
    public void fastUpdateData(Object obj) {
        this.photosMessage = (PhotosMessage) obj;
        // Alpha is reset first, so only the single-imageUrl path for an unsent message can leave
        // the grid dimmed at 0.5.
        photoGridView.setAlpha(1.0f);

        List newPhotoLists = new ArrayList();
        // A non-empty photoLinks list wins over imageUrl. If both are missing, the new list is
        // empty.
        if (photosMessage.photoLinks != null && photosMessage.photoLinks.size() > 0) {
            newPhotoLists.addAll(photosMessage.photoLinks);
        } else if (photosMessage.imageUrl != null){
            newPhotoLists.add(photosMessage.imageUrl);
            if (photosMessage.sent)
                photoGridView.setAlpha(1.0f);
            else
                photoGridView.setAlpha(0.5f);
        }

        // When the URL list differs, or nothing is shown yet, pending loads are cancelled and
        // drawables cleared, so no view keeps a previous message's image. An unchanged list keeps
        // the images already loaded.
        if (photoList.size() == 0 || !Utils.compareList(newPhotoLists, photoList)) {
            photoList = newPhotoLists;

            for (Object photoCell : photoCellList) {
                final RltImageView imgView = (RltImageView) photoCell;
                ImageLoader.getInstance().cancelDisplayTask(imgView);
                imgView.setImageDrawable(null);
            }
        }

        // The last message of a run gets the bottom bubble shape, and every other message gets the
        // middle one.
        if (photosMessage.isLast) {
            bubbleView.setBackgroundResource(R.drawable.bubble_bottom);
        } else {
            bubbleView.setBackgroundResource(R.drawable.bubble_middle);
        }
    }

    @Override
    public void fullUpdateData(Object obj) {
        // This ignores obj and loads photoList as left by fastUpdateData, so it must run after it.
        // photoList must hold no more URLs than numColumns, because entry i reads
        // photoCellList.get(i).
        int i = 0;
        for (Object imgUrlObj : photoList) {
            String imgUrl = (String) imgUrlObj;
            final RltImageView imgView = (RltImageView) photoCellList.get(i);
            i++;
            ImageLoader.getInstance().displayImage(imgUrl, imgView);
        }

    }
}
