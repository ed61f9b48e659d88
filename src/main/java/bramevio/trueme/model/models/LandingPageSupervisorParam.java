/*
 * Adds a JSON message to the landing page parameter; the object is stored and returned by
 * reference, so changes to it are seen by every holder.
 */
package bramevio.trueme.model.models;

import org.json.JSONObject;

public class LandingPageSupervisorParam extends LandingPageParam{
    private JSONObject messageJSON;

    public LandingPageSupervisorParam (int landingPageType, JSONObject messageJSON) {
        super (landingPageType);

        this.messageJSON = messageJSON;
    }

    public JSONObject getMessageJSON() {return messageJSON;}

    public void setMessageJSON(JSONObject messageJSON) {this.messageJSON = messageJSON;}
}
