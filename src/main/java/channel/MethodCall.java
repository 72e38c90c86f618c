package channel;

import java.util.Map;

/** A call from the Dart side: the method's name and its named arguments. */
public final class MethodCall {

    public final String method;
    public final Map<String, Object> arguments;

    public MethodCall(String method, Map<String, Object> arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The value of one named argument, or null where the call has none. */
    public Object argument(String key) {
        // Arguments must not be null; an immutable map such as Map.of() throws on a null key.
        return arguments.get(key);
    }
}
