/*
 * Renders one game-account row: a round avatar, the display name with an optional bracketed title
 * after it, and the username below. initView lays out the child views once; fastUpdateData fills
 * the text and sizes the name so the title fits, and fullUpdateData starts the avatar load with
 * ImageLoader. Both update methods write gameAccount, which fastUpdateData uses to detect that a
 * different account is now bound.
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
import com.calvitix.avachat.components.subclasses.RltRoundedImageView;
import com.calvitix.avachat.components.subclasses.RltTextView;
import com.calvitix.avachat.components.utils.RltViewUtils;
import com.calvitix.avachat.components.utils.Utils;
import com.calvitix.avachat.database.databaseobjects.ACGameAccount;
import com.nostra13.universalimageloader.core.ImageLoader;

public class GameAccountCell extends Cell 
{
	/**
	 * Null until first bound, so the first fastUpdateData always resets the avatar.
	 */
	private ACGameAccount gameAccount;
	
	private RltTextView displaynameLbl;
	private RltTextView usernameLbl;
	private RltTextView ascTitleLbl;
	private RltRoundedImageView iconView;
	//==============================================================================================
	// Initializers
	//==============================================================================================
	public GameAccountCell(Context context,int[] bounds) 
	{
		super(context,bounds);
	}
	public void initView()
	{
		super.initView();
		
		iconView = new RltRoundedImageView(getContext(),new int[]{RltViewUtils.sizeForXSize(7.0), RltViewUtils.sizeForYSize(4.0),RltViewUtils.sizeForYSize(42.0), RltViewUtils.sizeForYSize(42.0)});
		iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		iconView.setCornerRadius(RltViewUtils.pxFromDp(iconView.getRltWidth())/2);
		iconView.setBackgroundColor(Color.TRANSPARENT);
		addView(iconView);
		
		// The right limit used here is recomputed in fastUpdateData as limitWidth; keep the two
		// equal.
		displaynameLbl = new RltTextView(getContext(), new int[]{iconView.getMaxRltX()+RltViewUtils.sizeForXSize(7.5), RltViewUtils.sizeForYSize(8.0), getRltWidth() - iconView.getMaxRltX()-RltViewUtils.sizeForXSize(7.5)-RltViewUtils.sizeForXSize(2.0), RltViewUtils.sizeForYSize(18.0)});
		displaynameLbl.setSingleLine(true);
		displaynameLbl.setEllipsize(TextUtils.TruncateAt.END);
		displaynameLbl.setTextColor(ACController.conversationCellNameColor);
		displaynameLbl.setFontSize(14.0);
		displaynameLbl.setLightFont();
		addView(displaynameLbl);
		
		// Starting frame only; fastUpdateData moves this title label's x to just after the
		// measured name.
		ascTitleLbl = new RltTextView(getContext(), new int[]{iconView.getMaxRltX(), RltViewUtils.sizeForYSize(8.0), getRltWidth(), RltViewUtils.sizeForYSize(18.0)});
		ascTitleLbl.setBoldFont();
		ascTitleLbl.setFontSize(10.0);
		ascTitleLbl. setTextColor(GDColor.parseColor("FFEA00"));
		ascTitleLbl.setGravity(Gravity.CENTER_VERTICAL);
		addView(ascTitleLbl);
		
		usernameLbl = new RltTextView(getContext(),new int[]{displaynameLbl.getRltX(), displaynameLbl.getMaxRltY()+RltViewUtils.sizeForYSize(3.5), getRltWidth()-iconView.getRltWidth(), RltViewUtils.sizeForYSize(15.0)});
		usernameLbl.setSingleLine(true);
		usernameLbl.setEllipsize(TextUtils.TruncateAt.END);
		usernameLbl.setTextColor(ACController.conversationCellSubMessageColor);
		usernameLbl.setFontSize(11.0);
		usernameLbl.setLightFont();
		addView(usernameLbl);
	}
	//==============================================================================================
	// Update
	//==============================================================================================
	public void fastUpdateData(Object obj)
	{
		ACGameAccount gAcc = (ACGameAccount) obj;
		// A new id, or no previous account, cancels any pending avatar load and shows the
		// placeholder so the old image cannot appear on this row.
		if(this.gameAccount ==null || gAcc.id.equals(this.gameAccount.id) == false)
		{
			ImageLoader.getInstance().cancelDisplayTask(iconView);
			iconView.setImageResource(R.drawable.default_square_image);
		}
		
		this.gameAccount = gAcc;
		
		displaynameLbl.setText(gameAccount.displayName());
		
		String ascString = "";
		// Null or empty titles give an empty string, which measures as zero width and leaves the
		// name its full limit.
		if(gameAccount.asc_title!=null && gameAccount.asc_title.equals("")==false)
			ascString = String.format("[%s]", gameAccount.asc_title);
		
		// Measured name plus 5 units of padding, capped so name and title together fit the limit.
		// Example: limit 200, title 30, name 190 gives min(195, 170) = 170.
		int nameWidth = Utils.rltWidthForText(displaynameLbl.getPaint(), gameAccount.displayName())+RltViewUtils.sizeForXSize(5.0);	
		int ascWidth = Utils.rltWidthForText(ascTitleLbl.getPaint(), ascString);
		int limitWidth = getRltWidth() - iconView.getMaxRltX()-RltViewUtils.sizeForXSize(7.5)-RltViewUtils.sizeForXSize(2.0);
		nameWidth = Math.min(nameWidth, limitWidth-ascWidth);
		
		ascTitleLbl.setRltX(displaynameLbl.getRltX()+nameWidth);	
		ascTitleLbl.setText(ascString);
		
		// The width is written and layout requested only when it differs.
		if(nameWidth != displaynameLbl.getRltWidth())
		{
			displaynameLbl.setRltWidth(nameWidth);
			requestLayout();
		}
		
		usernameLbl.setText(gameAccount.username);
	}
	public void fullUpdateData(Object obj)
	{
		// Binds without resetting the placeholder and lets ImageLoader fetch the avatar URL.
		this.gameAccount = (ACGameAccount) obj;

		ImageLoader.getInstance().displayImage(gameAccount.avatar, iconView);
	}
}
