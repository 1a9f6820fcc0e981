package com.calvitix.avachat.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvitix.avachat.chatview.RootActivity;
import com.calvitix.avachat.stubserver.ChatServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

// Plays the device for the example game under Robolectric: starts the replacement server, starts the game, runs the
// main looper while the SDK works, and launches the activities the SDK starts.
public class ExampleHost {
    public final ChatServer server;

    public ExampleHost() throws Exception {
        server = new ChatServer(0, 0, ExampleGameActivity.API_KEY, ExampleGameActivity.SECRET_KEY, "Example Game");
        server.start();
    }

    public ActivityController<ExampleGameActivity> startGame(String userAccount, String gameAccount, String serverIdentifier) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.putExtra(ExampleGameActivity.EXTRA_BASE_URL, server.baseUrl());
        intent.putExtra(ExampleGameActivity.EXTRA_SOCKET_URL, server.socketUrl());
        intent.putExtra(ExampleGameActivity.EXTRA_USER_ACCOUNT, userAccount);
        intent.putExtra(ExampleGameActivity.EXTRA_GAME_ACCOUNT, gameAccount);
        intent.putExtra(ExampleGameActivity.EXTRA_SERVER, serverIdentifier);
        return Robolectric.buildActivity(ExampleGameActivity.class, intent).setup();
    }

    /** Runs the main looper until the condition holds (or the time is up); returns whether it holds. */
    public static boolean await(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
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

    /** Launches the RootActivity that the activity started last, as the device would. */
    public static RootActivity openStarted(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        return Robolectric.buildActivity(RootActivity.class, intent).setup().get();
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
