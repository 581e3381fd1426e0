/*
 * Each click on the view it is attached to sends a new ProfileMessage through the stored
 * activity's sendExtra.
 */
package com.jalrotra.remote;

import android.view.View;

public final class ProfileClick implements View.OnClickListener {
    private MainActivity mainActivity;
    public ProfileClick(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onClick(View view) {
        mainActivity.sendExtra(new ProfileMessage());
    }
}
