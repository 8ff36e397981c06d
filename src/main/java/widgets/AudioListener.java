/*
 * Callback set with four outcomes for an audio request, each handed the AudioRequest it concerns.
 */
package widgets;

import audio.AudioRequest;

public interface AudioListener {
    void onAudioReady(AudioRequest request);

    void onDownloadRequired(AudioRequest request);

    void onAudioError(AudioRequest request);

    void onAudioNotDownloaded(AudioRequest request);
}
