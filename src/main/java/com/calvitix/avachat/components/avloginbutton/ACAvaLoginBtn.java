/*
 * A rounded blue login button built on RltButton: the frame goes to the superclass first, then the
 * background, the localized "Login" text and an 18-point white normal font are applied.
 */
package com.calvitix.avachat.components.avloginbutton;

import android.content.Context;
import android.graphics.Color;

import com.calvitix.avachat.R;
import com.calvitix.avachat.components.subclasses.RltButton;
import com.calvitix.avachat.components.utils.Utils;

public class ACAvaLoginBtn extends RltButton {
  public ACAvaLoginBtn(Context context,int frame[]) {
    super(context,frame);
      setBackgroundResource(R.drawable.round_corner_solid_blue_no_border);
      setText(Utils.localize("Login"));
      setNormalFont();
      setFontSize(18);
      setTextColor(Color.WHITE);
  }
}
