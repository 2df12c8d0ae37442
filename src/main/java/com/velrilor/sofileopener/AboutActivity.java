/*
 * Shows the app's version and a contact entry on an edge-to-edge screen. The back button finishes
 * the activity, and the contact entry hands a prefilled email to whichever mail app answers a
 * mailto link.
 */
package com.velrilor.sofileopener;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // enable runs before super.onCreate so the window is set up before any content exists, and
        // applyInsets follows setContentView because it needs the inflated root view.
        EdgeToEdgeSupport.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        EdgeToEdgeSupport.applyInsets(findViewById(R.id.screenRoot));

        TextView tvVersion = findViewById(R.id.tvVersion);
        tvVersion.setText(getString(R.string.about_version, versionName()));
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.itemContact).setOnClickListener(v -> sendEmail());
    }

    private String versionName() {
        try {
            // Flags 0 asks for no extra package data, since only versionName is read.
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The lookup is for this app's own package, so this branch only keeps the label from
            // showing null.
            return "?";
        }
    }

    private void sendEmail() {
        // ACTION_SENDTO with a mailto: URI is answered only by apps that handle that scheme, so
        // the subject extra reaches a mail composer and not a general share sheet.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.contact_email)));
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // With no such app installed, startActivity throws and a short toast is shown instead
            // of a crash.
            Toast.makeText(this, R.string.email_no_app, Toast.LENGTH_SHORT).show();
        }
    }
}
