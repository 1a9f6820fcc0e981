/*
 * A screen that loads an image URL into a view filling its bounds. On a long press, it offers to
 * save the shown bitmap through CapturePhotoUtils. After the user confirms, a progress indicator
 * opens on the main thread. The insert runs on a background DispatchQueue, and the "saved" update
 * and hide are posted back to the main queue. progressId carries the indicator id between those
 * steps.
 */
package com.calvitix.avachat.components.customviews;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.calvitix.avachat.avachat.ACController;
import com.calvitix.avachat.components.subclasses.ACView;
import com.calvitix.avachat.components.subclasses.RltImageView;
import com.calvitix.avachat.components.thread.Dispatch;
import com.calvitix.avachat.components.thread.DispatchQueue;
import com.calvitix.avachat.components.utils.CapturePhotoUtils;
import com.calvitix.avachat.components.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;

public class PhotoView extends ACView {
    /**
     * This is a field so the nested callbacks can reach it. A second save started before the first
     * finishes overwrites it.
     */
    private int progressId;
    public PhotoView(Context context, int[] bounds, ACController controller) {
        super(context, bounds, controller);

        initView();
    }

    public RltImageView imageView;

    public void initView() {
        showBackBtn = true;
        hideNavigationBar = true;

        imageView = new RltImageView(getContext(), getBounds());
        imageView.setRltHeight(getRltHeight());
        imageView.setRltWidth(getRltWidth());

        final PhotoView view = this;
        imageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AlertDialog.Builder b = new AlertDialog.Builder(getController().getCurrentActivity())
                        .setPositiveButton(Utils.localize("txt:save_image"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Saving needs a BitmapDrawable. With no image loaded yet, or
                                // another drawable type, confirming does nothing and no progress
                                // indicator appears.
                                if (view.imageView.getDrawable() != null && view.imageView.getDrawable() instanceof BitmapDrawable) {
                                    progressId = Utils.startShowProgress(Utils.localize("txt:saving..."), view.getController());

                                    // The bitmap is read on the main thread before the background
                                    // task starts, so the task works on the image shown at confirm
                                    // time.
                                    final Bitmap bitmap = ((BitmapDrawable) view.imageView.getDrawable()).getBitmap();
                                    // The content-resolver insert runs off the main thread. The
                                    // progress calls are posted back to the main queue because
                                    // they touch the UI.
                                    Dispatch.dispatchAsync(new DispatchQueue(""), new Dispatch.Executor() {
                                        @Override
                                        public void execute() {
                                            CapturePhotoUtils.insertImage(view.getContext().getContentResolver(), bitmap, "", "");

                                            Dispatch.dispatchMainQueue(new Dispatch.Executor() {
                                                @Override
                                                public void execute() {
                                                    // The "saved" text is set at full progress and then
                                                    // hidden at once.
                                                    Utils.updateProgress(Utils.localize("txt:saved"), 1, progressId, view.getController());
                                                    Utils.hideProgress(progressId, view.getController());
                                                }
                                            });
                                        }
                                    });
                                }
                            }
                        }).setNegativeButton(Utils.localize("Cancel"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).setIcon(android.R.drawable.ic_dialog_alert);

                AlertDialog alert = b.create();
                alert.show();
                // Returning false marks the long press as not consumed.
                return false;
            }
        });

        addView(imageView);
    }

    public void setImageUrl(String url) {
        // ImageLoader loads the URL asynchronously, so the view may be empty until loading
        // finishes.
        ImageLoader.getInstance().displayImage(url, imageView);
    }
}
