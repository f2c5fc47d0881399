/*
 * Shows the contacts stored through ContactOM.CONTENT_URI and lets the user add one by hand or
 * from the device's phone contacts, edit it, delete it, or open ViewTasks filtered to that
 * contact. onCreate builds the toolbar and the add button and stores context and listView.
 * onResume sets up the ad banner and then calls loadContent, which queries the provider again and
 * replaces the list adapter. Every write path (add dialog, edit dialog, delete, contact-picker
 * result) calls loadContent afterwards, so the list always reflects the provider's current rows.
 */
package com.norvador.android.todo;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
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
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.norvador.android.todo.adapter.ContactsExpandableListAdapter;
import com.norvador.android.todo.adapter.SlideMenuListItemOM;
import com.norvador.android.todo.db.ContactOM;

import java.util.ArrayList;
import java.util.List;

public class ContactsList extends AppCompatActivity {

    Context context;
    ListView listView;
    /**
     * Sent with the picker intent and checked in onActivityResult, so that only the picker's
     * result is turned into a new contact.
     */
    int SELECT_CONTACT_REQUEST_CODE = 3006;

    /**
     * Set right after the first loadAd call, so later onResume calls on the same instance do not
     * inflate a second banner into ad_layout.
     */
    boolean isAdLoaded = false;
	/**
	 * Limits the banner to one retry after a failed load, shared across all failures of this
	 * activity instance.
	 */
	boolean isAdLoadFailedOnce = false;

    /**
     * Columns requested in loadContent; it reads fname, contact, _id and modified_date by name, so
     * dropping one of those makes getColumnIndex return -1 for it.
     */
    public static final String[] CONTACT_PROJECTION =
			new String[] {
				"_id",
				"fname",
				"lname",
				"contact",
				"emails",
				"is_deleted",
				"modified_date"
				};
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView so that the inflated layout picks up the contacts
        // colours.
        setTheme(R.style.contacts_color);
        setContentView(R.layout.list_layout);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        context=this;
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                CharSequence options[] = new CharSequence[] { getResources().getString(R.string.add_new), getResources().getString(R.string.select_from_contacts) };
                final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Default_Popup);

                builder.setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Indices follow options: 0 add by hand, 1 pick from device
                        // contacts.
                        if (which == 0) {
                            addNewContact();

                        } else if (which == 1) {
                            // Asks for a phone-number row; the returned URI is queried in
                            // onActivityResult for data1 and display_name.
                            Intent intent = new Intent(Intent.ACTION_PICK, Uri.parse("content://contacts"));
                            intent.setType("vnd.android.cursor.dir/phone_v2");
                            startActivityForResult(intent, SELECT_CONTACT_REQUEST_CODE);
                        }
                    }
                });

                builder.show();
            }
        });

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.contacts);

        // When the activity is started without a data URI, the intent gets the contacts URI as its
        // data.
        final Intent intent = getIntent();
        if (intent.getData() == null) {
            intent.setData(ContactOM.CONTENT_URI);
        }

        // listView must be set here because onResume, which runs after onCreate, calls loadContent
        // and uses it.
        listView = (ListView)findViewById(R.id.list);
    }

    /**
     * Rebuilds the whole list: queries non-deleted rows sorted by first name, maps each row to a
     * SlideMenuListItemOM, and installs a new adapter and click listener.
     */
    void loadContent(){
        // In SQL a comparison with NULL is never true, so without the IS NULL branch rows whose
        // is_deleted was never set would be hidden.
        String where= " ( is_deleted IS NULL  OR is_deleted != " + Utils.IS_DELETED + " ) ";

        Cursor  cursor = getBaseContext().getContentResolver()
                .query(ContactOM.CONTENT_URI, CONTACT_PROJECTION, where, null,
                        "fname ASC ");

        List<SlideMenuListItemOM> returnItemList = new ArrayList<SlideMenuListItemOM>();
        // Each row becomes one item with the contact colour and contact item type; an empty cursor
        // gives an empty list and an empty adapter.
        for(int i=0;i<cursor.getCount();i++){
            cursor.moveToPosition(i);
            SlideMenuListItemOM om = new SlideMenuListItemOM();
            om.setName(cursor.getString(cursor.getColumnIndex("fname")));
            om.setContactNumber(cursor.getString(cursor.getColumnIndex("contact")));
            om.setColor(Utils.CONTACT_SELECTED_COLOR);
            om.setItemType(Utils.ITEM_TYPE_CONTACT);
            om.setItemId(cursor.getLong(cursor.getColumnIndex("_id")));
            om.setModifiedDate(cursor.getString(cursor.getColumnIndex("modified_date")));

            returnItemList.add(om);
        }
        try {
            cursor.close();
        }catch(Exception e){}

        // A new adapter is created on each call instead of updating the old one, so the view shows
        // exactly the rows just queried.
        ContactsExpandableListAdapter adapter=new ContactsExpandableListAdapter(getBaseContext(), returnItemList, false, null, null, null);
        listView.setAdapter(adapter);
        listView.setBackgroundColor(getResources().getColor(android.R.color.transparent));

        ColorDrawable dividerColor = new ColorDrawable(getResources().getColor(R.color.list_divider));
        listView.setDivider(dividerColor);
        // The divider height is given in pixels, so it is one physical pixel on any screen.
        listView.setDividerHeight(1);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The clicked row's data comes from the view's tag, not from position, so the
                // adapter must store a SlideMenuListItemOM as each row view's tag.
                SlideMenuListItemOM om=(SlideMenuListItemOM)view.getTag();
                String name=om.getName();
                String contactNumber=om.getContactNumber();
                long Id=om.getItemId();
                String modifiedDate=om.getModifiedDate();
                showOptions(name,contactNumber,Id,modifiedDate);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
            // Any exception during ad setup is swallowed, so loadContent below still runs.
            try {

                RelativeLayout adLayout=(RelativeLayout)findViewById(R.id.ad_layout);
                // Upgraded users get the ad area hidden and no ad request at all.
                if (Preferences.getIsUpgraded(context)) {
                    adLayout.setVisibility(View.GONE);
                } else {
                    // The banner is kept GONE until onAdLoaded, so a failed request leaves no
                    // empty space.
                    if (!isAdLoaded) {

                        MobileAds.initialize(getBaseContext(), new OnInitializationCompleteListener() {
                            @Override
                            public void onInitializationComplete(InitializationStatus initializationStatus) {
                            }
                        });

                        adLayout.setVisibility(View.VISIBLE);

                        LayoutInflater inflater = (LayoutInflater) context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View adView = inflater.inflate(R.layout.ad_layout, null);
                        adLayout.addView(adView);

                        final AdView mAdView = (AdView)adView.findViewById(R.id.adView);
                        mAdView.setVisibility(View.GONE);

                        mAdView.setAdListener(new AdListener() {
                            @Override
                            public void onAdLoaded() {
                                mAdView.setVisibility(View.VISIBLE);
                            }
                            // Retries loading once, then keeps the banner hidden
                            public void onAdFailedToLoad(int errorCode) {
                                if(!isAdLoadFailedOnce)
                                    mAdView.loadAd(new AdRequest.Builder().build());

                                isAdLoadFailedOnce=true;
                                mAdView.setVisibility(View.GONE);
                            }
                        });

                        AdRequest adRequest = new AdRequest.Builder()
                                .build();

                        mAdView.loadAd(adRequest);

                        // Marked before any load result arrives, so a failed load does not cause a
                        // new banner on the next resume.
                        isAdLoaded=true;
					}
                }
            }catch(Exception e) {}

        // Reloading on every resume refreshes the list after returning from ViewTasks or any other
        // screen.
        loadContent();
    }

    /**
     * Offers edit, view tasks and delete for one contact; the arguments come from the tapped row's
     * item.
     */
    void showOptions(final String name,final String contact,final long Id,final String modifiedDate){
        CharSequence options[] = new CharSequence[]{getResources().getString(R.string.menu_edit),getResources().getString(R.string.view_tasks), getResources().getString(R.string.menu_delete)};

        final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Default_Popup);
        builder.setTitle(name);
        builder.setItems(options, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int which) {

                // Indices follow options: 0 edit, 1 view tasks, 2 delete.
                if (which == 0) {
                    editContact(name,contact,Id,modifiedDate);
                }else  if (which == 1) {

                    // ViewTasks gets a SQL filter on the task column contact_id; for Id 7 the
                    // extra is "contact_id = 7", and the title is the contacts label joined to the
                    // name with " - ".
                    String where = "contact_id = " + Id;
                    Intent intent = new Intent(context, ViewTasks.class);
                    intent.putExtra("where", where);
                    intent.putExtra("title", getString(R.string.contacts)+ " - " + name);
                    startActivity(intent);
                }
                else if (which == 2) {
                    deleteContact(Id);
                }
            }
        });
        builder.show();
    }

    /**
     * Opens the add dialog. An empty name shows an error snackbar and leaves the dialog open;
     * otherwise one row is inserted and the list reloaded.
     */
    private void addNewContact() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.add_contact,
                (ViewGroup) findViewById(R.id.linearLayout1));
        final AlertDialog.Builder myDialog = new AlertDialog.Builder(this, R.style.Default_Popup);
        myDialog.setView(layout);

        final AlertDialog dialog = myDialog.create();
        dialog.setTitle(R.string.add_contact);

        Button ok = (Button) layout.findViewById(R.id.ok);
        Button cancel = (Button) layout.findViewById(R.id.cancel);
        cancel.setText(R.string.cancel);

        final EditText contactName = (EditText) layout.findViewById(R.id.name);
        final EditText phone = (EditText) layout.findViewById(R.id.phone_number);


        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an empty name is rejected; a name of spaces or an empty phone number is
                // accepted.
                if (contactName.getText().toString().length()==0){
                    hideKeyBoard();
                    // The snackbar is anchored to listView, which is set in onCreate, and is
                    // recoloured with the error background and text colours.
                    Snackbar snackbar=Snackbar.make(listView, R.string.no_name, Snackbar.LENGTH_LONG).setAction("Action", null);
                    View snackBarView = snackbar.getView();
                    snackBarView.setBackgroundColor(getResources().getColor(R.color.snackbar_bg_error));
                    TextView textView = (TextView) snackBarView.findViewById(R.id.snackbar_text);
                    textView.setTextColor(getResources().getColor(R.color.snackbar_text_error));
                    snackbar.show();
                }else{
                    ContentValues values = new ContentValues();
                    values.put("fname", contactName.getText().toString());
                    values.put("contact", phone.getText().toString());
                    // Only fname and contact are written; every other column is left to the
                    // provider.
                    getContentResolver().insert(ContactOM.CONTENT_URI, values);

                    hideKeyBoard();
                    // The list is reloaded before the dialog closes, so the new row is already
                    // shown when the dialog disappears.
                    loadContent();
                    dialog.dismiss();
                }

            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyBoard();
                dialog.dismiss();
            }
        });

        dialog.show();

    }

    /**
     * Reuses the add_contact layout, prefilled. modifiedDate is shown in last_edit_date; showOptions
     * passes the row's modified_date for it.
     */
    public void editContact(final String name,final String contact,final long cId,String modifiedDate){

        // Same dialog flow as addNewContact, but with the fields prefilled and an update of the
        // row with cId instead of an insert.
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.add_contact,
                (ViewGroup) findViewById(R.id.linearLayout1));
        final AlertDialog.Builder myDialog = new AlertDialog.Builder(this, R.style.Default_Popup);

        myDialog.setView(layout);

        final AlertDialog dialog = myDialog.create();
        dialog.setTitle(R.string.add_contact);

        Button ok = (Button) layout.findViewById(R.id.ok);
        Button cancel = (Button) layout.findViewById(R.id.cancel);
        cancel.setText(R.string.cancel);

        final EditText contactName = (EditText) layout.findViewById(R.id.name);
        final EditText phone = (EditText) layout.findViewById(R.id.phone_number);

        TextView lastEditDate = (TextView) layout.findViewById(R.id.last_edit_date);
        lastEditDate.setText(modifiedDate);

        contactName.setText(name);
        phone.setText(contact);

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (contactName.getText().toString().length()==0){
                    hideKeyBoard();
                    Snackbar snackbar=Snackbar.make(listView, R.string.no_name, Snackbar.LENGTH_LONG).setAction("Action", null);
                    View snackBarView = snackbar.getView();
                    snackBarView.setBackgroundColor(getResources().getColor(R.color.snackbar_bg_error));
                    TextView textView = (TextView) snackBarView.findViewById(R.id.snackbar_text);
                    textView.setTextColor(getResources().getColor(R.color.snackbar_text_error));
                    snackbar.show();
                }else {
                    ContentValues values = new ContentValues();
                    values.put("fname", contactName.getText().toString());
                    values.put("contact", phone.getText().toString());

                    // The row id is appended to the content URI, e.g. cId 12 gives CONTENT_URI/12,
                    // so the update needs no selection.
                    Uri contactUri = ContentUris.withAppendedId(ContactOM.CONTENT_URI, cId);

                    getContentResolver().update(contactUri, values, null, null);

                    hideKeyBoard();
                    loadContent();
                    dialog.dismiss();
                }

            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyBoard();
                // Unlike the add dialog, cancelling here also reloads the list.
                loadContent();
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Deletes through the provider using the row's id URI, then reloads; loadContent hides rows
     * whose is_deleted equals Utils.IS_DELETED either way.
     */
    public void deleteContact(final long id){

        Uri deleteUri = ContentUris.withAppendedId(ContactOM.CONTENT_URI, id);
        getContentResolver().delete(deleteUri, null, null);


        loadContent();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items are added, so the only action handled below is the toolbar's up arrow.
        return super.onCreateOptionsMenu(menu);
    }

    /* Handles item selections */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow enabled in onCreate closes this activity rather than navigating to a
            // parent.
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onActivityResult(int cRequestCode, int result, Intent data) {
        Uri contactData;

        // Cancelled picks and other request codes are ignored.
        if(cRequestCode == SELECT_CONTACT_REQUEST_CODE && result == RESULT_OK){
            contactData = data.getData();

            String[] projection = {"data1", "display_name"};

            Cursor cursor = getContentResolver().query(contactData, projection, null, null, null);

            // Only the first row of the returned URI is read: data1 as the number and display_name
            // as the name.
            cursor.moveToFirst();

            String number = cursor.getString(cursor.getColumnIndex("data1"));

            String name = cursor.getString(cursor.getColumnIndex("display_name"));
            cursor.close();

            // Each pick inserts a new row; nothing checks for an existing entry, so picking the
            // same contact twice gives two rows.
            ContentValues values = new ContentValues();
            values.put("contact",number);
            values.put("fname",name);
            getContentResolver().insert(ContactOM.CONTENT_URI, values);

            loadContent();
        }
    }

    /**
     * Hides the soft keyboard using the window token of the focused view; when nothing has focus,
     * a new View is used so that focusedView is never null.
     */
    public void hideKeyBoard(){
        InputMethodManager inputManager = (InputMethodManager)  getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        View focusedView = getCurrentFocus();
        if (focusedView==null){
            focusedView=new View(getBaseContext());
        }
        inputManager.hideSoftInputFromWindow(focusedView .getWindowToken(),0);
    }
}
