package com.calvitix.avachat.example;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.calvitix.avachat.chatview.RootActivity;
import com.calvitix.avachat.components.InputView.TextFieldInputView;
import com.calvitix.avachat.stubserver.ChatServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

// Plays the device for the example game under Robolectric: starts the replacement server, starts the game, runs the
// main looper while the SDK works, and launches the activities the SDK starts.
public class ExampleHost {
    public final ChatServer server;
    public final List<ExampleGameActivity> games = new ArrayList<>();

    public ExampleHost() throws Exception {
        server = new ChatServer(0, 0, ExampleGameActivity.API_KEY, ExampleGameActivity.SECRET_KEY, "Example Game");
        server.start();
        ExampleGallery.photos.clear();
        Robolectric.setupContentProvider(ExampleGallery.class, MediaStore.AUTHORITY);
    }

    /** A photo taken with the device's camera: a real JPEG file in its gallery. */
    public static File takePhoto(Activity activity) throws Exception {
        File file = new File(activity.getCacheDir(), "photo-" + ExampleGallery.photos.size() + ".jpg");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExampleGallery.photos.add(file);
        return file;
    }

    public ActivityController<ExampleGameActivity> startGame(String userAccount, String gameAccount, String serverIdentifier) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.putExtra(ExampleGameActivity.EXTRA_BASE_URL, server.baseUrl());
        intent.putExtra(ExampleGameActivity.EXTRA_SOCKET_URL, server.socketUrl());
        intent.putExtra(ExampleGameActivity.EXTRA_USER_ACCOUNT, userAccount);
        intent.putExtra(ExampleGameActivity.EXTRA_GAME_ACCOUNT, gameAccount);
        intent.putExtra(ExampleGameActivity.EXTRA_SERVER, serverIdentifier);
        ActivityController<ExampleGameActivity> game = Robolectric.buildActivity(ExampleGameActivity.class, intent).setup();
        games.add(game.get());
        return game;
    }

    /** Runs the main looper until the condition holds (or the time is up); returns whether it holds. */
    public static boolean await(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    public static void run(long millis) throws Exception {
        await(() -> false, millis);
    }

    private static final Map<Activity, ActivityController<?>> launched = new HashMap<>();

    /** Launches the RootActivity that the activity started last, as the device would. */
    public static RootActivity openStarted(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        ActivityController<RootActivity> root = Robolectric.buildActivity(RootActivity.class, intent).setup();
        launched.put(root.get(), root);
        return root.get();
    }

    /** The Back key; an activity that finishes is then paused, stopped and destroyed, as the device would. */
    public static void back(Activity activity) {
        activity.onBackPressed();
        settle(activity);
    }

    /** Runs the rest of the lifecycle of an activity that finished itself. */
    public static void settle(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        if (activity.isFinishing() && launched.containsKey(activity)) {
            launched.remove(activity).pause().stop().destroy();
        }
    }

    /** The last visible text view under a view whose text or hint is the given one (the one drawn on top). */
    public static TextView find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        TextView found = null;
        if (view instanceof TextView && (text.equals(((TextView) view).getText().toString())
                || ((TextView) view).getHint() != null && text.equals(((TextView) view).getHint().toString()))) {
            found = (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView inner = find(((ViewGroup) view).getChildAt(i), text);
                found = inner != null ? inner : found;
            }
        }
        return found;
    }

    /** The last view of a class under a view. */
    public static <T extends View> T last(View view, Class<T> viewClass) {
        T found = viewClass.isInstance(view) ? viewClass.cast(view) : null;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T inner = last(((ViewGroup) view).getChildAt(i), viewClass);
                found = inner != null ? inner : found;
            }
        }
        return found;
    }

    public static void tap(Activity activity, String text) {
        tap(activity.getWindow().getDecorView(), text);
    }

    /** Taps the text inside a part of the screen. */
    public static void tap(View scope, String text) {
        TextView view = find(scope, text);
        if (view == null) {
            throw new AssertionError("no \"" + text + "\" on screen: " + texts(scope));
        }
        View target = view;
        while (!target.hasOnClickListeners() && target.getParent() instanceof View) {
            if (target.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) target.getParent();
                int position = list.getPositionForView(target);
                list.performItemClick(target, position, list.getItemIdAtPosition(position));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            target = (View) target.getParent();
        }
        target.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger's tap on a view that reads its own touches. */
    public static void touch(View view) {
        long now = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger's swipe that stops with the first (or the last) row of a list on screen. */
    public static void scroll(AbsListView list, boolean toTop) throws Exception {
        java.lang.reflect.Field field = AbsListView.class.getDeclaredField("mOnScrollListener");
        field.setAccessible(true);
        AbsListView.OnScrollListener listener = (AbsListView.OnScrollListener) field.get(list);
        int visible = Math.max(1, list.getChildCount());
        list.setSelection(toTop ? 0 : list.getCount() - 1);
        listener.onScroll(list, toTop ? 0 : list.getCount() - visible, visible, list.getCount());
        listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Puts text into the text field drawn on top, as a keyboard would. */
    public static void fillTop(Activity activity, String text) {
        last(activity.getWindow().getDecorView(), EditText.class).setText(text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Puts text into the visible text field that shows the hint, as a keyboard would. */
    public static void fill(Activity activity, String hint, String text) {
        find(activity.getWindow().getDecorView(), hint).setText(text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into the text field the SDK opened last and presses its keyboard's done key. */
    public static void type(Activity activity, String text) {
        TextFieldInputView field = last(activity.getWindow().getDecorView(), TextFieldInputView.class);
        field.textView.setText(text);
        field.textView.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static boolean shows(Activity activity, String text) {
        return texts(activity.getWindow().getDecorView()).contains(text);
    }

    /** The texts of the visible text views under a view, in screen order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof TextView && ((TextView) view).getHint() != null) {
            texts.add("[" + ((TextView) view).getHint() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
