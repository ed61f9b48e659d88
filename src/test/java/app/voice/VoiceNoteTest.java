package app.voice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import bramevio.trueme.Phone;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.ui.contact.HistoryActivity;

import com.fiziico.r2.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import r2keycard.ShadowR2KeyCardGatt;

/**
 * A voice note in a chat: held on the mic button, the recorder takes the mic's sound (Robolectric's
 * audio record, fed a tone) and stores it encrypted; a tap on the recorded note plays it back
 * through the player onto the audio track.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowR2KeyCardGatt.class)
public class VoiceNoteTest {
    private Phone phone;

    @After
    public void stop() throws Exception {
        ShadowAudioRecord.clearSource();
        if (phone != null) phone.stop();
    }

    private static boolean touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        return view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, view.getWidth() / 2f, view.getHeight() / 2f, 0));
    }

    @Test
    public void aNoteHeldOnTheMicIsStoredEncryptedAndPlaysBack() throws Exception {
        phone = Phone.start("me@example.org", 30);
        // the mic hears a tone: 16-bit samples counting up
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            short sample;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = offset; i + 1 < offset + size; i += 2, sample += 97) {
                    data[i] = (byte) sample;
                    data[i + 1] = (byte) (sample >> 8);
                }
                return size;
            }
        });
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        ShadowAudioTrack.addAudioDataListener((track, audio, format) -> {
            synchronized (played) {
                played.write(audio, 0, audio.length);
            }
        });
        HistoryActivity chat = phone.open(HistoryActivity.class, phone.chatWith(phone.addFriend("Friend")));
        View mic = chat.findViewById(R.id.image_voice_record);
        View note = chat.findViewById(R.id.image_voice_recorded);
        chat.findViewById(R.id.buttonVoice).performClick();   // opens the voice panel
        Phone.waitFor(() -> mic.getWidth() > 0);

        assertTrue(touch(mic, MotionEvent.ACTION_DOWN));
        long held = System.currentTimeMillis();
        Phone.waitFor(() -> System.currentTimeMillis() - held > 1300);   // the user holds the button over a second
        touch(mic, MotionEvent.ACTION_UP);
        long heldSeconds = (System.currentTimeMillis() - held) / 1000;   // over one, more on a busy machine
        Phone.waitFor(() -> note.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, note.getVisibility());
        String shown = ((TextView) chat.findViewById(R.id.voice_waring)).getText().toString();
        assertTrue(shown, shown.matches("00:0[1-" + Math.min(9, heldSeconds) + "]"));
        File stored = new File(SharedPrefManager.getInstance().loadRecordedList().iterator().next());
        assertTrue(stored.getPath().startsWith(chat.getFilesDir().getPath() + "/secretFiles/voiceFiles/"));
        byte[] kept = Files.readAllBytes(stored.toPath());

        note.performClick();
        Phone.waitFor(() -> {
            synchronized (played) {
                return played.size() >= 16000 * 2;
            }
        });
        byte[] heard;
        synchronized (played) {
            heard = played.toByteArray();
        }
        // a second of the tone comes back, sample for sample, and the stored note does not hold it in the clear
        byte[] tone = new byte[2000];
        new Object() {
            short sample;

            void fill() {
                for (int i = 0; i < tone.length; i += 2, sample += 97) {
                    tone[i] = (byte) sample;
                    tone[i + 1] = (byte) (sample >> 8);
                }
            }
        }.fill();
        assertArrayEquals(tone, Arrays.copyOf(heard, tone.length));
        assertFalse(new String(kept, "ISO-8859-1").contains(new String(tone, "ISO-8859-1")));
    }
}
