package audio;

import books.AudioFile;
import model.AudioInfo;
import widgets.CompletionListener;

public class AudioRequest {
    private final AudioFile audioFile;
    private final AudioInfo audioInfo = new AudioInfo();
    private CompletionListener onComplete;

    public AudioRequest(AudioFile audioFile) {
        this.audioFile = audioFile;
    }

    public AudioFile getAudioFile() {
        return audioFile;
    }

    public AudioInfo getAudioInfo() {
        return audioInfo;
    }

    public void setOnComplete(CompletionListener onComplete) {
        this.onComplete = onComplete;
    }

    public boolean hasOnComplete() {
        return onComplete != null;
    }

    public CompletionListener getOnComplete() {
        return onComplete;
    }
}
