package channel;

/** The reply to one method call: exactly one of these is called. */
public interface Result {

    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    /**
     * The reply for an unknown method name, including a null one.
     */
    void notImplemented();
}
