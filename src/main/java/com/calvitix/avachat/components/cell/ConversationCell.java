/*
 * Renders one conversation row: a round avatar with a status dot, the conversation name with an
 * optional bracketed title beside it, and the newest message beneath. initView builds the child
 * views once at fixed relative positions. fastUpdateData then restyles and refills them from an
 * ACConversation, and fullUpdateData starts the avatar load through the shared ImageLoader. Both
 * update methods write the conversation field, and fastUpdateData compares its id with the
 * incoming item to decide whether the avatar must be reset.
 */
package com.calvitix.avachat.components.cell;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.ImageView;

import com.calvitix.avachat.R;
import com.calvitix.avachat.avachat.ACController;
import com.calvitix.avachat.components.listview.Cell;
import com.calvitix.avachat.components.subclasses.GDColor;
import com.calvitix.avachat.components.subclasses.RltImageView;
import com.calvitix.avachat.components.subclasses.RltRoundedImageView;
import com.calvitix.avachat.components.subclasses.RltTextView;
import com.calvitix.avachat.components.utils.RltViewUtils;
import com.calvitix.avachat.components.utils.Utils;
import com.calvitix.avachat.database.databaseobjects.ACConversation;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ConversationCell extends Cell 
{
	/**
	 * Null until the first update, so the first fastUpdateData always resets the avatar.
	 */
	private ACConversation conversation;

	private RltTextView conversationNameLbl;
	private RltTextView newestMessageLbl;
	private RltTextView ascTitleLbl;
	private RltImageView statusIconView;
	private RltRoundedImageView iconView;
	//==============================================================================================
	// Initializers
	//==============================================================================================
	public ConversationCell(Context context,int[] bounds) 
	{
		super(context,bounds);
	}
	public void initView()
	{
		super.initView();
		
		iconView = new RltRoundedImageView(getContext(),new int[]{RltViewUtils.sizeForXSize(7.0), RltViewUtils.sizeForYSize(4.0),RltViewUtils.sizeForYSize(42.0), RltViewUtils.sizeForYSize(42.0)});
		iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// Corner radius is half the side, which turns the square image into a circle.
		iconView.setCornerRadius(RltViewUtils.pxFromDp(iconView.getRltWidth())/2);
		addView(iconView);
		{
			int side = RltViewUtils.sizeForYSize(10.0);
			statusIconView = new RltImageView(getContext(),new int[]{RltViewUtils.sizeForXSize(37.5), RltViewUtils.sizeForYSize(8.0),side,side});
			statusIconView.setBackgroundResource(R.drawable.online_indicator);
			addView(statusIconView);
		}
		// The name spans from 7.5 units right of the avatar to 2 units before the cell's right
		// edge; fastUpdateData recomputes this same limit, so both places must change together.
		conversationNameLbl = new RltTextView(getContext(), new int[]{iconView.getMaxRltX()+RltViewUtils.sizeForXSize(7.5), RltViewUtils.sizeForYSize(8.0), getRltWidth() - iconView.getMaxRltX()-RltViewUtils.sizeForXSize(7.5)-RltViewUtils.sizeForXSize(2.0), RltViewUtils.sizeForYSize(18.0)});
		conversationNameLbl.setSingleLine(true);
		conversationNameLbl.setEllipsize(TextUtils.TruncateAt.END);
		conversationNameLbl.setTextColor(ACController.conversationCellNameColor);
		conversationNameLbl.setFontSize(14.0);
		conversationNameLbl.setLightFont();
		addView(conversationNameLbl);
		
		// Provisional frame only; fastUpdateData moves this title label to just after the measured
		// name.
		ascTitleLbl = new RltTextView(getContext(), new int[]{iconView.getMaxRltX(), RltViewUtils.sizeForYSize(8.0), getRltWidth(), RltViewUtils.sizeForYSize(18.0)});
		ascTitleLbl.setBoldFont();
		ascTitleLbl.setFontSize(10.0);
		ascTitleLbl. setTextColor(GDColor.parseColor("FFEA00"));
		ascTitleLbl.setGravity(Gravity.CENTER_VERTICAL);
		addView(ascTitleLbl);
		
		newestMessageLbl = new RltTextView(getContext(),new int[]{conversationNameLbl.getRltX(), conversationNameLbl.getMaxRltY()+RltViewUtils.sizeForYSize(3.5), getRltWidth()-iconView.getRltWidth(), RltViewUtils.sizeForYSize(15.0)});
		newestMessageLbl.setSingleLine(true);
		newestMessageLbl.setEllipsize(TextUtils.TruncateAt.END);
		newestMessageLbl.setTextColor(ACController.conversationCellSubMessageColor);
		newestMessageLbl.setFontSize(11.0);
		newestMessageLbl.setLightFont();
		addView(newestMessageLbl);
	}
	//==============================================================================================
	// Update
	//==============================================================================================
	public void fastUpdateData(Object obj)
	{
		ACConversation conv = (ACConversation) obj;
		// Only when the bound item changes is the pending avatar load cancelled and the
		// placeholder shown, so the previous item's image cannot land on this row; rebinding the
		// same id keeps the loaded image.
		if(conversation ==null || conversation.id.equals(conv.id) == false)
		{
			ImageLoader.getInstance().cancelDisplayTask(iconView);
			iconView.setImageResource(R.drawable.default_square_image);
		}
		this.conversation = conv;
		
		// Any status other than exactly "online", including null, shows the offline dot.
		if(conversation.status!=null && conversation.status.equals("online"))
			statusIconView.setImageResource(R.drawable.online_indicator); 
		else
			statusIconView.setImageResource(R.drawable.offline_indicator);
		
		// The row is marked unread only when both dates exist and the newest message is strictly
		// later than the last view; a missing date counts as read. Each branch sets every style,
		// so a reused cell keeps nothing from the other state.
		if(conversation.latestMessageDate()!=null && conversation.last_view_date!=null && conversation.latestMessageDate().compareTo(conversation.last_view_date) > 0)
		{
			newestMessageLbl.setNormalFont();
			newestMessageLbl.setTextColor(Color.WHITE);
			
			conversationNameLbl.setBoldFont();
		}
		else
		{
			newestMessageLbl.setLightFont();
			newestMessageLbl.setTextColor(ACController.conversationCellSubMessageColor);
			
			conversationNameLbl.setLightFont();
		}
		
		// This overrides the name color set in initView: one fixed color for guild, another for
		// admin, white otherwise.
		if(conversation.conversation_type.equals("guild"))
			conversationNameLbl.setTextColor(GDColor.parseColor("CA3BE7"));
		else if(conversation.conversation_type.equals("admin"))
			conversationNameLbl.setTextColor(GDColor.parseColor("00DC30"));
		else
			conversationNameLbl.setTextColor(Color.WHITE);
		
		// Action messages are turned into display text first; with no latest message the line is
		// cleared.
		if(conversation.getLatestMessage()!=null && conversation.getLatestMessage().message_type!=null && conversation.getLatestMessage().message_type.equals("action"))
			newestMessageLbl.setText(Utils.displayStringFromActionMessageString(conversation.getLatestMessage().content));
		else if(conversation.getLatestMessage()!=null)
			newestMessageLbl.setText(conversation.getLatestMessage().content);
		else
			newestMessageLbl.setText("");
		conversationNameLbl.setText(conversation.displayName());

		// The name is shrunk so the title fits. Example: limit 250, title 40, measured name 230
		// plus 5 gives 235; min(235, 210) = 210, so the name ellipsizes at 210 and the title
		// starts 210 units after it.
		if(conversation.conversation_type.equals("one_one") || conversation.conversation_type.equals("admin"))
		{
			String ascString = "";
			if(conversation.ascTitle()!=null && conversation.ascTitle().equals("")==false)
				ascString = String.format("[%s]", conversation.ascTitle());
			
			int nameWidth = Utils.rltWidthForText(conversationNameLbl.getPaint(), conversation.displayName())+RltViewUtils.sizeForXSize(5.0);
			int ascWidth = Utils.rltWidthForText(ascTitleLbl.getPaint(),ascString);
			
			int limitWidth = getRltWidth() - iconView.getMaxRltX()-RltViewUtils.sizeForXSize(7.5)-RltViewUtils.sizeForXSize(2.0);
			
			nameWidth = Math.min(nameWidth, limitWidth-ascWidth);
			
			ascTitleLbl.setRltX(conversationNameLbl.getRltX()+nameWidth);	
			ascTitleLbl.setRltWidth(ascWidth);	
			ascTitleLbl.setText(ascString);
			
			// Layout is requested only when the width really changes.
			if(nameWidth != conversationNameLbl.getRltWidth())
			{
				conversationNameLbl.setRltWidth(nameWidth);
				requestLayout();
			}
			conversationNameLbl.setText(conversation.displayName());
		}
		else
		{
			// Other types restore the full name width and clear the title, undoing narrowing left
			// by an earlier item.
			conversationNameLbl.setRltWidth(getRltWidth() - iconView.getMaxRltX()-RltViewUtils.sizeForXSize(7.5)-RltViewUtils.sizeForXSize(2.0));
			ascTitleLbl.setText("");
		}
	}
	public void fullUpdateData(Object obj)
	{
		this.conversation = (ACConversation)obj;

		ImageLoader.getInstance().displayImage(conversation.iconUrl(), iconView);
	}
	@Override
	public void setCellSelected(boolean selected)
	{
		super.setCellSelected(selected);
		if(selected)
			setBackgroundResource(R.drawable.round_corner_border);
		else
			setBackgroundResource(0);
	}
}
