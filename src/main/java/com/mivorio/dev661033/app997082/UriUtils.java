package com.mivorio.dev661033.app997082;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/** Tests on the URLs a web screen is asked to load, and their display forms. */
public final class UriUtils {
    /** Longest display form of a URL; longer ones are cut and end in an ellipsis. */
    static final int MAX_DISPLAY_LENGTH = 60;

    private UriUtils() {
    }

    /** An app link: the {@code mivorio:} scheme. */
    public static boolean isAppLink(Uri uri) {
        return "mivorio".equalsIgnoreCase(uri.getScheme());
    }

    /** A URL the WebView loads itself: http, https or file. */
    public static boolean isLocalUrl(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme) || "file".equalsIgnoreCase(scheme);
    }

    /** A web link: http or https. */
    public static boolean isWebUrl(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /** The URI as a person reads it: escapes decoded. */
    public static String toDisplayString(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /**
     * A shorter display form: without the http(s):// prefix and a trailing slash, and cut to
     * {@link #MAX_DISPLAY_LENGTH} characters.
     */
    public static String formatForDisplay(String url) {
        String text = url;
        if (text.startsWith("http://")) {
            text = text.substring(7);
        } else if (text.startsWith("https://")) {
            text = text.substring(8);
        }
        if (text.endsWith("/")) {
            text = text.substring(0, text.length() - 1);
        }
        if (text.length() > MAX_DISPLAY_LENGTH) {
            text = text.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
        }
        return text;
    }

    /** The phone number of a tel: URI without visual separators, e.g. "tel:+1 (555) 010-99" gives "+155501099". */
    public static String getPhoneNumber(Uri uri) {
        return PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart());
    }

    /** A tel: URI with its number stripped of visual separators, as the dialer takes it. */
    public static Uri normalizeTelUri(Uri uri) {
        return Uri.fromParts("tel", getPhoneNumber(uri), null);
    }
}
