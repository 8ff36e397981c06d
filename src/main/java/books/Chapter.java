package books;

public class Chapter {
    private final AudioFile audioFile;

    public Chapter(AudioFile audioFile) {
        this.audioFile = audioFile;
    }

    public AudioFile getAudioFile() {
        return audioFile;
    }
}
