/*
 * Shows the attachment maps of an AttachmentsMessage as a row of MiniAttachmentCell views inside a
 * holder view, together with a bubble image. The bubble's drawable depends on whether the message
 * is the last one. fastUpdateData rebinds the mini cells only when the attachment list changes,
 * but it updates the bubble on every call. fullUpdateData then loads each bound cell's content.
 * Requests from the mini cells are forwarded to this cell's delegate, and a tap reports the
 * attachment at the tapped column's index.
 */
package com.calvitix.avachat.components.cell;

import android.content.Context;
import android.view.View;

import com.calvitix.avachat.R;
import com.calvitix.avachat.avachat.ACController;
import com.calvitix.avachat.components.listview.Cell;
import com.calvitix.avachat.components.subclasses.FakeRltView;
import com.calvitix.avachat.components.subclasses.RltImageView;
import com.calvitix.avachat.components.utils.RltViewUtils;
import com.calvitix.avachat.components.utils.Utils;
import com.calvitix.avachat.database.objects.AttachmentsMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AttachmentStatusCell extends Cell {

  public static interface AttachmentStatusCellDelegate {
    public void didTapAttachment(AttachmentStatusCell cell,Map<String,String> attachment);
    public void requestAttachmentObjectFromAttachmentData(Map<String,Object> data,ACController.AttachmentObjectBlock callBack);
  }

  private int numColumns;

  private List attachmentCells;

  private FakeRltView attachmentHolderView;

  private List attachmentList;

  private RltImageView bubbleView;

  private AttachmentsMessage message;

  public AttachmentStatusCellDelegate delegate;
  /**
   * The argument is cast, so any non-null object that does not implement
   * AttachmentStatusCellDelegate throws ClassCastException.
   */
  public void setDelegate(Object delegate) {
    this.delegate = (AttachmentStatusCellDelegate) delegate;
  }

  public AttachmentStatusCell(Context context,int size[],int columns) {
    super(context,size);
    setRltHeight(LayoutParams.WRAP_CONTENT);
    // numColumns must be set before initCellWithNumColumns, which sizes and creates the columns
    // from it.
    numColumns = columns;
    initCellWithNumColumns();
  }

  public AttachmentStatusCell(Context context,int size[]) {
    super(context,size);
    setRltHeight(LayoutParams.WRAP_CONTENT);
    numColumns = 2;
    initCellWithNumColumns();
  }

  public void initView() {
    super.initView();
  }

  public static int marginLeft() {
    // The trailing 30-unit gap is subtracted again when the bubble is placed, so the bubble starts
    // 30 units left of the first column.
    return RltViewUtils.sizeForXSize(15.5) +RltViewUtils.sizeForYSize(37) +RltViewUtils.sizeForXSize(30);
  }

  public static int marginRight(){
    // This wide right margin confines the columns to a narrow strip at the left of the cell.
    return RltViewUtils.sizeForXSize(205);
  }

  public static  int marginBottom() {
    return RltViewUtils.sizeForYSize(10);
  }

  public static int spaceBetweenCell() {
    return RltViewUtils.sizeForXSize(7.5);
  }

  public static int cellWidthSideFor(int size[],int numColumns) {
    // Splits the space left after both margins and the gaps evenly, truncating. For example, width
    // 400, left margin 80, right 205, gap 7 and 2 columns give (400-205-80-7)/2 = 54.
    int cellWidth  = (int) (size[2]-marginRight()-marginLeft()-(spaceBetweenCell()*(numColumns-1)))/numColumns;
    return cellWidth;
  }

  public static int heightFor(int size[],int numColumns) {
    // The height ignores both arguments: one 33-unit row plus the bottom margin.
    return RltViewUtils.sizeForYSize(33)+ marginBottom();
  }

  public void initCellWithNumColumns() {
    int cellWidth = cellWidthSideFor(getBounds(), numColumns);

      final AttachmentStatusCell statusCell = this;

    int f[] = getBounds();
    attachmentHolderView = new FakeRltView(getContext(),f);
    // The mini cells and the bubble are added to this holder, not directly to this cell.
    attachmentHolderView.addInsideView(this);

    attachmentCells = new ArrayList();

    for (int i=0; i<numColumns; i++) {
      int f_[] = new int[4];
      // Column i starts at marginLeft plus i times the sum of cell width and gap.
      f_[0] = marginLeft()+(spaceBetweenCell()+cellWidth)*i;
      f_[1] = 0;
      f_[2] = cellWidth;
      f_[3] = RltViewUtils.sizeForYSize(33) + marginBottom();

      final MiniAttachmentCell cell = new MiniAttachmentCell(getContext(),f_);
      cell.setDelegate(new MiniAttachmentCell.MiniAttachmentCellDelegate() {
        @Override
        public void requestAttachmentObjectFromAttachmentData(Map<String, Object> data, ACController.AttachmentObjectBlock callBack) {
          // With no delegate set, the request is dropped and the callback is never invoked.
          if (statusCell.delegate !=null) {
            statusCell.delegate.requestAttachmentObjectFromAttachmentData(data, callBack);
          }
        }
      });
      cell.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
              // The column index is looked up at tap time and checked against the current list, so
              // tapping a cleared column reports nothing.
              int index = attachmentCells.indexOf(cell);
              if (index>=0 && index<attachmentList.size()) {
                if (statusCell.delegate!=null) {
                  statusCell.delegate.didTapAttachment(statusCell, (Map) attachmentList.get(index));
                }
              }
            }
          });
      attachmentHolderView.addView(cell);
      attachmentCells.add(cell);
    }

    // Starting empty makes the size check in fastUpdateData force the first bind.
    attachmentList = new ArrayList();

    {
      int size_[] = new int[4];
      // The bubble spans 317 x-units starting 30 units left of the first column. It is as tall as
      // a mini cell plus its bottom margin.
      size_[0] = marginLeft()-RltViewUtils.sizeForXSize(30);
      size_[1] = 0;
      size_[2] = RltViewUtils.sizeForXSize(317);
      size_[3] = RltViewUtils.sizeForYSize(33) + marginBottom() ;

      bubbleView = new RltImageView(getContext(),size_);
      bubbleView.setBackgroundResource(R.drawable.bubble_middle);
      attachmentHolderView.addView(bubbleView);
    }
  }

  public void fastUpdateData(Object data) {
    message = (AttachmentsMessage) data;

      List attachmentData = message.attachmentsData;

    // An empty current list always rebinds. Otherwise the cells are rebound only when
    // Utils.compareList reports a difference.
    if (attachmentList.size()==0 || !Utils.compareList(attachmentData,attachmentList)) {
        attachmentList = attachmentData;

      int index = 0;
      for (Object o:attachmentCells) {
        MiniAttachmentCell cell =(MiniAttachmentCell) o;
        if (index<attachmentList.size()) {
          Map<String,String> attachment = (Map) attachmentList.get(index);
          cell.fastUpdateData(attachment);
        }else {
          // Columns past the list's end are cleared so a reused row shows no leftover attachments.
          cell.clearData();
        }
        ++index;
      }
    }

    // This runs outside the list check, so the bubble follows isLast even when the attachments are
    // unchanged.
    if (message.isLast) {
      bubbleView.setBackgroundResource(R.drawable.bubble_bottom);
    }else {
      bubbleView.setBackgroundResource(R.drawable.bubble_middle);
    }

  }

  /**
   * The argument is ignored; the method walks the list bound by fastUpdateData, so that method
   * must run first.
   */
  public void fullUpdateData(Object data){
    int index = 0;
    for(Object o:attachmentList) {
      Map<String,String>  attachment = (Map) o;
      // Each attachment index is used directly as a column index, so the list may hold at most
      // numColumns entries.
      MiniAttachmentCell cell = (MiniAttachmentCell) attachmentCells.get(index);
      cell.fullUpdateData(attachment);
      ++index;
    }
  }

}
