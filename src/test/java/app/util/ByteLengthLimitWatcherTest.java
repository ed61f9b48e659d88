/*
 * Checks how ByteLengthLimitWatcher trims an EditText, editing it through append and insert so the
 * watcher sees each change.
 */
package app.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.EditText;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the watcher needs only a context
public class ByteLengthLimitWatcherTest {
    /**
     * Each test gets a fresh field, so limits never mix.
     */
    private EditText field(int max) {
        EditText text = new EditText(RuntimeEnvironment.getApplication());
        text.addTextChangedListener(new ByteLengthLimitWatcher(max));
        return text;
    }

    @Test
    public void wideCharactersCountTwoAndTheNewestInputIsTrimmed() {
        // With a limit of 5 and wide characters counting two, "ab" plus "中文" would be 6, so the
        // last character goes and 4 remain. Adding "x" reaches 5, and "y" would make 6, so it is
        // removed even though it went in at the front.
        EditText text = field(5);
        text.append("ab");
        text.append("中文");
        assertEquals("ab中", text.getText().toString());
        text.getText().insert(0, "x");
        assertEquals("xab中", text.getText().toString());
        text.getText().insert(0, "y");
        assertEquals("xab中", text.getText().toString());
    }

    @Test
    public void negativeLimitDeletesAllTypedText() {
        EditText text = field(-3);
        text.append("abc");
        assertEquals("", text.getText().toString());
    }
}
