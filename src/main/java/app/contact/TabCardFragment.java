/*
 * Shows one key device as a card. onCreate deserializes a KeyDeviceItem from a JSON argument, and
 * onViewCreated chooses the picture and caption from it. A key-server device gets an animated
 * image, a fixed name and a decode check of an enterprise slogan image whose result is only
 * logged. Other devices get a v5 or r2 card image and their own name. onViewCreated relies on
 * onCreate having produced a non-null item.
 */
package app.contact;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.files.FileManager;
import app.util.DebugLog;
import app.util.GsonDeserializer;

import bramevio.trueme.model.models.KeyDeviceItem;
import bramevio.trueme.ui.widget.BaseFragment;

import com.fiziico.r2.R;

public class TabCardFragment extends BaseFragment {

    private final static String TAG = DebugLog.getTagPrefix() + "TabCardFragment";

    /**
     * Set only in onCreate and read without a null check in onViewCreated. The arguments must
     * therefore carry a JSON string that parses into an item.
     */
    private KeyDeviceItem keyDeviceItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        DebugLog.logDebug(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // A missing or empty string, and a null parse result below, are only logged, which
            // leaves keyDeviceItem null.
            String deviceJsonString = bundle.getString("extra_key_device_item");
            if (!TextUtils.isEmpty(deviceJsonString)) {
                keyDeviceItem = GsonDeserializer.fromJson2(deviceJsonString, KeyDeviceItem.class);
                if(keyDeviceItem == null){
                    DebugLog.logError(TAG, "mKeyDeviceItem should not null");
                }
            } else {
                DebugLog.logError(TAG, "deviceJsonString should not empty");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without attaching to the container; the card views are filled in later in
        // onViewCreated.
        return inflater.inflate(R.layout.tab_fragment_card, container, false);
    }

    @Override
    public void onDestroy() {
        DebugLog.logDebug(TAG, "onDestroy()");
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        DebugLog.logDebug(TAG, "onDestroyView()");
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        DebugLog.logDebug(TAG, "onPause()");
        super.onPause();
    }

    @Override
    public void onResume() {
        DebugLog.logDebug(TAG, "onResume()");
        super.onResume();
    }

    @Override
    public void onStart() {
        DebugLog.logDebug(TAG, "onStart()");
        super.onStart();
    }

    @Override
    public void onStop() {
        DebugLog.logDebug(TAG, "onStop()");
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ImageView cardImage = view.findViewById(R.id.card_image);
        TextView cardText = view.findViewById(R.id.card_text);

        // Key-server devices take the animated branch; all others take the static card art.
        if(keyDeviceItem.isKeyServerType()){
            cardImage.setImageResource(R.drawable.animation_splash_keyserver_turn_on);
            cardText.setText(getString(R.string.key_server_name));

            ImageView imageView = view.findViewById(R.id.card_image);
            // The cast holds because the resource set just above is an animation drawable; the
            // frame animation starts when the view is created.
            AnimationDrawable frameAnimation =
                    (AnimationDrawable) imageView.getDrawable();
            frameAnimation.start();

            // BitmapFactory.decodeFile returns null for a missing or undecodable file. That null,
            // like any exception, is only logged, and the bitmap is not used further.
            try {
                // Check that the enterprise slogan image can be decoded
                String logoPath = FileManager.getEnterpriseFolderPath(getContext()) + "/";
                String splash_title = logoPath + "r2_enterprise_slogan.png";
                Bitmap bitmapSplashTitle = BitmapFactory.decodeFile(splash_title);
                if (bitmapSplashTitle == null) {
                    DebugLog.logWarn(TAG, "onCreate: splash_title bitmap is null");
                }
            } catch (Exception e) {
                DebugLog.logWarn(TAG, "onCreate: splash_title Exception = " + e.toString());
            }

        } else {
            // v5 keys get the v5 card image, and every other non-server key gets the r2 image; the
            // caption is the item's name field in both cases.
            if(keyDeviceItem.isV5Key()){
                cardImage.setImageResource(R.drawable.v5_card_a);
            } else {
                cardImage.setImageResource(R.drawable.r2_card_a);
            }
            cardText.setText(keyDeviceItem.name);
        }

    }

}
