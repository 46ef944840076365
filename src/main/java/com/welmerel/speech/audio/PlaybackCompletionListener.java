/*
 * When the MediaPlayer finishes a file, tells native code playback ended, resumes any music the
 * player paused, and clears its current path.
 */
package com.welmerel.speech.audio;

import android.media.MediaPlayer;

import com.welmerel.speech.SimpleSpeechEngineJava;

class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {

    final AudioPlayer owner;

    PlaybackCompletionListener(AudioPlayer owner) {

        this.owner = owner;
    }

    public void onCompletion(MediaPlayer mediaPlayer) {

        SimpleSpeechEngineJava.getInstance().onPlayEnd();
        owner.resumeMusicService();

        owner.currentPath = "";
    }
}
