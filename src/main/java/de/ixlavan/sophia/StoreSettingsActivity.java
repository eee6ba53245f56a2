/*
 * A single Switch spans the screen width. It starts at the stored museum mode and writes each
 * toggle straight to AppState, so no save step or result is needed. Its padding is 32 raw pixels
 * on each side, not density-scaled.
 */
package de.ixlavan.sophia;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Switch;

import de.ixlavan.sophia.app.AppState;

/**
 * The app's settings: museum mode on or off.
 */
public class StoreSettingsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Switch museumMode = new Switch(this);
        museumMode.setText(R.string.museum_mode);
        museumMode.setChecked(AppState.inMuseumMode(this));
        museumMode.setOnCheckedChangeListener((view, checked) -> AppState.setMuseumMode(this, checked));
        museumMode.setPadding(32, 32, 32, 32);
        setContentView(museumMode, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
