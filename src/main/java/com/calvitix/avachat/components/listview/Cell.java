/*
 * Base for list rows that size themselves from a dp frame and update their content in two stages.
 * The adapter calls fastUpdateData at once for cheap updates and runFullUpdateTimer to schedule
 * fullUpdateData one second later on the cell's handler. Each new call cancels the pending one, so
 * a recycled cell gets the full update only for the data it was last given. close cancels any
 * pending update and drops the handler, the runnable and the delegate.
 */
package com.calvitix.avachat.components.listview;

import android.content.Context;
import android.widget.AbsListView;
import android.widget.RelativeLayout;

import com.calvitix.avachat.components.subclasses.GDHandler;
import com.calvitix.avachat.components.utils.RltViewUtils;

public abstract class Cell extends RelativeLayout {
	
	public boolean cellSelected;
	private Runnable fullUpdateRunnable;
	private GDHandler handler;

	public abstract void fullUpdateData(Object userInfo);
	public abstract void fastUpdateData(Object userInfo);

	public void setDelegate(Object delegate) { }
	
	public Cell(Context context, int[] frame) {
		super(context);

		// AbsListView params are used because the cell is returned as a list row. frame[2] and
		// frame[3] are width and height in dp and are turned into pixels unless they are
		// WRAP_CONTENT.
		setLayoutParams(new AbsListView.LayoutParams(0, 0));
		if (frame[2] != LayoutParams.WRAP_CONTENT)
			getLayoutParams().width = RltViewUtils.pxFromDp(frame[2]);
		else
			getLayoutParams().width = frame[2];

		if (frame[3] != LayoutParams.WRAP_CONTENT)
			getLayoutParams().height = RltViewUtils.pxFromDp(frame[3]);
		else
			getLayoutParams().height = frame[3];
		
		handler = new GDHandler();
		
		final Cell cell = this;
		
		fullUpdateRunnable = new Runnable() {
			@Override
			public void run() {
				// Reads userInfo when it runs, so it sees the object stored by the latest
				// runFullUpdateTimer call.
				cell.fullUpdateData(cell.handler.userInfo);
			}
		};
		
		// This runs inside the base constructor, so a subclass override runs before the subclass's
		// own field initializers.
		initView();
	}

	/**
	 * Binding object A and then object B within one second cancels A's update, so only
	 * fullUpdateData(B) runs, 1000 ms after the second call.
	 */
	public void runFullUpdateTimer(Object userInfo) {
		handler.removeCallbacks(fullUpdateRunnable);
		handler.userInfo = userInfo;
		handler.postDelayed(fullUpdateRunnable, 1000);
	}
	
	public void setCellSelected(boolean _cellSelected) {
		cellSelected = _cellSelected;
	}
	
	public void initView() { }
	
	/**
	 * Sizes are reported in dp so they match the frame given to the constructor; WRAP_CONTENT
	 * passes through unchanged.
	 */
	public int getRltWidth() {
		if (getLayoutParams().width != LayoutParams.WRAP_CONTENT)
			return RltViewUtils.dpFromPx(getLayoutParams().width);
		else
			return getLayoutParams().width;
    }

	public int getRltHeight() {
		if (getLayoutParams().height != LayoutParams.WRAP_CONTENT)
			return RltViewUtils.dpFromPx(getLayoutParams().height);
		else
			return getLayoutParams().height;
    }

	public void setRltWidth(int width) {
		if (width == LayoutParams.WRAP_CONTENT)
			getLayoutParams().width = width;
		else
			getLayoutParams().width = RltViewUtils.pxFromDp(width);
    }

	public void setRltHeight(int height) {
		if (height == LayoutParams.WRAP_CONTENT)
			getLayoutParams().height = height;
		else
			getLayoutParams().height = RltViewUtils.pxFromDp(height);
	}

	public int[] getBounds() {
		return new int[] { 0, 0, getRltWidth(), getRltHeight() };
	}

	/**
	 * After this the handler is null, so the cell should not be bound again.
	 */
	public void close() {
		handler.removeCallbacks(fullUpdateRunnable);
		
		handler.userInfo = null;
		handler = null;
		fullUpdateRunnable = null;
		setDelegate(null);
	}
}
