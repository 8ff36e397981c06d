/*
 * A single callback with no arguments, signalling that some work has finished.
 */
package widgets;

public interface CompletionListener {
    void onComplete();
}
