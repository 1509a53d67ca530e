package com.sonyericsson.zsystem.jni;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

/**
 * Stand-in for the licence server, which can't be had here. A bound service that answers every
 * MSG_CHECK request with STATUS_REFUSED and ERROR_NOT_LICENSED: no key passes it. The tests bind
 * it to ZJavaActivityService.ACTION_CHECK_LICENSE through Robolectric's bind-service wiring.
 */
public class LicenseServerStandIn extends Service
{
    private static final String TAG = "LicenseServerStandIn";

    private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg)
        {
            Bundle request = msg.getData();
            Log.i(TAG, "check package=" + request.getString(ZJavaActivityService.KEY_PACKAGE)
                    + " device=" + request.getString(ZJavaActivityService.KEY_DEVICE_ID)
                    + " license=" + request.getString(ZJavaActivityService.KEY_LICENSE_KEY)
                    + " plugin=" + request.getString(ZJavaActivityService.KEY_PLUGIN_KEY));
            try
            {
                msg.replyTo.send(Message.obtain(null, ZJavaActivityService.MSG_CHECK,
                        ZJavaActivityService.STATUS_REFUSED, ZJavaActivityService.ERROR_NOT_LICENSED));
            }
            catch (Exception e)
            {
                Log.e(TAG, "reply failed: " + e);
            }
        }
    });

    public IBinder onBind(Intent intent)
    {
        return mMessenger.getBinder();
    }
}
