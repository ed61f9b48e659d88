/*
 * Turns a list of tree nodes into an expandable list where each group row is one node, and its
 * only possible child row is a nested expandable list driven by a ChapterExpandableSecAdapter.
 * That nested list holds the node's next-level nodes. Group rows show the node's name, quota and a
 * subtotal read from preferences. Their QR and settings controls start
 * AddCreditOrContactQRCodeReaderActivity or V2SetQuotaActivity with a JSON copy of the node set to
 * level 5. Child rows query SwitchboardManager for the subnodes at level + 1 under the group's id
 * each time they are bound. Expanding a nested group syncs that subtree through RubyCloudManager,
 * reloads the level list, then redraws the nested adapter on the UI thread.
 */
package bramevio.trueme.ui.toolbox.v2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.cloud.ruby.model.v2.GetSubTreesResp;
import bramevio.trueme.cloud.ruby.model.v2.V2Tree;
import bramevio.trueme.database.model.V2TreeNodeItem;
import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.RubyCloudManager;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.listeners.OnV2TreeCallback;
import bramevio.trueme.ui.contact.AddCreditOrContactQRCodeReaderActivity;

import com.fiziico.r2.R;
import com.google.gson.Gson;

import app.util.DebugLog;
import app.util.WalletUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ChapterExpandableInvitedAdapter extends BaseExpandableListAdapter {

    private static final String TAG = DebugLog.getTagPrefix() + "ChapterExpandableAdapter";

    /**
     * Application context from ApplicationContextHelper, used for resources, for building the
     * nested list views and for starting activities from click handlers.
     */
    private Context context;
    /**
     * Handed on to each nested adapter and used here only to post redraws with runOnUiThread.
     */
    private Activity activity;
    /**
     * One node per group row; the constructor replaces this default empty list with the caller's
     * list, held by reference rather than copied.
     */
    private List<V2TreeNodeItem> nodes = new ArrayList<V2TreeNodeItem>();
    private List<V2TreeNodeItem> sourceNodes;

    public ChapterExpandableInvitedAdapter(List<V2TreeNodeItem> nodes, Activity activity) {
        this.context = ApplicationContextHelper.getInstance().getContext();
        this.nodes = nodes;
        this.activity = activity;
    }

    /**
     * Replaces the group list by reference without notifying the list view, so a redraw still
     * needs notifyDataSetChanged.
     */
    public void setNodes(List<V2TreeNodeItem> nodes) {
        this.sourceNodes = nodes;
        this.nodes = nodes;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {

        // Re-queries on every call: level + 1 and the group's id select the subnodes, so a group
        // at level 2 with id 40 yields its level-3 nodes under 40.
        List<V2TreeNodeItem> items = SwitchboardManager.getInstance().getV2TreeNodeDAOList(nodes.get(groupPosition).level + 1, nodes.get(groupPosition).getId());
        // An empty result gives null instead of an index error; a non-empty list is indexed
        // directly, so childPosition must lie within it.
        if (items.size() > 0) {
            return items.get(childPosition);
        } else {
            return null;
        }
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        // Fresh subnode list for this group, fed into the nested adapter below.
        final List<V2TreeNodeItem> items = SwitchboardManager.getInstance().getV2TreeNodeDAOList(nodes.get(groupPosition).level + 1, nodes.get(groupPosition).getId());

        CustomExpandableListView subExpandableListView;
        // A recycled child row can be cast safely because getChildView is the only source of child
        // views and it only returns CustomExpandableListView.
        if (convertView == null) {
            subExpandableListView = new CustomExpandableListView(this.context);
        } else {
            subExpandableListView = (CustomExpandableListView) convertView;
        }

        // A new nested adapter is built on every bind, so the nested list shows the latest query
        // rather than rows from an earlier one.
        final ChapterExpandableSecAdapter subExpandableAdapter = new ChapterExpandableSecAdapter(context, activity);
        subExpandableAdapter.setNodes(items);
        subExpandableListView.setAdapter(subExpandableAdapter);
        // Spacer drawable between nested groups and between their children; the default group
        // indicator is removed.
        subExpandableListView.setDivider(context.getResources().getDrawable(R.drawable.divider_space_6dp));
        subExpandableListView.setChildDivider(context.getResources().getDrawable(R.drawable.divider_space_6dp));
        subExpandableListView.setGroupIndicator(null);

        // childPosition is always 0 here because getChildrenCount returns at most 1, so item is
        // the first node of the nested list.
        final V2TreeNodeItem item = (V2TreeNodeItem) getChild(groupPosition, childPosition);

        // With no subnodes the empty nested list is returned before any of the listeners below are
        // set.
        if (item == null) {
            return subExpandableListView;
        }

        subExpandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView listView, View view, int grouppos, long id) {
                // Returning true consumes the click so the nested group does not expand; false
                // keeps the normal expand and collapse. The test reads item, not the clicked
                // group, so every group in the nested list gets the same answer.
                if (item.isDownLine()) {
                    return true;
                } else {
                    return false;
                }
            }
        });

        subExpandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView listView, View view, int grouppos, int childpos, long id) {
                return false;
            }
        });

        subExpandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(final int groupPosition) {
                final V2TreeNodeItem groupItem = (V2TreeNodeItem) subExpandableAdapter.getGroup(groupPosition);

                // The user's own tree is stored as JSON; when parsing gives null the request
                // carries tree id 0.
                V2Tree v2Tree = new Gson().fromJson(SharedPrefManager.getInstance().loadMyV2Tree(), V2Tree.class);
                int v2TreeId = v2Tree == null ? 0 : v2Tree.id;
                int itemId = groupItem == null ? 0 : groupItem.id;

                // Downline groups expand without any cloud sync or redraw.
                if (groupItem.isDownLine())
                    return;

                // The local level list is reloaded only after the cloud sync succeeds, and the
                // nested adapter is redrawn only if that reload returns rows; a failure is just
                // logged.
                RubyCloudManager.getInstance().syncRubyCloudV2Tree(true, v2TreeId, itemId, new OnV2TreeCallback() {
                    @Override
                    public void onFailed(RestfulError error) {
                        DebugLog.logError(TAG, "syncRubyCloudV2Tree: onFailed()");
                    }

                    @Override
                    public void onSucceeded(GetSubTreesResp getSubTreesResp) {
                        DebugLog.logDebug(TAG, "syncRubyCloudV2Tree: onSucceeded()");

                        // Reloads the level below item, where the nested groups' children live;
                        // for a nested node at level 3 this is level 4.
                        SwitchboardManager.getInstance().loadV2TreeNodeDAOList(item.level + 1, new Callback.V2TreeNodeCallBack() {
                            @Override
                            public void onSucceeded(List list) {
                                DebugLog.logDebug(TAG, "loadV2TreeNodeDAOList: onSucceeded()");

                                if ((list != null) && (list.size() > 0)) {
                                    DebugLog.logDebug(TAG, "loadV2TreeNodeDAOList: list.size = " + list.size());
                                    // The callback may arrive off the main thread, so the redraw
                                    // is posted through the activity; a null or empty list causes
                                    // no redraw.
                                    activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            subExpandableAdapter.notifyDataSetChanged();
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onFail() {
                            }
                        });
                    }
                });
            }
        });
        return subExpandableListView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // The whole subtree is drawn inside one nested list, so any nonzero childOobeCounts gives
        // exactly one child row: a count of 3 returns 1, and 0 makes the group a leaf.
        if (nodes.get(groupPosition).childOobeCounts == 0) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public Object getGroup(int groupPosition) {
        return nodes.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return nodes.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        final InvitedGroupViewHolder holder;
        if (convertView == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            // Inflated against parent without attaching, so the list view adds the row itself with
            // the parent's layout params.
            convertView = layoutInflater.inflate(R.layout.tab_fragment_v2_tree_self_level_item, parent, false);

            // The holder caches the view lookups on the row through setTag, so recycled rows skip
            // findViewById.
            holder = new InvitedGroupViewHolder();
            holder.container = (RelativeLayout) convertView.findViewById(R.id.v2_tree_expandable_container);
            holder.contactName = (TextView) convertView.findViewById(R.id.v2_tree_contact_name);
            holder.upperLimit = (TextView) convertView.findViewById(R.id.v2_tree_upper_limit);
            holder.credit = (TextView) convertView.findViewById(R.id.v2_tree_credit);
            holder.qrCode = (ImageView) convertView.findViewById(R.id.v2_tree_qrcode);
            holder.circleOutline = (ImageView) convertView.findViewById(R.id.v2_circle_outline);
            holder.addCircle = (ImageView) convertView.findViewById(R.id.v2_add_circle);
            holder.subCircle = (ImageView) convertView.findViewById(R.id.v2_sub_circle);
            holder.settingsLayout = (RelativeLayout) convertView.findViewById(R.id.v2_tree_settings_layout);
            holder.contactNameLayout = (RelativeLayout) convertView.findViewById(R.id.v2_tree_contact_name_layout);

            convertView.setTag(holder);
        } else {
            holder = (InvitedGroupViewHolder) convertView.getTag();
        }

        final V2TreeNodeItem item = (V2TreeNodeItem) getGroup(groupPosition);
        // The node's code is the default label; a non-empty edited contact name stored under the
        // node's email replaces it.
        holder.contactName.setText(item.getCode());
        String contactIdEdited = SwitchboardManager.getInstance().getImportListEdited(item.getEmail());
        if (!TextUtils.isEmpty(contactIdEdited)) {
            holder.contactName.setText(contactIdEdited);
        }
        holder.upperLimit.setText(WalletUtils.addThousandsSeparators(String.valueOf(item.getQuota())));

        // Look up this node's stored subtotal, keyed by node id
        int subTotal = 0;
        Map<String, String> resultSharePref = SharedPrefManager.getInstance().getStringMapFromSharedPreferences("pref_v2_tree", "v2_my_team_my_invited_subtotal_node");
        if (resultSharePref != null) {
            for (Map.Entry<String, String> entry : resultSharePref.entrySet()) {
                String nodeId = entry.getKey().toString();
                String nodeSubTotal = entry.getValue();

                // Only the first entry with a non-empty value whose key equals item.id counts:
                // {"12": "3500"} with id 12 sets subTotal to 3500, and no match leaves 0. A key or
                // matched value that is not a decimal integer makes Integer.valueOf throw
                // NumberFormatException.
                if (!TextUtils.isEmpty(nodeSubTotal) && item.id == Integer.valueOf(nodeId)) {
                    subTotal = Integer.valueOf(nodeSubTotal);
                    break;
                }
            }
        }

        holder.credit.setText(WalletUtils.addThousandsSeparators(String.valueOf(subTotal)));
        // A quota of 0 shows the xcoin_name string in place of the limit and hides the credit; the
        // else branch makes both visible again because a recycled row may still have credit GONE
        // from an earlier node.
        if (item.getQuota() == 0) {
            holder.upperLimit.setText(context.getString(R.string.xcoin_name));
            holder.upperLimit.setVisibility(View.VISIBLE);
            holder.credit.setVisibility(View.GONE);
        } else {
            holder.upperLimit.setVisibility(View.VISIBLE);
            holder.credit.setVisibility(View.VISIBLE);
        }

        // No expand or collapse icons at this level; INVISIBLE hides the circles but keeps their
        // space in the layout.
        holder.circleOutline.setVisibility(View.INVISIBLE);
        holder.addCircle.setVisibility(View.INVISIBLE);
        holder.subCircle.setVisibility(View.INVISIBLE);

        // The background marks whether the node is oobed: black square when it is, the disabled
        // square otherwise.
        if (item.isOobed()) {
            holder.container.setBackground(context.getDrawable(R.drawable.button_square_black));
        } else {
            holder.container.setBackground(context.getDrawable(R.drawable.button_disabled_square));
        }
        holder.contactName.setTextColor(context.getResources().getColor(R.color.white));
        holder.upperLimit.setTextColor(context.getResources().getColor(R.color.white));

        // A new listener is set on each bind so the click uses this row's item and not the node a
        // recycled row showed before.
        holder.qrCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DebugLog.logDebugIfEnabled(TAG, "item r9AccountUuid = " + item.r9AccountUuid);

                // This sets level on a copy, so the node held in nodes keeps its own level, and
                // the serialized extra carries level 5.
                V2TreeNodeItem itemCopy = new Gson().fromJson(new Gson().toJson(item), V2TreeNodeItem.class);
                itemCopy.level = 5;
                Intent intent = new Intent(context, AddCreditOrContactQRCodeReaderActivity.class);
                intent.putExtra("extra_v2_tree_item", new Gson().toJson(itemCopy));
                // NEW_TASK is needed because context is the application context, not an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });

        holder.settingsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same copy as the QR click, so the level 5 in the extra leaves the listed node's
                // own level unchanged.
                V2TreeNodeItem itemCopy = new Gson().fromJson(new Gson().toJson(item), V2TreeNodeItem.class);
                itemCopy.level = 5;

                // This local context shadows the field with the same application context, so
                // NEW_TASK is needed here too.
                Context context = ApplicationContextHelper.getInstance().getContext();
                Intent intent = new Intent(context, V2SetQuotaActivity.class);
                intent.putExtra("extra_v2_tree_item", new Gson().toJson(itemCopy));
                intent.putExtra("extra_contact_action", 0);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Views looked up once per inflated row and reused when the row is recycled.
     */
    private static class InvitedGroupViewHolder {
        RelativeLayout container;
        TextView contactName;
        TextView upperLimit;
        TextView credit;
        ImageView qrCode;
        ImageView circleOutline;
        ImageView addCircle;
        ImageView subCircle;
        RelativeLayout settingsLayout;
        RelativeLayout contactNameLayout;
    }

    public class CustomExpandableListView extends ExpandableListView {
        public CustomExpandableListView(Context context) {
            super(context);
        }

        // Let the nested list take as much height as its rows need
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // MeasureSpec keeps its mode in the top two bits, so Integer.MAX_VALUE >> 2 is the
            // largest size it can carry. With AT_MOST the list measures every row up to that
            // bound, and the outer list sizes the child row to the full nested content instead of
            // scrolling it.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
