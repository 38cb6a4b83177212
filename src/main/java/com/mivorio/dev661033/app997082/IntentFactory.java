package com.mivorio.dev661033.app997082;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/** Prepares the URIs the web screens hand to other apps. */
public final class IntentFactory {
    private IntentFactory() {
    }

    /**
     * Prepares a URI for an intent of another app: the scheme in lower case, as intent filters
     * match it. The code (5432 dial/sms/market, 5418 mail/map, 5383 video) names the kind of
     * target; it travels with the call site and does not change the URI.
     */
    public static Uri prepareUri(Uri uri, int code) {
        return uri.normalizeScheme();
    }

    /** Prepares a tel: URI for a phone number. */
    public static Uri prepareUri(String phoneNumber, int code) {
        return prepareUri(Uri.fromParts("tel", phoneNumber, null), code);
    }

    /**
     * The URI an external viewer opens for a link: for an {@code intent:} link its
     * {@code browser_fallback_url} (or its data when it has none), otherwise the link itself.
     */
    public static Uri toExternalUri(Uri uri) {
        if ("intent".equalsIgnoreCase(uri.getScheme())) {
            try {
                Intent intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
                String fallback = intent.getStringExtra("browser_fallback_url");
                if (fallback != null) {
                    return Uri.parse(fallback);
                }
                if (intent.getData() != null) {
                    return intent.getData().normalizeScheme();
                }
            } catch (URISyntaxException e) {
                return uri;
            }
        }
        return uri.normalizeScheme();
    }
}
