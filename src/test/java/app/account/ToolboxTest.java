/*
 * Opens the settings list and the screens it leads to, then checks what each row starts. clickRow
 * is the shared entry point, also used by the other account tests: it finds a row by its adapter
 * item id, clicks it and returns the next activity the settings started, or null when the row only
 * shows a dialog. The deletion test reads a four-digit password from the dialog, types it twice on
 * the PIN screen the dialog starts and waits until the server drops the account.
 */
package app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import android.widget.ListAdapter;
import android.widget.ListView;

import bramevio.trueme.Phone;
import bramevio.trueme.model.RubyCloudManager;
import bramevio.trueme.ui.toolbox.AboutActivity;
import bramevio.trueme.ui.toolbox.PinCodeActivity;
import bramevio.trueme.ui.toolbox.ToolboxActivity;
import bramevio.trueme.ui.toolbox.WebViewActivity;
import bramevio.trueme.ui.widget.MessageDialogFragment;
import com.fiziico.r2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import r2keycard.ShadowR2KeyCardGatt;

/** Settings (ToolboxActivity), about, webmail: each opened as the app opens it, behind the key login. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowR2KeyCardGatt.class)
public class ToolboxTest {
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = Phone.start("owner@example.org", 30);
    }

    @After
    public void tearDown() throws Exception {
        phone.stop();
    }

    /** Clicks the settings row of the given type (the adapter's item id) and returns what it started. */
    public static Intent clickRow(ToolboxActivity toolbox, long type) {
        ListView list = toolbox.findViewById(R.id.toolboxList);
        ListAdapter adapter = list.getAdapter();
        // Matching on getItemId lets rows change position without changing the ids the tests use;
        // i is the position passed to performItemClick.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItemId(i) == type) {
                list.performItemClick(list.getChildAt(i), i, type);
                Phone.settle();
                // Robolectric returns null here when the click started no activity, which callers
                // assert for rows that only show a dialog.
                return shadowOf(toolbox).getNextStartedActivity();
            }
        }
        // If no row has that id, the AssertionError names the missing id.
        throw new AssertionError("no settings row " + type);
    }

    @Test
    public void settingsOpenAboutWithItsLegalPages() {
        ToolboxActivity toolbox = phone.open(ToolboxActivity.class, new Intent());
        assertFalse(toolbox.isFinishing());
        Intent about = clickRow(toolbox, 6);
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());

        AboutActivity screen = phone.open(AboutActivity.class, about);
        ListView legal = screen.findViewById(R.id.bottom_list);
        // Expects at least four legal entries, of which index 1 opens the terms page through an
        // ACTION_VIEW intent.
        assertTrue(legal.getAdapter().getCount() >= 4);
        legal.performItemClick(legal.getChildAt(1), 1, 1);
        Intent terms = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertTrue(terms.getDataString().contains("/legal/terms"));
    }

    /** The dialog the settings screen shows on top of itself. */
    private static MessageDialogFragment dialogOf(ToolboxActivity toolbox) {
        // The first MessageDialogFragment wins; if there is none, the test fails at once rather
        // than with a null pointer later.
        for (Fragment fragment : toolbox.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MessageDialogFragment) {
                return (MessageDialogFragment) fragment;
            }
        }
        throw new AssertionError("no dialog shown");
    }

    @Test
    public void deletingTheCloudAccountTakesThePasswordTheServerGaveAndStartsOver() {
        // Gives the account a user token before the settings open, so the deletion row is
        // exercised with a token present.
        phone.addUserToken();
        ToolboxActivity toolbox = phone.open(ToolboxActivity.class, new Intent());
        assertNull(clickRow(toolbox, 12));
        MessageDialogFragment dialog = dialogOf(toolbox);
        String shown = ((TextView) dialog.getView().findViewById(R.id.description_text)).getText().toString();
        // The lazy .*? stops at the first run of four digits and .* drops the rest: "type 4821 to
        // confirm" becomes "4821", and "12345" becomes "1234".
        String password = shown.replaceAll(".*?(\\d{4}).*", "$1");
        dialog.getView().findViewById(R.id.confirm_button).performClick();
        Phone.settle();
        Intent confirm = shadowOf(toolbox).getNextStartedActivity();
        // The confirm button leads to the PIN screen in its account-deletion state.
        assertEquals("STATE_DELETE_ACCOUNT_PIN_CODE", confirm.getStringExtra("extra_pin_code_state"));

        PinCodeActivity pin = phone.open(PinCodeActivity.class, confirm);
        EditText entry = pin.findViewById(R.id.passcode);
        // The password is entered twice, like any set-type PIN.
        entry.setText(password);
        Phone.settle();
        entry.setText(password);
        Phone.waitFor(() -> phone.server.state().account(phone.email) == null);
        assertNull(phone.server.state().account(phone.email));
        Phone.settle();
        assertTrue(pin.isFinishing());
        // After deletion the onboarding flag reads false, so the app starts over from setup.
        assertFalse(RubyCloudManager.getInstance().isOOBECompleted());
    }

    @Test
    public void webmailLoadsTheDomainsWebmailPage() {
        // The URL reaches WebViewActivity in an extra; the test checks only that this exact URL is
        // the last one the WebView loaded.
        String url = phone.server.baseUrl() + "webmail/";
        Intent intent = new Intent().putExtra("extra_webpage_url", url);
        WebViewActivity webmail = phone.open(WebViewActivity.class, intent);
        WebView page = webmail.findViewById(R.id.webview);
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
    }
}
