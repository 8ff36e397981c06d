/*
 * An AudioRequest for one AudioFile that adds nothing to its parent.
 */
package requests;

import audio.AudioRequest;
import books.AudioFile;

public class AudioDownloadRequest extends AudioRequest {
    public AudioDownloadRequest(AudioFile audioFile) {
        super(audioFile);
    }
}
