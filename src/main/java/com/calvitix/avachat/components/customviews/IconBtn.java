/*
 * An icon-and-label button that can show a title alone or a title with a subtitle stacked beside a
 * left icon. Icon and text share one tint, taken from ACController. initView builds the three
 * children from the bounds given to the constructor. The setIconTitle methods place and fill them,
 * and setCurrentlyHighlighted switches the tint between the selected and not-selected colors.
 */
package com.calvitix.avachat.components.customviews;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;

import com.calvitix.avachat.avachat.ACController;
import com.calvitix.avachat.components.subclasses.RltImageView;
import com.calvitix.avachat.components.subclasses.RltTextView;
import com.calvitix.avachat.components.subclasses.RltView;
import com.calvitix.avachat.components.utils.RltViewUtils;

public class IconBtn extends RltView {

    private RltImageView iconView;
    private RltTextView lbl;
    private RltTextView subLbl;

    private String text;

    private int icon;
    private int color;
    private int backgroundColor;

    private String subtitle;

    private boolean currentlyHighlighted;
    private int selectedColor;

    public IconBtn(Context context, int[] bounds) {
        super(context, bounds);

        initView();
    }

    public void initView() {
        // Sizes come from the bounds already set by the super constructor. The label starts right
        // after a 24-unit icon and takes the remaining width.
        int iconSize = RltViewUtils.sizeForYSize(24);

        int btnWidth = getRltWidth();

        iconView = new RltImageView(getContext(), new int[]{0, 0, iconSize, iconSize});
        iconView.setRltCenterY(getRltHeight()/2);
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(iconView);

        lbl = new RltTextView(getContext(), new int[]{iconSize,0,btnWidth - iconSize,RltViewUtils.sizeForYSize(14)});
        lbl.setNormalFont();
        lbl.setFontSize(11);
        lbl.setGravity(Gravity.CENTER_VERTICAL);
        addView(lbl);

        subLbl = new RltTextView(getContext(), new int[]{iconSize,0,btnWidth - iconSize,RltViewUtils.sizeForYSize(14)});
        subLbl.setNormalFont();
        subLbl.setFontSize(11);
        // The subtitle stays hidden until setIconTitleSubtitle makes it visible.
        subLbl.setVisibility(INVISIBLE);
        addView(subLbl);

        // The colors are copied here, so later changes to the ACController values do not reach an
        // existing button. No color is applied until setCurrentlyHighlighted is called.
        this.selectedColor = ACController.selectedColor;
        this.color = ACController.notselectedColor;
        this.currentlyHighlighted = false;
    }

    public void setIconTitle(int icon, String title) {
        this.iconView.setImageResource(icon);
        this.iconView.setRltCenterY(getRltHeight()/2);

        // The title starts 9 scaled units after the icon; its width stays as built in initView.
        this.lbl.setRltX(this.iconView.getRltWidth() + RltViewUtils.sizeForXSize(9));
        this.lbl.setText(title);
        this.lbl.setRltCenterY(getRltHeight()/2);

        // Zero width hides an earlier subtitle from view, even though its visibility flag is not
        // reset.
        this.subLbl.setRltWidth(0);
    }

    public void setIconTitleSubtitle(int icon, String title, String subTitle) {
        // setIconTitle zeroes the subtitle width first, which is why it is restored to the title's
        // width below.
        setIconTitle(icon, title);

        this.subLbl.setText(subTitle);

        this.subLbl.setRltX(this.iconView.getRltWidth() + RltViewUtils.sizeForXSize(9));
        this.subLbl.setRltWidth(this.lbl.getRltWidth());
        this.subLbl.setVisibility(VISIBLE);

        // The title ends at the vertical center and the subtitle starts there. Example: height 40
        // and title height 14 give title y = 6 and subtitle y = 20.
        this.lbl.setRltY(getRltHeight()/2 - this.lbl.getRltHeight());
        this.subLbl.setRltY(getRltHeight() / 2);

        this.lbl.setNormalFont();
        // The title stays at size 9 after a later setIconTitle call, since that method does not
        // reset the font size.
        this.lbl.setFontSize(9);

    }

    public void setCurrentlyHighlighted(boolean highlight) {
        this.currentlyHighlighted = highlight;

        // The chosen color goes to both labels and, as a color filter, to the icon.
        if (this.currentlyHighlighted) {
            this.lbl.setTextColor(selectedColor);
            this.subLbl.setTextColor(selectedColor);
            this.iconView.setColorFilter(selectedColor);
        } else {
            this.lbl.setTextColor(color);
            this.subLbl.setTextColor(color);
            this.iconView.setColorFilter(color);
        }
    }
}
