/*
 * Shows an attachment as a small thumbnail with a title and subtitle. Input is either an
 * ACAttachment or a Map carrying an "id" and an optional "attachment_object". When the map has no
 * object, the delegate is asked to fetch one; the result is cached back into the map and shown
 * only if the cell still holds that map. fastUpdateData sets the text and clears the image when
 * the identity changes, and fullUpdateData loads the image. Map input is unwrapped by calling the
 * same method again with the ACAttachment.
 */
package com.calvitix.avachat.components.cell;

import android.content.Context;
import android.graphics.Color;

import com.calvitix.avachat.avachat.ACController;
import com.calvitix.avachat.components.subclasses.GDColor;
import com.calvitix.avachat.components.subclasses.RltImageView;
import com.calvitix.avachat.components.subclasses.RltTextView;
import com.calvitix.avachat.components.subclasses.RltView;
import com.calvitix.avachat.components.utils.RltViewUtils;
import com.calvitix.avachat.database.objects.ACAttachment;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Map;

public class MiniAttachmentCell extends RltView {
    public MiniAttachmentCellDelegate delegate;
    private RltImageView photoView;
    private RltTextView titleView;
    private RltTextView subtitleLbl;
    private ACAttachment attachment;
    private Map<String,Object> attachmentData;

    public void setDelegate(Object delegate) {
        this.delegate = (MiniAttachmentCellDelegate)delegate;
    }

    public MiniAttachmentCell(Context context, int[] cellBounds) {
        super(context, cellBounds);

        // Views are built here in the constructor, because this class extends RltView rather than
        // Cell.
        initView();
    }

    public void initView() {
        photoView = new RltImageView(getContext(), new int[] {0, 0, RltViewUtils.sizeForYSize(33), RltViewUtils.sizeForYSize(33)});
        this.addView(photoView);

        titleView = new RltTextView(getContext(), new int[] {photoView.getMaxRltX() + RltViewUtils.sizeForXSize(10), 0, getRltWidth()-photoView.getRltWidth()-RltViewUtils.sizeForXSize(10)-RltViewUtils.sizeForXSize(2), RltViewUtils.sizeForYSize(20.5)});
        titleView.setTextColor(Color.WHITE);
        titleView.setLightFont();
        titleView.setFontSize(17);
        this.addView(titleView);

        subtitleLbl = new RltTextView(getContext(), new int[] {photoView.getMaxRltX() + RltViewUtils.sizeForXSize(10), RltViewUtils.sizeForYSize(19.5), getRltWidth()-photoView.getRltWidth()-RltViewUtils.sizeForXSize(10)-RltViewUtils.sizeForXSize(2), RltViewUtils.sizeForYSize(13.5)});
        subtitleLbl.setTextColor(GDColor.parseColor("546979"));
        subtitleLbl.setLightFont();
        subtitleLbl.setFontSize(11);
        this.addView(subtitleLbl);
    }

    public void fastUpdateData(Object data) {
        if (data instanceof ACAttachment) {
           ACAttachment attachment = (ACAttachment)data;
            // Identity is the objectId. Rebinding the same attachment keeps the text and image,
            // while a new one blanks the old thumbnail until fullUpdateData loads its own.
            if (this.attachment == null || !this.attachment.objectId.equals(attachment.objectId)) {
                this.attachment = attachment;

                titleView.setText(this.attachment.title);
                subtitleLbl.setText(this.attachment.subtitle);

                ImageLoader.getInstance().cancelDisplayTask(photoView);
                photoView.setImageDrawable(null);
            }

        } else {
            Map<String,Object> attachmentData = (Map<String,Object>)data;
            // Map inputs are compared by their "id" value.
            if (this.attachmentData == null || !attachmentData.get("id").equals(this.attachmentData.get("id"))) {
                this.attachmentData = (Map<String,Object>)data;

                ACAttachment attachmentObject = (ACAttachment)this.attachmentData.get("attachment_object");
                if (attachmentObject != null) {
                    // Falls through to the ACAttachment branch, which sets the text;
                    // this.attachmentData stays set for later comparisons.
                    fastUpdateData(attachmentObject);
                } else {
                    clearData();
                    // clearData also nulls attachmentData, so it is set again here; the id
                    // comparison and the async callback's reference check depend on it.
                    this.attachmentData = (Map<String,Object>)data;
                }
            }
        }
    }

    public void fullUpdateData(Object data) {
        final MiniAttachmentCell cell = this;

        if (data instanceof ACAttachment) {
            this.attachment = (ACAttachment)data;

            // A non-empty remote URL is preferred; otherwise the attachment's in-memory bitmap is
            // shown.
            if (this.attachment.imageUrl != null && this.attachment.imageUrl.length() != 0) {
                ImageLoader.getInstance().displayImage(this.attachment.imageUrl, photoView);
            } else {
                photoView.setImageBitmap(this.attachment.imageBitmap);
            }
        } else {
            attachmentData = (Map<String,Object>)data;

            ACAttachment attachmentObject = (ACAttachment)attachmentData.get("attachment_object");
            if (attachmentObject != null) {
                fullUpdateData(attachmentObject);
            } else {
                if (this.delegate != null) {
                    // Captures the exact map requested, so the callback writes into that map and
                    // can tell whether the cell moved on.
                    final Map<String,Object> requestedData = attachmentData;
                    this.delegate.requestAttachmentObjectFromAttachmentData(attachmentData, new ACController.AttachmentObjectBlock() {
                        @Override
                        public void block(ACAttachment attachmentObject) {
                            if (attachmentObject != null) {
                                // Caching the object in the map lets the next bind of this map
                                // take the direct path without asking again.
                                requestedData.put("attachment_object", attachmentObject);
                                // The check is by reference: if the cell was rebound while the
                                // request was pending, the result is only cached and the view is
                                // left alone. Both update steps run so the text and the image
                                // appear together.
                                if (cell.attachmentData == requestedData) {
                                    cell.fastUpdateData(attachmentObject);
                                    cell.fullUpdateData(attachmentObject);
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Resets the identity fields too, so the next fastUpdateData treats any input as new.
     */
    public void clearData() {
        attachment = null;
        attachmentData = null;
        titleView.setText("");
        subtitleLbl.setText("");

        ImageLoader.getInstance().cancelDisplayTask(photoView);
        photoView.setImageDrawable(null);
    }

    public static interface MiniAttachmentCellDelegate {
        void requestAttachmentObjectFromAttachmentData(Map<String,Object> data, ACController.AttachmentObjectBlock block);
    }
}
