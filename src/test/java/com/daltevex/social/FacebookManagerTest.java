/*
 * Drives FacebookManager through GameActivity by its static jni calls, as the game's native code
 * would. It checks the dialogs opened, the toasts shown, the native callbacks made and the Graph
 * calls that reach the local GraphServer. Each test resets static session state, runs the SDK's
 * background work inline, and usually caches a token first so that launching the activity signs
 * in. Dialogs are answered by feeding the page's redirect to the WebView client, and native
 * callbacks are read from the log tag GameNative.
 */
package com.daltevex.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.facebook.AccessTokenSource;
import com.facebook.LoginActivity;
import com.facebook.Session;
import com.facebook.Settings;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.TokenCachingStrategy;
import com.lornevo.mysteriesneverville.GameActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FacebookManagerTest
{
    private final Application m_pApp = RuntimeEnvironment.getApplication();
    /**
     * Fresh for each test, on a new loopback port.
     */
    private GraphServer m_pGraph;
    /**
     * Kept so tests can read activities started for a result and can pause and resume the game.
     */
    private ActivityController<GameActivity> m_pController;

    @Before
    public void setUp() throws Exception
    {
        // Statics outlive a test inside one sandbox: the session and receivers of earlier games too.
        setStatic(FacebookManager.class, "m_bIsLogged", false);
        setStatic(Session.class, "staticContext", null);
        setStatic(Session.class, "activeSession", null);
        // Dropping the broadcast manager's instance forgets receivers that earlier activities
        // registered.
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        // The SDK's background tasks then run on the calling thread, so one idle of the main
        // looper is enough to see their results.
        Settings.setExecutor(Runnable::run);
        // Its constructor publishes its port, which the https handler reads at each connect.
        m_pGraph = new GraphServer();
    }

    @After
    public void tearDown()
    {
        // Stopping with no delay frees the port before the next test starts its own server.
        m_pGraph.stop();
    }

    private static void setStatic(Class<?> type, String szName, Object value) throws Exception
    {
        // getDeclaredField throws for a renamed field, which fails setUp rather than leaving old
        // state in place.
        Field field = type.getDeclaredField(szName);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** An earlier sign-in: a token in the SDK's own cache. */
    private void saveToken()
    {
        Bundle token = new Bundle();
        TokenCachingStrategy.putToken(token, "stand-in-token");
        // 3600000 ms puts expiry one hour ahead, so the cached token still counts as valid at
        // launch.
        TokenCachingStrategy.putExpirationMilliseconds(token, System.currentTimeMillis() + 3600000L);
        TokenCachingStrategy.putLastRefreshMilliseconds(token, System.currentTimeMillis());
        TokenCachingStrategy.putSource(token, AccessTokenSource.FACEBOOK_APPLICATION_WEB);
        TokenCachingStrategy.putPermissions(token, Arrays.asList("public_profile"));
        TokenCachingStrategy.putDeclinedPermissions(token, new ArrayList<String>());
        // The session reads this cache when the activity starts, which is what lets the launch
        // report a signed-in state.
        new SharedPreferencesTokenCachingStrategy(m_pApp).save(token);
    }

    private void launch(Uri data)
    {
        // The launcher intent carries the data the game was opened with, such as request ids; null
        // gives a plain launch.
        Intent launch = m_pApp.getPackageManager().getLaunchIntentForPackage(m_pApp.getPackageName()).setData(data);
        // setup runs create, start and resume, and the idle after it lets posted work such as the
        // sign-in callback finish.
        m_pController = Robolectric.buildActivity(GameActivity.class, launch).setup();
        idle();
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The game posts a story, as its native code does. */
    private static void post()
    {
        // The five arguments become the feed dialog's name, caption, description, link and
        // picture, in that order.
        FacebookManager.jniPostStatus("Case solved", "Chapter 2", "A new clue", "http://localhost/game", "http://localhost/clue.png");
        idle();
    }

    private static List<String> nativeCalls()
    {
        List<String> calls = new ArrayList<>();
        // Messages come back in the order they were logged, so tests can compare whole sequences
        // or index them; index 0 is usually the sign-in callback from launch.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GameNative"))
        {
            calls.add(item.msg);
        }
        return calls;
    }

    /** The stand-in's calls for one id; the SDK also asks for its app settings once. */
    private List<String> graphCalls(String szId)
    {
        // Matching on a space and then the id keeps, for example, GET 111, while leaving out calls
        // for other ids and the settings call.
        return m_pGraph.m_pCalls.stream().filter(szCall -> szCall.endsWith(" " + szId)).collect(Collectors.toList());
    }

    private static WebView findWebView(View view)
    {
        if (view instanceof WebView)
        {
            return (WebView) view;
        }
        // Depth-first: the instanceof check in the condition ends the loop at once for a view that
        // is not a group, and the first WebView found wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            WebView found = findWebView(((ViewGroup) view).getChildAt(i));
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }

    /** A parameter of the open dialog's page. */
    private static String dialogParameter(String szName)
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The value comes from the last URL the dialog's WebView loaded; getQueryParameter gives
        // null when the parameter is absent, as with a request sent without data.
        return Uri.parse(shadowOf(findWebView(dialog.getWindow().getDecorView())).getLastLoadedUrl()).getQueryParameter(szName);
    }

    /** Gives the open dialog the redirect that Facebook's page would, and returns the toast. */
    private static String answerDialog(String szRedirect)
    {
        WebView webView = findWebView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // The client takes the redirect as the page's outcome, and idling then runs the callbacks
        // that show the toast.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, szRedirect);
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void loginThenLogoutThenLoginAsksForTheLoginScreen()
    {
        saveToken();
        launch(null);
        // The cached token alone signs in at launch.
        assertTrue(FacebookManager.jniGetStatus());

        FacebookManager.jniLogin();
        idle();
        // With a session open, jniLogin signs out, so the launch's true callback is followed by
        // false.
        assertEquals(Arrays.asList("nativeLoginCallBack: true", "nativeLoginCallBack: false"), nativeCalls());
        assertTrue(!FacebookManager.jniGetStatus());

        FacebookManager.jniLogin();
        idle();
        // With no session, the next jniLogin opens the SDK's login screen for a result.
        Intent login = shadowOf(m_pController.get()).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
    }

    @Test
    public void requestSendsItsDataAndReportsSent()
    {
        saveToken();
        launch(null);

        FacebookManager.jniSendRequest("a,b");
        idle();
        // The comma-separated names become a JSON object with each name mapped to 1.
        assertEquals("{\"a\":1,\"b\":1}", dialogParameter("data"));
        assertEquals("Neverville Facebook Request", dialogParameter("message"));
        assertEquals("app_non_users", dialogParameter("filters"));
        // A success redirect that carries a request id counts as sent.
        assertEquals("Request sent", answerDialog("fbconnect://success?request=123"));
        assertEquals("nativeRequestCallBack: true", nativeCalls().get(1));
    }

    @Test
    public void postShowsTheFeedDialogAndReportsPosted()
    {
        saveToken();
        launch(null);

        post();
        assertEquals("Case solved", dialogParameter("name"));
        assertEquals("Chapter 2", dialogParameter("caption"));
        assertEquals("A new clue", dialogParameter("description"));
        assertEquals("http://localhost/game", dialogParameter("link"));
        assertEquals("http://localhost/clue.png", dialogParameter("picture"));
        assertEquals("Posted story", answerDialog("fbconnect://success?post_id=1_2"));
        assertEquals("nativePostCallBack: true", nativeCalls().get(1));
    }

    @Test
    public void incomingRequestIsReadHandedToTheGameAndDeleted() throws Exception
    {
        m_pGraph.putRequest("111", "{\"a\":1,\"b\":1}");
        saveToken();
        launch(Uri.parse("neverville://start?request_ids=111,222"));

        // The server holds only id 111; its data is shown in a toast, and its names, each followed
        // by a comma, go to the native callback.
        assertEquals("Incoming request:  a: 1 b: 1", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("nativeLoginCallBack: true", "nativeNotificationCallBack: a,b,"), nativeCalls());
        assertEquals(Arrays.asList("GET 111", "DELETE 111"), graphCalls("111"));

        // Back in the game after another app: the request was handled once and stays so.
        m_pController.pause().resume();
        idle();
        // A resume must not handle the request ids from the launch intent a second time.
        assertEquals(Arrays.asList("GET 111", "DELETE 111"), graphCalls("111"));
    }

    @Test
    public void shareDialogResultReachesTheDialogCallback()
    {
        // A device with Facebook's app: an emulator build, where the SDK skips the app's signature.
        ShadowBuild.setBrand("generic");
        m_pApp.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        ResolveInfo facebookApp = new ResolveInfo();
        facebookApp.activityInfo = new ActivityInfo();
        facebookApp.activityInfo.packageName = "com.facebook.katana";
        facebookApp.activityInfo.name = "ProxyActivity";
        // The platform intent for Facebook's app has to resolve for the SDK to pick the app over
        // the web dialog.
        shadowOf(m_pApp.getPackageManager()).addResolveInfoForIntent(new Intent("com.facebook.platform.PLATFORM_ACTIVITY").setPackage("com.facebook.katana").addCategory(Intent.CATEGORY_DEFAULT), facebookApp);
        // The protocol versions that the app lists, read afresh at each query.
        shadowOf(m_pApp.getContentResolver()).setCursor(Uri.parse("content://com.facebook.katana.provider.PlatformProvider/versions"), new BaseCursor()
        {
            // Two rows, both read through column 0 whatever column name is asked for.
            private final int[] m_pVersions = {20130618, 20141218};
            private int m_iRow = -1;

            @Override
            public boolean moveToNext()
            {
                // The row starts at -1, so the first moveToNext lands on row 0 and the third
                // returns false.
                return ++m_iRow < m_pVersions.length;
            }

            @Override
            public int getColumnIndex(String szColumn)
            {
                return 0;
            }

            @Override
            public int getInt(int iColumn)
            {
                return m_pVersions[m_iRow];
            }

            @Override
            public void close()
            {
                // Rewinding on close lets the same cursor serve the next query from its first row.
                m_iRow = -1;
            }
        });
        saveToken();
        launch(null);

        post();
        Intent share = shadowOf(m_pController.get()).getNextStartedActivityForResult().intent;
        // With the app present, post opens the share dialog in Facebook's app instead of the web
        // feed dialog.
        assertEquals("com.facebook.katana", share.getPackage());

        // The result carries the share intent's extras back with RESULT_OK, as Facebook's app
        // would answer.
        shadowOf(m_pController.get()).receiveResult(share, Activity.RESULT_OK, new Intent().putExtras(share));
        // FacebookManager's dialog callback logs Success! under its own tag.
        assertTrue(ShadowLog.getLogsForTag("FacebookManager").stream().anyMatch(item -> "Success!".equals(item.msg)));
    }

    @Test
    public void failedRequestReadShowsAnErrorAndHandsNothingOn()
    {
        saveToken();
        launch(Uri.parse("neverville://start?request_ids=999"));

        // The server answers a GET for an id it does not hold with a 404 Graph error.
        assertEquals("Error getting request info", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("nativeLoginCallBack: true"), nativeCalls());
        // No DELETE follows a failed read, and the native side gets only the sign-in callback from
        // launch.
        assertEquals(Arrays.asList("GET 999"), graphCalls("999"));
    }

    @Test
    public void loggedOutRequestAndPostLogInFirstThenOpenTheirDialogs()
    {
        saveToken();
        launch(null);
        FacebookManager.jniLogout();
        idle();

        // Caching a token again lets the sign-in that the request starts succeed without a login
        // screen.
        saveToken();
        FacebookManager.jniSendRequest("a");
        idle();
        // The request signed in first and only then opened its dialog.
        assertTrue(FacebookManager.jniGetStatus());
        assertEquals("{\"a\":1}", dialogParameter("data"));
        answerDialog("fbconnect://cancel");

        FacebookManager.jniLogout();
        idle();
        saveToken();
        post();
        assertTrue(FacebookManager.jniGetStatus());
        assertEquals("Case solved", dialogParameter("name"));
    }

    @Test
    public void requestWithoutDataAndItsUnsentAnswers()
    {
        saveToken();
        launch(null);

        FacebookManager.jniSendRequest("");
        idle();
        // An empty name list sends no data parameter at all.
        assertNull(dialogParameter("data"));
        assertEquals("Request cancelled", answerDialog("fbconnect://cancel"));
        FacebookManager.jniSendRequest("");
        idle();
        // A success redirect without a request id is treated as cancelled.
        assertEquals("Request cancelled", answerDialog("fbconnect://success"));
        FacebookManager.jniSendRequest("");
        idle();
        // An error code in the redirect counts as a network error.
        assertEquals("Network Error", answerDialog("fbconnect://success?error_code=1&error_msg=down"));
        // Each of the three outcomes gives a false callback.
        assertEquals(Arrays.asList("nativeLoginCallBack: true", "nativeRequestCallBack: false", "nativeRequestCallBack: false", "nativeRequestCallBack: false"), nativeCalls());
    }

    @Test
    public void postsUnpublishedAnswers()
    {
        saveToken();
        launch(null);

        post();
        assertEquals("Publish cancelled", answerDialog("fbconnect://cancel"));
        post();
        // For posts too, success without a post id counts as cancelled, and an error code shows
        // its own message.
        assertEquals("Publish cancelled", answerDialog("fbconnect://success"));
        post();
        assertEquals("Error posting story", answerDialog("fbconnect://success?error_code=1&error_msg=down"));
        assertEquals(Arrays.asList("nativeLoginCallBack: true", "nativePostCallBack: false", "nativePostCallBack: false", "nativePostCallBack: false"), nativeCalls());
    }

    @Test
    public void withoutNetworkEachCallOnlyAsksToConnect()
    {
        // No token is cached, so the launch makes no sign-in callback.
        launch(null);
        for (NetworkInfo network : ((ConnectivityManager) m_pApp.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo())
        {
            // Every network that the connectivity manager lists is marked disconnected.
            shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        }

        FacebookManager.jniLogin();
        FacebookManager.jniSendRequest("a,b");
        post();

        // Each of the three calls shows this alert, starts no activity and calls nothing back.
        assertEquals("Please connect to the internet and try again.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(3, ShadowAlertDialog.getShownDialogs().size());
        assertNull(shadowOf(m_pController.get()).getNextStartedActivityForResult());
        assertTrue(nativeCalls().isEmpty());
    }
}
