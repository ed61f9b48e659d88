/*
 * Holds one key string; only classes in this package can call its constructor.
 */
package bramevio.trueme.cloud.ruby.model;

public class SoftKeyData{
    public String keyData;

    SoftKeyData(String keyData){
        this.keyData = keyData;
    }
}
