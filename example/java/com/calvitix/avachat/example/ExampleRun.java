/*
 * Starts the replacement server and the example game with fixed accounts, and runs the main looper
 * for three seconds so login can finish. It then opens the activity the game started, runs three
 * more seconds, and prints the events and the on-screen texts before stopping the server.
 */
package com.calvitix.avachat.example;

import com.calvitix.avachat.chatview.RootActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The start command (see README): the replacement server and the example game under Robolectric; prints what the SDK opened.
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    @Test
    public void run() throws Exception {
        ExampleHost host = new ExampleHost();
        System.out.println("Replacement server: " + host.server.baseUrl() + " and " + host.server.socketUrl());
        ExampleGameActivity game = host.startGame("example-user-account", "hero", "server-1").get();
        ExampleHost.run(3000);
        // Null when the game has started no activity yet; it is then printed as "nothing".
        RootActivity root = ExampleHost.openStarted(game);
        ExampleHost.run(3000);
        System.out.println("The example game started Avachat; events: " + game.events);
        System.out.println("On screen: " + (root == null ? "nothing" : ExampleHost.texts(root.getWindow().getDecorView())));
        host.server.stop();
    }
}
