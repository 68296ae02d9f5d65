/*
 * JNI glue to FFmpeg (5.1 API) for the app: media probing for FileBrowserFragment (naMI*) and
 * frame sampling into an android.graphics.Bitmap for VideoExtractionService (sampler_na*).
 * Pixels go through Bitmap.setPixels, so no libjnigraphics is needed.
 */
#include <jni.h>
#include <stdlib.h>
#include <libavformat/avformat.h>
#include <libavcodec/avcodec.h>
#include <libswscale/swscale.h>

#define S(n) Java_roman10_service_VideoExtractionService_sampler_1##n
#define MI(n) Java_roman10_video_videotogif_FileBrowserFragment_##n

static AVFormatContext *mi;	/* media info probe */

static AVFormatContext *fmt;	/* sampler state */
static AVCodecContext *dec;
static AVStream *st;
static AVFrame *frame, *tmp;
static AVPacket *pkt;
static struct SwsContext *sws;
static jobject bmp;
static jmethodID setPixels;
static uint32_t *pixels;
static int bw, bh;
static int64_t startPts;

JNIEXPORT jint JNICALL MI(naMIInit)(JNIEnv *env, jclass c, jstring path) {
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	int r = avformat_open_input(&mi, p, NULL, NULL);
	(*env)->ReleaseStringUTFChars(env, path, p);
	if (r == 0 && (r = avformat_find_stream_info(mi, NULL)) < 0)
		avformat_close_input(&mi);
	return r < 0 ? r : 0;
}

/** 0 no video stream, 1 video only, 2 video with audio. */
JNIEXPORT jint JNICALL MI(naMIGetMediaType)(JNIEnv *env, jclass c) {
	if (av_find_best_stream(mi, AVMEDIA_TYPE_VIDEO, -1, -1, NULL, 0) < 0)
		return 0;
	return av_find_best_stream(mi, AVMEDIA_TYPE_AUDIO, -1, -1, NULL, 0) < 0 ? 1 : 2;
}

JNIEXPORT void JNICALL MI(naMIClose)(JNIEnv *env, jclass c) {
	avformat_close_input(&mi);
}

JNIEXPORT jint JNICALL S(naInit)(JNIEnv *env, jclass c, jstring path) {
	const AVCodec *codec;
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	int r = avformat_open_input(&fmt, p, NULL, NULL);
	(*env)->ReleaseStringUTFChars(env, path, p);
	if (r < 0 || (r = avformat_find_stream_info(fmt, NULL)) < 0
			|| (r = av_find_best_stream(fmt, AVMEDIA_TYPE_VIDEO, -1, -1, &codec, 0)) < 0)
		return r;
	st = fmt->streams[r];
	dec = avcodec_alloc_context3(codec);
	avcodec_parameters_to_context(dec, st->codecpar);
	frame = av_frame_alloc();
	tmp = av_frame_alloc();
	pkt = av_packet_alloc();
	return avcodec_open2(dec, codec, NULL);
}

JNIEXPORT jintArray JNICALL S(naGetVideoRes)(JNIEnv *env, jclass c) {
	jint res[2] = { dec->width, dec->height };
	jintArray a = (*env)->NewIntArray(env, 2);
	(*env)->SetIntArrayRegion(env, a, 0, 2, res);
	return a;
}

JNIEXPORT jint JNICALL S(naGetDuration)(JNIEnv *env, jclass c) {
	return (jint)(fmt->duration / 1000);
}

JNIEXPORT jint JNICALL S(naGetFrameRate)(JNIEnv *env, jclass c) {
	return (jint)(av_q2d(av_guess_frame_rate(fmt, st, NULL)) + 0.5);
}

/** Frames of the video between the two times in ms. */
JNIEXPORT jint JNICALL S(naGetFrameCount)(JNIEnv *env, jclass c, jint startMs, jint endMs) {
	AVRational r = av_guess_frame_rate(fmt, st, NULL);
	return (jint)((int64_t)(endMs - startMs) * r.num / ((int64_t)r.den * 1000));
}

/** Seeks to startMs; later frames are scaled to width x height and drawn into bitmap. */
JNIEXPORT jint JNICALL S(naPrepareDisplay)(JNIEnv *env, jclass c, jobject bitmap, jint width, jint height, jint startMs) {
	bmp = (*env)->NewGlobalRef(env, bitmap);
	setPixels = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, bitmap), "setPixels", "([IIIIIII)V");
	bw = width;
	bh = height;
	pixels = malloc((size_t)width * height * 4);
	startPts = av_rescale_q(startMs, (AVRational){ 1, 1000 }, st->time_base)
			+ (st->start_time == AV_NOPTS_VALUE ? 0 : st->start_time);
	avcodec_flush_buffers(dec);
	return av_seek_frame(fmt, st->index, startPts, AVSEEK_FLAG_BACKWARD);
}

/** Decodes the next frame at or after the start into frame; frame keeps the last one at the end. */
static int nextFrame(void) {
	for (;;) {
		int r = avcodec_receive_frame(dec, tmp);
		if (r == 0) {
			if (tmp->best_effort_timestamp != AV_NOPTS_VALUE && tmp->best_effort_timestamp < startPts)
				continue;
			av_frame_unref(frame);
			av_frame_move_ref(frame, tmp);
			return 0;
		}
		if (r != AVERROR(EAGAIN))
			return r;
		if (av_read_frame(fmt, pkt) < 0) {
			avcodec_send_packet(dec, NULL);
		} else {
			if (pkt->stream_index == st->index)
				avcodec_send_packet(dec, pkt);
			av_packet_unref(pkt);
		}
	}
}

/** Decodes step frames forward and draws the last decoded one into the bitmap. */
JNIEXPORT jint JNICALL S(naGetVideoFrame)(JNIEnv *env, jclass c, jint step) {
	int i, r = 0;
	for (i = 0; i < step && r == 0; i++)
		r = nextFrame();
	if (!frame->data[0])
		return -1;
	sws = sws_getCachedContext(sws, frame->width, frame->height, frame->format, bw, bh,
			AV_PIX_FMT_RGB32, SWS_BILINEAR, NULL, NULL, NULL);
	uint8_t *dst[4] = { (uint8_t *)pixels };
	int stride[4] = { bw * 4 };
	sws_scale(sws, (const uint8_t *const *)frame->data, frame->linesize, 0, frame->height, dst, stride);
	jintArray a = (*env)->NewIntArray(env, bw * bh);
	(*env)->SetIntArrayRegion(env, a, 0, bw * bh, (jint *)pixels);
	(*env)->CallVoidMethod(env, bmp, setPixels, a, 0, bw, 0, 0, bw, bh);
	(*env)->DeleteLocalRef(env, a);
	return r;
}

JNIEXPORT jint JNICALL S(naFinish)(JNIEnv *env, jclass c, jobject bitmap) {
	if (bmp)
		(*env)->DeleteGlobalRef(env, bmp);
	bmp = NULL;
	free(pixels);
	pixels = NULL;
	sws_freeContext(sws);
	sws = NULL;
	av_frame_free(&frame);
	av_frame_free(&tmp);
	av_packet_free(&pkt);
	avcodec_free_context(&dec);
	avformat_close_input(&fmt);
	return 0;
}
