/*
 * Carries, in final fields set once by the constructor, the book collection, file name and audio
 * source of one download, read back through three getters.
 */
package downloads;

import books.AudioSource;
import books.Book;
import books.BookCollection;

public class MediaDownload {
    private final BookCollection collection;
    private final String filename;
    private final AudioSource source;

    public MediaDownload(BookCollection collection, Book book, String filename, AudioSource source) {
        this.collection = collection;
        this.filename = filename;
        this.source = source;
    }

    public BookCollection getCollection() {
        return collection;
    }

    public String getFilename() {
        return filename;
    }

    public AudioSource getSource() {
        return source;
    }
}
