/*
 * Shows the settings screen: once the layout is inflated, it wires a back button that closes this
 * activity and two rows that open MoreToolsActivity and AboutActivity.
 */
package com.velrilor.sofileopener;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdgeSupport.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // Insets are applied only after setContentView, because screenRoot can be found only once
        // the layout is inflated.
        EdgeToEdgeSupport.applyInsets(findViewById(R.id.screenRoot));

        ImageButton btnBack = findViewById(R.id.btnBack);
        LinearLayout itemMoreTools = findViewById(R.id.itemMoreTools);
        LinearLayout itemAbout = findViewById(R.id.itemAbout);

        btnBack.setOnClickListener(v -> finish());
        itemMoreTools.setOnClickListener(v -> startActivity(new Intent(this, MoreToolsActivity.class)));
        itemAbout.setOnClickListener(v -> startActivity(new Intent(this, AboutActivity.class)));
    }
}
