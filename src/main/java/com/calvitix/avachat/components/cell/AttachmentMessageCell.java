/*
 * Shows the attachment maps of an AttachmentsMessage as a fixed row of MiniAttachmentCell views,
 * one per column, inside a holder view. fastUpdateData swaps in the message's list only when it
 * differs from the current one, and it clears the columns past the list's end. fullUpdateData then
 * asks each bound cell to load its content. Requests and taps from the mini cells are passed on to
 * this cell's delegate.
 */
package com.calvitix.avachat.components.cell;

import android.content.Context;
import android.view.View;

import com.calvitix.avachat.avachat.ACController;
import com.calvitix.avachat.components.listview.Cell;
import com.calvitix.avachat.components.subclasses.FakeRltView;
import com.calvitix.avachat.components.utils.RltViewUtils;
import com.calvitix.avachat.components.utils.Utils;
import com.calvitix.avachat.database.objects.AttachmentsMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AttachmentMessageCell extends Cell {

  public static interface AttachmentMessageCellDelegate {
    public void didTapAttachment(AttachmentMessageCell cell,Map<String,String> attachment);
    public void requestAttachmentObjectFromAttachmentData(Map<String,Object> data,ACController.AttachmentObjectBlock callBack);
  }

  /**
   * Set by the constructors before initCellWithNumColumns runs. It fixes how many mini cells are
   * created.
   */
  private int numColumns;

  /**
   * Mini cells in column order; a cell's position here is the index of the attachment it shows.
   */
  private List attachmentCells;

  private FakeRltView attachmentHolderView;

  /**
   * Holds the message's own list by reference once bound. It starts empty so the first
   * fastUpdateData call always binds.
   */
  private List attachmentList;

  private AttachmentsMessage message;

  public AttachmentMessageCellDelegate delegate;
  public void setDelegate(Object delegate) {
    this.delegate = (AttachmentMessageCellDelegate) delegate;
  }

  public AttachmentMessageCell(Context context,int size[],int columns) {
    super(context,size);
    setRltHeight(LayoutParams.WRAP_CONTENT);
      numColumns = columns;
    initCellWithNumColumns();
  }

  public AttachmentMessageCell(Context context,int size[]) {
    super(context,size);
    setRltHeight(LayoutParams.WRAP_CONTENT);
    numColumns = 2;
    initCellWithNumColumns();
  }

  public void initView() {
    super.initView();
  }

  public static int marginLeft() {
      return RltViewUtils.sizeForXSize(15.5) +RltViewUtils.sizeForYSize(37) +RltViewUtils.sizeForXSize(10.5);
  }

  public static int marginRight(){
    return RltViewUtils.sizeForXSize(29);
  }

  public static  int marginBottom() {
    return RltViewUtils.sizeForYSize(10);
  }

  public static int spaceBetweenCell() {
    return RltViewUtils.sizeForXSize(7.5);
    }

  public static int cellWidthSideFor(int size[],int numColumns) {
    // Splits the width left after both margins and the gaps between columns evenly, truncating.
    // For example, width 320, margins 60 and 29, gap 7 and 2 columns give (320-29-60-7)/2 = 112.
    int cellWidth  = (int) (size[2]-marginRight()-marginLeft()-(spaceBetweenCell()*(numColumns-1)))/numColumns;
    return cellWidth;
  }

  public static int heightFor(int size[],int numColumns) {
    // The height ignores both arguments: one 33-unit row plus the bottom margin.
    return RltViewUtils.sizeForYSize(33)+ marginBottom();
  }

    public void initCellWithNumColumns() {
        final AttachmentMessageCell messageCell = this;
      int cellWidth = cellWidthSideFor(getBounds(), numColumns);

      int f[] = getBounds();
      attachmentHolderView = new FakeRltView(getContext(),f);
      // The mini cells are added to this holder, not directly to this cell.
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
              if (messageCell.delegate !=null) {
                messageCell.delegate.requestAttachmentObjectFromAttachmentData(data, callBack);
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
                if (messageCell.delegate!=null) {
                  messageCell.delegate.didTapAttachment(messageCell, (Map) attachmentList.get(index));
                }
              }
            }
          });
          attachmentHolderView.addView(cell);
          attachmentCells.add(cell);
      }

      attachmentList = new ArrayList();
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
