/*
 * Error payload mapped to JSON by Jackson, holding a code from a fixed set and optional info text,
 * read and written through the annotated constructors and getters.
 */
package bramevio.trueme.rtc.signal;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;

public class ErrorCode {

    public enum ErrCode {
        /**
         * Jackson matches these constant names exactly against the text of the "code" field.
         */
        user_not_exist, malform_msg, unknown
    }

    ErrCode code;
    String info;

    @JsonCreator
    public ErrorCode(@JsonProperty("code") ErrCode c, @JsonProperty("info") String infoStr) {
        this.code = c;
        this.info = infoStr;
    }

    /**
     * Builds an error with no info. info stays null, which makes toString leave the info key out.
     */
    @JsonCreator
    public ErrorCode(@JsonProperty("code") ErrCode c) {
        this.code = c;
    }

    @JsonGetter("code")
    public ErrCode code() {
        return this.code;
    }

    @JsonGetter("info")
    public String info() {
        return this.info;
    }

    @Override
    public String toString() {
        // Values are printed without quotes. For example, user_not_exist with info abc gives
        // {"code":user_not_exist, "info":abc}.
        if (this.info != null) {
            return String.format("{\"code\":%s, \"info\":%s}", this.code, this.info);
        } else {
            return String.format("{\"code\":%s}", this.code);
        }

    }
}
