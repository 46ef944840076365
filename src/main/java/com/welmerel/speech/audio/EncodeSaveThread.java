/*
 * Encodes a finished recording off the capture thread: run hands the PCM buffer to the native AMR
 * encoder to save at outputPath, then reports that path through onRecordSave.
 */
package com.welmerel.speech.audio;

import com.welmerel.speech.SimpleSpeechEngineJava;

class EncodeSaveThread extends Thread {
    
    
    public EncodeSaveThread(AudioRecorder owner,byte[] pcm, int readSize, String outputPath) {
        this.owner = owner;
        this.pcm = pcm;
        this.length = readSize;
        this.outputPath = outputPath;
    }
    
    final AudioRecorder owner; 
    byte[] pcm;
    int length;
    String outputPath;
    
    public void run(){
        
        // A null buffer skips both the save and the report.
        if (pcm != null) {
            SimpleSpeechEngineJava.getInstance().changePcmDataToEncAmrAndSave(pcm, pcm.length, outputPath);
            SimpleSpeechEngineJava.getInstance().onRecordSave(outputPath);
        }
    }
}
