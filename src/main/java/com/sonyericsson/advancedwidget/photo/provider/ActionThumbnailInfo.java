/*
 * Wraps an action ID as a thumbnail entry with no file path. The ID is kept in the inherited
 * data-set ID, and getActionId reads it back from there.
 */
package com.sonyericsson.advancedwidget.photo.provider;

/**
 * Class that represents an action item shown in Picture frame.
 */
public class ActionThumbnailInfo extends ThumbnailInfo {

    /**
     * Creates new action thumbnail info with the given data.
     * 
     * @param id The action ID.
     */
    public ActionThumbnailInfo(final long id) {
        // Actions have no backing file, so the path passed up is always null.
        super(id, null);
    }

    /**
     * Gets the action ID.
     * 
     * @return The ID.
     */
    public long getActionId() {
        return getDataId();
    }

    @Override
    public String toString() {
        return ActionThumbnailInfo.class.getSimpleName() + " [action id: " + getActionId() + "]";
    }
}
