package com.sonyericsson.zsystem.jni;

/**
 * The application's own activity and its launcher. The running notification brings it back.
 */
public class ZActivity extends ZJavaActivity
{
}
