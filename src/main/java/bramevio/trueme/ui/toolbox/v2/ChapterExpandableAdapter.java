/*
 * Shows tree nodes as a two-level expandable list. Each top-level group is a V2TreeNodeItem from
 * items, and a group with a non-zero childOobeCounts has exactly one child row. That child row is
 * a nested ExpandableListView whose groups are the next-level nodes that SwitchboardManager
 * returns for that group's id. Group rows show a name, quota, a stored subtotal, expand icons and
 * a background chosen by level and oobed state. Expanding a nested group syncs its subtree through
 * RubyCloudManager, loads the next-level node list and then refreshes the nested adapter on the UI
 * thread. The QR and settings taps pass the node as JSON to another activity.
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

import util.AppLogger;
import util.FileUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ChapterExpandableAdapter extends BaseExpandableListAdapter {
    private static final String TAG = AppLogger.getTagPrefix() + "ChapterExpandableAdapter";
    /**
     * Raw list whose entries are cast to V2TreeNodeItem wherever they are read. The constructor
     * and updateList store the caller's reference as it is, without copying it.
     */
    private List items;
    private List allItems = new ArrayList();
    /**
     * Application context from the helper, used for resources, nested list views and starting
     * activities. Because it is not an Activity, each startActivity call below adds
     * FLAG_ACTIVITY_NEW_TASK.
     */
    private Context context = ApplicationContextHelper.getInstance().getContext();
    /**
     * Used only to post the nested adapter refresh with runOnUiThread and to build the nested
     * adapter.
     */
    private Activity activity;

    /**
     * Caches the group row's subviews on the row via setTag, so a recycled row skips the
     * findViewById lookups.
     */
    private static class ViewHolder {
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

    public ChapterExpandableAdapter(List items, Activity activity) {
        super();
        this.items = items;
        this.activity = activity;
    }

    /**
     * Child row container that lays out every nested row at full height rather than scrolling
     * inside the outer list's row.
     */
    public class CustomExpandableListView extends ExpandableListView {

        public CustomExpandableListView(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The top two bits of a MeasureSpec hold the mode, so the size must fit in 30 bits:
            // MAX_VALUE >> 2 is 2^29 - 1 = 536870911. Passing that with AT_MOST lets the list take
            // all the height its content needs.
            int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, expandSpec);
        }
    }

    /**
     * Both fields end up pointing at the same list. No notifyDataSetChanged is called here, so the
     * caller must refresh the view.
     */
    public void updateList(List itemsFiltered) {
        this.allItems = itemsFiltered;
        this.items = itemsFiltered;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Looks up the nodes one level below the group that have the group's id as parent,
        // querying SwitchboardManager twice. getChildrenCount reports at most one child, so
        // childPosition is 0 here and the first such node is returned. The result is null when
        // that list is empty.
        if (SwitchboardManager.getInstance().getV2TreeNodeDAOList(((V2TreeNodeItem) items.get(groupPosition)).level + 1, ((V2TreeNodeItem) items.get(groupPosition)).getId()).size() > 0) {
            return SwitchboardManager.getInstance().getV2TreeNodeDAOList(((V2TreeNodeItem) items.get(groupPosition)).level + 1, ((V2TreeNodeItem) items.get(groupPosition)).getId()).get(childPosition);
        } else {
            return null;
        }
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are plain positions: group 3, child 0 gives id 0.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, final boolean isLastChild, View rowView, ViewGroup parent) {
        // These next-level nodes become the groups of the nested list built below.
        List<V2TreeNodeItem> itemsSec = SwitchboardManager.getInstance().getV2TreeNodeDAOList(((V2TreeNodeItem) items.get(groupPosition)).level + 1, ((V2TreeNodeItem) items.get(groupPosition)).getId());
        CustomExpandableListView explv = null;

        // Any recycled child view came from this method, so the cast to CustomExpandableListView
        // holds.
        if (rowView == null) {
            explv = new CustomExpandableListView(context);
        } else {
            explv = (CustomExpandableListView) rowView;
        }

        // A fresh nested adapter is built on every bind, with itemsSec as its groups.
        ChapterExpandableSecAdapter adapter = new ChapterExpandableSecAdapter(context, activity);
        adapter.setNodes(itemsSec);
        explv.setAdapter(adapter);
        explv.setDivider(context.getResources().getDrawable(R.drawable.divider_space_6dp));
        explv.setChildDivider(context.getResources().getDrawable(R.drawable.divider_space_6dp));
        explv.setGroupIndicator(null);

        // This is the first node of itemsSec. When that list is empty, the nested list is returned
        // without any click or expand listeners.
        final V2TreeNodeItem node = (V2TreeNodeItem) getChild(groupPosition, childPosition);
        if (node == null) {
            return explv;
        }

        // The decision uses node, captured above, not the clicked group. Returning true consumes
        // the click so the group does not toggle; returning false keeps the default expand and
        // collapse.
        explv.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            public boolean onGroupClick(final ExpandableListView parent, final View v, final int groupPosition, final long id) {
                if (node.isDownLine()) {
                    return true;
                } else {
                    return false;
                }
            }
        });

        // Returning false leaves child clicks to the list's default handling.
        explv.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                return false;
            }
        });

        explv.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                V2TreeNodeItem item = (V2TreeNodeItem) adapter.getGroup(groupPosition);
                // The stored tree is parsed as JSON with Gson. If nothing is stored, tree is null
                // and treeId falls back to 0.
                String xml = SharedPrefManager.getInstance().loadMyV2Tree();
                Gson gson = new Gson();
                V2Tree tree = gson.fromJson(xml, V2Tree.class);

                int treeId = tree == null ? 0 : tree.id;
                int nodeId = item == null ? 0 : item.id;

                // Expanding a downline group triggers no cloud sync.
                if (item.isDownLine()) {
                    return;
                }

                // On a successful sync, the local node list is loaded for the level below the
                // captured node. A failure only logs an error and leaves the nested list
                // unchanged.
                RubyCloudManager.getInstance().syncRubyCloudV2Tree(true, treeId, nodeId, new OnV2TreeCallback() {
                    @Override
                    public void onSucceeded(GetSubTreesResp resp) {
                        AppLogger.logDebug(TAG, "syncRubyCloudV2Tree: onSucceeded()");

                        SwitchboardManager.getInstance().loadV2TreeNodeDAOList(node.level + 1, new Callback.V2TreeNodeCallBack() {
                            @Override
                            public void onSucceeded(List headers_third_level) {
                                AppLogger.logDebug(TAG, "loadV2TreeNodeDAOList: onSucceeded()");

                                // A null or empty result returns early, so the nested adapter is
                                // only refreshed when at least one node came back.
                                if(headers_third_level == null){
                                    return;
                                }
                                if(headers_third_level.size() > 0){
                                    AppLogger.logDebug(TAG, "loadV2TreeNodeDAOList: list.size = " + headers_third_level.size());
                                }else{
                                    return;
                                }

                                // notify the adapter in UI thread
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        adapter.notifyDataSetChanged();
                                    }
                                });
                            }

                            @Override
                            public void onFail() {
                            }
                        });
                    }

                    @Override
                    public void onFailed(RestfulError restfulError) {
                        AppLogger.logError(TAG, "syncRubyCloudV2Tree: onFailed()");
                    }
                });
            }
        });

        return explv;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // The whole subtree lives in one nested row, so the count is 0 or 1. For example,
        // childOobeCounts 5 gives 1, and childOobeCounts 0 gives 0.
        if (((V2TreeNodeItem) items.get(groupPosition)).childOobeCounts == 0) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Returns the raw list entry; callers cast it to V2TreeNodeItem.
        return items.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return items.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Inflating with attachToRoot false takes layout params from parent without adding the row
        // to it, since the list adds the returned view itself.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.tab_fragment_v2_tree_self_level_item, parent, false);
            holder = new ViewHolder();
            holder.container = convertView.findViewById(R.id.v2_tree_expandable_container);
            holder.contactName = convertView.findViewById(R.id.v2_tree_contact_name);
            holder.upperLimit = convertView.findViewById(R.id.v2_tree_upper_limit);
            holder.credit = convertView.findViewById(R.id.v2_tree_credit);
            holder.qrCode = convertView.findViewById(R.id.v2_tree_qrcode);
            holder.circleOutline = convertView.findViewById(R.id.v2_circle_outline);
            holder.addCircle = convertView.findViewById(R.id.v2_add_circle);
            holder.subCircle = convertView.findViewById(R.id.v2_sub_circle);
            holder.settingsLayout = convertView.findViewById(R.id.v2_tree_settings_layout);
            holder.contactNameLayout = convertView.findViewById(R.id.v2_tree_contact_name_layout);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final V2TreeNodeItem node = (V2TreeNodeItem) getGroup(groupPosition);
        holder.contactName.setText(node.getCode());

        // The displayed name starts as the node code. A non-empty edited name, looked up by the
        // node's email, replaces it.
        String codeEdited = SwitchboardManager.getInstance().getImportListEdited(node.getEmail());
        if (!TextUtils.isEmpty(codeEdited)) {
            holder.contactName.setText(codeEdited);
        }

        holder.upperLimit.setText(FileUtils.addThousandsSeparators(String.valueOf(node.getQuota())));

        int totalCredit = 0;
        // Map keys are node ids as strings and values are subtotals. The loop skips entries with
        // an empty value without parsing their key and stops at the first key equal to node.id.
        // For example, {"42":"1500"} with node.id 42 sets totalCredit to 1500. With no match,
        // totalCredit stays 0. Integer.valueOf throws NumberFormatException on a non-numeric key
        // or value that it reaches.
        Map<String, String> nodesSubTotal = SharedPrefManager.getInstance().getStringMapFromSharedPreferences("pref_v2_tree", "v2_my_team_subtotal_node");
        if (nodesSubTotal != null) {
            for (Map.Entry<String, String> entry : nodesSubTotal.entrySet()) {
                String id = entry.getKey().toString();
                String subtotal = entry.getValue();
                int currentId = 0;
                if (!TextUtils.isEmpty(subtotal)) {
                    currentId = Integer.valueOf(id);
                    if (node.id == currentId) {
                        totalCredit = Integer.valueOf(subtotal);
                        break;
                    }
                }
            }
        }

        holder.credit.setText(FileUtils.addThousandsSeparators(String.valueOf(totalCredit)));

        // A zero quota replaces the formatted quota with the currency name string and hides the
        // credit. Otherwise both fields are shown.
        if (node.getQuota() == 0) {
            holder.upperLimit.setText(context.getString(R.string.xcoin_name));
            holder.upperLimit.setVisibility(View.VISIBLE);
            holder.credit.setVisibility(View.GONE);
        } else {
            holder.upperLimit.setVisibility(View.VISIBLE);
            holder.credit.setVisibility(View.VISIBLE);
        }

        // Nodes with children show the minus icon when expanded and the plus icon when collapsed.
        // Nodes without children show only the outline.
        if (node.getChildOobeCounts() > 0) {
            if (isExpanded) {
                holder.circleOutline.setVisibility(View.INVISIBLE);
                holder.addCircle.setVisibility(View.INVISIBLE);
                holder.subCircle.setVisibility(View.VISIBLE);
            } else {
                holder.circleOutline.setVisibility(View.INVISIBLE);
                holder.addCircle.setVisibility(View.VISIBLE);
                holder.subCircle.setVisibility(View.INVISIBLE);
            }
        } else {
            holder.circleOutline.setVisibility(View.VISIBLE);
            holder.addCircle.setVisibility(View.INVISIBLE);
            holder.subCircle.setVisibility(View.INVISIBLE);
        }

        // Runs after the icon choice above, so downline nodes show none of the three icons.
        if (node.isDownLine()) {
            holder.circleOutline.setVisibility(View.INVISIBLE);
            holder.addCircle.setVisibility(View.INVISIBLE);
            holder.subCircle.setVisibility(View.INVISIBLE);
        }

        // Levels 2 to 4 get a solid background when oobed and a light one when not. Other levels
        // get no background from this block. The text is white in both branches.
        if (node.isOobed()) {
            if (node.level == 2){
                holder.container.setBackground(context.getDrawable(R.drawable.sqare_purple));
            }

            if (node.level == 3) {
                holder.container.setBackground(context.getDrawable(R.drawable.square_blue));
            }

            if (node.level == 4) {
                holder.container.setBackground(context.getDrawable(R.drawable.square_green));
            }

            holder.contactName.setTextColor(context.getResources().getColor(R.color.white));
            holder.upperLimit.setTextColor(context.getResources().getColor(R.color.white));
        } else {
            if (node.level == 2){
                holder.container.setBackground(context.getDrawable(R.drawable.square_purple_light));
            }

            if (node.level == 3) {
                holder.container.setBackground(context.getDrawable(R.drawable.square_blue_light));
            }

            if (node.level == 4) {
                holder.container.setBackground(context.getDrawable(R.drawable.square_green_light));
            }

            holder.contactName.setTextColor(context.getResources().getColor(R.color.white));
            holder.upperLimit.setTextColor(context.getResources().getColor(R.color.white));
        }

        // Placed after the earlier blocks, so level 5 overrides them: icons are hidden, and both
        // the background and the icon tint depend on the oobed state.
        if (node.level == 5) {
            holder.circleOutline.setVisibility(View.INVISIBLE);
            holder.addCircle.setVisibility(View.INVISIBLE);
            holder.subCircle.setVisibility(View.INVISIBLE);

            if (node.isOobed()) {
                holder.container.setBackground(context.getDrawable(R.drawable.button_square_black));

                holder.circleOutline.setColorFilter(context.getResources().getColor(R.color.white));
                holder.addCircle.setColorFilter(context.getResources().getColor(R.color.white));
                holder.subCircle.setColorFilter(context.getResources().getColor(R.color.white));
            } else {
                holder.container.setBackground(context.getDrawable(R.drawable.button_disabled_square));

                holder.circleOutline.setColorFilter(context.getResources().getColor(R.color.gray1_5));
                holder.addCircle.setColorFilter(context.getResources().getColor(R.color.gray1_5));
                holder.subCircle.setColorFilter(context.getResources().getColor(R.color.gray1_5));
            }
        }

        // Listeners are set again on every bind, so a recycled row opens the node it currently
        // shows.
        holder.qrCode.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, AddCreditOrContactQRCodeReaderActivity.class);

                // Send the selected node to the next Activity
                Gson gson = new Gson();
                // The node is serialized to JSON and sent as the "extra_v2_tree_item" extra.
                String data = gson.toJson(node);
                intent.putExtra("extra_v2_tree_item", data);

                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });

        holder.settingsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shadows the field with the application context from the same helper, which is
                // why NEW_TASK is added below.
                Context context = ApplicationContextHelper.getInstance().getContext();
                Intent intent = new Intent(context, V2SetQuotaActivity.class);

                // Send the selected node to the next Activity
                Gson gson = new Gson();
                String data = gson.toJson(node);
                intent.putExtra("extra_v2_tree_item", data);

                // Action code 0 is sent to V2SetQuotaActivity as "extra_contact_action".
                int action = 0;
                intent.putExtra("extra_contact_action", action);

                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Stable ids are reported while group and child ids are their positions.
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
