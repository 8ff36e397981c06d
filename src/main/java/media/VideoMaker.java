package media;

import android.content.Context;

import java.io.File;

import books.AudioFile;
import books.Reference;
import model.FileType;
import z1.CommandRunner;

/**
 * Builds the ffmpeg commands for the video export and runs them through the command runner.
 */
public class VideoMaker {
    /**
     * Gives callers a type of VideoMaker's own; it adds no methods to CommandRunner.Callback.
     */
    public interface Listener extends CommandRunner.Callback {
    }

    private final Context context;
    private final CommandRunner runner;
    private final String downloadFolder;

    public VideoMaker(Context context, CommandRunner runner, String downloadFolder) {
        this.context = context;
        this.runner = runner;
        this.downloadFolder = downloadFolder;
    }

    public void convertAudio(Reference reference, AudioFile audioFile, String inPath, String outPath, Listener listener, boolean flag) {
        // -y overwrites the output and -vn drops any video stream, so only AAC audio is written.
        runner.runCommand(context, "-y -i " + quote(inPath) + " -vn -c:a aac " + quote(outPath), listener);
    }

    /**
     * The still image is repeated at 2 frames a second until the audio ends; the size is rounded
     * down to even numbers, which H.264 with yuv420p needs. zerolatency stops x264 buffering frames,
     * which otherwise keeps the video running for seconds after the audio.
     */
    public void createVideo(String imagePath, String audioPath, String outPath, Listener listener) {
        // -shortest ends the video with the audio, since the looped image never ends. faststart
        // puts the index first so playback can begin before the whole file is read.
        String command = "-y -loop 1 -framerate 2 -i " + quote(imagePath) + " -i " + quote(audioPath)
                + " -c:v libx264 -tune zerolatency -pix_fmt yuv420p -vf scale=trunc(iw/2)*2:trunc(ih/2)*2"
                + " -c:a aac -shortest -movflags +faststart " + quote(outPath);
        runner.runCommand(context, command, listener);
    }

    public String findMediaFile(String filename, FileType type, String collectionId) {
        // Looked up as downloadFolder/collectionId/filename. Returns "" when the file is not
        // there.
        File file = new File(new File(downloadFolder, collectionId), filename);
        return file.exists() ? file.getPath() : "";
    }

    private static String quote(String path) {
        // Quotes keep a path with spaces as one argument.
        return "\"" + path + "\"";
    }
}
