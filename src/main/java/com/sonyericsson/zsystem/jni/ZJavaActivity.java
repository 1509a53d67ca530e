/*
 * Runs a native shared library inside an Android activity. The library name comes from manifest
 * meta-data, the native side returns an instance handle, and lifecycle, surface, layout, focus and
 * configuration callbacks are forwarded to native methods keyed by that handle. Touch and key
 * events go to the ZJavaActivityInput set through setActivityInput, and a lowest-free touch id is
 * kept per touch device for each down pointer. Public methods let the native side change the
 * window format or size on the UI thread while the caller waits, show a text-entry dialog whose
 * result comes back through the same input object, and read OS, device, phone and display
 * properties by integer index. mInstance stays 0 until native initialization succeeds and is reset
 * to 0 in onDestroy, and mDestroyed stops late callbacks from reaching native code.
 */
package com.sonyericsson.zsystem.jni;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.lang.reflect.Method;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ZJavaActivity extends Activity implements SurfaceHolder.Callback, ViewTreeObserver.OnGlobalLayoutListener,
        ZJavaActivityUITask.ZJavaActivityUITaskWorker, ZJavaActivityUIRunnable.ZJavaActivityUIRunner
{
    private static final String TAG = "ZJavaActivity";
    /**
     * Manifest meta-data key read in onCreate to pick the library name; when it is absent or null,
     * the default "java-activity" is kept.
     */
    private static final String META_DATA_JNI_LIB_NAME = "zsystem.activity.lib_name";
    /**
     * Bundle key for the opaque byte array from JNI_onSaveInstanceState; onCreate reads it back
     * and passes it to JNI_onCreate.
     */
    private static final String SAVED_STATE_KEY = "zsystem.activity.state";
    /**
     * Set at the start of onCreate so the anonymous runnable in showSIP can capture the activity
     * as mThat.
     */
    private ZJavaActivity mThis = null;
    private ZJavaActivityContentView mContentView = null;
    /**
     * Set in onDestroy before the surface teardown; surface, layout, focus, low-memory and
     * configuration callbacks check it before calling native code.
     */
    private boolean mDestroyed = false;
    /**
     * Native handle from JNI_InitializeActivity, passed as the first argument to every JNI_ call;
     * 0 means no native instance exists.
     */
    private int mInstance = 0;
    /**
     * Non-null from surfaceCreated or surfaceChanged until surfaceDestroyed; onDestroy uses it to
     * decide whether the native side still has to be told the surface is gone.
     */
    private SurfaceHolder mSurfaceHolder = null;
    /**
     * Index 0 receives ordinary touches and index 1 receives touchpad events; see
     * onTouchEventHasGetSource.
     */
    private static final int mNumberTouchDevices = 2;
    /**
     * Per device, maps an Android pointer id (0..255) to the touch id reported to mInput, or -1
     * while that pointer is not down.
     */
    private int[][] mTouchDown = new int[mNumberTouchDevices][256];
    /**
     * Per device, marks which touch ids are in use; getTouchID scans it for the lowest free one.
     */
    private boolean[][] mTouchID = new boolean[mNumberTouchDevices][256];
    /**
     * Reused buffer for getLocationInWindow so each layout pass does not allocate.
     */
    private final int[] mLocation = new int[2];
    /**
     * Last content bounds reported to native code; onGlobalLayout calls JNI_onLayoutChanged only
     * when one of these four differs, so a zero-size view at (0,0) is never reported.
     */
    private int mLastContentX = 0;
    private int mLastContentY = 0;
    private int mLastContentWidth = 0;
    private int mLastContentHeight = 0;
    /**
     * Written both by surfaceChanged (format chosen by the system) and setWindowFormat (format
     * requested natively); OnPerform and OnUIRun apply it when mChangeWindowFormat is set.
     */
    private int mWindowFormat = PixelFormat.RGB_565;
    private int mWindowWidth = 0;
    private int mWindowHeight = 0;
    /**
     * Neither flag is cleared anywhere in this class, so once set, every later OnPerform or
     * OnUIRun re-applies the stored format or fixed size.
     */
    private boolean mChangeWindowFormat = false;
    private boolean mChangeWindowLayout = false;
    private ZJavaActivityInput mInput = null;
    /**
     * Result of the reflection check in onCreate; onTouchEvent passes it on so getSource() is only
     * called when it exists.
     */
    private boolean mMotionEventHasGetSource = false;
    /**
     * Non-null exactly while a text-entry dialog built by showSIP is open; isSIPActive reports
     * that, and closeSIP/cancelSIP send a text result only when it was non-null.
     */
    private EditText mEditText = null;
    private AlertDialog mAlertDialog = null;
    /**
     * Stored copies of the showSIP arguments, read later by the posted UI runnable.
     */
    private int mSIPFlags = 0;
    private String mSIPText = "";
    /**
     * Bit flags in the showSIP flags argument; the dialog code tests only the NUMERIC, PASSWORD
     * and MULTI_LINE bits.
     */
    private static final int ZPTEXTINPUT_FLAG_NORMAL = 1;
    private static final int ZPTEXTINPUT_FLAG_NUMERIC = 2;
    private static final int ZPTEXTINPUT_FLAG_PASSWORD = 4;
    private static final int ZPTEXTINPUT_FLAG_MULTI_LINE = 8;
    
    //! Unique ID for the application running notification
    private static final int APP_RUNNING_NOTIFICATION_ID = 1;

    /*
     * For property retrieval
     */
    private static final int Z_SYSTEM_PROPERTY_OS_NAME = 1;
    /**
     * Index values understood by getSystemString; an index not listed in its switch returns null.
     */
    private static final int Z_SYSTEM_PROPERTY_OS_VERSION_NAME = 2;
    private static final int Z_SYSTEM_PROPERTY_OS_VERSION_NUMBER = 3;
    private static final int Z_SYSTEM_PROPERTY_APPLICATION_ID = 4;
    private static final int Z_SYSTEM_PROPERTY_DEVICE_ID = 5;
    private static final int Z_SYSTEM_PROPERTY_APPLICATION_VERSION = 6;
    private static final int Z_SYSTEM_PROPERTY_APPLICATION_VERSION_NAME = 7;
    private static final int Z_SYSTEM_PROPERTY_DEVICE_MANUFACTURE_NAME = 8;
    private static final int Z_SYSTEM_PROPERTY_DEVICE_MODEL_NAME = 9;
    private static final int Z_SYSTEM_PROPERTY_DEVICE_PRODUCT_NAME = 10;
    private static final int Z_SYSTEM_PROPERTY_DEVICE_BRANDING_NAME = 11;
    private static final int Z_SYSTEM_PROPERTY_PHONE_DEVICE_ID = 12;
    private static final int Z_SYSTEM_PROPERTY_PHONE_NETWORK_COUNTRY_CODE = 13;
    private static final int Z_SYSTEM_PROPERTY_PHONE_NETWORK_OPERATOR = 14;
    private static final int Z_SYSTEM_PROPERTY_PHONE_NETWORK_OPERATOR_NAME = 15;
    private static final int Z_SYSTEM_PROPERTY_PHONE_TYPE = 16;
    private static final int Z_SYSTEM_PROPERTY_PHONE_SIM_COUNTRY_CODE = 17;
    private static final int Z_SYSTEM_PROPERTY_PHONE_SIM_OPERATOR = 18;
    private static final int Z_SYSTEM_PROPERTY_PHONE_SIM_OPERATOR_NAME = 19;
    private static final int Z_SYSTEM_PROPERTY_PHONE_NETWORK_TYPE = 20;
    private static final int Z_SYSTEM_PROPERTY_DISPLAY_DPI_X = 21;
    private static final int Z_SYSTEM_PROPERTY_DISPLAY_DPI_Y = 22;
    private static final int Z_SYSTEM_PROPERTY_DISPLAY_WIDTH_PIXELS = 23;
    private static final int Z_SYSTEM_PROPERTY_DISPLAY_HEIGHT_PIXELS = 24;
    private static final int Z_SYSTEM_PROPERTY_DISPLAY_DENSITY = 25;

    // Methods that must be implemented by the native side of the Activity
    private native int JNI_InitializeActivity( String dataDirName,
            String mediaDirName, String applicationId, AssetManager mgr );

    /**
     * Invoked by StartNativeEntry at the end of a successful onCreate, unless a subclass's
     * ShouldStartNativeEntry returns false.
     */
    private native void JNI_TriggerStart(int instance);
    private native void JNI_onConfigurationChanged(int instance);
    /**
     * data is null and datalen 0 when there is no saved Bundle or it lacks SAVED_STATE_KEY.
     */
    private native void JNI_onCreate(int instance, byte[] data, int datalen);
    private native void JNI_onDestroy(int instance);
    private native void JNI_onLayoutChanged(int instance, int x, int y, int width, int height);
    private native void JNI_onLowMemory(int instance);
    private native void JNI_onPause(int instance);
    private native void JNI_onResume(int instance);
    /**
     * The holder and the format and size are forwarded as received from SurfaceHolder.Callback.
     */
    private native void JNI_onSurfaceChanged(int instance, SurfaceHolder holder, int format, int width, int height);
    private native void JNI_onSurfaceCreated(int instance, SurfaceHolder holder);
    private native void JNI_onSurfaceDestroyed(int instance);
    private native void JNI_onSurfaceRedrawNeeded(int instance, SurfaceHolder holder);
    private native void JNI_onWindowFocusChanged(int instance, boolean hasFocus);
    private native void JNI_onStart(int instance);
    private native void JNI_onStop(int instance);
    /**
     * A null result stores nothing, so the next onCreate passes null and 0.
     */
    private native byte[] JNI_onSaveInstanceState(int instance);
    /**
     * Receives the parent of the decor view's root view; a false result is only logged by
     * setProcessTouchpadAsPointer.
     */
    private native boolean JNI_processTouchpadAsPointer(int instance, ViewParent viewparent, boolean enable);
    /**
     * Registered in onCreate with mTouchpadListener, after super.onCreate.
     */
    private native boolean JNI_setTouchpadListener(int instance, View.OnTouchListener listener);

    /**
     * Called in onDestroy only after JNI_onDestroy and only while mInstance is non-zero.
     */
    private native void JNI_TerminateActivity(int instance);

    /**
     * Created with the activity itself; its onTouch feeds events back into
     * onTouchEventHasGetSource.
     */
    ZJavaTouchpadListener mTouchpadListener = new ZJavaTouchpadListener(this);

    /**
     * SurfaceView used as the whole content view; CreateContentView sets mActivity and adds the
     * activity as the holder callback and the global-layout listener.
     */
    static class ZJavaActivityContentView extends SurfaceView
    {
        public ZJavaActivityContentView(Context context)
        {
            super(context);
        }

        public ZJavaActivityContentView(Context context, AttributeSet attrs)
        {
            super(context, attrs);
        }

        ZJavaActivity mActivity;
    }

    /**
     * Forwards every touch it receives with hasGetSource forced to true, so a touchpad source
     * lands on touch device 1, and returns true so the event counts as consumed even when mInput
     * is null.
     */
    static class ZJavaTouchpadListener implements View.OnTouchListener {
        public ZJavaTouchpadListener(ZJavaActivity activity) {
            mActivity = activity;
        }
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            mActivity.onTouchEventHasGetSource(event, true);
            return true;
        }
        ZJavaActivity mActivity;
    }

    /**
     * Order matters here. The library must load before any JNI_ call. JNI_InitializeActivity must
     * return a non-zero handle before JNI_onCreate. super.onCreate runs only after the native
     * onCreate. Any failure along the way calls super.onCreate and finish() and returns early.
     */
    protected void onCreate(Bundle savedData)
    {
        // Default library name, replaced only when the activity's meta-data holds a non-null
        // string under META_DATA_JNI_LIB_NAME.
        Log.i(TAG, "onCreate");
        String libName = "java-activity";
        mThis = this;
        try
        {
            // Any exception here, such as the component not being found, ends onCreate early with
            // super.onCreate and finish().
            ActivityInfo actInfo = getPackageManager().getActivityInfo(
                    getIntent().getComponent(), PackageManager.GET_META_DATA);
            if ((actInfo.metaData != null)
                    && (actInfo.metaData.getString(META_DATA_JNI_LIB_NAME) != null))
                libName = actInfo.metaData.getString(META_DATA_JNI_LIB_NAME);
        }
        catch (Exception e)
        {
            Log.e(TAG, "No activity library name in manifest: "+e.getMessage());
            super.onCreate(savedData);
            finish();
            return;
        }
        // Absolute path built from the package name, so for package p and the default name the
        // library is /data/data/p/lib/libjava-activity.so; System.load needs a full path.
        String libPath = "/data/data/" + getPackageName()+"/lib/lib"+libName+".so";
        Log.d(TAG,"library="+libPath);
        if (LoadLibrary(libPath)){
            // Every pointer slot starts as not down (-1) and every touch id as free before any
            // touch event can arrive.
            for (int i=0;i<mNumberTouchDevices;i++)
                for (int j=0;j<256;j++){
                    mTouchDown[i][j] = -1;
                    mTouchID[i][j] = false;
                }
            // Keeps the display awake while this window is visible; the content view does the same
            // in CreateContentView.
            getWindow().getDecorView().setKeepScreenOn(true);
            // Attaching the view here lets its surface and layout callbacks arrive after onCreate,
            // when mInstance is already set.
            CreateContentView();
            // Check whether MotionEvent.getSource() is available on this build
            Method[] methods = android.view.MotionEvent.class.getMethods();
            // Scans the public methods by name; finding getSource sets mMotionEventHasGetSource,
            // which onTouchEvent passes on.
            for (int i=0;i<methods.length;i++)
                if ("getSource".equals(methods[i].getName()))
                {
                    mMotionEventHasGetSource = true;
                    break;
                }
            if(mMotionEventHasGetSource)
                Log.i(TAG, "MotionEvent has getSource()!");
            else
                Log.i(TAG, "MotionEvent does NOT have getSource()!");
            // These fields are only logged; nothing below depends on them.
            ApplicationInfo appInfo = getApplicationContext().getApplicationInfo();
            if(appInfo != null)
            {
                if(appInfo.sourceDir != null)
                {
                    Log.d(TAG, "sourceDir=" + appInfo.sourceDir);
                }
                if(appInfo.publicSourceDir != null)
                {
                    Log.d(TAG, "publicSourceDir=" + appInfo.publicSourceDir);
                }
                if(appInfo.processName != null)
                {
                    Log.d(TAG, "processName=" + appInfo.processName);
                }
                if(appInfo.dataDir != null)
                {
                    Log.d(TAG, "dataDir=" + appInfo.dataDir);
                }

            }
            Log.d(TAG, "PackageName=" + getPackageName());
            
            // Arguments are the private data directory, a per-package directory on external
            // storage, the package name as application id, and the asset manager for reading
            // packaged assets.
            mInstance = JNI_InitializeActivity( "/data/data/" + getPackageName(), 
                    "/sdcard/Android/data/" + getPackageName(), getPackageName(), getAssets() );

            if (mInstance==0){
                Log.e(TAG, "JNI_InitializeActivity returned 0, exit");
                super.onCreate(savedData);
                finish();
                return;
            }
            // With no saved state the native side gets null and length 0; otherwise it gets the
            // bytes stored by onSaveInstanceState.
            byte[] ba = null;
            int len = 0;
            if (savedData != null)
            {
                ba = savedData.getByteArray(SAVED_STATE_KEY);
                if(ba != null)
                {
                    len = ba.length;
                }
            }
            
            // mService is assigned only by initLicense, so this runs only if that was called
            // before this point.
            if (mService != null)
            {
                mService.onCreate(this);
            }
            
            // The native side gets its own onCreate before the framework's, as the ordering note
            // above requires.
            JNI_onCreate(mInstance, ba , len);

            super.onCreate(savedData);
            
            // The return value is not checked; touchpad events reach onTouchEventHasGetSource only
            // if the native side installs the listener.
            JNI_setTouchpadListener(mInstance,mTouchpadListener);

            // Subclasses can override ShouldStartNativeEntry to delay JNI_TriggerStart and call
            // StartNativeEntry themselves.
            if (ShouldStartNativeEntry())
                StartNativeEntry();
        }
        else
        {
            // A failed load leaves mInstance at 0, so onDestroy skips the native teardown.
            Log.e(TAG, "Activity library(" + libPath + ") failed to load");
            super.onCreate(savedData);
            finish();
        }
    }

    // Creates the content view
    public void CreateContentView()
    {
        // The holder callback is added before setContentView so surfaceCreated is not missed, and
        // requestFocus lets key events reach this window's content.
        Log.i(TAG, "CreateContentView()");
        mContentView = new ZJavaActivityContentView(this);
        mContentView.getHolder().addCallback(this);
        mContentView.mActivity = this;
        setContentView(mContentView);
        mContentView.requestFocus();
        mContentView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        mContentView.setKeepScreenOn(true);
    }
    
    // Sets the processTouchpadAsPointer 
    private void setProcessTouchpadAsPointer(boolean status)
    {
        // Walks decor view, root view, then the root view's parent and hands that parent to the
        // native side; a missing link or any exception is only logged. surfaceCreated calls this
        // with true each time a surface appears.
        try
        {
            View rootView = getWindow().getDecorView().getRootView();
            if(rootView != null)
            {
                ViewParent viewRoot = rootView.getParent();
                if(viewRoot != null)
                {
                    if(JNI_processTouchpadAsPointer(mInstance, viewRoot, status) == false)
                    {
                        Log.i(TAG,"JNI_processTouchpadAsPointer() returned false");
                    }
                }
                else
                {
                    Log.i(TAG,"Unable to get ViewRoot");
                }
            }
            else
            {
                Log.i(TAG,"Unable to get root View");
            }
        }
        catch(Exception e)
        {
            Log.e(TAG,"Unable to set processTouchpadAsPointer: " + e.toString());
        }
    }

    /**
     * Posts an ongoing notification while the activity is paused; onResume and onDestroy remove it
     * with the same APP_RUNNING_NOTIFICATION_ID, and posting again under that id replaces the
     * earlier one.
     */
    private void RegisterRunningNotification()
    {
        // Retrieve Resources & Other Data from context
        int iconid = getResources().getIdentifier(getPackageName() + ":drawable/icon", null, null);
        // Resources are looked up by name in the app's own package; getIdentifier returns 0 for a
        // name that does not exist, so the package must define drawable/icon, string/app_name and
        // string/app_desc.
        int titleid = getResources().getIdentifier(getPackageName() + ":string/app_name", null, null);
        int descid = getResources().getIdentifier(getPackageName() + ":string/app_desc", null, null);

        Log.d(TAG, "ICON ID="+iconid+" TITLE ID="+titleid+ " DESC ID="+descid);

        NotificationManager notificationmanager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // No ticker text and a time of 0 are passed; the title, text and tap action are filled in
        // by setLatestEventInfo below.
        Notification notification = new Notification(iconid, null, 0);
        // Ongoing and no-clear keep the entry in the notification list rather than letting the
        // user swipe it away.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        notification.flags |= Notification.FLAG_NO_CLEAR;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        Intent notificationintent = new Intent(this, ZActivity.class);

        // SINGLE_TOP with CLEAR_TOP makes a tap reuse an existing instance at the top of the task
        // instead of stacking a new one.
        notificationintent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        PendingIntent pendingintent = PendingIntent.getActivity(
                ZJavaActivity.this, 0, notificationintent, 0);
        notification.setLatestEventInfo(ZJavaActivity.this, this.getResources().getString(titleid), this.getResources().getString(descid), pendingintent);

        notificationmanager.notify(APP_RUNNING_NOTIFICATION_ID, notification);
    }

    private void UnregisterRunningNotification()
    {
        // Cancelling an id with nothing posted has no effect, so this is called on every resume
        // and on destroy without checking.
        NotificationManager notificationmanager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationmanager.cancel(APP_RUNNING_NOTIFICATION_ID);
    }

    /**
     * UnsatisfiedLinkError is an Error, not an Exception, so it needs its own catch to turn a
     * missing or unlinkable library into a false result that makes onCreate finish the activity.
     */
    protected boolean LoadLibrary(String libPath)
    {
        try
        {
            System.load(libPath);
            return true;
        }
        catch (Exception e)
        {
            Log.e(TAG, "Failed to load activity library: " + e);
            return false;
        }
        catch (UnsatisfiedLinkError e)
        {
            Log.e(TAG, "Failed to load activity library: " + e);
            return false;
        }
    }

    protected boolean ShouldStartNativeEntry()
    {
        // Default lets onCreate start the native entry at once; override to return false for a
        // deferred start.
        return true;
    }

    protected void StartNativeEntry()
    {
        JNI_TriggerStart(mInstance);
    }

    /**
     * mDestroyed is set before surface teardown, so later surface, layout and configuration
     * callbacks skip their native calls. With a handle, the native onDestroy runs before
     * terminate; the handle is then cleared to 0. A start that failed has no handle to end.
     */
    protected void onDestroy()
    {
        // Removes the notification posted by onPause, in case the activity is destroyed without
        // resuming first.
        UnregisterRunningNotification();
                
        if (mService != null)
        {
            mService.onDestroy();
        }
        
        mDestroyed = true;
        if(mSurfaceHolder != null)
        {
            // Tells native code the surface is gone only if surfaceDestroyed has not done so
            // already, since that callback clears mSurfaceHolder first.
            JNI_onSurfaceDestroyed(mInstance);
            mSurfaceHolder = null;
        }

        super.onDestroy();
        if (mInstance != 0)
        {
            JNI_onDestroy(mInstance);
            JNI_TerminateActivity(mInstance);
        }
        mInstance = 0;
    }

    protected void onPause()
    {
        // The notification marks the app as running while it is in the background; onResume
        // removes it again.
        RegisterRunningNotification();
    
        super.onPause();
        JNI_onPause(mInstance);
    }

    protected void onResume()
    {
        UnregisterRunningNotification();
    
        super.onResume();
        JNI_onResume(mInstance);
    }

    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // The native side decides what to save; the bytes come back in onCreate under
        // SAVED_STATE_KEY.
        byte[] ba = JNI_onSaveInstanceState(mInstance);
        if(ba != null)
            savedInstanceState.putByteArray(SAVED_STATE_KEY, ba);
    }

    protected void onStart()
    {
        super.onStart();
        JNI_onStart(mInstance);
    }

    protected void onStop()
    {
        super.onStop();
        JNI_onStop(mInstance);
    }

    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Skipped after onDestroy has begun, when the native instance may already be terminated.
        if (!mDestroyed)
            JNI_onConfigurationChanged(mInstance);
    }

    public void onLowMemory()
    {
        super.onLowMemory();
        if (!mDestroyed)
            JNI_onLowMemory(mInstance);
    }

    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        if (!mDestroyed)
            JNI_onWindowFocusChanged(mInstance, hasFocus);
    }

    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // Plain pass-through; keys then arrive in onKeyDown and onKeyUp below, which go to mInput.
        return super.dispatchKeyEvent(event);
    }
    
    public boolean onTouchEvent(MotionEvent event)
    {
        // On builds without getSource() every touch goes to device 0.
        return onTouchEventHasGetSource(event,mMotionEventHasGetSource);
    }

    /**
     * Finds the pointer whose state changed, maps its Android pointer id to a small touch id per
     * device and reports down, move, up or cancel to mInput. Touch ids are reused from the lowest
     * free value: first finger 0, second 1; if finger 0 lifts, the next down gets 0 again. With no
     * mInput nothing is tracked and false is returned so the event counts as unhandled.
     */
    public boolean onTouchEventHasGetSource(MotionEvent event, boolean  hasGetSource)
    {
        boolean result = false;
        int action = event.getAction();
        int actionCode = action & MotionEvent.ACTION_MASK;
        int pointerIndex = -1;
        int pointerID = -1;
        if ((actionCode==MotionEvent.ACTION_POINTER_DOWN) || (actionCode==MotionEvent.ACTION_POINTER_UP))
        {
            // For a secondary pointer going down or up, the action value also holds the index of
            // that pointer; e.g. a second finger landing yields ACTION_POINTER_DOWN with index 1,
            // and getPointerId(1) gives its id.
            pointerIndex = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
            pointerID = event.getPointerId(pointerIndex);
        }
        else
        {
            pointerIndex = 0;
            // Plain down, up, move and cancel refer to the first pointer; move and cancel still
            // walk every pointer below.
            pointerID = event.getPointerId(0);
        }
        int touchDevice = 0;
        if (hasGetSource){
            // Only the touchpad source is routed to touch device 1. Every other source, and every
            // event when getSource() is unavailable, uses device 0.
            if (event.getSource() == InputDevice.SOURCE_TOUCHPAD)
                touchDevice = 1;
        }

        if (mInput != null)
        {
            result = true;
            switch (actionCode)
            {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:

                    // The lowest free touch id is claimed and marked used before being reported,
                    // so a concurrent second pointer cannot get the same id.
                    mTouchDown[touchDevice][pointerID] = getTouchID(touchDevice);
                    mTouchID[touchDevice][mTouchDown[touchDevice][pointerID]] = true;
                    mInput.onTouchDown(touchDevice, mTouchDown[touchDevice][pointerID],
                            (int) event.getX(pointerIndex),
                            (int) event.getY(pointerIndex),
                            event.getSize(pointerIndex));
                    break;

                case MotionEvent.ACTION_MOVE:
                    // Every pointer in the event is reported; pointers with no recorded down (-1),
                    // e.g. one that went down while mInput was null, are skipped.
                    for (int i = 0; i < event.getPointerCount(); i++)
                    {
                        int id = event.getPointerId(i);
                        if (mTouchDown[touchDevice][id] != -1){
                            mInput.onTouchMove(touchDevice, mTouchDown[touchDevice][id],
                                    (int) event.getX(i),
                                    (int) event.getY(i),
                                    event.getSize(i));
                        }
                    }
                    break;

                case MotionEvent.ACTION_CANCEL: //This code does almost the same thing as ACTION_UP except that we use z input device cancel event type.
                    // Cancel releases every tracked pointer and reports each with 1 as the last
                    // argument, where a normal release passes 0.
                    for (int i = 0; i < event.getPointerCount(); i++)
                    {
                        int id = event.getPointerId(i);
                        int touchId = mTouchDown[touchDevice][id];
                        if (touchId != -1){
                            mTouchID[touchDevice][mTouchDown[touchDevice][id]] = false;
                            mTouchDown[touchDevice][id] = -1;
                            mInput.onTouchUp(touchDevice, touchId,
                                    (int) event.getX(i),
                                    (int) event.getY(i),
                                    event.getSize(i),
                                    1);
                        }
                    }
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    {
                        // Only the pointer that changed is released; if its down was never
                        // recorded, nothing is sent and no touch id is freed.
                        int touchId = mTouchDown[touchDevice][pointerID];
                        if (touchId != -1){
                            mTouchID[touchDevice][mTouchDown[touchDevice][pointerID]] = false;
                            mTouchDown[touchDevice][pointerID] = -1;
                            mInput.onTouchUp(touchDevice, touchId,
                                    (int) event.getX(pointerIndex),
                                    (int) event.getY(pointerIndex),
                                    event.getSize(pointerIndex),
                                    0);
                        }
                    }
                    break;

                default:
                    break;
            }
        }

        return result;
    }

    public boolean onTrackballEvent(MotionEvent event)
    {
        return super.onTrackballEvent(event);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (mInput != null)
        {
            // Forwards key code, hardware scan code and 1 or 0 for Alt held; without mInput, false
            // leaves the key unhandled.
            return mInput.onButtonDown(keyCode, event.getScanCode(), (event.isAltPressed() ? 1 : 0));
        }

        return false;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        if (mInput != null)
        {
            // The third argument is 1 when the framework marked the key press as canceled, e.g. a
            // long press taken over by the system.
            return mInput.onButtonUp(keyCode, event.getScanCode(), (event.isCanceled() ? 1 : 0), (event.isAltPressed() ? 1 : 0));
        }

        return false;
    }

    /**
     * Overriding without calling super keeps Back from finishing the activity through this path.
     */
    public void onBackPressed()
    {
        Log.d(TAG, "Back button pressed");
        // Suppress Back handling - can be overridden in subclasses
    }

    public void onGlobalLayout()
    {
        Log.i(TAG, "onGlobalLayout()");
        if (!mDestroyed){
            // When we get a layout change, check if the location of the content view
            // we run on has changed. If so, notify the native side.
            mContentView.getLocationInWindow(mLocation);
            // For example, the view moving from (0,0) to (0,50) with an unchanged size sends one
            // JNI_onLayoutChanged with the new values; later layouts with the same bounds send
            // nothing.
            int w = mContentView.getWidth();
            int h = mContentView.getHeight();
            if ((mLocation[0] != mLastContentX)
                    || (mLocation[1] != mLastContentY)
                    || (w != mLastContentWidth)
                    || (h != mLastContentHeight))
            {
                mLastContentX = mLocation[0];
                mLastContentY = mLocation[1];
                mLastContentWidth = w;
                mLastContentHeight = h;
                JNI_onLayoutChanged(mInstance, mLastContentX, mLastContentY, mLastContentWidth, mLastContentHeight);
            }
        }
    }

    // SurfaceHolder.Callback
    public void surfaceCreated(SurfaceHolder holder)
    {
        // The holder is stored even after destruction began, and touchpad-as-pointer mode is
        // turned on for each new surface.
        Log.i(TAG, "surfaceCreated() : " + holder.toString());
        mSurfaceHolder = holder;
        if (!mDestroyed)
            JNI_onSurfaceCreated(mInstance, mSurfaceHolder);
        setProcessTouchpadAsPointer(true);
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        Log.i(TAG, "surfaceChanged() : " + holder.toString());
        // Storing the system's format and size here makes getWindowFormat report it and gives
        // OnPerform/OnUIRun these values if a change flag is already set.
        mWindowFormat = format;
        mWindowWidth = width;
        mWindowHeight = height;
        mSurfaceHolder = holder;
        if (!mDestroyed)
            JNI_onSurfaceChanged(mInstance, mSurfaceHolder, format, width, height);
    }

    public void surfaceDestroyed(SurfaceHolder holder)
    {
        Log.i(TAG, "surfaceDestroyed()");
        // Cleared before the native call so onDestroy does not report the same surface loss a
        // second time.
        mSurfaceHolder = null;
        if (!mDestroyed)
            JNI_onSurfaceDestroyed(mInstance);
    }

    /**
     * Linear scan for the first unused touch id on this device; with ids 0 and 1 in use and 2 free
     * it returns 2.
     */
    private int getTouchID(int touchDevice){
        int id = 0;
        while(mTouchID[touchDevice][id]){ 
            id++; 
        }
        return id;
    }

    // ZJavaActivityUITaskWorker
    @Override
    public void OnPerform()
    {
        // Applies a pending format to both the window and the surface holder, and a pending size
        // as a fixed surface size, then invalidates the view to redraw; OnUIRun below does the
        // same work.
        Log.i(TAG, "ZJavaActivity::OnPerform()");
        if (mChangeWindowFormat)
        {
            getWindow().setFormat(mWindowFormat);
            mContentView.getHolder().setFormat(mWindowFormat);
        }
        if (mChangeWindowLayout)
        {
            mContentView.getHolder().setFixedSize(mWindowWidth,mWindowHeight);
        }
        mContentView.invalidate();
    }

    @Override
    public void OnUIRun()
    {
        // setWindowFormat and setWindowLayout post a ZJavaActivityUIRunnable built with this
        // activity and their own lock and condition, then wait on that condition.
        Log.i(TAG, "ZJavaActivity::OnUIRun()");
        if (mChangeWindowFormat) 
        {
            getWindow().setFormat(mWindowFormat);
            mContentView.getHolder().setFormat(mWindowFormat);
        }
        if (mChangeWindowLayout)
        {
            mContentView.getHolder().setFixedSize(mWindowWidth,mWindowHeight);
        }
        mContentView.invalidate();
    }

    // Methods exposed to the native side
    public void setWindowFlags(int flags, int mask)
    {
        // Only the bits set in mask are changed, each taking its value from flags.
        getWindow().setFlags(flags,mask);
    }

    public void setWindowFormat(int format) 
    {
        Log.i(TAG, "ZJavaActivity::setWindowFormat()");
        // The stored value is applied on the UI thread by the posted runnable, not here.
        mWindowFormat = format;
        mChangeWindowFormat = true;
        Lock my_lock = new ReentrantLock();
        Condition my_condition = my_lock.newCondition();
        // The lock is taken before posting; a Condition can only be signalled by a thread holding
        // its lock, so no signal can slip in before await releases it. Any exception, including
        // interruption, is logged and the lock is always released in finally.
        my_lock.lock();
        try {
            runOnUiThread(new ZJavaActivityUIRunnable(this,my_lock,my_condition));
            my_condition.await();
        } catch (Exception e) {
            Log.i(TAG, "ZJavaActivity::setWindowFormat() : " + e.toString());
        } finally {
            my_lock.unlock();
        }
        
    }

    public int getWindowFormat()
    {
        // Returns whichever was set last: the format from setWindowFormat or the one from
        // surfaceChanged.
        return mWindowFormat;
    }
    
    /**
     * Created only by initLicense; until then the status and error-code getters return -1.
     */
    private ZJavaActivityService mService = null;
    
    public int initLicense(String licenseKey, String pluginKey)
    {
        // A new service replaces any earlier one; this method returns 0 in every case.
        mService = new ZJavaActivityService(licenseKey, pluginKey);
        mService.onCreate(this);
        return 0;
    }
    
    public int getServiceStatus()
    {
        return mService != null ? mService.getStatus() : -1;
    }
    
    public int getServiceErrorCode()
    {
        return mService != null ? mService.getErrorCode() : -1;
    }
    
    /**
     * Returns -1 whether or not a service exists; the outcome of doCheck is read through
     * getServiceStatus and getServiceErrorCode.
     */
    public int doServiceCheck()
    {
        if (mService != null)
        {
            mService.doCheck();
        }
        
        return -1;
    }    
    
    public String readSystemVars()
    {
        // Same value as getSystemString(Z_SYSTEM_PROPERTY_DEVICE_ID).
        return Settings.Secure.getString(getContentResolver(), 
                Settings.Secure.ANDROID_ID);
    }

    public void setWindowLayout(int width, int height) 
    {
        Log.i(TAG, "ZJavaActivity::setWindowLayout()");
        // The posted runnable passes these to setFixedSize, and the same lock and condition
        // handshake as setWindowFormat makes the caller wait.
        mWindowWidth = width;
        mWindowHeight = height;
        mChangeWindowLayout = true;
        Lock my_lock = new ReentrantLock();
        Condition my_condition = my_lock.newCondition();
        my_lock.lock();
        try {
            runOnUiThread(new ZJavaActivityUIRunnable(this,my_lock,my_condition));
            my_condition.await();
        } catch (Exception e) {
            Log.i(TAG, "ZJavaActivity::setWindowLayout() : " + e.toString());
        } finally {
            my_lock.unlock();
        }
    }

    public void setOrientation(int orientation)
    {
        // Toggles the requested orientation: landscape becomes portrait, and any other value,
        // including unspecified, becomes landscape.
        if (getRequestedOrientation()==ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }
    
    public boolean showSIP(int flags, String defaultText)
    {
        // The flags and default text are stored in fields because the dialog is built later, on
        // the UI thread.
        mSIPFlags = flags;
        mSIPText = defaultText;

        // A prior edit field is dropped without sending a text result and a prior dialog is
        // dismissed, so at most one input dialog is open.
        if (mEditText!=null)
            mEditText = null;
        if (mAlertDialog!=null) 
        {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }
        // Returns true as soon as the work is posted; until the runnable has run, mEditText is
        // still null and isSIPActive reports false.
        runOnUiThread(new Runnable() {
            public ZJavaActivity mThat = mThis;
            public void run(){
                AlertDialog.Builder builder = new AlertDialog.Builder(mThat);
                mEditText = new EditText(mThat) {
                    // Editor-action and Back key-downs are swallowed so the matching key-up alone
                    // decides the outcome.
                    public boolean onKeyDown(int keyCode, KeyEvent event){
                        Log.i (TAG,"KeyCode="+keyCode+ " EventCode="+event.getKeyCode());
                        if ((event.getFlags() & KeyEvent.FLAG_EDITOR_ACTION) != 0)
                            return true;
                        if (keyCode==KeyEvent.KEYCODE_BACK)
                            return true;
                        return super.onKeyDown(keyCode, event);
                    }
                    public boolean onKeyUp(int keyCode, KeyEvent event){
                        Log.i (TAG,"KeyCode="+keyCode+ " EventCode="+event.getKeyCode());
                        // An editor action such as Done on the soft keyboard completes input
                        // through closeSIP (result code 1); Back discards it through cancelSIP
                        // (result code 2).
                        if ((event.getFlags() & KeyEvent.FLAG_EDITOR_ACTION) != 0){
                            mThat.closeSIP();
                            return true;
                        }
                        if (keyCode==KeyEvent.KEYCODE_BACK){
                            mThat.cancelSIP();
                            return true;
                        }
                        return super.onKeyUp(keyCode, event);
                    }
                };
                // Without the NUMERIC bit the edit field keeps its default text input type.
                if ((mSIPFlags & ZPTEXTINPUT_FLAG_NUMERIC)!=0)
                    mEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
                if ((mSIPFlags & ZPTEXTINPUT_FLAG_MULTI_LINE)!=0) 
                    mEditText.setSingleLine(false);
                else 
                    mEditText.setSingleLine(true);
                // The default text is shown as a hint, not as content, so closeSIP returns only
                // what the user typed.
                mEditText.setHint(mSIPText);
                builder.setView(mEditText);
                mAlertDialog = builder.create();
                if ((mSIPFlags & ZPTEXTINPUT_FLAG_PASSWORD)!=0)
                {
                    Log.i (TAG,"Password flag set, obscuring textinput");
                    mEditText.setTransformationMethod(new PasswordTransformationMethod());
                }
                // Hides the soft keyboard however the dialog closes, including being dismissed
                // from outside closeSIP and cancelSIP.
                mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        Log.i (TAG,"onDismiss");
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                    }
                  });
                // The dialog must be shown before the edit field can take focus and before the
                // keyboard is forced open for the window.
                mAlertDialog.show();
                mEditText.requestFocus();
                mEditText.requestFocusFromTouch();
                InputMethodManager mgr = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                mgr.showSoftInput(mThat.getWindow().getDecorView(), InputMethodManager.SHOW_FORCED);
            }});
        return true;
    }
    
    public boolean closeSIP()
    {
        Log.i (TAG,"closeSIP()");
        // The keyboard is hidden with the edit field's window token before the reference is
        // dropped.
        InputMethodManager mgr = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        if (mEditText!=null)
            mgr.hideSoftInputFromWindow(mEditText.getWindowToken(),0);
        boolean remove_edit = false;
        String res = "";
        if (mEditText!=null) 
        {
            // The text is read before the field reference is cleared; code 1 reports completed
            // input.
            res = mEditText.getText().toString();
            remove_edit = true;
            mEditText = null;
        }
        if (mAlertDialog!=null) 
        {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }
        // Sending only when an edit field existed means a second close, or a close with no dialog
        // open, reports nothing.
        if (mInput != null &&  remove_edit)
        {
            mInput.onTextInput(res,1);
        }
        return true;
    }
    
    public boolean cancelSIP()
    {
        Log.i (TAG,"cancelSIP()");
        // Same steps as closeSIP, but no text is read and an empty string with code 2 reports
        // cancellation.
        InputMethodManager mgr = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        if (mEditText!=null)
            mgr.hideSoftInputFromWindow(mEditText.getWindowToken(),0);
        boolean remove_edit = false;
        if (mEditText!=null) 
        {
            remove_edit = true;
            mEditText = null;
        }
        if (mAlertDialog!=null) 
        {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }
        if (mInput != null && remove_edit)
        {
            mInput.onTextInput("",2);
        }
        return true;
    }
    
    public boolean isSIPActive()
    {
        // True from the moment the posted showSIP runnable creates the edit field until closeSIP
        // or cancelSIP clears it.
        return mEditText!=null;
    }
    
    public void setActivityInput(ZJavaActivityInput input)
    {
        // A null input stops forwarding: touch and key handlers then return false.
        mInput = input;
    }
    
    public String getSystemString(int index)
    {
        // Stays null for an unknown index or when the requested value cannot be obtained.
        String val = null;
        switch(index)
        {
        case Z_SYSTEM_PROPERTY_OS_NAME:
            {
                val = "android";
            }
            break;
            
        case Z_SYSTEM_PROPERTY_OS_VERSION_NAME:
            {
                // Only the listed API levels have a name; ECLAIR and ECLAIR_0_1 both map to
                // "eclair", and any level after GINGERBREAD yields null.
                int major = Build.VERSION.SDK_INT ;
                
                if (major==Build.VERSION_CODES.CUPCAKE)
                    val = "cupcake";
                else if (major==Build.VERSION_CODES.DONUT)
                    val = "donut";
                else if (major==Build.VERSION_CODES.ECLAIR)
                    val = "eclair";
                else if (major==Build.VERSION_CODES.ECLAIR_0_1)
                    val = "eclair";
                else if (major==Build.VERSION_CODES.FROYO)
                    val = "froyo";
                else if (major==Build.VERSION_CODES.GINGERBREAD)
                    val = "gingerbread";
            }
            break;
            
        case Z_SYSTEM_PROPERTY_OS_VERSION_NUMBER:
            {
                // The API level as a decimal string, e.g. level 10 gives "10".
                val = "" + (Build.VERSION.SDK_INT);
            }
            break;
            
        case Z_SYSTEM_PROPERTY_APPLICATION_ID:
            {
                val = getPackageName();
            }
            break;
            
        case Z_SYSTEM_PROPERTY_DEVICE_ID:
            {
                val = Settings.Secure.getString(getContentResolver(), 
                        Settings.Secure.ANDROID_ID);
            }
            break;
            
        case Z_SYSTEM_PROPERTY_APPLICATION_VERSION:
            {
                PackageInfo pinfo = null;
                try
                {
                   // A lookup failure is swallowed and leaves pinfo null, so the result is null.
                   pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                }
                catch (Exception ex) {}
                
                if (pinfo == null)
                {
                    val = null;
                }
                else
                {
                    // The integer version code turned into a decimal string.
                    val = "" + pinfo.versionCode;
                }
            }
            break;
            
        case Z_SYSTEM_PROPERTY_APPLICATION_VERSION_NAME:
            {
                PackageInfo pinfo = null;
                try
                {
                    pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                }
                catch (Exception ex) {}
                
                if (pinfo == null)
                {
                    val = null;
                }
                else
                {
                    val = pinfo.versionName;
                }
            }
            break;
            
        case Z_SYSTEM_PROPERTY_DEVICE_MANUFACTURE_NAME:
            {
                val = Build.MANUFACTURER;
            }
            break;
            
        case Z_SYSTEM_PROPERTY_DEVICE_MODEL_NAME:
            {
                val = Build.MODEL;
            }
            break;
            
        case Z_SYSTEM_PROPERTY_DEVICE_PRODUCT_NAME:
            {
                val = Build.PRODUCT;
            }
            break;
            
        case Z_SYSTEM_PROPERTY_DEVICE_BRANDING_NAME:
            {
                val = Build.BRAND;
            }
            break;
            
        case Z_SYSTEM_PROPERTY_PHONE_DEVICE_ID:
            {
                TelephonyManager tm;
                // This and the following phone cases return null when no telephony service is
                // available.
                tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                if (tm == null)
                {
                    val = null;
                }
                else
                {
                    val = tm.getDeviceId();
                }
            }
            break;
            
        case Z_SYSTEM_PROPERTY_PHONE_NETWORK_COUNTRY_CODE:
            {
                TelephonyManager tm;
                tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                if (tm == null)
                {
                    val = null;
                }
                else
                {
                    val = tm.getNetworkCountryIso();
                }
            }
            break;
            
        case Z_SYSTEM_PROPERTY_PHONE_NETWORK_OPERATOR:
            {
                TelephonyManager tm;
                tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                if (tm == null)
                {
                    val = null;
                }
                else
                {
                    val = tm.getNetworkOperator();
                }
            }
            break;
            
        case Z_SYSTEM_PROPERTY_PHONE_NETWORK_OPERATOR_NAME:
            {
                TelephonyManager tm;
                tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                if (tm == null)
                {
                    val = null;
                }
                else
                {
                    val = tm.getNetworkOperatorName();
                }
            }
            break;
            
        case Z_SYSTEM_PROPERTY_PHONE_TYPE:
            {
                TelephonyManager tm;
                tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                if (tm == null)
                {
                    val = null;
                }
                else
                {
                    // Only GSM and CDMA get a name; any other phone type, including none, leaves
                    // the value null.
                    switch(tm.getPhoneType())

                    {
                    case TelephonyManager.PHONE_TYPE_GSM:
                        val = "gsm";
                        break;

                    case TelephonyManager.PHONE_TYPE_CDMA:
                        val = "cdma";
                        break;

                    default:
                        ;
                    }
                }

            }
            break;
                        
        case Z_SYSTEM_PROPERTY_PHONE_SIM_COUNTRY_CODE:
            {
                TelephonyManager tm;
                tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                if (tm == null)
                {
                    val = null;
                }
                else
                {
                    val = tm.getSimCountryIso();
                }
            }
            break;
            
        case Z_SYSTEM_PROPERTY_PHONE_SIM_OPERATOR:
            {
                TelephonyManager tm;
                tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                if (tm == null)
                {
                    val = null;
                }
                else
                {
                    val = tm.getSimOperator();
                }
            }
            break;
            
        case Z_SYSTEM_PROPERTY_PHONE_SIM_OPERATOR_NAME:
            {
                TelephonyManager tm;
                tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                if (tm == null)
                {
                    val = null;
                }
                else
                {
                    val = tm.getSimOperatorName();
                }
            }
            break;
            
        case Z_SYSTEM_PROPERTY_PHONE_NETWORK_TYPE:
            {
                TelephonyManager tm;
                tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                if (tm == null)
                {
                    val = null;
                }
                else
                {
                    // Unknown network type and every type not listed below leave the value null.
                    switch(tm.getNetworkType())

                    {
                    case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                        val = null;
                        break;
            
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                        val = "gprs";
                        break;
            
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                        val = "edge";
                        break;
    
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                        val = "umts";
                        break;
                        
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                        val = "hsdpa";
                        break;
                        
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                        val = "hsupa";
                        break;
                        
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                        val = "hspa";
                        break;
                        
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                        val = "cdma";
                        break;
                        
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        val = "evdo0";
                        break;
                        
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        val = "evdoa";
                        break;
                        
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        val = "evdob";
                        break;
                        
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                        val = "1xrtt";
                        break;
                        
                    default:
                        ;
                    }
                }

            }
            break;
            
        case Z_SYSTEM_PROPERTY_DISPLAY_DPI_X:
            {
                DisplayMetrics dm;
                dm = new DisplayMetrics();
                if (dm == null)
                {
                    val = null;
                }
                else
                {
                    // Each display case fills a fresh DisplayMetrics from the default display;
                    // float fields like xdpi and density become strings such as "240.0" or "1.5",
                    // and pixel sizes become plain integers.
                    this.getWindowManager().getDefaultDisplay().getMetrics(dm);
                    val = "" + dm.xdpi;
                }
            }
            break;

        case Z_SYSTEM_PROPERTY_DISPLAY_DPI_Y:
            {
                DisplayMetrics dm;
                dm = new DisplayMetrics();
                if (dm == null)
                {
                    val = null;
                }
                else
                {
                    this.getWindowManager().getDefaultDisplay().getMetrics(dm);
                    val = "" + dm.ydpi;
                }
            }
            break;

        case Z_SYSTEM_PROPERTY_DISPLAY_WIDTH_PIXELS:
            {
                DisplayMetrics dm;
                dm = new DisplayMetrics();
                if (dm == null)
                {
                    val = null;
                }
                else
                {
                    this.getWindowManager().getDefaultDisplay().getMetrics(dm);
                    val = "" + dm.widthPixels;
                }
            }
            break;

        case Z_SYSTEM_PROPERTY_DISPLAY_HEIGHT_PIXELS:
            {
                DisplayMetrics dm;
                dm = new DisplayMetrics();
                if (dm == null)
                {
                    val = null;
                }
                else
                {
                    this.getWindowManager().getDefaultDisplay().getMetrics(dm);
                    val = "" + dm.heightPixels;
                }
            }
            break;

        case Z_SYSTEM_PROPERTY_DISPLAY_DENSITY:
            {
                DisplayMetrics dm;
                dm = new DisplayMetrics();
                if (dm == null)
                {
                    val = null;
                }
                else
                {
                    this.getWindowManager().getDefaultDisplay().getMetrics(dm);
                    val = "" + dm.density;
                }
            }
            break;

        default:
            
            ;
        }
        return val;
    }


}
