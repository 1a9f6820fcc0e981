/*
 * Builds a full-screen search for friends of one game account: a top bar holding a rounded search
 * box with an icon and a cancel button, and below it a list of game accounts. Every change to the
 * typed text goes to the list view as its keyword, together with a path built from the owning
 * account's id. The list is set up for search and reports back to this view, which is both its
 * data source and its delegate. Tapping a row passes the chosen account to this view's delegate,
 * while cancel or the keyboard's Done action pops the screen. The keyboard is shown when the view
 * appears and hidden when it disappears.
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
import com.calvitix.avachat.components.cell.GameAccountCell;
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
import com.calvitix.avachat.database.databaseobjects.ACGameAccount;

import java.util.List;

/**
 * Registered below as both data source and delegate of its own list, so every list callback
 * arrives on this instance.
 */
public class SearchFriendView extends ACView implements GDListView.GDListViewDataSource, GDListView.GDListViewDelegate
{
    private RltImageView iconSearch;
    private RltView topView;
    private RltButton cancelBtn;
    private RltEditText textField;
    private GDListView listView;
    /**
     * Account whose friends are searched; its id is read on each keystroke to build the search
     * path.
     */
    private ACGameAccount gameAccount;
    /**
     * Callback for the code that opened the search; it receives this view and the tapped account.
     */
    public interface SearchFriendViewDelegate
    {
        void finishSelectingFriend(SearchFriendView v, ACGameAccount friendAccount);
    }
    private SearchFriendView.SearchFriendViewDelegate delegate;

    public SearchFriendViewDelegate getDelegate() {
        return delegate;
    }

    public void setDelegate(SearchFriendViewDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * initView runs before gameAccount is assigned, which works because the text listener reads
     * view.gameAccount only when the text changes, after construction has finished.
     */
    public SearchFriendView(Context context, int[] bounds, ACGameAccount gameAccount, ACController controller)
    {
        super(context, bounds, controller);
        initView();
        this.gameAccount = gameAccount;
    }

    public void initView()
    {
        // The base view's back button and navigation bar are switched off because the top bar
        // built below takes their place.
        showBackBtn = false;
        hideNavigationBar = true;

        int topViewHeight = RltViewUtils.sizeForYSize(50);
        topView = new RltView(getContext(), new int[]{0, 0, getRltWidth(), topViewHeight});
        topView.setBackgroundColor(ACController.inputViewColor);
        this.addView(topView);

        // A final self-reference lets the anonymous listeners below reach this view's fields and
        // controller.
        final SearchFriendView view = this;
        // The cancel button is a full-height column on the right edge of the top bar, 80 scaled
        // units wide.
        cancelBtn = new RltButton(getContext(),
                new int[]{getRltWidth()-RltViewUtils.sizeForXSize(80), 0, RltViewUtils.sizeForXSize(80), topView.getRltHeight()});
        cancelBtn.setBackgroundResource(0);
        cancelBtn.setText(Utils.localize("Cancel"));
        cancelBtn.setGravity(Gravity.CENTER);
        cancelBtn.setTextColor(GDColor.parseColor("00DA25"));
        cancelBtn.setNormalFont();
        cancelBtn.setFontSize(17);

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                view.getController().mainView.popACView();
            }
        });
        topView.addView(cancelBtn);

        // The gray rounded box is inset by 10 scaled units from the top bar's edges and from the
        // cancel button. For example, with width 320, cancel 80 and bar height 50 (sizes taken as
        // unscaled), it spans x 10 to 230 and y 10 to 40.
        RltView backgroundView = new RltView(getContext(), new int[]{RltViewUtils.sizeForYSize(10), RltViewUtils.sizeForYSize(10), getRltWidth()-cancelBtn.getRltWidth()-RltViewUtils.sizeForYSize(20), topView.getRltHeight()-RltViewUtils.sizeForYSize(20)});
        backgroundView.setBackgroundResource(R.drawable.round_corner_solid_gray);
        topView.addView(backgroundView);
        int padding = RltViewUtils.sizeForYSize(10);

        // x works out to barHeight - padding, leaving room for the icon at the box's left. w is
        // width - cancel - barHeight, so with the example numbers x = 40 and w = 320 - 80 - 50 =
        // 190, and the field ends at 230, flush with the box.
        int x = topView.getRltHeight() - 2 *padding + padding;
        int y = backgroundView.getRltY();
        int h = backgroundView.getRltHeight();
        int w = getRltWidth() - cancelBtn.getRltWidth()-2 *padding - (topView.getRltHeight() - 2 *padding);

        this.textField = new RltEditText(getContext(), new int[]{x, y, w, h});


        this.textField.setPadding(0, 0, 0, 0);
        this.textField.setGravity(Gravity.CENTER_VERTICAL);
        // The field is re-centred on the bar's middle, so with height 30 in a bar of 50 it covers
        // y 10 to 40, the same band as the box.
        this.textField.setRltCenterY(topView.getRltHeight()/2);
        this.textField.setBackgroundResource(0);

        this.textField.setTextColor(ACController.toTextColor);
        this.textField.setFontSize(15);
        this.textField.setLightFont();
        this.textField.setHint(Utils.localize("ph:search_friend"));
        this.textField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        // Returns true for every action, so the field consumes all of them; only Done also hides
        // the keyboard and pops the screen.
        this.textField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    view.deactivate();
                    view.getController().mainView.popACView();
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
                // Runs on every edit, including deletion down to an empty string. The id is
                // formatted as a long, so id 42 gives "game_account/42/friend/search/".
                view.listView.setKeyword(String.format("game_account/%d/friend/search/", view.gameAccount.id.longValue()), s.toString() );
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // The Done action here is the one the editor listener above checks for; the no-extract
        // flag keeps the input inline instead of opening a full-screen editor in landscape.
        this.textField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
        topView.addView(this.textField);

        // The icon is a square half the field's height. It is then re-centred half a field height
        // in from the box's top-left corner, so a field height of 30 and a box at (10,10) give a
        // 15 by 15 icon centred at (25,25).
        x = backgroundView.getRltX();
        y = backgroundView.getRltCenterY();
        h = this.textField.getRltHeight()/2;
        w = this.textField.getRltHeight()/2;
        iconSearch = new RltImageView(getContext(), new int[]{x, y, w, h});
        iconSearch.setRltCenterX(backgroundView.getRltX() + this.textField.getRltHeight()/2);
        iconSearch.setRltCenterY(backgroundView.getRltY()+ this.textField.getRltHeight()/2);
        iconSearch.setImageResource(R.drawable.search_icon);
        topView.addView(iconSearch);

        x = 0;
        y = topView.getRltHeight();

        w = getRltWidth();
        h = getRltHeight() - topView.getRltHeight();

        // The list fills everything under the top bar. The second array spans the full width with
        // a height of 50.5 scaled units, and it is passed together with the GameAccountCell and
        // ACGameAccount classes.
        listView = new GDListView(getContext(), new int[]{x, y, w, h}, new int[]{0, 0, getRltWidth(), RltViewUtils.sizeForYSize(50.5)}, GameAccountCell.class, ACGameAccount.class, this.getController());
        listView.isForSearch = true;
        listView.delegate = this;
        listView.dataSource = this;
        this.addView(listView);
    }

    @Override
    public void viewDidAppear()
    {
        activate();
    }

    @Override
    public void viewWillDisappear()
    {
        deactivate();
    }

    public void activate()
    {
        Utils.displayKeyboard(this.textField, this.getContext());
    }

    /**
     * Drops focus, then asks the input method service, taken from the controller's current
     * context, to hide the soft keyboard attached to the field's window.
     */
    public void deactivate()
    {
        this.textField.clearFocus();
        InputMethodManager imm = (InputMethodManager) this.getController().getCurrentContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.textField.getWindowToken(), 0);
    }

    public List alterFetchData(GDListView listView, List dataList)
    {
        return null;
    }

    public void didTapCell(GDListView listView, Object cellData)
    {
        // The tapped row's data is cast to ACGameAccount; with no delegate set, a tap does
        // nothing.
        if (delegate != null)
        {
            delegate.finishSelectingFriend(this, (ACGameAccount) cellData);
        }
    }

    @Override
    public void didFinishLoadingData(GDListView listView, List dataList, long total)
    {

    }

    @Override
    public void errorWhenLoadingData(GDListView listView, GDError error)
    {
        Utils.showError(error, this.getController());
    }
}
