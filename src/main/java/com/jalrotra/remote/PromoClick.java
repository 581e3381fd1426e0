/*
 * When the view with id promo is tapped, gives key-tap haptic feedback, then opens the static
 * targetUrl with a VIEW intent. attach needs that view in the activity's current layout.
 */
package com.jalrotra.remote;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Toast;

/** Opens the promotional link when the promo banner is tapped. */
public final class PromoClick implements View.OnClickListener {
    public static String targetUrl;

    public static void attach(Activity activity) {
        activity.findViewById(R.id.promo).setOnClickListener(new PromoClick());
    }

    @Override public void onClick(View view) {
        view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
        Context context = view.getContext();
        try {
            // While targetUrl is null, a tap only produces the haptic feedback.
            if (targetUrl == null) return;
            Uri uri = Uri.parse(targetUrl);
            context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException ignored) {
            Toast.makeText(context, "Visit remote-app.example to learn more",
                    Toast.LENGTH_LONG).show();
        }
    }
}
