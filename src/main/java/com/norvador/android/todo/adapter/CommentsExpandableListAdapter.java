/*
 * Lists a task's comments, one row per SlideMenuListItemOM, showing its name and routing the row's
 * edit and delete buttons back to the AddTask passed in. The date field of the comment layout is
 * hidden. Each entry's item id serves both as the adapter id and as the key that the edit and
 * delete calls receive.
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
import com.norvador.android.todo.add.AddTask;

import java.util.List;

public class CommentsExpandableListAdapter extends ArrayAdapter {
    private Context mContext;
    private List<SlideMenuListItemOM> mListDataHeader;
    AddTask addTaskObj;

    public CommentsExpandableListAdapter(Context context, List<SlideMenuListItemOM> listDataHeader,
                                         AddTask addTaskObj) {
        super(context, R.layout.comment_layout, listDataHeader);
        this.mContext = context;
        this.mListDataHeader = listDataHeader;
        this.addTaskObj = addTaskObj;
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
        // The id comes from the item rather than the position, so it stays with the comment if
        // list order changes.
        return mListDataHeader.get(pos).getItemId();
    }

    @Override
    public View getView(final int groupPosition, View convertView, ViewGroup parent) {
        final SlideMenuListItemOM headerItem = mListDataHeader.get(groupPosition);

        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with a null parent drops the layout params of the XML root; the padding is
            // set in code below.
            convertView = infalInflater.inflate(R.layout.comment_layout, null);
        }

        TextView title = (TextView) convertView.findViewById(R.id.title);
        TextView date = (TextView) convertView.findViewById(R.id.date);


        ImageView editButton = (ImageView) convertView.findViewById(R.id.edit);
        ImageView deleteButton = (ImageView) convertView.findViewById(R.id.delete);

        title.setText(headerItem.getName());
        title.setFocusable(false);
        title.setEnabled(false);
        date.setVisibility(View.GONE);

        // Listeners are replaced on every bind, so a recycled row acts on the item it currently
        // shows.
        editButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                addTaskObj.editComment(headerItem.getName(), headerItem.getItemId());

            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                addTaskObj.deleteComment(headerItem.getItemId());
            }
        });

        // The tag holds the entry, so code holding only the view can recover it.
        convertView.setTag(headerItem);

        // setPadding takes pixels, so this gives 6 px above and below.
        convertView.setPadding(0, 6, 0, 6);
        convertView.setBackgroundResource(android.R.color.transparent);

        return convertView;
    }
}
