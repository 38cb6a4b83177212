/*
 * Exercises the web screens' WebViewClient by calling its callbacks directly on the shadowed
 * WebView, then reading back what was loaded or which Intent was started. Html149655 is checked
 * for its start page, the error-and-retry path, app and sms links, and the back key after the
 * renderer died. Html149699 is checked for web links that leave the app.
 */
package com.mivorio.dev661033.app997082;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WebScreenTest {

    @Test
    public void loadsItsPageAndALoadErrorOffersRetry() {
        // setup() takes the activity through create, start and resume, so the WebView is built and
        // its first page requested.
        Html149655 activity = Robolectric.buildActivity(Html149655.class).setup().get();
        WebView webView = (WebView) activity.findViewById(R.id.webView1);
        String page = activity.getString(R.string.Html149655_webview_content);
        // The string resource is loaded as it stands, so it holds the full start URL.
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());

        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, page, null);
        // -2 is WebViewClient.ERROR_HOST_LOOKUP; the screen is expected to swap the page for
        // about:blank and show a dialog.
        client.onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", page);
        // Idling runs whatever the client posted to the main thread, such as the blank load and
        // the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        // The positive button is the retry: it must reload the original page, not about:blank.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void linksGoWhereTheScreensCodeSendsThem() {
        Html149655 activity = Robolectric.buildActivity(Html149655.class).setup().get();
        WebView webView = (WebView) activity.findViewById(R.id.webView1);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // An app link opens the named screen at its page.
        assertEquals(true, client.shouldOverrideUrlLoading(webView, "mivorio://Html149658/about.html"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getPackageName() + ".Html149658", started.getComponent().getClassName());
        assertEquals("/about.html", started.getStringExtra("com.mivorio.dev661033.app997082.NAVIGATION_PAGE"));

        // An sms link writes the message with its body.
        assertEquals(true, client.shouldOverrideUrlLoading(webView, "sms:+1555010?body=Tom%20%26%20Jerry"));
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, started.getAction());
        assertEquals(Uri.fromParts("sms", "+1555010", null), started.getData());
        assertEquals("Tom & Jerry", started.getStringExtra("sms_body"));
    }

    @Test
    public void aWebLinkOfHtml149699OpensOutsideTheWebView() {
        Html149699 activity = Robolectric.buildActivity(Html149699.class).setup().get();
        WebView webView = (WebView) activity.findViewById(R.id.webView1);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // On this screen an https link is handed to ACTION_VIEW rather than loaded in the WebView.
        assertEquals(true, client.shouldOverrideUrlLoading(webView, "https://localhost/news.html"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://localhost/news.html"), started.getData());
    }

    @Test
    public void backAfterTheRendererDiedLeavesTheScreenInsteadOfCrashing() {
        Html149655 activity = Robolectric.buildActivity(Html149655.class).setup().get();
        WebView webView = (WebView) activity.findViewById(R.id.webView1);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // Returning true tells Android the app handled the lost renderer, so the app process is
        // not killed with it.
        assertEquals(true, client.onRenderProcessGone(webView, null));
        // Activity's default back handling acts on the key's release, so both down and up are
        // sent; with a dead WebView the screen must finish rather than try to go back in it.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }
}
