/*
 * Carries one task row's column values as plain fields with getters and setters, plus a list of
 * child rows for its subtasks. Only getIcon changes a value on the way out; every other accessor
 * stores or returns its field as it is.
 */
package com.norvador.android.todo.adapter;

import java.util.ArrayList;
import java.util.List;

/**
 * One task row of the task lists (tasks, subtasks, templates, recurring tasks). Ids are task
 * table ids; 0 means none. The child list holds the subtasks and is empty, not null, by default.
 */
public class TaskListItemOM {

    /**
     * Primary key of the row; the other id fields refer to other rows in the same way, with 0 for
     * none.
     */
    private long itemId;
    private double amountPerUnit;
    private long contactId;
    private String description;
    /**
     * Stored as the raw long the caller supplies; no conversion happens here.
     */
    private long dueDate;
    private long labelId;
    private long projectId;
    private long priorityId;
    /**
     * Latitude and longitude are kept as strings, not numbers, next to the place name.
     */
    private String locationLat;
    private String locationLong;
    private String locationName;
    private long parentId;
    private int quantity;
    private String quantityUnits;
    private long reminder;
    private int starred;
    /**
     * Holds whatever int code the caller sets; nothing here checks it.
     */
    private int status;
    private String title;
    private String icon;
    /**
     * setChildItems replaces this list with its argument as given, so after a call with null,
     * getChildItems returns null; the empty default covers only items whose children are never
     * set.
     */
    private List<TaskListItemOM> childItems = new ArrayList<TaskListItemOM>();

    public long getItemId() {
        return itemId;
    }

    public void setItemId(long itemId) {
        this.itemId = itemId;
    }

    public void setAmountPerUnit(double amountPerUnit) {
        this.amountPerUnit = amountPerUnit;
    }

    public void setContactId(long contactId) {
        this.contactId = contactId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getDueDate() {
        return dueDate;
    }

    public void setDueDate(long dueDate) {
        this.dueDate = dueDate;
    }

    public long getLabelId() {
        return labelId;
    }

    public void setLabelId(long labelId) {
        this.labelId = labelId;
    }

    public long getProjectId() {
        return projectId;
    }

    public void setProjectId(long projectId) {
        this.projectId = projectId;
    }

    public long getPriorityId() {
        return priorityId;
    }

    public void setPriorityId(long priorityId) {
        this.priorityId = priorityId;
    }

    public void setLocationLat(String locationLat) {
        this.locationLat = locationLat;
    }

    public void setLocationLong(String locationLong) {
        this.locationLong = locationLong;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public void setQuantityUnits(String quantityUnits) {
        this.quantityUnits = quantityUnits;
    }

    public void setReminder(long reminder) {
        this.reminder = reminder;
    }

    public int getStarred() {
        return starred;
    }

    public void setStarred(int starred) {
        this.starred = starred;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * A null or blank name gives "icon_no_icon", as the editors' updateIcon does, so
     * Resources.getIdentifier is never handed null.
     */
    public String getIcon() {
        // trim makes a whitespace-only name such as "  " count as blank.
        if (icon == null || icon.trim().length() == 0) {
            return "icon_no_icon";
        }
        // A non-blank name is returned untrimmed, so " star " keeps its spaces.
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    /**
     * Returns the list itself, not a copy, so adding to it changes this item's children.
     */
    public List<TaskListItemOM> getChildItems() {
        return childItems;
    }

    public void setChildItems(List<TaskListItemOM> childItems) {
        // Keeps the caller's list by reference; later changes the caller makes to that list show
        // up here.
        this.childItems = childItems;
    }
}
