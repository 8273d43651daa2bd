// The voice record player service (VoicePlaybackService) as its clients bind it: open a file,
// play, pause, stop, the file and state, the audio focus, and callbacks for what happens.
package com.almero.app.mms.ui.contentbox;

import com.almero.app.mms.ui.contentbox.IVoicePlaybackServiceCallback;

interface IVoicePlaybackService {
    void openFile(String path);
    boolean isPlaying();
    void stop();
    void pause();
    void play();
    String getPath();
    boolean registerCallback(IVoicePlaybackServiceCallback cb);
    boolean unregisterCallback(IVoicePlaybackServiceCallback cb);
    void requestAudioFocus();
    void abandonAudioFocus();
}
