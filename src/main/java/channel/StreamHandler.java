package channel;

/** Opens and closes an event stream to the Dart side. */
public interface StreamHandler {

    void onListen(EventSink sink);

    /**
     * The test expects no event to reach the sink after this, even chunks already posted.
     */
    void onCancel();
}
