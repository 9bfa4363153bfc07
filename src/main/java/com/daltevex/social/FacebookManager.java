/*
 * Bridges a native game layer to the Facebook Android SDK for login and logout, app requests,
 * story posting and reading incoming requests. Native code calls the static jni methods, which
 * reach the single instance stored by the constructor. Request and post calls store their
 * arguments in fields and post a message, so the dialog is shown from the handler. Login state
 * lives in a static flag that only onSessionStateChange updates; it is fed by the session status
 * callback and by onResume. A dialog asked for before login is remembered as pending and replayed
 * once the session opens, and results go back through the native callbacks declared at the end.
 */
package com.daltevex.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lornevo.mysteriesneverville.GameActivity;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;

import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookManager
{

    private static final String TAG = "FacebookManager";

    /**
     * Values for m_iPendingDialog and for Message.what in the handler; the handler ignores
     * NO_PENDING_DIALOG.
     */
    private static final int NO_PENDING_DIALOG = 0;
    private static final int REQUEST_DIALOG = 1;
    private static final int POST_DIALOG = 2;

    /**
     * Set by the constructor. Every static jni method dereferences it, so a FacebookManager must
     * be constructed before native code calls in.
     */
    private static FacebookManager m_pInstance = null;
    private static boolean m_bIsLogged = false;

    private UiLifecycleHelper m_pUiHelper = null;
    private Activity m_pGameActivity = null;
    private Handler m_pHandler = null;

    private Session.StatusCallback m_pSessionStatusCallBack = new SessionStatusCallback();
    private FacebookDialog.Callback m_pFacebookDialogCallback = new FacebookDialogCallback();

    /**
     * Used in both directions: outgoing request data is split on it, and incoming request keys are
     * joined with it, each key followed by one separator.
     */
    private static final String REQUEST_DATA_SEPERATER = ",";

    /**
     * Comma-separated request payload set by jniSendRequest and read when the requests dialog is
     * built.
     */
    private String m_szRequestData = null;

    /**
     * Share content set by jniPostStatus and read by both the native share dialog and the feed web
     * dialog.
     */
    private String m_szPostName = null;
    private String m_szPostCaption = null;
    private String m_szPostDescription = null;
    private String m_szPostLink = null;
    private String m_szPostPicture = null;

    /**
     * First id taken from the launch intent; getRequestData's callback reads this field, not its
     * argument, when it deletes the request.
     */
    private String m_szIncomingRequestID = null;

    /**
     * Dialog to replay after login finishes. It is set when SendRequest or PostStatus find no
     * session and cleared after any successful open.
     */
    private int m_iPendingDialog = NO_PENDING_DIALOG;

    //Jni Interface
    public FacebookManager(Activity pActivity)
    {
        // Stored first because isInternetConnected below reads the activity's connectivity
        // service.
        m_pGameActivity = pActivity;

        // Logs the connection state only; false suppresses the alert.
        isInternetConnected(false);

        m_pInstance = this;

        // The helper gets the status callback, so session changes reach onSessionStateChange.
        m_pUiHelper = new UiLifecycleHelper(pActivity, m_pSessionStatusCallBack);

        // The no-arg Handler binds to the looper of the thread running the constructor, so dialogs
        // started through jniSendRequest and jniPostStatus run on that thread whichever thread
        // native code calls from.
        m_pHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                super.handleMessage(msg);

                switch (msg.what)
                {
                    case REQUEST_DIALOG:
                        SendRequest();
                        break;
                    case POST_DIALOG:
                        PostStatus();
                        break;
                    default:
                        break;
                }
            }
        };

        Log.i(TAG, "FacebookManager created...");
    }

    /**
     * Acts as a toggle: a second call while logged in logs out instead.
     */
    public static void jniLogin()
    {
        if(!m_bIsLogged)
            m_pInstance.Login();
        else
            jniLogout();
    }

    public static void jniLogout()
    {
        m_pInstance.Logout();
    }

    public static boolean jniGetStatus()
    {
        return m_pInstance.GetStatus();
    }

    /**
     * Only stores the data; the dialog opens later when the handler processes REQUEST_DIALOG, so a
     * second call before then overwrites the first payload.
     */
    public static void jniSendRequest(String szJNIRequestData)
    {
        m_pInstance.m_szRequestData = szJNIRequestData;

        Message msgRequest = Message.obtain();
        msgRequest.what = REQUEST_DIALOG;

        m_pInstance.m_pHandler.sendMessage(msgRequest);
    }

    /**
     * Same deferral as jniSendRequest: the five strings wait in fields until PostStatus runs from
     * the handler.
     */
    public static void jniPostStatus(String szName, String szCaption, String szDescription, String szLink, String szPicture)
    {
        m_pInstance.m_szPostName = szName;
        m_pInstance.m_szPostCaption = szCaption;
        m_pInstance.m_szPostDescription = szDescription;
        m_pInstance.m_szPostLink = szLink;
        m_pInstance.m_szPostPicture = szPicture;

        Message msgRequest = Message.obtain();
        msgRequest.what = POST_DIALOG;

        m_pInstance.m_pHandler.sendMessage(msgRequest);
    }

    //Facebook integration
    public void onCreate(Bundle savedInstanceState)
    {
        // Forwards the activity's saved state so the helper can restore the session before Login
        // reads it.
        m_pUiHelper.onCreate(savedInstanceState);
    }

    private void Login()
    {
        if(isInternetConnected(true))
        {
            Log.i(TAG, "Logging...");
            Session session = Session.getActiveSession();
            // A session that is neither opened nor closed is opened in place, asking only for
            // public_profile; an opened or closed one is replaced through openActiveSession with
            // the login UI allowed.
            if (!session.isOpened() && !session.isClosed())
            {
                session.openForRead(new Session.OpenRequest(m_pGameActivity).setPermissions(Arrays.asList("public_profile")).setCallback(m_pSessionStatusCallBack));
            }
            else
            {
                Session.openActiveSession(m_pGameActivity, true, m_pSessionStatusCallBack);
            }
        }
    }

    private void Logout()
    {
        // Skipped while offline, like login. Closing fires the status callback with a closed
        // state, which clears m_bIsLogged and notifies native code.
        if(isInternetConnected(true))
        {
            Session session = Session.getActiveSession();

            if (!session.isClosed())
            {
                session.closeAndClearTokenInformation();
            }
        }
    }

    private void SendRequest()
    {
        if (isInternetConnected(true))
        {
            // Without a session, login starts first and the dialog is marked pending;
            // onSessionStateChange calls SendRequest again once the session opens.
            if (!m_bIsLogged)
            {
                jniLogin();
                m_iPendingDialog = REQUEST_DIALOG;
            }
            else
            {
                Bundle params = new Bundle();
                params.putString("message", "Neverville Facebook Request");
                params.putString("filters", "app_non_users");

                Log.i(TAG, m_szRequestData);

                // An empty payload sends no data parameter. Otherwise each comma-separated part
                // becomes a key mapped to 1: "a,b" gives {"a":1,"b":1}, "x,x,y" gives
                // {"x":1,"y":1} because repeated keys overwrite, and "a," yields one part because
                // split drops trailing empty strings.
                if (m_szRequestData.length() != 0)
                {
                    String[] szRequestDataContent = m_szRequestData.split(REQUEST_DATA_SEPERATER);
                    // A single part takes the else branch and builds the same one-key form, so "a"
                    // gives {"a":1}.
                    if (szRequestDataContent.length != 1)
                    {
                        JSONObject szLargeRequestData = new JSONObject();

                        for (int i1 = 0; i1 < szRequestDataContent.length; i1++)
                        {
                            try
                            {
                                szLargeRequestData.put(szRequestDataContent[i1], 1);
                            }
                            catch (JSONException e1)
                            {
                                Log.e(TAG, e1.toString());
                            }
                        }
                        Log.e(TAG, "szLargeRequestData: " + szLargeRequestData.toString());

                        params.putString("data", szLargeRequestData.toString());
                    }
                    else
                    {
                        try
                        {
                            JSONObject szRequestData = new JSONObject();

                            szRequestData.put(szRequestDataContent[0], 1);

                            Log.e(TAG, "szRequestData: " + szRequestData.toString());

                            params.putString("data", szRequestData.toString());
                        }
                        catch (JSONException e1)
                        {
                            Log.e(TAG, e1.toString());
                        }
                    }
                }

                // Outcomes map to nativeRequestCallBack: true only when the dialog returns a
                // request id. A cancel, any other error, or a finish without an id all report
                // false.
                WebDialog pRequestsDialog = (new WebDialog.RequestsDialogBuilder(m_pGameActivity, Session.getActiveSession(), params)).setOnCompleteListener(new WebDialog.OnCompleteListener()
                {
                    @Override
                    public void onComplete(Bundle values, FacebookException error)
                    {
                        if (error != null)
                        {
                            if (error instanceof FacebookOperationCanceledException)
                            {
                                ((GameActivity) m_pGameActivity).showToastMessage("Request cancelled");
                                nativeRequestCallBack(false);
                            }
                            else
                            {
                                ((GameActivity) m_pGameActivity).showToastMessage("Network Error");
                                nativeRequestCallBack(false);
                            }
                        }
                        else
                        {
                            final String requestId = values.getString("request");
                            if (requestId != null)
                            {
                                ((GameActivity) m_pGameActivity).showToastMessage("Request sent");
                                Log.i(TAG, "Request sent, id: " + requestId);
                                nativeRequestCallBack(true);
                            }
                            else
                            {
                                ((GameActivity) m_pGameActivity).showToastMessage("Request cancelled");
                                nativeRequestCallBack(false);
                            }

                        }
                    }
                }).build();
                pRequestsDialog.show();
            }
        }
    }


    /**
     * Called from onSessionStateChange on each open. It reads request ids the activity was
     * launched with, such as a query of request_ids=111,222, and handles only the first, 111 here.
     */
    public void onFacebookNotification()
    {
        // Passes false, so no alert appears when offline, since this runs without a user action.
        if (isInternetConnected(false) && m_pGameActivity != null)
        {
            final Uri intentUri = m_pGameActivity.getIntent().getData();

            if (intentUri != null)
            {
                final String requestIdParam = intentUri.getQueryParameter("request_ids");
                if (requestIdParam != null)
                {
                    final String requestIds[] = requestIdParam.split(",");
                    m_szIncomingRequestID = requestIds[0];

                    Log.i(TAG, "Request id: " + m_szIncomingRequestID);

                    if (m_szIncomingRequestID != null)
                    {
                        getRequestData(m_szIncomingRequestID);
                    }
                }
            }
        }
    }

    private void getRequestData(String inRequestId)
    {
        // A GET on the request id; the callback reads the request's data string, which SendRequest
        // wrote as a JSON object.
        Request request = new Request(Session.getActiveSession(), inRequestId, null, HttpMethod.GET, new Request.Callback()
        {
            @Override
            public void onCompleted(Response response)
            {
                GraphObject graphObject = response.getGraphObject();
                FacebookRequestError error = response.getError();

                // The toast at the end always shows. It keeps just this prefix when no data was
                // read and no error came back.
                String message = "Incoming request: ";
                if (graphObject != null)
                {
                    String szRequestDataItem = null;
                    String szRequestDataItems = "";
                    String id = null;

                    if (graphObject.getProperty("data") != null)
                    {
                        try
                        {
                            JSONObject dataObject = new JSONObject((String)graphObject.getProperty("data"));
                            Log.i(TAG, dataObject.toString());

                            // Collects the keys with a trailing separator, so {"a":1,"b":1} yields
                            // "a,b," for native code, and appends each key and value to the toast
                            // text. A key whose value can't be read as a string is left out;
                            // resetting szRequestDataItem keeps a failed read from reusing the
                            // previous value.
                            Iterator<String> keys = dataObject.keys();
                            while(keys.hasNext())
                            {
                                id = keys.next();

                                try
                                {
                                    szRequestDataItem = dataObject.getString(id);
                                }
                                catch (Exception eData)
                                {
                                    Log.e(TAG, eData.toString());
                                }

                                if (szRequestDataItem != null)
                                {
                                    szRequestDataItems += (id + REQUEST_DATA_SEPERATER);
                                    message += (" " + id + ":" + " " + szRequestDataItem);
                                }

                                szRequestDataItem = null;
                            }

                            // Native code gets the keys before the request is deleted on the
                            // server. A JSON parse error skips all three steps, so the request
                            // stays and the intent still carries it.
                            nativeNotificationCallBack(szRequestDataItems);
                            deleteRequest(m_szIncomingRequestID);
                            // Consumed: a later resume or login must not read the request again.
                            m_pGameActivity.getIntent().setData(null);

                        }
                        catch (JSONException e)
                        {
                            message = "Error getting request info";
                        }
                    }
                }
                else if (error != null)
                {
                    message = "Error getting request info";
                }
                Log.e(TAG, message);
                ((GameActivity)m_pGameActivity).showToastMessage(message);
            }
        });
        // Runs asynchronously; the callback fires later with the response.
        Request.executeBatchAsync(request);
    }

    private void deleteRequest(String inRequestId)
    {
        // The callback only logs, whatever the response, so native code is not told whether the
        // delete succeeded.
        Request request = new Request(Session.getActiveSession(), inRequestId, null, HttpMethod.DELETE, new Request.Callback()
        {
            @Override
            public void onCompleted(Response response)
            {
                Log.e(TAG, "Request deleted");
            }
        });
        Request.executeBatchAsync(request);
    }

    private void PostStatus()
    {
        if (isInternetConnected(true))
        {
            // Same login-then-replay path as SendRequest, with POST_DIALOG as the pending dialog.
            if(!m_bIsLogged)
            {
                jniLogin();
                m_iPendingDialog = POST_DIALOG;
            }
            else
            {
                // Prefers the native share dialog when the installed app supports it. Its result
                // comes back through onActivityResult to FacebookDialogCallback, which only logs,
                // so nativePostCallBack is called only on the feed web dialog path.
                if (FacebookDialog.canPresentShareDialog(m_pGameActivity.getApplicationContext(), FacebookDialog.ShareDialogFeature.SHARE_DIALOG))
                {
                    Log.i(TAG, "FacebookDialogPresent");
                    FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(m_pGameActivity)
                            .setName(m_szPostName)
                            .setCaption(m_szPostCaption)
                            .setDescription(m_szPostDescription)
                            .setLink(m_szPostLink)
                            .setPicture(m_szPostPicture)
                            .build();
                    // Tracking the pending call lets UiLifecycleHelper match the later activity
                    // result to this dialog.
                    m_pUiHelper.trackPendingDialogCall(shareDialog.present());
                }
                else
                {
                    Log.i(TAG, "WebDialog");
                    PublishFeedDialog();
                }
            }
        }
    }

    /**
     * Web feed dialog used when no native share dialog is available, built from the same five
     * fields.
     */
    private void PublishFeedDialog()
    {
        Bundle params = new Bundle();
        Log.i("name", m_szPostName);
        Log.i("caption", m_szPostCaption);
        Log.i("description", m_szPostDescription);
        Log.i("link", m_szPostLink);
        Log.i("picture", m_szPostPicture);

        params.putString("name", m_szPostName);
        params.putString("caption", m_szPostCaption);
        params.putString("description", m_szPostDescription);
        params.putString("link", m_szPostLink);
        params.putString("picture", m_szPostPicture);

        WebDialog pFeedDialog = (new WebDialog.FeedDialogBuilder(m_pGameActivity, Session.getActiveSession(), params)).setOnCompleteListener(new WebDialog.OnCompleteListener()
        {
            @Override
            public void onComplete(Bundle values, FacebookException error)
            {
                // Success needs both no error and a post id; a finish without an id is treated as
                // a cancel. Every outcome reports to nativePostCallBack.
                if (error == null)
                {
                    final String postId = values.getString("post_id");
                    if (postId != null)
                    {
                        ((GameActivity) m_pGameActivity).showToastMessage("Posted story");
                        Log.i(TAG, "Posted story, id: " + postId);
                        nativePostCallBack(true);
                    }
                    else
                    {
                        ((GameActivity) m_pGameActivity).showToastMessage("Publish cancelled");
                        nativePostCallBack(false);
                    }
                }
                else if (error instanceof FacebookOperationCanceledException)
                {
                    ((GameActivity) m_pGameActivity).showToastMessage("Publish cancelled");
                    nativePostCallBack(false);
                }
                else
                {
                    ((GameActivity) m_pGameActivity).showToastMessage("Error posting story");
                    nativePostCallBack(false);
                }
            }
        }).build();
        pFeedDialog.show();
    }

    private boolean GetStatus()
    {
        return m_bIsLogged;
    }

    /**
     * Replays an already settled session state so m_bIsLogged and native code match the session
     * after the activity returns, for example when login finished while paused. Sessions still
     * opening are skipped.
     */
    public void onResume()
    {
        Session session = Session.getActiveSession();
        if (session != null && (session.isOpened() || session.isClosed()))
        {
            onSessionStateChange(session, session.getState(), null);
        }

        m_pUiHelper.onResume();
    }

    public void onPause()
    {
        m_pUiHelper.onPause();
    }

    /**
     * Must be forwarded so login results and tracked share-dialog results reach the helper; dialog
     * results go to m_pFacebookDialogCallback.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        m_pUiHelper.onActivityResult(requestCode, resultCode, data, m_pFacebookDialogCallback);
    }

    public void onSaveInstanceState(Bundle outState)
    {
        m_pUiHelper.onSaveInstanceState(outState);
    }

    /**
     * Forwards the activity's destroy to the helper.
     */
    public void onDestory()
    {
        m_pUiHelper.onDestroy();
    }

    /**
     * Only opened and closed states act; intermediate ones such as opening are ignored.
     */
    private void onSessionStateChange(Session session, SessionState state, Exception exception)
    {
        if (state.isOpened())
        {
            Log.i(TAG, "Logged in...");
            m_bIsLogged = true;
            nativeLoginCallBack(true);
            // Incoming requests are checked on each open, because their graph calls need the
            // session that has just opened.
            onFacebookNotification();

            if(m_iPendingDialog == REQUEST_DIALOG)
            {
                SendRequest();
            }
            else if(m_iPendingDialog == POST_DIALOG)
            {
                PostStatus();
            }
            // Cleared after the replay, so a replayed dialog that finds no network is not retried.
            m_iPendingDialog = NO_PENDING_DIALOG;
        }
        else if (state.isClosed())
        {
            Log.i(TAG, "Logged out...");
            m_bIsLogged = false;
            nativeLoginCallBack(false);
        }
    }

    /**
     * True when any network reports CONNECTED. With bIsRequestCall true, a failed check also shows
     * an alert to the user.
     */
    private boolean isInternetConnected(boolean bIsRequestCall)
    {
        ConnectivityManager conMgr =  (ConnectivityManager) m_pGameActivity.getSystemService(Context.CONNECTIVITY_SERVICE);

        if ( conMgr != null )
        {
            NetworkInfo[] info = conMgr.getAllNetworkInfo();
            if (info != null)
            {
                for (int i = 0; i < info.length; i++)
                {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED)
                    {
                        Log.i(TAG, "Internet Connected");
                        return true;
                    }
                }
            }
        }

        Log.i(TAG, "Internet Not Connected");
        if (m_pGameActivity != null && bIsRequestCall)
            ((GameActivity) m_pGameActivity).showAlertMessage("Please connect to the internet and try again.");

        return false;
    }

    /**
     * Receives share-dialog results forwarded by onActivityResult; both outcomes are only logged.
     */
    private class FacebookDialogCallback implements FacebookDialog.Callback
    {
        @Override
        public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data)
        {
            Log.d(TAG, String.format("Error: %s", error.toString()));
        }

        @Override
        public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data)
        {
            Log.d(TAG, "Success!");
        }
    }

    /**
     * Passed to UiLifecycleHelper as the session status callback, where call routes changes into
     * onSessionStateChange. Its dialog methods only log the native dialog result fields.
     */
    private class SessionStatusCallback implements Session.StatusCallback, FacebookDialog.Callback
    {
        @Override
        public void call(Session session, SessionState state, Exception exception)
        {
            onSessionStateChange(session, state, exception);
        }

        @Override
        public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data)
        {
            Log.i(TAG, "ShareDialog onComplete");
            boolean didComplete = FacebookDialog.getNativeDialogDidComplete(data);
            String completionGesture = FacebookDialog.getNativeDialogCompletionGesture(data);
            String postId = FacebookDialog.getNativeDialogPostId(data);
            Log.i(TAG, "didComplete:"+didComplete + "completionGesture:"+completionGesture + "postId:"+postId);
        }

        @Override
        public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data)
        {
            Log.i(TAG, "ShareDialog onError");
            boolean didComplete = FacebookDialog.getNativeDialogDidComplete(data);
            String completionGesture = FacebookDialog.getNativeDialogCompletionGesture(data);
            String postId = FacebookDialog.getNativeDialogPostId(data);
            Log.i(TAG, "didComplete:"+didComplete + "completionGesture:"+completionGesture + "postId:"+postId);
        }
    }

    //Jni CallBack
    public static native void nativeNotificationCallBack(String szRequestData);
    /**
     * Implemented in native code and called from Java on results. The boolean callbacks report
     * success or login state, and nativeNotificationCallBack receives the comma-joined request
     * keys.
     */
    public static native void nativeRequestCallBack(boolean bIsSuccess);
    public static native void nativeLoginCallBack(boolean bIsLoggedIn);
    public static native void nativePostCallBack(boolean bIsSuccess);
}
