package com.sonyericsson.zsystem.jni;

import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowLog;

/** What the native library's stand-in was told, read from its log, and the activity's content view. */
class NativeSide
{
    static List<String> calls()
    {
        List<String> calls = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ZNative"))
            calls.add(item.msg);
        return calls;
    }

    static String last(String prefix)
    {
        String found = null;
        for (String call : calls())
            if (call.startsWith(prefix))
                found = call;
        return found;
    }

    /** " instance=N" for the instance that the last JNI_onCreate was given. */
    static String instance()
    {
        return " instance=" + last("JNI_onCreate").replaceAll(".*instance=(\\d+).*", "$1");
    }

    static SurfaceView contentView(ZJavaActivity activity)
    {
        return (SurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** What the window system does once the surface exists. */
    static SurfaceHolder createSurface(ZJavaActivity activity, int format, int width, int height)
    {
        SurfaceHolder holder = contentView(activity).getHolder();
        activity.surfaceCreated(holder);
        activity.surfaceChanged(holder, format, width, height);
        return holder;
    }
}
