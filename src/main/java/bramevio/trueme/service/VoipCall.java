/*
 * Holds the data of one call: its type, direction, the two numbers, an id, a start time, an
 * integer state, an ended flag and a map of extras. The id is random unless the caller gives one.
 * State starts at 0 and is changed either directly through setState or by applyEvent, which turns
 * event codes into reason codes. toString prints type 1 calls in a short form and all other types
 * with the state's reason text and the start time.
 */
package bramevio.trueme.service;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class VoipCall
{
    /**
     * Stays 0 until setStartTime is called, and toString prints that value.
     */
    private long startTime;
    private int    type  = 0;
    private int    direction = 0;
    private UUID   callId;
    private final String fromNumber;
    private final String toNumber;
    /**
     * Holds a reason code, which describeReason turns into text.
     */
    private int    state;
    private Map    extras;
    private boolean ended;

    public VoipCall(int type, int direction, String fromNumber, String toNumber)
    {
        callId = UUID.randomUUID();
        this.type = type;
        this.direction = direction;
        this.fromNumber = fromNumber;
        this.toNumber = toNumber;
        state = 0;
        // Initial capacity 5; getExtra returns null for a key never put.
        extras = new HashMap(5);
        ended = false;
    }

    public VoipCall(int type, int direction, String fromNumber, String toNumber, UUID callId)
    {
        this.callId = callId;
        this.type = type;
        this.direction = direction;
        this.fromNumber = fromNumber;
        this.toNumber = toNumber;
        state = 0;
        extras = new HashMap(5);
        ended = false;
    }

    private static String describeReason(int reasonCode)
    {
        // Codes without a case, including 10 and the 18 and 19 that applyEvent can store, fall to
        // the default. For example, 18 prints "unknown reasonCode =18".
        switch(reasonCode)
        {
            case 0:
                return "none";

            case 1:
                return "reject cs during voip";

            case 2:
                return "cs call handup";

            case 3:
                return "callee doesn't get key";

            case 4:
                return "decoder crashed";

            case 5:
                return "STRANGER";

            case 6:
                return "SIGNALING_ACK_TIMEOUT";

            case 7:
                return "SIGNALING_ACK_KEYLOCKED";

            case 8:
                return "REMOTE_OFFLINE";

            case 9:
                return "RING_TIMEOUT";

            case 11: // 11
                return "R2 Disconnect";

            case 12:
                return "Manual Hang Up";

            case 20:
                return "Permission insufficient";

            case 10:
            default:
                return (new StringBuilder()).append("unknown reasonCode =").append(reasonCode).toString();
        }
    }

    public String getFromNumber()
    {
        return fromNumber;
    }

    public String getToNumber()
    {
        return toNumber;
    }

    public int getDirection()
    {
        return direction;
    }

    public UUID getCallId()
    {
        return callId;
    }

    boolean isEnded()
    {
        return ended;
    }

    Object getExtra(String key)
    {
        return extras.get(key);
    }

    public int getState()
    {
        return state;
    }

    public long getStartTime()
    {
        return startTime;
    }

    public int getType()
    {
        return type;
    }

    public void markEnded()
    {
        ended = true;
    }

    // Maps a call event to the reason code kept as the call state
    void applyEvent(int event)
    {
        // Unlisted events leave the state unchanged. For example, event 9 stores 11, which prints
        // as "R2 Disconnect", and event 17 stores 20, which prints as "Permission insufficient".
        switch(event)
        {
            case 9:
                setState(11);
                break;

            case 10:
                setState(5);
                break;

            case 11:
                setState(18);
                break;

            case 13:
                setState(12);
                break;

            case 15:
                setState(19);
                break;

            case 17:
                setState(20);
                break;

            default:
                break;
        }
    }

    void putExtra(String key, Object value)
    {
        extras.put(key, value);
    }

    void setState(int state)
    {
        this.state = state;
    }

    void setStartTime(long startTime)
    {
        this.startTime = startTime;
    }

    @Override
    public String toString()
    {
        // A direction of 1 prints as "in"; every other value, including the default 0, prints as
        // "out".
        String dir = direction == 1 ? "in" : "out";
        // For type 1 the reason and start time are left out. Every form prints toNumber first,
        // then "->", then fromNumber.
        if(type == 1)
            return (new StringBuilder()).append("CS(").append(callId.toString()).append(")[").append(dir).append("][").append(toNumber).append(" -> ").append(fromNumber).append("]").toString();
        else
            return (new StringBuilder()).append("{").append(describeReason(state)).append("}[").append(startTime).append("]").append(" <= Voip(").append(callId.toString()).append(")[").append(dir).append("][").append(toNumber).append(" -> ").append(fromNumber).append("]").toString();
    }
}
