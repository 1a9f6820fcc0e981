/*
 * Full-screen picker page that hosts an ImagePickerGridView, passes each path the grid picks to
 * its own delegate, then pops itself from the controller's main view. setNeedThumbnail copies the
 * flag into the grid, which decides whether a scaling step comes first.
 */
package com.calvitix.avachat.components.imagepickerview;

import android.content.Context;
import android.net.Uri;

import com.calvitix.avachat.avachat.ACController;
import com.calvitix.avachat.components.listview.CellDataAdapter;
import com.calvitix.avachat.components.subclasses.ACView;

import java.util.List;

public class ImagePickerView extends ACView implements ImagePickerGridView.ImagePickerGridViewDelegate {
    public interface  ImagePickerViewDelegate
    {
        void  pickImage(ImagePickerView  pickerView, String imagePath);
    }
    public Object  associateObject;
    private ImagePickerGridView  photoView;
    private List    photos;
    private boolean   needThumbnail;
    private CellDataAdapter  photoAdapter;
    private Uri      cropResultUri;

    public ImagePickerViewDelegate delegate;
    public ImagePickerView(Context context, int[] rect, ACController controller)
    {
        super(context,rect,controller);


        this.initView();
    }
    public  void  initView()
    {
        this.showBackBtn = true;
        this.hideNavigationBar =true;
        photoView=new ImagePickerGridView(this.getContext(),this.getBounds(),this.getController());

        photoView.delegate=this;
        // Repeats the six columns the grid's initView already set.
        photoView.setNumColumns(6);
        this.addView(photoView);
    }
    public void   setNeedThumbnail(boolean   needThumbnail)
    {
        this.needThumbnail=needThumbnail;
        this.photoView.needThumbnail=this.needThumbnail;
    }

    /**
     * The delegate runs before the pop, while this view is still on the stack; with needThumbnail
     * the grid has already popped its scaling view.
     */
    @Override
    public void   pickImage(ImagePickerGridView  photoView, String imagePath)
    {
        if(this.delegate != null)
        {
            this.delegate.pickImage(this,imagePath);
        }
        this.getController().mainView.popACView();
    }

}
