package com.elmero.pornblocker.activities.walkthrough;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

/**
 * Class for specifying Custom ViewTutorial
 */
public class ViewTutorial {

    /**
     * Each constructor fills either view or toolbar/menuItem, never both. Fields left unset stay
     * null or 0.
     */
    int size;
    String title;
    String description;
    View view;
    Toolbar toolbar;
    int menuItem;

    /**
     * ViewTutorial for view with description
     * @param view view for tutorial
     * @param title title for tutorial
     * @param description description for tutorial
     * @param size size of circle
     */
    public ViewTutorial(View view, String title, String description, int size){
        this.title = title;
        this.description = description;
        this.view = view;
        this.size = size;
    }

    /**
     * ViewTutorial for view without description
     * @param view view for tutorial
     * @param title title for tutorial
     * @param size size of circle
     */
    public ViewTutorial(View view, String title, int size){
        // description stays null here. Walkthrough checks for null to build a target without a
        // description.
        this.title = title;
        this.view = view;
        this.size = size;
    }

    /**
     * ViewTutorial for Toolbar Menu icon with description
     * @param toolbar toolbar instance
     * @param menuItem menu item id
     * @param title title for tutorial
     * @param description description for tutorial
     * @param size size of circle
     */
    public ViewTutorial(Toolbar toolbar, int menuItem, String title, String description, int size){
        // view stays null for toolbar entries, so Walkthrough currently skips them and only view
        // entries take part.
        this.toolbar = toolbar;
        this.menuItem = menuItem;
        this.title = title;
        this.description = description;
        this.size = size;
    }

    /**
     * ViewTutorial for Toolbar Menu icon without description
     * @param toolbar toolbar instance
     * @param menuItem menu item id
     * @param title title for tutorial
     * @param size size of circle
     */
    public ViewTutorial(Toolbar toolbar, int menuItem, String title, int size){
        // As above, view is null, so Walkthrough drops this entry.
        this.toolbar = toolbar;
        this.menuItem = menuItem;
        this.title = title;
        this.size = size;
    }


    public View getView() {
        return view;
    }

    public String getDescription() {
        return description;
    }

    public String getTitle() {
        return title;
    }

    public int getSize() {
        return size;
    }

    public int getMenuItem() {
        return menuItem;
    }

    public Toolbar getToolbar() {
        return toolbar;
    }
}
