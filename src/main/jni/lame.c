/*
 * The "Lame" library: myConvertService's JNI wrapper over libmp3lame. convertMP3 encodes a raw
 * take (mono 16-bit little-endian PCM) into a constant-bitrate MP3, writing the percent done into
 * a progress file as it goes.
 */
#include <jni.h>
#include <stdio.h>
#include <lame/lame.h>

#define PCM_SAMPLES 8192
#define MP3_BYTES (PCM_SAMPLES * 5 / 4 + 7200)

static void write_progress(const char *path, int percent)
{
    FILE *progress = fopen(path, "w");
    if (progress != NULL) {
        fprintf(progress, "%d", percent);
        fclose(progress);
    }
}

JNIEXPORT void JNICALL Java_com_solladex_android_services_myConvertService_convertMP3(JNIEnv *env,
        jclass clazz, jstring path, jstring mp3Path, jstring progressPath, jint sampleRate, jint bitRate)
{
    const char *raw_name = (*env)->GetStringUTFChars(env, path, NULL);
    const char *mp3_name = (*env)->GetStringUTFChars(env, mp3Path, NULL);
    const char *progress_name = (*env)->GetStringUTFChars(env, progressPath, NULL);
    FILE *raw = fopen(raw_name, "rb");
    FILE *mp3 = fopen(mp3_name, "wb");

    if (raw != NULL && mp3 != NULL) {
        short pcm[PCM_SAMPLES];
        unsigned char buffer[MP3_BYTES];
        long total, done = 0;
        size_t read;
        int written;
        lame_global_flags *lame = lame_init();

        fseek(raw, 0, SEEK_END);
        total = ftell(raw);
        fseek(raw, 0, SEEK_SET);

        lame_set_in_samplerate(lame, sampleRate);
        lame_set_out_samplerate(lame, sampleRate);
        lame_set_num_channels(lame, 1);
        lame_set_mode(lame, MONO);
        lame_set_VBR(lame, vbr_off);
        lame_set_brate(lame, bitRate);
        lame_set_bWriteVbrTag(lame, 0);
        lame_init_params(lame);

        while ((read = fread(pcm, sizeof(short), PCM_SAMPLES, raw)) > 0) {
            written = lame_encode_buffer(lame, pcm, pcm, (int) read, buffer, MP3_BYTES);
            fwrite(buffer, 1, written, mp3);
            done += read * sizeof(short);
            write_progress(progress_name, (int) (done * 100 / total));
        }
        written = lame_encode_flush(lame, buffer, MP3_BYTES);
        fwrite(buffer, 1, written, mp3);
        write_progress(progress_name, 100);
        lame_close(lame);
    }

    if (raw != NULL)
        fclose(raw);
    if (mp3 != NULL)
        fclose(mp3);
    (*env)->ReleaseStringUTFChars(env, path, raw_name);
    (*env)->ReleaseStringUTFChars(env, mp3Path, mp3_name);
    (*env)->ReleaseStringUTFChars(env, progressPath, progress_name);
}
