/*
 * Lists the saved templates from the template content provider as an expandable list, and either
 * returns a tapped template to the caller or offers edit and delete for it. onCreate sets up the
 * toolbar and the add button, and reads the select-mode flag from the launching intent. onResume
 * sets up the ad area once per activity instance and then calls loadContent, which re-queries the
 * provider and swaps in a fresh adapter. A tap goes through showOptions, whose delete choice calls
 * deleteTemplate, which reloads the list. Both onResume and loadContent use the context field
 * assigned in onCreate.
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
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.norvador.android.todo.adapter.TaskExpandableListAdapter;
import com.norvador.android.todo.adapter.TaskListItemOM;
import com.norvador.android.todo.add.AddTemplate;
import com.norvador.android.todo.db.TemplateOM;

import java.util.ArrayList;
import java.util.List;

public class TemplatesList extends AppCompatActivity {
	/**
	 * True when the launching intent sets Utils.SELECT_LIST_ITEM; in that mode a tap hands the
	 * template id back through setResult instead of opening the options dialog.
	 */
	boolean isSelectTemplate=false;	

	ExpandableListView listView;
    Context context;

	/**
	 * Keeps a second onResume from inflating and adding another ad view to the container.
	 */
	boolean isAdLoaded = false;
	/**
	 * Lets the failure listener retry only once per activity instance.
	 */
	boolean isAdLoadFailedOnce = false;

	/**
	 * Every column that loadContent reads by name must appear here, since getColumnIndex returns
	 * -1 for a column the cursor lacks.
	 */
	public static final String[] PROJECTION = new String[] {
            "_id",
            "title",
            "task_date",
			"reminder_date",
            "amount",
            "contact_id",
            "description",
            "is_starred",
            "is_mark_deleted",
			"label_id",
			"loc_lat",
			"loc_long",
			"location_name",
			"priority_id",
			"project_id",
			"quantity",
			"quantity_units",
			"status",
			"modified_date",
			"icon"
	};


    @Override
	public void onResume() {
		super.onResume();
		
		try {			
			final RelativeLayout layout = (RelativeLayout) findViewById(R.id.ad_layout);		
			// Upgraded users get the ad container hidden, and no ad is requested.
			if (Preferences.getIsUpgraded(context)) {
				 layout.setVisibility(View.GONE);
				
			}else{
				if(!isAdLoaded){
					// The completion callback is empty, so the request below is sent without
					// waiting for initialization.
					MobileAds.initialize(this.getBaseContext(), new OnInitializationCompleteListener() {
						@Override
						public void onInitializationComplete(InitializationStatus initializationStatus) {
						}
					});

					layout.setVisibility(View.VISIBLE);
					LayoutInflater inflater = (LayoutInflater)context.getApplicationContext()
			        .getSystemService(Context.LAYOUT_INFLATER_SERVICE );

					// Inflated without a parent and attached by hand to the container.
					final View adLayout = inflater.inflate(R.layout.ad_layout, null);
					layout.addView(adLayout);

					final AdView mAdView = (AdView) adLayout.findViewById(R.id.adView);
					// Kept hidden until onAdLoaded fires, so an empty slot never takes space.
					mAdView.setVisibility(View.GONE);


					mAdView.setAdListener(new AdListener() {
						@Override
						public void onAdLoaded() {
							// Code to be executed when an ad finishes loading.
							mAdView.setVisibility(View.VISIBLE);
						}

						// First failure: the flag is still false, so one more request is sent,
						// then the flag is set and the view hidden. Second failure: no retry, and
						// the view just stays hidden.
						public void onAdFailedToLoad(int errorCode) {
							// Code to be executed when an ad request fails.
							if(!isAdLoadFailedOnce) {
								AdRequest adRequest = new AdRequest.Builder()
										.build();
								mAdView.loadAd(adRequest);
							}

							isAdLoadFailedOnce = true;
							mAdView.setVisibility(View.GONE);
						}
					});
					AdRequest adRequest = new AdRequest.Builder()
							.build();
					mAdView.loadAd(adRequest);

					// Set once the first request is out, so later resumes skip the whole block
					// even if that request fails.
					isAdLoaded = true;
				}
			}

		 


		} catch (Exception e) {
		}
		
		// Runs on every resume, after ad setup whether it succeeded or threw, so templates saved
		// in AddTemplate show up on return.
		loadContent();
	}
   

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// The theme must be set before setContentView so the inflated views pick up the template
		// colours.
		setTheme(R.style.template_colors );
		setContentView(R.layout.expandable_list_layout_with_toolbar);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
		// Opens AddTemplate without an "_id" extra, unlike the edit path in showOptions, which
		// passes one.
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getBaseContext(), AddTemplate.class);
				startActivity(intent);
			}
		});

		// Safe to dereference because setSupportActionBar has just installed the toolbar.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.templates);



		final Intent intent = getIntent();

		// If there is no URI, assume that it's the top level of the provider.
		if (intent.getData() == null) {
			// loadContent queries TemplateOM.CONTENT_URI directly and does not read this data
			// back.
			intent.setData(TemplateOM.CONTENT_URI);
		}
		if (intent.getBooleanExtra(Utils.SELECT_LIST_ITEM, false)) {
			isSelectTemplate=true;
		}

		// Must be assigned here, since onResume and loadContent both read it and onCreate always
		// runs before onResume.
		context=this;

		listView = (ExpandableListView) findViewById(R.id.expandable_list);
		
	} 
	
	/**
	 * Builds one group per template with no children, and replaces the list's adapter and click
	 * listeners on each call.
	 */
	void loadContent()
	{
		// NULL rows are matched explicitly because in SQL `NULL != x` is not true, so they would
		// otherwise be filtered out.
		String where = " ( is_mark_deleted IS NULL  OR is_mark_deleted != " + Utils.IS_DELETED + " ) ";
		Cursor cursor=context.getContentResolver().query(
				TemplateOM.CONTENT_URI, PROJECTION, where, null,
				"title ASC , task_date ASC ");

        List<TaskListItemOM> tasksList=new ArrayList<TaskListItemOM>();
        			
		// An empty cursor gives an empty list and an adapter with no groups.
		for(int i=0;i<cursor.getCount();i++)
		{
			cursor.moveToPosition(i); 
			TaskListItemOM om=new TaskListItemOM();
            om.setItemId(cursor.getLong(cursor.getColumnIndex("_id")));
            om.setAmountPerUnit(cursor.getDouble(cursor.getColumnIndex("amount")));
            om.setContactId(cursor.getLong(cursor.getColumnIndex("contact_id")));
            om.setDescription(cursor.getString(cursor.getColumnIndex("description")));
            om.setDueDate(cursor.getLong(cursor.getColumnIndex("task_date")));
            om.setLabelId(cursor.getLong(cursor.getColumnIndex("label_id")));
            om.setLocationLat(cursor.getString(cursor.getColumnIndex("loc_lat")));
            om.setLocationLong(cursor.getString(cursor.getColumnIndex("loc_long")));
            om.setLocationName(cursor.getString(cursor.getColumnIndex("location_name")));
            // Templates have no parent task
            om.setParentId(0L);
            om.setPriorityId(cursor.getLong(cursor.getColumnIndex("priority_id")));
            om.setProjectId(cursor.getLong(cursor.getColumnIndex("project_id")));
            om.setQuantity(cursor.getInt(cursor.getColumnIndex("quantity")));
            om.setQuantityUnits(cursor.getString(cursor.getColumnIndex("quantity_units")));
            om.setReminder(cursor.getLong(cursor.getColumnIndex("reminder_date")));
            om.setStarred(cursor.getInt(cursor.getColumnIndex("is_starred")));
            om.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
            om.setTitle(cursor.getString(cursor.getColumnIndex("title")));
			om.setIcon(cursor.getString(cursor.getColumnIndex("icon")));

            // Templates always get an empty child list, so the groups come from the templates
            // alone.
            om.setChildItems(new ArrayList<>());
		
			tasksList.add(om);
		}

		// Closed only after every row has been copied into tasksList; an error while closing is
		// ignored.
		try{
			cursor.close();
		}catch(Exception ex){}
     	

    	TaskExpandableListAdapter adapter = new TaskExpandableListAdapter(context,tasksList);
		listView.setAdapter(adapter);
		
		listView.setBackgroundColor(this.getResources().getColor(android.R.color.transparent));
		
		ColorDrawable dividerColor = new ColorDrawable( getResources().getColor(R.color.list_divider));
		listView.setDivider(dividerColor);
		listView.setDividerHeight(1);		
		
		listView.setOnChildClickListener( new ExpandableListView.OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
					int childPosition, long id) {
				// Relies on the adapter tagging each row view with its TaskListItemOM; the title
				// then heads the options dialog.
				TaskListItemOM om=(TaskListItemOM)v.getTag();
				if(isSelectTemplate){
					Intent intent = new Intent();
					// The id goes out as a String under Utils.TEMPLATE_ID, with
					// Utils.TEMPLATE_RESPONSE as the result code, so the caller must check that
					// code.
					intent.putExtra(Utils.TEMPLATE_ID, "" + id);
					setResult(Utils.TEMPLATE_RESPONSE, intent);

					finish();
				} else {
					showOptions(om.getTitle(), id);
				}

				return true;
			}
		});
		
		listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition,
						long id) {
				// Group taps behave exactly like child taps.
				TaskListItemOM om=(TaskListItemOM)v.getTag();

				if(isSelectTemplate){
					Intent intent = new Intent();
					intent.putExtra(Utils.TEMPLATE_ID, "" + id);
					setResult(Utils.TEMPLATE_RESPONSE, intent);
					finish();
				}else
                {
                    showOptions(om.getTitle(), id);
                }
                

				// Returning true consumes the tap, so the group does not expand or collapse when
				// touched.
				return true;
			}
        });
		
		// Expansion happens only here, when the sub-task preference is on, because taps never
		// toggle groups.
		if(Preferences.getIsShowSubTask(context))
		{
			 for(int i=0; i < adapter.getGroupCount(); i++)
			 {	     
			     listView.expandGroup(i);
			 }
		}
	}
	
	/**
	 * The `which` index in the listener maps to the order of the options array: 0 is edit and 1 is
	 * delete.
	 */
	void showOptions(String title, final long Id)
    {
    	CharSequence[] options={
    	getResources().getString(R.string.menu_edit),
    	getResources().getString(R.string.menu_delete),};
    	
    	final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Default_Popup);
    	builder.setTitle(title);

    	builder.setItems(options, new DialogInterface.OnClickListener() {
    	public void onClick(DialogInterface dialog, int which) {
    		
    	  if( which == 0 ){
    	        
    	        Intent intent = new Intent(context, AddTemplate.class);

    	        // Passed as a String, for example "42" for id 42.
    	        intent.putExtra("_id", ""+Id);

    	        startActivity(intent);

    	  }else if( which == 1 ){

    	        deleteTemplate(Id);
    	  }

    	 }

    	});

    	builder.show();
    }
    
    /**
     * Deletes through the provider URI with the id appended, for example CONTENT_URI/42, and then
     * reloads. Rows the provider only marks as deleted are still filtered out by loadContent's
     * where clause.
     */
    void deleteTemplate(long Id)
    {
    	Uri uri = ContentUris.withAppendedId(TemplateOM.CONTENT_URI, Id);
    	context.getContentResolver().delete(uri, null, null);
    	loadContent();
    }

	/**
	 * No menu is inflated, so the toolbar offers only the up arrow.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	
		switch (item.getItemId()) {
		
     
			case android.R.id.home:
				// In select mode, leaving this way calls no setResult, so the caller gets the
				// default cancelled result.
				finish();
				return true;
        	
		}
		
		return super.onOptionsItemSelected(item);
	}
}
