package bramevio.trueme.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.notification.VoipReason;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The reason a bye carries: the ending side turns its call state into a code, the other side
 * reads the code back and records it as an event on its own call.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CallEndReasonTest {

    private static VoipReason sentFor(int state) {
        VoipCall call = new VoipCall(5, 2, "callee@example", "caller@example");
        call.setState(state);
        return VoipReason.fromJsonString(VoipReason.toJsonString(new VoipReason(call)));
    }

    @Test
    public void byeReasonsRoundTripFromTheEndingCallsState() {
        VoipReason manual = sentFor(12);              // Manual Hang Up
        assertTrue(manual.isNormalEnd());
        assertTrue(manual.isCallerManualHangUp());
        assertTrue(sentFor(3).isBusy());              // callee doesn't get key
        assertTrue(sentFor(11).isBusy());             // R2 Disconnect
        assertTrue(sentFor(20).isLocalCancel());
        assertTrue(sentFor(5).isTimeout());
        assertEquals(1006, sentFor(9).getCode());     // ring timeout
        assertEquals(0, sentFor(13).getCode());       // unlisted state
        VoipReason broken = VoipReason.fromJsonString("not json");
        assertEquals(0, broken.getCode());
        assertFalse(broken.isNormalEnd());
    }

    @Test
    public void receivedByeEventsBecomeTheCallsState() {
        VoipCall call = new VoipCall(5, 1, "me@example", "peer@example");
        call.applyEvent(9);                           // normal end
        assertEquals(11, call.getState());
        call.applyEvent(17);                          // local cancel
        assertEquals(20, call.getState());
        call.applyEvent(42);                          // not an event: state kept
        assertEquals(20, call.getState());
        call.applyEvent(15);                          // caller's manual hang-up
        assertEquals(19, call.getState());
    }
}
