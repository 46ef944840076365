/*
 * Lazily created singleton that lets native code drive audio recording and playback through
 * static_ entry points, each forwarding to the matching instance method on getInstance().
 * Recording goes through an AudioRecorder and playback through an AudioPlayer, both built in the
 * private constructor, so ActivityHolder must already hold an Activity when getInstance is first
 * called. The native methods run the other way: recorded PCM chunks, the saved-file path, playback
 * end, and AMR encoding and decoding are handled in native code. Pause and restart calls return -1
 * without touching the recorder or player, and the record time limit is only stored and returned.
 */
package com.welmerel.speech;

import android.util.Log;

import com.welmerel.speech.audio.AudioPlayer;
import com.welmerel.speech.audio.AudioRecorder;

import java.io.File;

public class SimpleSpeechEngineJava {

    /**
     * Created on the first getInstance call and never reset in this class.
     */
    static SimpleSpeechEngineJava instance = null;
    static String logTag = "SimpleSpeechEngineJava"; 

    /**
     * Runs under getInstance's lock. AudioPlayer reads the Activity's audio service, and
     * AudioRecorder calls Looper.prepare on this thread, which throws if the thread already has a
     * Looper.
     */
    private SimpleSpeechEngineJava() {

        player = new AudioPlayer(ActivityHolder.getActivity());
        recorder = new AudioRecorder();
    }

    /**
     * synchronized keeps two concurrent first calls from building two engines, each with its own
     * recorder and player.
     */
    public static synchronized SimpleSpeechEngineJava getInstance() {
        if (instance == null) {
            instance = new SimpleSpeechEngineJava();
        }

        return instance;
    }

    private AudioPlayer player;
    private AudioRecorder recorder;
    /**
     * Mirrors the last value given to setPlayVolume so getPlayVolume can answer without asking the
     * player; starts at full volume 1.0.
     */
    private float volume = 1.0f;
    /**
     * Stays -1 until setRecordTimeLimit is called; in these classes only getRecordTimeLimit reads
     * it.
     */
    private int recordTimeLimit = -1;

    public int requestRecordPermission() {
        return 0;
    }

    public int pauseRecord() {
        return -1;
    }

    public int restartRecord() {
        return -1;
    }

    /**
     * Passes its argument to the recorder's setChannelCount, then clears the recording flag. The
     * RecordThread notices on its next loop pass, so encoding and saving finish later and are
     * reported through onRecordSave.
     */
    public int endRecord(int sampleRate) {
        recorder.setChannelCount(sampleRate);
        return recorder.stopRecording();
    }

    public native void onRecordData(byte[] datas, int length, byte[] offsets);

    public native void onRecordSave(String savedPath);

    public native void onPlayEnd();

    /**
     * EncodeSaveThread calls this with the whole converted take just before onRecordSave.
     */
    public native void changePcmDataToEncAmrAndSave(byte[] pcmData, int length, String savedPath);

    /**
     * startPlay calls this to decode a non-wav file into a .wav beside it.
     */
    public native void changeEncAmrToPcmAndSave(String amrFilePath, String savedPath);

    /**
     * Returns 0 as soon as the RecordThread is started; capture failures are not reflected in this
     * value.
     */
    public int startRecord(String savePath) {
        Log.d(logTag, "startRecord " + savePath);

        return recorder.startRecording(savePath);
    }

    public void setPlayVolume(float volume) {
        this.volume = volume;
        player.setVolume(volume);
    }

    public float getPlayVolume() {
        return volume;
    }

    /**
     * A .wav path is played directly. Any other path is decoded once into path + ".wav", so
     * voice.amr becomes voice.amr.wav, and that file is reused on later calls because decoding
     * runs only when it is absent. Returns AudioPlayer.play's code: 0, or -1, -2 or -3 on setup
     * errors; calling again with the path that is playing stops it.
     */
    public int startPlay(String filePath) {

        int ret = 0;
        if (filePath.endsWith(".wav")) {

            ret = player.play(filePath);
        } else {

            String fileWavPath = filePath + ".wav";
            File file = new File(fileWavPath);
            if (!file.exists()) {
                changeEncAmrToPcmAndSave(filePath, fileWavPath);
            }
            ret = player.play(fileWavPath);
        }

        return ret;
    }

    public int pausePlay() {
        return -1;
    }

    public int restartPlay() {

        return -1;
    }

    /**
     * Always returns 0; AudioPlayer.stop does nothing when nothing is playing.
     */
    public int endPlay() {

        player.stop();
        return 0;
    }

    public void setRecordTimeLimit(int limit) {

        this.recordTimeLimit = limit;
    }

    public int getRecordTimeLimit() {

        return this.recordTimeLimit;
    }

    /**
     * The static wrappers below let callers without an instance reach the singleton; each one
     * creates it on first use.
     */
    public static int static_requestRecordPermission() {
        Log.d(logTag, "static_requestRecordPermission ");

        return getInstance().requestRecordPermission();
    }

    public static int static_pauseRecord() {

        return getInstance().pauseRecord();
    }

    public static int static_restartRecord() {

        return getInstance().restartRecord();
    }

    public static int static_endRecord(int sampleRate) {
        Log.d(logTag, "static_startRecord ");

        return getInstance().endRecord(sampleRate);
    }

    public static int static_startRecord(String savePath) {
        Log.d(logTag, "static_startRecord " + savePath);

        return getInstance().startRecord(savePath);
    }

    public static void static_setPlayVolume(float volume) {
        Log.d(logTag, "static_setPlayVolume ");

        getInstance().setPlayVolume(volume);
    }

    public static float static_getPlayVolume() {
        Log.d(logTag, "static_getPlayVolume ");

        return getInstance().getPlayVolume();
    }

    public static int static_pausePlay() {

        return getInstance().pausePlay();
    }

    public static int static_restartPlay() {

        return getInstance().restartPlay();
    }

    public static int static_endPlay() {
        Log.d(logTag, "static_endPlay ");

        return getInstance().endPlay();
    }

    public static int static_startPlay(String filePath) {
        Log.d(logTag, "static_startPlay " + filePath);

        return getInstance().startPlay(filePath);
    }

    public static void static_setRecordTimeLimit(int timeLimit) {
        Log.d(logTag, "static_setRecordTimeLimit ");

        getInstance().setRecordTimeLimit(timeLimit);
    }

    public static int static_getRecordTimeLimit() {
        Log.d(logTag, "static_getRecordTimeLimit ");

        return getInstance().getRecordTimeLimit();
    }

}
