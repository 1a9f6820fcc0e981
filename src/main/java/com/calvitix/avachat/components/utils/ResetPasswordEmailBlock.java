/*
 * Callback for the email prompt in the forgot-password flow. Non-empty input starts a
 * reset-password request through the controller's client while a progress view is shown. On error
 * it shows the error and reports false. On success it shows a success HUD and reports true. Null
 * or empty input reports false without sending a request, and the result callback may be null.
 */
package com.calvitix.avachat.components.utils;

import com.calvitix.avachat.avachat.ACController;
import com.calvitix.avachat.components.progresshud.GDProgressHUD;
import com.calvitix.avachat.components.subclasses.GDError;
import com.calvitix.avachat.network.ACClient;

class ResetPasswordEmailBlock implements Utils.PlainTextInputBlock {
    private final ACController controller;
    private final Utils.BooleanBlock block;

    ResetPasswordEmailBlock(ACController controller, Utils.BooleanBlock block) {
        this.controller = controller;
        this.block = block;
    }

    @Override
    public void block(String inputText) {
        // Any non-empty text, including whitespace, is sent unchanged.
        if (inputText != null && inputText.length() > 0) {
            String email = inputText;
            controller.showChatProgressView(Utils.localize("txt:loading..."));

            controller.getClient().opForResetPassword(email, new ACClient.ErrorBlock() {
                @Override
                public void block(GDError error) {
                    // The progress view is hidden first, whatever the outcome, so it never stays
                    // up after the reply.
                    controller.hideChatProgressView();

                    if (error != null) {
                        Utils.showError(error, controller);
                        if (block != null) {
                            block.block(false);
                        }
                    } else {
                        GDProgressHUD.getInstance(controller.getCurrentActivity()).showWithSuccess(
                                Utils.localize("txt:sent_confirmation_forget_password"));
                        if (block != null) {
                            block.block(true);
                        }
                    }
                }
            });
        } else {
            if (block != null) {
                block.block(false);
            }
        }
    }
}
