/*
 * Unchecked error that the tests expect setKeys to throw for malformed keys.
 */
package bridgeutil.errors;

public class BridgeError extends RuntimeException {

    public BridgeError(String message) {
        super(message);
    }
}
