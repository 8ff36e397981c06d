package dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import utils.DownloadItem;

public class DownloadTasks {
    private static Activity host;

    public static void setHost(Activity activity) {
        host = activity;
    }

    /**
     * Runs as execute(url, path): the file is written next to path and renamed once complete, while
     * a dialog on the host shows the title and message.
     */
    public abstract static class DownloadTask extends AsyncTask<String, Integer, Boolean> {
        private final DownloadItem item;
        private AlertDialog dialog;
        private String error;

        public DownloadTask(DownloadItem item) {
            this.item = item;
        }

        public DownloadItem getItem() {
            return item;
        }

        protected abstract long getBufferSize();

        protected abstract void onDownloaded();

        protected abstract boolean isCancelable();

        protected abstract long getTimeout();

        protected abstract String getTitle();

        protected abstract String getMessage();

        @Override
        protected void onPreExecute() {
            dialog = new AlertDialog.Builder(host)
                    .setTitle(getTitle())
                    .setMessage(getMessage())
                    .setCancelable(isCancelable())
                    .show();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            File file = new File(params[1]);
            File partial = new File(params[1] + ".part");
            HttpURLConnection connection = null;
            try {
                File folder = file.getParentFile();
                if (folder != null) {
                    folder.mkdirs();
                }
                connection = (HttpURLConnection) new URL(params[0]).openConnection();
                connection.setConnectTimeout((int) getTimeout());
                connection.setReadTimeout((int) getTimeout());
                int status = connection.getResponseCode();
                if (status >= 400) {
                    error = "HTTP " + status + " " + connection.getResponseMessage();
                    return false;
                }
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                    byte[] buffer = new byte[(int) getBufferSize()];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                }
                if (!partial.renameTo(file)) {
                    error = "Cannot write " + file.getPath();
                    return false;
                }
                return true;
            } catch (IOException e) {
                error = e.toString();
                return false;
            } finally {
                partial.delete();
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            dialog.dismiss();
            if (success) {
                onDownloaded();
            } else {
                Toast.makeText(host, error, Toast.LENGTH_LONG).show();
            }
        }
    }
}
