/*
 * Covers the store-location flow: the near-search screen opens a location web page served by the
 * test server, the test submits that page's form through the WebView client, and the chosen
 * coordinates come back as the search screen's result. The shadow WebView only records the URL it
 * was given, so the test fetches the HTML itself and builds the GET the form would send. A second
 * case points the server URL at a closed port and checks that the connection error is shown.
 */
package cn.drabevex.queue.ui.store.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.store.StoreTestCase;

/** The store's location: from the map search, the owner picks the coordinates on the location web page. */
public class StoreLocationChooseActivityTest extends StoreTestCase {

    @Test
    public void picksTheLocationOnTheWebPage() throws Exception {
        signIn(account("13800000001", "Ann"));
        StoreMapNearSearchActivity search = start(StoreMapNearSearchActivity.class, new Intent(context, StoreMapNearSearchActivity.class)
                .putExtra("city", "Hangzhou").putExtra("latitude", "").putExtra("longitude", "").putExtra("keyword", "Lake Tea"));
        click(search, R.id.store_map_near_search);
        Intent started = nextStarted(search);
        StoreLocationChooseActivity page = start(StoreLocationChooseActivity.class, started);

        WebView web = page.findViewById(cn.drabevex.android.R.id.easy_web_webview);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith(server.url() + "/queue/storeLocationChoose?"));
        String html;
        // Reads the page the WebView was told to load, to check that it has the hidden choose=1
        // field.
        try (InputStream in = new URL(url).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertTrue(html.contains("<form method=\"get\"><input type=\"hidden\" name=\"choose\" value=\"1\">"));
        // the form as the page submits it: a GET of the same page with its fields
        String submitted = url.substring(0, url.indexOf('?')) + "?choose=1&latitude=30.25&longitude=120.16";
        // The submitted URL goes to the client's shouldOverrideUrlLoading as a navigation would;
        // it returns true, so the app handles it instead of loading a page.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, submitted));
        idle();

        // Delivers the location page's result to the search screen, which then finishes with the
        // coordinates as string extras.
        returnFrom(search, started, page);
        assertTrue(search.isFinishing());
        Intent picked = shadowOf(search).getResultIntent();
        assertEquals("30.25", picked.getStringExtra("latitude"));
        assertEquals("120.16", picked.getStringExtra("longitude"));
    }

    @Test
    public void aSearchThatFailsShowsWhy() {
        signIn(account("13800000001", "Ann"));
        // Port 1 on localhost refuses connections, so the search request fails and its error text
        // appears on the search screen.
        System.setProperty("queue.server.url", "http://127.0.0.1:1"); // the network drops
        StoreMapNearSearchActivity search = start(StoreMapNearSearchActivity.class, new Intent(context, StoreMapNearSearchActivity.class)
                .putExtra("city", "Hangzhou").putExtra("latitude", "").putExtra("longitude", "").putExtra("keyword", "Lake Tea"));
        assertTrue(find(search.getWindow().getDecorView(), "Failed to connect to /127.0.0.1:1") != null);
    }
}
