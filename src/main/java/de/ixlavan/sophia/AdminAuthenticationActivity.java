/*
 * Builds a code-entry screen in code, with no layout resource: a numeric field that hides its
 * digits, and an OK button below it. Pressing OK compares the typed text with the admin_code
 * string resource. A match opens StoreSettingsActivity and closes this screen. Otherwise a short
 * toast says the code is wrong and the field keeps its text.
 */
package de.ixlavan.sophia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

/**
 * Asks for the admin code; the right one opens the settings.
 */
public class AdminAuthenticationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EditText codeField = new EditText(this);
        codeField.setHint(R.string.admin_code_hint);
        // The number class gives a digit keypad, and the password variation masks the digits as
        // they are typed.
        codeField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        Button okButton = new Button(this);
        okButton.setText(R.string.ok);
        okButton.setOnClickListener(v -> {
            // The comparison is exact, so extra spaces or a different number of leading zeros
            // fail.
            if (getString(R.string.admin_code).equals(codeField.getText().toString())) {
                startActivity(new Intent(this, StoreSettingsActivity.class));
                // Finishing takes this screen off the back stack, so back from the settings does
                // not show the code prompt again.
                finish();
            } else {
                Toast.makeText(this, R.string.admin_code_wrong, Toast.LENGTH_SHORT).show();
            }
        });

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(codeField);
        layout.addView(okButton);
        setContentView(layout);
    }
}
