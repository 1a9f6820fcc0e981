/*
 * Wraps the crop view in an ACView screen that has a back button and no navigation bar. It
 * registers itself as the inner view's delegate, so a saved crop path passes from the inner view
 * through this view to this view's own delegate.
 */
package com.calvitix.avachat.components.imagepickerview;

import android.content.Context;

import com.calvitix.avachat.avachat.ACController;
import com.calvitix.avachat.components.subclasses.ACView;

public class ImageScaledView extends ACView implements ImageScaledInnerView.ImageScaledInnerViewDelegate {
	public ImageScaledViewDelegate delegate;
	private ImageScaledInnerView imageScaledInnerView;
	
	public ImageScaledView(Context context, int[] frame, int w, int h, String imageUrl, ACController _controller) {
		super(context, frame, _controller);
		
		showBackBtn = true;
		hideNavigationBar = true;
		
		imageScaledInnerView = new ImageScaledInnerView(getContext(), getBounds(), w, h, imageUrl, _controller);
		imageScaledInnerView.delegate = this;
		addView(imageScaledInnerView);
	}

	@Override
	public void pickImage(ImageScaledInnerView view, String url) {
		// The result is dropped when no delegate is set.
		if (delegate != null)
			delegate.pickImage(this, url);
	}

	public static interface ImageScaledViewDelegate {
		public void pickImage(ImageScaledView view, String url);
	}
}
