/*
 * A plain stand-in for the native game (libmandreeljni), which is not part of this repository.
 * It implements every native method of MandreelJNILib and FacebookAndroid and logs each call with
 * its arguments as one line through android.util.Log, tag "mandreeljni", so that what reaches the
 * engine can be read. mandreelaudiomix mixes silence at the pace of 44100 Hz stereo.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define LIB(name) Java_com_android_mandreeljni_MandreelJNILib_##name
#define FB(name) Java_com_taltatia_yeschef_FacebookAndroid_##name

static void log_line(JNIEnv *env, const char *line)
{
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID info;
	if (log == NULL) {
		(*env)->ExceptionClear(env);
		fprintf(stderr, "mandreeljni: %s\n", line);
		return;
	}
	info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "mandreeljni"),
		(*env)->NewStringUTF(env, line));
	(*env)->DeleteLocalRef(env, log);
}

/* Appends a Java string to the line, or null. */
static void put_string(JNIEnv *env, char *out, size_t size, jstring s)
{
	const char *chars;
	if (s == NULL) {
		strncat(out, "null", size - strlen(out) - 1);
		return;
	}
	chars = (*env)->GetStringUTFChars(env, s, NULL);
	strncat(out, chars, size - strlen(out) - 1);
	(*env)->ReleaseStringUTFChars(env, s, chars);
}

/* A byte array is logged as its length, or null. */
static void put_bytes(JNIEnv *env, char *out, size_t size, jbyteArray a)
{
	char num[16];
	if (a == NULL) {
		strncat(out, "null", size - strlen(out) - 1);
		return;
	}
	snprintf(num, sizeof num, "%d", (int)(*env)->GetArrayLength(env, a));
	strncat(out, num, size - strlen(out) - 1);
}

JNIEXPORT jint JNICALL LIB(bitmaploadresponseok)(JNIEnv *env, jclass c, jint tex_id, jbyteArray data)
{
	char line[256];
	snprintf(line, sizeof line, "bitmaploadresponseok(%d, ", tex_id);
	put_bytes(env, line, sizeof line, data);
	strcat(line, ")");
	log_line(env, line);
	return 0;
}

JNIEXPORT void JNICALL LIB(native_1threadEntry)(JNIEnv *env, jclass c, jint command)
{
	char line[64];
	snprintf(line, sizeof line, "native_threadEntry(%d)", command);
	log_line(env, line);
}

JNIEXPORT jint JNICALL LIB(getglesversion)(JNIEnv *env, jclass c)
{
	log_line(env, "getglesversion()");
	return 2;
}

JNIEXPORT jint JNICALL LIB(mandreeldestroycontext)(JNIEnv *env, jclass c)
{
	log_line(env, "mandreeldestroycontext()");
	return 0;
}

JNIEXPORT jint JNICALL LIB(mandreelaudiomix)(JNIEnv *env, jclass c, jshortArray pcmout, jint num_packets)
{
	jsize length = (*env)->GetArrayLength(env, pcmout);
	jshort *samples = (*env)->GetShortArrayElements(env, pcmout, NULL);
	long nanos = (long)num_packets * 1000000000L / 44100;
	struct timespec wait = { nanos / 1000000000L, nanos % 1000000000L };
	memset(samples, 0, (size_t)length * sizeof(jshort));
	(*env)->ReleaseShortArrayElements(env, pcmout, samples, 0);
	nanosleep(&wait, NULL);
	return num_packets;
}

JNIEXPORT void JNICALL LIB(init)(JNIEnv *env, jclass c, jint width, jint height, jstring packageName,
	jstring apkPath, jint assetOffset, jint audioOffset, jstring internalDir)
{
	char line[1024];
	snprintf(line, sizeof line, "init(%d, %d, ", width, height);
	put_string(env, line, sizeof line, packageName);
	strncat(line, ", ", sizeof line - strlen(line) - 1);
	put_string(env, line, sizeof line, apkPath);
	snprintf(line + strlen(line), sizeof line - strlen(line), ", %d, %d, ", assetOffset, audioOffset);
	put_string(env, line, sizeof line, internalDir);
	strncat(line, ")", sizeof line - strlen(line) - 1);
	log_line(env, line);
}

JNIEXPORT void JNICALL LIB(restoreglcontext)(JNIEnv *env, jclass c)
{
	log_line(env, "restoreglcontext()");
}

JNIEXPORT jint JNICALL LIB(sendTouch)(JNIEnv *env, jclass c, jint action, jint id, jfloat x, jfloat y)
{
	char line[128];
	snprintf(line, sizeof line, "sendTouch(%d, %d, %g, %g)", action, id, x, y);
	log_line(env, line);
	return 0;
}

JNIEXPORT jint JNICALL LIB(sendKeyBack)(JNIEnv *env, jclass c)
{
	log_line(env, "sendKeyBack()");
	return 0;
}

JNIEXPORT void JNICALL LIB(step)(JNIEnv *env, jclass c)
{
	log_line(env, "step()");
}

JNIEXPORT void JNICALL LIB(mandreelonpause)(JNIEnv *env, jclass c)
{
	log_line(env, "mandreelonpause()");
}

JNIEXPORT void JNICALL LIB(mandreelonresume)(JNIEnv *env, jclass c)
{
	log_line(env, "mandreelonresume()");
}

JNIEXPORT jint JNICALL LIB(xhrresponse)(JNIEnv *env, jclass c, jint xhr_id, jint code, jint size, jbyteArray data)
{
	char line[256];
	snprintf(line, sizeof line, "xhrresponse(%d, %d, %d, ", xhr_id, code, size);
	put_bytes(env, line, sizeof line, data);
	strcat(line, ")");
	log_line(env, line);
	return 0;
}

JNIEXPORT jint JNICALL LIB(xhrprogress)(JNIEnv *env, jclass c, jint xhr_id, jint total_size, jint offset_size)
{
	char line[128];
	snprintf(line, sizeof line, "xhrprogress(%d, %d, %d)", xhr_id, total_size, offset_size);
	log_line(env, line);
	return 0;
}

JNIEXPORT jstring JNICALL FB(GetApplicationIdNative)(JNIEnv *env, jclass c)
{
	const char *id = getenv("FACEBOOK_APP_ID");
	log_line(env, "GetApplicationIdNative()");
	return (*env)->NewStringUTF(env, id != NULL ? id : "");
}

JNIEXPORT void JNICALL FB(TokenUpdatedNative)(JNIEnv *env, jclass c)
{
	log_line(env, "TokenUpdatedNative()");
}

JNIEXPORT void JNICALL FB(LoginFinishedNative)(JNIEnv *env, jclass c, jstring error)
{
	char line[512] = "LoginFinishedNative(";
	put_string(env, line, sizeof line, error);
	strncat(line, ")", sizeof line - strlen(line) - 1);
	log_line(env, line);
}

JNIEXPORT void JNICALL FB(RequestDialogFinishedNative)(JNIEnv *env, jclass c, jboolean cancelled, jint num_friends)
{
	char line[128];
	snprintf(line, sizeof line, "RequestDialogFinishedNative(%s, %d)", cancelled ? "true" : "false", num_friends);
	log_line(env, line);
}

JNIEXPORT void JNICALL FB(ShareOpenGraphDialogFinishedNative)(JNIEnv *env, jclass c, jboolean cancelled)
{
	log_line(env, cancelled ? "ShareOpenGraphDialogFinishedNative(true)" : "ShareOpenGraphDialogFinishedNative(false)");
}

JNIEXPORT void JNICALL FB(FeedPostResultNative)(JNIEnv *env, jobject self)
{
	log_line(env, "FeedPostResultNative()");
}
