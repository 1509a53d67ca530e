/*
 * Stand-in for the native library that ZJavaActivity hosts: the engine itself is outside this
 * project and is not rebuilt. It implements the JNI functions that ZJavaActivity and
 * ZJavaActivityInput call and logs each call with its arguments through android.util.Log, tag
 * "ZNative" (writing to stdout would break the test runner's channel). It hands out instance
 * handles from 1, hands an input sink in at JNI_onCreate, takes the keys it is given except the
 * volume keys, and keeps the last layout it was told as its saved state, which it reads back when
 * JNI_onCreate gets it.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

#define FN(cls, name) Java_com_sonyericsson_zsystem_jni_##cls##_JNI_1##name
#define ACTIVITY(name) FN(ZJavaActivity, name)
#define INPUT(name) FN(ZJavaActivityInput, name)

static int next_instance = 1;
static int layout[4];

static void say(JNIEnv *env, const char *fmt, ...)
{
    char buf[512];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(buf, sizeof buf, fmt, ap);
    va_end(ap);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "ZNative");
    jstring msg = (*env)->NewStringUTF(env, buf);
    (*env)->CallStaticIntMethod(env, log, info, tag, msg);
    (*env)->DeleteLocalRef(env, msg);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, log);
}

JNIEXPORT jint JNICALL ACTIVITY(InitializeActivity)(JNIEnv *env, jobject thiz, jstring data,
        jstring media, jstring id, jobject assets)
{
    const char *d = (*env)->GetStringUTFChars(env, data, NULL);
    const char *m = (*env)->GetStringUTFChars(env, media, NULL);
    const char *i = (*env)->GetStringUTFChars(env, id, NULL);
    jint instance = next_instance++;
    say(env, "JNI_InitializeActivity data=%s media=%s id=%s assets=%s -> %d", d, m, i,
            assets ? "yes" : "no", instance);
    (*env)->ReleaseStringUTFChars(env, id, i);
    (*env)->ReleaseStringUTFChars(env, media, m);
    (*env)->ReleaseStringUTFChars(env, data, d);
    return instance;
}

JNIEXPORT void JNICALL ACTIVITY(onCreate)(JNIEnv *env, jobject thiz, jint instance, jbyteArray data, jint len)
{
    char state[128] = "";
    if (data != NULL && len > 0 && len < (jint)sizeof state)
    {
        (*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *)state);
        state[len] = 0;
        sscanf(state, "layout %d,%d,%d,%d", &layout[0], &layout[1], &layout[2], &layout[3]);
    }
    say(env, "JNI_onCreate instance=%d len=%d state=%s", instance, len, state);

    jclass cls = (*env)->FindClass(env, "com/sonyericsson/zsystem/jni/ZJavaActivityInput");
    jobject input = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "(I)V"), instance);
    jmethodID set = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "setActivityInput",
            "(Lcom/sonyericsson/zsystem/jni/ZJavaActivityInput;)V");
    (*env)->CallVoidMethod(env, thiz, set, input);
}

JNIEXPORT jbyteArray JNICALL ACTIVITY(onSaveInstanceState)(JNIEnv *env, jobject thiz, jint instance)
{
    char state[128];
    int len = snprintf(state, sizeof state, "layout %d,%d,%d,%d", layout[0], layout[1], layout[2], layout[3]);
    say(env, "JNI_onSaveInstanceState instance=%d state=%s", instance, state);
    jbyteArray ba = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, ba, 0, len, (const jbyte *)state);
    return ba;
}

#define PLAIN(name) \
    JNIEXPORT void JNICALL ACTIVITY(name)(JNIEnv *env, jobject thiz, jint instance) \
    { say(env, "JNI_" #name " instance=%d", instance); }

PLAIN(TriggerStart)
PLAIN(onConfigurationChanged)
PLAIN(onDestroy)
PLAIN(onLowMemory)
PLAIN(onPause)
PLAIN(onResume)
PLAIN(onStart)
PLAIN(onStop)
PLAIN(onSurfaceDestroyed)
PLAIN(TerminateActivity)

JNIEXPORT void JNICALL ACTIVITY(onLayoutChanged)(JNIEnv *env, jobject thiz, jint instance,
        jint x, jint y, jint w, jint h)
{
    layout[0] = x; layout[1] = y; layout[2] = w; layout[3] = h;
    say(env, "JNI_onLayoutChanged instance=%d x=%d y=%d w=%d h=%d", instance, x, y, w, h);
}

JNIEXPORT void JNICALL ACTIVITY(onSurfaceCreated)(JNIEnv *env, jobject thiz, jint instance, jobject holder)
{
    say(env, "JNI_onSurfaceCreated instance=%d holder=%s", instance, holder ? "yes" : "no");
}

JNIEXPORT void JNICALL ACTIVITY(onSurfaceChanged)(JNIEnv *env, jobject thiz, jint instance, jobject holder,
        jint format, jint w, jint h)
{
    say(env, "JNI_onSurfaceChanged instance=%d holder=%s format=%d w=%d h=%d", instance,
            holder ? "yes" : "no", format, w, h);
}

JNIEXPORT void JNICALL ACTIVITY(onWindowFocusChanged)(JNIEnv *env, jobject thiz, jint instance, jboolean focus)
{
    say(env, "JNI_onWindowFocusChanged instance=%d focus=%d", instance, focus);
}

JNIEXPORT jboolean JNICALL ACTIVITY(processTouchpadAsPointer)(JNIEnv *env, jobject thiz, jint instance,
        jobject parent, jboolean enable)
{
    say(env, "JNI_processTouchpadAsPointer instance=%d parent=%s enable=%d", instance, parent ? "yes" : "no", enable);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL ACTIVITY(setTouchpadListener)(JNIEnv *env, jobject thiz, jint instance, jobject listener)
{
    say(env, "JNI_setTouchpadListener instance=%d listener=%s", instance, listener ? "yes" : "no");
    return JNI_TRUE;
}

JNIEXPORT void JNICALL INPUT(onTouchDown)(JNIEnv *env, jobject thiz, jint instance, jint device, jint id,
        jint x, jint y, jfloat size)
{
    say(env, "onTouchDown instance=%d device=%d id=%d x=%d y=%d size=%.2f", instance, device, id, x, y, size);
}

JNIEXPORT void JNICALL INPUT(onTouchMove)(JNIEnv *env, jobject thiz, jint instance, jint device, jint id,
        jint x, jint y, jfloat size)
{
    say(env, "onTouchMove instance=%d device=%d id=%d x=%d y=%d size=%.2f", instance, device, id, x, y, size);
}

JNIEXPORT void JNICALL INPUT(onTouchUp)(JNIEnv *env, jobject thiz, jint instance, jint device, jint id,
        jint x, jint y, jfloat size, jint cancel)
{
    say(env, "onTouchUp instance=%d device=%d id=%d x=%d y=%d size=%.2f cancel=%d", instance, device, id, x, y,
            size, cancel);
}

/* The volume keys (24, 25) are left to the system. */
JNIEXPORT jboolean JNICALL INPUT(onButtonDown)(JNIEnv *env, jobject thiz, jint instance, jint key, jint scan,
        jint alt)
{
    say(env, "onButtonDown instance=%d key=%d scan=%d alt=%d", instance, key, scan, alt);
    return key != 24 && key != 25;
}

JNIEXPORT jboolean JNICALL INPUT(onButtonUp)(JNIEnv *env, jobject thiz, jint instance, jint key, jint scan,
        jint canceled, jint alt)
{
    say(env, "onButtonUp instance=%d key=%d scan=%d canceled=%d alt=%d", instance, key, scan, canceled, alt);
    return key != 24 && key != 25;
}

JNIEXPORT void JNICALL INPUT(onTextInput)(JNIEnv *env, jobject thiz, jint instance, jstring text, jint code)
{
    const char *c = (*env)->GetStringUTFChars(env, text, NULL);
    say(env, "onTextInput instance=%d text=%s code=%d", instance, c, code);
    (*env)->ReleaseStringUTFChars(env, text, c);
}
