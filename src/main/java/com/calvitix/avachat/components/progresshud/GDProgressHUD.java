/*
 * Shows a short Toast with the given message; getInstance returns a new helper each time, holding
 * the context it was given.
 */
package com.calvitix.avachat.components.progresshud;

import android.content.Context;
import android.widget.Toast;

public class GDProgressHUD {
    private Context context;

    private GDProgressHUD(Context context) {
        this.context = context;
    }

    public static GDProgressHUD getInstance(Context context) {
        return new GDProgressHUD(context);
    }

    public void showWithSuccess(String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
