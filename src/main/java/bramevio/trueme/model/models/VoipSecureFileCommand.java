/*
 * Records a secure file reference (uid, url and filename) under the fixed command name
 * ext_secure_file. Values are stored as given with no checks, and cmd has no getter.
 */
package bramevio.trueme.model.models;

/**
 * VoipSecureFileCommand object just include 'cmd','uid','url','filename' fields.
 */
public class VoipSecureFileCommand {


    public static final String EXT_SECURE_FILE = "ext_secure_file";

    public final static String JSON_UID = "uid";
    public final static String JSON_URL = "url";
    public final static String JSON_FILENAME = "filename";

    private String cmd = EXT_SECURE_FILE;
    private String uid;
    private String url;
    private String filename;

    public VoipSecureFileCommand(String uid, String url, String filename) {

        this.uid = uid;
        this.url = url;
        this.filename = filename;
    }

    public String getFilename() {
        return filename;
    }

    public String getUid() {
        return uid;
    }

    public String getUrl() {
        return url;
    }

}
