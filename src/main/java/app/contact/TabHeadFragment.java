/*
 * Shows one head image in a card and acts on taps on it. onCreate reads the fragment arguments
 * into fields (a contact type, a contact parsed from JSON with Gson, and the fake and v2 org
 * flags) and decides RR2 mode. onViewCreated then finds the card view, calls updateHeadView to
 * pick a drawable or stored bitmap from those fields, and attaches the tap handler, so the
 * arguments must be set before the fragment is created. A tap on the signed-up user's own contact
 * opens MainCropActivity; otherwise storage permission is requested under code 1104 and, once
 * granted, MainCropActivity opens in view mode on a media-store copy of the contact's RR2 file.
 */
package app.contact;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.database.model.V2TreeNodeItem;
import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.Constants;
import bramevio.trueme.model.RR2Manager;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.model.models.ExpiredTimeInfo;
import bramevio.trueme.ui.crop.MainCropActivity;
import bramevio.trueme.ui.widget.BaseFragment;

import app.util.DebugLog;
import util.FileUtils;
import app.keyserver.PermissionHelper;

import com.fiziico.r2.R;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TabHeadFragment extends BaseFragment {
    /**
     * Joins the shared DebugLog prefix with a fixed name; every log call in this class uses it.
     */
    private static final String logTag = DebugLog.getTagPrefix() + "TabHeadsFragment";

    /**
     * Null until onViewCreated looks it up, and updateHeadView returns without drawing while it is
     * null.
     */
    private ShapeableImageView cardImage;
    /**
     * Stays 1 when there are no arguments or the key is absent. Values other than 0 to 3 take the
     * default branch in updateHeadView.
     */
    private int contactType = 1;
    /**
     * Parsed from the "extra_rr2_head" argument; null when there are no arguments or that key is
     * absent, and each use checks for null first.
     */
    private ContactShortcut contact;

    /**
     * Turned on only in onCreate, and turned off only by fake mode in updateHeadView.
     */
    private boolean isRr2Mode = false;
    /**
     * Set from "extra_fake_mode"; when true, updateHeadView forces the non-RR2, expired look and
     * taps on the card do nothing.
     */
    private boolean fakeMode = false;
    /**
     * Set from "extra_v2org_mode"; together with a stored tree node it makes contact types 0 to 2
     * show level-based images instead of the RR2 or account-state ones.
     */
    private boolean v2OrgMode = false;
    private Bitmap headBitmap;

    /**
     * Public no-argument constructor, which Android needs to recreate the fragment; all input
     * arrives through getArguments instead.
     */
    public TabHeadFragment() {
    }

    /**
     * Opens MainCropActivity in view mode on the contact's RR2 image. The file is decoded and
     * written into the media store with insertImage, and the returned content URI string becomes
     * the intent data, so the activity receives a URI rather than a file path. Nothing happens
     * when there is no contact or its RR2 path is empty.
     */
    private void showRr2Image() {
        Context context = ApplicationContextHelper.getInstance().getContext();
        if (contact != null && !TextUtils.isEmpty(contact.getRR2FilePath())) {
            Intent intent = new Intent(context, MainCropActivity.class);
            Bitmap bitmap = BitmapFactory.decodeFile(contact.getRR2FilePath());
            String path = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, "rr2Head.jpg", null);
            Uri uri = Uri.parse(path);

            intent.setData(uri);
            intent.putExtra("view_mode", true);
            // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
            // application context, not from an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All fields keep their defaults without arguments, so RR2 mode then stays off even when
        // the RR2 role was restored.
        Bundle args = getArguments();
        if (args != null) {
            contactType = args.getInt("extra_contact", 1);
            String contactJson = args.getString("extra_rr2_head");
            // Gson returns null for a null string, so a missing key leaves contact null.
            contact = new Gson().fromJson(contactJson, ContactShortcut.class);
            fakeMode = args.getBoolean("extra_fake_mode");
            v2OrgMode = args.getBoolean("extra_v2org_mode");
            // An RR2-type contact turns on RR2 mode; the flag is read only by updateHeadView.
            if (contact != null && contact.isTypeRR2()) {
                isRr2Mode = true;
            }
            // A restored RR2 role of the user turns on RR2 mode whatever type the contact has.
            if (RR2Manager.getInstance().isSelfRR2RoleRestored()) {
                isRr2Mode = true;
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without attaching; the card view inside is looked up later in onViewCreated.
        return inflater.inflate(R.layout.tab_fragment_head, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull String[] permissionArray, @NonNull int[] grantResults) {
        DebugLog.logDebugFormat(logTag, "requestCode = %d", requestCode);
        Context context = ApplicationContextHelper.getInstance().getContext();
        // Collects the permissions still refused at this moment. Example: two asked and one
        // refused leaves one entry, so the settings branch runs.
        List<String> deniedPermissions = Collections.synchronizedList(new ArrayList<String>());
        for (String permission : permissionArray) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                deniedPermissions.add(permission);
            }
        }
        if (requestCode == 1104) {
            // Each permission is checked again instead of reading grantResults.
            if (deniedPermissions.size() == 0) {
                DebugLog.logDebug(logTag, "No any permission need grant");
                // Every requested permission is now held, so the RR2 image can be opened.
                showRr2Image();
            } else {
                DebugLog.logWarnFormat(logTag, "some permissions need grant. count = %d", deniedPermissions.size());
                // At least one is still refused, so openAppSettings is called instead of showing
                // the image.
                openAppSettings();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissionArray, grantResults);
        }
    }
    @Override
    public void onResume() {
        DebugLog.logDebug(logTag, "onResume()");
        super.onResume();
    }
    @Override
    public void onStart() {
        super.onStart();
    }
    @Override
    public void onStop() {
        super.onStop();
    }


    // Picks the head image from the contact type, tree node level, RR2 mode and account state.
    private void updateHeadView() {
        // Each branch writes straight into cardImage and nothing is returned; when no branch sets
        // an image, the layout's image stays.
        DebugLog.logDebug(logTag,"updateHeadView()");
        if (cardImage == null) {
            DebugLog.logError(logTag,"mCardImage is null");
            return;
        }

        // Starts as expired and is cleared only by a stored, unexpired account date or the RR2
        // role. Example: no stored date and no RR2 role keeps it true, so type 0 shows
        // person_image_a_2 rather than person_image_b_2.
        boolean isSignupExpired = true;
        ExpiredTimeInfo expiredDate = SharedPrefManager.getInstance().loadAccountExpiredDate();
        if (expiredDate != null && !expiredDate.isExpired(false)) {
            isSignupExpired = false;
        }
        // The RR2 role counts as an active account even when the stored date has passed.
        if (SharedPrefManager.getInstance().isRR2Role()) {
            isSignupExpired = false;
        }
        Context context = ApplicationContextHelper.getInstance().getContext();

        // Fake mode overrides both results above; it writes the isRr2Mode field itself, not a
        // local copy.
        if (fakeMode) {
            isRr2Mode = false;
            isSignupExpired = true;
        }
        // Read fresh on every call; a null string gives a null item, which skips the tree-node
        // branches below.
        String v2TreeNodeStr = SharedPrefManager.getInstance().loadMyV2TreeNode();
        V2TreeNodeItem item = new Gson().fromJson(v2TreeNodeStr, V2TreeNodeItem.class);

        // Types 0, 1 and 2 share the same branch layout with their own image sets, type 3 has no
        // tree-node branch, and any other value uses the account-state images of type 1.
        switch (contactType){
            case 0:
                // The level checks below are separate ifs, not else-ifs, so a later match
                // overwrites an earlier one, and a node matching none of them leaves the image
                // unchanged.
                if(item != null && v2OrgMode){
                    if(item.level == 1){
                        // The cast requires the resource to be a bitmap drawable; its bitmap is
                        // passed through FileUtils.scaleBitmap at 360 by 360 before display.
                        Bitmap bitmapOriginal = ((BitmapDrawable) context.getDrawable(R.drawable.b_invited_ninja_1)).getBitmap();
                        Bitmap scaledBitmap = FileUtils.scaleBitmap(context, bitmapOriginal, 360, 360);
                        cardImage.setImageBitmap(scaledBitmap);
                    }

                    if(item.level == 2){
                        Bitmap bitmapOriginal = ((BitmapDrawable) context.getDrawable(R.drawable.p_ninja_1)).getBitmap();
                        Bitmap scaledBitmap = FileUtils.scaleBitmap(context, bitmapOriginal, 360, 360);
                        cardImage.setImageBitmap(scaledBitmap);
                    }

                    if(item.level == 3){
                        Bitmap bitmapOriginal = ((BitmapDrawable) context.getDrawable(R.drawable.ble_ninja_1)).getBitmap();
                        Bitmap scaledBitmap = FileUtils.scaleBitmap(context, bitmapOriginal, 360, 360);
                        cardImage.setImageBitmap(scaledBitmap);

                    }

                    if(item.level == 4){
                        Bitmap bitmapOriginal = ((BitmapDrawable) context.getDrawable(R.drawable.g_ninja_1)).getBitmap();
                        Bitmap scaledBitmap = FileUtils.scaleBitmap(context, bitmapOriginal, 360, 360);
                        cardImage.setImageBitmap(scaledBitmap);

                    }

                    // These two checks run last, so they win over any level image. Example: a
                    // level-2 node with parentId -1 first gets p_ninja_1 and ends with
                    // person_image_a_2.
                    if(item.isMaxDepthChild()){
                        Bitmap bitmapOriginal = ((BitmapDrawable) context.getDrawable(R.drawable.person_image_a_2)).getBitmap();
                        Bitmap scaledBitmap = FileUtils.scaleBitmap(context, bitmapOriginal, 360, 360);
                        cardImage.setImageBitmap(scaledBitmap);
                    }

                    if(item.parentId < 0){
                        Bitmap bitmapOriginal = ((BitmapDrawable) context.getDrawable(R.drawable.person_image_a_2)).getBitmap();
                        Bitmap scaledBitmap = FileUtils.scaleBitmap(context, bitmapOriginal, 360, 360);
                        cardImage.setImageBitmap(scaledBitmap);

                    }
                }
                else if (isRr2Mode) {
                    Bitmap bitmapOriginal = ((BitmapDrawable) context.getDrawable(R.drawable.rr2_1_big)).getBitmap();
                    Bitmap scaledBitmap = FileUtils.scaleBitmap(context, bitmapOriginal, 360, 360);
                    cardImage.setImageBitmap(scaledBitmap);
                } else {
                    if (isSignupExpired) {
                        Bitmap bitmapOriginal = ((BitmapDrawable) context.getDrawable(R.drawable.person_image_a_2)).getBitmap();
                        Bitmap scaledBitmap = FileUtils.scaleBitmap(context, bitmapOriginal, 360, 360);
                        cardImage.setImageBitmap(scaledBitmap);
                    } else {
                        Bitmap bitmapOriginal = ((BitmapDrawable) context.getDrawable(R.drawable.person_image_b_2)).getBitmap();
                        Bitmap scaledBitmap = FileUtils.scaleBitmap(context, bitmapOriginal, 360, 360);
                        cardImage.setImageBitmap(scaledBitmap);
                    }
                }
                break;
            case 1:
                // Same level rules as type 0, using the _2 ninja images and person_image_a_1.
                if(item != null && v2OrgMode){
                    if(item.level == 1){
                        Bitmap bitmapOriginal = ((BitmapDrawable) context.getDrawable(R.drawable.b_invited_ninja_2)).getBitmap();
                        Bitmap scaledBitmap = FileUtils.scaleBitmap(context, bitmapOriginal, 360, 360);
                        cardImage.setImageBitmap(scaledBitmap);
                    }

                    if(item.level == 2){
                        Bitmap bitmapOriginal = ((BitmapDrawable) context.getDrawable(R.drawable.p_ninja_2)).getBitmap();
                        Bitmap scaledBitmap = FileUtils.scaleBitmap(context, bitmapOriginal, 360, 360);
                        cardImage.setImageBitmap(scaledBitmap);
                    }

                    if(item.level == 3){
                        Bitmap bitmapOriginal = ((BitmapDrawable) context.getDrawable(R.drawable.ble_ninja_2)).getBitmap();
                        Bitmap scaledBitmap = FileUtils.scaleBitmap(context, bitmapOriginal, 360, 360);
                        cardImage.setImageBitmap(scaledBitmap);

                    }

                    if(item.level == 4){
                        Bitmap bitmapOriginal = ((BitmapDrawable) context.getDrawable(R.drawable.g_ninja_2)).getBitmap();
                        Bitmap scaledBitmap = FileUtils.scaleBitmap(context, bitmapOriginal, 360, 360);
                        cardImage.setImageBitmap(scaledBitmap);

                    }

                    if(item.isMaxDepthChild()){
                        Bitmap bitmapOriginal = ((BitmapDrawable) context.getDrawable(R.drawable.person_image_a_1)).getBitmap();
                        Bitmap scaledBitmap = FileUtils.scaleBitmap(context, bitmapOriginal, 360, 360);
                        cardImage.setImageBitmap(scaledBitmap);
                    }

                    if(item.parentId < 0){
                        Bitmap bitmapOriginal = ((BitmapDrawable) context.getDrawable(R.drawable.person_image_a_1)).getBitmap();
                        Bitmap scaledBitmap = FileUtils.scaleBitmap(context, bitmapOriginal, 360, 360);
                        cardImage.setImageBitmap(scaledBitmap);

                    }
                }
                else if (isRr2Mode) {
                    // The user's own contact prefers its decoded RR2 file and returns at once when
                    // decoding works, skipping the scaled default below.
                    if (contact != null && contact.isSelfContact()) {
                        if (!TextUtils.isEmpty(contact.getRR2FilePath())) {
                            Bitmap bitmap = BitmapFactory.decodeFile(contact.getRR2FilePath());
                            if (bitmap != null) {
                                cardImage.setImageBitmap(bitmap);
                                return;
                            }
                        } else {
                            {
                                // With no file path, the uid map is tried and then shared
                                // preferences; both run, so a bitmap from preferences replaces one
                                // from the map.
                                Bitmap bitmap = SwitchboardManager.getInstance().getRR2HeadImageFromUidMap(contact.getUid());
                                if (bitmap != null) {
                                    DebugLog.logDebugIfEnabled(logTag,"getRR2HeadImageFromUidMap: bitmap3");
                                    cardImage.setImageBitmap(bitmap);
                                }
                            }
                            {
                                Bitmap bitmap = SwitchboardManager.getInstance().getRR2HeadImageFromSharePref(contact.getUid());
                                if (bitmap != null) {
                                    cardImage.setImageBitmap(bitmap);
                                }
                            }
                        }
                    } else if (contact != null && !contact.isSelfContact()) {
                        if (!TextUtils.isEmpty(contact.getRR2FilePath())) {
                            Bitmap bitmap = BitmapFactory.decodeFile(contact.getRR2FilePath());
                            cardImage.setImageBitmap(bitmap);
                        } else {
                            // The unscaled drawable is only a placeholder until the lookups below.
                            BitmapDrawable bitmapDrawable = (BitmapDrawable) context.getDrawable(R.drawable.rr2_2_big);
                            cardImage.setImageBitmap(bitmapDrawable.getBitmap());
                        }

                        {
                            Bitmap bitmap = SwitchboardManager.getInstance().getRR2HeadImageFromUidMap(contact.getUid());
                            if (bitmap != null) {
                                cardImage.setImageBitmap(bitmap);
                            }
                        }
                        {
                            Bitmap bitmap = SwitchboardManager.getInstance().getRR2HeadImageFromSharePref(contact.getUid());
                            if (bitmap != null) {
                                cardImage.setImageBitmap(bitmap);
                            }
                        }
                        // Returning keeps the scaled default below from replacing the image chosen
                        // for another contact.
                        return;
                    }
                    // Reached, for example, with no contact at all, or when the own contact's RR2
                    // file does not decode.
                    Bitmap bitmapOriginal = ((BitmapDrawable) context.getDrawable(R.drawable.rr2_2_big)).getBitmap();
                    Bitmap scaledBitmap = FileUtils.scaleBitmap(context, bitmapOriginal, 360, 360);
                    cardImage.setImageBitmap(scaledBitmap);
                } else {
                    if (isSignupExpired) {
                        Bitmap bitmapOriginal = ((BitmapDrawable) context.getDrawable(R.drawable.person_image_a_1)).getBitmap();
                        Bitmap scaledBitmap = FileUtils.scaleBitmap(context, bitmapOriginal, 360, 360);
                        cardImage.setImageBitmap(scaledBitmap);
                    } else {
                        Bitmap bitmapOriginal = ((BitmapDrawable) context.getDrawable(R.drawable.person_image_b_1)).getBitmap();
                        Bitmap scaledBitmap = FileUtils.scaleBitmap(context, bitmapOriginal, 360, 360);
                        cardImage.setImageBitmap(scaledBitmap);
                    }
                }
                break;
            case 2:
                // Same level rules as type 0, using the _3 images.
                if(item != null && v2OrgMode){
                    if(item.level == 1){
                        Bitmap bitmapOriginal = ((BitmapDrawable) context.getDrawable(R.drawable.b_invited_ninja_3)).getBitmap();
                        Bitmap scaledBitmap = FileUtils.scaleBitmap(context, bitmapOriginal, 360, 360);
                        cardImage.setImageBitmap(scaledBitmap);
                    }

                    if(item.level == 2){
                        Bitmap bitmapOriginal = ((BitmapDrawable) context.getDrawable(R.drawable.p_ninja_3)).getBitmap();
                        Bitmap scaledBitmap = FileUtils.scaleBitmap(context, bitmapOriginal, 360, 360);
                        cardImage.setImageBitmap(scaledBitmap);
                    }

                    if(item.level == 3){
                        Bitmap bitmapOriginal = ((BitmapDrawable) context.getDrawable(R.drawable.ble_ninja_3)).getBitmap();
                        Bitmap scaledBitmap = FileUtils.scaleBitmap(context, bitmapOriginal, 360, 360);
                        cardImage.setImageBitmap(scaledBitmap);

                    }

                    if(item.level == 4){
                        Bitmap bitmapOriginal = ((BitmapDrawable) context.getDrawable(R.drawable.g_ninja_3)).getBitmap();
                        Bitmap scaledBitmap = FileUtils.scaleBitmap(context, bitmapOriginal, 360, 360);
                        cardImage.setImageBitmap(scaledBitmap);

                    }

                    if(item.isMaxDepthChild()){
                        Bitmap bitmapOriginal = ((BitmapDrawable) context.getDrawable(R.drawable.person_image_a_3)).getBitmap();
                        Bitmap scaledBitmap = FileUtils.scaleBitmap(context, bitmapOriginal, 360, 360);
                        cardImage.setImageBitmap(scaledBitmap);

                    }

                    if(item.parentId < 0){
                        Bitmap bitmapOriginal = ((BitmapDrawable) context.getDrawable(R.drawable.person_image_a_3)).getBitmap();
                        Bitmap scaledBitmap = FileUtils.scaleBitmap(context, bitmapOriginal, 360, 360);
                        cardImage.setImageBitmap(scaledBitmap);

                    }
                }
                else  if (isRr2Mode) {
                    Bitmap bitmapOriginal = ((BitmapDrawable) context.getDrawable(R.drawable.rr2_3_big)).getBitmap();
                    Bitmap scaledBitmap = FileUtils.scaleBitmap(context, bitmapOriginal, 360, 360);
                    cardImage.setImageBitmap(scaledBitmap);
                } else {
                    if (isSignupExpired) {
                        Bitmap bitmapOriginal = ((BitmapDrawable) context.getDrawable(R.drawable.person_image_a_3)).getBitmap();
                        Bitmap scaledBitmap = FileUtils.scaleBitmap(context, bitmapOriginal, 360, 360);
                        cardImage.setImageBitmap(scaledBitmap);
                    } else {
                        Bitmap bitmapOriginal = ((BitmapDrawable) context.getDrawable(R.drawable.person_image_b_3)).getBitmap();
                        Bitmap scaledBitmap = FileUtils.scaleBitmap(context, bitmapOriginal, 360, 360);
                        cardImage.setImageBitmap(scaledBitmap);
                    }
                }
                break;
            case 3:
                // Type 3 ignores the tree node and v2 org mode entirely.
                if (isRr2Mode) {
                    Bitmap bitmapOriginal = ((BitmapDrawable) context.getDrawable(R.drawable.red_d2)).getBitmap();
                    Bitmap scaledBitmap = FileUtils.scaleBitmap(context, bitmapOriginal, 360, 360);
                    cardImage.setImageBitmap(scaledBitmap);
                } else {
                    if (isSignupExpired) {
                        Bitmap bitmapOriginal = ((BitmapDrawable) context.getDrawable(R.drawable.d2_black)).getBitmap();
                        Bitmap scaledBitmap = FileUtils.scaleBitmap(context, bitmapOriginal, 360, 360);
                        cardImage.setImageBitmap(scaledBitmap);
                    } else {
                        Bitmap bitmapOriginal = ((BitmapDrawable) context.getDrawable(R.drawable.d2_blue)).getBitmap();
                        Bitmap scaledBitmap = FileUtils.scaleBitmap(context, bitmapOriginal, 360, 360);
                        cardImage.setImageBitmap(scaledBitmap);

                        if (headBitmap != null) {
                            cardImage.setImageBitmap(headBitmap);
                        }
                    }
                }
                break;
            default:
                // Values outside 0 to 3 ignore RR2 and v2 org mode: with an unexpired account,
                // type 7 shows person_image_b_1 even in RR2 mode.
                if (isSignupExpired) {
                    Bitmap bitmapOriginal = ((BitmapDrawable) context.getDrawable(R.drawable.person_image_a_1)).getBitmap();
                    Bitmap scaledBitmap = FileUtils.scaleBitmap(context, bitmapOriginal, 360, 360);
                    cardImage.setImageBitmap(scaledBitmap);
                } else {
                    Bitmap bitmapOriginal = ((BitmapDrawable) context.getDrawable(R.drawable.person_image_b_1)).getBitmap();
                    Bitmap scaledBitmap = FileUtils.scaleBitmap(context, bitmapOriginal, 360, 360);
                    cardImage.setImageBitmap(scaledBitmap);
                }
                break;
        }
    }




    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This must be assigned before updateHeadView, which returns without drawing while the
        // view is null.
        cardImage =  view.findViewById(R.id.card_image);
        updateHeadView();
        // The handler reads fakeMode and contact at tap time, so it sees the values set in
        // onCreate.
        cardImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The signed-up contact is loaded on each tap; without one, taps do nothing.
                ContactShortcut selfContact = SharedPrefManager.getInstance().loadSignUpContact();
                if (null == selfContact) {
                    DebugLog.logError(logTag, "selfContact is null");
                    return;
                }
                // No action in fake mode.
                if (fakeMode) {
                    return;
                }
                // Emails are compared ignoring case, so the user's own card matches despite
                // letter-case differences; this path opens MainCropActivity with no data, unlike
                // showRr2Image.
                if (contact != null && selfContact.getEmail().equalsIgnoreCase(contact.getEmail())) {
                    Context context = ApplicationContextHelper.getInstance().getContext();
                    Intent intent = new Intent(context, MainCropActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);                } else {
                    // Other cards, and any tap while contact is null, need storage access before
                    // the RR2 file can be read; code 1104 ties this request to
                    // onRequestPermissionsResult.
                    PermissionHelper.getInstance().requestManageExternalStoragePermission(getActivity(), Constants.READ_WRITE_PERMISSIONS_LIST, 1104, new Callback.NormalCallback() {
                        @Override
                        public void onFail() {
                            // On failure the same permissions are requested through the fragment
                            // with the same code 1104 that onRequestPermissionsResult handles.
                            requestGroupPermissions(Constants.READ_WRITE_PERMISSIONS_LIST, 1104);
                        }
                        @Override
                        public void onSucceeded() {
                            // Access is already available, so the image opens directly.
                            showRr2Image();
                        }
                    });
                }
            }
        });
    }
}
