package com.sonyericsson.zsystem.jni;

/**
 * The input sink. The native side creates it for its instance and hands it to the activity with
 * setActivityInput; each event is handed on to the native library with that instance handle.
 */
public class ZJavaActivityInput
{
    private int mInstance;

    // Methods that must be implemented by the native side
    private native void JNI_onTouchDown(int instance, int device, int id, int x, int y, float size);
    private native void JNI_onTouchMove(int instance, int device, int id, int x, int y, float size);
    private native void JNI_onTouchUp(int instance, int device, int id, int x, int y, float size, int cancel);
    private native boolean JNI_onButtonDown(int instance, int keyCode, int scanCode, int alt);
    private native boolean JNI_onButtonUp(int instance, int keyCode, int scanCode, int canceled, int alt);
    private native void JNI_onTextInput(int instance, String text, int code);

    public ZJavaActivityInput(int instance)
    {
        mInstance = instance;
    }

    public void onTouchDown(int device, int id, int x, int y, float size)
    {
        JNI_onTouchDown(mInstance, device, id, x, y, size);
    }

    public void onTouchMove(int device, int id, int x, int y, float size)
    {
        JNI_onTouchMove(mInstance, device, id, x, y, size);
    }

    /**
     * cancel is 1 when the gesture was cancelled, 0 for a normal release.
     */
    public void onTouchUp(int device, int id, int x, int y, float size, int cancel)
    {
        JNI_onTouchUp(mInstance, device, id, x, y, size, cancel);
    }

    /**
     * Returns whether the native side took the key.
     */
    public boolean onButtonDown(int keyCode, int scanCode, int alt)
    {
        return JNI_onButtonDown(mInstance, keyCode, scanCode, alt);
    }

    public boolean onButtonUp(int keyCode, int scanCode, int canceled, int alt)
    {
        return JNI_onButtonUp(mInstance, keyCode, scanCode, canceled, alt);
    }

    /**
     * code is 1 for committed text and 2 for a cancelled entry.
     */
    public void onTextInput(String text, int code)
    {
        JNI_onTextInput(mInstance, text, code);
    }
}
