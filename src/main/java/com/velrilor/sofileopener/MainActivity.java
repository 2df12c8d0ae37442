/*
 * Lets the user pick either a single .so file or an app package through the system document
 * picker, then builds a plain-text 16 KB page-size report and shows it in tvResult. A picked .so
 * is read fully into memory and given to ElfParser, while a package stream is given to
 * ApkSoScanner. Each successful check is recorded in RecentChecksStore. The report text is kept in
 * latestReport, and the copy and export actions read it from there. Errors clear that field and
 * disable both buttons. A banner ad follows the activity lifecycle, and an app-open ad is loaded
 * early and shown at most once per activity instance from onResume.
 */
package com.velrilor.sofileopener;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.appopen.AppOpenAd;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {
    private TextView tvResult;
    private Button btnExport;
    private Button btnCopy;
    private AdView bannerAdView;
    private AppOpenAd appOpenAd;
    private RecentChecksStore recentChecksStore;
    /**
     * Read only while a package report is being built, so flipping it changes the next package
     * scan, not text already on screen, and never affects .so reports.
     */
    private boolean showOnlyIncompatible = false;
    /**
     * Text of the last successful report, or null after showError; copyReport, exportReport and
     * onReportTargetSelected all use this value rather than tvResult.
     */
    private String latestReport;
    /**
     * Set while an AppOpenAd.load call is pending so that repeated onResume calls do not start
     * overlapping loads.
     */
    private boolean isLoadingAppOpenAd = false;
    /**
     * Instance field, so it starts false again whenever the activity is recreated.
     */
    private boolean hasShownAppOpenAdThisSession = false;

    /**
     * Launchers are created as field initializers because registerForActivityResult must run
     * before the activity reaches STARTED; launching happens later from the button listeners.
     */
    private final ActivityResultLauncher<String[]> openSoLauncher =
            registerForActivityResult(new ActivityResultContracts.OpenDocument(), this::onSoFileSelected);
    private final ActivityResultLauncher<String[]> openPackageLauncher =
            registerForActivityResult(new ActivityResultContracts.OpenDocument(), this::onPackageSelected);
    /**
     * The user picks a target document, and its Uri (or null on cancel) arrives in
     * onReportTargetSelected.
     */
    private final ActivityResultLauncher<String> createReportLauncher =
            registerForActivityResult(new ActivityResultContracts.CreateDocument("text/plain"), this::onReportTargetSelected);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdgeSupport.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        EdgeToEdgeSupport.applyInsets(findViewById(R.id.screenRoot));

        recentChecksStore = new RecentChecksStore(this);
        // The completion callback is empty and the ad loads below start right away without waiting
        // for initialization to finish.
        MobileAds.initialize(this, initializationStatus -> {
            // no-op
        });
        setupBannerAd();
        loadAppOpenAd();

        Button btnOpen = findViewById(R.id.btnOpen);
        Button btnScanApk = findViewById(R.id.btnScanApk);
        Button btnGuide = findViewById(R.id.btnGuide);
        Button btnToggleIssues = findViewById(R.id.btnToggleIssues);
        Button btnRecent = findViewById(R.id.btnRecent);
        btnExport = findViewById(R.id.btnExport);
        btnCopy = findViewById(R.id.btnCopy);
        tvResult = findViewById(R.id.tvResult);
        ImageButton btnSettings = findViewById(R.id.btnSettings);

        // Any type is accepted because the .so check is done afterwards by display name in
        // onSoFileSelected.
        btnOpen.setOnClickListener(v -> openSoLauncher.launch(new String[]{"*/*"}));
        btnScanApk.setOnClickListener(v -> openPackageLauncher.launch(new String[]{
                "application/vnd.android.package-archive",
                "application/zip",
                "application/octet-stream",
                "*/*"
        }));
        btnGuide.setOnClickListener(v -> showGuide());
        btnToggleIssues.setOnClickListener(v -> toggleIssueFilter(btnToggleIssues));
        btnRecent.setOnClickListener(v -> showRecentChecks());
        btnExport.setOnClickListener(v -> exportReport());
        btnCopy.setOnClickListener(v -> copyReport());
        btnSettings.setOnClickListener(v -> startActivity(new Intent(this, SettingsActivity.class)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (bannerAdView != null) {
            bannerAdView.resume();
        }
        // If no app-open ad is ready yet, this only starts a load, so the ad can appear on a later
        // resume.
        showAppOpenAdIfAvailable();
    }

    @Override
    protected void onPause() {
        if (bannerAdView != null) {
            bannerAdView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (bannerAdView != null) {
            bannerAdView.destroy();
        }
        super.onDestroy();
    }

    /**
     * A null uri means the picker was cancelled. The extension check runs only when a display name
     * is known; with a null name the file is parsed anyway and reported as "Unknown". Matching is
     * case-insensitive, e.g. "libfoo.SO" passes.
     */
    private void onSoFileSelected(Uri uri) {
        if (uri == null) {
            return;
        }

        String fileName = getDisplayName(uri);
        if (fileName != null && !fileName.toLowerCase(Locale.US).endsWith(".so")) {
            showError("Selected file is not a .so file: " + fileName, "Please choose a .so file");
            return;
        }

        try {
            // Read and parse failures both fall into the catch below, which clears latestReport
            // through showError.
            byte[] bytes = readAllBytes(uri);
            ElfParser.ElfInfo info = ElfParser.parse(bytes);
            latestReport = buildSoReport(fileName, bytes.length, info);
            tvResult.setText(latestReport);
            btnExport.setEnabled(true);
            btnCopy.setEnabled(true);
            // The recent-checks entry is added only after the report was built and shown.
            recentChecksStore.add("SO: " + (fileName == null ? "Unknown" : fileName));
        } catch (Exception e) {
            showError("Failed to parse file: " + e.getMessage(), "Not a valid ELF .so file");
        }
    }

    private void onPackageSelected(Uri uri) {
        if (uri == null) {
            return;
        }

        String displayName = getDisplayName(uri);
        // As with .so files, an unknown display name skips the extension check.
        if (displayName != null && !isSupportedPackage(displayName)) {
            showError("Selected file is not a supported package: " + displayName, "Choose APK/APKS/XAPK/ZIP/AAB");
            return;
        }

        // The scanner reads directly from the stream, and try-with-resources closes it after the
        // scan or on an exception.
        try (InputStream inputStream = getContentResolver().openInputStream(uri)) {
            List<ApkSoScanner.SoScanResult> scanResults = new ApkSoScanner().scan(inputStream);
            latestReport = buildPackageReport(displayName != null ? displayName : "Unknown.package", scanResults);
            tvResult.setText(latestReport);
            btnExport.setEnabled(true);
            btnCopy.setEnabled(true);
            recentChecksStore.add("PKG: " + (displayName == null ? "Unknown.package" : displayName));
        } catch (Exception e) {
            showError("Failed to scan package: " + e.getMessage(), "Package scan failed");
        }
    }

    /**
     * Only flips the flag, the button label and a toast; the visible report is not rebuilt. For a
     * package report a tip is appended to the displayed text only, so latestReport, and with it
     * copy and export, keeps the unfiltered text.
     */
    private void toggleIssueFilter(Button button) {
        showOnlyIncompatible = !showOnlyIncompatible;
        button.setText(getString(showOnlyIncompatible ? R.string.show_only_issues : R.string.show_all_libs));
        Toast.makeText(this, showOnlyIncompatible ? "Now showing incompatible libs only" : "Now showing all libs", Toast.LENGTH_SHORT).show();

        // Detects a package report by the heading written first in buildPackageReport; changing
        // that heading requires changing this check.
        if (latestReport != null && latestReport.startsWith("Package Native Scan Report")) {
            tvResult.setText(latestReport + "\n\nTip: Re-run package scan to refresh filtered output.");
        }
    }

    private void showGuide() {
        tvResult.setText(
                "16KB Page Size Guide\n\n"
                        + "Android 15 supports devices configured with 16KB memory page sizes.\n"
                        + "If your app includes native libraries (.so), you should ensure PT_LOAD alignment is compatible and test on a real 16KB device or emulator.\n\n"
                        + "Recommended linker flags:\n"
                        + "-Wl,-z,max-page-size=16384\n"
                        + "-Wl,-z,common-page-size=16384\n\n"
                        + "Reminder: static ELF checks do not guarantee runtime behavior."
        );
        // The guide is not a report, so copy and export are disabled, but latestReport keeps its
        // previous value.
        btnExport.setEnabled(false);
        btnCopy.setEnabled(false);
    }

    private void showRecentChecks() {
        List<String> checks = recentChecksStore.load();
        StringBuilder builder = new StringBuilder();
        builder.append("Recent Checks\n\n");
        if (checks.isEmpty()) {
            builder.append("No recent checks yet.\n");
        } else {
            for (String item : checks) {
                builder.append("- ").append(item).append("\n");
            }
        }
        tvResult.setText(builder.toString());
        // Same as the guide: the list is not exportable, and latestReport is left untouched.
        btnExport.setEnabled(false);
        btnCopy.setEnabled(false);
    }

    /**
     * Counts every result first: an error wins over the compatible flag, so a result with an error
     * is only a parse error. For example, one error, one compatible and one incompatible library
     * give Compatible 1, Not compatible 1, Parse errors 1. These totals ignore the filter, while
     * the per-library section below honours it.
     */
    private String buildPackageReport(String packageName, List<ApkSoScanner.SoScanResult> results) {
        StringBuilder builder = new StringBuilder();
        int compatibleCount = 0;
        int incompatibleCount = 0;
        int failedCount = 0;

        for (ApkSoScanner.SoScanResult result : results) {
            if (result.error != null) {
                failedCount++;
            } else if (result.compatible) {
                compatibleCount++;
            } else {
                incompatibleCount++;
            }
        }

        builder.append("Package Native Scan Report\n\n");
        builder.append("File: ").append(packageName).append("\n");
        builder.append("Total .so found: ").append(results.size()).append("\n");
        builder.append("Compatible: ").append(compatibleCount).append("\n");
        builder.append("Not compatible: ").append(incompatibleCount).append("\n");
        builder.append("Parse errors: ").append(failedCount).append("\n");
        builder.append("Display mode: ").append(showOnlyIncompatible ? "Issues only" : "All libraries").append("\n\n");

        if (results.isEmpty()) {
            builder.append("No native libraries found under lib/<abi>/*.so\n");
            return builder.toString();
        }

        String lastAbi = "";
        for (ApkSoScanner.SoScanResult result : results) {
            // In issues-only mode, only results without an error and not compatible are listed;
            // parse errors are hidden too.
            if (showOnlyIncompatible && (result.error != null || result.compatible)) {
                continue;
            }

            // A new ABI heading is written whenever the abi differs from the last printed entry,
            // so entries of one ABI must be contiguous in results or the heading repeats. Skipped
            // entries do not update lastAbi.
            if (!result.abi.equals(lastAbi)) {
                lastAbi = result.abi;
                builder.append("\n[").append(lastAbi).append("]\n");
            }

            builder.append("• ").append(result.libName).append("\n");
            if (result.error != null) {
                builder.append("  Status   : Parse error\n")
                        .append("  Message  : ").append(result.error).append("\n");
            } else {
                builder.append("  Status   : ").append(result.compatible ? "Compatible" : "Not compatible").append("\n")
                        .append("  Arch     : ").append(result.machine).append(" / ").append(result.elfClass).append("\n");
                // The segment count and minimum alignment are printed only when at least one
                // PT_LOAD segment was counted.
                if (result.loadSegmentCount > 0) {
                    builder.append("  PT_LOAD  : ").append(result.loadSegmentCount).append("\n")
                            .append("  Min Align: ").append(toHex(result.minLoadAlign)).append("\n");
                }
            }
            builder.append("\n");
        }

        // This closing list is written whatever the filter mode, and it uses the entry's path
        // instead of libName. The alignment note is added only when minLoadAlign is positive.
        if (incompatibleCount > 0) {
            builder.append("\nPotentially incompatible libs\n");
            for (ApkSoScanner.SoScanResult result : results) {
                if (result.error == null && !result.compatible) {
                    builder.append("- ").append(result.path);
                    if (result.minLoadAlign > 0) {
                        builder.append("  (minAlign=").append(toHex(result.minLoadAlign)).append(")");
                    }
                    builder.append("\n");
                }
            }
        }

        return builder.toString();
    }

    private String buildSoReport(String fileName, int fileSize, ElfParser.ElfInfo info) {
        StringBuilder builder = new StringBuilder();

        // The report layout is fixed: ELF header fields first, then the verdict from
        // info.is16KbCompatible(), then program headers, then DT_NEEDED dependencies.
        builder.append("SO File 16KB Compatibility Report\n\n");
        builder.append("File: ").append(fileName == null ? "Unknown" : fileName).append("\n");
        builder.append("File size: ").append(fileSize).append(" bytes\n");
        builder.append("Type: ").append(info.type).append("\n");
        builder.append("Class: ").append(info.elfClass).append("\n");
        builder.append("Endian: ").append(info.endian).append("\n");
        builder.append("Machine: ").append(info.machine).append("\n");
        builder.append("Entry point: ").append(toHex(info.entryPoint)).append("\n");
        builder.append("Program header offset: ").append(toHex(info.programHeaderOffset)).append("\n");
        builder.append("Program header count: ").append(info.programHeaderCount).append("\n");
        builder.append("Section header count: ").append(info.sectionHeaderCount).append("\n\n");

        builder.append("16KB Compatibility: ")
                .append(info.is16KbCompatible() ? "Appears Compatible" : "Not Compatible")
                .append("\n")
                .append("Note: This is a static ELF alignment check and does not guarantee runtime behavior.")
                .append("\n\n");

        appendProgramHeaders(builder, info);
        appendDependencies(builder, info);
        return builder.toString();
    }

    private void appendProgramHeaders(StringBuilder builder, ElfParser.ElfInfo info) {
        builder.append("Program Headers\n");
        // Only PT_LOAD entries advance this counter, so with headers LOAD, DYNAMIC, LOAD the
        // labels are PT_LOAD#0 and PT_LOAD#1.
        int loadIndex = 0;
        for (ElfParser.ProgramHeader header : info.programHeaders) {
            builder.append("- Type=").append(typeLabel(header.type))
                    .append(", Offset=").append(toHex(header.offset))
                    .append(", VAddr=").append(toHex(header.vaddr))
                    .append(", FileSz=").append(toHex(header.filesz))
                    .append(", MemSz=").append(toHex(header.memsz))
                    .append(", Flags=").append(toHex(header.flags))
                    .append(", Align=").append(toHex(header.align));

            if (header.type == ElfParser.PT_LOAD) {
                // A segment aligned to 0x1000 (4 KB) is marked not compatible, while 0x4000
                // (16 KB) or 0x10000 is OK.
                builder.append(", PT_LOAD#").append(loadIndex++)
                        .append(header.align >= ElfParser.PAGE_16KB ? " OK" : " Not compatible");
            }
            builder.append('\n');
        }

        // This note still appears under the "Program Headers" heading, so the section is never
        // empty.
        if (info.programHeaders.isEmpty()) {
            builder.append("- No program headers found\n");
        }
        builder.append('\n');
    }

    private void appendDependencies(StringBuilder builder, ElfParser.ElfInfo info) {
        builder.append("Dependencies (DT_NEEDED)\n");
        if (info.neededLibraries.isEmpty()) {
            builder.append("- None found\n");
            return;
        }
        for (String dep : info.neededLibraries) {
            builder.append("- ").append(dep).append('\n');
        }
    }

    /**
     * The banner is optional: if the layout has no adViewBanner the field stays null, and every
     * lifecycle call checks for that.
     */
    private void setupBannerAd() {
        bannerAdView = findViewById(R.id.adViewBanner);
        if (bannerAdView == null) {
            return;
        }

        AdRequest adRequest = new AdRequest.Builder().build();
        bannerAdView.loadAd(adRequest);
    }

    /**
     * Nothing happens if a load is pending or an ad is already held. An empty or blank ad unit id
     * turns app-open ads off entirely. On failure appOpenAd stays null, so the next onResume tries
     * again.
     */
    private void loadAppOpenAd() {
        if (isLoadingAppOpenAd || appOpenAd != null) {
            return;
        }

        String adUnitId = getString(R.string.admob_app_open_ad_unit_id);
        if (adUnitId == null || adUnitId.trim().isEmpty()) {
            return;
        }

        isLoadingAppOpenAd = true;
        AppOpenAd.load(
                this,
                adUnitId,
                new AdRequest.Builder().build(),
                new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull AppOpenAd ad) {
                        appOpenAd = ad;
                        isLoadingAppOpenAd = false;
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        isLoadingAppOpenAd = false;
                    }
                }
        );
    }

    /**
     * Shows the held ad once per instance. Both callbacks mark the ad as shown and drop the used
     * instance, because an app-open ad is shown once. They then preload another ad, which this
     * instance will not display because the flag is already set.
     */
    private void showAppOpenAdIfAvailable() {
        if (hasShownAppOpenAdThisSession) {
            return;
        }

        if (appOpenAd == null) {
            loadAppOpenAd();
            return;
        }

        appOpenAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                hasShownAppOpenAdThisSession = true;
                appOpenAd = null;
                loadAppOpenAd();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                hasShownAppOpenAdThisSession = true;
                appOpenAd = null;
                loadAppOpenAd();
            }
        });
        appOpenAd.show(this);
    }

    /**
     * Clearing latestReport makes later copy and export attempts report that there is nothing to
     * act on.
     */
    private void showError(String detail, String toastMessage) {
        btnExport.setEnabled(false);
        btnCopy.setEnabled(false);
        latestReport = null;
        tvResult.setText(detail);
        Toast.makeText(this, toastMessage, Toast.LENGTH_SHORT).show();
    }

    /**
     * Turns a null stream from the resolver into an IOException so that onSoFileSelected reports
     * it like any other read failure.
     */
    private byte[] readAllBytes(Uri uri) throws IOException {
        try (InputStream inputStream = getContentResolver().openInputStream(uri)) {
            if (inputStream == null) {
                throw new IOException("Cannot open input stream");
            }
            return ApkSoScanner.readAllBytes(inputStream);
        }
    }

    private void copyReport() {
        if (latestReport == null || latestReport.isEmpty()) {
            Toast.makeText(this, "No report to copy", Toast.LENGTH_SHORT).show();
            return;
        }

        // getSystemService can return null, hence the check below before touching the clipboard.
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (clipboardManager == null) {
            Toast.makeText(this, "Clipboard unavailable", Toast.LENGTH_SHORT).show();
            return;
        }

        clipboardManager.setPrimaryClip(ClipData.newPlainText("SO Report", latestReport));
        Toast.makeText(this, "Report copied", Toast.LENGTH_SHORT).show();
    }

    private void exportReport() {
        if (latestReport == null || latestReport.isEmpty()) {
            Toast.makeText(this, "No report to export", Toast.LENGTH_SHORT).show();
            return;
        }

        // Locale.US keeps the digits ASCII, giving names shaped like so_report_yyyyMMdd_HHmmss.txt
        // with the current local time filled in.
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        createReportLauncher.launch("so_report_" + timestamp + ".txt");
    }

    private void onReportTargetSelected(Uri uri) {
        // latestReport is checked again because an error or a new check may have changed it while
        // the save dialog was open.
        if (uri == null || latestReport == null || latestReport.isEmpty()) {
            return;
        }

        try (OutputStream stream = getContentResolver().openOutputStream(uri)) {
            if (stream == null) {
                throw new IOException("Cannot open output stream");
            }
            // The report is written as UTF-8 bytes; the bullet characters in package reports need
            // more than one byte each.
            stream.write(latestReport.getBytes(StandardCharsets.UTF_8));
            stream.flush();
            Toast.makeText(this, "Report exported", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, "Export failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns null if the provider gives no cursor, has no DISPLAY_NAME column or has no rows. The
     * cursor is closed in finally on every path, including the early return.
     */
    private String getDisplayName(Uri uri) {
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        if (cursor == null) {
            return null;
        }

        try {
            int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            if (nameIndex >= 0 && cursor.moveToFirst()) {
                return cursor.getString(nameIndex);
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Case-insensitive suffix match on five package extensions, e.g. "Game.XAPK" is accepted and
     * "game.obb" is not.
     */
    private boolean isSupportedPackage(String fileName) {
        String lower = fileName.toLowerCase(Locale.US);
        return lower.endsWith(".apk")
                || lower.endsWith(".apks")
                || lower.endsWith(".xapk")
                || lower.endsWith(".zip")
                || lower.endsWith(".aab");
    }

    /**
     * Only PT_LOAD and PT_DYNAMIC get names. Anything else is shown in upper-case hex, e.g. 6
     * becomes "0x6".
     */
    private String typeLabel(long type) {
        if (type == ElfParser.PT_LOAD) {
            return "PT_LOAD";
        }
        if (type == ElfParser.PT_DYNAMIC) {
            return "PT_DYNAMIC";
        }
        return "0x" + Long.toHexString(type).toUpperCase(Locale.US);
    }

    /**
     * Upper-case hex without padding: 16384 becomes "0x4000". A negative long prints its 64-bit
     * two's-complement form, e.g. -1 becomes "0xFFFFFFFFFFFFFFFF".
     */
    private String toHex(long value) {
        return String.format(Locale.US, "0x%X", value);
    }
}
