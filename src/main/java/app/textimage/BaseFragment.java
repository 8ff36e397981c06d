package app.textimage;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import audio.AudioController;
import audio.AudioDownloadManager;
import books.AppConfig;
import books.AppDefinition;
import books.AudioFile;
import books.AudioSource;
import books.Book;
import books.BookCollection;
import books.Reference;
import dialogs.Dialog;
import dialogs.DialogSettings;
import downloads.MediaDownload;
import media.FileUtils;
import media.FontProvider;
import media.TextRenderer;
import media.VideoMaker;
import model.FeatureSettings;
import model.FileType;
import platform.DeviceUtils;
import platform.PermissionHelper;
import platform.Storage;
import requests.AudioDownloadRequest;
import utils.DownloadItem;
import utils.StringUtils;
import widgets.AudioListener;

public abstract class BaseFragment extends Fragment {
    private FontProvider fontProvider;
    private AudioController audioController;
    private PermissionHelper permissions;
    private Storage storage;
    private TextRenderer textRenderer;
    private AudioFile requestedAudio;
    private Dialog progressDialog;

    public abstract int getMaxTextSize();

    protected abstract void runDownloadTask(DownloadItem request, String cachePath, AudioDownloadRequest callback);

    protected abstract void exportOrRetry(MediaDownload request, boolean retry, AudioDownloadRequest callback);

    protected void setupFragment() {
        getStorage().prepare();
    }

    public TextOnImageActivity getHostActivity() {
        return (TextOnImageActivity) getActivity();
    }

    public TextOnImageActivity getAppActivity() {
        return getHostActivity();
    }

    public AppDefinition getAppDefinition() {
        return getHostActivity().getAppDefinition();
    }

    public AppConfig getConfig() {
        return getAppDefinition().getConfig();
    }

    public FeatureSettings getFeatureSettings() {
        return getAppDefinition().getFeatures();
    }

    public FeatureSettings getShareSettings() {
        return getFeatureSettings();
    }

    public FontProvider getFontProvider() {
        if (fontProvider == null) {
            fontProvider = new FontProvider();
        }
        return fontProvider;
    }

    public TextRenderer getTextRenderer() {
        if (textRenderer == null) {
            textRenderer = new TextRenderer();
        }
        return textRenderer;
    }

    public PermissionHelper getPermissions() {
        if (permissions == null) {
            permissions = new PermissionHelper(requireActivity());
        }
        return permissions;
    }

    public Storage getStorage() {
        if (storage == null) {
            storage = new Storage(requireContext());
        }
        return storage;
    }

    public AudioController getAudioController() {
        if (audioController == null) {
            audioController = new AudioController(new AudioDownloadManager(getHostActivity().getDownloadFolder()));
        }
        return audioController;
    }

    public VideoMaker getMediaProcessor() {
        return getHostActivity().getMediaProcessor();
    }

    public Context getAppContext() {
        return requireContext().getApplicationContext();
    }

    public AssetManager getAssetManager() {
        return requireContext().getAssets();
    }

    public int getScreenWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }

    public int getScreenHeight() {
        return getResources().getDisplayMetrics().heightPixels;
    }

    public int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    public String getLocalizedString(String key) {
        Context context = requireContext();
        int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
        return id != 0 ? context.getString(id) : key;
    }

    public String getTempFolder() {
        return getStorage().getTempFolder();
    }

    public String getExportFileName(Reference reference) {
        String name = reference.asString().replace('.', '-');
        return StringUtils.isNotEmpty(name) ? name : "text-on-image";
    }

    /**
     * Under scoped storage the file is made in the temp folder and copied to the media store later;
     * otherwise it goes straight to the app's folder in Pictures or Movies.
     */
    public String getExportPath(Reference reference, String extension) {
        String fileName = getExportFileName(reference) + "." + extension;
        String folder = getTempFolder();
        if (!DeviceUtils.isScopedStorage()) {
            String publicFolder = Environment.getExternalStoragePublicDirectory(getStorage().getPublicFolder(fileName)).getPath();
            folder = FileUtils.combine(publicFolder, getAppDefinition().getFolderName());
        }
        return FileUtils.combine(folder, fileName);
    }

    public void trackShare(String kind, Reference reference) {
        Log.i("Share", kind + " " + reference.asString());
    }

    public void showProgress(DialogSettings settings) {
        dismissProgress();
        progressDialog = new Dialog(requireActivity(), settings);
        progressDialog.show();
    }

    public void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public void showDialog(DialogSettings settings) {
        new Dialog(requireActivity(), settings).show();
    }

    public void showMessage(String message) {
        Toast.makeText(getAppContext(), message, Toast.LENGTH_LONG).show();
    }

    public void showErrorMessage(String message) {
        showMessage(message);
    }

    public boolean isReady() {
        return isAdded() && getActivity() != null;
    }

    public boolean canDownloadWithoutConfirmation() {
        return getFeatureSettings().isEnabled("audio-download-without-confirmation");
    }

    public AudioSource getAudioSource() {
        return getAppDefinition().getAudioSource();
    }

    public void prepareAudio(AudioFile audioFile, AudioListener listener) {
        requestedAudio = audioFile;
        getAudioController().prepareAudio(audioFile, listener);
    }

    /**
     * The clip of the last prepareAudio call, which a download request is for.
     */
    public AudioFile getAudioFile(Book book, AudioSource source) {
        return requestedAudio;
    }

    public FileType getFileType(BookCollection collection) {
        return FileType.AUDIO;
    }

    public void downloadMedia(MediaDownload download, boolean retry, AudioDownloadRequest callback) {
        exportOrRetry(download, retry, callback);
    }

    public void requestMediaFile(MediaDownload download, boolean retry, AudioDownloadRequest callback) {
        String url = download.getSource().getBaseUrl() + download.getFilename();
        String folder = FileUtils.combine(getHostActivity().getDownloadFolder(), download.getCollection().getId());
        runDownloadTask(new DownloadItem(url, download.getFilename()), FileUtils.combine(folder, download.getFilename()), callback);
    }

    public String getDownloadTitle(DownloadItem item) {
        return getLocalizedString("Audio_Download_Title");
    }

    public String getDownloadMessage(DownloadItem item) {
        return item.getFilename();
    }
}
