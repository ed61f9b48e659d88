/*
 * Pairs a forward type with its content under the fixed command name ext_restful_forward. All
 * three fields are set once, can only be read through getters, and are stored as given, null
 * included.
 */
package bramevio.trueme.model.models;

/**
 * VoipForwardCommand object just include 'type','cmd','content' fields.
 */
public class VoipForwardCommand {

    public static final String EXT_RESTFUL_FORWARD = "ext_restful_forward";

    public final static String JSON_TYPE = "type";
    public final static String JSON_CONTENT = "content";

    private String cmd = EXT_RESTFUL_FORWARD;
    private String type;
    private String content;


    public VoipForwardCommand(String type, String content) {

        this.type = type;
        this.content = content;

    }


    public String getCmd() {
        return cmd;
    }

    public String getContent() {
        return content;
    }

    public String getType() {
        return type;
    }

}
