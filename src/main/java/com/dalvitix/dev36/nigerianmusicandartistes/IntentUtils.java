package com.dalvitix.dev36.nigerianmusicandartistes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Starts what the app's links and sections hand to Android: app links, outside links, sms and
 * email.
 */
public final class IntentUtils {

    public static final String NAVIGATION_PAGE = "com.dalvitix.dev36.nigerianmusicandartistes.NAVIGATION_PAGE";

    private IntentUtils() {
    }

    /**
     * Opens an app link, andromo://&lt;ClassName&gt;[/&lt;path&gt;]: starts that section's activity,
     * passing NAVIGATION_PAGE = /&lt;path&gt; when there is a path, or calls runIntent(Context) of
     * a class that has it. False when the link names nothing that can be opened.
     */
    public static boolean openAppLink(Activity activity, Uri uri) {
        try {
            Class<?> section = Class.forName(activity.getPackageName() + "." + uri.getHost());
            if (Activity.class.isAssignableFrom(section)) {
                Intent intent = new Intent(activity, section);
                String path = uri.getPath();
                if (path != null && path.length() > 0) {
                    intent.putExtra(NAVIGATION_PAGE, path);
                }
                activity.startActivity(intent);
            } else {
                section.getMethod("runIntent", Context.class).invoke(section.newInstance(), activity);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Opens a URL in an outside app (a browser for web pages); throws ActivityNotFoundException when none can. */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** A chooser of the apps that send a message to an sms: or smsto: link. */
    public static Intent createIntent(Uri uri, String scheme) {
        return Intent.createChooser(new Intent(Intent.ACTION_SENDTO, uri), null);
    }

    /** Lets the user pick an email app to write to the address, with the subject and text filled in. */
    public static void sendEmail(Context context, String to, String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", to, null));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {to});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        Intent chooser = Intent.createChooser(intent, null);
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }
}
