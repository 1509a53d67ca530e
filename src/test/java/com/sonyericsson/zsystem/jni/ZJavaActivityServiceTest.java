/*
 * Runs ZActivity's licence check once against LicenseServerStandIn, registered as the service for
 * the check-licence action, and once with no server at all. After initLicense and an idle, the
 * status reads STATUS_NONE; doServiceCheck sets STATUS_CHECKING, and the next idle brings the
 * final status and error code. Destroying the activity unbinds the connection.
 */
package com.sonyericsson.zsystem.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The licence check, against the licence server's stand-in, which refuses. */
@RunWith(RobolectricTestRunner.class)
public class ZJavaActivityServiceTest
{
    @Test
    public void checkIsRefusedByTheLicenceServer() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        // The device id set here is sent to the server with the check, as its log line shows.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-7");
        ComponentName server = new ComponentName(app, LicenseServerStandIn.class);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(server);
        shadowOf(app.getPackageManager()).addIntentFilterForService(server,
                new IntentFilter(ZJavaActivityService.ACTION_CHECK_LICENSE));
        // Binding to the action with this component hands over the binder from the service's
        // onBind.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(ZJavaActivityService.ACTION_CHECK_LICENSE).setComponent(server), server,
                Robolectric.setupService(LicenseServerStandIn.class).onBind(null));
        ActivityController<ZActivity> controller = Robolectric.buildActivity(ZActivity.class).setup();
        ZActivity activity = controller.get();
        // Both read -1 before initLicense.
        assertEquals(-1, activity.getServiceStatus());
        assertEquals(-1, activity.getServiceErrorCode());

        assertEquals(0, activity.initLicense("licence-key", "plugin-key"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ZJavaActivityService.STATUS_NONE, activity.getServiceStatus());
        // doServiceCheck returns -1 and only marks the check as running; the answer arrives after
        // the next idle.
        assertEquals(-1, activity.doServiceCheck());
        assertEquals(ZJavaActivityService.STATUS_CHECKING, activity.getServiceStatus());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(ZJavaActivityService.STATUS_REFUSED, activity.getServiceStatus());
        assertEquals(ZJavaActivityService.ERROR_NOT_LICENSED, activity.getServiceErrorCode());
        // The request carries the package, the device id and both keys.
        assertEquals("check package=com.sonyericsson.zsystem.jni device=device-7 license=licence-key plugin=plugin-key",
                ShadowLog.getLogsForTag("LicenseServerStandIn").get(0).msg);

        controller.pause().stop().destroy();
        // Destroying the activity unbinds the one connection.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void checkWithoutAServerEndsInAnError()
    {
        ZActivity activity = Robolectric.buildActivity(ZActivity.class).setup().get();

        // With no registered service, the check ends in an error without any idle after
        // doServiceCheck, and the server never hears of it.
        activity.initLicense("licence-key", "plugin-key");
        shadowOf(Looper.getMainLooper()).idle();
        activity.doServiceCheck();

        assertEquals(ZJavaActivityService.STATUS_ERROR, activity.getServiceStatus());
        assertEquals(ZJavaActivityService.ERROR_NO_SERVER, activity.getServiceErrorCode());
        assertTrue(ShadowLog.getLogsForTag("LicenseServerStandIn").isEmpty());
    }
}
