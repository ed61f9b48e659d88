/*
 * Backs one level of a nested tree list: each group row shows a node, and a node with counted
 * children gets one child row. That child row is a further nested list backed by
 * ChapterExpandableThirdAdapter. Child rows query SwitchboardManager for the subnodes at level + 1
 * under the group's id on every bind. Expanding a group in that nested list reloads that level
 * through SwitchboardManager and redraws the third adapter on the UI thread, with no cloud sync.
 * Group rows are tinted by node level and show add, subtract or outline circles from child counts,
 * expansion state and downline status.
 */
package bramevio.trueme.ui.toolbox.v2;

import android.app.Activity;
import android.content.Context;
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
import bramevio.trueme.database.model.V2TreeNodeItem;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.SwitchboardManager;

import com.fiziico.r2.R;

import app.util.DebugLog;
import app.util.WalletUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ChapterExpandableSecAdapter extends BaseExpandableListAdapter {

    private static final String TAG = DebugLog.getTagPrefix() + "ChapterExpandableSecAdapter";

    /**
     * Context supplied by the creator, used for resources, the nested list views and the third
     * adapter; activity serves only runOnUiThread here.
     */
    private Context context;
    private Activity activity;
    private List<V2TreeNodeItem> nodes = new ArrayList<V2TreeNodeItem>();
    private List<V2TreeNodeItem> sourceNodes;

    public ChapterExpandableSecAdapter(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
    }

    /**
     * Stores the list by reference and does not notify; the invited adapter calls this just before
     * setAdapter, so the first draw already sees it.
     */
    public void setNodes(List<V2TreeNodeItem> nodes) {
        this.sourceNodes = nodes;
        this.nodes = nodes;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {

        // Same lookup as the invited adapter: subnodes one level below the group, filtered by its
        // id, or null when there are none.
        List<V2TreeNodeItem> items = SwitchboardManager.getInstance().getV2TreeNodeDAOList(nodes.get(groupPosition).level + 1, nodes.get(groupPosition).getId());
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

        final List<V2TreeNodeItem> items = SwitchboardManager.getInstance().getV2TreeNodeDAOList(nodes.get(groupPosition).level + 1, nodes.get(groupPosition).getId());

        CustomExpandableListView thirdExpandable;
        if (convertView == null) {
            // Only CustomExpandableListView rows come out of this method, so a recycled child view
            // can be cast to it.
            thirdExpandable = new CustomExpandableListView(this.context);
        } else {
            thirdExpandable = (CustomExpandableListView) convertView;
        }

        // A new third adapter per bind, filled with the freshly queried list.
        final ChapterExpandableThirdAdapter thirdAdapter = new ChapterExpandableThirdAdapter(this.context);
        thirdAdapter.setNodes(items);
        thirdExpandable.setAdapter(thirdAdapter);
        thirdExpandable.setDivider(context.getResources().getDrawable(R.drawable.divider_space_6dp));
        thirdExpandable.setChildDivider(context.getResources().getDrawable(R.drawable.divider_space_6dp));
        thirdExpandable.setGroupIndicator(null);

        // Both click listeners return false, so groups expand and collapse and children take their
        // clicks in the default way.
        thirdExpandable.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView listView, View view, int grouppos, long id) {
                return false;
            }
        });

        thirdExpandable.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView listView, View view, int grouppos, int childpos, long id) {
                return false;
            }
        });

        // childPosition is always 0 since getChildrenCount returns at most 1, so item is the first
        // subnode.
        final V2TreeNodeItem item = (V2TreeNodeItem) getChild(groupPosition, childPosition);

        // With no subnodes the list is returned without an expand listener.
        if (item == null) {
            return thirdExpandable;
        }

        thirdExpandable.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(final int groupPosition) {
                // Unlike the invited adapter there is no RubyCloudManager call; expansion only
                // reloads level item.level + 1, so an item at level 3 reloads level 4.
                SwitchboardManager.getInstance().loadV2TreeNodeDAOList(item.level + 1, new Callback.V2TreeNodeCallBack() {
                    @Override
                    public void onSucceeded(List list) {
                        DebugLog.logDebug(TAG, "loadV2TreeNodeDAOList: onSucceeded()");

                        // A null or empty result leaves the third list as it is; otherwise the
                        // redraw is posted to the UI thread, since the callback may run elsewhere.
                        if ((list != null) && (list.size() > 0)) {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    thirdAdapter.notifyDataSetChanged();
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
        return thirdExpandable;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // One nested list holds all of the node's children, so any nonzero count gives one child
        // row: 5 returns 1, 0 returns none.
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
        // Group count is the size of the list from setNodes; before setNodes is called the default
        // empty list gives 0 groups.
        return nodes.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        final SecGroupViewHolder holder;
        if (convertView == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            // Inflates the level-3 row layout without attaching; the holder stored by setTag saves
            // the view lookups on recycled rows.
            convertView = layoutInflater.inflate(R.layout.tab_fragment_v2_tree_self_level_3_item, parent, false);

            holder = new SecGroupViewHolder();
            holder.container = (RelativeLayout) convertView.findViewById(R.id.v2_tree_expandable_container);
            holder.contactName = (TextView) convertView.findViewById(R.id.v2_tree_contact_name);
            holder.upperLimit = (TextView) convertView.findViewById(R.id.v2_tree_upper_limit);
            holder.credit = (TextView) convertView.findViewById(R.id.v2_tree_credit);
            holder.qrCode = (ImageView) convertView.findViewById(R.id.v2_tree_qrcode);
            holder.circleOutline = (ImageView) convertView.findViewById(R.id.v2_circle_outline);
            holder.addCircle = (ImageView) convertView.findViewById(R.id.v2_add_circle);
            holder.subCircle = (ImageView) convertView.findViewById(R.id.v2_sub_circle);

            convertView.setTag(holder);
        } else {
            holder = (SecGroupViewHolder) convertView.getTag();
        }

        V2TreeNodeItem item = (V2TreeNodeItem) getGroup(groupPosition);
        // The code is the default label, replaced by a non-empty edited contact name stored for
        // the node's email.
        holder.contactName.setText(item.getCode());
        String contactIdEdited = SwitchboardManager.getInstance().getImportListEdited(item.getEmail());
        if (!TextUtils.isEmpty(contactIdEdited)) {
            holder.contactName.setText(contactIdEdited);
        }
        holder.upperLimit.setText(WalletUtils.addThousandsSeparators(String.valueOf(item.getQuota())));

        // Look up this node's stored subtotal, keyed by node id
        int subTotal = 0;
        // Same scan as the invited adapter but over the team subtotal map: the first non-empty
        // value whose key equals item.id wins, so {"7": "200"} gives 200 for id 7 and no match
        // gives 0. Keys or matched values that are not decimal integers make Integer.valueOf
        // throw.
        Map<String, String> resultSharePref = SharedPrefManager.getInstance().getStringMapFromSharedPreferences("pref_v2_tree", "v2_my_team_subtotal_node");
        if (resultSharePref != null) {
            for (Map.Entry<String, String> entry : resultSharePref.entrySet()) {
                String nodeId = entry.getKey().toString();
                String nodeSubTotal = entry.getValue();

                if (!TextUtils.isEmpty(nodeSubTotal) && item.id == Integer.valueOf(nodeId)) {
                    subTotal = Integer.valueOf(nodeSubTotal);
                    break;
                }
            }
        }

        holder.credit.setText(WalletUtils.addThousandsSeparators(String.valueOf(subTotal)));
        // Quota 0 swaps the limit for the xcoin_name string and hides the credit; otherwise both
        // are made visible again for recycled rows.
        if (item.getQuota() == 0) {
            holder.upperLimit.setText(context.getString(R.string.xcoin_name));
            holder.upperLimit.setVisibility(View.VISIBLE);
            holder.credit.setVisibility(View.GONE);
        } else {
            holder.upperLimit.setVisibility(View.VISIBLE);
            holder.credit.setVisibility(View.VISIBLE);
        }

        // A node with children shows subtract while expanded and add while collapsed; a node
        // without children shows only the outline.
        if (item.getChildOobeCounts() > 0) {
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

        // Downline status overrides the checks above and hides every circle, whatever the children
        // or expansion.
        if (item.isDownLine()) {
            holder.circleOutline.setVisibility(View.INVISIBLE);
            holder.addCircle.setVisibility(View.INVISIBLE);
            holder.subCircle.setVisibility(View.INVISIBLE);
        }

        // Levels 2, 3 and 4 get purple, blue and green background, circle tint and text. Level 5
        // gets white on the disabled square. Any other level keeps the colours the row already
        // had, including those left on a recycled row.
        if (item.level == 2) {
            holder.container.setBackground(context.getDrawable(R.drawable.disabled_square_purple));
            holder.circleOutline.setColorFilter(context.getResources().getColor(R.color.purple_color));
            holder.addCircle.setColorFilter(context.getResources().getColor(R.color.purple_color));
            holder.subCircle.setColorFilter(context.getResources().getColor(R.color.purple_color));
            holder.contactName.setTextColor(context.getResources().getColor(R.color.purple_color));
            holder.upperLimit.setTextColor(context.getResources().getColor(R.color.purple_color));
        }

        if (item.level == 3) {
            holder.container.setBackground(context.getDrawable(R.drawable.disabled_square_blue));
            holder.circleOutline.setColorFilter(context.getResources().getColor(R.color.blue_color));
            holder.addCircle.setColorFilter(context.getResources().getColor(R.color.blue_color));
            holder.subCircle.setColorFilter(context.getResources().getColor(R.color.blue_color));
            holder.contactName.setTextColor(context.getResources().getColor(R.color.blue_color));
            holder.upperLimit.setTextColor(context.getResources().getColor(R.color.blue_color));
        }

        if (item.level == 4) {
            holder.container.setBackground(context.getDrawable(R.drawable.disabled_square_green));
            holder.circleOutline.setColorFilter(context.getResources().getColor(R.color.v2_green));
            holder.addCircle.setColorFilter(context.getResources().getColor(R.color.v2_green));
            holder.subCircle.setColorFilter(context.getResources().getColor(R.color.v2_green));
            holder.contactName.setTextColor(context.getResources().getColor(R.color.v2_green));
            holder.upperLimit.setTextColor(context.getResources().getColor(R.color.v2_green));
        }

        if (item.level == 5) {
            holder.circleOutline.setColorFilter(context.getResources().getColor(R.color.white));
            holder.addCircle.setColorFilter(context.getResources().getColor(R.color.white));
            holder.subCircle.setColorFilter(context.getResources().getColor(R.color.white));
            holder.contactName.setTextColor(context.getResources().getColor(R.color.white));
            holder.upperLimit.setTextColor(context.getResources().getColor(R.color.white));
            holder.container.setBackground(context.getDrawable(R.drawable.button_disabled_square));
        }

        // The QR icon shows only when canDownLineQrCodeShow allows it; no click handler is
        // attached to it in this adapter.
        if (!item.canDownLineQrCodeShow(item)) {
            holder.qrCode.setVisibility(View.GONE);
        } else {
            holder.qrCode.setVisibility(View.VISIBLE);
        }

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
     * Views looked up once per inflated row and reused on recycling.
     */
    private static class SecGroupViewHolder {
        RelativeLayout container;
        TextView contactName;
        TextView upperLimit;
        TextView credit;
        ImageView qrCode;
        ImageView circleOutline;
        ImageView addCircle;
        ImageView subCircle;
    }

    public class CustomExpandableListView extends ExpandableListView {
        public CustomExpandableListView(Context context) {
            super(context);
        }

        // Let the nested list take as much height as its rows need
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // MeasureSpec keeps its mode in the top two bits, so Integer.MAX_VALUE >> 2 is the
            // largest size allowed. With AT_MOST the list measures all its rows, and the parent
            // list gives this child row the full nested height.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
