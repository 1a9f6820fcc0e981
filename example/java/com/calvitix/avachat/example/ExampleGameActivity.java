/*
 * Runs a game screen that hosts the Avachat SDK, configured from the extras of the intent that
 * starts it. onCreate points the SDK at the given server and stores the account identifiers, then
 * builds the SDK on a full-screen layout, places its buttons and starts it. Each lifecycle
 * callback is passed on to the SDK after the framework's own handling. When the SDK reports a
 * login, the activity starts the SDK with the account identifiers and shows its button once the
 * SDK is ready. Every delegate callback is logged and appended to events.
 */
package com.calvitix.avachat.example;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.widget.RelativeLayout;

import com.calvitix.avachat.avachat.ACAvachat;
import com.calvitix.avachat.avachat.ACController;
import com.calvitix.avachat.database.objects.ACAttachment;
import com.facebook.CallbackManager;

import java.util.ArrayList;
import java.util.List;

// An example game: it does the host's part of embedding Avachat and no more.
public class ExampleGameActivity extends Activity implements ACAvachat.ACAvachatDelegate, ACAvachat.ACAvachatDataSource {
    // The game's configuration, read from the intent that starts it
    public static final String EXTRA_BASE_URL = "avachat_base_url";
    public static final String EXTRA_SOCKET_URL = "avachat_socket_url";
    public static final String EXTRA_USER_ACCOUNT = "user_account_identifier";
    public static final String EXTRA_GAME_ACCOUNT = "game_account_identifier";
    public static final String EXTRA_SERVER = "server_identifier";
    /**
     * The key pair handed to ACAvachat; the replacement server in ExampleHost is built with the
     * same two values, so a change here must be made there too.
     */
    public static final String API_KEY = "example-api-key";
    public static final String SECRET_KEY = "example-secret-key";

    /**
     * Built in onCreate, so it is null until then; the lifecycle overrides below rely on that
     * order.
     */
    public ACAvachat avachat;
    public RelativeLayout hostView;
    /**
     * Starts as the intent's value and is replaced only when the SDK reports a non-null account
     * after login.
     */
    public String userAccountIdentifier;
    public String gameAccountIdentifier;
    public String serverIdentifier;
    // what the SDK told the game, newest last
    public final List<String> events = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hostView = new RelativeLayout(this);
        setContentView(hostView);

        // The server URLs are static fields on ACController, so they are shared by the whole
        // process; they change only when the intent carries a base URL, and they are set before
        // any SDK call in this method.
        if (getIntent().getStringExtra(EXTRA_BASE_URL) != null) {
            ACController.kBaseUrl = getIntent().getStringExtra(EXTRA_BASE_URL);
            ACController.kBaseSocketUrl = getIntent().getStringExtra(EXTRA_SOCKET_URL);
        }
        userAccountIdentifier = getIntent().getStringExtra(EXTRA_USER_ACCOUNT);
        gameAccountIdentifier = getIntent().getStringExtra(EXTRA_GAME_ACCOUNT);
        serverIdentifier = getIntent().getStringExtra(EXTRA_SERVER);

        // The host view, delegate and data source are all set before startAvachat, so the SDK has
        // somewhere to draw and someone to call from its first step.
        avachat = new ACAvachat(API_KEY, SECRET_KEY, this);
        avachat.setHostView(hostView);
        avachat.delegate = this;
        avachat.dataSource = this;
        // Login and game-request results reach their callbacks through this CallbackManager.
        avachat.setCallbackManager(CallbackManager.Factory.create());
        // One 1×1 bitmap serves as all three images of the gift.
        Bitmap art = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        avachat.setGiftData("Gold Chest", "gold", art, art, art);
        avachat.createAvaBtnAt(40, 200);
        avachat.createAvaLoginBtnAt(60, 40);
        avachat.startAvachat();
    }

    @Override
    protected void onStart() {
        super.onStart();
        avachat.mainActivityStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        avachat.mainActivityStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        avachat.mainActivityPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        avachat.mainActivityResume();
    }

    /**
     * Logs each event and keeps it in order, so a caller such as ExampleRun can read back what the
     * SDK reported.
     */
    private void event(String event) {
        Log.d("example", event);
        events.add(event);
    }

    @Override
    public void didSignupOrLoginWithUserAccountIdentifier(final ACAvachat avachat, String userAccountIdentifier) {
        event("login " + userAccountIdentifier);
        // A null identifier from the SDK keeps the account that came with the intent.
        if (userAccountIdentifier != null) {
            this.userAccountIdentifier = userAccountIdentifier;
        }
        // The block runs once the SDK has started with these accounts; only then is the button
        // shown.
        avachat.startAvachatWithUserAccount(this.userAccountIdentifier, gameAccountIdentifier, serverIdentifier, new ACController.Block() {
            @Override
            public void block() {
                event("ready");
                avachat.showAvaBtn();
            }
        });
    }

    @Override
    public void didDeactivate(ACAvachat avachat) {
        event("deactivate");
    }

    @Override
    public void didForceSignOutFromServerAndDeactivate(ACAvachat avachat, Error error) {
        event("signed out " + error.getMessage());
    }

    @Override
    public void didTapAttachment(ACAvachat avachat, String attachmentType, String attachmentId) {
        event("attachment " + attachmentType + " " + attachmentId);
    }

    @Override
    public void setDidSuccessfullyReceiveInviteGift(Long giftId) {
        event("gift " + giftId);
    }

    // The game's items, offered when a player types "@" in a message
    @Override
    public ACAttachment attachmentFromAttachmentType(String attachmentType, String extraParam) {
        // Searches the list built for extraParam and needs both type and objectId to match
        // extraParam; for example ("item", "sword") returns the Sword, but ("item", "Sword")
        // returns null because object ids are lower-cased.
        for (ACAttachment attachment : attachmentListFromAttachmentType(extraParam)) {
            if (attachment.type.equals(attachmentType) && attachment.objectId.equals(extraParam)) {
                return attachment;
            }
        }
        return null;
    }

    @Override
    public List<ACAttachment> attachmentListFromAttachmentType(String extraParam) {
        List<ACAttachment> items = new ArrayList<>();
        // A fresh list on each call, with the same two entries whatever extraParam is; "Shield"
        // becomes type "item", objectId "shield", title "Shield".
        for (String name : new String[]{"Sword", "Shield"}) {
            ACAttachment item = new ACAttachment();
            item.type = "item";
            item.objectId = name.toLowerCase();
            item.title = name;
            item.subtitle = "Item";
            items.add(item);
        }
        return items;
    }
}
