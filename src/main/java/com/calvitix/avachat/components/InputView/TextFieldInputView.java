/*
 * Presents a dark overlay that absorbs touches and takes one line of text: a title label with an
 * edit field to its right, a feedback line underneath and a back button. Every edit, every Done or
 * Next key action and every back tap is passed to the delegate with the field's current text; with
 * no delegate these events are ignored. The owner checks the text and reports back through
 * setFeedback, which colours the feedback line and sets the flag read by isValidInput. activate
 * and deactivate show and hide the soft keyboard for the field.
 */
package com.calvitix.avachat.components.InputView;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.calvitix.avachat.R;
import com.calvitix.avachat.avachat.ACController;
import com.calvitix.avachat.components.subclasses.GDColor;
import com.calvitix.avachat.components.subclasses.RltButton;
import com.calvitix.avachat.components.subclasses.RltEditText;
import com.calvitix.avachat.components.subclasses.RltTextView;
import com.calvitix.avachat.components.subclasses.RltView;
import com.calvitix.avachat.components.utils.RltViewUtils;
import com.calvitix.avachat.components.utils.Utils;

public class TextFieldInputView extends RltView {


    /**
     * Receives the field's current text for each of the three user actions; every call passes this
     * view as the sender.
     */
    public interface TextFieldInputViewDelegate {

        void textFieldInputViewPressBack(TextFieldInputView view, String text);

        void textFieldInputViewTextChange(TextFieldInputView view, String text);

        void textFieldInputViewPressDone(TextFieldInputView view, String text);
    }

    private ACController controller;

    private RltTextView lbl;
    public RltEditText textView;
    private RltTextView feedbackLbl;
    private RltButton backBtn;

    public TextFieldInputViewDelegate delegate;

    /**
     * Starts true in initView and afterwards mirrors the positive flag of the last setFeedback
     * call.
     */
    private boolean validInput;

    public boolean isValidInput() {
        return validInput;
    }

    //MARK: View Lifecycle

    public TextFieldInputView(Context context, int[] bounds, String titleField, ACController controller) {
        super(context, bounds);
        this.controller = controller;
        initView();
        // Runs after initView because lbl is created there; the title gets a trailing colon and
        // space, so "Name" shows as "Name: ".
        lbl.setText(String.format("%s: ", titleField));
    }

    public void initView() {
        final TextFieldInputView view = this;

        this.setBackgroundColor(Utils.adjustAlpha(Color.BLACK, 0.86f));
        // Being clickable makes the overlay consume touches, so views underneath don't receive
        // them.
        this.setClickable(true);

        lbl = new RltTextView(getContext(), new int[]{0, RltViewUtils.sizeForYSize(71), RltViewUtils.sizeForXSize(163), RltViewUtils.sizeForYSize(28.5)});
        lbl.setLines(1);
        lbl.setLightFont();
        lbl.setFontSize(18);
        lbl.setBackgroundResource(0); // clearcolor
        lbl.setTextColor(GDColor.parseColor("546974"));
        lbl.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        lbl.setPadding(0, 0, 0, 0);
        this.addView(lbl);

        // The field starts right of the label with 5 units of gap and shares its y and height; its
        // width is set on the next line because it depends on the field's own x.
        textView = new RltEditText(getContext(), new int[]{lbl.getMaxRltX() + RltViewUtils.sizeForXSize(5), lbl.getRltY(), 0, lbl.getRltHeight()});
        // Fills the rest of the row, less 2 and 5 units of right margin; e.g. if the field's x
        // comes to 168 in a 467-wide view, the width is 467 - 168 - 2 - 5 = 292.
        textView.setRltWidth(this.getRltWidth()-textView.getRltX()-RltViewUtils.sizeForXSize(2)-RltViewUtils.sizeForXSize(5));
        textView.setBackgroundResource(0); // clearcolor
        textView.setLightFont();
        textView.setFontSize(18);
        textView.setLines(1);
        textView.setTextColor(Color.WHITE);
        textView.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT);
        textView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done and Next both count as submitting; returning true marks every editor action
                // as handled, including actions that trigger nothing here.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                    view.textFieldShouldReturn();
                }
                return true;
            }
        });
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setPadding(0, 0, 0, 0);
        textView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires on each change to the text, so the delegate can check the input as the
                // user types.
                view.textChange();
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        this.addView(textView);

        feedbackLbl = new RltTextView(getContext(), new int[]{0, RltViewUtils.sizeForYSize(102), RltViewUtils.sizeForXSize(467), RltViewUtils.sizeForYSize(18)});
        feedbackLbl.setFontSize(13);
        feedbackLbl.setLightFont();
        feedbackLbl.setGravity(Gravity.RIGHT);
        this.addView(feedbackLbl);

        backBtn = new RltButton(getContext(), new int[]{RltViewUtils.sizeForXSize(13.5), RltViewUtils.sizeForYSize(10.0), RltViewUtils.sizeForYSize(29.0), RltViewUtils.sizeForYSize(29.0)});
        backBtn.setBackgroundResource(R.drawable.back_button);
        backBtn.setText(Utils.localize("btn:back"));
        backBtn.setFontSize(7);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only notifies the delegate; hiding this view is left to the delegate.
                view.closeView();
            }
        });
        this.addView(backBtn);

        //Default input is valid
        validInput = true;
    }

    //MARK: Action
    public void closeView() {
        if (delegate != null) {
            delegate.textFieldInputViewPressBack(this, textView.getText().toString());
        }
    }

    public void activate() {
        Utils.displayKeyboard(textView, this.getContext());
    }

    public void deactivate() {
        textView.clearFocus();
        // Needs a non-null controller; the keyboard is hidden using the field's window token.
        InputMethodManager imm = (InputMethodManager) controller.getCurrentContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
    }

    //MARK: API

    public void setFeedback(String feedback, boolean positive) {
        feedbackLbl.setText(feedback);

        if (positive) {
            feedbackLbl.setTextColor(ACController.positiveColor);
        } else {
            feedbackLbl.setTextColor(ACController.negativeColor);
        }

        // A negative feedback marks the input invalid until a later positive feedback.
        validInput = positive;
    }

    //MARK: Callback

    public void textChange() {
        if (delegate != null) {
            delegate.textFieldInputViewTextChange(this, textView.getText().toString());
        }
    }

    public void textFieldShouldReturn() {
        if (delegate != null) {
            delegate.textFieldInputViewPressDone(this, textView.getText().toString());
        }
    }
}
