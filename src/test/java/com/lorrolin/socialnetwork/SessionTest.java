/*
 * Robolectric tests of the session's life: registering, a refused or failed registration, sending
 * the push token, and logging out. register fills the form with the fixed password pass and taps
 * the button. SessionManager is then read to see which user, if any, was stored.
 */
package com.lorrolin.socialnetwork;

import static com.lorrolin.socialnetwork.FeedActionsTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.EditText;

import com.lorrolin.common.SessionManager;
import com.lorrolin.common.User;
import com.lorrolin.socialnetwork.activity.FeedActivity;
import com.lorrolin.socialnetwork.activity.RegisterActivity;
import com.lorrolin.socialnetwork.utils.Helper;
import com.lorrolin.socialnetwork.utils.Utils;
import com.lorrolin.stubs.LorroLinServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    /**
     * Builds a new register screen each time, so a later call can run against a server whose state
     * the test has changed.
     */
    private static RegisterActivity register(String username) {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        ((EditText) register.findViewById(R.id.etUsername)).setText(username);
        ((EditText) register.findViewById(R.id.etPassword)).setText("pass");
        register.findViewById(R.id.btnRegister).performClick();
        return register;
    }

    @Test
    public void registeringMakesTheNewUserTheSessionsUserAndCloses() throws Exception {
        Stub.server();
        RegisterActivity register = register("dora");
        // Registration finishes the activity once it succeeds, and the condition waits for that.
        Stub.until(register::isFinishing);
        User user = SessionManager.getCurrentUser(register);
        // The seed has users 1 to 3, so the new user gets id 4.
        assertEquals(4, user.id);
        assertEquals("dora", user.username);
        // the password goes to the server only, not into the device's preferences
        assertFalse(register.getSharedPreferences("lorrolin_user", Context.MODE_PRIVATE).getAll().containsValue("pass"));
    }

    @Test
    public void aTakenUsernameShowsTheServersMessageAndMakesNoSession() throws Exception {
        LorroLinServer server = Stub.server();
        RegisterActivity register = register("anna");
        Stub.until(() -> ShadowToast.getTextOfLatestToast() != null);
        // The server's message is shown word for word.
        assertEquals("Username anna is already taken", ShadowToast.getTextOfLatestToast());
        assertNull(SessionManager.getCurrentUser(register));
        // The screen stays open so the user can try another name.
        assertFalse(register.isFinishing());

        // a server that fails says so too
        server.failing = true;
        // A new register screen with another username, now against a failing server, shows the
        // no-server-error toast.
        register("erin");
        Stub.until(() -> register.getString(R.string.no_server_error).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void thePushTokenGivenOrStoredIsSentWithTheUserAndLanguage() throws Exception {
        LorroLinServer server = Stub.server();
        Context app = RuntimeEnvironment.getApplication();
        // The key is read before signing in, and the server records tokens under it.
        String key = SessionManager.getUserKey(app);
        signIn(1);
        // none stored, none given: nothing is sent
        FeedActivity feed = Robolectric.buildActivity(FeedActivity.class).setup().get();
        Stub.until(() -> ((androidx.recyclerview.widget.RecyclerView) feed.findViewById(R.id.rvFeed)).getChildCount() > 0);
        // With no token stored and none given, opening the feed sends nothing.
        assertTrue(server.tokens.isEmpty());

        Utils.regUser(feed, "given");
        Stub.until(() -> "given".equals(SessionManager.getRegToken(app)));
        // The server records the token, the user id and the language, separated by spaces: given,
        // 1, en.
        assertEquals("given 1 en", server.tokens.get(key));

        SessionManager.setRegToken("stored", app);
        Robolectric.buildActivity(FeedActivity.class).setup();
        // A stored token is sent when a new feed screen is created, and it takes the place of the
        // earlier entry under the same key.
        Stub.until(() -> "stored 1 en".equals(server.tokens.get(key)));
    }

    @Test
    public void logoutClearsTheSessionAndStartsTheScreenAgain() throws Exception {
        Stub.server();
        signIn(1);
        FeedActivity feed = Robolectric.buildActivity(FeedActivity.class).setup().get();
        Helper.logoutUser(feed);
        // Logout clears the session user and closes the current screen.
        assertNull(SessionManager.getCurrentUser(feed));
        assertTrue(feed.isFinishing());
        // The feed starts itself again, now with no session.
        assertEquals(FeedActivity.class.getName(), shadowOf(feed).getNextStartedActivity().getComponent().getClassName());
    }
}
