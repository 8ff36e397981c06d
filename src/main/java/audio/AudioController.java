package audio;

import books.AudioFile;
import requests.AudioDownloadRequest;
import utils.StringUtils;
import widgets.AudioListener;

public class AudioController {
    private final AudioDownloadManager downloadManager;

    public AudioController(AudioDownloadManager downloadManager) {
        this.downloadManager = downloadManager;
    }

    public AudioDownloadManager getDownloadManager() {
        return downloadManager;
    }

    /**
     * Reports a local copy as ready, a file that its source can serve as a download, and anything
     * else as an error.
     */
    public void prepareAudio(AudioFile audioFile, AudioListener listener) {
        AudioDownloadRequest request = new AudioDownloadRequest(audioFile);
        if (audioFile == null) {
            request.getAudioInfo().setErrorMessage("This chapter has no audio.");
            listener.onAudioError(request);
            return;
        }
        String path = downloadManager.getAudioPath(request, null);
        if (StringUtils.isNotEmpty(path)) {
            request.getAudioInfo().setPath(path);
            listener.onAudioReady(request);
        } else if (audioFile.getSource() != null && StringUtils.isNotEmpty(audioFile.getSource().getBaseUrl())) {
            listener.onDownloadRequired(request);
        } else {
            request.getAudioInfo().setErrorMessage("Audio file not found: " + audioFile.getFilename());
            listener.onAudioError(request);
        }
    }
}
