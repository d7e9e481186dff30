/*
 * Starts MainActivity under Robolectric and lets the main looper run. It then finds the WebView in
 * the window's view tree and checks that the last URL it loaded is the packaged www/index.html
 * asset. Finally it opens that asset, requires a title in it, and prints the URL and the title.
 */
package com.renvonex.ajmera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: MainActivity opens and Cordova loads the start page that res/xml/config.xml names.
 * Run alone, it prints what the app shows: mvn -q test -Dtest=MainActivityTest
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startLoadsTheStartPage() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work that setup left queued on the main looper, so that a page load posted
        // there is recorded before the URL is read.
        shadowOf(Looper.getMainLooper()).idle();

        WebView webView = findWebView(activity.getWindow().getDecorView());
        String url = shadowOf(webView).getLastLoadedUrl();
        assertEquals("file:///android_asset/www/index.html", url);

        String page;
        try (InputStream in = activity.getAssets().open(url.substring("file:///android_asset/".length()))) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The dot matches no line break, so a title that spans lines makes the find() check fail.
        Matcher title = Pattern.compile("<title>(.*)</title>").matcher(page);
        assertEquals(true, title.find());
        System.out.println("MainActivity loaded " + url + " in its WebView; page title: " + title.group(1));
    }

    /**
     * Searches depth-first: returns the view itself if it is a WebView, otherwise the first match
     * among its children in order, otherwise null.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
