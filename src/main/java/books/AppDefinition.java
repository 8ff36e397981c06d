package books;

import android.content.res.AssetManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import model.FeatureSettings;
import model.ImageSets;
import styles.ColorThemes;
import styles.Font;
import styles.FontSet;
import styles.Styles;
import utils.FileHelper;

/**
 * The app's definition, read from assets/app.json.
 */
public class AppDefinition {
    private final String folderName;
    private final AppConfig config;
    private final Styles styles;
    private final FeatureSettings features;
    private final AudioSource audioSource;
    private final List<BookCollection> collections = new ArrayList<>();

    public static AppDefinition load(AssetManager assets) {
        try (InputStream in = assets.open("app.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            FileHelper.copy(in, out);
            return new AppDefinition(new JSONObject(out.toString(StandardCharsets.UTF_8.name())));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot read app.json", e);
        }
    }

    public AppDefinition(JSONObject json) throws JSONException {
        folderName = json.getString("folder-name");
        JSONObject fonts = json.getJSONObject("fonts");
        FontSet fontSet = new FontSet(fonts.getString("default"));
        JSONArray fontList = fonts.getJSONArray("list");
        for (int i = 0; i < fontList.length(); i++) {
            JSONObject font = fontList.getJSONObject(i);
            fontSet.add(new Font(font.getString("name"), font.getString("file")));
        }
        config = new AppConfig(fontSet, new ImageSets(json.getJSONObject("images")),
                json.getJSONObject("styles"), json.getLong("download-timeout"));
        JSONObject themes = json.getJSONObject("color-themes");
        styles = new Styles(new ColorThemes(themes.getJSONObject("themes")), themes.getString("current"));
        features = new FeatureSettings(json.getJSONObject("features"));
        audioSource = new AudioSource(json.getJSONObject("audio-source").getString("base-url"));
        JSONArray list = json.getJSONArray("collections");
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            BookCollection collection = new BookCollection(item.getString("id"), new FeatureSettings(item.optJSONObject("features")), fontSet);
            JSONArray books = item.getJSONArray("books");
            for (int j = 0; j < books.length(); j++) {
                JSONObject b = books.getJSONObject(j);
                Book book = new Book(b.getString("id"), b.getString("name"), b.optString("font"));
                JSONArray chapters = b.getJSONArray("chapters");
                for (int k = 0; k < chapters.length(); k++) {
                    JSONObject chapter = chapters.getJSONObject(k);
                    String audio = chapter.optString("audio");
                    book.addChapter(chapter.getInt("number"), new Chapter(audio.isEmpty() ? null : new AudioFile(audio, audioSource)));
                }
                collection.addBook(book);
            }
            collections.add(collection);
        }
    }

    public BookCollection getBookCollection(String id) {
        for (BookCollection collection : collections) {
            if (collection.getId().equals(id)) {
                return collection;
            }
        }
        return null;
    }

    public AppConfig getConfig() {
        return config;
    }

    public Styles getStyles() {
        return styles;
    }

    public String getFolderName() {
        return folderName;
    }

    public FeatureSettings getFeatures() {
        return features;
    }

    public AudioSource getAudioSource() {
        return audioSource;
    }

    /**
     * The book's name with the chapter and verses, for example "John 3:16".
     */
    public String getReferenceTitle(Reference reference) {
        BookCollection collection = getBookCollection(reference.getCollectionId());
        Book book = collection != null ? collection.getBook(reference.getBookId()) : null;
        String title = (book != null ? book.getName() : reference.getBookId()) + " " + reference.getChapterNumber();
        return reference.getVerses().isEmpty() ? title : title + ":" + reference.getVerses();
    }
}
