/*
 * Builds a chat message composer: a bottom bar holding an "@" button, a multi-line text field, a
 * photo button and a send button, with a panel above it that shows either an attachment tip or a
 * three-column grid of attachment suggestions. Every text change goes through textViewDidChange.
 * It passes the text and the list of mention records to the AttachmentStringDetector, picks which
 * panel to show and, after a 500 ms pause, asks the controller for attachments matching the typed
 * phrase. Picking a suggestion rewrites the phrase and stores a mention record, which stays
 * highlighted only while its text is unchanged at its recorded range. Keyboard frame notifications
 * resize the panel, and send, photo and size events go out through the delegate.
 */
package com.calvitix.avachat.components.messageview;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvitix.avachat.R;
import com.calvitix.avachat.avachat.ACController;
import com.calvitix.avachat.components.cell.AttachmentCell;
import com.calvitix.avachat.components.imagepickerview.ImagePickerGridView;
import com.calvitix.avachat.components.imagepickerview.ImagePickerView;
import com.calvitix.avachat.components.listview.CellDataAdapter;
import com.calvitix.avachat.components.subclasses.RltButton;
import com.calvitix.avachat.components.subclasses.RltEditText;
import com.calvitix.avachat.components.subclasses.RltGridView;
import com.calvitix.avachat.components.subclasses.RltImageView;
import com.calvitix.avachat.components.subclasses.RltTextView;
import com.calvitix.avachat.components.subclasses.RltView;
import com.calvitix.avachat.components.utils.NotificationCenter;
import com.calvitix.avachat.components.utils.RltViewUtils;
import com.calvitix.avachat.components.utils.Utils;
import com.calvitix.avachat.database.objects.ACAttachment;
import com.calvitix.avachat.database.objects.AttachmentStringDetector;
import com.calvitix.avachat.database.objects.GDRange;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MessageInputView extends RltView implements ImagePickerView.ImagePickerViewDelegate, NotificationCenter.Observer {

    /**
     * Values for the state field; a click on the "@" label sets it to TextState.
     */
    static private int TextState = 0;
    static private int PhotoState = 1;

    /**
     * Values for attachmentViewState; updateViewBaseOnState uses them to decide whether the
     * holder, the tip view or the suggestion grid gets height.
     */
    static private int AttachmentHideState = 0;
    static private int AttachmentShowTipState = 1;
    static private int AttachmentShowListState = 2;

    private RltEditText textView;

    private AttachmentStringDetector attachmentStringDetector;

    /**
     * Mention records, each a string map with keys "range", "type", "id" and "text", where "text"
     * is the substring the range covered when the record was made.
     */
    private List decorateDataArray;
    /**
     * Highlight spans currently set on the text, kept so textViewDidChange can remove them all
     * before adding fresh ones.
     */
    private List spans;

    private RltView attachmentHolderView;
    private RltGridView attachmentView;
    private RltView attachmentTipView;
    private RltImageView tipBtn;
    private RltTextView tipLbl;

    private CellDataAdapter attachmentAdapter;
    private List attachmentList;
    private int attachmentViewState;

    private ImagePickerGridView imagePickerGridView;

    private RltButton sendBtn;
    private RltButton photoBtn;
    private RltTextView attachmentLbl;
    private RltView textInputHolderView;

    private ACController controller;

    private int state;

    /**
     * Last keyboard frame received; entry 1 is subtracted from this view's height to size the
     * attachment panel.
     */
    private int[] keyboardFrame;

    /**
     * Line count last applied to the input bar height; it starts at 1 so the first layout with a
     * different count resizes the bar.
     */
    private int previousLineCount;

    /**
     * Pending delayed search; a newer keystroke cancels it and replaces it.
     */
    private Timer searchTimer;

    public ACController getController() {
        return controller;
    }

    /**
     * initView runs before keyboardFrame and previousLineCount are set, so nothing in initView may
     * read them.
     */
    public MessageInputView(Context context, int[] frame, ACController controller) {
        super(context, frame);

        this.controller = controller;

        initView();

        keyboardFrame = new int[4];

        previousLineCount = 1;
    }

    /**
     * Same as the other constructor, but overrides the localized hint set in initView with the
     * given placeholder.
     */
    public MessageInputView(Context context, int[] frame, String placeholder, ACController controller) {
        super(context, frame);

        this.controller = controller;

        initView();

        keyboardFrame = new int[4];

        previousLineCount = 1;

        textView.setHint(placeholder);
    }

    /**
     * Stores the new keyboard frame, resizes the attachment panel to match and reports entries 0
     * and 1 of the frame to the delegate as width and height.
     */
    public void receiveNotification(String name, Object data) {
        if(name.equals("keyboard_frame_change")){
            keyboardFrame = (int[])data;
            updateViewBaseOnState();
            if(delegate != null){
                delegate.inputWillChangeSize(this, keyboardFrame[0], keyboardFrame[1]);
            }
        }
    }

    /**
     * Builds every subview in order, because later bounds are computed from earlier views (the
     * text field sits between the "@" label's right edge and the photo button), then registers for
     * keyboard frame notifications.
     */
    public void initView() {
        attachmentStringDetector = new AttachmentStringDetector();

        {
            int[] bounds = new int[4];
            bounds[2] = getRltWidth();
            bounds[3] = RltViewUtils.sizeForYSize(40.0);
            textInputHolderView = new RltView(getContext(), bounds);
            textInputHolderView.setId(R.id.textfield_holder);
            // Pinned to the bottom with a fixed id so the attachment holder can be placed above it
            // by rule.
            textInputHolderView.getRltLayoutParams().addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            textInputHolderView.setBackgroundColor(ACController.inputViewColor);
            addView(textInputHolderView);

            {
                int[] bounds1 = new int[4];
                // Square label, as wide as the bar is tall.
                bounds1[2] = textInputHolderView.getRltHeight();
                bounds1[3] = textInputHolderView.getRltHeight();
                attachmentLbl = new RltTextView(getContext(), bounds1);
                attachmentLbl.setText("@");
                attachmentLbl.setNormalFont();
                attachmentLbl.setFontSize(24.0);
                attachmentLbl.setTextColor(ACController.inputButtonEnableColor);
                attachmentLbl.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                final MessageInputView inputView = this;
                attachmentLbl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Adds a leading space unless the text is empty or already ends in one, so
                        // the "@" starts a new word: "hi" becomes "hi @", "hi " becomes "hi @" and
                        // "" becomes "@".
                        if (inputView.textView.getText().toString().length() != 0) {
                            if (!inputView.textView.getText().toString().substring(inputView.textView.getText().toString().length() - 1).equals(" ")) {
                                inputView.textView.getText().append(" @");
                            } else {
                                inputView.textView.getText().append("@");
                            }
                        } else {
                            inputView.textView.getText().append("@");
                        }
                        // Appending fires the text watcher, so the detector has already seen the
                        // new "@" by the time the keyboard is shown.
                        Utils.displayKeyboard(textView, inputView.getContext());
                        inputView.state = TextState;
                    }
                });
                textInputHolderView.addView(attachmentLbl);
            }
            {
                int[] bounds1 = new int[4];
                // Right-aligned: starts 50 scaled units before the right edge and is 50 wide.
                bounds1[0] = getRltWidth() - RltViewUtils.sizeForXSize(50.0);
                bounds1[2] = RltViewUtils.sizeForXSize(50.0);
                bounds1[3] = textInputHolderView.getRltHeight();
                sendBtn = new RltButton(getContext(), bounds1);
                sendBtn.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                sendBtn.setBackgroundResource(0);
                sendBtn.setText(Utils.localize("Send"));
                sendBtn.setBoldFont();
                sendBtn.setFontSize(16.0);
                final MessageInputView inputView = this;
                sendBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Text and mention records are copied before the field is cleared, because
                        // setText("") fires textViewDidChange, which drops every record whose text
                        // no longer matches; without the copy the delegate would get an emptied
                        // list.
                        String text = inputView.textView.getText().toString();
                        List decorateDataArray = new ArrayList<HashMap<String, String>>(inputView.decorateDataArray);
                        inputView.textView.setText("");
                        inputView.decorateDataArray = new ArrayList<HashMap<String, String>>();
                        if (inputView.delegate != null) {
                            inputView.delegate.sendPressed(inputView, text, decorateDataArray);
                        }
                    }
                });
                sendBtn.setTextColor(ACController.inputButtonColor);
                textInputHolderView.addView(sendBtn);
            }
            {
                int[] bounds1 = new int[4];
                // Sits 30 scaled units to the left of the send button (minus 40, plus 10),
                // vertically centred in the 40-unit bar by its 10-unit top offset and 20-unit
                // size.
                bounds1[0] = getRltWidth() - sendBtn.getRltWidth() - RltViewUtils.sizeForYSize(40.0) + RltViewUtils.sizeForYSize(10.0);
                bounds1[1] = RltViewUtils.sizeForYSize(10.0);
                bounds1[2] = RltViewUtils.sizeForYSize(20.0);
                bounds1[3] = RltViewUtils.sizeForYSize(20.0);
                photoBtn = new RltButton(getContext(), bounds1);
                photoBtn.setBackgroundResource(R.drawable.photo_btn);
                photoBtn.setText(Utils.localize("btn:photo"));
                photoBtn.setFontSize(7);
                final MessageInputView inputView = this;
                photoBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Hides the keyboard, then opens a full-screen picker on the controller's
                        // main view; the chosen image comes back through pickImage.
                        inputView.deactivate();
                        ImagePickerView imagePickerView = new ImagePickerView(getContext(), inputView.getController().mainView.getBounds(), inputView.getController());
                        imagePickerView.setNeedThumbnail(false);
                        imagePickerView.delegate = inputView;
                        inputView.getController().mainView.addACView(imagePickerView);
                    }
                });
                textInputHolderView.addView(photoBtn);
            }
            {
                int[] bounds1 = new int[4];
                bounds1[0] = attachmentLbl.getMaxRltX();
                // Fills the gap between the "@" label and the photo button, leaving a 10-unit
                // margin before the button.
                bounds1[2] = photoBtn.getRltX() - attachmentLbl.getMaxRltX() - RltViewUtils.sizeForYSize(10.0);
                // Three bar heights tall to fit the three lines set below; the visible bar height
                // follows the line count in textViewDidChange.
                bounds1[3] = textInputHolderView.getRltHeight() * 3;
                textView = new RltEditText(getContext(), bounds1);
                textView.setBackgroundResource(0);
                textView.setTextColor(Color.BLACK);
                textView.setLightFont();
                textView.setFontSize(14.0);
                textView.setLines(3);
                textView.setSingleLine(false);
                textView.setHint(Utils.localize("ph:type_message"));
                textView.setPadding(0, RltViewUtils.sizeForYSize(10.0), 0, RltViewUtils.sizeForYSize(10.0));
                textView.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE | EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                // Consumes every editor action, so the IME action key gets no further handling
                // here.
                textView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        return true;
                    }
                });
                final MessageInputView inputView = this;
                // Only onTextChanged does work; every edit, including programmatic ones such as
                // setText and replace, ends up in textViewDidChange.
                textView.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        inputView.textViewDidChange();
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
                textView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
                textInputHolderView.addView(textView);
            }
        }
        {
            decorateDataArray = new ArrayList<HashMap<String,String>>();
            spans = new ArrayList<ForegroundColorSpan>();
        }
        {
            int[] bounds = new int[4];
            bounds[2] = getRltWidth();
            attachmentHolderView = new RltView(getContext(), bounds);
            // Placed above the input bar by its id; it starts with zero height and
            // updateViewBaseOnState sizes it.
            attachmentHolderView.getRltLayoutParams().addRule(RelativeLayout.ABOVE, R.id.textfield_holder);
            attachmentHolderView.setBackgroundColor(Color.BLACK);
            addView(attachmentHolderView);
            {
                int[] bounds1 = attachmentHolderView.getBounds();
                attachmentView = new RltGridView(getContext(), bounds1);
                attachmentView.setNumColumns(3);
                final MessageInputView inputView = this;
                attachmentView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The clicked position indexes attachmentList, the same list instance the
                        // adapter shows.
                        ACAttachment attachmentObject = (ACAttachment) inputView.attachmentList.get(position);
                        String fullKeyword = attachmentObject.title;

                        String appendString = String.format("%s ", fullKeyword);

                        // Replaces the typed phrase plus one extra character, starting at the
                        // detector's start location, with the title and a trailing space; for
                        // start 6 and phrase "ab" the characters from 6 up to 9 become "title ".
                        inputView.textView.getText().replace(inputView.attachmentStringDetector.getStartLocation(), inputView.attachmentStringDetector.getStartLocation() + inputView.attachmentStringDetector.getCurrentPhrase().length() + 1, appendString);

                        // The recorded range covers the title only, not the added space.
                        GDRange range = new GDRange();
                        range.location = inputView.attachmentStringDetector.getStartLocation();
                        range.length = fullKeyword.length();

                        Map<String,String> decorateData = new HashMap<String,String>();
                        decorateData.put("range", Utils.stringFromRange(range));
                        decorateData.put("type", attachmentObject.type);
                        decorateData.put("id", attachmentObject.objectId);
                        // The text is read back from the field after the replace, so the stored
                        // "text" is exactly what textViewDidChange will compare against.
                        decorateData.put("text", Utils.subStringFromRange(inputView.textView.getText().toString(), range));

                        inputView.decorateDataArray.add(decorateData);

                        // Called directly so the new record is highlighted and the panel updated
                        // now.
                        inputView.textViewDidChange();
                    }
                });
                attachmentHolderView.addView(attachmentView);
            }
            {
                // Width of one of the three grid columns: the grid width minus a 22-unit inset and
                // two gaps, split three ways; with width 360, inset 22 and gap 8 this gives (360 -
                // 22 - 16) / 3 = 107 after integer division.
                int cellWidth = (attachmentView.getRltWidth() - RltViewUtils.sizeForYSize(22.0) - spaceBetweenCell() * 2) /3;

                // Shared with the adapter; searchByKeyword refills this same instance instead of
                // replacing it, so the adapter keeps seeing the current results.
                attachmentList = new ArrayList<Object>();
                {
                    int[] bounds1 = new int[4];
                    bounds1[2] = cellWidth;
                    bounds1[3] = RltViewUtils.sizeForYSize(33.0);
                    attachmentAdapter = new CellDataAdapter(getContext(), bounds1, AttachmentCell.class, attachmentList);
                    attachmentView.setAdapter(attachmentAdapter);
                }

            }
            {
                int[] bounds1 = new int[4];
                bounds1[2] = attachmentHolderView.getRltWidth();
                // Starting height only; updateViewBaseOnState sets the real height when the tip is
                // shown.
                bounds1[3] = 300;
                attachmentTipView = new RltView(getContext(), bounds1);
                attachmentHolderView.addView(attachmentTipView);
                {
                    int[] bounds2 = new int[4];
                    bounds2[0] = RltViewUtils.sizeForYSize(10.0);
                    bounds2[1] = RltViewUtils.sizeForYSize(10.0);
                    bounds2[2] = RltViewUtils.sizeForYSize(20.0);
                    bounds2[3] = RltViewUtils.sizeForYSize(20.0);
                    tipBtn = new RltImageView(getContext(), bounds2);
                    tipBtn.setBackgroundResource(android.R.drawable.ic_dialog_info);
                    attachmentTipView.addView(tipBtn);
                }
                {
                    int[] bounds2 = new int[4];
                    bounds2[0] = tipBtn.getMaxRltX() + RltViewUtils.sizeForYSize(10.0);
                    bounds2[1] = RltViewUtils.sizeForYSize(10.0);
                    bounds2[2] = attachmentTipView.getRltWidth() - RltViewUtils.sizeForYSize(40.0);
                    bounds2[3] = RltViewUtils.sizeForYSize(290.0);
                    tipLbl = new RltTextView(getContext(), bounds2);
                    tipLbl.setGravity(Gravity.TOP);
                    tipLbl.setTextColor(Color.WHITE);
                    tipLbl.setBackgroundColor(Color.TRANSPARENT);
                    tipLbl.setLightFont();
                    tipLbl.setFontSize(14.0);
                    // The tip text comes from the controller, so the controller must be assigned
                    // before initView runs, as both constructors do.
                    tipLbl.setText(getController().getAttachmentTips());
                    attachmentTipView.addView(tipLbl);
                }
            }
        }

        // Paired with close, which removes this observer.
        controller.getNotificationCenter().addObserver(this, "keyboard_frame_change");

        state = TextState;
        attachmentViewState = AttachmentHideState;
    }

    /**
     * Stops keyboard notifications and any pending search; without it the notification center
     * keeps calling this view and a queued search can still fire.
     */
    public void close(){
        controller.getNotificationCenter().removeObserver(this, "keyboard_frame_change");
        if(searchTimer != null){
            searchTimer.cancel();
        }
    }

    /**
     * Fixed layout sizes converted through RltViewUtils; spaceBetweenCell is also used for the
     * grid cell width.
     */
    static public int marginRight() {
        return RltViewUtils.sizeForXSize(29.0);
    }

    static public int marginBottom() {
        return RltViewUtils.sizeForYSize(10.0);
    }

    static public int spaceBetweenCell() {
        return RltViewUtils.sizeForXSize(7.5);
    }

    public void activate() {
        Utils.displayKeyboard(textView, getContext());
    }

    /**
     * Clears focus and hides the soft keyboard using this field's window token.
     */
    public void deactivate() {
        textView.clearFocus();
        InputMethodManager imm = (InputMethodManager) getController().getCurrentContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
    }

    /**
     * Sizes the attachment panel for the current attachment state: the visible part gets the view
     * height minus keyboardFrame[1] (800 - 300 = 500 for example) and the other part gets 0.
     */
    private void updateViewBaseOnState(){
        if(attachmentViewState == AttachmentShowTipState){
            attachmentHolderView.setRltHeight(getRltHeight() - keyboardFrame[1]);
            attachmentTipView.setRltHeight(getRltHeight() - keyboardFrame[1]);
            attachmentView.setRltHeight(0);
        }else if(attachmentViewState == AttachmentShowListState){
            attachmentHolderView.setRltHeight(getRltHeight() - keyboardFrame[1]);
            attachmentTipView.setRltHeight(0);
            attachmentView.setRltHeight(getRltHeight() - keyboardFrame[1]);
        }else if(attachmentViewState == AttachmentHideState){
            // Only the holder is collapsed; its children keep their last heights and are clipped
            // inside it.
            attachmentHolderView.setRltHeight(0);
        }
        invalidate();
        requestLayout();
    }

    /**
     * Each show/hide method relayouts only when the state actually changes.
     */
    public void showAttachmentTipView() {
        if (attachmentViewState != AttachmentShowTipState) {
            attachmentViewState = AttachmentShowTipState;
            updateViewBaseOnState();
        }
    }

    public void hideAttachmentView() {
        if (attachmentViewState != AttachmentHideState) {
            attachmentViewState = AttachmentHideState;
            updateViewBaseOnState();
        }
    }

    public void showAttachmentListView() {
        if(attachmentViewState != AttachmentShowListState){
            attachmentViewState = AttachmentShowListState;
            updateViewBaseOnState();
        }
    }

    /**
     * Runs after every text change, refreshing the send color, the attachment panel, the mention
     * highlights and the input bar height in that order.
     */
    public void textViewDidChange() {
        Editable s = textView.getText();

        // The send label shows the enabled color only while there is text.
        if (s.length() <= 0) {
            sendBtn.setTextColor(ACController.inputButtonColor);
        } else {
            sendBtn.setTextColor(ACController.inputButtonEnableColor);
        }

        // The detector reads the current mention records as well as the text; its mode and tip
        // flags below depend on this call.
        attachmentStringDetector.updateWithString(s.toString(), decorateDataArray);

        if (attachmentStringDetector.isInAttachmentMode()) {
            if (attachmentStringDetector.isShouldShowTip()) {
                showAttachmentTipView();
            } else {
                showAttachmentListView();
                // Debounces the search: each keystroke cancels the previous timer, so only text
                // left unchanged for 500 ms triggers a request, on the Timer's own thread.
                if(searchTimer != null){
                    searchTimer.cancel();
                }
                searchTimer = new Timer();
                final MessageInputView inputView = this;
                searchTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        inputView.searchByKeyword();
                    }
                }, 500);
            }
        } else {
            hideAttachmentView();
        }

        // All old highlight spans are removed first, so a mention that moved or changed never
        // keeps a stale highlight.
        for (Object obj : spans) {
            s.removeSpan(obj);
        }
        spans.clear();

        List willBeDeleted = new ArrayList();
        for (Object obj : decorateDataArray) {
            Map<String,String> data = (Map<String,String>) obj;
            GDRange range = Utils.rangeFromString(data.get("range"));
            String str = Utils.subStringFromRange(s.toString(), range);
            // A record survives only if its range still holds its stored text; typing one
            // character before a mention at location 0 shifts it, the substring no longer matches,
            // and the record is dropped.
            if (str != null && str.equals(data.get("text"))) {
                ForegroundColorSpan highlightSpan = new ForegroundColorSpan(ACController.highlightTextColor);
                spans.add(highlightSpan);
                s.setSpan(highlightSpan, range.location, range.location + range.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                willBeDeleted.add(data);
            }
        }

        // Removal is deferred to after the loop because the list cannot be changed while it is
        // being iterated.
        decorateDataArray.removeAll(willBeDeleted);

        // getLayout is null before the field is first laid out, so the bar resize waits until a
        // layout exists.
        if (textView != null && textView.getLayout() != null && previousLineCount != textView.getLayout().getLineCount()) {
            if(textView.getLayout().getLineCount() <= 3){
                previousLineCount = textView.getLayout().getLineCount();
                // The bar grows 20 units per extra line from a 40-unit base: 1 line gives 40, 2
                // give 60, 3 give 80; above 3 lines the bar stays at its last height and the field
                // scrolls.
                textInputHolderView.setRltHeight(RltViewUtils.sizeForYSize(40.0) + RltViewUtils.sizeForYSize(20.0) * (previousLineCount - 1));
                requestLayout();
            }
        }
    }

    /**
     * Asks the controller for attachments matching the detector's current phrase, read when the
     * timer fires rather than when it was scheduled.
     */
    private void searchByKeyword() {
        final MessageInputView inputView = this;
        getController().requestAttachmentListFromTypeKeywordFunc(attachmentStringDetector.getCurrentPhrase(), new ACController.AttachmentListBlock() {
            @Override
            public void block(List<ACAttachment> attachmentList) {
                // Results replace the contents of the shared list and the adapter is told to
                // redraw; a null or empty result closes the panel instead.
                if (attachmentList != null && attachmentList.size() > 0) {
                    inputView.attachmentList.clear();
                    inputView.attachmentList.addAll(attachmentList);
                    inputView.attachmentAdapter.notifyDataSetChanged();
                } else {
                    inputView.hideAttachmentView();
                }

            }
        });
    }

    /**
     * Sets the field text first, then replaces the mention records with ones parsed from the given
     * decorate string, then re-runs textViewDidChange so the new records are checked and
     * highlighted against the new text.
     */
    public void setText(String text, String decorateDataArray) {
        textView.setText(text);
        this.decorateDataArray = Utils.attachmentsDataInDecorateData(decorateDataArray);
        textViewDidChange();
    }

    /**
     * Picker callback; the image is not put into the field but passed straight to the delegate as
     * a photo send.
     */
    public void pickImage(ImagePickerView pickerView, final String path){
        if(delegate != null){
            delegate.sendPhotoPressed(this, path);
        }
    }

    /**
     * Receives send and photo events and size changes; every call site checks it for null first.
     */
    public MessageInputViewDelegate delegate;
    public interface MessageInputViewDelegate{
        void sendPressed(MessageInputView view, String text, List decorateDataArray);
        void sendPhotoPressed(MessageInputView view, String path);
        void inputWillChangeSize(MessageInputView view, int w, int h);
    }
}
