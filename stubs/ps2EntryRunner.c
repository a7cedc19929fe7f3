/* Stand-in for the native engine libps2EntryRunner, which is no part of this project: it implements
   GameActivity's three native methods, keeps the registered activity and the paused state, and writes
   each call on stderr. No game runs. */
#include <jni.h>
#include <stdio.h>

static jobject activity;
static jboolean paused;

JNIEXPORT void JNICALL Java_com_ixtatia_runner_GameActivity_nativeRegisterActivity(JNIEnv *env, jobject self) {
    if (activity) (*env)->DeleteGlobalRef(env, activity);
    activity = (*env)->NewGlobalRef(env, self);
    fprintf(stderr, "engine: activity registered\n");
}

JNIEXPORT void JNICALL Java_com_ixtatia_runner_GameActivity_nativeSetPaused(JNIEnv *env, jobject self, jboolean p) {
    paused = p;
    fprintf(stderr, "engine: %s\n", paused ? "paused" : "running");
}

JNIEXPORT void JNICALL Java_com_ixtatia_runner_GameActivity_nativeApplyLiveSettings(JNIEnv *env, jobject self) {
    fprintf(stderr, "engine: live settings applied while %s\n", paused ? "paused" : "running");
}
