// What VoicePlaybackService tells its clients: playback finished, or the audio focus was taken
// again or given up.
package com.almero.app.mms.ui.contentbox;

oneway interface IVoicePlaybackServiceCallback {
    void onPlayCompleted();
    void onRequestAudioFocus();
    void onAbandonAudioFocus();
}
