/*
 * Stand-in for the native game (libTestSuite), not rebuilt here: it takes the activity results
 * that both activities hand on, and prints the codes it got.
 */
#include <jni.h>
#include <stdio.h>

static void onActivityResult(jint requestCode, jint resultCode)
{
	fprintf(stderr, "nativeOnActivityResult requestCode:%d resultCode:%d\n", (int) requestCode, (int) resultCode);
}

JNIEXPORT void JNICALL Java_com_qualebex_titansouls_TVActivity_nativeOnActivityResult(
		JNIEnv *env, jclass cls, jobject activity, jint requestCode, jint resultCode, jobject data)
{
	onActivityResult(requestCode, resultCode);
}

JNIEXPORT void JNICALL Java_com_valrotra_titansouls_AgMainActivityAndroid_nativeOnActivityResult(
		JNIEnv *env, jclass cls, jobject activity, jint requestCode, jint resultCode, jobject data)
{
	onActivityResult(requestCode, resultCode);
}
