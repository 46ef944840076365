/*
 * Captures one take from the microphone as 16-bit mono PCM at AudioRecorder's sample rate, in
 * 512-byte reads, until the owner's recording flag is cleared or a read fails. Reads that are all
 * zero are dropped until the first one with sound; after that each chunk goes to native code
 * through onRecordData and is appended to a builder. When capture ends the whole take is converted
 * and handed to an EncodeSaveThread, and the AudioRecord is released.
 */
package com.welmerel.speech.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.duoyiengine.extend.ByteArrayBuilder;
import com.welmerel.speech.SimpleSpeechEngineJava;

class RecordThread extends Thread {

    final AudioRecorder owner;

    RecordThread(AudioRecorder owner) {

        this.owner = owner;
    }
    
    private void recordLoop() {
        
        final String tag = "CCAudioRecorder";
        int buffersize = AudioRecord.getMinBufferSize(AudioRecorder.sampleRate,
                AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                AudioRecorder.sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT, buffersize);
        final int BUFFER_SIZE = 512;
        byte[] buffer = new byte[BUFFER_SIZE];
        
        // leading silence is skipped until the first non-zero sample arrives
        boolean skippingLeadingSilence = true;

        // If the AudioRecord did not initialize, startRecording is skipped; its reads then return
        // an error code and the loop ends at once.
        try {
            if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                Log.d(tag, "before startRecording");
                audioRecord.startRecording();
                Log.d(tag, "after startRecording");

                Log.d(tag, "_durun " + audioRecord.getState());
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        
        ByteArrayBuilder datas = new ByteArrayBuilder();
        int totalRead = 0;
        
        while (owner.recording) {
            int read = audioRecord.read(buffer, 0, BUFFER_SIZE);
            
            if (skippingLeadingSilence) {
                
                // A read of 0 or an error code falls through: 0 is only logged, and an error code
                // ends the take.
                if (read>0) {
                    // Once a chunk holds a non-zero byte the flag stays off, so later silent
                    // chunks are kept.
                    if (!AudioRecorder.isSilent(buffer, read)) {
                        skippingLeadingSilence = false;
                    }
                    else
                    {
                        continue;
                    }
                }
            }
            
            if (read > 0) {
                datas.append(buffer, read);

                // The factor is sampleRate / 8000; at the starting 8000 Hz a 512-byte read reports
                // 512, and 16000 Hz would double it.
                int length = AudioRecorder.sampleRate * read / 8000;

                // The same buffer is refilled by the next read, so the receiver must copy what it
                // needs before returning.
                SimpleSpeechEngineJava.getInstance().onRecordData(buffer, length, null);

                totalRead += read;

            } else {
                Log.d(tag, "mAudioRecorder.read " + read + " bytes");
                if (read < 0) {
                    break;
                }
          }
        }

       // With 16 bits and the recorder's rate, convertPcm leaves an 8000 Hz take unchanged.
       byte[] pcm = datas.toByteArray();
        if (pcm.length > 0) {
            pcm = AudioRecorder.convertPcm(pcm, AudioRecorder.sampleRate, 16);
            new EncodeSaveThread(owner, pcm, pcm.length, owner.outputPath).start();
        }

        // Released after the hand-off, and also when capture never started.
        audioRecord.release();
        
    }
    

    /**
     * Any exception from the loop, such as an AudioRecord constructor failure, is logged and ends
     * the thread without a report to native code.
     */
    public void run() {
        try {
           recordLoop();

        } catch (Exception e) {
            String tag = "CCAudioRecorder";
            Log.d(tag, "run " + e.getMessage());
            e.printStackTrace();
        }
    }
    
}
