package books;

import java.util.HashMap;
import java.util.Map;

public class Book {
    private final String id;
    private final String name;
    private final String font;
    private final Map<Integer, Chapter> chapters = new HashMap<>();

    public Book(String id, String name, String font) {
        this.id = id;
        this.name = name;
        this.font = font;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getFont() {
        return font;
    }

    public void addChapter(int number, Chapter chapter) {
        chapters.put(number, chapter);
    }

    /**
     * A chapter that the app definition does not list has no audio.
     */
    public Chapter getChapter(int number) {
        return chapters.getOrDefault(number, new Chapter(null));
    }
}
