/*
 * Checks that WebAppSDK, when a page finishes loading, registers itself as the page's NNLAppSdk
 * JavaScript interface and evaluates a script that uses NNLAppSdk.initOperation. It then checks
 * that an initOperation call answers the page by loading a javascript: URL that calls the named
 * callback with a status and a message.
 */
package com.dorrotro.android.client.appsdk;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.dorrotro.android.client.utils.FreshProcess;
import com.dorrotro.android.host.Background;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebAppSDKTest {

    @Before
    public void resetStatics() {
        // Each test starts with no static state left by earlier tests.
        FreshProcess.reset();
    }

    @Test
    public void pageCallsInitOperationAndGetsStatusAndMessage() throws InterruptedException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebView webView = new WebView(activity);
        WebAppSDK webAppSDK = new WebAppSDK(null, new AppSDK2(activity, ProtocolType.NEITHER));

        webAppSDK.init(activity, webView);
        webAppSDK.onPageFinished(webView, "https://example.com/login?x=1");
        ShadowWebView shadow = shadowOf(webView);
        assertSame(webAppSDK, shadow.getJavascriptInterface("NNLAppSdk"));
        assertTrue(shadow.getLastEvaluatedJavascript().contains("NNLAppSdk.initOperation"));

        // done is the name of the page's callback that receives the answer.
        webAppSDK.initOperation("REG", "{\"checkPolicy\":true}", "done");
        // The answer arrives asynchronously, so the test waits up to 20000 ms for a URL to be
        // loaded.
        Background.idleUntil(() -> shadow.getLastLoadedUrl() != null, 20000);

        String url = shadow.getLastLoadedUrl();
        assertNotNull(url);
        // The callback receives the numeric ordinal of SUCCESS and a quoted base64url message,
        // padding allowed; the URL itself is the failure message.
        assertTrue(url, url.matches("javascript:done\\(" + ResultType.SUCCESS.ordinal() + ",'[A-Za-z0-9_-]+=*'\\)"));
    }
}
