/*
 * Stand-in for the native "gif" library (gifsicle built as JNI on a device): naMain splits its
 * string on spaces into arguments, runs Debian's gifsicle program with them and returns its exit
 * status, so "-b <gif> --colors 64" really reduces the file in place.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <sys/wait.h>

JNIEXPORT jint JNICALL Java_roman10_gif_GifProcessor_naMain(JNIEnv *env, jobject o, jstring args) {
	const char *s = (*env)->GetStringUTFChars(env, args, NULL);
	char *buf = strdup(s), *argv[64] = { "gifsicle" };
	int n = 1, status = -1;
	(*env)->ReleaseStringUTFChars(env, args, s);
	for (char *t = strtok(buf, " "); t && n < 63; t = strtok(NULL, " "))
		argv[n++] = t;
	argv[n] = NULL;
	pid_t pid = fork();
	if (pid == 0) {
		execvp(argv[0], argv);
		_exit(127);
	}
	if (pid > 0)
		waitpid(pid, &status, 0);
	free(buf);
	return pid > 0 && WIFEXITED(status) ? WEXITSTATUS(status) : -1;
}
