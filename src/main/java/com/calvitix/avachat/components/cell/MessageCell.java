/*
 * Renders one chat message row: a round avatar, the author name coloured by rank, an optional
 * bracketed title, a date pinned to the right edge, and the message body with clickable links.
 * initView builds the subviews once. fastUpdateData fills in the text and lays out the labels.
 * fullUpdateData starts the avatar download, reading the message that fastUpdateData stored, so it
 * must run after it. Taps on the avatar or name reach the delegate as didTapGameAccount, and a row
 * tap on an unsent TempMessage reaches it as didTapTempMessage.
 */
package com.calvitix.avachat.components.cell;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import com.calvitix.avachat.R;
import com.calvitix.avachat.avachat.ACController;
import com.calvitix.avachat.components.listview.Cell;
import com.calvitix.avachat.components.subclasses.GDColor;
import com.calvitix.avachat.components.subclasses.RltRoundedImageView;
import com.calvitix.avachat.components.subclasses.RltTextView;
import com.calvitix.avachat.components.utils.RltViewUtils;
import com.calvitix.avachat.components.utils.Utils;
import com.calvitix.avachat.database.databaseobjects.ACGameAccount;
import com.calvitix.avachat.database.databaseobjects.ACMessage;
import com.calvitix.avachat.database.objects.TempMessage;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Date;

public class MessageCell extends Cell {
    public MessageCellDelegate delegate;
    private ACMessage message;
    private RltRoundedImageView avatarView;
    private RltTextView authorLbl;
    private RltTextView dateLbl;
    private RltTextView ascTitleLbl;
    private RltTextView contentLbl;

    private static int avatarSide = 40;

    public MessageCell(Context context, int[] cellBounds) {
        super(context, cellBounds);

        // Wrapping the height lets the row grow with the wrapped body text of contentLbl.
        setRltHeight(LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void setDelegate(Object delegate) {
        this.delegate = (MessageCellDelegate)delegate;
    }

    @Override
    public void initView() {
        super.initView();

        // Captured so the anonymous listeners below can reach the cell's private authorTap and its
        // fields.
        final MessageCell cell = this;

        setBackgroundColor(Color.TRANSPARENT);

        avatarView = new RltRoundedImageView(getContext(), new int[] {RltViewUtils.sizeForXSize(15.5), RltViewUtils.sizeForYSize(10), RltViewUtils.sizeForYSize(37), RltViewUtils.sizeForYSize(37)});
        avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // A corner radius of half the width, converted by pxFromDp, turns the square avatar into a
        // circle.
        avatarView.setCornerRadius(RltViewUtils.pxFromDp(avatarView.getRltWidth())/2);
        avatarView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                cell.authorTap();
            }
        });
        this.addView(avatarView);

        int edgeSpace = RltViewUtils.sizeForXSize(10);
        // The author, date and title labels all start at the same frame; fastUpdateData later
        // moves the date and title to the right edge and narrows the author label to the space
        // left over.
        authorLbl = new RltTextView(getContext(), new int[]{ avatarView.getMaxRltX() + edgeSpace, RltViewUtils.sizeForYSize(10), getRltWidth(), RltViewUtils.sizeForYSize(17)});
        authorLbl.setSingleLine(true);
        authorLbl.setEllipsize(TextUtils.TruncateAt.END);
        authorLbl.setNormalFont();
        authorLbl.setFontSize(14);
        authorLbl.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                cell.authorTap();
            }
        });
        this.addView(authorLbl);

        dateLbl = new RltTextView(getContext(), new int[] { avatarView.getMaxRltX() + edgeSpace, RltViewUtils.sizeForYSize(10), getRltWidth(), RltViewUtils.sizeForYSize(17) });
        dateLbl.setLightFont();
        dateLbl.setFontSize(13);
        this.addView(dateLbl);

        ascTitleLbl = new RltTextView(getContext(), new int[] { avatarView.getMaxRltX() + edgeSpace, RltViewUtils.sizeForYSize(10), getRltWidth(), RltViewUtils.sizeForYSize(17) });
        ascTitleLbl.setBoldFont();
        ascTitleLbl.setFontSize(10);
        ascTitleLbl.setTextColor(GDColor.parseColor("FFEA00"));
        ascTitleLbl.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
        this.addView(ascTitleLbl);

        // The body sits 5.5 units below the author label and spans from the avatar's right edge
        // plus the gap to 2 units short of the cell's right edge.
        contentLbl = new RltTextView(getContext(), new int[] {avatarView.getMaxRltX() + edgeSpace, authorLbl.getMaxRltY()+RltViewUtils.sizeForYSize(5.5), getRltWidth()-avatarView.getMaxRltX()-edgeSpace-RltViewUtils.sizeForXSize(2), RltViewUtils.sizeForYSize(16)});
        // LinkMovementMethod makes link spans in the message string respond to taps.
        contentLbl.setMovementMethod(LinkMovementMethod.getInstance());
        contentLbl.getRltLayoutParams().height = LayoutParams.WRAP_CONTENT;
        contentLbl.setLightFont();
        contentLbl.setFontSize(13);
        // Bottom padding sets the space before the next row, because the cell's height wraps this
        // label.
        contentLbl.setPadding(0, 0, 0, RltViewUtils.sizeForYSize(20));
        this.addView(contentLbl);

        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a TempMessage whose sent flag is false reacts to a row tap; sent and
                // ordinary messages ignore it.
                if (cell.message instanceof TempMessage && !((TempMessage)cell.message).sent) {
                    if (cell.delegate != null) {
                        cell.delegate.didTapTempMessage(cell, (TempMessage) cell.message);
                    }
                }
            }
        });
    }

    @Override
    public void fastUpdateData(Object data) {
        ACMessage message = (ACMessage) data;

        // Messages of type "action" draw their body in actionTextColor instead of the normal
        // message colour.
        int messageColor = ACController.messageColor;
        if (message.message_type != null && message.message_type.equals("action")) {
            messageColor = ACController.actionTextColor;
        }

        // The rebind runs only when a different object is passed, compared by reference. Passing
        // the same object again skips straight to the sent-state colour update below.
        if (this.message == null || this.message != message) {
            // The avatar is reset only when the author changes, so a reused cell for the same
            // author keeps its image. Cancelling the pending load stops an earlier author's avatar
            // from landing in this view.
            if (this.message == null || !this.message.author_id.equals(message.author_id)) {
                ImageLoader.getInstance().cancelDisplayTask(avatarView);
                avatarView.setImageResource(R.drawable.default_square_image);
            }

            this.message = message;

            // "admin" and "owner" pick their own colours; a null or any other rank uses the normal
            // colour.
            int rankNameColor = ACController.normalRankNameColor;
            if (this.message.rank != null && this.message.rank.equals("admin")) {
                rankNameColor = ACController.adminRankNameColor;
            }else if(this.message.rank != null && this.message.rank.equals("owner")) {
                rankNameColor = ACController.ownerRankNameColor;
            }

            authorLbl.setTextColor(rankNameColor);
            authorLbl.setText(this.message.authorDisplayName());

            String dateStr = Utils.formatDateForDate(this.message.created_at, new Date());
            dateLbl.setText(dateStr);
            // The width is the measured text plus 5 units of margin, and x is set so the label's
            // right edge meets the cell's right edge.
            int dateLblWidth = Utils.rltWidthForText(dateLbl.getPaint(), dateStr)+RltViewUtils.sizeForXSize(5);
            dateLbl.setRltX(getRltWidth()-dateLblWidth);
            dateLbl.setRltWidth(dateLblWidth);

            // The title shows as "[title]" only when it is non-empty; otherwise the label's width
            // is just the 5-unit margin.
            String ascTitleStr = "";
            if (this.message.author.asc_title != null && !this.message.author.asc_title.equals("")) {
                ascTitleStr = String.format("[%s]", this.message.author.asc_title);
            }

            ascTitleLbl.setText(ascTitleStr);
            int ascTitleLblWidth = Utils.rltWidthForText(ascTitleLbl.getPaint(), ascTitleStr)+RltViewUtils.sizeForXSize(5);
            // The title sits directly left of the date, and the author gets the rest. For example,
            // with a cell width of 320, author x 60, title 40 and date 50, the author width is
            // 170.
            ascTitleLbl.setRltX(getRltWidth() - dateLbl.getRltWidth() - ascTitleLblWidth);
            ascTitleLbl.setRltWidth(ascTitleLblWidth);
            authorLbl.setRltWidth(getRltWidth()-authorLbl.getRltX()-ascTitleLbl.getRltWidth()-dateLbl.getRltWidth());

            contentLbl.setTextColor(messageColor);
            contentLbl.setText(this.message.getMessageString());

            // The label frames and text changed, so the wrapped height must be measured again.
            requestLayout();
        }

        // This runs on every call, even for the same object, so a TempMessage that becomes sent
        // returns from half alpha to full colour.
        if (this.message instanceof TempMessage) {
            if (((TempMessage)this.message).sent) {
                contentLbl.setTextColor(messageColor);
            } else {
                contentLbl.setTextColor(Utils.adjustAlpha(messageColor, 0.5f));
            }
        }
     }

    @Override
    public void fullUpdateData(Object data) {
        // Uses the author of the message stored by fastUpdateData.
        ImageLoader.getInstance().displayImage(this.message.author.avatar, avatarView);
    }

    private void authorTap() {
        if (this.delegate != null) {
            // The delegate receives the author account of the bound message.
            delegate.didTapGameAccount(this, this.message.author);
        }
    }

    /**
     * Callbacks the owner implements to handle taps on the cell.
     */
    public static interface MessageCellDelegate {
        void didTapGameAccount(MessageCell cell, ACGameAccount account);
        void didTapImageLink(MessageCell cell, String href);
        void didTapTempMessage(MessageCell cell, TempMessage tempMessage);
    }
}
