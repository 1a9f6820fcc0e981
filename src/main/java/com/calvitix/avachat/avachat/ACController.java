/*
 * Acts as the chat SDK's shared hub. The constructor calls startApp, which on first run configures
 * image loading, builds the notification center, network client, socket manager, database with its
 * persisted classes, stores, session manager and fonts, then routes socket events to private
 * handlers. Other classes reach these shared objects through the getters and report logins,
 * registrations and attachment taps back to it. Lifecycle notifications open or close the socket
 * and start or end sessions. The signed-in user, game and token are kept in an encrypted file
 * named after the api key, reloaded at startup and checked by refreshing the token.
 */
package com.calvitix.avachat.avachat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.util.Log;

import com.calvitix.avachat.R;
import com.calvitix.avachat.chatview.GameAccountProfileView;
import com.calvitix.avachat.chatview.LoginRegisterMainView;
import com.calvitix.avachat.chatview.MainView;
import com.calvitix.avachat.chatview.RootActivity;
import com.calvitix.avachat.components.avbutton.ACAvaBtn;
import com.calvitix.avachat.components.session.SessionManager;
import com.calvitix.avachat.components.subclasses.GDColor;
import com.calvitix.avachat.components.subclasses.GDError;
import com.calvitix.avachat.components.thread.Dispatch;
import com.calvitix.avachat.components.thread.DispatchQueue;
import com.calvitix.avachat.components.utils.ActiveActivityUtils;
import com.calvitix.avachat.components.utils.NotificationCenter;
import com.calvitix.avachat.components.utils.RltViewUtils;
import com.calvitix.avachat.components.utils.Utils;
import com.facebook.device.yearclass.YearClass;
import com.calvitix.avachat.database.database.GDDatabase;
import com.calvitix.avachat.database.database.GDDatabaseObject;
import com.calvitix.avachat.database.databaseobjects.ACChatRecord;
import com.calvitix.avachat.database.databaseobjects.ACConversation;
import com.calvitix.avachat.database.databaseobjects.ACGame;
import com.calvitix.avachat.database.databaseobjects.ACGameAccount;
import com.calvitix.avachat.database.databaseobjects.ACGameRecord;
import com.calvitix.avachat.database.databaseobjects.ACGiftStatus;
import com.calvitix.avachat.database.databaseobjects.ACMessage;
import com.calvitix.avachat.database.databaseobjects.ACServer;
import com.calvitix.avachat.database.databaseobjects.ACUser;
import com.calvitix.avachat.database.databaseobjects.ACUserAccountForGame;
import com.calvitix.avachat.database.objects.ACAttachment;
import com.calvitix.avachat.database.objects.ACGiftData;
import com.calvitix.avachat.flux.Store.ConversationStore;
import com.calvitix.avachat.flux.Store.GameAccountStore;
import com.calvitix.avachat.flux.Store.MessageStore;
import com.calvitix.avachat.network.ACClient;
import com.calvitix.avachat.network.ACSocketManager;
import com.calvitix.avachat.network.SSLManager;
import com.facebook.CallbackManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.lang.reflect.Type;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registers itself for the two lifecycle notifications, which receiveNotification dispatches.
 * Socket notifications go to anonymous observers created in startApp.
 */
public class ACController implements NotificationCenter.Observer {

    /**
     * Owning SDK object: passed to the client, and asked whether the chat view is showing, to
     * close it, to notify its delegate and to resolve non-player attachments.
     */
    private ACAvachat avachat;
    /**
     * Set to null on an account switch; refreshData is called on it only when it is non-null.
     */
    public MainView mainView;
    /**
     * When set, getCurrentActivity prefers it over appActivity as the host for dialogs.
     */
    public RootActivity rootActivity;
    public boolean isActive;
    private ConversationStore conversationStore;
    private MessageStore messageStore;
    private GameAccountStore gameAccountStore;
    private ActiveActivityUtils activeActivityUtils;
    public LoginRegisterMainView loginRegisterMainView;
    private String attachmentTips;
    /**
     * Last keyword whose merged attachment search returned nothing;
     * requestAttachmentListFromTypeKeywordFunc checks it before issuing a new search.
     */
    private String previousKeywordWithZeroResults;
    private NotificationCenter notificationCenter;
    public boolean applicationIsForeground;
    /**
     * Becomes the prefix of the account file name, so each api key has its own saved account.
     */
    private String apiKey;
    private String secretKey;
    /**
     * Supplies the application context and is the fallback host activity; retry alerts are always
     * shown on it.
     */
    public Activity appActivity;
    private GDDatabase database;
    private ACClient client;
    private SessionManager sessionManager;
    /**
     * Cached so sendGCMDeviceTokenToServer can send it again once the socket authenticates.
     */
    private String deviceToken;
    public ACGiftData giftData;
    public String loginAsString;
    /**
     * Device year class from YearClass, set once in startApp and logged with the Android release.
     */
    public int year;
    public boolean willHideLoginRegisterView;
    public ACAvaBtn avaBtn;
    private int reconnectProgressId;
    private ACSocketManager socketManager;
    public CallbackManager callbackManager;

    /**
     * Public, static and not final, so these endpoints can be reassigned before a connection is
     * made.
     */
    public static String kBaseSocketUrl = "wss://api.chatservice.example:5554/ws";
    public static String kBaseUrl = "https://api.chatservice.example:5555/chat/";

    /**
     * Guards the one-time setup in startApp; later calls only rerun RltViewUtils.initUtils.
     */
    private boolean alreadyStarted = false;

    /**
     * Uses the same base color as backgroundColor with its alpha scaled by 0.97 through
     * Utils.adjustAlpha. The static ints from here down are shared theme colors. They are not
     * final, so any code can change them for all instances.
     */
    public static int chatBackgroundColor = Utils.adjustAlpha(GDColor.parseColor("0A1734"), 0.97f);
    public static int backgroundColor = GDColor.parseColor("0A1734");
    public static int searchBackgroundColor = GDColor.parseColor("282C34");
    public static int placeHolderTextColor = GDColor.parseColor("617169");
    public static int sideMenuBackgroundColor = GDColor.parseColor("17191A");
    public static int timeplayLblColor = GDColor.parseColor("00DC3B");
    public static int timeplayLblTextColor = Color.WHITE;
    public static int tagTextColor = GDColor.parseColor("617169");
    public static int borderColor = GDColor.parseColor("4F5E67");
    public static int selectedColor = GDColor.parseColor("00BFFF");
    public static int notselectedColor = GDColor.parseColor("667C8C");
    public static int backLblColor = GDColor.parseColor("00BFFF");
    public static int gameNameColor = Color.WHITE;
    public static int defaultImageViewColor = GDColor.parseColor("D8D8D8");
    public static int errorBackgroundColor = GDColor.parseColor("D8D8D8");
    public static int errorTextColor = Color.WHITE;
    public static int selectedBorderColor = GDColor.parseColor("0DDA24");
    public static int conversationCellNameColor = Color.WHITE;
    public static int conversationCellSubMessageColor = GDColor.parseColor("61717A");
    public static int ownerRankNameColor = GDColor.parseColor("CA3BE7");
    public static int adminRankNameColor = GDColor.parseColor("00BFFF");
    public static int normalRankNameColor = GDColor.parseColor("00DC30");
    public static int dateColor = GDColor.parseColor("617169");
    public static int messageColor = Color.WHITE;
    public static int refreshControlColor = Color.WHITE;
    public static int inputViewColor = GDColor.parseColor("F7F7F7");
    public static int inputButtonColor = GDColor.parseColor("9FA0A4");
    public static int inputButtonEnableColor = GDColor.parseColor("00DA25");
    public static int inputButtonTextColor = GDColor.parseColor("9FA0A4");
    public static int inputPlaceholderColor = GDColor.parseColor("D2D2D6");
    public static int toTextColor = GDColor.parseColor("00BFFF");
    public static int gameAccountCellDisplayNameColor = GDColor.parseColor("00DC30");
    public static int gameAccountCellUsernameColor = GDColor.parseColor("CA3BE7");
    public static int searchConversationBackgroundColor = GDColor.parseColor("DBDCDE");
    public static int searchConversationColor = GDColor.parseColor("9FA0A4");
    public static int highlightTextColor = GDColor.parseColor("00BFFF");
    public static int actionTextColor = Color.GRAY;
    public static int separatorAuthColor = GDColor.parseColor("00DC30");
    public static int attachmentButtonColor =  GDColor.parseColor("00DC30");
    public static int authBtnBackgroundColor = GDColor.parseColor("00DC30");
    public static int positiveColor = GDColor.parseColor("00DC30");
    public static int negativeColor = GDColor.parseColor("FF2500");
    public static int signupWelcomeBgColor = GDColor.parseColor("01B0FF");
    public static int greenBtnColor = GDColor.parseColor("00DC30");
    public static int scaledDoneBtnColor = GDColor.parseColor("00BFFF");
    public static int progressIndicatorColor = GDColor.parseColor("00BFFF");

    /**
     * Family names for system fonts; the OpenSans Typeface fields loaded in startApp are kept
     * separately.
     */
    public static String fontName = "sans-serif";
    public static String boldFontName = "sans-serif";
    public static String lightFontName = "sans-serif-light";
    public static String ultraLightFontName = "sans-serif-ultralight";

    /**
     * Static, so it is shared by every controller and stays null until setLocalizedStrings is
     * called.
     */
    public static Map<String, String> localizedStrings;

    public static Map<String, String> getLocalizedStrings() {
        return localizedStrings;
    }

    public static void setLocalizedStrings(Map<String, String> localizedStrings) {
        ACController.localizedStrings = localizedStrings;
    }

    /**
     * Plain int status codes 0 to 3, compared as ints rather than enum values.
     */
    public static class Status {
        public static final int Loaded = 0;
        public static final int UserHasAnotherAccount = 1;
        public static final int Error = 2;
        public static final int Cancelled = 3;
    }

    /**
     * No-argument callback, used by handleLoginSuccess to signal that the login handling has
     * finished.
     */
    public interface Block {
        void block();
    }

    public String getAttachmentTips() {
        return attachmentTips;
    }

    public void setAttachmentTips(String attachmentTips) {
        this.attachmentTips = attachmentTips;
    }

    /**
     * Returns the application context rather than the activity, so file access, SSL setup and font
     * loading are tied to the app rather than to one screen; appActivity must be non-null.
     */
    public Context getCurrentContext() {
        return appActivity.getApplicationContext();
    }

    /**
     * rootActivity wins when it is set, so dialogs appear over the chat UI instead of the host
     * screen.
     */
    public Activity getCurrentActivity() {
        return (rootActivity == null) ? appActivity : rootActivity;
    }

    /**
     * Keys, activity and owner are stored before startApp because setup reads appActivity and
     * hands avachat to the client.
     */
    public ACController(ACAvachat avachat, String apiKey, String secretKey, Activity activity) {
        this.apiKey = apiKey;
        this.secretKey = secretKey;
        this.appActivity = activity;
        this.avachat = avachat;
        startApp();
    }

    /**
     * RltViewUtils.initUtils runs on every call, even after the first start, so it can pick up the
     * current activity again.
     */
    public void startApp() {
        RltViewUtils.initUtils(appActivity);
        if (!alreadyStarted) {
            // Caches images in memory and on disk, uses the same placeholder drawable while
            // loading, for an empty URI and on failure, and honours EXIF data when decoding.
            DisplayImageOptions defaultOptions =
                    new DisplayImageOptions.Builder()
                            .cacheInMemory(true)
                            .cacheOnDisk(true)
                            .showImageOnLoading(R.drawable.default_square_image)
                            .showImageForEmptyUri(R.drawable.default_square_image)
                            .showImageOnFail(R.drawable.default_square_image)
                            .considerExifParams(true)
                            .build();


            // The image disk cache lives in the app cache directory that StorageUtils resolves for
            // this activity.
            File cacheDir = StorageUtils.getCacheDirectory(appActivity);
            // Sets FIFO task order, thread priority 3 and one in-memory size per image. It uses an
            // LRU memory cache of 2 * 1024 * 1024 = 2,097,152 bytes and a disk cache limited to 50
            // * 1024 * 1024 bytes and 100 files. The placeholder options above become the default.
            ImageLoaderConfiguration config =
                    new ImageLoaderConfiguration.Builder(appActivity)
                            .threadPriority(3)
                            .tasksProcessingOrder(QueueProcessingType.FIFO)
                            .denyCacheImageMultipleSizesInMemory()
                            .memoryCache(new LruMemoryCache(2 * 1024 * 1024))
                            .memoryCacheSize(2 * 1024 * 1024)
                            .memoryCacheSizePercentage(13)
                            .diskCache(new UnlimitedDiscCache(cacheDir))
                            .diskCacheSize(50 * 1024 * 1024)
                            .diskCacheFileCount(100)
                            .defaultDisplayImageOptions(defaultOptions)
                            .build();

            // ImageLoader is a process-wide singleton, so the alreadyStarted guard keeps this
            // instance from initializing it a second time.
            ImageLoader.getInstance().init(config);

            // Set before the remaining setup, so a failure further down is not retried by a later
            // startApp call.
            alreadyStarted = true;

            // The controller observes only the two lifecycle notifications itself;
            // receiveNotification tells them apart by name.
            notificationCenter = new NotificationCenter();
            notificationCenter.addObserver(this, "will_enter_foreground");
            notificationCenter.addObserver(this, "will_resign_active");

            // Client, socket manager, database and stores all receive this controller, so they can
            // reach one another through its getters.
            client = new ACClient(avachat, this);

            socketManager = new ACSocketManager(this);

            this.database = new GDDatabase(this);
            this.messageStore = new MessageStore(this);
            this.gameAccountStore = new GameAccountStore(this);
            this.conversationStore = new ConversationStore(this);
            this.activeActivityUtils = new ActiveActivityUtils(this);
            // All ten persisted classes are registered before markDoneRegisterClasses is called,
            // so any new persisted type has to be added above that call.
            this.database.registerClass(ACMessage.class);
            this.database.registerClass(ACConversation.class);
            this.database.registerClass(ACGame.class);
            this.database.registerClass(ACGameAccount.class);
            this.database.registerClass(ACUser.class);
            this.database.registerClass(ACGameRecord.class);
            this.database.registerClass(ACChatRecord.class);
            this.database.registerClass(ACGiftStatus.class);
            this.database.registerClass(ACServer.class);
            this.database.registerClass(ACUserAccountForGame.class);
            this.database.markDoneRegisterClasses();

            sessionManager = new SessionManager(this);

            // SSL is started with the application context before socketManager.startApp runs.
            SSLManager.start(getCurrentContext());

            socketManager.startApp();

            year = YearClass.get(this.appActivity);

            Log.d("avachat", String.format("year %d version android %s", year, Build.VERSION.RELEASE));
            // Reset to 0 here.
            reconnectProgressId = 0;

            // Loads five OpenSans faces from raw resources into the static Typeface fields, so
            // every controller shares them once the first one has started.
            typeface = Utils.getFontFromRes(R.raw.opensans_semibold, "normal", getCurrentContext());
            boldTypeface = Utils.getFontFromRes(R.raw.opensans_bold, "bold", getCurrentContext());
            lightTypeface = Utils.getFontFromRes(R.raw.opensans_regular, "light", getCurrentContext());
            ultraLightTypeface = Utils.getFontFromRes(R.raw.opensans_light, "ultralight", getCurrentContext());
            lightItalicTypeface = Utils.getFontFromRes(R.raw.opensans_italic, "lightitalic", getCurrentContext());

            final ACController controller = this;
            // Socket events are handed to private handlers through anonymous observers, and the
            // controller reference is captured in the final local above.
            notificationCenter.addObserver(new NotificationCenter.Observer() {
                @Override
                public void receiveNotification(String ident, Object data) {
                    controller.handleOpenConnection();
                }
            }, "socket_open");

            notificationCenter.addObserver(new NotificationCenter.Observer() {
                @Override
                public void receiveNotification(String ident, Object data) {
                    // The payload must be a map whose "unread_count" is a Double. It is truncated
                    // with intValue, so 3.0 becomes 3, and a missing key or another numeric type
                    // throws here.
                    AbstractMap<String, Object> response = (AbstractMap<String, Object>) data;
                    controller.handleAuthentication(((Double) response.get("unread_count")).intValue());
                }
            }, "socket_auth");

            notificationCenter.addObserver(new NotificationCenter.Observer() {
                @Override
                public void receiveNotification(String ident, Object data) {
                    controller.handleCloseConnection((AbstractMap<String, Object>) data);
                }
            }, "socket_close");

            notificationCenter.addObserver(new NotificationCenter.Observer() {
                @Override
                public void receiveNotification(String ident, Object data) {
                    controller.handleExceptionWhenOpenConnection((Exception) data);
                }
            }, "socket_exception");
        }
    }

    public static Typeface typeface;
    public static Typeface boldTypeface;
    public static Typeface lightTypeface;
    public static Typeface ultraLightTypeface;
    public static Typeface lightItalicTypeface;

    //==============================================================================================
    //NOTIFICATION FUNCTION
    //==============================================================================================

    @Override
    public void receiveNotification(String ident, Object data) {

        if (ident.equals("will_enter_foreground")) {
            willEnterForeground();
        }
        else if (ident.equals("will_resign_active")) {
            willResignActive();
        }
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    /**
     * The constructor always calls startApp, so these shared objects are in place once
     * construction finishes.
     */
    public ACClient getClient() {
        return client;
    }

    public GDDatabase getDatabase() {
        return database;
    }

    public ACSocketManager getSocketManager() {
        return socketManager;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public ACAvachat getAvachat() {
        return avachat;
    }

    public ConversationStore getConversationStore() {
        return conversationStore;
    }

    public MessageStore getMessageStore() {
        return messageStore;
    }

    public GameAccountStore getGameAccountStore() {
        return gameAccountStore;
    }

    public ActiveActivityUtils getActiveActivityUtils() {
        return activeActivityUtils;
    }

    public NotificationCenter getNotificationCenter() {
        return notificationCenter;
    }

    /**
     * These are static and stay null until the first controller has finished startApp.
     */
    public static Typeface getTypeface() {
        return typeface;
    }

    public static Typeface getBoldTypeface() {
        return boldTypeface;
    }

    public static Typeface getLightTypeface() {
        return lightTypeface;
    }

    public static Typeface getUltraLightTypeface() {
        return ultraLightTypeface;
    }

    public static Typeface getLightItalicTypeface() {
        return lightItalicTypeface;
    }

    /**
     * Each call builds a fresh ACGiftData and replaces the previous one; the bitmaps are stored as
     * references, not copied.
     */
    public void setGiftData(String name, String shortName, Bitmap introImage, Bitmap stepImage1, Bitmap stepImage2) {
        ACGiftData giftData = new ACGiftData();
        giftData.giftName = name;
        giftData.shortGiftName = shortName;
        giftData.introImage = introImage;
        giftData.stepImage1 = stepImage1;
        giftData.stepImage2 = stepImage2;
        this.giftData = giftData;
    }

    //==============================================================================================
    //UTILS FUNCTION
    //==============================================================================================

    public final static String kUserKeyFileName = "data069.bin";

    // Older versions stored the account file without an api key prefix
    private void takeCareOfOldVersion() {
        // When the unprefixed file exists it is renamed under the fixed prefix shown, so later
        // calls find nothing to rename.
        if (Utils.isFileExist(getCurrentContext(), kUserKeyFileName)) {
            Utils.renameFile(getCurrentContext(), kUserKeyFileName, String.format("%s_%s", "YOUR_API_KEY", kUserKeyFileName));
        }
    }

    /**
     * With api key "abc" this yields "abc_data069.bin".
     */
    private String getAccountFileName() {
        return String.format("%s_%s", getApiKey(), kUserKeyFileName);
    }

    /**
     * Writes the shape loadMainAccountFromFile expects: "user" and "game" maps, "userToken" and
     * "version" "1.0". It serializes them with Gson and writes the JSON through
     * Utils.writeEncryptedStringToFile. client.user and client.game must be non-null. Avatar is
     * included only when present.
     */
    public void writeMainAccountToFile() {
        AbstractMap<String, Object> newFileJsonDataDict = new HashMap<>();
        AbstractMap<String, Object> userDict = new HashMap<>();
        userDict.put("id", client.user.id);
        userDict.put("username", client.user.username);
        userDict.put("email", client.user.email);
        if (client.user.avatar!=null) userDict.put("avatar", client.user.avatar);
        AbstractMap<String, Object> gameDict = new HashMap<>();
        gameDict.put("id", client.game.id);
        gameDict.put("name", client.game.name);
        gameDict.put("game_icon", client.game.game_icon);
        newFileJsonDataDict.put("user", userDict);
        newFileJsonDataDict.put("game", gameDict);
        newFileJsonDataDict.put("userToken", client.userToken);
        newFileJsonDataDict.put("version", "1.0");
        Gson gson = new Gson();
        // The TypeToken gives Gson the generic map type, so the nested maps and values are
        // serialized by their runtime types.
        Type type = new TypeToken<HashMap<String, Object>>() {}.getType();
        String jsonString = gson.toJson(newFileJsonDataDict, type);

        Utils.writeEncryptedStringToFile(jsonString, getAccountFileName(), getCurrentContext());
    }

    /**
     * Gets the restored user and game account, or two nulls when there is no usable saved session.
     */
    public interface UserUserAccountBlock {
        void block(ACUser user, ACUserAccountForGame userAccount);
    }
    /**
     * Reads the encrypted account file. It rebuilds the game, then the user, through the database,
     * restores the token and has the client refresh it, and only then reports. A missing or empty
     * file, null parse result or version other than "1.0" reports nulls at once. An invalid token
     * or missing user clears the client state and reports nulls. Other errors offer a retry that
     * reruns the whole load.
     */
    public void loadMainAccountFromFile(final UserUserAccountBlock block) {
        // The rename has to happen before the file name is used, so an unprefixed file is moved
        // first.
        takeCareOfOldVersion();
        String userJsonString = Utils.loadStringFromEncryptedFile(getAccountFileName(), getCurrentContext());
        if (userJsonString != null && userJsonString.length() > 0) {
            Gson gson = new Gson();
            // Parsed as Map<String, Object> and cast to AbstractMap, which holds for Gson's
            // default map implementation. Nested JSON objects come back as maps of the same kind,
            // which the casts below rely on.
            Type type = new TypeToken<Map<String, Object>>() {}.getType();
            final AbstractMap<String, Object> fileDataDict = gson.fromJson(userJsonString, type);
            // Only version "1.0" is accepted; any other value falls through to the null callback
            // at the end.
            if (fileDataDict != null && fileDataDict.get("version").toString().equals("1.0")) {
                final AbstractMap<String, Object> userData = (AbstractMap<String, Object>)fileDataDict.get("user");
                AbstractMap<String, Object> gameData = (AbstractMap<String, Object>)fileDataDict.get("game");
                final ACController controller = this;
                // The user object is created only after the game object is ready, so client.game
                // is set before the token refresh starts.
                database.objectOfClass(ACGame.class, gameData, new GDDatabase.CompletionWithObject() {
                    @Override
                    public void completion(GDDatabaseObject object) {
                        controller.client.game = (ACGame)object;
                        controller.database.objectOfClass(ACUser.class, userData, new GDDatabase.CompletionWithObject() {
                            @Override
                            public void completion(GDDatabaseObject object) {
                                controller.client.user = (ACUser)object;
                                // Set on the client before opForRefreshUserToken, because the
                                // refresh works with the token already stored there.
                                String token = fileDataDict.get("userToken").toString();
                                controller.client.userToken = token;
                                controller.client.opForRefreshUserToken(new ACClient.TokenUserAccountErrorBlock() {
                                    @Override
                                    public void block(String token, ACUserAccountForGame userAccount, GDError error) {
                                        if (error != null) {
                                            // These two errors mean the saved session is unusable,
                                            // so the token and user are dropped and the caller is
                                            // told no one is signed in.
                                            if (error.getMessage().equals("err:invalid_user_token") || error.getMessage().equals("err:no_user")) {
                                                controller.client.userToken = null;
                                                controller.client.user = null;
                                                if (block!=null) block.block(null, null);
                                            }
                                            else {
                                                // The retry starts from the file again, including
                                                // the rename check and decryption.
                                                Utils.showErrorAlertForRetry(error, new Utils.Block() {
                                                    @Override
                                                    public void block() {
                                                        controller.loadMainAccountFromFile(block);
                                                    }
                                                }, getCurrentActivity());
                                            }
                                        }
                                        else {
                                            if (block!=null) block.block(controller.client.user, userAccount);
                                        }
                                    }
                                });

                            }
                        });
                    }
                });

                // Returning here keeps the null callback below from firing while the asynchronous
                // chain is still going to report.
                return;
            }
        }
        // Reached for a missing or empty file, a null parse result or an unsupported version.
        if (block!=null) block.block(null, null);
    }

    /**
     * A differing account identifier triggers the choice dialog only when both the current and the
     * new identifier are non-null. If the identifier picked differs from the old one, the chat
     * view is closed, both views are dropped, client data is cleaned up and the delegate is told.
     * Otherwise the views are refreshed as in a normal login. block runs after either path, in the
     * dialog case only once the choice has resolved.
     */
    public void handleLoginSuccess(final ACUser user, final String userToken, final String userAccountIdentifier, final String sampleUsername, final Block block) {
        if (avachat.getUserAccountIdentifier() != null && userAccountIdentifier != null && !userAccountIdentifier.equals(avachat.getUserAccountIdentifier())) {
            // Captured now so the comparison in the callback uses the identifier that was active
            // when this login started.
            final String oldCurrentUserAccountIdentifier = avachat.getUserAccountIdentifier();
            final ACController controller = this;
            handleWhenUserHasDifferentAccount(sampleUsername, avachat.getUserAccountIdentifier(), userAccountIdentifier, new UserAccountIdentifierBlock() {
                @Override
                public void block(String newUserAccountIdentifier) {
                    if (!newUserAccountIdentifier.equals(oldCurrentUserAccountIdentifier)) {
                        controller.avachat.closeAvachatView();
                        controller.mainView = null;
                        controller.loginRegisterMainView = null;
                        controller.client.cleanupOldData();
                        if (controller.avachat.delegate != null)
                            controller.avachat.delegate.didSignupOrLoginWithUserAccountIdentifier(controller.avachat, newUserAccountIdentifier);
                    } else {
                        if (controller.mainView != null) controller.mainView.refreshData();
                        if (controller.loginRegisterMainView != null)
                            controller.loginRegisterMainView.handleLoginSuccess(user, newUserAccountIdentifier);
                    }
                    if (block!=null) block.block();
                }
            });
        } else {
            // Same account or no identifier to compare: refresh whichever views currently exist.
            if (this.mainView != null) this.mainView.refreshData();
            if (this.loginRegisterMainView != null)
                this.loginRegisterMainView.handleLoginSuccess(user, userAccountIdentifier);
            if (block!=null) block.block();
        }
    }

    /**
     * Unlike login, registration does no identifier comparison; it only refreshes the views that
     * exist.
     */
    public void handleRegisterSuccess(ACUser user) {
        if (this.mainView != null) this.mainView.refreshData();
        if (this.loginRegisterMainView != null)
            this.loginRegisterMainView.handleRegisterSuccess(user);
    }

    private interface UserAccountIdentifierBlock {
        void block(String userAccountIdentifier);
    }

    private interface UserAccountIdentifierErrorBlock {
        void block(String userAccountIdentifier, GDError error);
    }

    /**
     * Shows a two-item dialog: keep the current account, or sync with the account of
     * sampleUsername. Keeping merges the current identifier using stored or prompted credentials
     * and reports the identifier handleIntegrateUserAccount returns. Syncing marks the current
     * identifier through the client and reports the new one. Cancelling, empty input or an
     * integration error shows a retry alert that calls this method again, so block runs only after
     * a choice succeeds.
     */
    public void handleWhenUserHasDifferentAccount(final String sampleUsername, final String currentUserAccountIdentifier, final String newUserAccountIdentifier, final UserAccountIdentifierBlock block) {
        // Single-element array so the anonymous listeners can change it. It is set on item click
        // so that the dismissal following a choice does not also trigger the retry path.
        final boolean[] alreadyDismiss = new boolean[1];

        // The same name fills both the dialog title and the sync option text.
        String old_username = sampleUsername;

        final String syncOldUsernameString = String.format(Utils.localize("txt:sync_args"), old_username);
        final String playCurrentAvatar = Utils.localize("txt:play_current_avatar");

        final CharSequence[] btnTitles = {
                playCurrentAvatar,
                syncOldUsernameString,
        };

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getCurrentActivity());
        dialogBuilder.setTitle(String.format(Utils.localize("txt:ask_to_sync_args"), old_username));
        final ACController controller = this;
        dialogBuilder.setItems(btnTitles, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int pos) {
                // The branch is picked by comparing titles, not positions: position 0 is
                // playCurrentAvatar and position 1 is the sync option.
                final String btnTitle = (String)btnTitles[pos];
                alreadyDismiss[0] = true;
                // Credentials already held by the client are reused; without both of them the user
                // is prompted below.
                if (controller.client.username != null && controller.client.password != null) {
                    if (btnTitle.equals(playCurrentAvatar)) {
                        controller.handleIntegrateUserAccount(controller.client.username, controller.client.password, currentUserAccountIdentifier, new UserAccountIdentifierErrorBlock() {
                            @Override
                            public void block(String userAccountIdentifier, GDError error) {
                                if (error != null) {
                                    Utils.showErrorAlertForRetry(error, new Utils.Block() {
                                        @Override
                                        public void block() {
                                            controller.handleWhenUserHasDifferentAccount(sampleUsername, currentUserAccountIdentifier, newUserAccountIdentifier, block);
                                        }
                                    }, appActivity);
                                } else {
                                    if (block != null) block.block(userAccountIdentifier);
                                }
                            }
                        });
                    } else {
                        // Syncing does not wait for a reply to the mark call before reporting
                        // newUserAccountIdentifier.
                        controller.client.opForMarkAbaddonUserAccount(currentUserAccountIdentifier);
                        if (block != null) block.block(newUserAccountIdentifier);
                    }
                } else {
                    Utils.displayUsernamePasswordDialog(getCurrentActivity(), controller, new Utils.UsernamePasswordBlock() {
                        @Override
                        public void block(String username, String password) {
                            // Both fields must be non-empty; otherwise the err:no_input_from_user
                            // retry alert reopens the choice dialog.
                            if (username != null && username.length() > 0 && password != null && password.length() > 0) {
                                if (btnTitle.equals(playCurrentAvatar)) {
                                    controller.handleIntegrateUserAccount(username, password, currentUserAccountIdentifier, new UserAccountIdentifierErrorBlock() {
                                        @Override
                                        public void block(String userAccountIdentifier, GDError error) {
                                            if (error != null) {
                                                Utils.showErrorAlertForRetry(error, new Utils.Block() {
                                                    @Override
                                                    public void block() {
                                                        controller.handleWhenUserHasDifferentAccount(sampleUsername, currentUserAccountIdentifier, newUserAccountIdentifier, block);
                                                    }
                                                }, appActivity);
                                            } else {
                                                if (block != null) block.block(userAccountIdentifier);
                                            }
                                        }
                                    });
                                } else {
                                    controller.client.opForMarkAbaddonUserAccount(currentUserAccountIdentifier);
                                    if (block != null) block.block(newUserAccountIdentifier);
                                }
                            } else {
                                Utils.showErrorAlertForRetry(new GDError("err:no_input_from_user"), new Utils.Block() {
                                    @Override
                                    public void block() {
                                        controller.handleWhenUserHasDifferentAccount(sampleUsername, currentUserAccountIdentifier, newUserAccountIdentifier, block);
                                    }
                                }, appActivity);
                            }
                        }
                    });
                }
            }
        });
        dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog alert = dialogBuilder.create();
        // Any dismissal without a choice, such as back or tapping outside, counts as no input and
        // offers to show the dialog again.
        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!alreadyDismiss[0]) {
                    Utils.showErrorAlertForRetry(new GDError("err:no_input_from_user"), new Utils.Block() {
                        @Override
                        public void block() {
                            controller.handleWhenUserHasDifferentAccount(sampleUsername, currentUserAccountIdentifier, newUserAccountIdentifier, block);
                        }
                    }, appActivity);
                }
            }
        });
        alert.show();
    }


    /**
     * Asks the client to integrate the current identifier with the given credentials. It reports
     * currentUserAccountIdentifier together with the error, which is null on success.
     */
    public void handleIntegrateUserAccount(String username, String password, final String currentUserAccountIdentifier, final UserAccountIdentifierErrorBlock block) {
        client.opForIntegrateUserAccountIdentifier(currentUserAccountIdentifier, username, password, new ACClient.UserAccountIdentifierErrorBlock() {
            @Override
            public void block(ACUserAccountForGame userAccount, String newUserAccountIdentifier, GDError error) {
                if (error != null) {
                    if (block!=null) block.block(currentUserAccountIdentifier, error);
                }
                else {
                    if (block!=null) block.block(currentUserAccountIdentifier, error);
                }
            }
        });
    }

    /**
     * Only logs; all setup after connecting happens in handleAuthentication.
     */
    private void handleOpenConnection() {
        Log.d("avachat", "Open!!");
    }

    /**
     * Runs once the socket has authenticated. It sends any pending device token and reloads the
     * game account from the database, keeping the client's copy when none is found. The local
     * unread count is added to the server one: 2 from the server and 3 locally give 5. If the chat
     * is visible and the total is above 0, the socket is asked to clear the count; otherwise the
     * total is shown on avaBtn when it exists. client.gameAccount must be non-null.
     */
    private void handleAuthentication(int unreadCount) {
        Log.d("avachat", "auth!! ");
        sendGCMDeviceTokenToServer();
        ACGameAccount gameAccount = (ACGameAccount) database.objectOfClass(ACGameAccount.class, client.gameAccount.id);
        if (gameAccount!=null) {
            client.gameAccount = gameAccount;
        }
        unreadCount += client.gameAccount.unreadCount();
        if (avachat.isAvachatShowing()) {
            if (unreadCount>0) {
                socketManager.getSocketConnection().clearUnreadCount(null);
            }
        }
        else if (avaBtn != null) {
            avaBtn.setNumber(unreadCount);
        }
    }

    /**
     * Only logs the close payload or its absence; reconnecting is left to willEnterForeground.
     */
    private void handleCloseConnection(AbstractMap<String, Object> closeData) {
        if (closeData!=null) {
            Log.d("avachat", "close data " + closeData.toString());
        }
        else {
            Log.d("avachat", "close data with empty close data");
        }
    }

    public void createConnection() {
        socketManager.startConnection();
    }

    public void closeConnection() {
        socketManager.close(false);
    }

    /**
     * Posted to the main queue so the error UI runs on the main thread whichever thread raised the
     * notification; the message is the exception's toString.
     */
    public void handleExceptionWhenOpenConnection(final Exception e) {
        final ACController controller = this;
        Dispatch.dispatchMainQueue(new Dispatch.Executor() {
            @Override
            public void execute() {
                Utils.showError(new GDError(e.toString()), controller);
            }
        });
    }

    /**
     * Stored before sending, so that if the socket is not yet authenticated, handleAuthentication
     * can send it later.
     */
    public void setPushNotificationDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
        sendGCMDeviceTokenToServer();
    }

    public void sendGCMDeviceTokenToServer() {
        // Sends only with a non-empty token and an existing, authenticated connection; otherwise
        // nothing is sent and nothing is queued.
        if (this.deviceToken!=null && this.deviceToken.length()>0 && socketManager.getSocketConnection()!=null && socketManager.isAuth()) {
            socketManager.getSocketConnection().updateGCMDeviceToken(this.deviceToken, new ACClient.ErrorBlock() {
                @Override
                public void block(GDError error) {
                    // Failures are only logged, and there is no retry until the next
                    // authentication or token update.
                    if (error!=null) {
                        Log.d("avachat", "update device token error " + error.getMessage());
                    }
                }
            });
        }
    }

    //=======================================================================================
    //ATTACHMENT
    //=======================================================================================

    public interface AttachmentListBlock {
        void block(List<ACAttachment> list);
    }

    public interface AttachmentObjectBlock {
        void block(ACAttachment attachObject);
    }

    /**
     * Going to the background ends the game session and closes the socket; the chat session ends
     * only if the chat view was showing.
     */
    public void willResignActive() {
        getSessionManager().endGameSession();
        closeConnection();
        if (this.avachat.isAvachatShowing()) {
            getSessionManager().endChatSession();
        }
    }

    /**
     * Mirrors willResignActive. Sessions restart, and the socket is recreated only when the client
     * has a non-empty token and the connection is missing or not authenticated, so an
     * authenticated connection is left alone. The chat session restarts only when the chat view is
     * showing.
     */
    public void willEnterForeground() {
        getSessionManager().handleStartOrActivateApp();
        getSessionManager().startGameSession();
        if (client.getToken()!=null && client.getToken().length()>0 && (getSocketManager().getSocketConnection() == null || !getSocketManager().isAuth())) {
            createConnection();
        }
        if (this.avachat.isAvachatShowing()) {
            getSessionManager().startChatSession();
        }
    }

    /**
     * Results always arrive on the main queue. A null keyword or a keyword matching the remembered
     * empty search yields null; otherwise the list is the host app's attachments followed by the
     * client's friend matches.
     */
    public void requestAttachmentListFromTypeKeywordFunc(final String keyword, final AttachmentListBlock block) {
        if (keyword==null) {
            Dispatch.dispatchMainQueue(new Dispatch.Executor() {
                @Override
                public void execute() {
                    if (block!=null) block.block(null);
                }
            });
            return;
        }

        // A longer keyword starting with one that had no results cannot have results either
        if (previousKeywordWithZeroResults!=null && previousKeywordWithZeroResults.indexOf(keyword)==0 && previousKeywordWithZeroResults.length()<=keyword.length()) {
            Dispatch.dispatchMainQueue(new Dispatch.Executor() {
                @Override
                public void execute() {
                    if (block!=null) block.block(null);
                }
            });
            return;
        }

        final ACController controller = this;
        // Runs on a new unnamed DispatchQueue because avachat.requestAttachmentListFor is called
        // synchronously and its result is needed before the friend search is merged in.
        Dispatch.dispatchAsync(new DispatchQueue(""), new Dispatch.Executor() {
            @Override
            public void execute() {
                final List<ACAttachment> attachmentList = controller.avachat.requestAttachmentListFor(keyword);
                controller.client.getFriendAttachmentFromKeyWord(keyword, new ACClient.AttachmentListBlock() {
                    @Override
                    public void block(List<ACAttachment> list) {
                        // Host-app attachments come first, then friend results; a null or empty
                        // source adds nothing.
                        List<ACAttachment> mergedAttachmentList = new ArrayList<ACAttachment>();
                        if (attachmentList!=null && attachmentList.size()>0) {
                            mergedAttachmentList.addAll(attachmentList);
                        }
                        if (list!=null && list.size()>0) {
                            mergedAttachmentList.addAll(list);
                        }
                        // An empty merge records the keyword; a non-empty result leaves the
                        // earlier value in place.
                        if (mergedAttachmentList==null || mergedAttachmentList.size()==0) {
                            controller.previousKeywordWithZeroResults = keyword;
                        }
                        Dispatch.dispatchMainQueue(new Dispatch.Executor() {
                            @Override
                            public void execute() {
                                if (block!=null) block.block(mergedAttachmentList);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * attachmentData must contain "type" and "id". Player ids go to the client's friend lookup,
     * with no hop to the main queue in this branch. Other types are resolved by the host app off
     * the main thread, then delivered on the main queue.
     */
    public void requestAttachmentObjectFromAttachmentData(Map<String, Object> attachmentData, final AttachmentObjectBlock block) {
        if (attachmentData.get("type").toString().equals("player")) {
            this.client.getFriendAttachmentFromIdStr(attachmentData.get("id").toString(), new ACClient.AttachmentBlock() {
                @Override
                public void block(ACAttachment attachment) {
                    if (block!=null) block.block(attachment);
                }
            });
        }
        else {
            final ACController controller = this;
            final Map<String, Object> finalAttachmentData = attachmentData;
            Dispatch.dispatchAsync(new DispatchQueue(""), new Dispatch.Executor() {
                @Override
                public void execute() {
                    final ACAttachment attachment = controller.avachat.requestAttachObjectFrom(finalAttachmentData.get("type").toString(), finalAttachmentData.get("id").toString());
                    Dispatch.dispatchMainQueue(new Dispatch.Executor() {
                        @Override
                        public void execute() {
                            if (block!=null) block.block(attachment);
                        }
                    });
                }
            });
        }
    }

    /**
     * Player ids must parse as a long, or Long.parseLong throws NumberFormatException. The profile
     * is opened for a new game account that has only its id set. Other types go back to the host
     * app.
     */
    public void didTapOnAttachment(String type, String objectId) {
        if (type.equals("player")) {
            ACGameAccount gameAccount = new ACGameAccount(this);
            gameAccount.id = Long.parseLong(objectId);
            GameAccountProfileView.showProfileFor(gameAccount, this);
        }
        else {
            this.avachat.sendDidTapAttachment(type, objectId);
        }
    }

    //=======================================================================================
    //LOADING VIEW
    //=======================================================================================

    private ProgressDialog dialog;

    /**
     * If a dialog is already showing, the call does nothing and the new text is not applied.
     */
    public void showChatProgressView(String text) {
        if (dialog == null || !dialog.isShowing()) {
            dialog = ProgressDialog.show(getCurrentActivity(), null, text);
        }
    }

    /**
     * The reference is cleared even when nothing was showing, so the next show always creates a
     * fresh dialog.
     */
    public void hideChatProgressView() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        dialog = null;
    }

 }
