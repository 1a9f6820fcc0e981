/*
 * Shows one attachment as a 33-unit square photo with a title and a smaller subtitle beside it.
 * The bound data is either an ACAttachment or a map describing one. When the map has no
 * "attachment_object" entry, the object is requested through the delegate and cached back into
 * that map. fastUpdateData changes the text only when the identity changes, fullUpdateData loads
 * the image, and clearData resets the cell for reuse.
 */
package com.calvitix.avachat.components.cell;

import android.content.Context;
import android.graphics.Color;

import com.calvitix.avachat.avachat.ACController;
import com.calvitix.avachat.components.listview.Cell;
import com.calvitix.avachat.components.subclasses.GDColor;
import com.calvitix.avachat.components.subclasses.RltImageView;
import com.calvitix.avachat.components.subclasses.RltTextView;
import com.calvitix.avachat.components.utils.RltViewUtils;
import com.calvitix.avachat.database.objects.ACAttachment;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Map;

public class AttachmentCell extends Cell {

  /**
   * The callback may run after the cell has been rebound, which is why fullUpdateData compares map
   * identity before drawing the result.
   */
  public static interface AttachmentCellDelegate {
    public void requestAttachmentObjectFromAttachmentData(Map<String,Object> data,ACController.AttachmentObjectBlock callBack);
  }

  private RltImageView photoView;
  private RltTextView titleView,subtitleLbl;

  private ACAttachment attachment;
  private Map<String,Object> attachmentData;

  public AttachmentCellDelegate delegate;
  /**
   * The argument is cast, so any non-null object that does not implement AttachmentCellDelegate
   * throws ClassCastException; null is accepted and disables requests.
   */
  public void setDelegate(Object delegate) {
    this.delegate = (AttachmentCellDelegate) delegate;
  }

  public AttachmentCell(Context context,int size[]) {
    super(context,size);
  }

  public void initView() {
    super.initView();
    {
      int f[] = new int[4];
      f[0] = 0;
      f[1] = 0;
      f[2] = RltViewUtils.sizeForYSize(33);
      f[3] = RltViewUtils.sizeForYSize(33);

      photoView = new RltImageView(getContext(), f);
      addView(photoView);
    }

    {
      int f[] = new int[4];
      f[0] = photoView.getMaxRltX()+RltViewUtils.sizeForXSize(10);
      f[1] = 0;
      // The text starts 10 x-units right of the photo. Its width is the cell width minus the
      // photo, that gap and a 2-unit right inset.
      f[2] = getRltWidth()-photoView.getRltWidth()-RltViewUtils.sizeForXSize(10)-RltViewUtils.sizeForXSize(2);
      f[3] = RltViewUtils.sizeForYSize(20.5);

      titleView = new RltTextView(getContext(),f);
      titleView.setTextColor(Color.WHITE);
      titleView.setLightFont();
      titleView.setFontSize(17);
      addView(titleView);
    }

    {
      int f[] = new int[4];
      f[0] = photoView.getMaxRltX()+RltViewUtils.sizeForXSize(10);
      // The subtitle starts at 19.5 y-units, so it overlaps the 20.5-unit-tall title by one unit.
      f[1] = RltViewUtils.sizeForYSize(19.5);
      f[2] = getRltWidth()-photoView.getRltWidth()-RltViewUtils.sizeForXSize(10)-RltViewUtils.sizeForXSize(2);
      f[3] = RltViewUtils.sizeForYSize(13.5);

      subtitleLbl= new RltTextView(getContext(),f);
      subtitleLbl.setTextColor(GDColor.parseColor("546979"));
      subtitleLbl.setLightFont();
      subtitleLbl.setFontSize(11);
      addView(subtitleLbl);
    }
  }

  public void clearData() {
    attachment = null;
    attachmentData = null;

    titleView.setText("");
    subtitleLbl.setText("");

    // Cancelling the pending ImageLoader task first keeps an earlier download from landing in this
    // reused view.
    ImageLoader.getInstance().cancelDisplayTask(photoView);
    photoView.setImageDrawable(null);
  }

  public void fastUpdateData(final Object data) {
    if (data instanceof ACAttachment) {
      ACAttachment att = (ACAttachment) data;
      // The cell resets only when the objectId differs, so repeated binds of the same attachment
      // keep an image that has already loaded.
      if (this.attachment==null || !this.attachment.objectId.equals(att.objectId)) {
        attachment = att;
        titleView.setText(attachment.title);
        subtitleLbl.setText(attachment.subtitle);
        ImageLoader.getInstance().cancelDisplayTask(photoView);
        photoView.setImageDrawable(null);
      }
    }else {
      // Anything that is not an ACAttachment is treated as a map, and that map must hold a
      // non-null "id" for the comparison.
      Map<String,Object> newAttachmentData = (Map)data;
      if (attachmentData==null || !newAttachmentData.get("id").equals(attachmentData.get("id"))) {
        attachmentData = (Map)data;

        ACAttachment attachObj = (ACAttachment) attachmentData.get("attachment_object");
        if (attachObj !=null) {
          // A cached object goes through the ACAttachment branch, which compares it against the
          // previous attachment by objectId.
          fastUpdateData(attachObj);
        }else {
          clearData();
          // clearData nulls attachmentData, so it is set again here; the identity check in the
          // delegate callback depends on this field.
          attachmentData = (Map)data;
        }
      }
    }
  }

  public void fullUpdateData(final Object data) {
    if (data instanceof ACAttachment) {
      attachment = (ACAttachment) data;
        // A null or empty imageUrl means the bitmap is held on the object itself. Otherwise
        // ImageLoader loads the URL into the view.
        if (attachment.imageUrl ==null || attachment.imageUrl.length() == 0) {
            photoView.setImageBitmap(attachment.imageBitmap);
        }else {
            ImageLoader.getInstance().displayImage(attachment.imageUrl, photoView);
        }
    }else {
      attachmentData = (Map)data;
      ACAttachment attachObj = (ACAttachment) attachmentData.get("attachment_object");
      if (attachObj !=null) {
        fullUpdateData(attachObj);
      }else {
        if (delegate !=null) {
          final AttachmentCell cell =this;
          // Capturing this exact map instance lets the callback tell whether the cell still shows
          // the same data.
          final Map<String,Object> requestedData = attachmentData;
          delegate.requestAttachmentObjectFromAttachmentData(attachmentData, new ACController.AttachmentObjectBlock() {
            @Override
            public void block(ACAttachment attachment) {
              // The result is cached in the map even if the cell has moved on, so the next bind of
              // that map skips the request.
              requestedData.put("attachment_object",attachment);
              // This is a reference comparison: when the cell was rebound in the meantime, the
              // late result is not drawn here.
              if (cell.attachmentData == requestedData) {
                cell.fastUpdateData(attachment);
                // The text is set first through fastUpdateData, then the image is loaded.
                cell.fullUpdateData(attachment);
              }
              }
          });
        }
      }
    }
  }


}
