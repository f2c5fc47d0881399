/*
 * Lists the priorities that are not marked deleted, sorted by name, in an expandable list. A
 * dialog on each entry offers edit, view its tasks, or delete. loadContent queries the content
 * provider, copies the rows into SlideMenuListItemOM objects and installs a new adapter and
 * listeners. It runs from onViewCreated, again in onResume, and after each delete. onResume also
 * sets up a banner ad once per fragment instance unless the user has upgraded. The options menu
 * opens other screens.
 */
package com.norvador.android.todo;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.norvador.android.todo.adapter.LabelExpandableListAdapter;
import com.norvador.android.todo.adapter.SlideMenuListItemOM;
import com.norvador.android.todo.add.AddPriority;
import com.norvador.android.todo.db.PriorityOM;

import java.util.ArrayList;
import java.util.List;

public class PriorityList extends Fragment {

	Context context;
	private ExpandableListView listView;
	/**
	 * isAdLoaded is set after the first ad request, so later onResume calls do not add a second ad
	 * view. isAdLoadFailedOnce allows only one retry after a failed load.
	 */
	boolean isAdLoaded = false;
	boolean isAdLoadFailedOnce = false;
    /**
     * Only _id, name and color are read from these columns in this class.
     */
    public static final String[] PROJECTION = new String[]{
            "_id",
            "name",
            "created_date",
            "color",
            "description"
    };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
								 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.expandable_list_layout, container,
				false);
		setHasOptionsMenu(true);
		// listView is captured here, before onViewCreated calls loadContent, which needs it.
		listView = (ExpandableListView) view.findViewById(R.id.expandable_list);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		context = getActivity();
		loadContent();
	}

	void loadContent() {
		// The IS NULL branch keeps rows whose is_deleted was never set, since a != comparison with
		// NULL is never true in SQL.
		String where = " ( is_deleted IS NULL "
				+ " OR is_deleted != " + Utils.IS_DELETED
				+ " ) ";
		Cursor cursor = context.getContentResolver().query(
				PriorityOM.CONTENT_URI, PROJECTION, where, null,
				"name ASC");
		List<SlideMenuListItemOM> priorityList = new ArrayList<SlideMenuListItemOM>();
		for (int i = 0; i < cursor.getCount(); i++) {
			cursor.moveToPosition(i);
			SlideMenuListItemOM slideMenuListItemOM = new SlideMenuListItemOM();
			slideMenuListItemOM.setName(cursor.getString(cursor
					.getColumnIndex("name")));
			slideMenuListItemOM.setColor(cursor.getInt(cursor
					.getColumnIndex("color")));
			// Marks every entry as a priority for the shared adapter and item type.
			slideMenuListItemOM.setItemType(Utils.ITEM_TYPE_PRIORITY);
			slideMenuListItemOM.setItemId(cursor.getLong(cursor
					.getColumnIndex("_id")));
			priorityList.add(slideMenuListItemOM);
		}
		try {
			cursor.close();
		} catch (Exception e) {
		}
		// The same drawable and the same layout are passed for groups and children.
		LabelExpandableListAdapter mMenuAdapter = new LabelExpandableListAdapter(
				context, priorityList, listView, R.drawable.priority,
				R.drawable.priority, R.layout.label_list_item,
				R.layout.label_list_item);
		listView.setAdapter(mMenuAdapter);
		listView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		ColorDrawable listDivider = new ColorDrawable(getResources().getColor(R.color.list_divider));
		listView.setDivider(listDivider);
		listView.setDividerHeight(1);
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
											 int groupPosition, int childPosition, long id) {
				SlideMenuListItemOM slideMenuListItemOM = (SlideMenuListItemOM) v
						.getTag();
				// Passes the id the listener receives, which is the adapter's id for the row.
				// showOptions treats it as the priority's _id.
				showOptions(slideMenuListItemOM.getName(), id);
				return true;
			}
		});
		listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
											int groupPosition, long id) {
				SlideMenuListItemOM slideMenuListItemOM = (SlideMenuListItemOM) v
						.getTag();
				showOptions(slideMenuListItemOM.getName(), id);
				return true;
			}
		});
		// When the show-subtask preference is on, every group is expanded after each reload.
		if(Preferences.getIsShowSubTask(context)) {
			for(int i=0;i<mMenuAdapter.getGroupCount();i++) {
				listView.expandGroup(i);
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Any exception during ad setup is swallowed, so loadContent below still runs.
		try {
			//Upgraded users see no banner ads.
			RelativeLayout adLayout = (RelativeLayout) getView().findViewById(R.id.ad_layout);
			if(Preferences.getIsUpgraded(context)) {
				adLayout.setVisibility(View.GONE);
			} else {
				if(!isAdLoaded) {
                    //Initialize ads.
                    MobileAds.initialize(context, new OnInitializationCompleteListener() {
                        @Override
                        public void onInitializationComplete(InitializationStatus initializationStatus) {

                        }
                    });
                    //Setup Ads view and load Ads requests
                    adLayout.setVisibility(View.VISIBLE);
					LayoutInflater vi = (LayoutInflater) context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View adViewLayout = vi.inflate(R.layout.ad_layout, null);
					adLayout.addView(adViewLayout);
					final AdView mAdView = (AdView) adViewLayout.findViewById(R.id.adView);
					// The ad stays hidden until onAdLoaded makes it visible.
					mAdView.setVisibility(View.GONE);
					// When ads are loaded make ads visible
					mAdView.setAdListener(new AdListener() {
						@Override
						public void onAdLoaded() {
							mAdView.setVisibility(View.VISIBLE);
						}

						// On the first failure one new request is sent, and the flag is then set.
						// A second failure only hides the ad and never retries again.
						public void onAdFailedToLoad(int error) {
							//Ad failed to load. Try to reload it once
							if(!isAdLoadFailedOnce) {
                                AdRequest adRequest = new AdRequest.Builder().build();
                                mAdView.loadAd(adRequest);
                            }
							isAdLoadFailedOnce = true;
							mAdView.setVisibility(View.GONE);
						}
					}); // end setAdListener
					AdRequest adRequest = new AdRequest.Builder().build();
					mAdView.loadAd(adRequest);
					// Set right after the first request, whatever its result.
					isAdLoaded = true;
				}
			}
		} catch (Exception e) {

		}
		loadContent();
	}

	/**
	 * Option 0 opens AddPriority with the id as a String extra. Option 1 opens ViewTasks with a
	 * priority_id filter and a title. Option 2 deletes the priority by its URI and reloads the
	 * list.
	 */
	void showOptions(final String title, final long Id) {

		CharSequence[] titles;
		titles = new CharSequence[]{getResources().getString(R.string.menu_edit),
				getResources().getString(R.string.view_tasks),
				getResources().getString(R.string.menu_delete)};
		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Default_Popup);
		builder.setTitle(title);
		builder.setItems(titles, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if (item == 0) {
					Intent intent = new Intent(context, AddPriority.class);
					intent.putExtra("_id", Id + "");
					startActivity(intent);
				} else if (item == 1) {
					String where = "priority_id = " + Id;
					Intent intent = new Intent(context, ViewTasks.class);
					intent.putExtra("where", where);
					intent.putExtra("title", getString(R.string.priority) + " - " + title);
					startActivity(intent);
				} else if (item == 2) {
					Uri uri = ContentUris.withAppendedId(
							PriorityOM.CONTENT_URI, Id);
					context.getContentResolver().delete(uri, null, null);
					loadContent();
				}
			}
		});
		builder.show();
	}
	
	
	 @Override
	    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	        super.onCreateOptionsMenu(menu, inflater);
	        // Clears the menu before inflating so entries already added by the host or other
	        // fragments are not duplicated.
	        menu.clear();
	        inflater.inflate(R.menu.menu_main, menu);
	     
	    }
	 
	    @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        // Handle item selection
	       
	        switch (item.getItemId()) {

	            // Each handled item starts its screen and returns true; any other item goes to the
	            // default handler.
	            case R.id.action_recurrent:
	                startActivity(new Intent(context,RecursiveList.class));
	                return true;

	            case R.id.action_templates:
	                startActivity(new Intent(context, TemplatesList.class));
	                return true;

                case R.id.action_settings:
                    startActivity(new Intent(context, Preferences.class));
                    return true;

                case R.id.contacts_list:
                    startActivity(new Intent(context, ContactsList.class));
                    return true;

				case R.id.action_calendar_view:
					startActivity(new Intent(context, CalendarStyle.class));
					return true;

				case R.id.action_list_view:
					startActivity(new Intent(context, ListStyle.class));
					return true;

                default:
                    return super.onOptionsItemSelected(item);
					
	           
	        }
	 
	       
	    }
}
