/*
 * Wraps a key bundle string, storing it unchanged in keyData.
 */
package bramevio.trueme.cloud.ruby.model;

public class AuthOpAppendKeyServerKey {
    public String keyData;

    public AuthOpAppendKeyServerKey(String keyBundle) {
        this.keyData = keyBundle;
    }
}
