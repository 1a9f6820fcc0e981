/*
 * Displays one square photo in one of two modes, chosen by the type of the bound data. A String
 * URL makes it display-only, and a tap reports that URL through didTap. A PhotoAlbumObject makes
 * it selectable: a tap shows a dark overlay with a round Send button that reports the object
 * through didSend, and tapping the overlay elsewhere hides it. fastUpdateData resets the
 * placeholder and the mode; fullUpdateData starts the image load.
 */
package com.calvitix.avachat.components.cell;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import com.calvitix.avachat.R;
import com.calvitix.avachat.components.imagepickerview.PhotoAlbumObject;
import com.calvitix.avachat.components.listview.Cell;
import com.calvitix.avachat.components.subclasses.RltButton;
import com.calvitix.avachat.components.subclasses.RltImageView;
import com.calvitix.avachat.components.subclasses.RltView;
import com.calvitix.avachat.components.utils.RltViewUtils;
import com.calvitix.avachat.components.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;

public class PhotoCell extends Cell {
    public PhotoCellDelegate delegate;
    private RltView actionView;
    private RltImageView photoImageView;
    private PhotoAlbumObject photoObject;
    private RltButton sendBtn;
    /**
     * Set on each fastUpdateData; viewTap uses it to choose between reporting the URL and showing
     * the overlay.
     */
    private boolean isDisplayOnlyMode;
    private String imageUrl;

    public PhotoCell(Context context, int[] cellBounds) {
        super(context, cellBounds);
    }

    @Override
    public void setDelegate(Object delegate) {
        this.delegate = (PhotoCellDelegate)delegate;
    }

    @Override
    public void initView() {
        super.initView();

        final PhotoCell cell = this;

        // The image and the overlay share the cell's bounds, so the overlay covers the photo
        // exactly.
        photoImageView = new RltImageView(getContext(), getBounds());
        photoImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        photoImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                cell.viewTap();
            }
        });
        this.addView(photoImageView);

        actionView = new RltView(getContext(), getBounds());
        // Black at 70 percent opacity darkens the photo behind the Send button.
        actionView.setBackgroundColor(Utils.adjustAlpha(Color.BLACK, 0.7f));
        actionView.setVisibility(View.INVISIBLE);
        // Gravity centres the Send button, which is added to this overlay below.
        actionView.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
        actionView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                cell.actionViewPressed();
            }
        });

        this.addView(actionView);

        sendBtn = new RltButton(getContext(), new int[] {0, 0, RltViewUtils.sizeForYSize(50), RltViewUtils.sizeForYSize(50)});
        sendBtn.setText("Send");
        sendBtn.setTextColor(Color.WHITE);
        sendBtn.setBackgroundResource(R.drawable.circle_border);
        sendBtn.setLightFont();
        sendBtn.setFontSize(12);
        sendBtn.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
        sendBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                cell.sendPressed();
            }
        });
        actionView.addView(sendBtn);

        // A tap anywhere on the cell behaves the same as a tap on the photo.
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                cell.viewTap();
            }
        });
    }

    @Override
    public void fastUpdateData(Object data) {
        if (data instanceof String) {
            String imageUrl = (String)data;
            // The placeholder is shown only when the URL changes, so rebinding the same URL keeps
            // the loaded image.
            if (this.imageUrl == null || !imageUrl.equals(this.imageUrl)) {
                this.imageUrl = imageUrl;

                ImageLoader.getInstance().cancelDisplayTask(photoImageView);
                photoImageView.setImageResource(R.drawable.default_square_image);
            }
            // The mode is set even when the URL is unchanged.
            isDisplayOnlyMode = true;

        } else if (data instanceof PhotoAlbumObject) {
            PhotoAlbumObject photoObject = (PhotoAlbumObject)data;
            // PhotoAlbumObject inputs are compared by thumbnailUrl.
            if (this.photoObject == null || !photoObject.thumbnailUrl.equals(this.photoObject.thumbnailUrl)) {
                this.photoObject = (PhotoAlbumObject)data;

                ImageLoader.getInstance().cancelDisplayTask(photoImageView);
                photoImageView.setImageResource(R.drawable.default_square_image);
            }
            isDisplayOnlyMode = false;
            // Hiding the overlay on each bind keeps a reused cell from showing Send over a
            // different photo.
            actionView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void fullUpdateData(Object data) {
        if (data instanceof String) {
            this.imageUrl = (String)data;

            // Cancelling first keeps an earlier pending load from overwriting this image.
            ImageLoader.getInstance().cancelDisplayTask(photoImageView);
            ImageLoader.getInstance().displayImage(this.imageUrl, photoImageView);

        } else if (data instanceof PhotoAlbumObject) {
            this.photoObject = (PhotoAlbumObject)data;

            ImageLoader.getInstance().cancelDisplayTask(photoImageView);
            ImageLoader.getInstance().displayImage(this.photoObject.thumbnailUrl, photoImageView);
            actionView.setVisibility(View.INVISIBLE);
        }
    }

    public void sendPressed() {
        if (this.delegate != null) {
            // The overlay hides after the send even when no delegate is set.
            this.delegate.didSend(this, this.photoObject);
        }
        actionView.setVisibility(View.INVISIBLE);
    }

    public void viewTap() {
        if (isDisplayOnlyMode) {
            if (this.delegate != null) {
                this.delegate.didTap(this, this.imageUrl);
            }
        } else {
            actionView.setVisibility(View.VISIBLE);
        }
    }

    public void actionViewPressed() {
        actionView.setVisibility(View.INVISIBLE);
    }

    public interface PhotoCellDelegate {
        void didSend(PhotoCell cell, PhotoAlbumObject photoObject);
        void didTap(PhotoCell cell, String imageUrl);
    }
}
