/*
 * Builds ZActivity under Robolectric and checks, through the call strings NativeSide records, how
 * start-up, the lifecycle, saved state, the surface and layout changes reach the native side.
 * Start-up loads the library named in the manifest, initialises the native side and gets back an
 * instance handle that later calls carry. A library that is not installed makes the activity
 * finish without any native call. Pausing posts an ongoing notification with id 1 that resuming
 * removes, and recreating the activity hands the saved layout string to the new onCreate.
 */
package com.sonyericsson.zsystem.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.SurfaceView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** Start, lifecycle, saved state, running notification, surface and layout. */
@RunWith(RobolectricTestRunner.class)
public class ZActivityTest
{
    private static final String PACKAGE = "com.sonyericsson.zsystem.jni";

    @Test
    public void startLoadsTheLibraryAndInitialisesTheNativeSide()
    {
        // Only create() runs, so the checks cover start-up alone.
        ZActivity activity = Robolectric.buildActivity(ZActivity.class).create().get();

        assertFalse(activity.isFinishing());
        String init = NativeSide.last("JNI_InitializeActivity");
        // The data and media directories, the package as id and the presence of assets are passed,
        // and the handle follows "-> ".
        assertTrue(init, init.startsWith("JNI_InitializeActivity data=/data/data/" + PACKAGE
                + " media=/sdcard/Android/data/" + PACKAGE + " id=" + PACKAGE + " assets=yes -> "));
        // The handle is the text after "-> ", a marker 3 characters long.
        String instance = init.substring(init.indexOf("-> ") + 3);
        List<String> calls = NativeSide.calls();
        // A first start has no saved state, so len is 0 and the state is empty.
        int created = calls.indexOf("JNI_onCreate instance=" + instance + " len=0 state=");
        assertTrue(calls.toString(), created > calls.indexOf(init));
        // The listener and the start trigger follow onCreate directly, at the next two positions.
        assertEquals(created + 1, calls.indexOf("JNI_setTouchpadListener instance=" + instance + " listener=yes"));
        assertEquals(created + 2, calls.indexOf("JNI_TriggerStart instance=" + instance));
        assertTrue(NativeSide.contentView(activity) instanceof SurfaceView);
    }

    @Test
    public void startFinishesWhenTheManifestLibraryIsNotInstalled() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        PackageManager pm = context.getPackageManager();
        ActivityInfo info = pm.getActivityInfo(new ComponentName(context, ZActivity.class), PackageManager.GET_META_DATA);
        // The metadata is replaced before the activity is built, so onCreate sees the library name
        // "missing".
        info.metaData = new Bundle();
        info.metaData.putString("zsystem.activity.lib_name", "missing");
        shadowOf(pm).addOrUpdateActivity(info);

        ZActivity activity = Robolectric.buildActivity(ZActivity.class).create().get();

        assertTrue(activity.isFinishing());
        // Android throws SuperNotCalledException after an onCreate that leaves this false.
        assertTrue((Boolean) ReflectionHelpers.getField(activity, "mCalled"));
        // The activity finishes before any native call, so nothing at all is recorded.
        assertTrue(NativeSide.calls().isEmpty());
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ZJavaActivity"))
            logged |= item.msg.equals("Activity library(/data/data/" + PACKAGE + "/lib/libmissing.so) failed to load");
        assertTrue(logged);
    }

    @Test
    public void lifecycleReachesTheNativeSide()
    {
        ActivityController<ZActivity> controller = Robolectric.buildActivity(ZActivity.class).setup();
        ZActivity activity = controller.get();
        // A surface is created so that teardown also has a surface to destroy.
        NativeSide.createSurface(activity, PixelFormat.RGB_565, 320, 480);
        activity.onLowMemory();
        activity.onConfigurationChanged(new Configuration(activity.getResources().getConfiguration()));
        controller.windowFocusChanged(false).pause().stop().destroy();

        String i = NativeSide.instance();
        List<String> calls = NativeSide.calls();
        // Every call carries the instance handle; only the focus change adds an argument.
        List<String> expected = Arrays.asList("JNI_onStart" + i, "JNI_onResume" + i, "JNI_onLowMemory" + i,
                "JNI_onConfigurationChanged" + i, "JNI_onWindowFocusChanged" + i + " focus=0", "JNI_onPause" + i,
                "JNI_onStop" + i, "JNI_onSurfaceDestroyed" + i, "JNI_onDestroy" + i, "JNI_TerminateActivity" + i);
        int at = -1;
        // indexOf finds first occurrences, and each must come after the previous one, so every
        // call must be present and in this order.
        for (String call : expected)
        {
            int next = calls.indexOf(call);
            assertTrue(call + " after " + at + " in " + calls, next > at);
            at = next;
        }
        // Once destroyed, the handle is cleared and the native side hears no more.
        activity.onLowMemory();
        // The same list before and after shows that the late onLowMemory added nothing.
        assertEquals(calls, NativeSide.calls());
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Pausing posts the running notification, so an empty list shows that destroy removed it.
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void savedStateIsHandedBackToTheRecreatedActivity()
    {
        ActivityController<ZActivity> controller = Robolectric.buildActivity(ZActivity.class).setup();
        String layout = NativeSide.last("JNI_onLayoutChanged");
        assertNotNull(layout);
        // Keeps only the four numbers; x=0 y=0 w=320 h=480 would become 0,0,320,480.
        String size = layout.replaceAll(".* x=(\\d+) y=(\\d+) w=(\\d+) h=(\\d+)", "$1,$2,$3,$4");

        controller.recreate();

        // The saved state is "layout " followed by those numbers.
        assertEquals("layout " + size, NativeSide.last("JNI_onSaveInstanceState").replaceAll(".*state=", ""));
        String created = NativeSide.last("JNI_onCreate");
        // The new onCreate gets that state with its length: "layout 0,0,320,480" gives len=18.
        assertTrue(created, created.endsWith(" len=" + ("layout " + size).length() + " state=layout " + size));
    }

    @Test
    public void runningNotificationIsPostedOnPauseAndRemovedOnResume()
    {
        ActivityController<ZActivity> controller = Robolectric.buildActivity(ZActivity.class).setup();
        ZActivity activity = controller.get();
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // No notification while the activity runs in the foreground.
        assertNull(shadowOf(nm).getNotification(1));

        controller.pause();

        Notification notification = shadowOf(nm).getNotification(1);
        assertNotNull(notification);
        // Id 1, the app's "icon" drawable, a title, a text and the ongoing flag; tapping the
        // notification opens ZActivity again.
        assertEquals(activity.getResources().getIdentifier("icon", "drawable", PACKAGE), notification.icon);
        assertEquals("ZActivity", shadowOf(notification).getContentTitle().toString());
        assertEquals("Running. Tap to return.", shadowOf(notification).getContentText().toString());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        Intent back = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ZActivity.class.getName(), back.getComponent().getClassName());

        controller.resume();

        assertNull(shadowOf(nm).getNotification(1));
    }

    @Test
    public void surfaceAndLayoutReachTheNativeSide()
    {
        ZActivity activity = Robolectric.buildActivity(ZActivity.class).setup().get();
        String i = NativeSide.instance();

        // Creating the surface also turns on touchpad-as-pointer handling, and reports the format
        // (1 is the value of RGBA_8888) together with the size.
        NativeSide.createSurface(activity, PixelFormat.RGBA_8888, 320, 480);

        List<String> calls = NativeSide.calls();
        assertTrue(calls.contains("JNI_onSurfaceCreated" + i + " holder=yes"));
        assertTrue(calls.contains("JNI_processTouchpadAsPointer" + i + " parent=yes enable=1"));
        assertTrue(calls.contains("JNI_onSurfaceChanged" + i + " holder=yes format=1 w=320 h=480"));
        assertEquals(PixelFormat.RGBA_8888, activity.getWindowFormat());

        SurfaceView view = NativeSide.contentView(activity);
        // Left 0, top 10, right 200 and bottom 110 give w=200 and h=100.
        view.layout(0, 10, 200, 110);
        activity.onGlobalLayout();
        int reported = NativeSide.calls().size();
        // A second layout pass with nothing changed reports nothing, so only changes reach the
        // native side.
        activity.onGlobalLayout();

        assertEquals(reported, NativeSide.calls().size());
        // y is the view's position in the window, read through locationY, not the top passed to
        // layout.
        assertEquals("JNI_onLayoutChanged" + i + " x=0 y=" + locationY(view) + " w=200 h=100", NativeSide.last("JNI_onLayoutChanged"));

        activity.surfaceDestroyed(view.getHolder());
        assertEquals("JNI_onSurfaceDestroyed" + i, NativeSide.last("JNI_onSurfaceDestroyed"));
    }

    private static int locationY(SurfaceView view)
    {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return location[1];
    }
}
