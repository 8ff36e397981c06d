/*
 * Cancels work by resetting the CommandRunner it was given.
 */
package utils;

import z1.CommandRunner;

public class TaskManager {
    private final CommandRunner runner;

    public TaskManager(CommandRunner runner) {
        this.runner = runner;
    }

    /**
     * Stops the running ffmpeg command.
     */
    public void cancelAll() {
        runner.reset();
    }
}
