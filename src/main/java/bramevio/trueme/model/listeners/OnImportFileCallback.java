/*
 * Import rejections: an encrypted file, an oversized file, or an oversized total.
 */
package bramevio.trueme.model.listeners;

public interface OnImportFileCallback {
    void onEncryptedFile(String name);
    void onFileOverSize(String name);
    void onTotalOverSize(int size);
}
