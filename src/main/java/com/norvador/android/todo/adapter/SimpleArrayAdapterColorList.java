/*
 * Backs a pick-list of named colors. The constructor splits the supplied name-to-color map into
 * two parallel lists that share indexes. `getView` reuses or inflates a `color_item` row and tints
 * its swatch with the color at that index. It also highlights the row whose color equals the one
 * passed in as selected.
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

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class SimpleArrayAdapterColorList extends ArrayAdapter {
	
	private Context context;
	/**
	 * Kept in step with `colorNamesList`: index i of both lists describes the same map entry, in
	 * the map's iteration order.
	 */
	ArrayList<Integer> colorsList;
	ArrayList<String> colorNamesList;
	int colorShapeId, selectedColor;
	
	/**
	 * The superclass gets no items; the count, the items and the rows all come from the lists
	 * built here instead.
	 */
	public SimpleArrayAdapterColorList(Context context, int resource, Map<String, Integer> colorMap, int colorShapeId, int selectedColor) {
		super(context, resource);
		this.context = context;
		this.selectedColor = selectedColor;
		this.colorShapeId = colorShapeId;
		
		colorsList = new ArrayList<Integer>();
		colorNamesList = new ArrayList<String>();
		
		Iterator<Entry<String, Integer>> iter = colorMap.entrySet().iterator();
		 while (iter.hasNext()) {
			 Map.Entry<String, Integer> entry = iter.next();
			 colorsList.add(entry.getValue());
			 colorNamesList.add(entry.getKey());
		 }
	}

    @Override
    public Object getItem(int position) {
        // Returns the color's name, not its integer value; callers wanting the value read the
        // row's `color_value` tag.
        return colorNamesList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    
    @Override
    public int getCount() {
        return colorsList.size();
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
       	View view = convertView;
    	if (view == null) {
    		LayoutInflater spinnerInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        view = spinnerInflater.inflate(R.layout.color_item, parent, false);
    	}
    	
    	TextView nameView = (TextView) view.findViewById(R.id.color_name);
    	ImageView swatchView = (ImageView) view.findViewById(R.id.color_view);
    	
    	// A shape id of 0 means no swatch drawable, so the image is hidden rather than given an
    	// empty resource.
    	if(colorShapeId == 0) {
    		swatchView.setVisibility(View.GONE);
    	}else {
    		swatchView.setVisibility(View.VISIBLE);
    		swatchView.setImageResource(colorShapeId);
    	}
    	
       nameView.setText(colorNamesList.get(position));
       // The swatch is re-tinted for every bind because a recycled row still carries the previous
       // position's filter.
       swatchView.clearColorFilter();
       swatchView.setColorFilter(colorsList.get(position));
       
       // The name and value are stored on the row so a click handler can read the choice straight
       // from the clicked view.
       view.setTag(R.string.color_name, colorNamesList.get(position));
       view.setTag(R.string.color_value, colorsList.get(position));
       
       view.setPadding(10, 10, 10, 10);
       
       // The `Integer` unboxes, so this compares color values. Each row is reset to the normal
       // selector because a recycled row may carry the highlight.
       if(colorsList.get(position) == selectedColor) {
    	   view.setBackgroundColor(context.getResources().getColor(R.color.selected_color));
       }else {
    	   view.setBackgroundResource(R.drawable.list_selector_bg);
       }
       
       return view;
    }

}
