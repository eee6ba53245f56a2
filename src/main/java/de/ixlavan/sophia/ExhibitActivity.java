package de.ixlavan.sophia;

import android.os.Bundle;

import de.ixlavan.sophia.fragment.ExhibitFragment;

/**
 * Shows the presentations of the exhibit named in its intent.
 */
public class ExhibitActivity extends SOPHiADocumentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putInt(ExhibitFragment.EXHIBIT_ID, getIntent().getIntExtra(ExhibitFragment.EXHIBIT_ID, 0));
            ExhibitFragment fragment = new ExhibitFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }
}
