/*
 * Builds an authentication screen with a game banner on the right and, to its left, two
 * overlapping forms, sign-up and log-in, switched by two tab labels. The form rows are
 * display-only labels. Tapping a row pushes a TextFieldInputView overlay onto navigationView, and
 * the overlay's delegate callbacks copy its text back into the label and a private string, then
 * open the next row or submit. The sign-up email is checked against the server after a 500 ms
 * debounce on verifyTimer, and each new check cancels the previous Future. Submitting runs the
 * ACClient register or login operation behind a progress view and reports the resulting client
 * user to AuthViewDelegate.
 */
package com.calvitix.avachat.chatview;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import com.calvitix.avachat.R;
import com.calvitix.avachat.avachat.ACController;
import com.calvitix.avachat.components.InputView.TextFieldInputView;
import com.calvitix.avachat.components.subclasses.ACNavigationView;
import com.calvitix.avachat.components.subclasses.FakeRltView;
import com.calvitix.avachat.components.subclasses.GDError;
import com.calvitix.avachat.components.subclasses.GDHandler;
import com.calvitix.avachat.components.subclasses.RltButton;
import com.calvitix.avachat.components.subclasses.RltImageView;
import com.calvitix.avachat.components.subclasses.RltTextView;
import com.calvitix.avachat.components.subclasses.RltView;
import com.calvitix.avachat.components.utils.RltViewUtils;
import com.calvitix.avachat.components.utils.Utils;
import com.calvitix.avachat.database.databaseobjects.ACUser;
import com.calvitix.avachat.database.databaseobjects.ACUserAccountForGame;
import com.calvitix.avachat.database.objects.GDRange;
import com.calvitix.avachat.network.ACClient;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.concurrent.Future;

/**
 * Acts as the delegate for every overlay it creates, and tells overlays apart only by reference
 * equality with the five input view fields.
 */
public class AuthView extends FakeRltView implements TextFieldInputView.TextFieldInputViewDelegate{

    /**
     * Optional receiver of login and register results; each call site checks it for null, so
     * leaving it unset only skips the notification.
     */
    public AuthViewDelegate delegate;
    /**
     * Both methods receive the controller client's user, not the user argument of the network
     * callback.
     */
    public interface AuthViewDelegate {
        void didFinishLogin(ACUser user);
        void didFinishRegister(ACUser user);
    }

    //OutLets
    private RltImageView gameBannerView;
    private FakeRltView authView;
    /**
     * Holds StateLogin or StateSignup; updateViewBaseOnState reads it to choose which form is
     * shown and which tab is highlighted.
     */
    private int loginViewState;
    private final static int StateLogin = 0;
    private final static int StateSignup = 1;
    private RltTextView loginStateBtn,signupStateBtn;
    /**
     * Parent of signupView and loginView; both are created with formView's bounds, so they overlap
     * exactly and visibility alone decides which one is seen.
     */
    private FakeRltView formView;
    private FakeRltView signupView;
    private RltTextView emailLbl,passwordLbl,confirmPwdLbl,agreeLbl;
    private RltImageView emailIcon,passwordIcon,confirmPwdIcon;
    private RltButton signupBtn;
    /**
     * Reassigned on every tap of the matching row, so each field refers only to the latest overlay
     * for that row; callbacks from an older overlay match none of the comparisons.
     */
    private TextFieldInputView  emailInputView,passwordInputView,confirmPwdInputView;
    private ACController controller;

    private FakeRltView loginView;
    private RltImageView loginEmailIcon,loginPasswordIcon;
    private TextFieldInputView  loginEmailInputView,loginPasswordInputView;
    private RltTextView loginEmailLbl,loginPasswordLbl,forgetPwdLbl;
    private RltButton loginBtn;


    public ACController getController() {
        return controller;
    }

    /**
     * Host for every input overlay; each overlay takes its bounds, so it must be assigned before
     * any row label is tapped.
     */
    public ACNavigationView navigationView;

    /**
     * Builds the whole view tree first, then creates the debounce handler and the runnable that
     * email verification uses.
     */
    public AuthView(Context context, int[] frame, ACController controller) {
        super(context, frame);
        this.controller = controller;
        this.initView();

        verifyTimer = new GDHandler();
        final AuthView view = this;
        // Passes the handler itself so verifyEmail can read the overlay stored in its userInfo.
        verifyRunnable = new Runnable() {
            @Override
            public void run() {
                view.verifyEmail(view.verifyTimer);
            }
        };
    }

    /**
     * Lays out every child once; frames are {x, y, width, height} arrays built from sizes passed
     * through RltViewUtils, and the method ends by selecting the sign-up form.
     */
    public void initView() {

        gameBannerView = new RltImageView(getContext(), new int[]{
                0,
                RltViewUtils.sizeForYSize(14),
                RltViewUtils.sizeForXSize(249),
                RltViewUtils.sizeForYSize(233.5)
        });

        // Right-aligns the banner with a 14-unit gap from the right edge; its x then becomes
        // authView's width, so authView fills everything to the banner's left.
        gameBannerView.setRltX(getRltWidth()
                - gameBannerView.getRltWidth()
                - RltViewUtils.sizeForXSize(14));

        this.addView(gameBannerView);

        authView = new FakeRltView(getContext(), new int[]{
                0,0,
                gameBannerView.getRltX(),
                getRltHeight()
        });
        this.addView(authView);

        //LoginState Btns
        loginStateBtn = new RltTextView(getContext(), new int[]{
                RltViewUtils.sizeForXSize(22),
                RltViewUtils.sizeForYSize(21.5),
                (RltViewUtils.sizeForXSize(230) / 2) ,
                RltViewUtils.sizeForYSize(28.5)
        });
        loginStateBtn.setText(Utils.localize("txt:log_in_cap_acronym"));
        loginStateBtn.setLightFont();
        loginStateBtn.setFontSize(19);
        loginStateBtn.setGravity(Gravity.LEFT);

        final AuthView view = this;
        loginStateBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                view.loginStateBtnPressed();
            }
        });
        authView.addView(loginStateBtn);

        // Starts at the login tab's right edge with the same width, half of a 230-unit span, so
        // the two tabs sit side by side, one left-aligned and one right-aligned.
        signupStateBtn = new RltTextView(getContext(), new int[]{
                loginStateBtn.getMaxRltX(),
                RltViewUtils.sizeForYSize(21.5),
                loginStateBtn.getRltWidth(),
                RltViewUtils.sizeForYSize(28.5)
        });
        signupStateBtn.setText(Utils.localize("txt:sign_up_cap_acronym"));
        signupStateBtn.setTextColor(Color.WHITE);
        signupStateBtn.setLightFont();
        signupStateBtn.setFontSize(19);
        signupStateBtn.setGravity(Gravity.RIGHT);
        signupStateBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                view.signupStateBtnPressed();
            }
        });
        authView.addView(signupStateBtn);

        // Inset 22 units from the left and 60.5 from the top of authView, below the tabs; width
        // and height shrink by the same amounts, so it ends at authView's right and bottom edges.
        formView = new FakeRltView(getContext(), new int[]{
                RltViewUtils.sizeForXSize(22),
                RltViewUtils.sizeForYSize(60.5),
                authView.getRltWidth() - RltViewUtils.sizeForXSize(22),
                authView.getRltHeight() - RltViewUtils.sizeForYSize(60.5)
        });

        authView.addView(formView);

        // Row metrics shared by both forms: labels start margin units in, rows are rowHeight tall,
        // and a label's width is 215 minus the margin, so it ends where the 215-unit separators
        // end.
        int margin = RltViewUtils.sizeForXSize(27);
        int rowHeight = RltViewUtils.sizeForYSize(40);
        int rowWidth = RltViewUtils.sizeForXSize(215) - margin;
        // Centres a 14-unit icon in a row as half the row height minus half the icon height; the
        // row with index n adds n * rowHeight, so the password icon sits at iconTop + rowHeight.
        int iconTop = rowHeight / 2 - RltViewUtils.sizeForYSize(14) / 2;

        emailIcon = new RltImageView(getContext(), new int[]{
                0,iconTop,
                RltViewUtils.sizeForYSize(14),
                RltViewUtils.sizeForYSize(14)
        });
        emailIcon.setImageResource(R.drawable.email_icon);


        passwordIcon = new RltImageView(getContext(), new int[]{
                0,iconTop + rowHeight,
                RltViewUtils.sizeForYSize(14),
                RltViewUtils.sizeForYSize(14)
        });
        passwordIcon.setImageResource(R.drawable.password_icon);

        confirmPwdIcon = new RltImageView(getContext(), new int[]{
                0,iconTop + rowHeight * 2,
                RltViewUtils.sizeForYSize(14),
                RltViewUtils.sizeForYSize(14)
        });
        confirmPwdIcon.setImageResource(R.drawable.password_icon);

        // The login form gets its own icon instances because an Android view can have only one
        // parent, and the sign-up icons are added to signupView.
        loginEmailIcon = new RltImageView(getContext(), new int[]{
                0,iconTop,
                RltViewUtils.sizeForYSize(14),
                RltViewUtils.sizeForYSize(14)
        });
        loginEmailIcon.setImageResource(R.drawable.email_icon);

        loginPasswordIcon = new RltImageView(getContext(), new int[]{
                0,iconTop + rowHeight,
                RltViewUtils.sizeForYSize(14),
                RltViewUtils.sizeForYSize(14)
        });
        loginPasswordIcon.setImageResource(R.drawable.password_icon);

        // Hidden at creation; updateViewBaseOnState at the end of initView shows it again.
        signupView = new FakeRltView(getContext(), formView.getBounds());
        signupView.setVisibility(View.INVISIBLE);
        formView.addView(signupView);

        emailLbl = new RltTextView(getContext(), new int[]{
                margin,0,
                rowWidth,rowHeight
        });
        emailLbl.setBackgroundResource(0);
        emailLbl.setHint(Utils.localize("Email"));
        emailLbl.setTextColor(Color.WHITE);
        emailLbl.setLightFont();
        emailLbl.setFontSize(11);
        emailLbl.setGravity(Gravity.CENTER_VERTICAL);

        // No focus, no cursor and TYPE_NULL input keep the label from accepting typed text; a tap
        // goes to the click listener, which opens the editing overlay.
        emailLbl.clearFocus();
        emailLbl.setCursorVisible(false);
        emailLbl.setInputType(InputType.TYPE_NULL);
        emailLbl.setPadding(0, 0, 0, 0);
        emailLbl.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                view.emailPressed();
            }
        });

        signupView.addView(emailLbl);

        passwordLbl = new RltTextView(getContext(), new int[]{
                margin,rowHeight,
                rowWidth,rowHeight
        });
        passwordLbl.setBackgroundResource(0);
        passwordLbl.setHint(Utils.localize("Password"));
        passwordLbl.setTextColor(Color.WHITE);
        passwordLbl.setFontSize(11);
        passwordLbl.setLightFont();
        passwordLbl.setGravity(Gravity.CENTER_VERTICAL);

        passwordLbl.clearFocus();
        passwordLbl.setCursorVisible(false);
        // The password input type makes the label mask the password that addDataToLbl copies into
        // it.
        passwordLbl.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        passwordLbl.setPadding(0, 0, 0, 0);
        passwordLbl.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                view.passwordPressed();
            }
        });
        signupView.addView(passwordLbl);

        confirmPwdLbl = new RltTextView(getContext(), new int[]{
                margin,rowHeight * 2,
                rowWidth,rowHeight
        });
        confirmPwdLbl.setBackgroundResource(0);
        confirmPwdLbl.setHint(Utils.localize("Confirm Password"));
        confirmPwdLbl.setTextColor(Color.WHITE);
        confirmPwdLbl.setFontSize(11);
        confirmPwdLbl.setLightFont();
        confirmPwdLbl.setGravity(Gravity.CENTER_VERTICAL);

        confirmPwdLbl.clearFocus();
        confirmPwdLbl.setCursorVisible(false);
        confirmPwdLbl.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        confirmPwdLbl.setPadding(0, 0, 0, 0);
        confirmPwdLbl.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                view.confirmPwdPressed();
            }
        });
        signupView.addView(confirmPwdLbl);

        signupView.addView(emailIcon);
        signupView.addView(passwordIcon);
        signupView.addView(confirmPwdIcon);

        // One 1-pixel line under each of the three rows, at y = rowHeight, 2 * rowHeight and 3 *
        // rowHeight.
        for(int i = 0; i < 3; i ++) {
            final RltView separator = new RltView(getContext(), new int[]{
                    0,rowHeight * (i + 1),
                    RltViewUtils.sizeForXSize(215),
                    1
            });
            separator.setBackgroundColor(ACController.separatorAuthColor);
            signupView.addView(separator);
        }

        // Placed 26.5 units above the bottom of signupView, below the sign-up button.
        agreeLbl = new RltTextView(getContext(), new int[]{
                0 , signupView.getRltHeight() -
                RltViewUtils.sizeForYSize(26.5), signupView.getRltWidth(),RltViewUtils.sizeForYSize(15)
        });
        // The clickable ranges are found by searching the localized sentence for the localized
        // link words, so the spans land wherever rangeOfString reports those words in the current
        // translation.
        String term = Utils.localize("txt:term_privacy");
        SpannableString spanString = new SpannableString(term);
        ClickableSpan termClickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {

            }
        };
        ForegroundColorSpan termForegroundColorSpan = new ForegroundColorSpan(Color.WHITE);
        // GDRange gives a start and a length; setSpan takes an exclusive end, hence location +
        // length.
        GDRange termSpanRange = Utils.rangeOfString(Utils.localize("txt:term_privacy"),Utils.localize("clickable:term_privacy_term") );

        ClickableSpan privacyClickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {

            }
        };
        ForegroundColorSpan privacyForegroundColorSpan = new ForegroundColorSpan(Color.WHITE);
        GDRange privacySpanRange = Utils.rangeOfString(Utils.localize("txt:term_privacy"),Utils.localize("clickable:term_privacy_privacy") );

        // Each link range gets a clickable span and a white colour span; a range at location 20
        // with length 5 covers characters 20 through 24, since end index 25 is exclusive.
        spanString.setSpan(
                termClickableSpan,
                termSpanRange.location,
                termSpanRange.location + termSpanRange.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        spanString.setSpan
                (termForegroundColorSpan,
                        termSpanRange.location,
                        termSpanRange.location + termSpanRange.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        spanString.setSpan(privacyClickableSpan,
                privacySpanRange.location,
                privacySpanRange.location + privacySpanRange.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanString.setSpan
                (privacyForegroundColorSpan,
                        privacySpanRange.location,
                        privacySpanRange.location + privacySpanRange.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        agreeLbl.setText(spanString);
        agreeLbl.setTextColor(Color.WHITE);
        agreeLbl.setFontSize(11);
        agreeLbl.setLightFont();
        agreeLbl.setGravity(Gravity.LEFT);
        signupView.addView(agreeLbl);

        // y = height - 26.5 - 30 - 13, so the 30-unit button's bottom edge sits 13 units above
        // agreeLbl's top at height - 26.5.
        signupBtn = new RltButton(getContext(), new int[]{
                0,
                signupView.getRltHeight()
                        - RltViewUtils.sizeForYSize(26.5)
                        - RltViewUtils.sizeForYSize(30)
                        - RltViewUtils.sizeForYSize(13)
                ,
                RltViewUtils.sizeForXSize(215),
                RltViewUtils.sizeForYSize(30)
        });
        signupBtn.setBackgroundResource(R.drawable.round_corner_solid_green_no_border);
        signupBtn.setTextColor(Color.WHITE);
        signupBtn.setText(Utils.localize("SIGN UP"));
        signupBtn.setGravity(Gravity.CENTER);
        signupBtn.setLightFont();
        signupBtn.setFontSize(11);
        signupBtn.setPadding(0,0,0,0);
        signupBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                view.signupBtnPressed();
            }
        });
        signupView.addView(signupBtn);

        //Login Data
        loginView = new FakeRltView(getContext(), formView.getBounds());
        // Added after signupView and therefore drawn above it where they overlap; the state toggle
        // keeps only one of the two visible.
        formView.addView(loginView);

        loginEmailLbl = new RltTextView(getContext(), new int[]{
                margin,0,
                rowWidth,rowHeight
        });
        loginEmailLbl.setBackgroundResource(0);
        loginEmailLbl.setHint(Utils.localize("Email"));
        loginEmailLbl.setTextColor(Color.WHITE);
        loginEmailLbl.setFontSize(11);
        loginEmailLbl.setLightFont();
        loginEmailLbl.setGravity(Gravity.CENTER_VERTICAL);

        loginEmailLbl.clearFocus();
        loginEmailLbl.setCursorVisible(false);
        loginEmailLbl.setInputType(InputType.TYPE_NULL);
        loginEmailLbl.setPadding(0, 0, 0, 0);
        loginEmailLbl.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                view.loginEmailPressed();
            }
        });

        loginView.addView(loginEmailLbl);

        loginPasswordLbl = new RltTextView(getContext(), new int[]{
                margin,rowHeight,
                rowWidth,rowHeight
        });
        loginPasswordLbl.setBackgroundResource(0);
        loginPasswordLbl.setHint(Utils.localize("Password"));
        loginPasswordLbl.setTextColor(Color.WHITE);
        loginPasswordLbl.setFontSize(11);
        loginPasswordLbl.setLightFont();
        loginPasswordLbl.setGravity(Gravity.CENTER_VERTICAL);

        loginPasswordLbl.clearFocus();
        loginPasswordLbl.setCursorVisible(false);
        loginPasswordLbl.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        loginPasswordLbl.setPadding(0, 0, 0, 0);
        loginPasswordLbl.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                view.loginPasswordPressed();
            }
        });
        loginView.addView(loginPasswordLbl);

        // Uses the same bottom offset as agreeLbl, so both forms end with a text line at the same
        // height.
        forgetPwdLbl = new RltTextView(getContext(), new int[]{
                0 , loginView.getRltHeight() -
                RltViewUtils.sizeForYSize(26.5), loginView.getRltWidth(),RltViewUtils.sizeForYSize(13.5)
        });
        forgetPwdLbl.setText(Utils.localize("btn:forget_password"));
        forgetPwdLbl.setTextColor(Color.WHITE);
        forgetPwdLbl.setLightFont();
        forgetPwdLbl.setFontSize(11);
        forgetPwdLbl.setGravity(Gravity.LEFT);
        forgetPwdLbl.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                view.resetPasswordPressed();
            }
        });
        loginView.addView(forgetPwdLbl);

        loginView.addView(loginEmailIcon);
        loginView.addView(loginPasswordIcon);

        // Two separators, at rowHeight and 2 * rowHeight, because the login form has only two
        // rows.
        for(int i = 0; i < 2; i ++) {
            final RltView separator = new RltView(getContext(), new int[]{
                    0,rowHeight * (i + 1),
                    RltViewUtils.sizeForXSize(215),
                    1
            });
            separator.setBackgroundColor(ACController.separatorAuthColor);
            loginView.addView(separator);
        }

        // Same geometry as signupBtn, so the primary button stays in place when the form switches.
        loginBtn = new RltButton(getContext(), new int[]{
                0,
                loginView.getRltHeight()
                        - RltViewUtils.sizeForYSize(26.5)
                        - RltViewUtils.sizeForYSize(30)
                        - RltViewUtils.sizeForYSize(13)
                ,
                RltViewUtils.sizeForXSize(215),
                RltViewUtils.sizeForYSize(30)
        });
        loginBtn.setBackgroundResource(R.drawable.round_corner_solid_green_no_border);
        loginBtn.setTextColor(Color.WHITE);
        loginBtn.setText(Utils.localize("LOG IN"));
        loginBtn.setGravity(Gravity.CENTER);
        loginBtn.setLightFont();
        loginBtn.setFontSize(11);
        loginBtn.setPadding(0,0,0,0);
        loginBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                view.loginBtnPressed();
            }
        });
        loginView.addView(loginBtn);

        // The call applies the tab colours and form visibility that the starting state implies.
        loginViewState = StateSignup;
        updateViewBaseOnState();
    }

    /**
     * The selected tab turns white and its form visible; the other tab takes notselectedColor and
     * its form becomes INVISIBLE, which hides it but keeps its layout.
     */
    private void updateViewBaseOnState() {
        if (loginViewState == StateSignup) {
            signupStateBtn.setTextColor(Color.WHITE);
            signupView.setVisibility(View.VISIBLE);

            loginStateBtn.setTextColor(ACController.notselectedColor);
            loginView.setVisibility(View.INVISIBLE);
        }
        else if (loginViewState == StateLogin) {
            loginStateBtn.setTextColor(Color.WHITE);
            loginView.setVisibility(View.VISIBLE);

            signupStateBtn.setTextColor(ACController.notselectedColor);
            signupView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Loads the game's big icon URL into the banner through Universal Image Loader only when
     * controller, client, game and icon are all non-null; otherwise the banner keeps its current
     * image.
     */
    public void refreshData() {
        if (getController() != null && getController().getClient() != null
                && getController().getClient().game != null
                && getController().getClient().game.game_big_icon != null) {
            ImageLoader.getInstance().displayImage(
                    getController().getClient().game.game_big_icon, gameBannerView);
        }

    }

    //Btn AC
    //region
    private void signupBtnPressed()
    {
        // Submits only the strings stored by addDataToLbl, so a row never closed through its
        // overlay counts as empty and startRegister reports missing parameters.
        this.startRegister();
    }

    private void loginBtnPressed()
    {
        this.startLogin();
    }

    private void resetPasswordPressed()
    {
        // Opens the forgot-password flow through Utils with the controller and a null second
        // argument.
        Utils.displayForgetPasswordDialog(getController(),null);
    }

    /**
     * Opens a full-size overlay on navigationView, titled with the row's hint and prefilled with
     * the label's current text; DONE is the keyboard action because this is the last sign-up row.
     */
    private void confirmPwdPressed()
    {
        confirmPwdInputView = new TextFieldInputView(
                getContext(),
                navigationView.getBounds(),
                confirmPwdLbl.getHint().toString(),
                getController());

        confirmPwdInputView.delegate = this;
        confirmPwdInputView.textView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        confirmPwdInputView.textView.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        confirmPwdInputView.textView.setText(confirmPwdLbl.getText().toString());
        navigationView.addView(confirmPwdInputView);
        confirmPwdInputView.activate();
    }

    private void passwordPressed()
    {
        passwordInputView = new TextFieldInputView(
                getContext(),
                navigationView.getBounds(),
                passwordLbl.getHint().toString(),
                getController());

        passwordInputView.delegate = this;
        passwordInputView.textView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // NEXT because Done on this row chains to the confirm-password overlay.
        passwordInputView.textView.setImeOptions(EditorInfo.IME_ACTION_NEXT | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        passwordInputView.textView.setText(passwordLbl.getText().toString());
        navigationView.addView(passwordInputView);
        passwordInputView.activate();
    }

    /**
     * Only this overlay triggers the debounced server check in textFieldInputViewTextChange.
     */
    private void emailPressed()
    {
        emailInputView = new TextFieldInputView(
                getContext(),
                navigationView.getBounds(),
                emailLbl.getHint().toString(),
                getController());

        emailInputView.delegate = this;
        emailInputView.textView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        emailInputView.textView.setImeOptions(EditorInfo.IME_ACTION_NEXT | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        emailInputView.textView.setText(emailLbl.getText().toString());
        navigationView.addView(emailInputView);
        emailInputView.activate();
    }

    /**
     * DONE because this is the last login row; Done here submits the login.
     */
    private void loginPasswordPressed()
    {
        loginPasswordInputView = new TextFieldInputView(
                getContext(),
                navigationView.getBounds(),
                loginPasswordLbl.getHint().toString(),
                getController());

        loginPasswordInputView.delegate = this;
        loginPasswordInputView.textView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        loginPasswordInputView.textView.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        loginPasswordInputView.textView.setText(loginPasswordLbl.getText().toString());
        navigationView.addView(loginPasswordInputView);
        loginPasswordInputView.activate();
    }

    private void loginEmailPressed()
    {
        loginEmailInputView = new TextFieldInputView(
                getContext(),
                navigationView.getBounds(),
                loginEmailLbl.getHint().toString(),
                getController());

        loginEmailInputView.delegate = this;
        loginEmailInputView.textView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        loginEmailInputView.textView.setImeOptions(EditorInfo.IME_ACTION_NEXT | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        loginEmailInputView.textView.setText(loginEmailLbl.getText().toString());
        navigationView.addView(loginEmailInputView);
        loginEmailInputView.activate();
    }

    private void signupStateBtnPressed()
    {
        this.showViewAsSignup();
    }

    private void loginStateBtnPressed()
    {
        this.showViewAsLogin();
    }
    //endregion

    public void showViewAsLogin()
    {
        // Public so the owner can open the screen on a chosen form; both show methods only set the
        // state and refresh the tabs and forms.
        loginViewState = StateLogin;
        updateViewBaseOnState();
    }

    public void showViewAsSignup()
    {
        loginViewState = StateSignup;
        updateViewBaseOnState();
    }

    /**
     * Runs on each text change in an overlay; only the sign-up email and confirm-password overlays
     * react.
     */
    @Override
    public void textFieldInputViewTextChange(TextFieldInputView textFieldInputView, String text) {
        if (textFieldInputView == emailInputView) {

            // Storing the overlay in userInfo lets the runnable find it, and removing the pending
            // runnable before posting again means a check runs only after 500 ms without a change:
            // typing a then ab 200 ms later cancels the first post and runs one check 500 ms after
            // ab.
            verifyTimer.userInfo = textFieldInputView;
            verifyTimer.removeCallbacks(verifyRunnable);
            verifyTimer.postDelayed(verifyRunnable,500);
        }
        else if (textFieldInputView == loginEmailInputView) {

        }
        else if (textFieldInputView == confirmPwdInputView) {
            // Compares against password, which is set only when the password overlay closes with
            // Done or Back; with none stored, every text reports a mismatch.
            if (password != null && password.equals(text)) {
                textFieldInputView.setFeedback(Utils.localize("txt:match"),true);
            }
            else {
                textFieldInputView.setFeedback(Utils.localize("err:confirm_password_mismatch"),false);
            }
        }
    }

    /**
     * Copies the overlay text into its field and label first, so the next overlay's prefill and
     * any submit see the new value.
     */
    @Override
    public void textFieldInputViewPressDone(TextFieldInputView textFieldInputView, String text) {
        this.addDataToLbl(textFieldInputView);
        if (textFieldInputView == emailInputView) {
            // An invalid email returns before the removal at the end, leaving this overlay open
            // for correction.
            if (!textFieldInputView.isValidInput()) {
                return;
            }
            // The next overlay is added while this one is still attached; the removal below then
            // takes away only the finished one.
            this.passwordPressed();
        }
        else if (textFieldInputView == passwordInputView) {
            this.confirmPwdPressed();
        }
        else if (textFieldInputView == confirmPwdInputView) {
            if (!textFieldInputView.isValidInput()) {
                return;
            }
            confirmPassword = text;
            this.startRegister();
        }
        else if (textFieldInputView == loginEmailInputView) {
            if (!textFieldInputView.isValidInput()) {
                return;
            }
            this.loginPasswordPressed();
        }
        else if (textFieldInputView == loginPasswordInputView) {
            loginPassword = text;
            this.startLogin();
        }
        // Detaches the finished overlay from its current parent; the null checks keep this step
        // from failing when the overlay is already detached.
        if (textFieldInputView != null && textFieldInputView.getParent() != null)
        {
            ((ViewGroup)textFieldInputView.getParent()).removeView(textFieldInputView);
        }
    }

    /**
     * Moves back one row: leaving the first row of either form closes the keyboard, and later rows
     * reopen the previous row's overlay. Text is saved first, so going back keeps what was typed.
     */
    @Override
    public void textFieldInputViewPressBack(TextFieldInputView textFieldInputView, String text) {
        this.addDataToLbl(textFieldInputView);
        if (textFieldInputView == emailInputView) {
            Utils.closeKeyboard(textFieldInputView.textView,getController().getCurrentContext());
        }
        else if (textFieldInputView == loginEmailInputView) {
            Utils.closeKeyboard(textFieldInputView.textView,getController().getCurrentContext());
        }
        else if (textFieldInputView == passwordInputView) {
            this.emailPressed();
        }
        else if (textFieldInputView == confirmPwdInputView) {
            this.passwordPressed();
        }
        else if (textFieldInputView == loginPasswordInputView) {
            this.loginEmailPressed();
        }

        if (textFieldInputView != null && textFieldInputView.getParent() != null)
        {
            ((ViewGroup)textFieldInputView.getParent()).removeView(textFieldInputView);
        }
    }

    //Data
    //region
    private String email;

    /**
     * Also read by the confirm-password match check while typing.
     */
    private String password;

    /**
     * Set both by addDataToLbl and on Done in the confirm-password overlay, before startRegister.
     */
    private String confirmPassword;

    /**
     * Login values are kept apart from sign-up values, so switching forms does not mix them.
     */
    private String loginEmail;

    /**
     * Read by startLogin; set only through the login password overlay.
     */
    private String loginPassword;
    //endregion

    //Verify Email
    //region
    private Future verifyTimerOperation;
    /**
     * Debounce handler; its userInfo carries the overlay whose text gets checked.
     */
    private GDHandler verifyTimer;
    /**
     * Posted 500 ms after each email change and removed again when another change arrives first.
     */
    private Runnable verifyRunnable;
    /**
     * Cancels any running check so only the newest request reports back, reads the overlay's
     * current text rather than a callback argument, and starts a server check. Cancellation errors
     * are not shown, since that check has been replaced; other errors show the localized message
     * as negative feedback, and success shows positive feedback.
     */
    public void verifyEmail(GDHandler timer) {

        if (verifyTimerOperation != null) {
            verifyTimerOperation.cancel(true);
        }
        final TextFieldInputView inputView = (TextFieldInputView)timer.userInfo;
        String email = inputView.textView.getText().toString();
        verifyTimerOperation = getController().getClient().opForVerifyEmail(email, new ACClient.ErrorBlock() {
            @Override
            public void block(GDError e) {
                if (e != null) {
                    if (e.getCode() != GDError.CancellationCode) {
                        String feedback = Utils.localize(e.getMessage());
                        inputView.setFeedback(feedback, false);
                    }
                } else {
                    inputView.setFeedback(Utils.localize("txt:looking_good"), true);
                }
            }
        });
    }

    /**
     * Matches the overlay by reference against the five fields and stores its text in both the
     * private string and the visible label; an overlay matching none is ignored.
     */
    public void addDataToLbl(TextFieldInputView textFieldInputView){
        String text = textFieldInputView.textView.getText().toString();
        if (textFieldInputView == emailInputView) {
            email = text;
            emailLbl.setText(text);
        }
        else if (textFieldInputView == loginEmailInputView) {
            loginEmail = text;
            loginEmailLbl.setText(text);
        }
        else if(textFieldInputView == passwordInputView){
            password = text;
            passwordLbl.setText(text);
        } else if(textFieldInputView == confirmPwdInputView){
            confirmPassword = text;
            confirmPwdLbl.setText(text);
        } else if(textFieldInputView == loginPasswordInputView){
            loginPassword = text;
            loginPasswordLbl.setText(text);
        }
    }

    //endregion

    //Api
    //region
    public void startLogin() {

            // Both values must be non-empty; they come only from addDataToLbl, so a field never
            // closed through its overlay fails here with missing parameters.
            if (loginEmail == null || loginEmail.length() == 0 ||
                    loginPassword == null || loginPassword.length() == 0) {
                Utils.showError(new GDError("err:missing_parameters"), getController());
                return;
            }

            getController().showChatProgressView(Utils.localize("txt:login_wait"));
            final AuthView view = this;
            getController().getClient().opForUserLogin(loginEmail, loginPassword,
                    new ACClient.UserTokenUserAccountSampleUsernameErrorBlock() {
                        @Override
                        public void block(ACUser user, String userToken, ACUserAccountForGame userAccount, String sampleUsername, GDError e) {
                            // On error the progress view is hidden here; on success it stays up
                            // until handleLoginSuccess calls its completion block.
                            if (e != null) {
                                view.getController().hideChatProgressView();
                                Utils.showError(e, view.getController());
                                return;
                            }
                            // The account is optional; when it is null, a null identifier is
                            // passed on.
                            String userAccountIdentifier = null;
                            if (userAccount != null) {
                                userAccountIdentifier = userAccount.identifier;
                            }
                            view.getController().handleLoginSuccess(user, userToken, userAccountIdentifier, sampleUsername, new ACController.Block() {
                                @Override
                                public void block() {
                                    view.getController().hideChatProgressView();
                                    // The delegate gets the client's user, not the user from this
                                    // callback; if the client has no user, nothing is reported.
                                    if (view.controller.getClient().user != null && delegate != null) {
                                        delegate.didFinishLogin(view.getController().getClient().user);
                                    }
                                }
                            });
                        }
                    });
    }

    /**
     * Requires all three sign-up values to be non-empty, then starts registration behind the
     * progress view.
     */
    public void startRegister() {

        // The check covers presence only; whether password and confirmPassword match is left to
        // the register operation.
        if (email == null || email.length() == 0 ||
                password == null || password.length() == 0 ||
                confirmPassword == null || confirmPassword.length() == 0) {
            Utils.showError(new GDError("err:missing_parameters"), getController());
            return;
        }

        getController().showChatProgressView(Utils.localize("txt:login_wait"));

        final AuthView view = this;

        getController().getClient().opForUserRegister(email, password, confirmPassword, new ACClient.UserTokenErrorBlock() {
            @Override
            public void block(ACUser user, String userToken, GDError e) {

                // Unlike login, the progress view is hidden before the error check, so it closes
                // for both outcomes.
                view.getController().hideChatProgressView();

                if (e != null) {
                    Utils.showError(e, view.getController());
                    return;
                }
                if (view.getController().getClient().user != null) {
                    // The delegate is notified before handleRegisterSuccess runs, and both happen
                    // only when the client already holds a user.
                    if (delegate != null) {
                        delegate.didFinishRegister(view.getController().getClient().user);
                    }

                    view.getController().handleRegisterSuccess(view.getController().getClient().user);
                }
            }
        });
    }
    //endregion
}
