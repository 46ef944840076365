/*
 * Controls microphone capture by setting a recording flag and starting a RecordThread that polls
 * it, and offers static helpers that turn 8-bit or 16-bit PCM into 16-bit PCM at 8000 Hz. The rate
 * helpers treat data as 16-bit little-endian mono: 16000 Hz input keeps every other sample, 4000
 * Hz input repeats each sample, and 8000 Hz passes through unchanged. The class also serves as its
 * own Handler's callback, forwarding message 0 to onRecordData.
 */
package com.welmerel.speech.audio;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.welmerel.speech.SimpleSpeechEngineJava;

public class AudioRecorder implements Handler.Callback {

    private static int[] SAMPLE_RATES = new int[] { 8000, 16000, 4000 };
    private static int[] BIT_DEPTHS = new int[] { 16, 8 };

    /**
     * Each unsigned 8-bit sample becomes a signed 16-bit little-endian sample: 0x80 becomes 0,
     * 0xFF becomes 0x7F00 and 0x00 becomes 0x8000. Null or empty input returns null.
     */
    public static byte[] convert8To16(byte[] pcm8Data) {
        byte[] pcm16 = null;
        if (pcm8Data != null && pcm8Data.length > 0) {
            pcm16 = new byte[pcm8Data.length * 2];
            for (int i = 0; i < pcm8Data.length; i++) {
                short temp = pcm8Data[i];
                temp = (short) (temp & 0xFF);
                temp = (short) (temp - 128 << 8);
                pcm16[i * 2] = (byte) (temp & 0xFF);
                pcm16[i * 2 + 1] = (byte) ((temp & 0xFF00) >> 8);
            }
        }

        return pcm16;
    }

    /**
     * Returns null for null or empty input and for any rate other than 8000, 16000 or 4000. At
     * 16000 each 4 bytes keep their first sample, so 8 bytes become 4, and the length must be a
     * multiple of 4; at 4000 each 2-byte sample is written twice, so 4 bytes become 8.
     */
    public static byte[] resample(byte[] pcm16Data, int sampleRate) {
        if (pcm16Data == null || pcm16Data.length <= 0) {
            return null;
        }
        switch (sampleRate) {
        case 8000:
            break;
        case 16000:
            byte[] halved = new byte[pcm16Data.length / 2];
            for (int i = 0; i < pcm16Data.length; i += 4) {
                halved[i / 2] = pcm16Data[i];
                halved[i / 2 + 1] = pcm16Data[i + 1];
            }
            pcm16Data = halved;
            break;
        case 4000:
            byte[] doubled = new byte[pcm16Data.length * 2];
            for (int i = 0; i < pcm16Data.length; i += 2) {
                doubled[i * 2] = pcm16Data[i];
                doubled[i * 2 + 1] = pcm16Data[i + 1];

                doubled[i * 2 + 2] = pcm16Data[i];
                doubled[i * 2 + 3] = pcm16Data[i + 1];
            }
            pcm16Data = doubled;
            break;
        default:
            pcm16Data = null;
        }
        return pcm16Data;
    }

    /**
     * Any bit depth other than 16 or 8 returns null.
     */
    public static byte[] convertPcm(byte[] pcmData, int sampleRate, int bitDepth) {
        byte[] converted = null;
        switch (bitDepth) {
        case 16:
            converted = AudioRecorder.resample(pcmData, sampleRate);
            break;
        case 8:
            converted = AudioRecorder.resample(AudioRecorder.convert8To16(pcmData), sampleRate);
            break;
        }

        return converted;
    }

    /**
     * Checks raw bytes, so a 16-bit sample counts as sound if either byte is non-zero; length is
     * clamped to the buffer size.
     */
    public static boolean isSilent(byte[] pcmData, int length) {
        boolean isSilent = true;

        length = (length <= pcmData.length ? length : pcmData.length);

        for (int i = 0; i < length; i++) {
            if (pcmData[i] != 0) {
                isSilent = false;
                break;
            }
        }
        return isSilent;
    }

    private Handler handler;

    /**
     * Looper.prepare gives the constructing thread the Looper the Handler needs; it throws if that
     * thread already has one.
     */
    public AudioRecorder() {
        Looper.prepare();
        handler = new Handler(this);
    }

    /**
     * Static, so every recorder shares one capture rate; RecordThread uses it both for the
     * AudioRecord and for conversion.
     */
    static int sampleRate = 8000;
    String outputPath = "";
    /**
     * volatile so the RecordThread sees stopRecording's change on its next loop pass.
     */
    volatile boolean recording = false;
    int channelCount = 1;

    /**
     * Only clears the flag; the RecordThread finishes its current read, then converts and saves
     * the take.
     */
    public int stopRecording() {
        recording = false;

        return 0;
    }

    /* 启动录音机 */
    public int startRecording(String path) {

        // Stored before the thread starts; RecordThread reads it only once the take ends.
        outputPath = path;
        recording = true;

        new RecordThread(this).start();

        return 0;
    }

    public void setChannelCount(int channelCount) {
        this.channelCount = channelCount;
    }

    /**
     * Message 0 carries a byte[] in obj and its valid length in arg1; other codes are ignored.
     * Returning false lets the Handler's own handleMessage run as well.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
        case 0:
            byte[] buffer = (byte[]) msg.obj;
            SimpleSpeechEngineJava.getInstance().onRecordData(buffer, msg.arg1, null);
            break;
        }
        return false;
    }

}
