package com.mivorio.dev710560.app830305;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Intents for the links a web screen does not load itself.
 */
public final class IntentHelper {
    static final String EXTRA_NAVIGATION_PAGE = "com.mivorio.dev710560.app830305.NAVIGATION_PAGE";

    private IntentHelper() {
    }

    /** An intent that starts a message to the address of an sms: or smsto: URI. */
    public static Intent createIntent(Uri uri, String scheme) {
        return new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + uri.getSchemeSpecificPart()));
    }

    /**
     * Opens the screen a mivorio: URI names: "mivorio://Website618412/page.html" opens
     * Website618412 at its page "/page.html". Returns false when no such screen exists.
     */
    public static boolean handleInternalUri(Activity activity, Uri uri) {
        String screen = uri.getHost();
        if (TextUtils.isEmpty(screen)) {
            return false;
        }
        Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + screen);
        String page = uri.getPath();
        if (!TextUtils.isEmpty(page) && !"/".equals(page)) {
            intent.putExtra(EXTRA_NAVIGATION_PAGE, page);
        }
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /** Hands the URL to another app; throws ActivityNotFoundException when none takes it. */
    public static void openExternal(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
