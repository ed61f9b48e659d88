/*
 * Server reply body; Gson fills mMessage from a JSON key of that name.
 */
package bramevio.trueme.cloud;

public class Status {
    public String mMessage;
}
