package com.dalvitix.dev36.nigerianmusicandartistes;

import android.app.Activity;
import android.content.Context;

/**
 * The name shared by the "listening to" text when neither the service nor the playlist gives a
 * track: the callers pass no track (index -1), so it is the screen's title, or the app's name.
 */
public class TrackNames {
    public static String getName(Context context, int index) {
        if ((context instanceof Activity) && (((Activity) context).getTitle() != null)) {
            return ((Activity) context).getTitle().toString();
        }
        return context.getString(R.string.app_name);
    }
}
