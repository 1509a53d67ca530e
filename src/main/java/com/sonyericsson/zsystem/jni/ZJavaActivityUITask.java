package com.sonyericsson.zsystem.jni;

/**
 * Work done for the activity on the UI thread. Only the worker's interface is used: ZJavaActivity
 * implements it with OnPerform, which reapplies the cached window format and size.
 */
public class ZJavaActivityUITask
{
    public interface ZJavaActivityUITaskWorker
    {
        void OnPerform();
    }
}
