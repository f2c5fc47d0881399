/*
 * Lists contacts, one row per SlideMenuListItemOM showing a name and phone number, reusing the
 * comment row layout. When showItemOptions is set, the edit and delete buttons forward the item's
 * name, number and id to whichever owner screen was supplied, checking AddTask, then
 * AddRecursiveTask, then AddTemplate. When it is not set, the buttons are hidden and the rows are
 * display only.
 */
package com.norvador.android.todo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvador.android.todo.R;
import com.norvador.android.todo.add.AddRecursiveTask;
import com.norvador.android.todo.add.AddTask;
import com.norvador.android.todo.add.AddTemplate;

import java.util.List;

public class ContactsExpandableListAdapter extends ArrayAdapter {
    private Context mContext;
    private List<SlideMenuListItemOM> mListDataHeader;
    AddTask addTaskObj;
    AddRecursiveTask addRecursiveTaskObj;
    AddTemplate addTemplateObj;
    /**
     * Chosen once at construction and applied to every row alike.
     */
    boolean showItemOptions;

    public ContactsExpandableListAdapter(Context context, final List<SlideMenuListItemOM> listDataHeader,
                                         boolean showItemOptions,
                                         AddTask addTaskObj,
                                         AddRecursiveTask addRecursiveTaskObj,
                                         AddTemplate addTemplateObj) {
        super(context, R.layout.comment_layout, listDataHeader);
        this.mContext = context;
        this.mListDataHeader = listDataHeader;
        this.showItemOptions = showItemOptions;
        this.addTaskObj = addTaskObj;
        this.addRecursiveTaskObj = addRecursiveTaskObj;
        this.addTemplateObj = addTemplateObj;
    }

    @Override
    public int getCount() {
        return mListDataHeader.size();
    }

    @Override
    public Object getItem(int pos) {
        return mListDataHeader.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return mListDataHeader.get(pos).getItemId();
    }

    @Override
    public View getView(int groupPosition, View convertView, ViewGroup parent) {
        final SlideMenuListItemOM headerItem = mListDataHeader.get(groupPosition);

        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.comment_layout, null);
        }

        TextView title = (TextView) convertView.findViewById(R.id.title);
        // The layout's date field holds the contact number here.
        TextView number = (TextView) convertView.findViewById(R.id.date);

        ImageView editContact = (ImageView) convertView.findViewById(R.id.edit);
        ImageView deleteContact = (ImageView) convertView.findViewById(R.id.delete);

        title.setText(headerItem.getName());
        // A null or empty number shows the no_contact_number string instead. Since one branch
        // always sets the text, a recycled row never keeps the previous contact's number.
        if (headerItem.getContactNumber() != null && headerItem.getContactNumber().length() > 0) {
            number.setText(headerItem.getContactNumber());
        } else {
            number.setText(R.string.no_contact_number);
        }

        title.setFocusable(false);
        title.setEnabled(false);

        if (showItemOptions) {
            editContact.setVisibility(View.VISIBLE);
            deleteContact.setVisibility(View.VISIBLE);

            editContact.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Only the first non-null owner is called, and if all three are null the click
                    // does nothing. For example, with addTaskObj null and addTemplateObj set,
                    // AddTemplate.editContact runs.
                    if (addTaskObj != null) {
                        addTaskObj.editContact(headerItem.getName(), headerItem.getContactNumber(), headerItem.getItemId());
                    } else if(addRecursiveTaskObj != null){
                        addRecursiveTaskObj.editContact(headerItem.getName(), headerItem.getContactNumber(), headerItem.getItemId());
                    } else if(addTemplateObj != null){
                        addTemplateObj.editContact(headerItem.getName(), headerItem.getContactNumber(), headerItem.getItemId());
                    }
                }
            });

            deleteContact.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Uses the same order as edit, so both buttons reach the same owner.
                    if (addTaskObj != null) {
                        addTaskObj.deleteContact(headerItem.getItemId());
                    } else if(addRecursiveTaskObj != null){
                        addRecursiveTaskObj.deleteContact(headerItem.getItemId());
                    } else if(addTemplateObj != null){
                        addTemplateObj.deleteContact(headerItem.getItemId());
                    }
                }
            });
        } else {
            // Hidden buttons keep any listener from an earlier bind, but a GONE view receives no
            // clicks.
            editContact.setVisibility(View.GONE);
            deleteContact.setVisibility(View.GONE);
        }

        // The tag holds the entry for code that has only the row view.
        convertView.setTag(headerItem);

        convertView.setBackgroundResource(android.R.color.transparent);

        return convertView;
    }

}
