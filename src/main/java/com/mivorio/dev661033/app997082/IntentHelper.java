package com.mivorio.dev661033.app997082;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Intents the screens start: external links, sms, app links and sharing the app. */
public final class IntentHelper {
    /** Extra naming the page a web screen opens, a path under its asset folder. */
    static final String EXTRA_NAVIGATION_PAGE = "com.mivorio.dev661033.app997082.NAVIGATION_PAGE";

    private IntentHelper() {
    }

    /**
     * Opens a URL in the app registered for it (a browser for web links).
     *
     * @throws ActivityNotFoundException when no app opens it
     */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * The intent that writes a message for an sms: or smsto: URI such as
     * {@code sms:+123?body=Hi}; the body becomes the {@code sms_body} extra.
     */
    public static Intent createIntent(Uri uri, String scheme) {
        String target = uri.getEncodedSchemeSpecificPart();
        String body = null;
        int query = target == null ? -1 : target.indexOf('?');
        if (query >= 0) {
            for (String parameter : target.substring(query + 1).split("&")) {
                if (parameter.startsWith("body=")) {
                    body = Uri.decode(parameter.substring(5));
                }
            }
            target = target.substring(0, query);
        }
        target = target == null ? null : Uri.decode(target);
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(scheme, target, null));
        if (body != null) {
            intent.putExtra("sms_body", body);
        }
        return intent;
    }

    /**
     * Opens an app link. {@code mivorio://<Screen>/<page>} opens that screen of this app at the
     * page (for a web screen, a page under its asset folder); any other URI goes to the app
     * registered for it. Returns false when nothing opens it.
     */
    public static boolean openAppUri(Activity activity, Uri uri) {
        Intent intent;
        if (UriUtils.isAppLink(uri)) {
            String screen = uri.getHost();
            if (screen == null || screen.length() == 0) {
                return false;
            }
            intent = new Intent().setClassName(activity, activity.getPackageName() + "." + screen);
            String page = uri.getPath();
            if (page != null && page.length() > 0) {
                intent.putExtra(EXTRA_NAVIGATION_PAGE, page);
            }
        } else {
            intent = new Intent(Intent.ACTION_VIEW, uri);
        }
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /** A chooser that shares the app: its name and its store page. */
    public static Intent createShareIntent(Activity activity) {
        String appName = AppInfo.getAppName(activity, AppInfo.getAppNameResId(activity));
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, appName);
        send.putExtra(Intent.EXTRA_TEXT, appName + " https://play.google.com/store/apps/details?id="
                + activity.getPackageName());
        return Intent.createChooser(send, activity.getString(R.string.options_menu_share));
    }
}
