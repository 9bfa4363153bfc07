/*
 * Stand-in for the game's native library (engine, renderer and game logic), which is not part of
 * this project. It only implements FacebookManager's four callbacks, each logging what it got
 * through android.util.Log with the tag GameNative.
 */
#include <jni.h>
#include <stdio.h>

static void logLine(JNIEnv *env, const char *szName, const char *szValue)
{
    char szLine[512];
    snprintf(szLine, sizeof(szLine), "%s: %s", szName, szValue);

    jclass logClass = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, logClass, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, logClass, info, (*env)->NewStringUTF(env, "GameNative"), (*env)->NewStringUTF(env, szLine));
}

JNIEXPORT void JNICALL Java_com_daltevex_social_FacebookManager_nativeNotificationCallBack(JNIEnv *env, jclass cls, jstring szRequestData)
{
    const char *szData = szRequestData ? (*env)->GetStringUTFChars(env, szRequestData, NULL) : NULL;
    logLine(env, "nativeNotificationCallBack", szData ? szData : "null");
    if (szData)
        (*env)->ReleaseStringUTFChars(env, szRequestData, szData);
}

JNIEXPORT void JNICALL Java_com_daltevex_social_FacebookManager_nativeRequestCallBack(JNIEnv *env, jclass cls, jboolean bIsSuccess)
{
    logLine(env, "nativeRequestCallBack", bIsSuccess ? "true" : "false");
}

JNIEXPORT void JNICALL Java_com_daltevex_social_FacebookManager_nativeLoginCallBack(JNIEnv *env, jclass cls, jboolean bIsLoggedIn)
{
    logLine(env, "nativeLoginCallBack", bIsLoggedIn ? "true" : "false");
}

JNIEXPORT void JNICALL Java_com_daltevex_social_FacebookManager_nativePostCallBack(JNIEnv *env, jclass cls, jboolean bIsSuccess)
{
    logLine(env, "nativePostCallBack", bIsSuccess ? "true" : "false");
}
