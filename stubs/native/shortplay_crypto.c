/*
 * Stand-in for libshortplay_crypto, the maker's native library, which can't be had here.
 * It implements CryptoNative's native methods by calling HttpBridge's static methods for the
 * stream's bytes and hands them on unchanged: no cipher is known, and none is written here.
 * A handle is a small struct with the url, the current stream id, position and size; a seek
 * closes the stream and reopens it at the new offset.
 */
#include <jni.h>
#include <stdlib.h>
#include <stdint.h>
#include <string.h>

typedef struct {
    char *url;
    jlong stream;
    jlong position;
    jlong size;
} Handle;

static jclass bridge;
static jmethodID sizeMethod, rangeMethod, openMethod, readMethod, closeMethod;

static jstring urlOf(JNIEnv *env, Handle *h) {
    return (*env)->NewStringUTF(env, h->url);
}

static jlong openAt(JNIEnv *env, Handle *h, jlong offset) {
    jstring url = urlOf(env, h);
    jlong id = (*env)->CallStaticLongMethod(env, bridge, openMethod, url, offset);
    (*env)->DeleteLocalRef(env, url);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return 0;
    }
    return id;
}

JNIEXPORT jboolean JNICALL Java_com_example_shortplay_CryptoNative_nativeInit(JNIEnv *env, jobject self, jclass host) {
    if (bridge == NULL) {
        bridge = (*env)->NewGlobalRef(env, host);
    }
    sizeMethod = (*env)->GetStaticMethodID(env, bridge, "httpSize", "(Ljava/lang/String;)J");
    rangeMethod = (*env)->GetStaticMethodID(env, bridge, "httpRange", "(Ljava/lang/String;JJ)[B");
    openMethod = (*env)->GetStaticMethodID(env, bridge, "streamOpen", "(Ljava/lang/String;J)J");
    readMethod = (*env)->GetStaticMethodID(env, bridge, "streamRead", "(J[BI)I");
    closeMethod = (*env)->GetStaticMethodID(env, bridge, "streamClose", "(J)V");
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return JNI_FALSE;
    }
    return sizeMethod && rangeMethod && openMethod && readMethod && closeMethod ? JNI_TRUE : JNI_FALSE;
}

/* Warms the stream: opens it, reads its first 64 KiB and closes it again. Answers 0 or -1. */
JNIEXPORT jint JNICALL Java_com_example_shortplay_CryptoNative_nativePrewarm(JNIEnv *env, jobject self, jstring url, jstring key) {
    jlong id = (*env)->CallStaticLongMethod(env, bridge, openMethod, url, (jlong) 0);
    if ((*env)->ExceptionCheck(env) || id == 0) {
        (*env)->ExceptionClear(env);
        return -1;
    }
    jbyteArray buffer = (*env)->NewByteArray(env, 65536);
    jint read = (*env)->CallStaticIntMethod(env, bridge, readMethod, id, buffer, (jint) 65536);
    (*env)->CallStaticVoidMethod(env, bridge, closeMethod, id);
    (*env)->DeleteLocalRef(env, buffer);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return -1;
    }
    return read < 0 ? -1 : 0;
}

/* Warms only the header: the first KiB (or the whole of a smaller source) as one range. */
JNIEXPORT jint JNICALL Java_com_example_shortplay_CryptoNative_nativePrewarmHeaderOnly(JNIEnv *env, jobject self, jstring url, jstring key) {
    jlong size = (*env)->CallStaticLongMethod(env, bridge, sizeMethod, url);
    if ((*env)->ExceptionCheck(env) || size <= 0) {
        (*env)->ExceptionClear(env);
        return -1;
    }
    jobject bytes = (*env)->CallStaticObjectMethod(env, bridge, rangeMethod, url, (jlong) 0, (size < 1024 ? size : 1024) - 1);
    if ((*env)->ExceptionCheck(env) || bytes == NULL) {
        (*env)->ExceptionClear(env);
        return -1;
    }
    (*env)->DeleteLocalRef(env, bytes);
    return 0;
}

JNIEXPORT jlong JNICALL Java_com_example_shortplay_CryptoNative_nativePlayerStreamOpen(JNIEnv *env, jclass cls, jstring url, jstring key) {
    if (bridge == NULL || url == NULL) {
        return 0;
    }
    const char *chars = (*env)->GetStringUTFChars(env, url, NULL);
    Handle *h = calloc(1, sizeof(Handle));
    h->url = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, url, chars);
    h->size = (*env)->CallStaticLongMethod(env, bridge, sizeMethod, url);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        h->size = -1;
    }
    h->stream = openAt(env, h, 0);
    if (h->stream == 0) {
        free(h->url);
        free(h);
        return 0;
    }
    return (jlong) (intptr_t) h;
}

JNIEXPORT jint JNICALL Java_com_example_shortplay_CryptoNative_nativePlayerStreamRead(JNIEnv *env, jclass cls, jlong handle, jbyteArray buf, jint len) {
    Handle *h = (Handle *) (intptr_t) handle;
    if (h == NULL || h->stream == 0) {
        return -1;
    }
    jint read = (*env)->CallStaticIntMethod(env, bridge, readMethod, h->stream, buf, len);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return -1;
    }
    if (read > 0) {
        h->position += read;
    }
    return read;
}

JNIEXPORT jlong JNICALL Java_com_example_shortplay_CryptoNative_nativePlayerStreamSeek(JNIEnv *env, jclass cls, jlong handle, jlong position) {
    Handle *h = (Handle *) (intptr_t) handle;
    if (h == NULL || position < 0) {
        return -1;
    }
    if (h->stream != 0) {
        (*env)->CallStaticVoidMethod(env, bridge, closeMethod, h->stream);
        (*env)->ExceptionClear(env);
    }
    h->stream = openAt(env, h, position);
    if (h->stream == 0) {
        return -1;
    }
    h->position = position;
    return position;
}

JNIEXPORT void JNICALL Java_com_example_shortplay_CryptoNative_nativePlayerStreamClose(JNIEnv *env, jclass cls, jlong handle) {
    Handle *h = (Handle *) (intptr_t) handle;
    if (h == NULL) {
        return;
    }
    if (h->stream != 0) {
        (*env)->CallStaticVoidMethod(env, bridge, closeMethod, h->stream);
        (*env)->ExceptionClear(env);
    }
    free(h->url);
    free(h);
}

JNIEXPORT jlong JNICALL Java_com_example_shortplay_CryptoNative_nativePlayerStreamSize(JNIEnv *env, jclass cls, jlong handle) {
    Handle *h = (Handle *) (intptr_t) handle;
    return h == NULL ? -1 : h->size;
}
