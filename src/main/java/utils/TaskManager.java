package utils;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import z1.CommandRunner;

public class TaskManager {
    private final CommandRunner runner;
    private final List<AsyncTask<?, ?, ?>> tasks = new ArrayList<>();

    public TaskManager(CommandRunner runner) {
        this.runner = runner;
    }

    public void add(AsyncTask<?, ?, ?> task) {
        tasks.add(task);
    }

    public void remove(AsyncTask<?, ?, ?> task) {
        tasks.remove(task);
    }

    /**
     * Stops the running ffmpeg command and every added task that has not finished.
     */
    public void cancelAll() {
        runner.reset();
        for (AsyncTask<?, ?, ?> task : new ArrayList<>(tasks)) {
            if (task.getStatus() != AsyncTask.Status.FINISHED) {
                task.cancel(true);
            }
        }
        tasks.clear();
    }
}
