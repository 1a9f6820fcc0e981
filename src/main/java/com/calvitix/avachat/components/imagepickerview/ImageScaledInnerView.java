/*
 * Shows an image inside a fixed crop window that the user can drag and pinch-zoom, then saves the
 * part under the window as a JPEG. onTouchEvent passes every event to a ScaleGestureDetector for
 * pinches and handles single-pointer drags itself. Both paths propose a new image frame to
 * alterImageWith, which keeps the frame only if it still covers the crop window and applies it as
 * padding on the image view. The fields imageX, imageY, imageW and imageH are the state these
 * paths share. Pressing done renders the whole view into a bitmap, cuts out the window area,
 * writes it to the cache directory and passes the file path to the delegate.
 */
package com.calvitix.avachat.components.imagepickerview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.calvitix.avachat.R;
import com.calvitix.avachat.avachat.ACController;
import com.calvitix.avachat.components.subclasses.RltButton;
import com.calvitix.avachat.components.subclasses.RltImageView;
import com.calvitix.avachat.components.subclasses.RltView;
import com.calvitix.avachat.components.utils.RltViewUtils;
import com.calvitix.avachat.components.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageScaledInnerView extends RltView {
	/**
	 * Receives the saved file path after a crop; when null, the file is still written but no one
	 * is told.
	 */
	public ImageScaledInnerViewDelegate delegate;
	private RltView mainView;
	private RltImageView imageView;
	private RltView cropWindowView;
	private RltButton doneBtn;
	private ScaleGestureDetector mScaleDetector;
    private ACController controller;
	
	/**
	 * initView must run before the crop window's layout params are read, since it creates
	 * cropWindowView; w and h then replace the 100-unit square size set there. The image is loaded
	 * into the centered image view through Universal Image Loader.
	 */
	public ImageScaledInnerView(Context context, int[] frame, int w, int h, String imageUrl, ACController _controller) {
		super(context, frame);
		
		controller = _controller;
		
		initView();
		
		RelativeLayout.LayoutParams cropWindowViewPm = cropWindowView.getRltLayoutParams();
		cropWindowViewPm.width = w;
		cropWindowViewPm.height = h;
		
        ImageLoader.getInstance().displayImage(imageUrl, imageView);
	}
	
	public void initView() {
		ImageScaledInnerView scaledInnerView = this;
		
		mainView = new RltView(getContext(), getBounds());
		addView(mainView);

		imageView = new RltImageView(getContext(), getBounds());
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.getRltLayoutParams().addRule(RelativeLayout.CENTER_IN_PARENT);
		mainView.addView(imageView);
		
		cropWindowView = new RltView(getContext(), new int[] { 0, 0, RltViewUtils.sizeForYSize(100), RltViewUtils.sizeForYSize(100) });
		cropWindowView.setBackgroundResource(R.drawable.crop_window);
		cropWindowView.getRltLayoutParams().addRule(RelativeLayout.CENTER_IN_PARENT);
		mainView.addView(cropWindowView);

		doneBtn = new RltButton(getContext(), new int[] { 0, 0, RltViewUtils.sizeForXSize(100), RltViewUtils.sizeForYSize(50) });
		doneBtn.getRltLayoutParams().addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		doneBtn.getRltLayoutParams().addRule(RelativeLayout.ALIGN_PARENT_TOP);
		doneBtn.setBackgroundResource(0);
		doneBtn.setTextColor(ACController.scaledDoneBtnColor);
		doneBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    // Snapshot of everything this view draws, at the view's own pixel size, including
			    // the image at its current padding-based position.
			    Bitmap bmOverlay = Bitmap.createBitmap(ImageScaledInnerView.this.getWidth(), ImageScaledInnerView.this.getHeight(), Bitmap.Config.ARGB_8888);
			    Canvas canvas = new Canvas(bmOverlay);
			    scaledInnerView.draw(canvas);
			    
			    // The window is centered, so its top-left corner sits at half the leftover space,
			    // and 2 dp is trimmed from each edge: a 400 px wide view with a 200 px window
			    // gives cropX = 100 plus the 2 dp inset, and cropW = 200 minus 4 dp.
			    int cropX = (ImageScaledInnerView.this.getWidth() - cropWindowView.getWidth()) / 2 + RltViewUtils.pxFromDp(2);
			    int cropY = (ImageScaledInnerView.this.getHeight() - cropWindowView.getHeight()) / 2 + RltViewUtils.pxFromDp(2);
			    int cropW = cropWindowView.getWidth() - RltViewUtils.pxFromDp(4);
			    int cropH = cropWindowView.getHeight() - RltViewUtils.pxFromDp(4);
			    Bitmap croppedImage = Bitmap.createBitmap(bmOverlay, cropX, cropY, cropW, cropH);

			    FileOutputStream out = null;
			    File dest;
			    
			    try {
			        // The file name is fixed, so each crop overwrites the previous one in the app
			        // cache directory.
			        dest = new File(controller.getCurrentContext().getCacheDir(), "crop_cache.jpeg");
			        out = new FileOutputStream(dest);
			        croppedImage.compress(Bitmap.CompressFormat.JPEG, 70, out);
			        
			        // The delegate is notified only if creating the file and compressing did not
			        // throw; any failure is only printed.
			        if (delegate != null)
			        	delegate.pickImage(scaledInnerView, dest.getAbsolutePath());
			    } catch (Exception e) {
			           e.printStackTrace();
			    } finally {
			           try {
			               if (out != null) {
			                   out.close();
			               }
			           } catch (IOException e) {
			                e.printStackTrace();
			           }
			    }				
			}
		});
		doneBtn.setText(Utils.localize("btn:done"));
		mainView.addView(doneBtn);

		// A pinch scales the current frame about its own center. With imageX = 0, imageW = 400 and
		// a factor of 1.1, the new width is 440 and the new x is 0 - (440 - 400) / 2 = -20, so the
		// image grows equally on both sides; the vertical axis works the same way.
		ScaleGestureDetector.OnScaleGestureListener listener = new ScaleGestureDetector.OnScaleGestureListener() {
			@Override
		    public boolean onScale(ScaleGestureDetector detector) {
		        float scaleFactor = detector.getScaleFactor();
		        
		        alterImageWith(imageX - ((int)(imageW * scaleFactor) - imageW) / 2, imageY - ((int)(imageH * scaleFactor) - imageH) / 2, (int)(imageW * scaleFactor), (int)(imageH * scaleFactor));
		        return true;
		    }
			
			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				
				// While this is true, onTouchEvent skips drag handling, so a pinch does not also
				// move the image.
				isScaling = true;
				return true;
			}

			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
				
				isScaling = false;
			}
		};
		
	    mScaleDetector = new ScaleGestureDetector(getContext(), listener);
	}
	
	private float mLastTouchX;
    private float mLastTouchY;
    private int mActivePointerId = MotionEvent.INVALID_POINTER_ID;
    private boolean isScaling;
    
    /**
     * Current image frame in this view's pixels. All four at zero means the frame is not set yet.
     */
    private int imageX;
    private int imageY;
    private int imageW;
    private int imageH;


    @Override
    public boolean onTouchEvent(MotionEvent ev) {
    	
    	// The view's size is not known while it is being built, so on the first touch the frame is
    	// seeded from the full view size.
    	if (imageX == 0 && imageY == 0 && imageW == 0 && imageH == 0) {
    		imageX = 0;
    		imageY = 0;
    		imageW = getWidth();
    		imageH = getHeight();
    	}
    	
        // Let the ScaleGestureDetector inspect all events.
        mScaleDetector.onTouchEvent(ev);
        
        if (!isScaling) {
	        final int action = MotionEventCompat.getActionMasked(ev);
	
	        switch (action) {
	        case MotionEvent.ACTION_DOWN: {
	        	
	            final int pointerIndex = MotionEventCompat.getActionIndex(ev);
	            final float x = MotionEventCompat.getX(ev, pointerIndex);
	            final float y = MotionEventCompat.getY(ev, pointerIndex);
	
	            // Remember where we started (for dragging)
	            mLastTouchX = x;
	            mLastTouchY = y;
	            // Save the ID of this pointer (for dragging)
	            mActivePointerId = MotionEventCompat.getPointerId(ev, 0);
	            break;
	        }
	            
	        case MotionEvent.ACTION_MOVE: {
	        	
	            // Find the index of the active pointer and fetch its position
	            final int pointerIndex = 
	                    MotionEventCompat.findPointerIndex(ev, mActivePointerId);
	
	            final float x = MotionEventCompat.getX(ev, pointerIndex);
	            final float y = MotionEventCompat.getY(ev, pointerIndex);
	
	            // Calculate the distance moved
	            final float dx = x - mLastTouchX;
	            final float dy = y - mLastTouchY;
	
	            // A drag moves the frame by the finger's movement and keeps its size. If
	            // alterImageWith rejects the frame, the stored position stays the same while
	            // mLastTouchX and mLastTouchY still advance, so the image does not catch up later.
	            alterImageWith(imageX + (int)dx, imageY + (int)dy, imageW, imageH);
	            
	            // Remember this touch position for the next move event
	            mLastTouchX = x;
	            mLastTouchY = y;
	
	            break;
	        }
	            
	        case MotionEvent.ACTION_UP: {
	        	
	            // Clearing the pointer id ends the drag.
	            mActivePointerId = MotionEvent.INVALID_POINTER_ID;
	            break;
	        }
	
	        case MotionEvent.ACTION_CANCEL: {
	        	
	            mActivePointerId = MotionEvent.INVALID_POINTER_ID;
	            break;
	        }
	        
	        case MotionEvent.ACTION_POINTER_UP: {
	        	
	            final int pointerIndex = MotionEventCompat.getActionIndex(ev);
	            final int pointerId = MotionEventCompat.getPointerId(ev, pointerIndex);
	
	            if (pointerId == mActivePointerId) {
	                // This was our active pointer going up. Choose a new
	                // active pointer and adjust accordingly.
	                final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
	                mLastTouchX = MotionEventCompat.getX(ev, newPointerIndex);
	                mLastTouchY = MotionEventCompat.getY(ev, newPointerIndex);
	                mActivePointerId = MotionEventCompat.getPointerId(ev, newPointerIndex);
	            }
	            break;
	        }
	        }
        }
        
        // Returning true claims the whole gesture, so later MOVE and UP events keep arriving.
        return true;
    }
    
    /**
     * Works out the centered crop rectangle from the live view sizes on every call, so a frame is
     * checked against the window as it is laid out now.
     */
    private void alterImageWith(int x, int y, int w, int h) {
        int cropX = (ImageScaledInnerView.this.getWidth() - cropWindowView.getWidth()) / 2;
	    int cropY = (ImageScaledInnerView.this.getHeight() - cropWindowView.getHeight()) / 2;
	    int cropW = cropWindowView.getWidth();
	    int cropH = cropWindowView.getHeight();
    	
    	// Only accept a frame that still fully covers the crop window
    	if (cropX > x && cropY > y && cropX + cropW < x + w && cropY + cropH < y + h) {
	    	imageX = x;
			imageY = y;
			imageW = w;
			imageH = h;

			// The frame is applied as padding on a full-size image view, so FIT_CENTER fits the
			// image inside the box x, y, w, h. Right padding is the view width minus the frame's
			// right edge: width 400, x = -20 and w = 440 give 400 - 440 + 20 = -20.
			imageView.setPadding(x, y, ImageScaledInnerView.this.getWidth() - w - x, ImageScaledInnerView.this.getHeight() - h - y);
		    imageView.invalidate();
    	}
    }

	/**
	 * Callback for a finished crop; url holds an absolute file path.
	 */
	public static interface ImageScaledInnerViewDelegate {
		public void pickImage(ImageScaledInnerView view, String url);
	}
}
