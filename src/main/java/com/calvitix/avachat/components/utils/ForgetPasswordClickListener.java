/*
 * Click handler that swaps the username/password dialog for the forgot-password flow. It sets the
 * shared flag, dismisses the dialog and opens the forgot-password dialog. If that flow succeeds,
 * it reopens the credentials dialog with the same context, title, message and callback. If it
 * fails, it reports a null username and password to the callback.
 */
package com.calvitix.avachat.components.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

import com.calvitix.avachat.avachat.ACController;

class ForgetPasswordClickListener implements View.OnClickListener {
    /**
     * A one-element array used as a mutable flag, shared with whoever built this listener.
     */
    private final boolean[] alreadyDismiss;
    private final AlertDialog dialog;
    private final ACController controller;
    private final Context context;
    private final String title;
    private final String message;
    private final Utils.UsernamePasswordBlock block;

    ForgetPasswordClickListener(boolean[] alreadyDismiss, AlertDialog dialog,
            ACController controller, Context context, String title, String message,
            Utils.UsernamePasswordBlock block) {
        this.alreadyDismiss = alreadyDismiss;
        this.dialog = dialog;
        this.controller = controller;
        this.context = context;
        this.title = title;
        this.message = message;
        this.block = block;
    }

    @Override
    public void onClick(View button) {
        // The flag is set before dismiss() is called, so it already reads true while the dismissal
        // is handled.
        alreadyDismiss[0] = true;
        dialog.dismiss();

        Utils.displayForgetPasswordDialog(controller, new Utils.BooleanBlock() {
            @Override
            public void block(boolean isSuccess) {
                if (isSuccess) {
                    Utils.displayUsernamePasswordDialog(context, controller, title, message,
                            block);
                } else {
                    // The callback is optional, and null values tell it that no credentials were
                    // entered.
                    if (block != null) {
                        block.block(null, null);
                    }
                }
            }
        });
    }
}
