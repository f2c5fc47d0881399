package com.norvador.android.todo.adapter;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of the drawer, the label/project/priority pickers, the contact list and the comment
 * list. itemType is one of the Utils.ITEM_TYPE_* codes. The child list is never null; an item
 * without children has an empty list.
 */
public class SlideMenuListItemOM {

    private String name;
    private int color;
    private int itemType;
    private long itemId = 0;
    private List<SlideMenuListItemOM> childItems = new ArrayList<SlideMenuListItemOM>();
    private String contactNumber;
    private String modifiedDate;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getItemType() {
        return itemType;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    public long getItemId() {
        return itemId;
    }

    public void setItemId(long itemId) {
        this.itemId = itemId;
    }

    public List<SlideMenuListItemOM> getChildItems() {
        return childItems;
    }

    /**
     * A null list is stored as an empty one.
     */
    public void setChildItems(List<SlideMenuListItemOM> childItems) {
        this.childItems = childItems != null ? childItems : new ArrayList<SlideMenuListItemOM>();
    }

    public String getContactNumber() {
        return contactNumber;
    }

    public void setContactNumber(String contactNumber) {
        this.contactNumber = contactNumber;
    }

    public String getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(String modifiedDate) {
        this.modifiedDate = modifiedDate;
    }
}
