package com.jalrotra.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PromoTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * The real address is saved when the test object is built, so reset can restore it whatever a
     * test changed.
     */
    private final String realService = AdsBackend.service;
    private StandInAds ads;
    private File data;

    @After public void reset() {
        if (ads != null) ads.close();
        AdsBackend.service = realService;
        PromoClick.targetUrl = null;
    }

    private void serve(File file) throws Exception {
        ads = new StandInAds(file);
        AdsBackend.service = ads.address();
    }

    /** An eligible item headed "H", with these key/value changes (a null value removes the key). */
    private static String ad(Object... changes) throws Exception {
        JSONObject item = new JSONObject("{\"enabled\":true,\"placement\":\"remote\",\"headline\":\"H\"}");
        // Changes come as key, value pairs; an odd count reads past the end of the array.
        for (int i = 0; i < changes.length; i += 2) item.put((String) changes[i], changes[i + 1]);
        return item.toString();
    }

    /** Serves these items from a data file and returns what AdsBackend.fetch() picks. */
    private JSONObject fetch(Iterable<String> items) throws Exception {
        if (ads == null) serve(data = folder.newFile("ads.json"));
        Files.writeString(data.toPath(), "[" + String.join(",\n", items) + "]");
        return AdsBackend.fetch();
    }

    private String title(String item) throws Exception {
        JSONObject ad = fetch(Collections.singleton(item));
        // A disabled result maps to null, so an ineligible item and no ad look the same to the
        // assertions.
        return ad.getBoolean("enabled") ? ad.getString("title") : null;
    }

    /**
     * Runs the main looper in real-time 50 ms slices until done is true or millis pass. The sleep
     * lets other threads progress while posted UI work keeps running, and done is checked only
     * after the looper has been idled.
     */
    private static void idle(long millis, BooleanSupplier done) throws Exception {
        for (long end = System.currentTimeMillis() + millis; ; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean() || System.currentTimeMillis() > end) return;
        }
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test public void promoShowsTheServedAdAndOpensItsLink() throws Exception {
        serve(new File("stubs/ads.json"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A set PromoClick.targetUrl is taken as the sign that the served ad has finished binding.
        idle(10_000, () -> PromoClick.targetUrl != null);
        assertEquals("Sponsored • Stream every match live", text(main, R.id.promoTitle));
        assertEquals("Sports, news and films on your TV. First month free.", text(main, R.id.promoText));
        ImageView image = main.findViewById(R.id.promo).findViewWithTag("promoImage");
        assertEquals(40, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth()); // banner.png, not the placeholder
        main.findViewById(R.id.promo).performClick();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://example.com/offer", open.getDataString());
    }

    @Test public void fetchKeepsEligibleAdsTitlesThemAndPages() throws Exception {
        // Timestamps used below: a fixed past, now, and 60 seconds from now.
        String past = "2020-01-01T00:00:00Z", now = Instant.now().toString();
        String soon = Instant.now().plusSeconds(60).toString();
        // These cases show that placement matches regardless of case and that dates may be ISO
        // strings or {"$date": ...}. A null or empty date counts as no limit.
        for (String eligible : new String[] {ad(), ad("placement", "BOTH"), ad("placement", "Remote"),
                ad("startsAt", now, "endsAt", soon), ad("startsAt", new JSONObject().put("$date", past), "endsAt", JSONObject.NULL),
                ad("startsAt", "", "endsAt", new JSONObject().put("$date", soon))}) {
            assertEquals(eligible, "H", title(eligible));
        }
        // Each of these must be refused: enabled false or missing, another or missing placement, a
        // start still ahead, an end already passed, an unreadable date string, and an end object
        // without $date.
        for (String not : new String[] {ad("enabled", false), ad("enabled", null), ad("placement", "tv"), ad("placement", null),
                ad("startsAt", soon), ad("endsAt", now), ad("endsAt", new JSONObject().put("$date", past)),
                ad("startsAt", "yesterday"), ad("endsAt", new JSONObject())}) {
            assertNull(not, title(not));
        }
        // Title forms: a sponsored item gets the "Sponsored • " prefix, an item without a headline
        // falls back to businessName, and an item with neither becomes "Advertisement".
        assertEquals("Sponsored • H", title(ad("isSponsored", true)));
        assertEquals("B", title(ad("headline", null, "businessName", "B")));
        assertEquals("Advertisement", title(ad("headline", null)));
        // The only eligible item sits at index 100, so fetch must look beyond the first 100 items
        // to return it.
        List<String> items = new ArrayList<>(Collections.nCopies(100, ad("enabled", false)));
        items.add(ad("headline", "Page 2"));
        assertEquals("Page 2", fetch(items).getString("title"));
    }

    @Test public void withoutAnEligibleAdThePromoKeepsItsPlaceholder() throws Exception {
        JSONObject none = fetch(Collections.singleton(ad("enabled", false)));
        // The no-ad result is exactly an empty ads array with enabled false.
        assertEquals("{\"ads\":[],\"enabled\":false}", none.toString());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // done is never true, so this always runs the full 2 seconds, giving the activity time to
        // change the promo if it wrongly would.
        idle(2_000, () -> false);
        assertEquals("TV Remote", text(main, R.id.promoTitle));
        assertEquals("Control your TV from your phone", text(main, R.id.promoText));
        assertNull(PromoClick.targetUrl);
    }
}
