/*
 * Holds a key's name, public part and data; the constructor is package-private, so only classes in
 * this package can create one.
 */
package bramevio.trueme.cloud.ruby.model;

public class CardKeyData {
    public String keyName;
    public String keyPublic;
    public String keyData;

    CardKeyData(String name, String pub, String data) {
        keyName = name;
        keyPublic = pub;
        keyData = data;
    }
}
