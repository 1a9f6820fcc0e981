/*
 * Android Handler with one public untyped slot for caller data.
 */
package com.calvitix.avachat.components.subclasses;

import android.os.Handler;

public class GDHandler extends Handler
{
    public Object userInfo;
}
