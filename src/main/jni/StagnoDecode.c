/*
 * libStagnoDecode: MainActivity.loadFile(path) gives the text that follows the IEND chunk of a
 * thumbnail PNG, or NULL when the file can't be read or holds nothing after IEND.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

JNIEXPORT jstring JNICALL Java_com_MibeVik_MainActivity_loadFile(JNIEnv *env, jobject thiz, jstring jpath)
{
	const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
	FILE *f = fopen(path, "rb");
	(*env)->ReleaseStringUTFChars(env, jpath, path);
	if (f == NULL)
		return NULL;

	fseek(f, 0, SEEK_END);
	long size = ftell(f);
	fseek(f, 0, SEEK_SET);
	char *data = size > 0 ? malloc(size + 1) : NULL;
	if (data == NULL || fread(data, 1, size, f) != (size_t) size) {
		free(data);
		fclose(f);
		return NULL;
	}
	fclose(f);

	/* Walk the chunks (length, type, data, CRC) after the 8-byte signature up to IEND. */
	jstring result = NULL;
	long pos = 8;
	while (pos + 12 <= size) {
		unsigned char *p = (unsigned char *) data + pos;
		long length = ((long) p[0] << 24) | (p[1] << 16) | (p[2] << 8) | p[3];
		long next = pos + 12 + length;
		if (memcmp(p + 4, "IEND", 4) == 0) {
			if (next < size) {
				data[size] = '\0';
				result = (*env)->NewStringUTF(env, data + next);
			}
			break;
		}
		pos = next;
	}
	free(data);
	return result;
}
