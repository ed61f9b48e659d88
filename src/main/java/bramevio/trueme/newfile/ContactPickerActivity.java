/*
 * A contact picker screen that lists contacts in a RecyclerView and hands the pick back to its
 * caller through setResult. onCreate reads intent extras to choose the mode: single pick by radio
 * button, multi pick by checkbox, voice-room invite, freemium filtering, or creating or editing a
 * group. It then seeds group members into contactsByUsername, wires the buttons and picks the
 * contact list behind the adapter. The adapter keeps either one radio position or a
 * position-to-email map of checked rows, and each checkbox change calls updateSendButtons and
 * showSelectionLimitToast. onClick turns the selection into a result: emails, a SIP account, a
 * saved group, or a GroupActivity launch whose OK result is passed on.
 */
package bramevio.trueme.newfile;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import bramevio.trueme.database.model.GroupItem;
import bramevio.trueme.model.GroupManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.model.models.NoSolveZaVoiceRoomInfoWithUserItem;
import bramevio.trueme.ui.group.GroupActivity;
import bramevio.trueme.ui.widget.BasePinCodeActivity;

import com.fiziico.r2.R;
import com.google.gson.Gson;

import util.AppLogger;
import app.util.WalletUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactPickerActivity extends BasePinCodeActivity implements View.OnClickListener {

    private final static String TAG = AppLogger.getTagPrefix() + "ContactPickerActivity";

    private ContactAdapter contactAdapter;

    /**
     * Only compared with "transfer_credit", which relabels the send button.
     */
    private String pickerType;
    /**
     * Compared with each contact's email in multi mode; that row is forced selected and, once
     * checked, disabled. It stays null when the extra is absent, and the equals check then matches
     * no row.
     */
    private String myEmail;

    private GroupItem groupItem;
    /**
     * Raw map from username to ContactShortcut, filled from the group's members in onCreate; a
     * contact found here starts checked, and unchecking it removes the entry so it is not checked
     * again.
     */
    private Map contactsByUsername;

    /**
     * Emails passed to getValidContactListByEmailList when freemiumMode is on and the trust list
     * gives no result.
     */
    private String[] freemiumList;
    /**
     * Passed to getValidContactListExclude; when non-empty it takes priority over freemiumList.
     */
    private String[] freemiumTrustList;
    private boolean freemiumMode;
    private boolean noSolveZaMode;
    private boolean premiumMode;
    /**
     * JSON strings, each parsed into NoSolveZaVoiceRoomInfoWithUserItem during bind; a row whose
     * uid matches a participant loses its checkbox.
     */
    private String[] noSolveZaList;
    /**
     * In noSolveZaMode a positive value becomes maxSelectCount, and zero or a negative value ends
     * the screen at once with an empty selection.
     */
    private int noSolveZaLimit;
    /**
     * When true, the save-edit button stays hidden and its label and enabled state are never
     * updated.
     */
    private boolean createGroupMode;
    /**
     * Copied into the adapter through setMultiMode; the adapter keeps its own flag, which defaults
     * to false.
     */
    private boolean multiMode;

    private Button sendButton;
    private Button cancelButton;
    private Button saveEditButton;

    /**
     * Static, so it is shared by every instance and keeps its value between launches; only
     * onCreate in noSolveZaMode writes it, and other multi picks use a fixed limit of 15.
     */
    public static int maxSelectCount = 8;

    /**
     * These defaults hold only when there is no launching intent. Otherwise onCreate overwrites
     * them, and absent extras come back as null, so myEmail and noSolveZaList may end up null.
     */
    public ContactPickerActivity() {
        this.noSolveZaMode = false;
        this.noSolveZaLimit = 0;
        this.noSolveZaList = new String[0];
        this.freemiumMode = false;
        this.premiumMode = false;
        this.createGroupMode = false;
        this.multiMode = false;
        this.myEmail = "";
        this.contactsByUsername = new HashMap();
    }

    /**
     * Each row carries both a radio button and a checkbox; bindContact hides whichever one the
     * current mode does not use.
     */
    private static class ContactViewHolder
            extends RecyclerView.ViewHolder {
        TextView text;
        ImageView icon;
        RadioButton radio;
        CheckBox check;

        public ContactViewHolder(View itemView) {
            super(itemView);
            this.icon = (ImageView) itemView.findViewById(R.id.target_icon);
            // Scaled once here rather than in bind, because recycled holders keep the 70% scale.
            this.icon.setScaleX(0.7f);
            this.icon.setScaleY(0.7f);
            this.text = (TextView) itemView.findViewById(R.id.target_text);
            this.radio = (RadioButton) itemView.findViewById(R.id.target_radio);
            this.check = (CheckBox) itemView.findViewById(R.id.target_check);
        }
    }

    /**
     * Raw adapter; onBindViewHolder casts to ContactViewHolder, which is the only holder type
     * onCreateViewHolder creates.
     */
    private class ContactAdapter
            extends RecyclerView.Adapter {

        /**
         * Keys are Integer adapter positions and values are emails, so a selection is tied to the
         * list index and the list must keep its order while the screen is open.
         */
        private Map selectedEmails;
        /**
         * Single-mode checked row, with -1 meaning none.
         */
        private int selectedPosition;
        private List<ContactShortcut> contacts;
        private boolean multiMode;

        ContactAdapter(List contacts) {
            this.selectedPosition = -1;
            this.multiMode = false;
            this.selectedEmails = new HashMap();
            this.contacts = contacts;
            // With no group members seeded, nothing is preselected. Otherwise each list index
            // whose username is in the map is preselected. Example: contacts [alice, bob, carol]
            // with bob in the map gives {1: bob's email}, taken from the group's entry.
            if (ContactPickerActivity.this.contactsByUsername == null || ContactPickerActivity.this.contactsByUsername.size() == 0) {
                return;
            }
            for (int i = 0; i < contacts.size(); ++i) {
                ContactShortcut contactItem = (ContactShortcut) ContactPickerActivity.this.contactsByUsername.get(((ContactShortcut) contacts.get(i)).getUsername());
                if (contactItem == null) {
                    continue;
                }
                this.selectedEmails.put(i, contactItem.getEmail());
            }

        }

        /**
         * Copies the values into an array and returns its length, which equals the number of
         * selected entries.
         */
        private int countSelected(Map map) {

            return map.values().toArray(new String[0]).length;
        }

        /**
         * Order follows HashMap iteration, not the order of the list on screen.
         */
        public String[] getSelectedEmails() {
            return (String[])this.selectedEmails.values().toArray(new String[0]);
        }

        public int getItemCount() {

            return this.contacts.size();
        }

        /**
         * Multi mode binds a checkbox against selectedEmails and returns early; single mode falls
         * through to the radio path.
         */
        public void bindContact(final ContactViewHolder contactViewHolder, final int position) {
            final ContactShortcut contactShortcut = this.contacts.get(position);
            contactViewHolder.icon.setColorFilter(ContactPickerActivity.this.getResources().getColor(R.color.text_color_primary_casper), PorterDuff.Mode.SRC_IN);
            contactViewHolder.text.setText(contactShortcut.getUsername());
            contactViewHolder.text.setTextColor(ContactPickerActivity.this.getResources().getColor(R.color.text_color_primary_casper));

            if (multiMode) {
                // Label resource for the send button's count: "next" when creating, "update" when
                // a group is being edited.
                final int i;

                if (ContactPickerActivity.this.groupItem == null) {
                    i = R.string.buttonNextWithCount;
                } else {
                    i = R.string.group_edit_temp_group_member_list_update_button_with_count;
                }
                contactViewHolder.radio.setVisibility(View.GONE);
                // Cleared before setChecked below, so the listener left by this holder's previous
                // position does not fire and change selectedEmails.
                contactViewHolder.check.setOnCheckedChangeListener(null);
                // The user's own row is added to the selection every time it binds, so it cannot
                // drop out through recycling.
                if (contactShortcut.getEmail().equals(ContactPickerActivity.this.myEmail)) {
                    contactViewHolder.text.setText(contactShortcut.getUsername());
                    this.selectedEmails.put(position, contactShortcut.getEmail());
                } else {
                    contactViewHolder.text.setText(contactShortcut.getUsername());
                }
                // Group members still in contactsByUsername are re-added on every bind; the
                // uncheck path removes them from that map so they stay unchecked.
                if ((ContactShortcut) ContactPickerActivity.this.contactsByUsername.get(contactShortcut.getUsername()) != null) {
                    this.selectedEmails.put(position, contactShortcut.getEmail());
                }
                // A tap on the row is forwarded to the checkbox, so the same listener handles
                // both.
                contactViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        contactViewHolder.check.performClick();
                    }
                });
                // A checked own row is locked and dimmed to 0.4. The else branch resets the
                // enabled state and alpha, because a recycled holder may carry them over from the
                // own row.
                if (this.selectedEmails.containsKey(position)) {
                    if (contactShortcut.getEmail().equals(ContactPickerActivity.this.myEmail)) {
                        contactViewHolder.check.setEnabled(false);
                        contactViewHolder.itemView.setAlpha(0.4f);
                    }
                    contactViewHolder.check.setChecked(true);
                } else {
                    contactViewHolder.check.setEnabled(true);
                    contactViewHolder.check.setChecked(false);
                    contactViewHolder.itemView.setAlpha(1.0f);
                }
                // Updates the map first, then the count labels, then the enabled state and toast,
                // so all of them read the new size.
                contactViewHolder.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        AppLogger.logInfo(ContactPickerActivity.TAG, "position= " + position + ", isChecked= " + isChecked);
                        if (isChecked) {
                            selectedEmails.put(position, contactShortcut.getEmail());
                            // The count fills the label's format argument; for example, with three
                            // rows checked the label is formatted with 3.
                            ContactPickerActivity.this.sendButton.setText(ContactPickerActivity.this.getResources().getString(i, countSelected(selectedEmails)));
                            if (!ContactPickerActivity.this.createGroupMode) {
                                ContactPickerActivity.this.saveEditButton.setText(outerActivity().getString(R.string.group_edit_group_member_list_update_button_with_count, countSelected(selectedEmails)));
                            }
                        } else {
                            selectedEmails.remove(position);
                            // Removes one value equal to this contact from the group map, when
                            // present, so the bind-time lookup does not check it again.
                            ContactPickerActivity.this.contactsByUsername.values().remove(contactShortcut);
                            ContactPickerActivity.this.sendButton.setText(ContactPickerActivity.this.getResources().getString(i, countSelected(selectedEmails)));
                            if (!ContactPickerActivity.this.createGroupMode) {
                                ContactPickerActivity.this.saveEditButton.setText(outerActivity().getString(R.string.group_edit_group_member_list_update_button_with_count, countSelected(selectedEmails)));
                            }
                        }
                        // Example: with maxSelectCount 3, checking a fourth row gives size 4,
                        // which disables send and shows the limit toast.
                        if (ContactPickerActivity.this.noSolveZaMode) {
                            outerActivity().updateSendButtons(selectedEmails, ContactPickerActivity.maxSelectCount);
                            outerActivity().showSelectionLimitToast(selectedEmails, ContactPickerActivity.maxSelectCount);
                        } else {
                            outerActivity().updateSendButtons(selectedEmails, 15);
                            outerActivity().showSelectionLimitToast(selectedEmails, 15);
                        }

                    }
                });
                // Refreshed on every bind so the counts include preselections added during bind
                // (own email, group members) that never trigger the listener.
                ContactPickerActivity.this.sendButton.setText(ContactPickerActivity.this.getResources().getString(i, countSelected(this.selectedEmails)));
                if (!ContactPickerActivity.this.createGroupMode) {
                    ContactPickerActivity.this.saveEditButton.setText(ContactPickerActivity.this.getString(R.string.group_edit_group_member_list_update_button_with_count, countSelected(this.selectedEmails)));
                }
                if (ContactPickerActivity.this.noSolveZaMode) {
                    ContactPickerActivity.this.updateSendButtons(this.selectedEmails, ContactPickerActivity.maxSelectCount);
                } else {
                    ContactPickerActivity.this.updateSendButtons(this.selectedEmails, 15);
                }
                // Parsed again on every bind; on a uid match the checkbox is hidden and the row
                // tap removed, and the early return skips any later entries.
                if (ContactPickerActivity.this.noSolveZaList != null) {
                    contactViewHolder.radio.setVisibility(View.GONE);
                    contactViewHolder.check.setVisibility(View.VISIBLE);
                    // Contacts already in the voice room cannot be picked again
                    for (int j = 0; j < ContactPickerActivity.this.noSolveZaList.length; j++) {
                        NoSolveZaVoiceRoomInfoWithUserItem noSolveZaVoiceRoomInfoWithUserItem = new Gson().fromJson(ContactPickerActivity.this.noSolveZaList[j], NoSolveZaVoiceRoomInfoWithUserItem.class);
                        // Case-insensitive comparison of the participant uid with the contact uid.
                        if (noSolveZaVoiceRoomInfoWithUserItem.participantR2UserUid.equalsIgnoreCase(contactShortcut.getUid())) {
                            AppLogger.logDebugIfEnabled(ContactPickerActivity.TAG, "already have participantR2UserUid = " + noSolveZaVoiceRoomInfoWithUserItem.participantR2UserUid);
                            contactViewHolder.check.setOnCheckedChangeListener(null);
                            contactViewHolder.check.setVisibility(View.INVISIBLE);
                            contactViewHolder.itemView.setOnClickListener(null);
                            return;
                        }
                    }
                    return;
                }
                return;
            }
            // Single-pick path: the checkbox is hidden and the radio listener is cleared before
            // setChecked, for the same recycling reason as above.
            contactViewHolder.check.setVisibility(View.GONE);
            contactViewHolder.radio.setOnCheckedChangeListener(null);
            contactViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    contactViewHolder.radio.performClick();
                }
            });
            // Only the stored position is drawn checked, so a recycled holder never shows a stale
            // check.
            if (this.selectedPosition == position) {
                contactViewHolder.radio.setChecked(true);
            } else {
                contactViewHolder.radio.setChecked(false);
            }
            contactViewHolder.radio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    AppLogger.logInfo(ContactPickerActivity.TAG, "position= " + position + ", isChecked= " + isChecked);
                    if (isChecked) {
                        // The radios sit in separate rows with no RadioGroup, so the old row is
                        // rebound to clear its check before the new position is stored.
                        if (ContactAdapter.this.selectedPosition >= 0) {
                            ContactAdapter.this.notifyItemChanged(ContactAdapter.this.selectedPosition);
                        }
                        ContactAdapter.this.selectedPosition = position;
                        // Send is enabled only once a row is checked, because the single-mode send
                        // reads contacts.get(selectedPosition).
                        ContactPickerActivity.this.findViewById(R.id.buttonSend).setEnabled(true);
                    } else {
                        ContactAdapter.this.selectedPosition = -1;
                        ContactPickerActivity.this.findViewById(R.id.buttonSend).setEnabled(false);
                    }
                }
            });

        }

        /**
         * Inflated with attachToRoot false, because RecyclerView attaches the row itself.
         */
        public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.target_picker_item, parent, false);
            return new ContactViewHolder(v);
        }

        public void setMultiMode(boolean v) {
            this.multiMode = v;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

            bindContact((ContactViewHolder) viewHolder, position);
        }


        /**
         * Returns the enclosing activity, the same object as ContactPickerActivity.this.
         */
        final ContactPickerActivity outerActivity() {
            return ContactPickerActivity.this;
        }
    }

    /**
     * Send and save-edit are enabled when the count is between 1 and maxSelectCount. Example with
     * 8: 0 disables, 8 enables, 9 disables. Save-edit is touched only outside createGroupMode,
     * where it is visible.
     */
    private void updateSendButtons(Map selectedEmails, int maxSelectCount) {

        // The "_My Team" group is not bound by the selection limit
        if (groupItem != null && groupItem.getGroupId().equalsIgnoreCase("_My Team")) {
            // In that group the buttons are only ever enabled here, never disabled, so an emptied
            // selection keeps the previous state.
            if (selectedEmails.size() > 0) {
                this.findViewById(R.id.buttonSend).setEnabled(true);
                if (!createGroupMode) {
                    this.saveEditButton.setEnabled(true);
                }
            }
            return;
        }

        if (selectedEmails.size() > 0 && selectedEmails.size() <= maxSelectCount) {
            this.findViewById(R.id.buttonSend).setEnabled(true);
            if (!createGroupMode) {
                this.saveEditButton.setEnabled(true);
            }
        } else {
            this.findViewById(R.id.buttonSend).setEnabled(false);
            if (!createGroupMode) {
                this.saveEditButton.setEnabled(false);
            }
        }
    }

    /**
     * Shown only when the count is above the limit, with the limit put into the text; the
     * voice-room wording differs from the group wording. The "_My Team" group gets no toast.
     */
    private void showSelectionLimitToast(Map selectedEmails, int maxSelectCount) {
        if (groupItem != null && groupItem.getGroupId().equalsIgnoreCase("_My Team")) {
            return;
        }

        if (selectedEmails.size() > maxSelectCount) {
            if (this.noSolveZaMode) {
                this.showMessage(getResources().getString(R.string.toast_message_no_free_coffee_select_use_more_than_max_count, maxSelectCount), true);
            } else {
                this.showMessage(getResources().getString(R.string.toast_message_group_members_more_than_max_count, maxSelectCount), true);
            }
        }
    }

    /**
     * Returns without doing anything when no group was passed in; otherwise it persists the
     * selection to the group and then finishes with the same emails.
     */
    private void saveGroupMembers() {
        AppLogger.logDebug(TAG, "saveGroupMember");
        if (this.groupItem == null) {
            return;
        }
        GroupManager groupRepository = GroupManager.getInstance(this);
        // Arrays.toString gives a bracketed list, for example ["a@x", "b@y"] becomes "[a@x, b@y]".
        String membersString = Arrays.toString(this.contactAdapter.getSelectedEmails());
        this.groupItem.setAllMembersString(membersString);
        groupRepository.addOrUpdateGroup(true, this.groupItem, null);
        Intent intent = new Intent();
        Bundle params = new Bundle();
        params.putStringArray("save_db_selected_mail_list", this.contactAdapter.getSelectedEmails());
        intent.putExtras(params);
        setResult(Activity.RESULT_OK, intent);
        finish();

    }

    /**
     * Used in multi mode when an existing group is open.
     */
    private void returnSelectedMails() {
        Intent i = new Intent();
        i.putExtra("selected_mail_list", this.contactAdapter.getSelectedEmails());
        setResult(Activity.RESULT_OK, i);
        finish();
    }

    /**
     * Used when creating a group: the selection goes to GroupActivity with action 4, and request
     * 1011 is handled in onActivityResult.
     */
    private void openMemberEditor() {

        Intent intent = new Intent(this, GroupActivity.class);
        intent.putExtra("extra_group_action", 4);
        intent.putExtra("extra_members_mail_list", this.contactAdapter.getSelectedEmails());
        this.startActivityForResult(intent, 1011);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLogger.logDebugFormat(TAG, "onActivityResult: requestCode = %d, resultCode = %d", new Object[]{requestCode, resultCode});
        switch (requestCode) {
            // On OK with data this picker also finishes OK with an empty bundle, so its own caller
            // learns the group step finished; cancel or null data leaves the picker open.
            case 1011: {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    Intent i = new Intent();
                    i.putExtras(new Bundle());
                    setResult(Activity.RESULT_OK, i);
                    finish();
                }
                break;
            }
            default: {
                super.onActivityResult(requestCode, resultCode, data);
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Back and cancel finish without setResult, so the caller receives
        // Activity.RESULT_CANCELED.
        switch (v.getId()) {
            case R.id.back:
                AppLogger.logDebug(TAG, "onClick(): back button");
                this.finish();
                break;
            case R.id.buttonCancel:
                AppLogger.logDebug(TAG, "onClick(): buttonCancel");
                this.finish();
                break;
            case R.id.buttonSend:
                AppLogger.logDebug(TAG, "onClick(): buttonSend");
                // Without a network nothing is returned and the picker stays open.
                if (!WalletUtils.isNetworkAvailable(this.getApplicationContext())) {
                    this.showMessageById(R.string.toast_message_check_network_error, false);
                    return;
                }
                // In multi mode, voice-room mode returns emails, having no group opens the editor,
                // and an open group returns emails.
                if (this.multiMode) {
                    if (this.noSolveZaMode) {
                        Intent i = new Intent();
                        i.putExtra("selected_mail_list", this.contactAdapter.getSelectedEmails());
                        setResult(Activity.RESULT_OK, i);
                        finish();
                        break;
                    }
                    if (this.groupItem == null) {
                        this.openMemberEditor();
                        break;
                    }

                    returnSelectedMails();
                    break;
                }
                Intent i = new Intent();
                // Single mode returns the SIP account of the row recorded by the radio listener.
                i.putExtra("selected_sip_account", this.contactAdapter.contacts.get(this.contactAdapter.selectedPosition).getSipAccount());
                setResult(Activity.RESULT_OK, i);
                finish();
                break;
            // This button is visible only when editing an existing group outside create and
            // voice-room modes.
            case R.id.buttonSaveEdit:
                AppLogger.logDebug(TAG, "onClick(): buttonSaveEdit");
                if (this.groupItem == null) {
                    this.finish();
                    break;
                }
                saveGroupMembers();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppLogger.logDebug(TAG, "onCreate()");
        View actionbarView;
        TextView titleView;
        RecyclerView recyclerView;
        super.onCreate(savedInstanceState);

        String groupItemString = null;
        Intent intent = this.getIntent();
        // With no intent the constructor's defaults stay in place.
        if (intent != null) {
            this.pickerType = intent.getStringExtra("contact_picker_type");
            this.noSolveZaMode = intent.getBooleanExtra("extra_no_free_coffee_mode", false);
            this.noSolveZaLimit = intent.getIntExtra("extra_no_free_coffee_limited", 0);
            // getStringArrayExtra returns null when the extra is absent; bindContact checks for
            // that null.
            this.noSolveZaList = intent.getStringArrayExtra("extra_no_free_coffee_list");
            this.createGroupMode = intent.getBooleanExtra("extra_create_group", false);
            this.multiMode = intent.getBooleanExtra("extra_multi_mode", false);
            this.myEmail = intent.getStringExtra("my_email");
            groupItemString = intent.getStringExtra("extra_group_item");

            this.freemiumMode = intent.getBooleanExtra("extra_freemium_mode", false);
            this.freemiumList = intent.getStringArrayExtra("extra_freemium_list");
            this.freemiumTrustList = intent.getStringArrayExtra("extra_freemium_trust_list");

            this.premiumMode = intent.getBooleanExtra("extra_premium_mode", false);

            if (this.noSolveZaMode) {
                // Reset to 8 first so that an earlier launch's limit does not carry over in this
                // mode; a positive noSolveZaLimit then replaces it.
                ContactPickerActivity.maxSelectCount = 8;
                if (this.noSolveZaLimit > 0) {
                    ContactPickerActivity.maxSelectCount = this.noSolveZaLimit;
                } else {
                    // No free seats left: return without any selection
                    intent.putExtra("selected_mail_list", new String[0]);
                    // Reuses the launching intent as the result, so the caller gets its original
                    // extras plus the empty list.
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                    return;
                }

            }
        }
        // Members are keyed by username; if two share a username, the later one wins.
        if (groupItemString != null) {
            this.groupItem = new GroupItem(groupItemString);
            List membersList = this.groupItem.getMemberContactList();
            for (int i = 0; i < membersList.size(); ++i) {
                ContactShortcut contactItem = (ContactShortcut) membersList.get(i);
                this.contactsByUsername.put(contactItem.getUsername(), contactItem);
            }

        }
        // The voice-room exit above returns before any layout is set.
        this.setContentView(R.layout.activity_contact_picker);
        this.setSnackbarContainer(this.findViewById(R.id.base_container));
        // Later steps can overwrite this label: freemium or premium sets OK, and multi-mode group
        // editing sets a member count.
        if ("transfer_credit".equals(this.pickerType)) {
            ((Button) this.findViewById(R.id.buttonSend)).setText(R.string.button_confirm);
        }
        this.sendButton = (Button) this.findViewById(R.id.buttonSend);
        this.sendButton.setOnClickListener(this);
        if (this.freemiumMode || this.premiumMode) {
            this.sendButton.setText(R.string.ok);
        }
        this.cancelButton = (Button) this.findViewById(R.id.buttonCancel);
        this.cancelButton.setOnClickListener(this);
        this.saveEditButton = (Button) this.findViewById(R.id.buttonSaveEdit);
        this.saveEditButton.setOnClickListener(this);
        // Save-edit replaces cancel only when editing a group; create and voice-room modes keep
        // cancel.
        if (this.groupItem != null && !this.createGroupMode && !this.noSolveZaMode) {
            this.saveEditButton.setVisibility(View.VISIBLE);
            this.cancelButton.setVisibility(View.GONE);
        } else {
            this.saveEditButton.setVisibility(View.GONE);
            this.cancelButton.setVisibility(View.VISIBLE);
        }

        actionbarView = this.findViewById(R.id.actionbar_contact_picker_view);
        actionbarView.findViewById(R.id.back).setOnClickListener(this);
        // Only multi mode sets a title; single mode keeps the layout's title.
        if (this.multiMode) {
            titleView = (AppCompatTextView) actionbarView.findViewById(R.id.title);
            if (!this.noSolveZaMode) {

                if (this.groupItem != null) {
                    titleView.setText(R.string.group_edit_group_member_list);
                    // Starts with the stored member count; the first multi-mode bind replaces it
                    // with the live selection count.
                    this.sendButton.setText(this.getString(R.string.group_edit_temp_group_member_list_update_button_with_count, this.groupItem.getAllMemberStringArray().length));
                    if (!this.createGroupMode) {
                        this.saveEditButton.setText(this.getString(R.string.group_edit_group_member_list_update_button_with_count, this.groupItem.getAllMemberStringArray().length));
                    }
                } else {
                    titleView.setText(R.string.group_create_new_group);
                }
            } else {
                titleView.setText(R.string.picker_choose_contacts);
            }
        }

        // Priority: a non-empty trust list gives all valid contacts except those; otherwise a
        // non-empty freemiumList gives contacts matching those emails; otherwise all valid
        // contacts. Example: an empty trust list and ["a"] takes the second branch.
        if (this.freemiumMode) {
            if (this.freemiumTrustList != null) {
                if (this.freemiumTrustList.length != 0) {
                    // The adapter is built before setMultiMode, which is safe because the
                    // constructor does not read that flag.
                    this.contactAdapter = new ContactAdapter(SwitchboardManager.getInstance(this).getValidContactListExclude(this.freemiumTrustList));
                    this.contactAdapter.setMultiMode(this.multiMode);

                    recyclerView = (RecyclerView) this.findViewById(R.id.contact_picker_recycler_view);
                    recyclerView.setLayoutManager(new LinearLayoutManager(this));
                    recyclerView.setAdapter(this.contactAdapter);


                    return;
                }
            }
            if (this.freemiumList != null) {
                if (this.freemiumList.length != 0) {
                    this.contactAdapter = new ContactAdapter(SwitchboardManager.getInstance(this).getValidContactListByEmailList(this.freemiumList));
                    this.contactAdapter.setMultiMode(this.multiMode);

                    recyclerView = (RecyclerView) this.findViewById(R.id.contact_picker_recycler_view);
                    recyclerView.setLayoutManager(new LinearLayoutManager(this));
                    recyclerView.setAdapter(this.contactAdapter);


                    return;
                }
            }
            this.contactAdapter = new ContactAdapter(SwitchboardManager.getInstance(this).getValidContactList());
            this.contactAdapter.setMultiMode(this.multiMode);

            recyclerView = (RecyclerView) this.findViewById(R.id.contact_picker_recycler_view);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setAdapter(this.contactAdapter);

            return;
        }


        // Outside freemium mode the full valid contact list is always used.
        this.contactAdapter = new ContactAdapter(SwitchboardManager.getInstance(this).getValidContactList());
        this.contactAdapter.setMultiMode(this.multiMode);

        recyclerView = (RecyclerView) this
                .findViewById(R.id.contact_picker_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(this.contactAdapter);


    }

    @Override
    protected void onDestroy() {
        // Only logs; no state is released here.
        AppLogger.logDebug(TAG, "onDestroy()");
        super.onDestroy();
    }


}
