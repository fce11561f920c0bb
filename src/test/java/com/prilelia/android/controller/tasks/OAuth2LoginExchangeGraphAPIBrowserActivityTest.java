/*
 * Checks Graph tasks accounts end to end against a local GraphServer. setUp seeds one list named
 * "Errands", replaces OAuthHelper.client and deletes any tasks accounts left over. signIn opens
 * the sign-in screen from the main menu, fetches the redirect of the page its WebView loaded
 * without following it, and hands that URL to the WebViewClient. syncedLists runs a manual sync
 * and reads the list names of the first account. The tests cover a sign-in that succeeds, consent
 * that is refused, and renewal of an expired token before a sync.
 */
package com.prilelia.android.controller.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.prilelia.android.controller.AutoSyncHandlerBroadcastReceiver.SyncReason;
import com.prilelia.android.controller.BackgroundSync;
import com.prilelia.android.controller.MainActivity;
import com.prilelia.android.model.TaskList;
import com.prilelia.android.model.TasksAccount;
import com.prilelia.androidtrial.R;

import app.drive.ApacheHttpTestRunner;
import app.tasks.TasksController;
import graph.GraphServer;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import tasks.OAuthHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** A Microsoft To Do account signed in from the main screen's menu, and its token renewed, against the sign-in and Graph stand-ins. */
// As ExchangeTaskSyncTest: the ConscryptMode OFF classes share ApacheHttpTestRunner's sandbox.
@RunWith(ApacheHttpTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class OAuth2LoginExchangeGraphAPIBrowserActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private GraphServer server;
    private TasksController controller;

    @Before
    public void setUp() throws Exception {
        // Created for each test and stopped in tearDown, so settings such as the consent flag
        // start fresh each time.
        server = new GraphServer("token-1");
        server.add("/todo/lists", new JSONObject().put("displayName", "Errands"));
        // The app makes its token client once: made again, it trusts the stand-in's certificate.
        OAuthHelper.client = new OkHttpClient();
        controller = BackgroundSync.getCalendarData(context).getTasksController();
        // Loops over a copy because deleteAccount changes the list the controller returns.
        for (TasksAccount old : new ArrayList<>(controller.getAccounts())) {
            controller.deleteAccount(old);
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens the sign-in from the main screen's menu and hands its WebView the authorize page's redirect; waits for it to finish. */
    private void signIn() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.addtodoaccount);
        Activity signIn = Robolectric.buildActivity(OAuth2LoginExchangeGraphAPIBrowserActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        WebView web = (WebView) ((ViewGroup) signIn.findViewById(android.R.id.content)).getChildAt(0);
        // followRedirects(false) keeps the redirect from being fetched, so its Location header can
        // be read and passed to the WebView.
        String redirect = new OkHttpClient.Builder().followRedirects(false).build()
                .newCall(new Request.Builder().url(shadowOf(web).getLastLoadedUrl()).build()).execute().header("Location");
        // True means the WebViewClient takes over this URL and does not let the WebView load it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect));
        // Polls for at most 300 × 100 ms = 30 s, idling each round so main-thread callbacks from
        // the background sign-in can run and finish the activity.
        for (int i = 0; i < 300 && !signIn.isFinishing(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(signIn.isFinishing());
    }

    private List<String> syncedLists() throws Exception {
        controller.syncAllTasks(context.getContentResolver(), true, context, null, SyncReason.SYNC_MANUAL);
        controller.reloadTasks();
        List<String> names = new ArrayList<>();
        // Reads the first account, as each test leaves exactly one.
        for (TaskList list : controller.getListsOfAccount(controller.getAccounts().get(0))) {
            names.add(list.getName());
        }
        return names;
    }

    @Test
    public void signInAddsToDoAccountWhoseListsSync() throws Exception {
        signIn();
        TasksAccount account = controller.getAccounts().get(0);
        assertEquals(TasksAccount.AccountType.OFFICE365_GRAPH_API, account.getAccountType());
        assertEquals("ann@contoso.onmicrosoft.com", account.getUsername());
        assertEquals(List.of("Errands"), syncedLists());
    }

    @Test
    public void refusedSignInAddsNoAccount() throws Exception {
        // The server refuses consent, so the sign-in ends with an error and no account.
        server.signIn.consent = false;
        signIn();
        assertTrue(controller.getAccounts().isEmpty());
        // The toast carries the server's error text after a fixed prefix.
        assertEquals("Sign-in failed: AADSTS65004: User declined to consent to access the app.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void expiredTokenRenewedBeforeSync() throws Exception {
        TasksAccount account = new TasksAccount();
        account.setAccountType(TasksAccount.AccountType.OFFICE365_GRAPH_API);
        // The access token is unusable and expired a second ago, but the refresh token is issued
        // by the server, so the sync must renew the token before it can list anything.
        account.setOauth2accesstoken("expired", null);
        account.setOauth2refreshtoken(server.signIn.issueRefreshToken(), null);
        account.setOauth2expireson(new Date(System.currentTimeMillis() - 1000));
        controller.saveAccount(account);
        assertEquals(List.of("Errands"), syncedLists());
        // Reloaded from the store so the check sees the renewed expiry that was saved.
        controller.reloadAccounts();
        assertTrue(controller.getAccounts().get(0).getOauth2expireson().after(new Date()));
    }
}
