/*
 * Shows four cards for companion tool apps, each with a title, a subtitle, an icon and an action
 * button. The button reads Open or Install depending on whether the app's package is installed.
 * Cards are bound in onCreate and again on every onResume, so the label updates after the user
 * comes back from the store. Tapping the card or its button hands the package name to
 * AppLaunchUtils.openAppOrPlayStore, and a separate button opens the developer page.
 */
package com.velrilor.sofileopener;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public class MoreToolsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdgeSupport.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_tools);
        EdgeToEdgeSupport.applyInsets(findViewById(R.id.screenRoot));

        ImageButton btnBack = findViewById(R.id.btnBack);
        Button btnViewAllApps = findViewById(R.id.btnViewAllApps);
        btnBack.setOnClickListener(v -> finish());
        btnViewAllApps.setOnClickListener(v -> AppLaunchUtils.openDeveloperPage(this));

        bindToolCards();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebinding here refreshes the installed state, e.g. after installing a tool and
        // returning.
        bindToolCards();
    }

    /**
     * Each card is tied to a fixed index in createToolItems, so reordering that list without
     * reordering these calls would put the wrong app on a card.
     */
    private void bindToolCards() {
        List<ToolItem> tools = createToolItems();

        bindToolCard(findViewById(R.id.cardApk), tools.get(0));
        bindToolCard(findViewById(R.id.cardDll), tools.get(1));
        bindToolCard(findViewById(R.id.cardJar), tools.get(2));
        bindToolCard(findViewById(R.id.cardJre), tools.get(3));
    }

    /**
     * The list order must match the card ids in bindToolCards, and the last argument of each item
     * is the package name used for the install check and for launching.
     */
    private List<ToolItem> createToolItems() {
        List<ToolItem> list = new ArrayList<>();
        list.add(new ToolItem(
                "apk_file_opener",
                getString(R.string.tool_apk_title),
                getString(R.string.tool_apk_subtitle),
                R.drawable.ic_file,
                "com.velrilor.apkfileopener"
        ));
        list.add(new ToolItem(
                "dll_file_viewer",
                getString(R.string.tool_dll_title),
                getString(R.string.tool_dll_subtitle),
                R.drawable.ic_file,
                "com.velrilor.dllfileviewer"
        ));
        list.add(new ToolItem(
                "jar_file_opener",
                getString(R.string.tool_jar_title),
                getString(R.string.tool_jar_subtitle),
                R.drawable.ic_file,
                "com.velrilor.jarfileopener"
        ));
        list.add(new ToolItem(
                "jre4android",
                getString(R.string.tool_jre_title),
                getString(R.string.tool_jre_subtitle),
                R.drawable.ic_file,
                "com.velrilor.jre"
        ));
        return list;
    }

    private void bindToolCard(View cardView, ToolItem item) {
        TextView title = cardView.findViewById(R.id.tvToolTitle);
        TextView subtitle = cardView.findViewById(R.id.tvToolSubtitle);
        ImageView icon = cardView.findViewById(R.id.ivToolIcon);
        Button action = cardView.findViewById(R.id.btnToolAction);

        // The installed state is read at bind time only, so the label can be stale until the next
        // onResume.
        boolean installed = AppLaunchUtils.isAppInstalled(this, item.packageName);
        title.setText(item.title);
        subtitle.setText(item.subtitle);
        icon.setImageResource(item.iconRes);
        action.setText(installed ? R.string.tool_button_open : R.string.tool_button_install);

        // The card and its button share one listener, so either tap opens the app if present and
        // otherwise goes to the store.
        View.OnClickListener open = v -> AppLaunchUtils.openAppOrPlayStore(this, item.packageName);
        cardView.setOnClickListener(open);
        action.setOnClickListener(open);
    }

}
