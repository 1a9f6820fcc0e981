/*
 * Checks the first start of the example game with no saved account: the SDK opens its RootActivity
 * with the login/register view as the content's first child, and the screen shows the game's name.
 */
package com.calvitix.avachat.example;

import android.view.ViewGroup;

import com.calvitix.avachat.chatview.LoginRegisterMainView;
import com.calvitix.avachat.chatview.RootActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest extends GameTest {

    @Test
    public void firstStartWithoutSavedAccountOpensLoginRegisterScreenWithGameName() throws Exception {
        ExampleGameActivity game = host.startGame("ua-1", "hero", "s1").get();
        RootActivity root = ExampleHost.openStarted(game);
        assertNotNull(root);
        assertTrue(((ViewGroup) root.findViewById(android.R.id.content)).getChildAt(0) instanceof LoginRegisterMainView);
        assertTrue(ExampleHost.await(() -> ExampleHost.texts(root.getWindow().getDecorView()).contains("Example Game"), 5000));
        // The activity's class name must not appear as a shown text where the game's name belongs.
        assertFalse(ExampleHost.texts(root.getWindow().getDecorView()).contains(RootActivity.class.getName()));
    }
}
