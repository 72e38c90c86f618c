package channel;

/** The Dart side's end of an event stream. */
public interface EventSink {

    /**
     * CaptureTask posts each PCM chunk here through the engine's main handler.
     */
    void success(Object event);
}
