/*
 * Plain holder of three string fields, each starting empty rather than null.
 */
package bramevio.trueme.model.models;

public class KeyServerKeyInfo {
    public String accountKeyPublicKey = "";
    public String eMailAccount = "";
    public String accountKeyTumple = "";
}
