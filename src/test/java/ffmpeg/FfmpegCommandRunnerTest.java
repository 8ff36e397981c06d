/*
 * Checks FfmpegCommandRunner on three runs: a one-second generated clip, a missing input file, and
 * a long real-speed run that is reset after its first progress report. Each test goes through one
 * helper. The helper clears the two list fields and gathers the callback's success or failure text
 * in one and its progress values in the other. It then pumps Robolectric's main looper until an
 * outcome arrives or the wait runs out.
 */
package ffmpeg;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import z1.CommandRunner;

@RunWith(RobolectricTestRunner.class)
public class FfmpegCommandRunnerTest {
    private final FfmpegCommandRunner runner = new FfmpegCommandRunner();
    private final List<String> outcomes = new ArrayList<>();
    private final List<Integer> frames = new ArrayList<>();

    /** Runs the command, resetting the runner once it reported progress when cancel is set. */
    private String run(String command, boolean cancel) throws InterruptedException {
        outcomes.clear();
        frames.clear();
        runner.runCommand(null, command, new CommandRunner.Callback() {
            public void onSuccess(String message) {
                outcomes.add("success: " + message);
            }

            public void onFailure(String message) {
                outcomes.add("failure: " + message);
            }

            public void onProgress(String message, int progress) {
                frames.add(progress);
            }
        });
        // The loop waits at most 400 × 50 ms = 20 s, so a run that is never cancelled gives an
        // empty string rather than hanging. Cancelling resets the runner only once, after the
        // first progress value.
        for (int i = 0; i < 400 && outcomes.isEmpty(); i++) {
            if (cancel && !frames.isEmpty()) {
                runner.reset();
                cancel = false;
            }
            // Runs the tasks queued on Robolectric's paused main looper, so callbacks posted there
            // are delivered to the lists.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return String.join(",", outcomes);
    }

    @Test
    public void runReportsFramesThenSuccessAndABadCommandFails() throws Exception {
        assertEquals("success: Command execution completed successfully.",
                run("-y -f lavfi -i testsrc=d=1:s=64x48:r=10 -f null -", false));
        // testsrc at r=10 for d=1 yields 10 frames, so the last progress value is 10.
        assertEquals(10, (int) frames.get(frames.size() - 1));
        assertEquals("failure: Command execution failed", run("-i /nonexistent/in.wav -f null -", false));
    }

    @Test
    public void resetDuringARunReportsTheCancel() throws Exception {
        // -re runs at real speed: 60 s unless the reset ends the process
        assertEquals("failure: Command execution cancelled", run("-re -f lavfi -i testsrc=d=60:s=64x48:r=10 -f null -", true));
    }
}
