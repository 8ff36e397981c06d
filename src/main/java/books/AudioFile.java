package books;

public class AudioFile {
    private final String filename;
    private final AudioSource source;

    public AudioFile(String filename, AudioSource source) {
        this.filename = filename;
        this.source = source;
    }

    public String getFilename() {
        return filename;
    }

    public AudioSource getSource() {
        return source;
    }
}
