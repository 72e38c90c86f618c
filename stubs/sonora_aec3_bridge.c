/*
 * Stand-in for the Sonora AEC3 native library (libsonora_aec3_bridge), which can't be had here.
 * It has the JNI functions of the native methods of com.cookpal.app.SonoraAec3Bridge and cancels
 * no echo: create() makes a processor that holds the last far-end frame, render() stores that
 * frame, processCapture() leaves the captured frame as it is, and release() frees the processor.
 * The Maven build compiles it into target/, where the tests and DartSide load it.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

#define FRAME_SAMPLES 160

typedef struct {
    jshort far_end[FRAME_SAMPLES];
} processor;

static jfieldID handle_field(JNIEnv *env, jobject self) {
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "handle", "J");
}

static processor *get_processor(JNIEnv *env, jobject self) {
    return (processor *) (intptr_t) (*env)->GetLongField(env, self, handle_field(env, self));
}

JNIEXPORT jboolean JNICALL
Java_com_cookpal_app_SonoraAec3Bridge_create(JNIEnv *env, jobject self) {
    processor *p = calloc(1, sizeof(processor));
    if (p == NULL) {
        return JNI_FALSE;
    }
    (*env)->SetLongField(env, self, handle_field(env, self), (jlong) (intptr_t) p);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL
Java_com_cookpal_app_SonoraAec3Bridge_render(JNIEnv *env, jobject self, jshortArray frame) {
    processor *p = get_processor(env, self);
    jsize n = (*env)->GetArrayLength(env, frame);
    if (p != NULL) {
        (*env)->GetShortArrayRegion(env, frame, 0, n < FRAME_SAMPLES ? n : FRAME_SAMPLES, p->far_end);
    }
}

JNIEXPORT void JNICALL
Java_com_cookpal_app_SonoraAec3Bridge_processCapture(JNIEnv *env, jobject self, jshortArray frame) {
    /* Pass-through: the captured frame stays as it is. */
}

JNIEXPORT void JNICALL
Java_com_cookpal_app_SonoraAec3Bridge_release(JNIEnv *env, jobject self) {
    free(get_processor(env, self));
    (*env)->SetLongField(env, self, handle_field(env, self), 0);
}
