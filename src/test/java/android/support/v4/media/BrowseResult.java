/*
 * Captures what the service under test sends: onResultSent stores the result and marks it sent.
 * Both fields are volatile, so a test reading from one thread sees writes made on another.
 */
package android.support.v4.media;

/**
 * A MediaBrowserServiceCompat.Result that a test can hand to onLoadChildren and read back (its
 * constructor is package-private in the support library).
 */
public class BrowseResult<T> extends MediaBrowserServiceCompat.Result<T> {
    private volatile T _value;
    private volatile boolean _sent;

    public BrowseResult() {
        super("test");
    }

    @Override
    void onResultSent(T result) {
        _value = result;
        _sent = true;
    }

    public boolean isSent() { return _sent; }

    public T value() { return _value; }
}
