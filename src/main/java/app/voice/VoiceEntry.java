/*
 * Holds a voice item's path, label and raw data; the key argument becomes the path, and only the
 * path and the data can be read back.
 */
package app.voice;

public class VoiceEntry {
    private String path;
    private byte[] data;

    private String label;

    public VoiceEntry(String key, String label, byte[] data) {
        this.path = key;
        this.label = label;
        this.data = data;
    }

    public String getPath() {
        return path;
    }

    public byte[] getData() {
        return data;
    }
}
