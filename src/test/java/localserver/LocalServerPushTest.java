package localserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import bramevio.trueme.rtc.PushSignalService;
import bramevio.trueme.rtc.signal.EventCode;
import bramevio.trueme.rtc.signal.PushServerResponse;
import bramevio.trueme.rtc.signal.SignalMessage;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/** The app's push client (PushSignalService, built as RTCSignalingService builds it) against the server stand-in. */
public class LocalServerPushTest {
    private LocalServer server;

    @Before
    public void startServer() {
        server = LocalServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private String register(String email) throws Exception {
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), "{\"email\":\"" + email + "\"}");
        Request request = new Request.Builder().url(server.baseUrl() + "api/accounts/registration/email").post(body).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            JsonObject json = JsonParser.parseString(response.body().string()).getAsJsonObject();
            return json.get("sipAccount").getAsString();
        }
    }

    @Test
    public void pushIsRefusedWithoutLicenceAndQueuedForTheReceiverWithOne() throws Exception {
        String alice = register("alice@example.org");
        String bob = register("bob@example.org");
        server.state().takePushes(bob); // the registration's own push
        PushSignalService push = new Retrofit.Builder().baseUrl(server.baseUrl())
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(JacksonConverterFactory.create())
                .build().create(PushSignalService.class);
        SignalMessage message = new SignalMessage(SignalMessage.Type.req, alice, bob, EventCode.offer, "hello", UUID.randomUUID());

        String refused = push.pushSignalMessage("app-token", alice, "vid", message).execute().body();
        assertTrue(PushServerResponse.getPushServerResponsefromJson(refused).isExpired());
        assertTrue(server.state().takePushes(bob).isEmpty());

        long inAYear = System.currentTimeMillis() + 365L * 86400000L;
        server.state().setLicenseExpiry("alice@example.org", inAYear);
        String toUnlicensed = push.pushSignalMessage("app-token", alice, "vid", message).execute().body();
        assertTrue(PushServerResponse.getPushServerResponsefromJson(toUnlicensed).isReceiverExpired());

        server.state().setLicenseExpiry("bob@example.org", inAYear);
        String accepted = push.pushSignalMessage("app-token", alice, "vid", message).execute().body();
        assertFalse(PushServerResponse.getPushServerResponsefromJson(accepted).isExpired());
        List<Map<String, Object>> queued = server.state().takePushes(bob);
        assertEquals(1, queued.size());
        assertEquals("\"hello\"", String.valueOf(queued.get(0).get("data")));
        assertTrue(server.state().takePushes(bob).isEmpty());
    }
}
