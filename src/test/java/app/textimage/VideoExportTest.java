/*
 * Drives the save-video menu action from start to finish, using the ffmpeg and ffprobe
 * command-line tools, which must be on the PATH. Tests make audio with ffmpeg and either place it
 * where the app looks for chapter audio or serve it from a loopback HttpServer. They then check
 * toasts, dialogs, leftover ffmpeg child processes, the server's requests and the MP4 stored in
 * the MediaStore. await drains the main looper between sleeps, because conversion and download
 * finish off the main thread, and any server is stopped after each test.
 */
package app.textimage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Menu;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VideoExportTest {
    /**
     * The server's handler thread adds to this list while the test thread reads it, and the
     * copy-on-write list lets both do so without locking.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private TextOnImageActivity activity;
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** The chapter's audio in the app's download folder, as app.json names it for JHN 3. */
    private static File audio() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "downloads/C01/B04___03_John.mp3");
    }

    /**
     * Runs ffmpeg quietly with overwrite on, a lavfi generator as input, the extra options and
     * then the output path, and fails the test unless ffmpeg exits with 0. The output format
     * follows the file extension unless -f is given.
     */
    private static File make(File out, String source, String... options) throws Exception {
        out.getParentFile().mkdirs();
        List<String> command = new ArrayList<>(List.of("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", source));
        command.addAll(List.of(options));
        command.add(out.getPath());
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
        return out;
    }

    private static boolean await(BooleanSupplier done) throws InterruptedException {
        // Up to 600 rounds of 50 ms, about 30 seconds, with the looper drained before each sleep.
        // It returns the final check so callers can assert on it.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Screens.idle();
            Thread.sleep(50);
        }
        return done.getAsBoolean();
    }

    private static long ffmpegRunning() {
        // Counts the test JVM's descendant processes whose command ends in ffmpeg, which covers
        // any process the app starts; a process with an unknown command does not count.
        return ProcessHandle.current().descendants().filter(p -> p.info().command().orElse("").endsWith("ffmpeg")).count();
    }

    private static boolean saved() {
        String toast = ShadowToast.getTextOfLatestToast();
        // A successful save shows a toast that starts with "Saved to " followed by the content
        // URI.
        return toast != null && toast.startsWith("Saved to ");
    }

    private static boolean noDialogShowing() {
        // True when no dialog shown during the test is still on screen.
        return ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing);
    }

    private void saveVideo() {
        // Menu item 203 is the save-video action, and idle lets it post its dialogs or start its
        // work.
        activity.onOptionsItemSelected(new RoboMenuItem(203));
        Screens.idle();
    }

    private static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        Screens.idle();
    }

    /** Opens the screen with the audio source pointed at a loopback server holding body (404 when null). */
    private void serve(byte[] body) throws Exception {
        // Port 0 lets the system choose a free port, which is read back below for the base URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath());
            // A length of -1 sends headers with no body, as the 404 case needs.
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        activity = Screens.open();
        // The base URL is set after the launch, so the existing activity's audio source must use
        // it when saveVideo runs later.
        activity.getAppDefinition().getAudioSource().setBaseUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    @Test
    public void saveVideoWithLocalAudioPutsAnMp4WithVideoAndAudioInTheMediaStore() throws Exception {
        // A one-second tone is written straight to the expected path, so no download is needed.
        make(audio(), "sine=d=1");
        activity = Screens.open();
        saveVideo();
        assertTrue(await(VideoExportTest::saved));
        // The toast text after the prefix is the MediaStore URI of the saved file.
        Uri uri = Uri.parse(ShadowToast.getTextOfLatestToast().substring("Saved to ".length()));
        assertTrue(uri.toString(), uri.toString().startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/"));
        File mp4 = File.createTempFile("stored", ".mp4");
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            Files.copy(in, mp4.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // ffprobe prints one codec type per stream, so the output must be a video stream followed
        // by an audio stream and nothing more.
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_type", "-of", "csv=p=0", mp4.getPath()).start();
        assertEquals("video\naudio", new String(probe.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim());
        // The intermediate MP4 in cache/temp, named after the reference with dots turned to
        // dashes, must be gone once saving ends.
        assertFalse("temp mp4 deleted", new File(activity.getCacheDir(), "temp/C01-JHN-3-16.mp4").exists());
        assertTrue(noDialogShowing());
    }

    @Test
    public void cancelOnTheProgressEndsFfmpegAndSavesNothing() throws Exception {
        // ten minutes of silence, so the conversion is still running when Cancel is pressed
        make(audio(), "anullsrc=r=48000:cl=stereo", "-t", "600", "-f", "flac");
        activity = Screens.open();
        saveVideo();
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        // Waits until ffmpeg is actually running, so Cancel has to stop a live process.
        assertTrue(await(() -> ffmpegRunning() > 0));
        long start = System.currentTimeMillis();
        // The neutral button is the progress dialog's Cancel, and ffmpeg must be gone within 1.5
        // seconds of the click.
        click(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(await(() -> ffmpegRunning() == 0));
        assertTrue("ended in time", System.currentTimeMillis() - start < 1500);
        // A short wait and idle give any late callback a chance to show a dialog or toast, and
        // none may appear.
        Thread.sleep(300);
        Screens.idle();
        assertFalse(progress.isShowing());
        assertEquals(0, ffmpegRunning());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void missingAudioIsDownloadedAfterYesThenTheVideoIsSaved() throws Exception {
        // A real one-second MP3 serves as the server's body, so the downloaded file can be
        // compared byte for byte.
        byte[] tone = Files.readAllBytes(make(File.createTempFile("tone", ".mp3"), "sine=d=1").toPath());
        serve(tone);
        saveVideo();
        // With no local audio, the first dialog asks whether to download it.
        assertEquals(activity.getString(R.string.Audio_Download_Confirm), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(await(VideoExportTest::saved));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Saved to content://"));
        // Exactly one request is made, for the chapter's file name under the base URL.
        assertEquals("[/B04___03_John.mp3]", requests.toString());
        assertArrayEquals(tone, Files.readAllBytes(audio().toPath()));
        assertTrue(noDialogShowing());
    }

    @Test
    public void noReferenceOffersNoVideoAndAChapterWithoutAudioSaysSo() {
        // With no reference, the menu keeps item 202 and drops items 201 and 203.
        activity = Screens.open(null, Screens.VERSE, null);
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(202));
        assertNull(menu.findItem(201));
        assertNull(menu.findItem(203));
        // Saving for this chapter stops at a toast, with no dialog and no ffmpeg process.
        activity = Screens.open("C01.JHN.2.1", Screens.VERSE, "John 2:1");
        saveVideo();
        assertEquals("This chapter has no audio.", ShadowToast.getTextOfLatestToast());
        assertTrue(noDialogShowing());
        assertEquals(0, ffmpegRunning());
    }

    @Test
    public void declinedOfflineOrMissingDownloadEndsWithoutVideo() throws Exception {
        serve(null);
        saveVideo();
        // Declining the download prompt closes it and starts nothing.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue("NO leaves nothing open", noDialogShowing());
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, saving shows a connect message instead of the prompt and makes
        // no request; the earlier network info is restored afterwards.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        saveVideo();
        assertEquals(activity.getString(R.string.Audio_Download_Connect), ShadowToast.getTextOfLatestToast());
        assertTrue(noDialogShowing());
        assertTrue(requests.isEmpty());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        saveVideo();
        click(DialogInterface.BUTTON_POSITIVE);
        // Accepting while the server answers 404 ends in a toast mentioning 404, after one request
        // and with no audio file left behind.
        assertTrue(await(() -> ShadowToast.getTextOfLatestToast().contains("404")));
        assertEquals(1, requests.size());
        assertFalse(audio().exists());
        assertTrue(noDialogShowing());
        // Waits for any late work, so a failed download must not lead to a saved toast.
        Thread.sleep(300);
        Screens.idle();
        assertFalse(saved());
    }
}
