/*
 * A full-screen conversation search: a top bar with a rounded field, a search icon and a Cancel
 * button, above a list of conversations. Each edit passes the whole text to the list as its
 * keyword. Tapping a result hands that conversation to the delegate. Cancel and the keyboard's
 * Done key both pop this view. The keyboard is shown when the view appears and hidden when it is
 * about to disappear, through activate and deactivate.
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

import com.calvitix.avachat.R;
import com.calvitix.avachat.avachat.ACController;
import com.calvitix.avachat.components.cell.ConversationCell;
import com.calvitix.avachat.components.listview.GDListView;
import com.calvitix.avachat.components.subclasses.ACView;
import com.calvitix.avachat.components.subclasses.GDColor;
import com.calvitix.avachat.components.subclasses.GDError;
import com.calvitix.avachat.components.subclasses.RltButton;
import com.calvitix.avachat.components.subclasses.RltEditText;
import com.calvitix.avachat.components.subclasses.RltImageView;
import com.calvitix.avachat.components.subclasses.RltView;
import com.calvitix.avachat.components.utils.RltViewUtils;
import com.calvitix.avachat.components.utils.Utils;
import com.calvitix.avachat.database.databaseobjects.ACConversation;

import java.util.List;

public class SearchConversationView extends ACView implements GDListView.GDListViewDataSource, GDListView.GDListViewDelegate {

    public interface SearchConversationViewDelegate {
        public void finishSelectingConversation(SearchConversationView view, ACConversation conversation);
    }

    /**
     * This may be null, and then taps on results do nothing.
     */
    private SearchConversationViewDelegate delegate;

    private RltView topView;
    private RltEditText textField;
    private GDListView listView;
    private RltButton cancelBtn;
    private RltImageView iconSearch;

    public SearchConversationViewDelegate getDelegate() {
        return delegate;
    }

    public void setDelegate(SearchConversationViewDelegate delegate) {
        this.delegate = delegate;
    }

    public SearchConversationView(Context context, int frame[], ACController controller) {
        super(context, frame, controller);
        this.initView();
    }

    public void initView() {
        // The view hides the shared navigation bar and shows no back button, because its own
        // Cancel button handles going back.
        showBackBtn = false;
        hideNavigationBar = true;
        int topViewHeight = RltViewUtils.sizeForYSize(50);
        topView = new RltView(this.getContext(), new int[]{
                0, 0, this.getRltWidth(), topViewHeight
        });
        topView.setBackgroundColor(ACController.inputViewColor);
        this.addView(topView);
        // Cancel takes the right-hand 80 units of the top bar at full bar height. The field and
        // its background are sized from what remains.
        cancelBtn = new RltButton(this.getContext(), new int[]{
                this.getRltWidth() - RltViewUtils.sizeForXSize(80), 0, RltViewUtils.sizeForXSize(80), topView.getRltHeight()
        });
        // Resource 0 removes the button's default background, leaving only the green text.
        cancelBtn.setBackgroundResource(0);
        cancelBtn.setText(Utils.localize("Cancel"));
        cancelBtn.setGravity(Gravity.CENTER);
        cancelBtn.setTextColor(GDColor.parseColor("00DA25"));
        cancelBtn.setNormalFont();
        cancelBtn.setFontSize(17);
        final SearchConversationView view = this;
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                view.getController().mainView.popACView();
            }
        });
        topView.addView(cancelBtn);
        int characterPadding = RltViewUtils.sizeForYSize(10);
        // The rounded background is inset by 10 on the top and left, and kept 10 clear of Cancel
        // on the right and of the bar's bottom edge.
        RltView backgroundView = new RltView(this.getContext(), new int[]{
                RltViewUtils.sizeForYSize(10), RltViewUtils.sizeForYSize(10),
                this.getRltWidth() - cancelBtn.getRltWidth() - RltViewUtils.sizeForYSize(20), topView.getRltHeight() - RltViewUtils.sizeForYSize(20)
        });
        backgroundView.setBackgroundResource(R.drawable.round_corner_solid_gray);
        topView.addView(backgroundView);
        // The field starts at bar height minus one padding, leaving a square at the left for the
        // icon. Example, in unscaled units: a 50 bar and 10 padding put x at 40, and the width
        // becomes the bar width minus 80 for Cancel, 20 for padding and 30 for the icon.
        textField = new RltEditText(this.getContext(), new int[]{
                topView.getRltHeight() - 2 * characterPadding + characterPadding,
                backgroundView.getRltY(),
                this.getRltWidth() - cancelBtn.getRltWidth() - 2 * characterPadding - (topView.getRltHeight() - 2*characterPadding),
                backgroundView.getRltHeight()
        });
        textField.setPadding(0, 0, 0, 0);
        textField.setGravity(Gravity.CENTER_VERTICAL);
        textField.setRltCenterY(topView.getRltHeight()/2);
        textField.setBackgroundResource(0);
        textField.setTextColor(ACController.toTextColor);
        textField.setFontSize(15);
        textField.setLightFont();
        textField.setHint(Utils.localize("ph:search_conversation"));
        textField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        textField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done hides the keyboard before popping the view. Returning true consumes every
                // editor action, including ones other than Done.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    view.deactivate();
                    view.getController().mainView.popACView();
                }
                return true;
            }
        });
        textField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // do nothing.
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // listView is assigned later in initView, but it is read from the field only when
                // the text changes, by which time it is set.
                listView.setKeyword(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
                // do nothing.
            }
        });
        // IME_FLAG_NO_EXTRACT_UI stops the keyboard's full-screen extract editor, so the field
        // stays in view.
        textField.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        topView.addView(textField);

        // The icon is a square half the field's height. The background shares the field's y and
        // height, so centring the icon h/2 in from the background's left and top puts it level
        // with the text.
        iconSearch = new RltImageView(this.getContext(), new int[]{
                backgroundView.getRltX(), backgroundView.getRltCenterY(),
                textField.getRltHeight()/2, textField.getRltHeight()/2
        });
        iconSearch.setRltCenterX(backgroundView.getRltX() + textField.getRltHeight()/2);
        iconSearch.setRltCenterY(backgroundView.getRltY() + textField.getRltHeight()/2);
        iconSearch.setImageResource(R.drawable.search_icon);
        topView.addView(iconSearch);

        // The list fills everything below the top bar, with rows 50.5 tall.
        listView = new GDListView(this.getContext(),
                new int[]{
                    0, topView.getRltHeight(),
                    this.getRltWidth(), this.getRltHeight() - topView.getRltHeight()
                    },
                new int[]{
                        0, 0, this.getRltWidth(), RltViewUtils.sizeForYSize(50.5)
                },
                ConversationCell.class,
                ACConversation.class,
                this.getController());
        listView.isForSearch = true;
        listView.delegate = this;
        listView.dataSource = this;
        this.addView(listView);
    }

    public void viewDidAppear() {
        this.activate();
    }

    public void viewWillDisappear() {
        this.deactivate();
    }

    public void activate() {
        Utils.displayKeyboard(textField, this.getContext());
    }

    public void deactivate() {
        textField.clearFocus();
        // Focus is cleared first, then the keyboard is hidden for the field's window through the
        // system input method service reached from the controller's current context.
        InputMethodManager imm = (InputMethodManager) this.getController().getCurrentContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(textField.getWindowToken(), 0);
    }

    @Override
    public List alterFetchData(GDListView listView, List dataList) {
        return null;
    }

    @Override
    public void didTapCell(GDListView listView, Object data) {
        // The cell's data is cast to ACConversation, the data class the list was built with.
        if ( this.delegate != null ) {
            this.delegate.finishSelectingConversation(this, (ACConversation)data);
        }
    }

    @Override
    public void didFinishLoadingData(GDListView listView, List dataList, long total) {
        // do nothing.
    }

    @Override
    public void errorWhenLoadingData(GDListView listView, GDError error) {
        // Load errors are shown through the controller, and the list is left as it is.
        Utils.showError(error, this.getController());
    }

}
