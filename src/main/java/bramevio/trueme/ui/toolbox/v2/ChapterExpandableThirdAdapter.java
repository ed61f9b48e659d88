/*
 * Feeds an ExpandableListView with a two-level slice of a node tree: each group row is one node
 * from the list given to setNodes, and its child rows are the nodes one level deeper whose parent
 * is that node, fetched from SwitchboardManager on every getChild call. Group and child views use
 * the same holder and fill the same way. The label is the node code, or the edited import-list
 * name for its email. Quota and used credit fill the two number fields, icons show whether the row
 * can expand, and the colors depend on the node's level. Group used-credit totals come from a
 * string map in shared preferences; child totals come from the node itself.
 */
package bramevio.trueme.ui.toolbox.v2;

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

import app.util.DebugLog;
import app.util.WalletUtils;

import bramevio.trueme.database.model.V2TreeNodeItem;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.SwitchboardManager;

import com.fiziico.r2.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Expandable tree adapter: groups are the given nodes, children are their next-level nodes.
 */
public class ChapterExpandableThirdAdapter extends BaseExpandableListAdapter {
    private static final String TAG = DebugLog.getTagPrefix() + "ChapterExpandableThirdAdapter";

    /**
     * Used only to load drawables and colors; inflation uses the parent's context instead.
     */
    private Context context;
    private List nodes;
    /**
     * Starts as an empty list, so the adapter reports zero groups until setNodes is called. Every
     * group lookup indexes into this list.
     */
    private List visibleNodes = new ArrayList<>();

    public ChapterExpandableThirdAdapter(Context context) {
        this.context = context;
    }

    /**
     * Both fields end up referencing the same list object, with no copy. Changes the caller later
     * makes to that list show through getGroupCount and getGroup, but the list view only redraws
     * once the adapter is notified.
     */
    public void setNodes(List nodes) {
        this.nodes = nodes;
        this.visibleNodes = nodes;
    }

    @Override
    public int getGroupCount() {
        return visibleNodes.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, so the id of a given node changes whenever the list is
        // reordered or filtered.
        return groupPosition;
    }

    @Override
    public long getCombinedGroupId(long groupId) {
        // Moves the group position into the upper 32 bits of the long, so group and child ids
        // cannot collide; group 3 becomes 3 << 32 = 12884901888.
        return groupId << 32;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return visibleNodes.get(groupPosition);
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Inflates the level-4 row layout only when no recycled view is offered, and caches the child
     * lookups in a RowViewHolder stored as the view tag. Every later branch sets each visibility
     * explicitly, because a recycled view still carries the previous row's state.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
        RowViewHolder holder;
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            view = inflater.inflate(R.layout.tab_fragment_v2_tree_self_level_4_item, parent, false);

            holder = new RowViewHolder();

            holder.container = view.findViewById(R.id.v2_tree_expandable_container);
            holder.nameView = view.findViewById(R.id.v2_tree_contact_name);
            holder.upperLimitView = view.findViewById(R.id.v2_tree_upper_limit);
            holder.creditView = view.findViewById(R.id.v2_tree_credit);
            holder.qrCodeView = view.findViewById(R.id.v2_tree_qrcode);
            holder.outlineView = view.findViewById(R.id.v2_circle_outline);
            holder.addCircleView = view.findViewById(R.id.v2_add_circle);
            holder.subCircleView = view.findViewById(R.id.v2_sub_circle);

            view.setTag(holder);
        } else {
            holder = (RowViewHolder) view.getTag();
        }

        V2TreeNodeItem node = (V2TreeNodeItem) getGroup(groupPosition);
        if (node == null) return view;
        holder.nameView.setText(node.getCode());
        // A non-empty edited name, looked up by the node's email, replaces the code set just
        // above; an empty or null result keeps the code.
        String editList = SwitchboardManager.getInstance().getImportListEdited(node.getEmail());
        if (!TextUtils.isEmpty(editList)) holder.nameView.setText(editList);

        String quota = WalletUtils.addThousandsSeparators(String.valueOf(node.getQuota()));
        holder.upperLimitView.setText(quota);
        int usedQuota = 0;
        // Used credit for a group is read from a stored map whose keys are node ids as decimal
        // strings and whose values are totals. The loop stops at the first matching key whose
        // value is non-empty. For node id 7 and the map {"7":"1500"}, usedQuota becomes 1500. If
        // no key matches, or the map is null, the value stays 0.
        Map<String, String> credits = SharedPrefManager.getInstance().
                getStringMapFromSharedPreferences("pref_v2_tree", "v2_my_team_subtotal_node");
        if (credits != null) {
            search_block:
            for (Map.Entry<String, String> entry :  credits.entrySet()) {
                // Each key reaching Integer.valueOf must be numeric; a non-numeric key with a
                // non-empty value throws NumberFormatException and fails the whole row bind.
                String key = entry.getKey().toString();
                String credit = entry.getValue();
                if (!TextUtils.isEmpty(credit)) {
                    if (node.id == Integer.valueOf(key)) {
                        usedQuota = Integer.valueOf(credit);
                        break search_block;
                    }
                }
            }
        }
        quota = WalletUtils.addThousandsSeparators(String.valueOf(usedQuota));
        holder.creditView.setText(quota);
        // A zero quota replaces the limit text with the coin-name string and hides the credit
        // field with GONE, so it takes no space. Otherwise both fields are shown again, undoing
        // any GONE left on a recycled view.
        if (node.getQuota() == 0) {
            holder.upperLimitView.setText(R.string.xcoin_name);
            holder.upperLimitView.setVisibility(View.VISIBLE);
            holder.creditView.setVisibility(View.GONE);
        } else {
            holder.upperLimitView.setVisibility(View.VISIBLE);
            holder.creditView.setVisibility(View.VISIBLE);
        }

        // Icon choice for a group row: with children, the sub circle shows when the group is
        // expanded and the add circle when it is collapsed; with no children, only the outline
        // shows.
        int count = node.getChildOobeCounts();
        if (count > 0) {
            if (isExpanded) {
                holder.outlineView.setVisibility(View.INVISIBLE);
                holder.addCircleView.setVisibility(View.INVISIBLE);
                holder.subCircleView.setVisibility(View.VISIBLE);
            } else {
                holder.outlineView.setVisibility(View.INVISIBLE);
                holder.addCircleView.setVisibility(View.VISIBLE);
                holder.subCircleView.setVisibility(View.INVISIBLE);
            }
        } else {
            holder.outlineView.setVisibility(View.VISIBLE);
            holder.addCircleView.setVisibility(View.INVISIBLE);
            holder.subCircleView.setVisibility(View.INVISIBLE);
        }
        // A downline node hides all three icons, overriding whatever the child-count branch just
        // chose.
        if (node.isDownLine()) {
            holder.outlineView.setVisibility(View.INVISIBLE);
            holder.addCircleView.setVisibility(View.INVISIBLE);
            holder.subCircleView.setVisibility(View.INVISIBLE);
        }

        // Levels 2, 3 and 4 each set a background and a tint for the icons, name and limit text.
        // The credit text color is not touched here. A level outside 2–5 sets no colors or
        // background, so the view keeps what it already carried.
        if (node.level == 2) {

            holder.container.setBackground(context.getDrawable(R.drawable.disabled_square_purple));
            holder.outlineView.setColorFilter(context.getResources().getColor(R.color.purple_color));
            holder.addCircleView.setColorFilter(context.getResources().getColor(R.color.purple_color));
            holder.subCircleView.setColorFilter(context.getResources().getColor(R.color.purple_color));
            holder.nameView.setTextColor(context.getResources().getColor(R.color.purple_color));
            holder.upperLimitView.setTextColor(context.getResources().getColor(R.color.purple_color));
        }

        if (node.level == 3) {

            holder.container.setBackground(context.getDrawable(R.drawable.disabled_square_blue));
            holder.outlineView.setColorFilter(context.getResources().getColor(R.color.blue_color));
            holder.addCircleView.setColorFilter(context.getResources().getColor(R.color.blue_color));
            holder.subCircleView.setColorFilter(context.getResources().getColor(R.color.blue_color));
            holder.nameView.setTextColor(context.getResources().getColor(R.color.blue_color));
            holder.upperLimitView.setTextColor(context.getResources().getColor(R.color.blue_color));
        }

        if (node.level == 4) {
            holder.container.setBackground(context.getDrawable(R.drawable.disabled_square_green));
            holder.outlineView.setColorFilter(context.getResources().getColor(R.color.v2_green));
            holder.addCircleView.setColorFilter(context.getResources().getColor(R.color.v2_green));
            holder.subCircleView.setColorFilter(context.getResources().getColor(R.color.v2_green));
            holder.nameView.setTextColor(context.getResources().getColor(R.color.v2_green));
            holder.upperLimitView.setTextColor(context.getResources().getColor(R.color.v2_green));
        }

        // Level 5 tints white and then hides all three icons regardless of the expansion state
        // chosen above.
        if (node.level == 5) {
            holder.outlineView.setColorFilter(context.getResources().getColor(R.color.white));
            holder.addCircleView.setColorFilter(context.getResources().getColor(R.color.white));
            holder.subCircleView.setColorFilter(context.getResources().getColor(R.color.white));
            holder.nameView.setTextColor(context.getResources().getColor(R.color.white));
            holder.upperLimitView.setTextColor(context.getResources().getColor(R.color.white));
            holder.outlineView.setVisibility(View.INVISIBLE);
            holder.addCircleView.setVisibility(View.INVISIBLE);
            holder.subCircleView.setVisibility(View.INVISIBLE);
            holder.container.setBackground(context.getDrawable(R.drawable.button_disabled_square));
        }

        // The QR icon uses GONE rather than INVISIBLE, so a hidden code frees its space in the
        // row.
        boolean qrShow = node.canDownLineQrCodeShow(node);
        if (!qrShow) {
            holder.qrCodeView.setVisibility(View.GONE);
        } else {
            holder.qrCodeView.setVisibility(View.VISIBLE);
        }
        return view;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        V2TreeNodeItem node = (V2TreeNodeItem) visibleNodes.get(groupPosition);
        return node.getChildOobeCounts();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        List<V2TreeNodeItem> rootNodes = SwitchboardManager.getInstance().
                getV2TreeNodeDAOList(((V2TreeNodeItem) visibleNodes.get(groupPosition)).level + 1,
                        ((V2TreeNodeItem) visibleNodes.get(groupPosition)).getId());
        if (rootNodes.size() > 0) {
            return SwitchboardManager.getInstance().
                    getV2TreeNodeDAOList(((V2TreeNodeItem) visibleNodes.get(groupPosition)).level + 1,
                            ((V2TreeNodeItem) visibleNodes.get(groupPosition)).getId()).get(childPosition);
        } else {
            return null;
        }
    }


    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are positions within their group, matching the position-based group ids above.
        return childPosition;
    }

    /**
     * Binds the level-5 row layout through the same holder pattern as group rows. Quota and used
     * quota are shown as raw numbers without thousands separators, and used quota comes from the
     * node itself rather than from shared preferences.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
        RowViewHolder holder;

        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            view = inflater.inflate(R.layout.tab_fragment_v2_tree_self_level_5_item, parent, false);

            holder = new RowViewHolder();

            holder.container = view.findViewById(R.id.v2_tree_expandable_container);
            holder.nameView = view.findViewById(R.id.v2_tree_contact_name);
            holder.upperLimitView = view.findViewById(R.id.v2_tree_upper_limit);
            holder.creditView = view.findViewById(R.id.v2_tree_credit);
            holder.qrCodeView = view.findViewById(R.id.v2_tree_qrcode);
            holder.outlineView = view.findViewById(R.id.v2_circle_outline);
            holder.addCircleView = view.findViewById(R.id.v2_add_circle);
            holder.subCircleView = view.findViewById(R.id.v2_sub_circle);

            view.setTag(holder);
        } else {
            holder = (RowViewHolder) view.getTag();
        }

        V2TreeNodeItem node = (V2TreeNodeItem) getChild(groupPosition, childPosition);
        if (node == null) return view;
        holder.nameView.setText(node.getCode());
        String editList = SwitchboardManager.getInstance().getImportListEdited(node.getEmail());
        if (!TextUtils.isEmpty(editList)) holder.nameView.setText(editList);
        String quota = String.valueOf(node.getQuota());
        holder.upperLimitView.setText(quota);
        quota = String.valueOf(node.getQuotaUsed());

        holder.creditView.setText(quota);
        if (node.getQuota() == 0) {
            holder.upperLimitView.setText(R.string.xcoin_name);
            holder.upperLimitView.setVisibility(View.VISIBLE);
            holder.creditView.setVisibility(View.GONE);
        } else {
            holder.upperLimitView.setVisibility(View.VISIBLE);
            holder.creditView.setVisibility(View.VISIBLE);
        }

        // Child rows are never expanded here, so a node with children always shows the add circle
        // and never the sub circle.
        int count = node.getChildOobeCounts();
        if (count > 0) {
            holder.outlineView.setVisibility(View.INVISIBLE);
            holder.addCircleView.setVisibility(View.VISIBLE);
            holder.subCircleView.setVisibility(View.INVISIBLE);
        } else {
            holder.outlineView.setVisibility(View.VISIBLE);
            holder.addCircleView.setVisibility(View.INVISIBLE);
            holder.subCircleView.setVisibility(View.INVISIBLE);
        }
        if (node.isDownLine()) {
            holder.outlineView.setVisibility(View.INVISIBLE);
            holder.addCircleView.setVisibility(View.INVISIBLE);
            holder.subCircleView.setVisibility(View.INVISIBLE);
        }

        if (node.level == 2) {

            holder.container.setBackground(context.getDrawable(R.drawable.disabled_square_purple));
            holder.outlineView.setColorFilter(context.getResources().getColor(R.color.purple_color));
            holder.addCircleView.setColorFilter(context.getResources().getColor(R.color.purple_color));
            holder.subCircleView.setColorFilter(context.getResources().getColor(R.color.purple_color));
            holder.nameView.setTextColor(context.getResources().getColor(R.color.purple_color));
            holder.upperLimitView.setTextColor(context.getResources().getColor(R.color.purple_color));
        }

        if (node.level == 3) {

            holder.container.setBackground(context.getDrawable(R.drawable.disabled_square_blue));
            holder.outlineView.setColorFilter(context.getResources().getColor(R.color.blue_color));
            holder.addCircleView.setColorFilter(context.getResources().getColor(R.color.blue_color));
            holder.subCircleView.setColorFilter(context.getResources().getColor(R.color.blue_color));
            holder.nameView.setTextColor(context.getResources().getColor(R.color.blue_color));
            holder.upperLimitView.setTextColor(context.getResources().getColor(R.color.blue_color));
        }

        if (node.level == 4) {
            holder.container.setBackground(context.getDrawable(R.drawable.disabled_square_green));
            holder.outlineView.setColorFilter(context.getResources().getColor(R.color.v2_green));
            holder.addCircleView.setColorFilter(context.getResources().getColor(R.color.v2_green));
            holder.subCircleView.setColorFilter(context.getResources().getColor(R.color.v2_green));
            holder.nameView.setTextColor(context.getResources().getColor(R.color.v2_green));
            holder.upperLimitView.setTextColor(context.getResources().getColor(R.color.v2_green));
        }

        // At level 5, icons are hidden and the background is fixed. The text and tint are white
        // when the node is oobed and gray otherwise, which sets the text colors on both paths.
        if (node.level == 5) {
            holder.outlineView.setVisibility(View.INVISIBLE);
            holder.addCircleView.setVisibility(View.INVISIBLE);
            holder.subCircleView.setVisibility(View.INVISIBLE);
            holder.container.setBackground(context.getDrawable(R.drawable.button_disabled_square));

            if (node.isOobed()) {
                holder.outlineView.setColorFilter(context.getResources().getColor(R.color.white));
                holder.addCircleView.setColorFilter(context.getResources().getColor(R.color.white));
                holder.subCircleView.setColorFilter(context.getResources().getColor(R.color.white));
                holder.nameView.setTextColor(context.getResources().getColor(R.color.white));
                holder.upperLimitView.setTextColor(context.getResources().getColor(R.color.white));
            } else {
                holder.outlineView.setColorFilter(context.getResources().getColor(R.color.gray1_5));
                holder.addCircleView.setColorFilter(context.getResources().getColor(R.color.gray1_5));
                holder.subCircleView.setColorFilter(context.getResources().getColor(R.color.gray1_5));
                holder.nameView.setTextColor(context.getResources().getColor(R.color.gray1_5));
                holder.upperLimitView.setTextColor(context.getResources().getColor(R.color.gray1_5));
            }
        }

        boolean qrShow = node.canDownLineQrCodeShow(node);
        if (!qrShow) {
            holder.qrCodeView.setVisibility(View.GONE);
        } else {
            holder.qrCodeView.setVisibility(View.VISIBLE);
        }
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * An inner, non-static list view that is meant to be nested inside another scrolling
     * container, so that it sizes itself to its full content height.
     */
    public class CustomExpandableListView extends ExpandableListView {
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Measure with a very large AT_MOST height so every row is laid out
            super.onMeasure(widthMeasureSpec,
                    MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
        }

        protected CustomExpandableListView() {
            super(null);
        }
    }

    /**
     * Caches the findViewById results for one row, so a recycled view skips the lookups. Group and
     * child layouts share it because both use the same view ids.
     */
    private static class RowViewHolder {
        RelativeLayout container;
        TextView nameView;
        TextView upperLimitView;
        TextView creditView;
        ImageView outlineView;
        ImageView addCircleView;
        ImageView subCircleView;
        ImageView qrCodeView;
    }
}
