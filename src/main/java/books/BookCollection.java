package books;

import java.util.ArrayList;
import java.util.List;

import model.FeatureSettings;
import styles.FontSet;

public class BookCollection {
    private final String id;
    private final FeatureSettings features;
    private final FontSet fontSet;
    private final List<Book> books = new ArrayList<>();

    public BookCollection(String id, FeatureSettings features, FontSet fontSet) {
        this.id = id;
        this.features = features;
        this.fontSet = fontSet;
    }

    public String getId() {
        return id;
    }

    public void addBook(Book book) {
        books.add(book);
    }

    public Book getBook(String bookId) {
        for (Book book : books) {
            if (book.getId().equals(bookId)) {
                return book;
            }
        }
        return null;
    }

    public String getFontName(Book book) {
        return book.getFont();
    }

    public FontSet getFontSet(Book book) {
        return fontSet;
    }

    public FeatureSettings getFeatures() {
        return features;
    }
}
