/*
 * Fetches ads from a remote data service as JSON POST requests, keeps the items that are enabled,
 * placed for "remote" or "both" and inside their time window, and maps each one into a small ad
 * object. fetch then picks one of them at random and downloads its banner as a downscaled bitmap
 * stored under "_bitmap". fetch blocks on network I/O, and Android does not allow network access
 * on the main thread. apply later pushes the chosen ad onto the activity's promo view.
 */
package com.jalrotra.remote;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Instant;
import java.util.Random;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AdsBackend {
    /** The ad service's address. Runs on this machine point it at the stand-in service. */
    public static String service = "https://www.wixapis.com";

    /**
     * Whether the promo view is clickable, and its spoken description, depend on
     * PromoClick.targetUrl and not on this ad's own "link". The picture comes only from the
     * "_bitmap" that loadImage stored.
     */
    public static void apply(Activity activity, JSONObject ad) {
        View promo = activity.findViewById(R.id.promo);
        if (PromoClick.targetUrl != null) {
            promo.setClickable(true);
            promo.setContentDescription("Tap to visit advertiser website");
        } else {
            promo.setClickable(false);
            promo.setContentDescription("Advertisement");
        }
        ImageView image = promo.findViewWithTag("promoImage");
        if (image != null) {
            Object bitmap = ad.opt("_bitmap");
            if (bitmap instanceof Bitmap) {
                image.setImageBitmap((Bitmap) bitmap);
            } else {
                // Clearing the image stops an earlier ad's picture from staying on screen when
                // this ad has no decoded bitmap.
                image.setImageDrawable(null);
            }
        }
    }

    /**
     * Accepts either a plain ISO-8601 string or an object that wraps one under "$date", and
     * returns epoch milliseconds. A missing field, JSON null or empty text gives the fallback.
     * Unparseable text throws from Instant.parse, and eligible turns that into a rejection.
     */
    private static long date(JSONObject item, String field, long fallback) throws Exception {
        Object value = item.opt(field);
        if (value == null || value == JSONObject.NULL) return fallback;
        String text = value instanceof JSONObject ? ((JSONObject) value).getString("$date") : value.toString();
        return text.isEmpty() ? fallback : Instant.parse(text).toEpochMilli();
    }

    /**
     * The window is half-open: startsAt counts as inside and endsAt counts as outside. A missing
     * start becomes 0 and a missing end becomes Long.MAX_VALUE, so either bound can be left open.
     * An absent "enabled" rejects the item, and so does any exception.
     */
    private static boolean eligible(JSONObject item) {
        try {
            if (!item.optBoolean("enabled", false)) return false;
            String placement = item.optString("placement");
            if (!"remote".equalsIgnoreCase(placement) && !"both".equalsIgnoreCase(placement)) return false;
            long now = System.currentTimeMillis();
            return now >= date(item, "startsAt", 0) && now < date(item, "endsAt", Long.MAX_VALUE);
        } catch (Exception ignored) { return false; }
    }

    /**
     * Returns null on any failure. When nothing is eligible it returns an object with an empty
     * "ads" array and "enabled" false. Otherwise it returns one mapped ad, with "_bitmap" only if
     * its image loaded.
     */
    public static JSONObject fetch() {
        try {
            // The token request is the only call sent without an Authorization header.
            String token = request(service + "/oauth2/token", "{\"clientId\":\"YOUR_WIX_CLIENT_ID\",\"grantType\":\"anonymous\"}", null).getString("access_token");
            JSONArray ads = new JSONArray();
            // Pages of 100 are requested by offset until a page comes back short. For example, 250
            // items take three requests (100, 100, 50). Exactly 200 items take a fourth request
            // that returns 0 and ends the loop.
            for (int offset = 0; ; offset += 100) {
                JSONArray items = request(service + "/wix-data/v2/items/query",
                    "{\"dataCollectionId\":\"OneSubTVLiveAds\",\"query\":{\"paging\":{\"limit\":100,\"offset\":" + offset + "}}}", token).getJSONArray("dataItems");
                int batch = items.length();
                for (int item = 0; item < batch; item += 1) {
                    // An item without a "data" object throws here, and that makes the whole fetch
                    // return null.
                    JSONObject data = items.getJSONObject(item).getJSONObject("data");
                    if (eligible(data)) ads.put(map(data));
                }
                if (batch < 100) break;
            }
            int count = ads.length();
            if (count == 0) {
                JSONObject empty = new JSONObject();
                empty.put("ads", ads);
                empty.put("enabled", false);
                return empty;
            }
            // Only the randomly chosen ad gets its image downloaded, so each fetch makes at most
            // one image request.
            JSONObject selected = ads.getJSONObject(new Random().nextInt(count));
            loadImage(selected);
            return selected;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Loads only https URLs, with 5-second timeouts. For example, a 1000×600 image tries sample 1
     * (1000 > 256), then 2 (500), then 4 (250×150) and decodes at a quarter size. Any failure
     * leaves the ad without "_bitmap".
     */
    private static void loadImage(JSONObject ad) {
        HttpURLConnection connection = null;
        try {
            String url = ad.optString("image");
            if (!url.startsWith("https://")) return;
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            InputStream input = connection.getInputStream();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] bytes = new byte[8192];
            int size = 0;
            int read;
            while ((read = input.read(bytes)) >= 0) {
                size += read;
                // The limit is 2,097,152 bytes. It is checked before writing, so a partly read
                // oversized image is never kept.
                if (size > 2 * 1024 * 1024) {
                    // Oversized images are dropped without decoding.
                    input.close();
                    return;
                }
                output.write(bytes, 0, read);
            }
            input.close();
            byte[] data = output.toByteArray();
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, only outWidth and outHeight are filled in and no pixels
            // are allocated.
            BitmapFactory.decodeByteArray(data, 0, size, bounds);
            int sample = 1;
            // Resetting the flag lets the same Options object do the full decode with the chosen
            // inSampleSize.
            bounds.inJustDecodeBounds = false;
            while (bounds.outWidth / sample > 256 || bounds.outHeight / sample > 256) sample *= 2;
            bounds.inSampleSize = sample;
            Bitmap image = BitmapFactory.decodeByteArray(data, 0, size, bounds);
            // decodeByteArray returns null for bytes it cannot decode, and then nothing is stored.
            if (image != null) ad.put("_bitmap", image);
        } catch (Exception ignored) {
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * The title uses headline, falling back to businessName, then "Advertisement", and gets a
     * "Sponsored • " prefix when isSponsored is true. Missing description, clickUrl or bannerUrl
     * become empty strings. An empty image fails loadImage's https check.
     */
    private static JSONObject map(JSONObject item) throws Exception {
        JSONObject ad = new JSONObject();
        ad.put("enabled", true);
        String business = item.optString("headline", item.optString("businessName", "Advertisement"));
        ad.put("title", item.optBoolean("isSponsored", false) ? "Sponsored • " + business : business);
        ad.put("text", item.optString("description"));
        ad.put("link", item.optString("clickUrl"));
        ad.put("image", item.optString("bannerUrl"));
        return ad;
    }

    /**
     * POSTs a UTF-8 JSON body with 8-second timeouts and caching off, and parses the whole reply
     * as one JSON object. An error status makes getInputStream throw, and an empty body makes
     * scanner.next throw. Either way the connection is disconnected in finally.
     */
    private static JSONObject request(String url, String body, String bearer) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            if (bearer != null) connection.setRequestProperty("Authorization", bearer);
            connection.setDoOutput(true);
            byte[] bytes = body.getBytes("UTF-8");
            OutputStream output = connection.getOutputStream();
            output.write(bytes);
            output.close();
            InputStream input = connection.getInputStream();
            Scanner scanner = new Scanner(input, "UTF-8");
            // "\A" matches only the start of input, so next() returns the entire stream as one
            // token.
            scanner.useDelimiter("\\A");
            String response = scanner.next();
            scanner.close();
            return new JSONObject(response);
        } finally {
            connection.disconnect();
        }
    }
}
