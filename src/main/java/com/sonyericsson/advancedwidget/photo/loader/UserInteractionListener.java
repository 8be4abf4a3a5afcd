package com.sonyericsson.advancedwidget.photo.loader;

/**
 * Defines a listener for dynamic loader priorities based on user interaction.
 */
public interface UserInteractionListener {
    /**
     * The user is in no interaction state.
     */
    static final int INTERACTION_NONE = 0;

    /**
     * The user has panned to an arbitrary position in the data model.
     */
    static final int INTERACTION_LOW = 1;

    /**
     * The user is scrolling, high loader priority for fluent behavior.
     */
    static final int INTERACTION_HIGH = 2;

    /**
     * The user has changed interaction state.
     *
     * @param level The new user interaction level.
     */
    void onUserInteraction(int level);
}
