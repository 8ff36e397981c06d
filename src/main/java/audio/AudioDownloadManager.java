package audio;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Finds downloaded audio in the download folder (one sub-folder per collection). The folder is
 * listed again only after setRefreshNeeded(true).
 */
public class AudioDownloadManager {
    private final String downloadFolder;
    private final Map<String, String> files = new HashMap<>();
    private boolean refreshNeeded = true;

    public AudioDownloadManager(String downloadFolder) {
        this.downloadFolder = downloadFolder;
    }

    public void setRefreshNeeded(boolean refreshNeeded) {
        this.refreshNeeded = refreshNeeded;
    }

    /**
     * The local path of the request's audio file, looked up in the given collection's folder, or in
     * every collection's folder when collectionId is null. Empty when it is not there.
     */
    public String getAudioPath(AudioRequest request, String collectionId) {
        if (refreshNeeded) {
            files.clear();
            File[] folders = new File(downloadFolder).listFiles(File::isDirectory);
            for (File folder : folders != null ? folders : new File[0]) {
                for (File file : folder.listFiles(File::isFile)) {
                    files.put(folder.getName() + "/" + file.getName(), file.getPath());
                    files.putIfAbsent(file.getName(), file.getPath());
                }
            }
            refreshNeeded = false;
        }
        String name = request.getAudioFile().getFilename();
        String path = files.get(collectionId != null ? collectionId + "/" + name : name);
        return path != null ? path : "";
    }
}
