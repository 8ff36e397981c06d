package books;

public class Reference {
    private final String collectionId;
    private final String bookId;
    private final int chapterNumber;
    private final String verses;

    /**
     * Reads "collection.book.chapter.verses", for example "C01.JHN.3.16". Missing parts stay empty.
     */
    public Reference(String reference) {
        String[] parts = reference != null ? reference.split("\\.", 4) : new String[0];
        collectionId = parts.length > 0 ? parts[0] : "";
        bookId = parts.length > 1 ? parts[1] : "";
        int chapter = 0;
        try {
            chapter = parts.length > 2 ? Integer.parseInt(parts[2]) : 0;
        } catch (NumberFormatException e) {
            chapter = 0;
        }
        chapterNumber = chapter;
        verses = parts.length > 3 ? parts[3] : "";
    }

    public String asString() {
        StringBuilder sb = new StringBuilder(collectionId);
        if (!bookId.isEmpty()) {
            sb.append('.').append(bookId).append('.').append(chapterNumber);
            if (!verses.isEmpty()) {
                sb.append('.').append(verses);
            }
        }
        return sb.toString();
    }

    public String getCollectionId() {
        return collectionId;
    }

    public String getBookId() {
        return bookId;
    }

    public int getChapterNumber() {
        return chapterNumber;
    }

    public String getVerses() {
        return verses;
    }
}
