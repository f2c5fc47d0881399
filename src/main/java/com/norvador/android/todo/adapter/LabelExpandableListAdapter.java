/*
 * Backs a two-level expandable list in which each group is a SlideMenuListItemOM and its child
 * items, if any, are the rows beneath it. Groups and children are drawn from layout and icon
 * resources supplied by the caller, with each icon tinted by its item's color. A group shows an
 * expand/collapse icon only when it has children, and tapping that icon toggles the group in the
 * ExpandableListView that hosts the row. Ids fall back to positions when an item has no positive
 * id.
 */
package com.norvador.android.todo.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvador.android.todo.R;

import java.util.List;

public class LabelExpandableListAdapter extends BaseExpandableListAdapter {

    private Context mContext;
    private List<SlideMenuListItemOM> mListDataHeader;
    ExpandableListView expandList;

    int parentIconDrawableId;
    int childIconDrawableId;
    int parentLayoutResId;
    /**
     * The parent layout must contain the title, icon and expand_collapse_icon views, and the child
     * layout must also contain content and bottom_border; a missing id makes the find calls return
     * null and the binding throw.
     */
    int childLayoutResId;

    public LabelExpandableListAdapter(Context context, List<SlideMenuListItemOM> listDataHeader,
                                      ExpandableListView expandList,
                                      int parentIconDrawableId, int childIconDrawableId,
                                      int parentLayoutResId, int childLayoutResId) {

        this.mContext = context;
        this.mListDataHeader = listDataHeader;
        this.expandList = expandList;
        this.parentIconDrawableId = parentIconDrawableId;
        this.childIconDrawableId = childIconDrawableId;
        this.parentLayoutResId = parentLayoutResId;
        this.childLayoutResId = childLayoutResId;
    }

    @Override
    public int getGroupCount() {
        return mListDataHeader.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A null child list counts as zero, so such groups render as plain rows without an
        // expander.
        if (mListDataHeader.get(groupPosition).getChildItems() != null) {
            return mListDataHeader.get(groupPosition).getChildItems().size();
        }
        return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mListDataHeader.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // The child list is not null-checked here; the list only asks for children at positions
        // below getChildrenCount, which is 0 for a null list.
        return mListDataHeader.get(groupPosition).getChildItems().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        long id = mListDataHeader.get(groupPosition).getItemId();
        // Ids of 0 or less fall back to the position. For example, an item with id 0 at group
        // position 3 gets id 3.
        return id > 0 ? id : groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        long id = mListDataHeader.get(groupPosition).getChildItems().get(childPosition).getItemId();
        // Same fallback for children, using the position within the group.
        return id > 0 ? id : childPosition;
    }

    @Override
    public boolean hasStableIds() {
        // Returning false tells the list not to rely on these ids across data changes.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, final ViewGroup parent) {
        final SlideMenuListItemOM headerItem = (SlideMenuListItemOM) getGroup(groupPosition);

        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(parentLayoutResId, null);
        }

        TextView title = (TextView) convertView.findViewById(R.id.title);
        ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
        ImageView expandCollapseIcon = (ImageView) convertView.findViewById(R.id.expand_collapse_icon);

        title.setText(headerItem.getName());
        icon.setImageResource(parentIconDrawableId);
        // The tint is cleared and reapplied on every bind, so a recycled icon takes the current
        // item's color.
        icon.clearColorFilter();
        icon.setColorFilter(headerItem.getColor());

        // The expander is visible only for groups with children; the log line records the child
        // count.
        if (getChildrenCount(groupPosition) > 0) {
            expandCollapseIcon.setVisibility(View.VISIBLE);
            expandCollapseIcon.setImageResource(R.drawable.ic_action_alarms);
            Log.d("Sub CHILD GroupView", headerItem.getName() + " - " + headerItem.getChildItems().size());
        } else {
            expandCollapseIcon.setVisibility(View.GONE);
        }

        // Shows expander_close when the group is expanded and expander_open otherwise; this image
        // replaces the one set just above.
        expandCollapseIcon.setImageResource(isExpanded ? R.drawable.expander_close : R.drawable.expander_open);
        // The click acts on the isExpanded value from the last bind. parent must be an
        // ExpandableListView, or the cast throws.
        expandCollapseIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isExpanded) {
                    ((ExpandableListView) parent).collapseGroup(groupPosition);
                } else {
                    ((ExpandableListView) parent).expandGroup(groupPosition);
                }
            }
        });

        convertView.setTag(headerItem);
        convertView.setBackgroundResource(R.drawable.list_selector_bg);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        final SlideMenuListItemOM child = (SlideMenuListItemOM) getChild(groupPosition, childPosition);
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(childLayoutResId, null);
        }

        ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
        TextView title = (TextView) convertView.findViewById(R.id.title);
        ImageView expandCollapseIcon = (ImageView) convertView.findViewById(R.id.expand_collapse_icon);
        // Children never show the expander.
        expandCollapseIcon.setVisibility(View.GONE);

        icon.setImageResource(childIconDrawableId);
        icon.clearColorFilter();
        icon.setColorFilter(child.getColor());
        title.setText(child.getName());

        RelativeLayout textContent = (RelativeLayout) convertView.findViewById(R.id.content);

        // 20 pixels of left padding indent children under their group.
        textContent.setPadding(20, 0, 0, 0);
        // Both branches set the border, because a recycled view may have been a last child before;
        // only the last child of a group shows it.
        if (isLastChild) {
            TextView bottomBorder = ((TextView) convertView.findViewById(R.id.bottom_border));
            bottomBorder.setVisibility(View.VISIBLE);
        } else {
            ((TextView) convertView.findViewById(R.id.bottom_border)).setVisibility(View.GONE);
        }
        convertView.setBackgroundResource(R.drawable.list_selector_bg);
        // The tag holds the child entry for code that has only the row view.
        convertView.setTag(child);
        return convertView;
    }
}
