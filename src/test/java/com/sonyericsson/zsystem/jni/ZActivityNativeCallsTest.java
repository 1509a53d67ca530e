/*
 * Calls ZActivity methods as the native side would, and checks the effect on the window, on the
 * requested orientation and on the string getSystemString returns for each index. Window calls
 * from another thread go through fromNativeThread, which keeps the main looper turning until the
 * call returns. uiRuns counts the ZJavaActivity::OnUIRun() log lines to show how often work ran on
 * the UI thread. The string tests first fill in Android settings and a shadowed TelephonyManager,
 * then read the matching indexes.
 */
package com.sonyericsson.zsystem.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowTelephonyManager;

/** Window control and system properties, as the native side calls them. */
@RunWith(RobolectricTestRunner.class)
public class ZActivityNativeCallsTest
{
    private ZActivity activity;

    @Before
    public void start()
    {
        activity = Robolectric.buildActivity(ZActivity.class).setup().get();
    }

    /** Calls from a native thread while the UI thread's looper runs; returns once the call has. */
    private static void fromNativeThread(Runnable call) throws InterruptedException
    {
        Thread thread = new Thread(call);
        thread.start();
        // Robolectric's main looper runs only when idled, so the loop idles it between short
        // joins; a bare join would hang if the call waits for work it posted to the UI thread.
        while (thread.isAlive())
        {
            shadowOf(Looper.getMainLooper()).idle();
            thread.join(10);
        }
    }

    private static int uiRuns()
    {
        int runs = 0;
        // Counts only log lines with exactly this text under the ZJavaActivity tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ZJavaActivity"))
            if (item.msg.equals("ZJavaActivity::OnUIRun()"))
                runs++;
        return runs;
    }

    @Test
    public void windowControlIsAppliedOnTheUiThread() throws Exception
    {
        // Before the surface exists, the size goes to the view's holder.
        fromNativeThread(() -> activity.setWindowLayout(200, 100));
        NativeSide.createSurface(activity, PixelFormat.RGB_565, 320, 480);
        ShadowSurfaceView.FakeSurfaceHolder holder = (ShadowSurfaceView.FakeSurfaceHolder) NativeSide.contentView(activity).getHolder();

        activity.setWindowFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Set from another thread, the format reaches the window attributes, the format the
        // activity keeps and the format requested on the surface holder.
        fromNativeThread(() -> activity.setWindowFormat(PixelFormat.RGBA_8888));

        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(PixelFormat.RGBA_8888, activity.getWindowFormat());
        assertEquals(PixelFormat.RGBA_8888, activity.getWindow().getAttributes().format);
        assertEquals(PixelFormat.RGBA_8888, holder.getRequestedFormat());
        // Two UI runs so far; the next setWindowLayout raises the count to three, so that call ran
        // on the UI thread exactly once.
        assertEquals(2, uiRuns());

        fromNativeThread(() -> activity.setWindowLayout(200, 100));
        assertEquals(3, uiRuns());

        // The window's format is changed directly, and OnPerform then restores RGBA_8888, so
        // OnPerform reapplies the format the activity keeps rather than keeping the window's own.
        activity.getWindow().setFormat(PixelFormat.RGB_565);
        activity.OnPerform();
        assertEquals(PixelFormat.RGBA_8888, activity.getWindow().getAttributes().format);
    }

    @Test
    public void setOrientationTogglesLandscapeAndPortrait()
    {
        // The argument is 0 each time, yet each call flips between landscape and portrait,
        // starting with landscape.
        activity.setOrientation(0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        activity.setOrientation(0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        activity.setOrientation(0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void systemStringsDescribeTheOsAppAndDevice()
    {
        // The id set here comes back both from index 5 and from readSystemVars.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        DisplayMetrics dm = new DisplayMetrics();
        // The display metrics are read the same way, so index 23 can be compared with the width in
        // pixels.
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

        assertEquals("android", activity.getSystemString(1));
        assertEquals("" + Build.VERSION.SDK_INT, activity.getSystemString(3));
        assertEquals("com.sonyericsson.zsystem.jni", activity.getSystemString(4));
        assertEquals("a1b2c3", activity.getSystemString(5));
        assertEquals("a1b2c3", activity.readSystemVars());
        assertEquals("1", activity.getSystemString(6));
        assertEquals("1.0", activity.getSystemString(7));
        assertEquals(Build.BRAND, activity.getSystemString(11));
        assertEquals("" + dm.widthPixels, activity.getSystemString(23));
    }

    @Test
    public void telephonyStringsComeFromThePhone()
    {
        // Granted first, because Android guards reading the device id with READ_PHONE_STATE.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ShadowTelephonyManager tm = shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
        tm.setDeviceId("356938035643809");
        tm.setNetworkOperatorName("Operator");
        tm.setNetworkType(TelephonyManager.NETWORK_TYPE_HSDPA);

        // Index 12 gives the device id, 15 the operator name and 20 the network type as a
        // lowercase name.
        assertEquals("356938035643809", activity.getSystemString(12));
        assertEquals("Operator", activity.getSystemString(15));
        assertEquals("hsdpa", activity.getSystemString(20));
        // Index 16 names the phone type current at each read, so changing the type between reads
        // changes the answer, and a type with no name gives null.
        tm.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        assertEquals("gsm", activity.getSystemString(16));
        tm.setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        assertEquals("cdma", activity.getSystemString(16));
        tm.setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(activity.getSystemString(16));
        // Likewise, an unknown network type gives null for index 20.
        tm.setNetworkType(TelephonyManager.NETWORK_TYPE_UNKNOWN);
        assertNull(activity.getSystemString(20));
    }

    @Test
    public void unknownIndexAndUnnamedSdkLevelGiveNull()
    {
        // Indexes 0 and 26 have no string and give null.
        assertNull(activity.getSystemString(0));
        assertNull(activity.getSystemString(26));
        // The version table names SDK levels 3 to 9 only; the host runs 35.
        assertNull(activity.getSystemString(2));
    }
}
