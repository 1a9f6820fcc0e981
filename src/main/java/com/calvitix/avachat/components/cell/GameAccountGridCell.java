/*
 * Renders one game-account entry with a friend action button and a block button, and routes taps
 * to a delegate. initView builds the views and wires taps on the avatar, name and username to
 * profilePressed, and taps on the two buttons to actionPressed and blockPressed. fastUpdateData
 * picks which button is visible from the account's role and relationship fields, then narrows the
 * labels to make room for it. fullUpdateData starts the avatar load; both update methods set
 * gameAccount, which each press passes to the delegate.
 */
package com.calvitix.avachat.components.cell;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.calvitix.avachat.R;
import com.calvitix.avachat.avachat.ACController;
import com.calvitix.avachat.components.customviews.BlockBtn;
import com.calvitix.avachat.components.customviews.FriendIconBtn;
import com.calvitix.avachat.components.listview.Cell;
import com.calvitix.avachat.components.subclasses.RltRoundedImageView;
import com.calvitix.avachat.components.subclasses.RltTextView;
import com.calvitix.avachat.components.utils.RltViewUtils;
import com.calvitix.avachat.database.databaseobjects.ACGameAccount;
import com.nostra13.universalimageloader.core.ImageLoader;

public class GameAccountGridCell extends Cell 
{
	private ACGameAccount gameAccount;
	/**
	 * Optional receiver of taps; when null, every press is ignored.
	 */
	public GameAccountGridCellDelegate delegate;
	
	private RltTextView displaynameLbl;
	private RltTextView usernameLbl;
	private BlockBtn blockBtn;
	private FriendIconBtn actionBtn;
	private RltRoundedImageView iconView;
	
	public interface GameAccountGridCellDelegate
	{
		public void profilePressed(ACGameAccount user);
		public void actionPressed(FriendIconBtn btn,ACGameAccount user);
		public void blockPressed(BlockBtn btn,ACGameAccount user);
	}
	//==============================================================================================
	// Initializers
	//==============================================================================================
	public GameAccountGridCell(Context context,int[] bounds) 
	{
		super(context,bounds);
	}
	/**
	 * The argument must implement GameAccountGridCellDelegate, or the cast throws
	 * ClassCastException.
	 */
	public void setDelegate(Object mDelegate) 
	{
		delegate = (GameAccountGridCellDelegate) mDelegate;
	}
	public void initView()
	{
		super.initView();
		
		// Inside the anonymous listeners `this` is the listener, so the cell is captured here to
		// reach its private press methods.
		final GameAccountGridCell cell = this;
		iconView = new RltRoundedImageView(getContext(),new int[]{RltViewUtils.sizeForXSize(7.0), RltViewUtils.sizeForYSize(4.0),RltViewUtils.sizeForYSize(42.0), RltViewUtils.sizeForYSize(42.0)});
		iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		iconView.setCornerRadius(RltViewUtils.pxFromDp(iconView.getRltWidth())/2);
		iconView.setBackgroundColor(Color.TRANSPARENT);
		iconView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cell.profilePressed();
			}
		});
		addView(iconView);
		
		displaynameLbl = new RltTextView(getContext(), new int[]{iconView.getMaxRltX()+RltViewUtils.sizeForXSize(7.5), RltViewUtils.sizeForYSize(8.0), getRltWidth() - iconView.getMaxRltX()-RltViewUtils.sizeForXSize(7.5)-RltViewUtils.sizeForXSize(2.0), RltViewUtils.sizeForYSize(18.0)});
		displaynameLbl.setSingleLine(true);
		displaynameLbl.setEllipsize(TextUtils.TruncateAt.END);
		displaynameLbl.setTextColor(ACController.conversationCellNameColor);
		displaynameLbl.setFontSize(14.0);
		displaynameLbl.setLightFont();
		displaynameLbl.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cell.profilePressed();
			}
		});
		addView(displaynameLbl);
		
		
		usernameLbl = new RltTextView(getContext(),new int[]{displaynameLbl.getRltX(), displaynameLbl.getMaxRltY()+RltViewUtils.sizeForYSize(3.5), getRltWidth()-iconView.getRltWidth(), RltViewUtils.sizeForYSize(13.5)});
		usernameLbl.setSingleLine(true);
		usernameLbl.setEllipsize(TextUtils.TruncateAt.END);
		usernameLbl.setTextColor(ACController.conversationCellSubMessageColor);
		usernameLbl.setFontSize(11.0);
		usernameLbl.setLightFont();
		usernameLbl.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cell.profilePressed();
			}
		});
		addView(usernameLbl);

		// Both buttons sit at the top right, aligned to the cell's right edge through x = cell
		// width minus button width; fastUpdateData shows at most one of them.
		actionBtn = FriendIconBtn.createBtn(getContext(), new int[]{getRltWidth() - RltViewUtils.sizeForXSize(41.5), RltViewUtils.sizeForYSize(6.0),RltViewUtils.sizeForXSize(41.5), RltViewUtils.sizeForYSize(30.0)});
		actionBtn.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) {
				cell.actionPressed();
			}
		});
		addView(actionBtn);
		
		blockBtn = BlockBtn.createBtn(getContext(), new int[]{getRltWidth() - RltViewUtils.sizeForXSize(59.0), RltViewUtils.sizeForYSize(6.0),RltViewUtils.sizeForXSize(59.0), RltViewUtils.sizeForYSize(30.0)});
		// Created already in block state and hidden until a blocked account is bound.
		blockBtn.updateFriendButtonToBlockState();
		blockBtn.setVisibility(View.INVISIBLE);
		blockBtn.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) {
				cell.blockPressed();
			}
		});
		addView(blockBtn);
	}
	private void blockPressed() 
	{
		if(this.delegate!=null)
			this.delegate.blockPressed(blockBtn,gameAccount);
	}
	private void actionPressed() 
	{
		if(this.delegate!=null)
			this.delegate.actionPressed(actionBtn,gameAccount);
	}
	private void profilePressed()
	{
		if(this.delegate!=null)
			this.delegate.profilePressed(gameAccount);
	}
	//==============================================================================================
	// Update
	//==============================================================================================
	public void fastUpdateData(Object obj)
	{
		ACGameAccount gAcc = (ACGameAccount) obj;
		// A different account id cancels any pending avatar load and shows the placeholder.
		if(this.gameAccount ==null || gAcc.id.equals(this.gameAccount.id) == false)
		{
			ImageLoader.getInstance().cancelDisplayTask(iconView);
			iconView.setImageResource(R.drawable.default_square_image);
		}
		
		this.gameAccount = gAcc;
		
		displaynameLbl.setText(gameAccount.displayName());
		usernameLbl.setText(gameAccount.username);
		
		// Admins and the logged-in account get no buttons; the label widths keep whatever the
		// previous item set.
		if(gameAccount.isAdmin()==true || gameAccount.isCurrentLoggedIn() == true)
		{
			actionBtn.setVisibility(View.INVISIBLE);	
			blockBtn.setVisibility(View.INVISIBLE);
		}
		else
		{
			// Outgoing block is checked first, so when both sides block, the block button is
			// shown. The labels are narrowed by the block button's width so text stops before it.
			if(gameAccount.outgoing_relationship_status!=null && gameAccount.outgoing_relationship_status.equals("Blocked"))
			{
				actionBtn.setVisibility(View.INVISIBLE);	
				blockBtn.setVisibility(View.VISIBLE);
				
				usernameLbl.setRltWidth(getRltWidth() - usernameLbl.getRltX()-blockBtn.getRltWidth());
				displaynameLbl.setRltWidth(getRltWidth() - displaynameLbl.getRltX()-blockBtn.getRltWidth());
				
				blockBtn.updateFriendButtonToBlockState();
			}
			else if(gameAccount.incoming_relationship_status!=null && gameAccount.incoming_relationship_status.equals("Blocked"))
			{
				actionBtn.setVisibility(View.INVISIBLE);
				blockBtn.setVisibility(View.INVISIBLE);
				
				usernameLbl.setRltWidth(getRltWidth() - usernameLbl.getRltX());
				displaynameLbl.setRltWidth(getRltWidth() - displaynameLbl.getRltX());
			}
			else
			{
				// Default case: the action button shows, the labels yield its width, and its state
				// is friend only for an outgoing status of exactly "Friend"; null or any other
				// value shows not-friend.
				actionBtn.setVisibility(View.VISIBLE);
				blockBtn.setVisibility(View.INVISIBLE);
				
				usernameLbl.setRltWidth(getRltWidth() - usernameLbl.getRltX()-actionBtn.getRltWidth());
				displaynameLbl.setRltWidth(getRltWidth() - displaynameLbl.getRltX()-actionBtn.getRltWidth());
				
				if(gameAccount.outgoing_relationship_status!=null && gameAccount.outgoing_relationship_status.equals("Friend"))
					actionBtn.updateFriendButtonToFriendState();
				else
					actionBtn.updateFriendButtonToNotFriendState();
			}
		}
	}
	public void fullUpdateData(Object obj)
	{
		// Binds without resetting the placeholder, so a later fastUpdateData with the same id
		// keeps the image ImageLoader delivers.
		this.gameAccount = (ACGameAccount) obj;

		ImageLoader.getInstance().displayImage(gameAccount.avatar, iconView);
	}
}
