/*
 * Builds a message page from argument resource IDs and a "tag" string, then passes positive and
 * negative clicks to a ButtonListener with that tag. onCreateView does all the setup: the
 * congratulation tag inflates a separate layout and returns it early, while every other tag fills
 * the main layout. For the PIN notice tag, the stored portal password is drawn as four digit
 * images. A clicked video-hint link opens a video through ACTION_VIEW.
 */
package bramevio.trueme.ui.widget;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util.DebugLog;
import app.util.WalletUtils;

import bramevio.trueme.model.SharedPrefManager;

import com.fiziico.r2.R;

public class MessageFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = DebugLog.getTagPrefix() + MessageFragment.class.getSimpleName();

    public interface ButtonListener {
        void onPositiveButton(String fragmentTag);

        void onNegativeButton(String fragmentTag);
    }

    protected TextView titleText;
    protected ImageView imageView;
    protected TextView summaryText;
    private RelativeLayout trioPin;
    private ImageView trioPinImage1;
    private ImageView trioPinImage2;
    private ImageView trioPinImage3;
    private ImageView trioPinImage4;
    protected Button negativeButton;
    protected Button positiveButton;
    /**
     * May be null; onClick checks it, so clicks are ignored until setListener is called.
     */
    private ButtonListener listener;
    protected TextView videoLink;
    protected String fragmentTag;
    /**
     * Defaults to the class tag and is used by the PIN helpers' logging.
     */
    private String logTag = TAG;

    /**
     * Maps one character '0'–'9' to its white digit drawable; any other character logs an error
     * and yields 0.
     */
    private int getPinImageResource(char c) {
        switch (c) {
            case '0':
                return R.drawable.pin0_w;
            case '1':
                return R.drawable.pin1_w;
            case '2':
                return R.drawable.pin2_w;
            case '3':
                return R.drawable.pin3_w;
            case '4':
                return R.drawable.pin4_w;
            case '5':
                return R.drawable.pin5_w;
            case '6':
                return R.drawable.pin6_w;
            case '7':
                return R.drawable.pin7_w;
            case '8':
                return R.drawable.pin8_w;
            case '9':
                return R.drawable.pin9_w;
            default:
                DebugLog.logError(logTag, "getImageResource(): no match number");
                return 0;
        }
    }

    /**
     * Needs exactly four characters, one per image slot. For "2580" the slots show pin2, pin5,
     * pin8 and pin0. A null or wrong-length value logs an error and leaves the images unchanged.
     */
    private void setTrioPinImage(String pin) {
        DebugLog.logDebug(logTag, "setTrioPinImage()");
        if (pin == null || pin.length() != 4) {
            DebugLog.logError(logTag, "setTrioPinImage: trioPin is null or length should be 4");
            return;
        }
        char[] pinCharArray = pin.toCharArray();
        trioPinImage1.setImageDrawable(getResources().getDrawable(getPinImageResource(pinCharArray[0])));
        trioPinImage2.setImageDrawable(getResources().getDrawable(getPinImageResource(pinCharArray[1])));
        trioPinImage3.setImageDrawable(getResources().getDrawable(getPinImageResource(pinCharArray[2])));
        trioPinImage4.setImageDrawable(getResources().getDrawable(getPinImageResource(pinCharArray[3])));
    }

    public void setListener(ButtonListener listener) {
        this.listener = listener;
    }

    //Fragment
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_message, container, false);
        titleText = view.findViewById(R.id.title);
        summaryText = view.findViewById(R.id.summary);
        imageView = view.findViewById(R.id.image);
        trioPin = view.findViewById(R.id.trio_pin);
        trioPinImage1 = view.findViewById(R.id.trio_pin_image_1);
        trioPinImage2 = view.findViewById(R.id.trio_pin_image_2);
        trioPinImage3 = view.findViewById(R.id.trio_pin_image_3);
        trioPinImage4 = view.findViewById(R.id.trio_pin_image_4);
        videoLink = view.findViewById(R.id.video_link);
        SpannableString spanString = new SpannableString(this.getString(R.string.oobe_otp_video_hint));
        // Underlines the whole hint, from index 0 to its length.
        spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
        videoLink.setText(spanString);
        videoLink.setOnClickListener(this);
        negativeButton = view.findViewById(R.id.negative_button);
        positiveButton = view.findViewById(R.id.positive_button);
        Button button = view.findViewById(R.id.negative_button);
        // Both buttons and the video link share this fragment's onClick, which tells them apart by
        // view ID.
        button.setOnClickListener(this);
        Button confirmButton = view.findViewById(R.id.positive_button);
        confirmButton.setOnClickListener(this);

        Bundle bundle = getArguments();
        if (bundle != null) {
            fragmentTag = bundle.getString("tag", null);
            // The congratulation layout shows the zh-TW wording image or the English one, and
            // wires only its positive button. It returns before the remaining arguments are read,
            // so title, image, summary and negative-button keys are ignored for this tag.
            if ("tag_congratulation".equals(fragmentTag)) {
                View congratulationView = inflater.inflate(R.layout.fragment_message_congratulation, container, false);
                if (WalletUtils.getLocaleTag().equalsIgnoreCase("zh-TW")) {
                    ImageView im = congratulationView.findViewById(R.id.wording);
                    im.setVisibility(View.VISIBLE);
                } else {
                    ImageView im = congratulationView.findViewById(R.id.wording_en);
                    im.setVisibility(View.VISIBLE);
                }
                positiveButton = congratulationView.findViewById(R.id.positive_button);
                Button congratulationConfirmButton = congratulationView.findViewById(R.id.positive_button);
                congratulationConfirmButton.setOnClickListener(this);
                // A missing key falls back to the confirm label; an explicit -1 keeps the layout's
                // own text.
                int resId = bundle.getInt("positive_button_res_id", R.string.button_confirm);
                if (resId != -1) {
                    positiveButton.setText(resId);
                }
                return congratulationView;
            }
            int id = bundle.getInt("title_res_id", -1);
            if (id != -1) {
                titleText.setText(id);
            }
            // The PIN row appears only for the PIN notice tag and only when a password is stored.
            String pin = SharedPrefManager.getInstance(getContext()).loadR2PortalPassword();
            if ("tag_pin_notice".equals(fragmentTag) && !TextUtils.isEmpty(pin)) {
                trioPin.setVisibility(View.VISIBLE);
                setTrioPinImage(pin);
            } else {
                trioPin.setVisibility(View.GONE);
            }
            int resId = bundle.getInt("image_res_id", 0);
            // -1 skips the call; a missing key gives 0, which is still passed to setImageResource.
            if (resId != -1) {
                imageView.setImageResource(resId);
            }
            // A missing key gives 0, not -1, so the resource branch runs and the video link is
            // hidden. Only an explicit -1 switches to the error-string mode.
            resId = bundle.getInt("summary_res_id", 0);
            if (resId != -1) {
                if ("tag_congratulation".equals(fragmentTag) && !TextUtils.isEmpty(pin)) {
                    summaryText.setText(R.string.oobe_congratulation_description_with_pin_code);
                } else {
                    summaryText.setText(resId);
                }
                videoLink.setVisibility(View.GONE);
            } else {
                // In error mode the summary is taken from "extra_error_string". The video link
                // appears only when that text contains the OTP-timeout key string.
                String extra = bundle.getString("extra_error_string");
                if (extra != null && extra.contains(getString(R.string.key_error_detail_msg_otp_incorrect_timeout))) {
                    videoLink.setVisibility(View.VISIBLE);
                } else {
                    videoLink.setVisibility(View.GONE);
                }
                if (extra != null) {
                    summaryText.setText(extra);
                }
            }
            // The negative button stays hidden unless a label resource is given.
            resId = bundle.getInt("negative_button_res_id", -1);
            if (resId != -1) {
                negativeButton.setText(resId);
                negativeButton.setVisibility(View.VISIBLE);
            } else {
                negativeButton.setVisibility(View.GONE);
            }
            resId = bundle.getInt("positive_button_res_id", R.string.button_confirm);
            if (resId != -1) {
                positiveButton.setText(resId);
            }
        }
        return view;
    }

    @Override
    public void onClick(View view) {
        // Dispatches on view ID; a null listener drops button clicks, and the video link starts an
        // ACTION_VIEW intent from the host activity.
        int id = view.getId();
        if (id == R.id.negative_button) {
            if (listener != null) {
                listener.onNegativeButton(fragmentTag);
            }
        } else if (id == R.id.positive_button) {
            if (listener != null) {
                listener.onPositiveButton(fragmentTag);
            }
        } else if (id == R.id.video_link) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=azz-dM7NiKY&feature=youtu.be"));
            getActivity().startActivity(i);
        }
    }
}
