/*
 * Shows one game account as a grid row: a circular avatar, a display name and a username that all
 * report a profile tap, plus a chat button and a more button. initView builds and positions every
 * child once. fastUpdateData then fills the texts, picks which buttons show from the account's
 * role and block status, and resizes both labels to stop at the visible buttons, while
 * fullUpdateData starts the avatar download. Each tap is passed to the delegate together with the
 * account most recently given to either update method.
 */
package com.calvitix.avachat.components.cell;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils.TruncateAt;
import android.view.View;
import android.widget.ImageView;

import com.calvitix.avachat.R;
import com.calvitix.avachat.avachat.ACController;
import com.calvitix.avachat.components.customviews.BlockBtn;
import com.calvitix.avachat.components.listview.Cell;
import com.calvitix.avachat.components.subclasses.RltButton;
import com.calvitix.avachat.components.subclasses.RltRoundedImageView;
import com.calvitix.avachat.components.subclasses.RltTextView;
import com.calvitix.avachat.components.utils.RltViewUtils;
import com.calvitix.avachat.components.utils.Utils;
import com.calvitix.avachat.database.databaseobjects.ACGameAccount;
import com.nostra13.universalimageloader.core.ImageLoader;

public class GameAccountGridChatCell extends Cell
{
	private RltRoundedImageView iconView;
	private RltTextView displaynameLbl;
	private RltTextView usernameLbl;
	private RltButton moreBtn;
	private RltButton chatBtn;
	/**
	 * Account shown by the row; it stays null until fastUpdateData or fullUpdateData runs, so a
	 * tap before then hands null to the delegate.
	 */
	private ACGameAccount gameAccount;
	private GameAccountGridChatCellDelegate delegate;
	public interface GameAccountGridChatCellDelegate
	{
		public void didTapProfile(ACGameAccount gameAccount);
		public void didTapChat(ACGameAccount gameAccount);
		public void didTapMoreBtn(ACGameAccount gameAccount);
	}
	
	public GameAccountGridChatCell(Context context, int[] bounds) {
		super(context, bounds);
	}
	
	/**
	 * The cast makes an object that does not implement GameAccountGridChatCellDelegate fail at
	 * once with ClassCastException; null passes the cast and simply turns off every tap callback.
	 */
	public void setDelegate(Object del)
	{
		delegate = (GameAccountGridChatCellDelegate) del;
	}

	@Override
	public void initView() 
	{
		super.initView();
		
		// Both sides of the icon are 42 units on the Y scale, so it stays square whatever the X
		// and Y scale factors are.
		iconView = new RltRoundedImageView(getContext(), new int[]{RltViewUtils.sizeForXSize(7.0), RltViewUtils.sizeForYSize(4.0),RltViewUtils.sizeForYSize(42.0),RltViewUtils.sizeForYSize(42.0)});
		iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// A corner radius of half the icon's width, converted by pxFromDp, rounds the square into
		// a circle.
		iconView.setCornerRadius(RltViewUtils.pxFromDp(iconView.getRltWidth())/2);
		iconView.setBackgroundColor(Color.TRANSPARENT);
		iconView.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				profilePressed();
			}
		});
		addView(iconView);
		
		// The name label starts 7.5 units right of the icon and ends 2 units short of the cell's
		// right edge; fastUpdateData later narrows it to leave room for the buttons.
		displaynameLbl = new RltTextView(getContext(), new int[]{iconView.getMaxRltX() + RltViewUtils.sizeForXSize(7.5), RltViewUtils.sizeForYSize(8.0), this.getRltWidth() - iconView.getMaxRltX() - RltViewUtils.sizeForXSize(7.5) - RltViewUtils.sizeForXSize(2.0), RltViewUtils.sizeForYSize(18.0)});
		displaynameLbl.setSingleLine(true);
		displaynameLbl.setEllipsize(TruncateAt.END);
		displaynameLbl.setTextColor(ACController.conversationCellNameColor);
		displaynameLbl.setFontSize(14.0d);
		displaynameLbl.setLightFont();
		displaynameLbl.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				profilePressed();
			}
		});
		addView(displaynameLbl);
		
		// Sits 3.5 units below the name label and shares its left edge; fastUpdateData replaces
		// this width.
		usernameLbl = new RltTextView(getContext(), new int[]{displaynameLbl.getRltX(), displaynameLbl.getMaxRltY() + RltViewUtils.sizeForYSize(3.5), this.getRltWidth() - iconView.getRltWidth(), RltViewUtils.sizeForYSize(13.5)});
		usernameLbl.setSingleLine(true);
		usernameLbl.setEllipsize(TruncateAt.END);
		usernameLbl.setTextColor(ACController.conversationCellSubMessageColor);
		usernameLbl.setFontSize(11.0d);
		usernameLbl.setLightFont();
		usernameLbl.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				profilePressed();
			}
		});
		addView(usernameLbl);
	
		// Anchored to the right edge: x is the cell width minus the button's own 30-unit width.
		moreBtn = new RltButton(this.getContext(), new int[]{getRltWidth() - RltViewUtils.sizeForYSize(30.0), RltViewUtils.sizeForYSize(6.0), RltViewUtils.sizeForYSize(30.0), RltViewUtils.sizeForYSize(30.0)});
		moreBtn.setBackgroundResource(R.drawable.more_btn);
		moreBtn.setText(Utils.localize("btn:more"));
		moreBtn.setFontSize(7);
		moreBtn.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				morePressed();
			}
		});
		addView(moreBtn);
		
		// Placed 5 units left of moreBtn and hidden until fastUpdateData decides whether chat
		// applies to the account.
		chatBtn = BlockBtn.createBtn(this.getContext(), new int[]{moreBtn.getRltX() - RltViewUtils.sizeForXSize(36) - RltViewUtils.sizeForXSize(5), RltViewUtils.sizeForYSize(6.0), RltViewUtils.sizeForXSize(36.0), RltViewUtils.sizeForYSize(30.0)});
		chatBtn.setText(Utils.localize("Chat"));
		chatBtn.setTextColor(Color.WHITE);
		chatBtn.setBackgroundResource(R.drawable.round_corner_solid_green_no_border);
		chatBtn.setVisibility(View.INVISIBLE);
		chatBtn.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View view) 
			{
				chatPressed();
			}
		});
		addView(chatBtn);
	}
	
	private void chatPressed()
	{
		if (delegate != null)
		{
			delegate.didTapChat(gameAccount);
		}
	}
	
	private void morePressed()
	{
		if (delegate != null)
		{
			delegate.didTapMoreBtn(gameAccount);
		}
	}
	
	private void profilePressed()
	{
		if(delegate != null)
		{
			delegate.didTapProfile(gameAccount);
		}
	}
	
	public void fastUpdateData(Object obj)
	{
		ACGameAccount newGameAccount = (ACGameAccount)obj;
		// Only a different id counts as a new account. For one, any pending avatar load into the
		// reused view is cancelled and the placeholder shown, so the previous account's image
		// cannot appear. A refreshed object with the same id keeps its current image.
		if (gameAccount == null || !newGameAccount.id.equals(gameAccount.id))
		{
			ImageLoader.getInstance().cancelDisplayTask(iconView);
			iconView.setImageResource(R.drawable.default_square_image);
		}
		gameAccount = newGameAccount;  
		
		displaynameLbl.setText(gameAccount.displayName());
		usernameLbl.setText(gameAccount.username);
		
		// Branch order matters: an admin or the logged-in account always gets the chat button,
		// even when a relationship status is Blocked, and an outgoing block is tested before an
		// incoming one.
		if (gameAccount.isAdmin() || gameAccount.isCurrentLoggedIn())
		{
			chatBtn.setVisibility(View.VISIBLE);
			moreBtn.setVisibility(View.INVISIBLE);

			// The width still subtracts moreBtn although it is hidden, so the labels end exactly
			// at the chat button's left edge, the same as in the default branch.
			usernameLbl.setRltWidth(getRltWidth() - usernameLbl.getRltX() - chatBtn.getRltWidth() - moreBtn.getRltWidth() - RltViewUtils.sizeForXSize(5));
			displaynameLbl.setRltWidth(getRltWidth() - displaynameLbl.getRltX() - chatBtn.getRltWidth() - moreBtn.getRltWidth() - RltViewUtils.sizeForXSize(5));
			
		    displaynameLbl.setTextColor(ACController.normalRankNameColor);
		}
		else if (gameAccount.outgoing_relationship_status != null &&
				gameAccount.outgoing_relationship_status.equals("Blocked") )
		{
			chatBtn.setVisibility(View.INVISIBLE);
			moreBtn.setVisibility(View.VISIBLE);
			
			// Only the more button shows, so the labels stretch to its left edge.
			usernameLbl.setRltWidth(getRltWidth() - usernameLbl.getRltX() - moreBtn.getRltWidth());
			displaynameLbl.setRltWidth(getRltWidth() - displaynameLbl.getRltX() - moreBtn.getRltWidth());
			displaynameLbl.setTextColor(Color.DKGRAY);
		}
		else if (gameAccount.incoming_relationship_status != null &&
				gameAccount.incoming_relationship_status.equals("Blocked") )
		{
			chatBtn.setVisibility(View.INVISIBLE);
			moreBtn.setVisibility(View.INVISIBLE);
			
			// With neither button shown, the labels run to the cell's right edge.
			usernameLbl.setRltWidth(getRltWidth() - usernameLbl.getRltX() );
			displaynameLbl.setRltWidth(getRltWidth() - displaynameLbl.getRltX() );
			displaynameLbl.setTextColor(Color.DKGRAY);
		}
		else
		{
			chatBtn.setVisibility(View.VISIBLE);
			moreBtn.setVisibility(View.VISIBLE);
			
			usernameLbl.setRltWidth(getRltWidth() - usernameLbl.getRltX() - chatBtn.getRltWidth() - moreBtn.getRltWidth() - RltViewUtils.sizeForXSize(5));
			displaynameLbl.setRltWidth(getRltWidth() - displaynameLbl.getRltX() - chatBtn.getRltWidth() - moreBtn.getRltWidth() - RltViewUtils.sizeForXSize(5));
		    displaynameLbl.setTextColor(ACController.normalRankNameColor);
		}
	}

	/**
	 * This method stores the account itself, so it does not depend on fastUpdateData having run;
	 * the image loader fetches the avatar asynchronously and replaces whatever the view currently
	 * shows.
	 */
	public void fullUpdateData(Object obj) 
	{
		gameAccount = (ACGameAccount)obj;
		ImageLoader.getInstance().displayImage(gameAccount.avatar, iconView);
	}
	
}
