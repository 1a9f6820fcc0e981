/*
 * Parses a hex colour with Android's Color, adding a leading # when absent, so "ff0000" parses
 * like "#ff0000".
 */
package com.calvitix.avachat.components.subclasses;

import android.graphics.Color;

public class GDColor extends Color
{
    public static int parseColor(String colorStr)
    {
        String newHexColor = colorStr.substring(0, 1).equals("#") ? colorStr : "#" + colorStr;
        return Color.parseColor(newHexColor);
    }
}
