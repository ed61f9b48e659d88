/*
 * A checked exception for handshake failures, whose public reason and payload fields every
 * constructor leaves null for callers to set.
 */
package handshake;

/**
 * Handshake用例外
 */
public class HandshakeException extends Exception {
    public String reason;
    public Object payload;

    public HandshakeException(String message) {
        super(message);
    }

    public HandshakeException(String message, Throwable cause) {
        super(message, cause);
    }

    public HandshakeException(Throwable cause) {
        super(cause);
    }
}
