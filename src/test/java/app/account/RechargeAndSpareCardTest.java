package app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import app.callback.RechargeCallback;
import app.keydevice.SpareKeyDeviceFragment;
import bramevio.trueme.Phone;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.ui.toolbox.SpareKeyActivity;
import bramevio.trueme.ui.toolbox.ToolboxActivity;
import com.fiziico.r2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import r2keycard.ShadowR2KeyCardGatt;

/** Recharge picker and the spare card screen, each opened the way the app opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowR2KeyCardGatt.class)
public class RechargeAndSpareCardTest {
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = Phone.start("owner@example.org", 30);
    }

    @After
    public void tearDown() throws Exception {
        phone.stop();
    }

    private static <T extends Fragment> T shown(androidx.fragment.app.FragmentActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    @Test
    public void theRechargePickerOffersScanAndWebsiteAndClosesOnAChoice() {
        ToolboxActivity top = phone.open(ToolboxActivity.class, new Intent());
        SwitchboardManager.getInstance(phone.app).showRechargePickerDialog(new RechargeCallback() {
        });
        Phone.settle();
        RechargePickerFragment picker = shown(top, RechargePickerFragment.class);
        ListView choices = picker.getView().findViewById(R.id.picker_list);
        assertEquals(2, choices.getAdapter().getCount());
        choices.performItemClick(choices.getChildAt(1), 1, 1);
        Phone.settle();
        assertTrue(shown(top, RechargePickerFragment.class) == null);
    }

    @Test
    public void theSpareCardScreenAsksForTheSpareCardOfThisAccount() {
        SpareKeyActivity spare = phone.open(SpareKeyActivity.class, new Intent());
        assertFalse(spare.isFinishing());
        SpareKeyDeviceFragment page = shown(spare, SpareKeyDeviceFragment.class);
        assertEquals("type_spare_key", page.getArguments().getString("extra_key_client_type"));
    }
}
