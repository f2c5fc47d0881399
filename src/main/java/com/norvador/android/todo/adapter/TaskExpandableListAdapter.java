/*
 * Displays task items as a two-level expandable list: each `TaskListItemOM` in the supplied list
 * is a group, and its child items are the rows beneath it. The constructor reads, once, which
 * optional fields to show and whether to show notes. It also runs three content-provider queries
 * that build id-to-color maps for labels, priorities and projects, skipping deleted rows.
 * `getGroupView` and `getChildView` both bind an item to the same row layout and use those maps to
 * tint the marker icons. Groups get a tappable expand/collapse control; children are indented, and
 * only the last child of a group shows a bottom border. The colors and preferences are snapshots
 * taken at construction, so changes made afterwards appear only in a newly built adapter.
 */
package com.norvador.android.todo.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvador.android.todo.LabelsList;
import com.norvador.android.todo.Preferences;
import com.norvador.android.todo.PriorityList;
import com.norvador.android.todo.ProjectsList;
import com.norvador.android.todo.R;
import com.norvador.android.todo.Utils;
import com.norvador.android.todo.db.DateSerializer;
import com.norvador.android.todo.db.LabelOM;
import com.norvador.android.todo.db.PriorityOM;
import com.norvador.android.todo.db.ProjectOM;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/***
 * This class is used as adapter for Expandable List view
 * */
public class TaskExpandableListAdapter extends BaseExpandableListAdapter {
    private Context mContext;
    /**
     * Owned by the caller and read on every callback, so its size and child lists must match what
     * the view was last told.
     */
    private List<TaskListItemOM> mListDataHeader; // group items
    
    /**
     * Keys of the optional row fields the user enabled; each bind checks membership to decide
     * which icons are visible.
     */
    ArrayList<String> customFieldsValues;
    boolean isShowNotes=false;
    /**
     * Each map is filled once in the constructor from rows whose `is_deleted` is null or differs
     * from `Utils.IS_DELETED`. An item whose id is absent from a map gets an untinted icon.
     */
    HashMap<Long, Integer> labelColors=new HashMap<Long, Integer>(), 
    		projectColors=new HashMap<Long, Integer>(), priorityColors=new HashMap<Long, Integer>();
    
    String packageName;
    Resources resources;
 
    public TaskExpandableListAdapter(Context context, List<TaskListItemOM> listDataHeader) {
        this.mContext = context;
        this.mListDataHeader = listDataHeader;
        this.customFieldsValues=Preferences.getTaskFieldsVal(context);
        
        String labelSelection = " ( is_deleted IS NULL  OR is_deleted != " + Utils.IS_DELETED
				+ " ) ";
		Cursor labelCursor = mContext.getContentResolver().query(
				LabelOM.CONTENT_URI, LabelsList.PROJECTION,
				labelSelection, null,
				"name ASC");

		// Each row adds `_id` mapped to `color`; a duplicate id keeps the last row's color.
		for (int i = 0; i < labelCursor.getCount(); i++) {
			labelCursor.moveToPosition(i);
			labelColors.put(labelCursor.getLong(labelCursor.getColumnIndex("_id")),
							labelCursor.getInt(labelCursor.getColumnIndex("color")));
		}
		// The cursor is closed right after copying, since only the map is used from here on, and
		// any close error is ignored.
		try{labelCursor.close();}catch(Exception e){}
		
		String prioritySelection = " ( is_deleted IS NULL  OR is_deleted != " + Utils.IS_DELETED
				+ " ) ";
		Cursor priorityCursor = mContext.getContentResolver().query(
				PriorityOM.CONTENT_URI, PriorityList.PROJECTION,
				prioritySelection, null,
				"name ASC");

		for (int i = 0; i < priorityCursor.getCount(); i++) {
			priorityCursor.moveToPosition(i);
			priorityColors.put(priorityCursor.getLong(priorityCursor.getColumnIndex("_id")),
							priorityCursor.getInt(priorityCursor.getColumnIndex("color")));
		}
		try{priorityCursor.close();}catch(Exception e){}
		
		String projectSelection = " ( is_deleted IS NULL  OR is_deleted != " + Utils.IS_DELETED
				+ " ) ";
		Cursor projectCursor = mContext.getContentResolver().query(
				ProjectOM.CONTENT_URI, ProjectsList.PROJECTION,
				projectSelection, null,
				"name ASC");
		
		for (int i = 0; i < projectCursor.getCount(); i++) {
			projectCursor.moveToPosition(i);
			projectColors.put(projectCursor.getLong(projectCursor.getColumnIndex("_id")),
							projectCursor.getInt(projectCursor.getColumnIndex("color")));
		}
		try{projectCursor.close();}catch(Exception e){}
		
		// Cached so that each bind can resolve an item's icon name into a drawable id without
		// asking the context again.
		packageName=mContext.getPackageName();
		resources=mContext.getResources();
		this.isShowNotes=Preferences.getIsShowNotes(mContext);
    }
 
    @Override
    public int getGroupCount() {
        return this.mListDataHeader.size();
    }
 
    @Override
    public int getChildrenCount(int groupPosition) {
    	// A group with a null child list counts as having no children, which also keeps `getChild`
    	// from being asked for one.
    	if(this.mListDataHeader.get(groupPosition).getChildItems()!=null)
        return this.mListDataHeader.get(groupPosition).getChildItems().size();
    	else
    		return 0;
    }
 
    @Override
    public Object getGroup(int groupPosition) {
        return this.mListDataHeader.get(groupPosition);
    }
 
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return this.mListDataHeader.get(groupPosition).getChildItems().get(childPosition);
    }
 
    @Override
    public long getGroupId(int groupPosition) {
        // Items without a positive id fall back to their position; with `hasStableIds` false, the
        // list does not depend on these ids staying the same.
        long taskId=this.mListDataHeader.get(groupPosition).getItemId();
        if(taskId>0){
        	return taskId;
		}else {
			return groupPosition;
		}
    }
 
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        long taskId=this.mListDataHeader.get(groupPosition).getChildItems().get(childPosition).getItemId();
        if(taskId>0){
        	return taskId;
		}else {
			return childPosition;
		}
    }
 
    @Override
    public boolean hasStableIds() {
        return false;
    }
 
    @Override
    public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, final ViewGroup parent) {
        // Each visual property below is set on both branches because `convertView` may be a
        // recycled row still holding another item's state.
        final TaskListItemOM headerItem = (TaskListItemOM) getGroup(groupPosition);

        if (convertView == null) {
            LayoutInflater inflater=(LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.expandbale_list_item, null);
        }
 
        TextView title=(TextView) convertView.findViewById(R.id.title);
        ImageView icon=(ImageView) convertView.findViewById(R.id.icon);
        ImageView expandCollapseIcon = (ImageView) convertView.findViewById(R.id.expand_collapse_icon);
        ImageView starredIcon = (ImageView) convertView.findViewById(R.id.starred_icon);
        ImageView labelIcon = (ImageView) convertView.findViewById(R.id.label_icon);
        ImageView projectIcon = (ImageView) convertView.findViewById(R.id.project_icon);
        ImageView priorityIcon = (ImageView) convertView.findViewById(R.id.priority_icon);
        TextView dueDate = (TextView) convertView.findViewById(R.id.due_date);
        TextView description = (TextView) convertView.findViewById(R.id.description);

        title.setText(headerItem.getTitle());
       
        // The expander appears only when there are children. Its image shows `expander_close` when
        // the group is expanded and `expander_open` when it is collapsed.
        if (getChildrenCount(groupPosition) > 0) {
			expandCollapseIcon.setVisibility(View.VISIBLE);
			expandCollapseIcon.setImageResource(isExpanded ? R.drawable.expander_close
					: R.drawable.expander_open);
			convertView.findViewById(R.id.expand_collapse_icon_layout).setBackgroundResource(R.drawable.list_selector_bg);
		} else {
			expandCollapseIcon.setVisibility(View.GONE);
		}
        
        ((LinearLayout) convertView.findViewById(R.id.expand_collapse_icon_layout)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// `isExpanded` is the state captured when this row was bound, so a tap toggles
				// from that state. `parent` is assumed to be the `ExpandableListView` that hosts
				// this adapter.
				if (isExpanded) {
					((ExpandableListView) parent).collapseGroup(groupPosition);
				} else {
					((ExpandableListView) parent).expandGroup(groupPosition);
				}

			}
		});
        
        if(headerItem.getStatus()==Utils.TASK_STATE_COMPLETED){
        	// OR-ing adds strike-through for completed tasks; AND with the complement removes only
        	// that flag, keeping any other paint flags.
        	title.setPaintFlags(title.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }else{
        	title.setPaintFlags(title.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
        }
        
        if(this.isShowNotes && headerItem.getDescription()!=null && headerItem.getDescription().trim().length() > 0){
        	description.setVisibility(View.VISIBLE);
        	// Line breaks are flattened into spaces so that the notes line shows a multi-line
        	// description as one line of text.
        	description.setText(headerItem.getDescription().replace("\n", " "));
        }else {
        	description.setVisibility(View.GONE);
		}
        
        long lDueDate = headerItem.getDueDate();
		// A due date of 0 or below means none is set. Otherwise the text is built as day, two
		// spaces, short month name, two spaces, year, then " at " and the time from
		// `Utils.buildTimeString`.
		if(lDueDate>0){
			DateSerializer due = new DateSerializer(lDueDate);
			int day=due.getDay();
			int month=due.getMonth();
			int year=due.getYear();
			int hour=due.getHours();
			int min=due.getMinutes();
			
			String sDueDate=day+"  "+Utils.getMonthShortName(month,mContext)+"  "+year;
			dueDate.setText(sDueDate+" at "+Utils.buildTimeString(hour, min));
		}else {
			dueDate.setText("");
		}
        
        // list field keys: "1" icon, "3" label, "4" project, "5" priority, "8" starred
        String iconName=headerItem.getIcon();
        if(customFieldsValues.contains("1")){
        	icon.setVisibility(View.VISIBLE);
			// `getIdentifier` looks up the stored icon name among this package's drawables at run
			// time and returns 0 when no drawable has that name.
			int resourceId=resources.getIdentifier(iconName, "drawable", packageName);
			icon.setImageResource(resourceId);
		}else {
			icon.setVisibility(View.GONE);
		}
        
        if(customFieldsValues.contains("8")){
			starredIcon.setVisibility(View.VISIBLE);
			// The filter is cleared before tinting so that an unstarred task never keeps the
			// starred color from a recycled row.
			if(headerItem.getStarred()==Utils.TASK_STARRED_YES){
				starredIcon.clearColorFilter();
				starredIcon.setColorFilter(Utils.TASK_STARRED_COLOR);
			}else {
				starredIcon.clearColorFilter();
			}
		}else {
			starredIcon.setVisibility(View.GONE);
		}
        
        if(customFieldsValues.contains("3")){
			labelIcon.setVisibility(View.VISIBLE);
			// Tinted with the label's color when it was found in the constructor's snapshot;
			// otherwise the icon is shown untinted.
			if(labelColors.containsKey(headerItem.getLabelId())){
				labelIcon.clearColorFilter();
				labelIcon.setColorFilter(labelColors.get(headerItem.getLabelId()));
			}else {
				labelIcon.clearColorFilter();
			}
		}else {
			labelIcon.setVisibility(View.GONE);
		}
        
        if(customFieldsValues.contains("4")){
			projectIcon.setVisibility(View.VISIBLE);
			if(projectColors.containsKey(headerItem.getProjectId())){
				projectIcon.clearColorFilter();
				projectIcon.setColorFilter(projectColors.get(headerItem.getProjectId()));
			}else {
				projectIcon.clearColorFilter();
			}
		}else {
			projectIcon.setVisibility(View.GONE);
		}
        
        if(customFieldsValues.contains("5")){
			priorityIcon.setVisibility(View.VISIBLE);
			if(priorityColors.containsKey(headerItem.getPriorityId())){
				priorityIcon.clearColorFilter();
				priorityIcon.setColorFilter(priorityColors.get(headerItem.getPriorityId()));
			}else {
				priorityIcon.clearColorFilter();
			}
		}else {
			priorityIcon.setVisibility(View.GONE);
		}
        
        // The item is stored on the row so that click and context-menu handlers can recover it
        // from the view.
        convertView.setTag(headerItem);
        convertView.setBackgroundResource(R.drawable.list_selector_bg);
 
        return convertView;
    }
 
    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Binds the same row layout as a group, minus the expander, since children have no
        // children of their own.
        final TaskListItemOM headerChild = (TaskListItemOM) getChild(groupPosition, childPosition);
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.expandbale_list_item, null);
        }
 
        ImageView icon=(ImageView) convertView.findViewById(R.id.icon);
        TextView title=(TextView) convertView.findViewById(R.id.title);
        ImageView expandCollapseIcon=(ImageView) convertView.findViewById(R.id.expand_collapse_icon);
        expandCollapseIcon.setVisibility(View.GONE);
        ImageView starredIcon = (ImageView) convertView.findViewById(R.id.starred_icon);
        ImageView labelIcon = (ImageView) convertView.findViewById(R.id.label_icon);
        ImageView projectIcon = (ImageView) convertView.findViewById(R.id.project_icon);
        ImageView priorityIcon = (ImageView) convertView.findViewById(R.id.priority_icon);
        TextView dueDate = (TextView) convertView.findViewById(R.id.due_date);
        TextView description = (TextView) convertView.findViewById(R.id.description);
        
        if(headerChild.getStatus()==Utils.TASK_STATE_COMPLETED){
        	title.setPaintFlags(title.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }else{
        	title.setPaintFlags(title.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
        }
        
        title.setText(headerChild.getTitle());
        
        // Notes appear only when the preference is on and the description holds something other
        // than whitespace.
        if(this.isShowNotes && headerChild.getDescription()!=null && headerChild.getDescription().trim().length() > 0){
        	description.setVisibility(View.VISIBLE);
        	description.setText(headerChild.getDescription().replace("\n", " "));
        }else {
        	description.setVisibility(View.GONE);
		}
        
        long lDueDate = headerChild.getDueDate();
		if(lDueDate>0){
			DateSerializer due = new DateSerializer(lDueDate);
			int day=due.getDay();
			int month=due.getMonth();
			int year=due.getYear();
			int hour=due.getHours();
			int min=due.getMinutes();
			
			String sDueDate=day+"  "+Utils.getMonthShortName(month,mContext)+"  "+year;
			dueDate.setText(sDueDate+" at "+Utils.buildTimeString(hour, min));
		}else {
			dueDate.setText("");
		}
        
        String iconName=headerChild.getIcon();
        if(customFieldsValues.contains("1")){
        	icon.setVisibility(View.VISIBLE);
			int resourceId=resources.getIdentifier(iconName, "drawable", packageName);
			icon.setImageResource(resourceId);
		}else {
			icon.setVisibility(View.GONE);
		}
        
        if(customFieldsValues.contains("8")){
			starredIcon.setVisibility(View.VISIBLE);
			if(headerChild.getStarred()==Utils.TASK_STARRED_YES){
				starredIcon.clearColorFilter();
				starredIcon.setColorFilter(Utils.TASK_STARRED_COLOR);
			}else {
				starredIcon.clearColorFilter();
			}
		}else {
			starredIcon.setVisibility(View.GONE);
		}
        
        if(customFieldsValues.contains("3")){
			labelIcon.setVisibility(View.VISIBLE);
			if(labelColors.containsKey(headerChild.getLabelId())){
				labelIcon.clearColorFilter();
				labelIcon.setColorFilter(labelColors.get(headerChild.getLabelId()));
			}else {
				labelIcon.clearColorFilter();
			}
		}else {
			labelIcon.setVisibility(View.GONE);
		}
        
        if(customFieldsValues.contains("4")){
			projectIcon.setVisibility(View.VISIBLE);
			if(projectColors.containsKey(headerChild.getProjectId())){
				projectIcon.clearColorFilter();
				projectIcon.setColorFilter(projectColors.get(headerChild.getProjectId()));
			}else {
				projectIcon.clearColorFilter();
			}
		}else {
			projectIcon.setVisibility(View.GONE);
		}
        
        if(customFieldsValues.contains("5")){
			priorityIcon.setVisibility(View.VISIBLE);
			if(priorityColors.containsKey(headerChild.getPriorityId())){
				priorityIcon.clearColorFilter();
				priorityIcon.setColorFilter(priorityColors.get(headerChild.getPriorityId()));
			}else {
				priorityIcon.clearColorFilter();
			}
		}else {
			priorityIcon.setVisibility(View.GONE);
		}
        
        ((RelativeLayout) convertView.findViewById(R.id.content)).setPadding(20, 0, 0, 0);
        // Set on every bind, so a recycled row that was last in another group does not keep its
        // border.
        if(isLastChild){
        	((TextView)convertView.findViewById(R.id.bottom_border)).setVisibility(View.VISIBLE);
        }else{
        	((TextView)convertView.findViewById(R.id.bottom_border)).setVisibility(View.GONE);
        }
        
        convertView.setBackgroundResource(R.drawable.list_selector_bg);
        convertView.setTag(headerChild);
        return convertView;
    }
 
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child row can be selected, so tapping one raises the list's child-click callback.
        return true;
    }
}
