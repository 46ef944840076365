/*
 * Plays one audio file at a time through a single MediaPlayer that is reset and reused for each
 * file. Before playback it broadcasts a pause command to the music service, noting whether music
 * was active, and resumes it from stop or when PlaybackCompletionListener sees the file end.
 * currentPath tracks the file now playing, so a second play call with the same path acts as a
 * toggle and stops it.
 */
package com.welmerel.speech.audio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class AudioPlayer {

    Activity activity = null;
    String currentPath = "";
    /**
     * Set only when pauseMusicService saw music active; resumeMusicService sends its command only
     * then, and clears the flag.
     */
    private boolean musicPaused;
    private MediaPlayer mediaPlayer;
    private AudioManager audioManager;

    /**
     * The Activity must be non-null, since its audio service is fetched here and the audio mode is
     * set to normal.
     */
    public AudioPlayer(Activity activity) {
        this.activity = activity;
        this.mediaPlayer = new MediaPlayer();
        this.audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        this.audioManager.setMode(AudioManager.MODE_NORMAL);
        this.init();
    }

    private void init() {
    }

    /**
     * The broadcast is sent whether or not music was active; only the flag depends on
     * isMusicActive.
     */
    private void pauseMusicService() {
        Intent musicServiceIntent = new Intent("com.android.music.musicservicecommand");
        musicServiceIntent.putExtra("command", "pause");
        if (this.audioManager.isMusicActive()) {
            this.musicPaused = true;
        }

        if (this.activity != null) {
            this.activity.sendBroadcast(musicServiceIntent);
        }

    }
    
    //-1:IllegalArgumentException, -2:IllegalStateException, -3:IOException  

    public int play(String musicPath) {
        
        // Whatever is playing is stopped first, so a new path replaces it, while the same path
        // returns 0 right after stopping.
        if (this.isPlaying())
        {
            this.mediaPlayer.stop();
            
            if (currentPath.equals(musicPath)) {//同一path直接停止，不需要重新mediaPlayer.start播放
                
                currentPath = "";
                return 0;
            }
                        
        }
        
        this.pauseMusicService();

        currentPath =musicPath;
        // reset returns the player to its idle state, so a new data source can be set after an
        // earlier stop or completion.
        this.mediaPlayer.reset();

        try {
            File file = new File(musicPath);
            FileInputStream fis = new FileInputStream(file);
            // A missing file throws FileNotFoundException, which is an IOException, so play
            // returns -3 and playback does not start.
            this.mediaPlayer.setDataSource(fis.getFD());
            fis.close();
            this.mediaPlayer.setOnCompletionListener(new PlaybackCompletionListener(this));
            this.mediaPlayer.prepare();
        }catch (IllegalArgumentException e) {
            e.printStackTrace();
            return -1;
        }  
        catch (IllegalStateException e) {
            e.printStackTrace();
            return -2;
        } 
        catch (IOException e) {
            e.printStackTrace();
            return -3;
        }

        this.mediaPlayer.start();
        return 0;
    }

    /**
     * Acts only while playing; after natural completion the listener has already cleared
     * currentPath and resumed music.
     */
    public void stop() {
        if (this.isPlaying()) {
            this.mediaPlayer.stop();
            currentPath = "";
            this.resumeMusicService();
        }

    }

    public void setVolume(float volume) {
        if (this.mediaPlayer != null) {
            this.mediaPlayer.setVolume(volume, volume);
        }

    }

    public void resumeMusicService() {
        if (this.musicPaused) {
            Intent musicServiceIntent = new Intent("com.android.music.musicservicecommand");
            musicServiceIntent.putExtra("command", "togglepause");
            this.musicPaused = false;
            if (this.activity != null) {
                this.activity.sendBroadcast(musicServiceIntent);
            }

        }
    }

    public boolean isPlaying() {
        return this.mediaPlayer.isPlaying();
    }
}
