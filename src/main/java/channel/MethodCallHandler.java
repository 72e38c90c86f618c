package channel;

/** Handles the method calls that the Dart side makes. */
public interface MethodCallHandler {

    /**
     * Implementations answer through result exactly once, as Result requires.
     */
    void onMethodCall(MethodCall call, Result result);
}
