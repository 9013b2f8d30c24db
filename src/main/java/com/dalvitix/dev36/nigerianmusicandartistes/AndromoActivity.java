package com.dalvitix.dev36.nigerianmusicandartistes;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of every section activity. onCreate applies the section's own theme, sets its layout and
 * title, hands the toolbar colours to the section and records the screen view, so a subclass can
 * find its views right after super.onCreate.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Applies the section's own theme, if it has one; true when one was applied. */
    protected abstract boolean resolveTheme();

    /** The sections of the app: class names relative to the app package, launcher first. */
    public abstract String[] getActivityClasses();

    protected abstract String getActivityTitle();

    /** The section type ("Audio", "HTML Archive", "Website"), the analytics screen name. */
    protected abstract String getActivityType();

    /** Sets the content view; called from onCreate. */
    protected abstract void setContentLayout();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be in place before the window is created.
        boolean themed = resolveTheme();
        super.onCreate(savedInstanceState);
        setContentLayout();
        setTitle(getActivityTitle());
        // -1 = take the colour from the toolbar theme. A section theme brings its own toolbar colour.
        applyThemeColors(themed ? ThemeUtils.getAttrColor(this, R.attr.colorPrimary) : -1, -1);
        Analytics.logView(getActivityType());
    }

    /**
     * Tells the section the toolbar's background and foreground colours; -1 means "take it from
     * the toolbar theme". Sections without coloured controls ignore it.
     */
    protected void applyThemeColors(int backgroundColor, int foregroundColor) {
    }

    /**
     * Called whenever the ads need to be refreshed; sections re-attach their banner after this.
     * The base holds no ad view of its own.
     */
    public void refreshAds() {
    }

    /** Sets the action bar title. */
    protected void setActivityTitle(int titleResId) {
        setTitle(titleResId);
    }

    /** Adds the items common to every section (none here) and returns true to show the menu. */
    protected boolean createOptionsMenu(MenuInflater inflater, Menu menu) {
        return true;
    }

    /** Resolves a section's theme by name; "none" means the app theme is kept. */
    public static class ThemeResolver {
        public boolean resolve(AndromoActivity activity, String themeName) {
            if ("none".equals(themeName)) {
                return false;
            }
            int styleResId = activity.getResources().getIdentifier(themeName, "style", activity.getPackageName());
            if (styleResId == 0) {
                return false;
            }
            activity.setTheme(styleResId);
            return true;
        }
    }
}
