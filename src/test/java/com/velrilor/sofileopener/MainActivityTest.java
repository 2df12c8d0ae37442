/*
 * Runs MainActivity under Robolectric and drives it only through clicks, as a user would. Document
 * pickers are answered by registering a cursor and streams for a content URI on the shadow
 * ContentResolver, and started intents are followed into the settings, more-tools and about
 * screens. Each test gets a fresh activity from start(). The report text in tvResult is the main
 * thing checked, along with toasts, button states, the clipboard and exported bytes.
 */
package com.velrilor.sofileopener;

import static java.nio.ByteOrder.LITTLE_ENDIAN;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * GOOD is ELF64 with aligns 0x4000 and 0x10000 and two needed libraries, so it passes. OLD is
     * ELF32 with a 0x1000 segment and no dependencies, so it fails.
     */
    private static final byte[] GOOD = TestData.elf(true, LITTLE_ENDIAN, new long[]{0x4000, 0x10000}, "libc.so", "libm.so");
    private static final byte[] OLD = TestData.elf(false, LITTLE_ENDIAN, new long[]{0x4000, 0x1000});

    /**
     * Receives whatever the app writes to a picked URI. JUnit makes a new test instance per test,
     * so it starts empty each time.
     */
    private final ByteArrayOutputStream exported = new ByteArrayOutputStream();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() {
        // setup() runs create, start and resume, so the layout and listeners exist when a test
        // begins. Calling start() again inside a test builds a second activity, as a restart
        // would.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String shown() {
        return text(activity.findViewById(R.id.screenRoot), R.id.tvResult);
    }

    private boolean enabled(int id) {
        return activity.findViewById(id).isEnabled();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    /** Clicks the button, then answers its document picker with a file of that name and content. */
    private String pick(int button, String name, byte[] content) {
        // The cursor answers the display-name query, which is where the activity gets names like
        // libgood.so or notes.txt.
        Uri uri = Uri.parse("content://picker/" + name);
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(List.of(OpenableColumns.DISPLAY_NAME));
        cursor.setResults(new Object[][]{{name}});
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        resolver.setCursor(uri, cursor);
        // A fresh input stream is registered on every pick because a ByteArrayInputStream is used
        // up after one read.
        resolver.registerInputStream(uri, new ByteArrayInputStream(content));
        // The same URI also takes the output stream, so this helper serves the export picker too.
        resolver.registerOutputStream(uri, exported);
        click(button);
        // The click must have started an activity for result, and its request intent is passed
        // back so the result reaches the matching callback.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
        return shown();
    }

    /** Clicks a view and starts the activity that the click asked for. */
    @SuppressWarnings("unchecked")
    private static Activity follow(Activity from, int id) throws ClassNotFoundException {
        from.findViewById(id).performClick();
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The started intent must name an explicit component. Its class is loaded and built with
        // the same intent, so the extras arrive.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void startShowsButtonsIdleTextAndAds() {
        for (int id : new int[]{R.id.btnOpen, R.id.btnScanApk, R.id.btnGuide, R.id.btnToggleIssues, R.id.btnRecent, R.id.btnSettings}) {
            // isShown also needs every parent to be visible, so this checks that the buttons are
            // really on screen.
            assertTrue(activity.findViewById(id).isShown());
        }
        assertEquals(activity.getString(R.string.idle_text), shown());
        assertFalse(enabled(R.id.btnCopy));
        assertFalse(enabled(R.id.btnExport));
        // The banner slot is a TextView, and its text is read through the same helper as the
        // report.
        assertEquals("Ad placeholder", text(activity.findViewById(R.id.screenRoot), R.id.adViewBanner));
        controller.pause().resume();
        // Pausing and resuming once must give exactly one log line under the AppOpenAd tag.
        assertEquals(1, ShadowLog.getLogsForTag("AppOpenAd").size());
    }

    @Test
    public void openSoReportsVerdictPerSegmentAndDependencies() {
        String report = pick(R.id.btnOpen, "libgood.so", GOOD);
        // The report starts with a fixed title, a blank line and the file's display name from the
        // picker.
        assertTrue(report.startsWith("SO File 16KB Compatibility Report\n\nFile: libgood.so\n"));
        assertTrue(report.contains("16KB Compatibility: Appears Compatible"));
        assertTrue(report.endsWith("Dependencies (DT_NEEDED)\n- libc.so\n- libm.so\n"));
        assertTrue(enabled(R.id.btnCopy) && enabled(R.id.btnExport));

        // Each pick replaces the shown report, so the second report is checked on its own.
        report = pick(R.id.btnOpen, "libold.so", OLD);
        assertTrue(report.contains("16KB Compatibility: Not Compatible"));
        // Segments are numbered from 0 per PT_LOAD and judged one by one, with 0x4000 OK and
        // 0x1000 not.
        assertTrue(report.contains("Align=0x4000, PT_LOAD#0 OK\n"));
        assertTrue(report.contains("Align=0x1000, PT_LOAD#1 Not compatible\n"));
        // With no DT_NEEDED entries, the list still ends with a None found line.
        assertTrue(report.endsWith("Dependencies (DT_NEEDED)\n- None found\n"));
    }

    @Test
    public void wrongNamesAndNonElfShowErrors() {
        // A good report is shown first so the test can see the error turn copy and export off
        // again.
        pick(R.id.btnOpen, "libgood.so", GOOD);
        // The name check comes before parsing, so GOOD's valid bytes are rejected only because of
        // the .txt name.
        assertEquals("Selected file is not a .so file: notes.txt", pick(R.id.btnOpen, "notes.txt", GOOD));
        assertEquals("Please choose a .so file", getTextOfLatestToast());
        assertFalse(enabled(R.id.btnCopy) || enabled(R.id.btnExport));

        pick(R.id.btnOpen, "libgood.so", GOOD);
        // The text after the prefix is ElfParser's exception message, here caused by 7 bytes of
        // plain text with no magic.
        assertTrue(pick(R.id.btnOpen, "libfake.so", "not elf".getBytes(UTF_8)).startsWith("Failed to parse file: Not an ELF file"));
        assertEquals("Not a valid ELF .so file", getTextOfLatestToast());
        assertFalse(enabled(R.id.btnCopy) || enabled(R.id.btnExport));

        // The package button checks the name too and rejects .txt with its own message.
        assertEquals("Selected file is not a supported package: app.txt", pick(R.id.btnScanApk, "app.txt", GOOD));
    }

    @Test
    public void scanPackagesCountsAbisAndIncompatibleLibs() throws IOException {
        // Of three libraries, one passes, one fails and one two-byte entry cannot be parsed, so
        // each total is 1.
        String report = pick(R.id.btnScanApk, "app.apk", TestData.zip("lib/x86_64/libgood.so", GOOD,
                "lib/armeabi-v7a/libold.so", OLD, "lib/x86_64/libbroken.so", new byte[]{1, 2}));
        assertTrue(report.contains("Total .so found: 3\nCompatible: 1\nNot compatible: 1\nParse errors: 1\n"));
        // armeabi-v7a sorts before x86_64, so its group is printed first even though its entry
        // comes second in the zip.
        assertTrue(report.indexOf("[armeabi-v7a]\n• libold.so") < report.indexOf("[x86_64]\n• libgood.so"));
        assertTrue(report.contains("• libbroken.so\n  Status   : Parse error\n"));
        // The incompatible list shows the full entry path and the smallest PT_LOAD align, 0x1000
        // from OLD.
        assertTrue(report.endsWith("Potentially incompatible libs\n- lib/armeabi-v7a/libold.so  (minAlign=0x1000)\n"));

        // The split APK inside the .xapk adds the path prefix config.x86.apk!/.
        report = pick(R.id.btnScanApk, "app.xapk", TestData.zip("config.x86.apk", TestData.zip("lib/x86/libold.so", OLD)));
        assertTrue(report.endsWith("- config.x86.apk!/lib/x86/libold.so  (minAlign=0x1000)\n"));

        // An .aab keeps libraries under a module folder such as base/, which the scanner still
        // matches.
        report = pick(R.id.btnScanApk, "app.aab", TestData.zip("base/lib/arm64-v8a/libgood.so", GOOD));
        assertTrue(report.contains("Compatible: 1\n") && report.contains("[arm64-v8a]\n• libgood.so"));
    }

    @Test
    public void issuesOnlyToggleShowsTipAndFiltersTheNextScan() throws IOException {
        byte[] apk = TestData.zip("lib/x86/libgood.so", GOOD, "lib/x86/libold.so", OLD);
        pick(R.id.btnScanApk, "app.apk", apk);
        // Toggling after a scan does not rebuild the report. It only appends a tip asking for a
        // new scan.
        click(R.id.btnToggleIssues);
        assertEquals(activity.getString(R.string.show_only_issues), text(activity.findViewById(R.id.screenRoot), R.id.btnToggleIssues));
        assertEquals("Now showing incompatible libs only", getTextOfLatestToast());
        assertTrue(shown().endsWith("\n\nTip: Re-run package scan to refresh filtered output."));

        // The rescan applies the filter to the listed libraries but not to the totals, which still
        // count both.
        String report = pick(R.id.btnScanApk, "app.apk", apk);
        assertTrue(report.contains("Compatible: 1\nNot compatible: 1\n"));
        assertTrue(report.contains("Display mode: Issues only\n"));
        assertTrue(report.contains("• libold.so") && !report.contains("• libgood.so"));
    }

    @Test
    public void guideShowsTextAndDisablesCopyAndExport() {
        pick(R.id.btnOpen, "libgood.so", GOOD);
        // The guide replaces the report, so afterwards there is nothing to copy or export.
        click(R.id.btnGuide);
        assertTrue(shown().startsWith("16KB Page Size Guide\n"));
        assertTrue(shown().contains("-Wl,-z,max-page-size=16384\n"));
        assertFalse(enabled(R.id.btnCopy) || enabled(R.id.btnExport));
    }

    @Test
    public void recentChecksListNewestFirstAlsoAfterRestart() throws IOException {
        click(R.id.btnRecent);
        // With an empty store, the screen shows a placeholder line under the title.
        assertEquals("Recent Checks\n\nNo recent checks yet.\n", shown());
        pick(R.id.btnOpen, "libgood.so", GOOD);
        pick(R.id.btnScanApk, "app.apk", TestData.zip("lib/x86/libgood.so", GOOD));
        // start() builds a new activity, and the entries come back from SharedPreferences, which
        // Robolectric keeps for the whole test.
        start();
        click(R.id.btnRecent);
        // The package check was made last, so it is listed first, and each entry is prefixed by
        // its kind.
        assertEquals("Recent Checks\n\n- PKG: app.apk\n- SO: libgood.so\n", shown());
    }

    @Test
    public void copyAndExportTheShownReport() throws IOException {
        // A one-byte .so fails to parse, so copy and export have no report to use.
        pick(R.id.btnOpen, "libfake.so", new byte[]{1});
        click(R.id.btnCopy);
        assertEquals("No report to copy", getTextOfLatestToast());
        click(R.id.btnExport);
        assertEquals("No report to export", getTextOfLatestToast());

        String report = pick(R.id.btnScanApk, "app.apk", TestData.zip("lib/x86/libgood.so", GOOD));
        click(R.id.btnCopy);
        assertEquals(report, activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        // Picking report.txt answers the export's document request, and the written bytes land in
        // exported.
        pick(R.id.btnExport, "report.txt", new byte[0]);
        // The bullet character makes the UTF-8 comparison below cover a multi-byte character.
        assertTrue(report.contains("•"));
        assertEquals(report, exported.toString(UTF_8));
        assertEquals("Report exported", getTextOfLatestToast());
    }

    @Test
    public void settingsOpensMoreToolsAndAboutAndGoesBack() throws Exception {
        // follow checks both that each click starts an explicit activity and which class it is.
        Activity settings = follow(activity, R.id.btnSettings);
        assertTrue(settings instanceof SettingsActivity);
        assertTrue(follow(settings, R.id.itemMoreTools) instanceof MoreToolsActivity);
        assertTrue(follow(settings, R.id.itemAbout) instanceof AboutActivity);
        // The back button closes settings by finishing it.
        settings.findViewById(R.id.btnBack).performClick();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void moreToolsOffersOpenOrInstallAndLaunches() throws Exception {
        // The second tool's package is installed and given a launcher activity, so only its card
        // shows Open, and the other shows Install.
        PackageInfo jre = new PackageInfo();
        jre.packageName = "com.velrilor.jre";
        shadowOf(activity.getPackageManager()).installPackage(jre);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = jre.packageName;
        launcher.activityInfo.name = "Main";
        // The registered query must match what getLaunchIntentForPackage asks for: ACTION_MAIN,
        // CATEGORY_LAUNCHER and the package.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(jre.packageName), launcher);

        Activity tools = follow(follow(activity, R.id.btnSettings), R.id.itemMoreTools);
        View apkCard = tools.findViewById(R.id.cardApk);
        View jreCard = tools.findViewById(R.id.cardJre);
        assertEquals(tools.getString(R.string.tool_apk_title), text(apkCard, R.id.tvToolTitle));
        assertEquals(tools.getString(R.string.tool_jre_subtitle), text(jreCard, R.id.tvToolSubtitle));
        assertNotNull(((ImageView) apkCard.findViewById(R.id.ivToolIcon)).getDrawable());
        assertEquals("Install", text(apkCard, R.id.btnToolAction));
        assertEquals("Open", text(jreCard, R.id.btnToolAction));

        // The Install button of an uninstalled tool opens its market: details link.
        apkCard.findViewById(R.id.btnToolAction).performClick();
        assertEquals("market://details?id=com.velrilor.apkfileopener", shadowOf(tools).getNextStartedActivity().getDataString());
        // Clicking the card itself, not only its button, launches an installed tool through its
        // launcher component.
        jreCard.performClick();
        assertEquals("com.velrilor.jre/Main", shadowOf(tools).getNextStartedActivity().getComponent().flattenToString());
        tools.findViewById(R.id.btnViewAllApps).performClick();
        assertEquals("market://search?q=pub:Velrilor", shadowOf(tools).getNextStartedActivity().getDataString());
    }

    @Test
    public void aboutShowsVersionAndContactSendsEmail() throws Exception {
        Activity about = follow(follow(activity, R.id.btnSettings), R.id.itemAbout);
        // The version comes from the test build's versionName through the about_version format.
        assertEquals("Version 1.0", text(about.findViewById(R.id.screenRoot), R.id.tvVersion));
        about.findViewById(R.id.itemContact).performClick();
        Intent email = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:" + about.getString(R.string.contact_email), email.getDataString());
        assertEquals(about.getString(R.string.email_subject), email.getStringExtra(Intent.EXTRA_SUBJECT));

        // With checkActivities on, Robolectric throws ActivityNotFoundException for intents that
        // no activity resolves, so the same click now reaches the toast.
        shadowOf(about.getApplication()).checkActivities(true);
        about.findViewById(R.id.itemContact).performClick();
        assertEquals(about.getString(R.string.email_no_app), getTextOfLatestToast());
        about.findViewById(R.id.btnBack).performClick();
        assertTrue(about.isFinishing());
    }
}
