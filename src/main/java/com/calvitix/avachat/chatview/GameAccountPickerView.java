/*
 * Shows a search screen: a header bar with a "To:" label, a text field and a cancel button sits
 * above a GDListView of game account cells set up for search. Each change to the field's text is
 * passed to the list as its keyword. Tapping a row wraps the tapped object in a one-element list
 * and hands it to the delegate. The keyboard is shown when the view appears and hidden when it is
 * about to disappear or when Done is pressed, and Done also pops the view from the controller's
 * main view.
 */
package com.calvitix.avachat.chatview;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.calvitix.avachat.avachat.ACController;
import com.calvitix.avachat.components.cell.GameAccountCell;
import com.calvitix.avachat.components.listview.GDListView;
import com.calvitix.avachat.components.subclasses.ACView;
import com.calvitix.avachat.components.subclasses.GDColor;
import com.calvitix.avachat.components.subclasses.GDError;
import com.calvitix.avachat.components.subclasses.RltButton;
import com.calvitix.avachat.components.subclasses.RltEditText;
import com.calvitix.avachat.components.subclasses.RltTextView;
import com.calvitix.avachat.components.subclasses.RltView;
import com.calvitix.avachat.components.utils.RltViewUtils;
import com.calvitix.avachat.components.utils.Utils;
import com.calvitix.avachat.database.databaseobjects.ACGameAccount;

import java.util.ArrayList;
import java.util.List;

public class GameAccountPickerView extends ACView implements GDListView.GDListViewDataSource, GDListView.GDListViewDelegate {

    private RltTextView toLbl;
    private RltButton cancelBtn;
    private RltView topView;
    private RltEditText textField;
    private GDListView listView;
    /**
     * Receives the tapped account; while it is null, tapping a row has no effect.
     */
    private GameAccountPickerViewDelegate delegate;

    public GameAccountPickerViewDelegate getDelegate() {
        return this.delegate;
    }

    public void setDelegate(GameAccountPickerViewDelegate delegate) {
        this.delegate = delegate;
    }

    public GameAccountPickerView(Context context, int[] frame, ACController controller) {
        super(context, frame, controller);

        this.initView();
    }

    /**
     * Called from the constructor; it builds the header first and the list last, so listView is
     * still null while the text field and its listeners are being set up.
     */
    public void initView() {
        this.showBackBtn = false;
        this.hideNavigationBar = true;

        int topViewHeight = RltViewUtils.sizeForYSize(50f);

        this.topView = new RltView(this.getContext(), new int[]{0, 0, this.getRltWidth(), topViewHeight});
        this.topView.setBackgroundColor(ACController.inputViewColor);
        this.addView(this.topView);

        // The label is square, with width and height both equal to the header height, so the text
        // field can start at an x equal to that height.
        this.toLbl = new RltTextView(this.getContext(), new int[]{0, 0, this.topView.getRltHeight(), this.topView.getRltHeight()});
        this.toLbl.setTextColor(ACController.inputButtonTextColor);
        this.toLbl.setGravity(Gravity.CENTER);
        this.toLbl.setText(Utils.localize("To:"));
        this.toLbl.setLightFont();
        this.toLbl.setFontSize(17);
        this.topView.addView(this.toLbl);

        // Right-aligned by placing the button's x at the full width minus its own 80-unit scaled
        // width.
        this.cancelBtn = new RltButton(this.getContext(), new int[]{this.getRltWidth() - RltViewUtils.sizeForXSize(80f), 0, RltViewUtils.sizeForXSize(80f), this.topView.getRltHeight()});
        this.cancelBtn.setBackgroundResource(0);
        this.cancelBtn.setText(Utils.localize("Cancel"));
        this.cancelBtn.setGravity(Gravity.CENTER);
        this.cancelBtn.setTextColor(GDColor.parseColor("00DA25"));
        this.cancelBtn.setNormalFont();
        this.cancelBtn.setFontSize(17);
        this.cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GameAccountPickerView.this.getController().mainView.popACView();
            }
        });
        this.topView.addView(this.cancelBtn);

        // Fills the gap between label and button: if the scaled sizes were width 640, header 50
        // and button 80, the field would start at x 50 and be 640 - 50 - 80 = 510 wide.
        this.textField = new RltEditText(this.getContext(), new int[]{this.topView.getRltHeight(), 0, this.getRltWidth() - this.toLbl.getRltWidth() - this.cancelBtn.getRltWidth(), this.topView.getRltHeight()});

        this.textField.setPadding(0, 0, 0, 0);
        this.textField.setGravity(Gravity.CENTER_VERTICAL);
        this.textField.setBackgroundResource(0);
        // Re-centres the field vertically inside the header after its frame is set.
        this.textField.setRltCenterY(this.topView.getRltHeight() / 2);
        this.textField.setTextColor(GameAccountPickerView.this.getController().toTextColor);
        this.textField.setLightFont();
        this.textField.setFontSize(17);
        this.textField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action hides the keyboard and closes the view, but returning true
                // consumes every editor action, including the others.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    GameAccountPickerView.this.deactivate();
                    GameAccountPickerView.this.getController().mainView.popACView();
                }
                return true;
            }
        });

        this.textField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Guards against edits that arrive before listView exists, because this listener
                // is attached before the list is created.
                if (s != null && GameAccountPickerView.this.listView != null) {
                    GameAccountPickerView.this.listView.setKeyword(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Turns off suggestions so the keyword is exactly what is typed; the Done action matches
        // the editor listener above, and NO_EXTRACT_UI keeps the keyboard from taking over the
        // whole screen in landscape.
        this.textField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        this.textField.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        this.topView.addView(this.textField);

        this.listView = new GDListView(this.getContext(), new int[]{0, this.topView.getRltHeight(), this.getRltWidth(), this.getRltHeight() - this.topView.getRltHeight()}, new int[]{0, 0, this.getRltWidth(), RltViewUtils.sizeForYSize(50.5f)}, GameAccountCell.class, ACGameAccount.class, this.getController());
        // Makes the list call back into this view for its data hooks, cell taps and load results.
        this.listView.isForSearch = true;
        this.listView.delegate = this;
        this.listView.dataSource = this;
        this.addView(this.listView);
    }

    @Override
    public void viewDidAppear() {
        // Brings up the keyboard on the text field once the view is on screen, so typing can start
        // at once.
        this.activate();
    }

    @Override
    public void viewWillDisappear() {
        this.deactivate();
    }

    public void activate() {
        Utils.displayKeyboard(this.textField, this.getContext());
    }

    public void deactivate() {
        this.textField.clearFocus();
        // The input method service is looked up through the controller's current context rather
        // than this view's own context.
        InputMethodManager imm = (InputMethodManager) this.getController().getCurrentContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.textField.getWindowToken(), 0);
    }

    @Override
    public List alterFetchData(GDListView listView, List dataList) {
        return null;
    }

    @Override
    public void didTapCell(GDListView listView, Object data) {
        if (this.delegate != null) {
            // The delegate method takes a list, so the single tapped object is wrapped in a new
            // one-element list.
            List selectedDataArray = new ArrayList();
            selectedDataArray.add(data);

            this.delegate.finishSelectingUsers(this, selectedDataArray);
        }
    }

    @Override
    public void didFinishLoadingData(GDListView listView, List dataList, long totalDataCount) {

    }

    @Override
    public void errorWhenLoadingData(GDListView listView, GDError error) {
        Utils.showError(error, this.getController());
    }

    /**
     * Implemented by whoever opens the picker to receive the chosen accounts.
     */
    public interface GameAccountPickerViewDelegate {
        public void finishSelectingUsers(GameAccountPickerView accountPickerView, List dataArray);
    }
}
