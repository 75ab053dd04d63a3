/*
 * Stand-in for the renderer's native PNG decoder (library picopng), written for this build.
 * decodePNG hands the decoding to libpng and returns a direct buffer of RGBA bytes, row by row,
 * with the width and height in sizes[0] and sizes[1]; null on bad data. freeByteBuffer frees it.
 */
#include <jni.h>
#include <png.h>
#include <stdlib.h>
#include <string.h>

JNIEXPORT jobject JNICALL Java_game_FinalKarate_OpenGLRenderer_decodePNG(JNIEnv *env, jobject self,
		jbyteArray data, jint size, jintArray sizes)
{
	png_image image;
	jbyte *bytes;
	void *pixels = NULL;
	jint wh[2];
	int ok;

	memset(&image, 0, sizeof image);
	image.version = PNG_IMAGE_VERSION;
	bytes = (*env)->GetByteArrayElements(env, data, NULL);
	ok = png_image_begin_read_from_memory(&image, bytes, (size_t) size);
	if (ok) {
		image.format = PNG_FORMAT_RGBA;
		pixels = malloc(PNG_IMAGE_SIZE(image));
		ok = pixels != NULL && png_image_finish_read(&image, NULL, pixels, 0, NULL);
	}
	(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
	if (!ok) {
		png_image_free(&image);
		free(pixels);
		return NULL;
	}
	wh[0] = (jint) image.width;
	wh[1] = (jint) image.height;
	(*env)->SetIntArrayRegion(env, sizes, 0, 2, wh);
	return (*env)->NewDirectByteBuffer(env, pixels, (jlong) PNG_IMAGE_SIZE(image));
}

JNIEXPORT jobject JNICALL Java_game_FinalKarate_OpenGLRenderer_freeByteBuffer(JNIEnv *env, jobject self,
		jobject buffer)
{
	if (buffer != NULL)
		free((*env)->GetDirectBufferAddress(env, buffer));
	return NULL;
}
