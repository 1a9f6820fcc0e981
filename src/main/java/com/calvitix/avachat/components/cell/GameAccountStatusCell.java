/*
 * Shows one game account's status entry. It has a circular avatar and a name that report a tap on
 * the account, and an optional bracketed title placed just after the name. The status text sits in
 * a bubble whose height follows its content and whose links can be tapped, next to buttons for a
 * private message and for more options. initView builds the children once, and fastUpdateData
 * fills them and sets button visibility and bubble shape for the account. fullUpdateData then
 * loads the avatar for the account fastUpdateData stored, so fastUpdateData must run first.
 */
package com.calvitix.avachat.components.cell;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.TextUtils.TruncateAt;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import com.calvitix.avachat.R;
import com.calvitix.avachat.avachat.ACController;
import com.calvitix.avachat.components.listview.Cell;
import com.calvitix.avachat.components.subclasses.GDColor;
import com.calvitix.avachat.components.subclasses.RltButton;
import com.calvitix.avachat.components.subclasses.RltImageView;
import com.calvitix.avachat.components.subclasses.RltRoundedImageView;
import com.calvitix.avachat.components.subclasses.RltTextView;
import com.calvitix.avachat.components.utils.RltViewUtils;
import com.calvitix.avachat.components.utils.Utils;
import com.calvitix.avachat.database.databaseobjects.ACGameAccount;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class GameAccountStatusCell extends Cell 
{
	private ACGameAccount gameAccount;
	private RltTextView authorLbl;
	private RltTextView ascTitleLbl;
	private RltRoundedImageView avatarView;
	private RltImageView bubbleView;
	private RltTextView contentLbl;
	private RltButton chatBtn;
	private RltButton moreBtn;
	/**
	 * Public, so callers can assign it directly as well as through setDelegate; each tap handler
	 * checks it for null before calling.
	 */
	public GameAccountStatusCellDelegate delegate;
	
	public interface GameAccountStatusCellDelegate
	{
		public void didTapImageLink(GameAccountStatusCell gameAccountStatusCell, String url);
		public void didTapGameAccount(GameAccountStatusCell gameAccountStatusCell, ACGameAccount gameAccount);
		public void sendPrivateMessagePressed(ACGameAccount gameAccount);
		public void morePressed(ACGameAccount gameAccount);
	}

	public GameAccountStatusCell(Context context, int[] bounds) 
	{
		super(context, bounds);
		// Height wraps its content instead of keeping the bounds height, just as contentLbl's
		// height does below.
		setRltHeight(LayoutParams.WRAP_CONTENT);
	}
	
	public void setDelegate(Object del)
	{
		delegate = (GameAccountStatusCellDelegate) del;
	}

	@Override
	public void initView() 
	{
		super.initView();
		
		setBackgroundColor(Color.TRANSPARENT);
		
		// The avatar is a square of 37 Y-units, and half its converted width as corner radius
		// rounds it into a circle.
		avatarView = new RltRoundedImageView(getContext(), new int[]{RltViewUtils.sizeForXSize(15.5), RltViewUtils.sizeForYSize(10.0), RltViewUtils.sizeForYSize(37.0), RltViewUtils.sizeForYSize(37.0)});
		avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		avatarView.setCornerRadius(RltViewUtils.pxFromDp(avatarView.getRltWidth())/2);
		avatarView.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				authorTap();
			}
		});
		addView(avatarView);
		
		int padding = RltViewUtils.sizeForXSize(10.0);
		// Starts at the full cell width; fastUpdateData shrinks it to the measured width of the
		// name.
		authorLbl = new RltTextView(getContext(), new int[]{avatarView.getMaxRltX() + padding, RltViewUtils.sizeForYSize(10.0), getRltWidth(), RltViewUtils.sizeForYSize(19.0)});
		authorLbl.setSingleLine(true);
		authorLbl.setEllipsize(TruncateAt.END);
		authorLbl.setNormalFont();
		authorLbl.setTextColor(ACController.normalRankNameColor);
		authorLbl.setFontSize(14.0d);
		authorLbl.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				authorTap();
			}
		});
		addView(authorLbl);
		
		// Starts at the same x as authorLbl; fastUpdateData moves it to just after the name.
		ascTitleLbl = new RltTextView(getContext(), new int[]{avatarView.getMaxRltX() + padding, RltViewUtils.sizeForYSize(10.0), getRltWidth(), RltViewUtils.sizeForYSize(17.0)});
		ascTitleLbl.setBoldFont();
		ascTitleLbl.setFontSize(10.0d);
		ascTitleLbl.setTextColor(GDColor.parseColor("FFEA00"));
		ascTitleLbl.setGravity(Gravity.CENTER_VERTICAL);
		addView(ascTitleLbl);
		
		// The left edge is the avatar's x plus its width, so the bubble begins at the avatar's
		// right edge, 34 units from the top.
		contentLbl = new RltTextView(getContext(), new int[]{RltViewUtils.sizeForXSize(15.5) + RltViewUtils.sizeForYSize(37.0), RltViewUtils.sizeForYSize(27.0) + RltViewUtils.sizeForYSize(7.0), RltViewUtils.sizeForXSize(317.0), RltViewUtils.sizeForYSize(20.0)});
		contentLbl.setBackgroundResource(R.drawable.bubble);
		// LinkMovementMethod lets clickable spans in the status string react to taps.
		contentLbl.setMovementMethod(LinkMovementMethod.getInstance());
		// Height wraps so a multi-line status grows the label instead of being clipped at 20
		// units.
		contentLbl.getRltLayoutParams().height = LayoutParams.WRAP_CONTENT;
		contentLbl.setLightItalicFont();
		contentLbl.setFontSize(13.0d);
		addView(contentLbl);

		chatBtn = new RltButton(this.getContext(), new int[]{RltViewUtils.sizeForXSize(383.5), RltViewUtils.sizeForYSize(25.0), RltViewUtils.sizeForXSize(76.0), RltViewUtils.sizeForYSize(30.0)});
		chatBtn.setText(Utils.localize("txt:send_private_message"));
		chatBtn.setTextColor(Color.WHITE);
		chatBtn.setBackgroundResource(R.drawable.round_corner_solid_green_no_border);
		chatBtn.setLightFont();
		chatBtn.setFontSize(11.0d);
		chatBtn.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View view) 
			{
				sendPrivateMessage();
			}
		});
		addView(chatBtn);
		
		// Placed 5 units right of chatBtn, on the same row.
		moreBtn = new RltButton(this.getContext(), new int[]{chatBtn.getMaxRltX() + RltViewUtils.sizeForXSize(5.0), chatBtn.getRltY(), RltViewUtils.sizeForYSize(30.0), RltViewUtils.sizeForYSize(30.0)});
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
	}
	
	private void sendPrivateMessage()
	{
		if (delegate != null)
		{
			delegate.sendPrivateMessagePressed(gameAccount);
		}
		
	}
	
	private void morePressed()
	{
		if (delegate != null)
		{
			delegate.morePressed(gameAccount);
		}
	}

	@Override
	public void fastUpdateData(Object obj)
	{
		ACGameAccount newGameAccount = (ACGameAccount)obj;
		// Compares object identity, so even a new object for the same account cancels any pending
		// avatar load and shows the placeholder until fullUpdateData loads the image again.
		if (gameAccount == null || gameAccount != newGameAccount)
		{
			ImageLoader.getInstance().cancelDisplayTask(avatarView);
			avatarView.setImageResource(R.drawable.default_square_image);
		}
		gameAccount = newGameAccount;
	   
		authorLbl.setText(gameAccount.displayName());
		String ascTitle = "";
		// A null or empty title leaves the label empty; otherwise it is wrapped in brackets, so
		// Elite becomes [Elite].
		if (gameAccount.asc_title != null && !gameAccount.asc_title.equals(""))
			ascTitle = String.format("[%s]", gameAccount.asc_title);
		ascTitleLbl.setText(ascTitle);
		
		// The name's width is its measured text width plus 5 units, and the title label is moved
		// to start there, so it follows straight after the name whatever the name's length.
		int width = Utils.rltWidthForText(authorLbl.getPaint(), gameAccount.displayName()) + RltViewUtils.sizeForXSize(5);
		ascTitleLbl.setRltX(authorLbl.getRltX() + width);

		// Layout is requested only when the width really changed, so rebinding the same name
		// causes no relayout.
		if (width != authorLbl.getRltWidth())
		{
			authorLbl.setRltWidth(width);
			this.requestLayout();
		}
		
		contentLbl.setTextColor(Color.WHITE);
		SpannableString spannableString = gameAccount.getStatusString();
		// A null status shows the localized no-status text in a different color; otherwise the
		// span-carrying status is shown in white.
		if (spannableString == null)
		{
			contentLbl.setText(Utils.localize("txt:no_status"));
			contentLbl.setTextColor(GDColor.parseColor("546979"));
		}
		else
		{
			contentLbl.setText(gameAccount.getStatusString());
			contentLbl.setTextColor(Color.WHITE);
		}
		// The logged-in account is tested first, so it hides both buttons even when it is also an
		// admin; an admin keeps only the chat button.
		if (gameAccount.isCurrentLoggedIn())
		{
			chatBtn.setVisibility(View.INVISIBLE);
			moreBtn.setVisibility(View.INVISIBLE);
			
		}
		else if (gameAccount.isAdmin())
		{
			chatBtn.setVisibility(View.VISIBLE);
			moreBtn.setVisibility(View.INVISIBLE);
		}
		else
		{
			chatBtn.setVisibility(View.VISIBLE);
			moreBtn.setVisibility(View.VISIBLE);
		}
		
		// When tailingStatusFor(2, 2) returns any items, the top-bubble drawable is used;
		// otherwise the plain bubble is used.
		List<?> tailingStatusList = gameAccount.tailingStatusFor(2, 2);
		if (tailingStatusList.size() >0)
		{
			contentLbl.setBackgroundResource(R.drawable.bubble_top);
		}
		else
		{
			contentLbl.setBackgroundResource(R.drawable.bubble);	
		}

	}
	
	@Override
	public void fullUpdateData(Object obj)
	{
		// Ignores obj and reads the stored gameAccount, so fastUpdateData must have stored an
		// account first; while gameAccount is still null, reading avatar throws
		// NullPointerException.
		ImageLoader.getInstance().displayImage(gameAccount.avatar, avatarView);
	}
	
	/**
	 * Taps on the avatar and on the name both end here, passing this cell and the stored account.
	 */
	private void authorTap()
	{
		if (delegate != null)
		{
			delegate.didTapGameAccount(this, gameAccount);
		}
	}
	
	

}
