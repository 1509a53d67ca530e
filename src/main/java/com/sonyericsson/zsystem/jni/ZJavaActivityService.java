/*
 * Checks the app's licence through a separate Android service, using Messenger messages. onCreate
 * finds the service that answers ACTION_CHECK_LICENSE and binds it, and the connection callback
 * stores that service's Messenger. doCheck then sends one MSG_CHECK request carrying a reply
 * Messenger. The reply handler runs on the main looper and writes the error code and status that
 * getStatus and getErrorCode return. onCreate must come first, because doCheck reads the activity
 * it stores; with no connected server, every check fails at once with ERROR_NO_SERVER.
 */
package com.sonyericsson.zsystem.jni;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

/**
 * The licence check. onCreate binds the licence server, the Android service that answers
 * ACTION_CHECK_LICENSE; doCheck sends it a MSG_CHECK request with this package's name, the device
 * id and both keys, and its reply (arg1 the status, arg2 the error code) sets the status.
 */
public class ZJavaActivityService
{
    private static final String TAG = "ZJavaActivityService";

    public static final String ACTION_CHECK_LICENSE = "com.sonyericsson.zsystem.jni.CHECK_LICENSE";
    public static final int MSG_CHECK = 1;
    public static final String KEY_PACKAGE = "package";
    public static final String KEY_DEVICE_ID = "device_id";
    public static final String KEY_LICENSE_KEY = "license_key";
    public static final String KEY_PLUGIN_KEY = "plugin_key";

    public static final int STATUS_NONE = 0;
    public static final int STATUS_CHECKING = 1;
    public static final int STATUS_LICENSED = 2;
    public static final int STATUS_REFUSED = 3;
    public static final int STATUS_ERROR = 4;

    public static final int ERROR_NONE = 0;
    public static final int ERROR_NO_SERVER = 1;
    public static final int ERROR_NOT_LICENSED = 2;

    private String mLicenseKey;
    private String mPluginKey;
    private ZJavaActivity mActivity = null;
    private boolean mBound = false;
    private Messenger mServer = null;
    /**
     * Both are volatile because the reply handler writes them on the main thread while other
     * threads poll them. Every writer sets mErrorCode before mStatus, so a reader that sees a new
     * status also sees its error code.
     */
    private volatile int mStatus = STATUS_NONE;
    private volatile int mErrorCode = ERROR_NONE;

    private final Messenger mReplyTo = new Messenger(new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg)
        {
            Log.i(TAG, "reply status=" + msg.arg1 + " error=" + msg.arg2);
            mErrorCode = msg.arg2;
            mStatus = msg.arg1;
        }
    });

    private final ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Set on the main thread once binding completes; until then doCheck finds it null and
            // fails.
            mServer = new Messenger(service);
        }

        public void onServiceDisconnected(ComponentName name)
        {
            mServer = null;
        }
    };

    public ZJavaActivityService(String licenseKey, String pluginKey)
    {
        mLicenseKey = licenseKey;
        mPluginKey = pluginKey;
    }

    public void onCreate(ZJavaActivity activity)
    {
        mActivity = activity;
        // A service must be bound by an explicit Intent: find the server that answers the action.
        Intent intent = new Intent(ACTION_CHECK_LICENSE);
        // Null when no installed service answers the action; mBound then stays false and onDestroy
        // skips the unbind.
        ResolveInfo server = activity.getPackageManager().resolveService(intent, 0);
        if (server != null)
        {
            intent.setClassName(server.serviceInfo.packageName, server.serviceInfo.name);
            mBound = activity.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }
        Log.i(TAG, "bound=" + mBound);
    }

    public void onDestroy()
    {
        if (mBound)
            mActivity.unbindService(mConnection);
        mBound = false;
        mServer = null;
    }

    /**
     * Without a connected server the check ends at once in STATUS_ERROR with ERROR_NO_SERVER.
     */
    public void doCheck()
    {
        // Read once so that the null test and the send use the same Messenger, even if a
        // disconnect clears the field in between.
        Messenger server = mServer;
        if (server == null)
        {
            fail();
            return;
        }
        Bundle request = new Bundle();
        request.putString(KEY_PACKAGE, mActivity.getPackageName());
        // The device id sent is the string readSystemVars returns.
        request.putString(KEY_DEVICE_ID, mActivity.readSystemVars());
        request.putString(KEY_LICENSE_KEY, mLicenseKey);
        request.putString(KEY_PLUGIN_KEY, mPluginKey);
        Message msg = Message.obtain(null, MSG_CHECK);
        msg.setData(request);
        msg.replyTo = mReplyTo;
        mErrorCode = ERROR_NONE;
        // Set before sending, so a fast reply on the main thread cannot be overwritten by
        // STATUS_CHECKING afterwards.
        mStatus = STATUS_CHECKING;
        try
        {
            server.send(msg);
        }
        catch (Exception e)
        {
            Log.e(TAG, "Licence request failed: " + e);
            fail();
        }
    }

    private void fail()
    {
        mErrorCode = ERROR_NO_SERVER;
        mStatus = STATUS_ERROR;
    }

    public int getStatus()
    {
        return mStatus;
    }

    public int getErrorCode()
    {
        return mErrorCode;
    }
}
