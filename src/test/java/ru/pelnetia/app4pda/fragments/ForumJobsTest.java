/*
 * Robolectric tests drive the app's forum features and check both the screens and the requests
 * that the Host's app server and forum server record. Covered are the topic page opened from a
 * shared store link, its screenshots, attachment list and links, its cache, the debug screen, the
 * digest and adding a catalog app by topic number. Most tests begin with openShared, which starts
 * the app, waits in waitForRules for the parse rules to point at the forum server and then
 * delivers an ACTION_SEND intent. waitForFileInfo then waits for the page's download info before
 * any menu or link is used. The static helpers find fragments through nested managers, read the
 * HTML last loaded into a WebView and tap links through its WebViewClient, and other test classes
 * reuse several of them.
 */
package ru.pelnetia.app4pda.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import ru.pelnetia.app4pda.Host;
import ru.pelnetia.app4pda.R;
import ru.pelnetia.app4pda.backup.CacheDatabase;
import ru.pelnetia.app4pda.backup.HttpHelper;
import ru.pelnetia.app4pda.backup.PrefHelper;
import ru.pelnetia.app4pda.dialog.AttachmentFilesDialog;
import ru.pelnetia.app4pda.dialog.DownloadFileDialog;
import ru.pelnetia.app4pda.dialog.PostViewDialog;
import ru.pelnetia.app4pda.items.TitledItem;
import ru.pelnetia.app4pda.services.AppListJobsTest;
import ru.pelnetia.app4pda.stubs.AppServer;
import ru.pelnetia.app4pda.ui.ImageDetailActivity;
import ru.pelnetia.app4pda.ui.MainActivity;

/**
 * The forum jobs against the two stand-ins: the description pager's forum page with its cache,
 * dialogs and screens, the full digest and the catalog's app found by its topic number.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ForumJobsTest {
    /**
     * Short description that three tests expect: in the page HTML, in the cached page shown while
     * the forum is down, and in the app list row after going back.
     */
    private static final String NOTES_SHORT = "Простые заметки с папками и напоминаниями.";

    @Test
    public void forumPageShowsTheParsedTopicAndSendsItToTheServer() throws Exception {
        MainActivity activity = openShared("com.example.notes");
        List<String> texts = Host.texts(activity.getWindow().getDecorView());
        // The texts are collected from the whole decor view, so the header fields may sit in any
        // child; on failure the message prints every text found.
        assertTrue(texts.toString(), texts.contains("Notes Pro") && texts.contains("2.1") && texts.contains("Обновлено: 05.03.2024"));
        ForumDescriptionFragment page = find(activity.getSupportFragmentManager(), ForumDescriptionFragment.class);
        String html = webData(page.getView());
        // Both the page's script and a description div that opens with the short text must be in
        // one loadDataWithBaseURL payload.
        assertTrue(html, html.contains("function togglePostBlock") && html.contains("<div class='description'>" + NOTES_SHORT));
        android.util.TypedValue css = new android.util.TypedValue();
        // The theme's cssAssets attribute names an asset file; only its first line is compared,
        // which is enough to show that the stylesheet is inlined into the HTML rather than linked.
        activity.getTheme().resolveAttribute(R.attr.cssAssets, css, true);
        assertTrue(html, html.contains(readAsset(css.string.toString()).split("\n")[0]));

        ViewGroup screenshots = (ViewGroup) page.getView().findViewById(R.id.screenshots);
        // Two screenshots are shown; clicking the one at index 1 must start the viewer on page 1,
        // with the same index in the URL list pointing at the forum server's download path.
        assertEquals(2, screenshots.getChildCount());
        screenshots.getChildAt(1).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageDetailActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra(ImageDetailActivity.EXTRA_CURRENT_PAGE, -1));
        ArrayList<TitledItem> images = started.getParcelableArrayListExtra(ImageDetailActivity.EXTRA_IMAGE_URLS);
        assertEquals(Host.forumServer.getBaseUrl() + "/forum/dl/post/700004/notes-screen-2.png", images.get(1).getName());
        // The viewer shows the full-size picture.
        ImageDetailActivity viewer = Robolectric.buildActivity(ImageDetailActivity.class, started).setup().get();
        // The viewer's fragment loads the picture asynchronously, so the test polls until the
        // ImageView has a drawable instead of checking it at once.
        final ImageView picture = (ImageView) find(viewer.getSupportFragmentManager(), ScreenshotFragment.class).getView().findViewById(R.id.imageView);
        Host.waitFor("the picture", new Callable<Boolean>() {
            public Boolean call() {
                return picture.getDrawable() != null;
            }
        });

        // app_info has the form topic#payload: part 0 is the topic number 1001 and part 1 is
        // Base64 of UTF-8 text holding name, ver and forum_update.
        AppServer.Request set = Host.appServer.getRequests("setAppInfo.php").get(0);
        assertEquals("set", set.get("action"));
        String[] parts = set.get("app_info").split("#");
        String info = new String(Base64.decode(parts[1], Base64.DEFAULT), "UTF-8");
        assertEquals("1001", parts[0]);
        assertTrue(info, info.contains("name='Notes Pro'") && info.contains("ver='2.1'") && info.contains("forum_update=20240305"));
    }

    @Test
    public void topicWithItsOwnRulesIsParsedWithTheAppServersRules() throws Exception {
        openShared("com.example.photo");
        // Only the decoded version is checked; for this package the topic's own markup must still
        // yield 5.0.3.
        String info = Host.appServer.getRequests("setAppInfo.php").get(0).get("app_info").split("#")[1];
        assertTrue(new String(Base64.decode(info, Base64.DEFAULT), "UTF-8").contains("ver='5.0.3'"));
    }

    @Test
    public void forumPageIsCachedAndReadBackOnlyInTheFullVersion() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity first = openShared("com.example.notes");
        waitForFileInfo(first);
        PrefHelper prefs = PrefHelper.getInstance(first);
        // The cache is switched on only after the first page has loaded, and the lookup key -1
        // under topic 1001 is still empty because the full version is off.
        prefs.put("forum_cache", Boolean.TRUE);
        assertNull("no cache without the full version", CacheDatabase.getInstance(first).getEntries(1001).get(-1));

        // shareBehindTheGate turns the full version on, so this second share writes the cache
        // entry that the next assertion finds.
        waitForFileInfo(shareBehindTheGate("com.example.notes"));
        assertNotNull(CacheDatabase.getInstance(first).getEntries(1001).get(-1));

        // With the forum server stopped, the third share can only get the description from the
        // cache written above.
        Host.forumServer.stop();
        MainActivity offline = shareBehindTheGate("com.example.notes");
        ForumDescriptionFragment page = find(offline.getSupportFragmentManager(), ForumDescriptionFragment.class);
        assertTrue(webData(page.getView()).contains(NOTES_SHORT));
    }

    @Test
    public void attachmentListMarksFilesAndOpensTheirPost() throws Exception {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.notes";
        // An installed copy with a version code and a signature lets the attachment list compare
        // each file with it; the colors asserted below come from that comparison.
        installed.versionCode = 20;
        installed.signatures = new Signature[]{new Signature(new byte[]{1, 2, 3, 4, 5})};
        installed.applicationInfo = new ApplicationInfo();
        installed.applicationInfo.packageName = "com.example.notes";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
        MainActivity activity = openShared("com.example.notes");
        waitForFileInfo(activity);
        DescriptionPagerFragment pager = find(activity.getSupportFragmentManager(), DescriptionPagerFragment.class);
        // The menu handler is called directly on the pager with a fake item rather than through a
        // toolbar click.
        pager.onOptionsItemSelected(new RoboMenuItem(R.id.menu_attachment_files));
        Host.frames(activity, 500);
        AttachmentFilesDialog dialog = find(activity.getSupportFragmentManager(), AttachmentFilesDialog.class);
        ListView list = ((android.app.AlertDialog) dialog.getDialog()).getListView();
        View signed = row(list, "notes-pro-2.1.apk");
        View mips = row(list, "notes-pro-2.1-mips.apk");
        View beta = row(list, "notes-pro-3.0-beta.apk");
        int wrongSign = themeColor(activity, R.attr.wrongSignColor);
        int wrongArch = themeColor(activity, R.attr.wrongArchColor);
        assertEquals(wrongSign, ((TextView) signed.findViewById(R.id.name)).getCurrentTextColor());
        assertEquals(wrongArch, ((TextView) mips.findViewById(R.id.name)).getCurrentTextColor());
        assertTrue(((TextView) mips.findViewById(R.id.flags)).getText().toString().contains("MIPS"));
        assertEquals(wrongArch, ((TextView) beta.findViewById(R.id.name)).getCurrentTextColor());
        // The row drawn with the wrong-signature color hides its open-post button, while the MIPS
        // row's button opens the post dialog.
        assertEquals(View.GONE, signed.findViewById(R.id.open_post).getVisibility());

        mips.findViewById(R.id.open_post).performClick();
        Host.frames(activity, 2000);
        PostViewDialog post = find(activity.getSupportFragmentManager(), PostViewDialog.class);
        assertTrue(webData(post.getDialog().getWindow().getDecorView()).contains("Шапка темы обновлена."));
    }

    @Test
    public void moreLinkOpensTheFullDescriptionWhosePostAndFileLinksOpenThePostAndTheDownload() throws Exception {
        // Stored forum cookies and the storage permission are needed before the download dialog's
        // positive button can send its request.
        JobSteps.signIn();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = openShared("com.example.notes");
        waitForFileInfo(activity);
        tap(find(activity.getSupportFragmentManager(), ForumDescriptionFragment.class).getView(), "http://more/");
        Host.frames(activity, 1000);
        DescriptionOnlyFragment only = find(activity.getSupportFragmentManager(), DescriptionOnlyFragment.class);
        assertTrue(webData(only.getView()).contains("Заметки с папками, поиском и напоминаниями."));

        // A findpost link must open the post in a dialog rather than load in the web view; the
        // dialog is dismissed so the next find does not return it.
        tap(only.getView(), "https://4pda.ru/forum/index.php?showtopic=1001&view=findpost&p=500103");
        Host.frames(activity, 2000);
        PostViewDialog post = find(activity.getSupportFragmentManager(), PostViewDialog.class);
        assertTrue(webData(post.getDialog().getWindow().getDecorView()).contains("Шапка темы обновлена."));
        post.dismiss();

        tap(only.getView(), "https://4pda.ru/forum/dl/post/700002/notes-changes.txt");
        Host.frames(activity, 500);
        DownloadFileDialog download = find(activity.getSupportFragmentManager(), DownloadFileDialog.class);
        ((android.app.AlertDialog) download.getDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitFor("the file asked of the forum", new Callable<Boolean>() {
            public Boolean call() {
                return Host.forumServer.getRequests().toString().contains("GET /forum/dl/post/700002/notes-changes.txt");
            }
        });
    }

    @Test
    public void listedAppsOpenTheirTopicsAndKeepTheirDescriptionWithTheUpdateOffered() throws Exception {
        final MainActivity activity = AppListJobsTest.startWithApps();
        Host.click(activity, AppListJobsTest.page(activity, "Игры").getView(), "Racer");
        Host.waitFor("the page of Space Racer", new Callable<Boolean>() {
            public Boolean call() {
                return webData(find(activity.getSupportFragmentManager(), ForumDescriptionFragment.class).getView()).contains("Гонки в космосе.");
            }
        });
        // Back returns to the list so that the second app can be opened from the other tab.
        activity.onBackPressed();
        Host.frames(activity, 1000);

        Host.click(activity, AppListJobsTest.page(activity, "Приложения").getView(), "Notes");
        waitForFileInfo(activity);
        // The bottom menu must offer the update-files entry once the file info for Notes has
        // arrived.
        assertTrue(Host.texts(activity.findViewById(R.id.frame_bottom_menu)).contains(activity.getString(R.string.menu_update_files)));
        activity.onBackPressed();
        Host.frames(activity, 1000);
        // After returning, the list row shows the short description taken from the topic page.
        List<String> rows = Host.texts(AppListJobsTest.page(activity, "Приложения").getView());
        assertTrue(rows.toString(), rows.contains(NOTES_SHORT));
    }

    @Test
    public void debugScreenListsTheParseRules() throws Exception {
        MainActivity activity = openShared("com.example.notes");
        shadowOf(activity).clickMenuItem(R.id.menu_debug);
        Host.frames(activity, 1000);
        HtmlDebugFragment debug = find(activity.getSupportFragmentManager(), HtmlDebugFragment.class);
        assertNotNull(debug);
        List<String> texts = Host.texts(debug.getView());
        assertTrue(texts.toString(), texts.contains("app_ver") && texts.contains("app_parse_rules"));
    }

    @Test
    public void fullDigestIsReadFromTheNewestPostOfTheForumTopic() throws Exception {
        MainActivity activity = Host.start();
        waitForRules();
        logIn("tester", "secret");
        // This preference is set before the digest opens so that the digest screen loads under
        // that setting.
        PrefHelper.getInstance(activity).put("digest_warning_big_size", Boolean.TRUE);
        Host.clickInDrawer(activity, activity.getString(R.string.digest));
        Host.frames(activity, 3000);
        List<String> texts = Host.texts(Host.content(activity).getView());
        assertTrue(texts.toString(), texts.contains("Дайджест за 26.02.2024 - 03.03.2024") && texts.contains("Обновлённые программы")
                && texts.contains("Notes Pro") && texts.contains("Photo Editor"));
        // A single getAppInfo request carries both topic numbers joined by '|', one for each app
        // that the digest lists.
        assertTrue(Host.appServer.getRequests("getAppInfo.php").toString().contains("app_url=1001|1002"));
    }

    @Test
    public void catalogFindsAnAppByItsTopicNumberAndShowsIt() throws Exception {
        MainActivity activity = Host.start();
        waitForRules();
        Host.clickInDrawer(activity, activity.getString(R.string.drawer_catalog));
        Host.click(activity, Host.content(activity).getView(), "Инструменты");
        shadowOf(activity).clickMenuItem(R.id.menu_new_app);
        Host.frames(activity, 500);
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        EditText url = (EditText) dialog.findViewById(R.id.url);
        url.setText("1001");
        // The real sleep gives any delayed lookup time to run, so that the following negative
        // check does not pass only because it ran too early.
        Thread.sleep(1500);
        Host.frames(activity, 500);
        // A four-digit number must not ask the forum for the topic; the five-digit 20001 then
        // loads a preview into the dialog.
        assertFalse("four digits load nothing", Host.forumServer.getRequests().toString().contains("showtopic=1001"));
        url.setText("20001");
        View preview = dialog.getWindow().getDecorView();
        Host.waitFor("preview", () -> Host.texts(preview).contains("Погода рядом"));
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        Host.frames(activity, 2000);
        List<AppServer.Request> sent = Host.appServer.getRequests("setAppInfo.php");
        // The newest setAppInfo request, not the first, must belong to the added topic, because
        // earlier steps may have sent others.
        assertTrue(sent.toString(), sent.get(sent.size() - 1).get("app_info").startsWith("20001#"));
        // The catalog asks for the server's topic from its first page and lists it.
        List<AppServer.Request> asked = Host.appServer.getRequests("getAppInfo.php");
        assertEquals("20001", asked.get(asked.size() - 1).get("app_url"));
        // The catalog reloads from page 0, asking for the new topic, and its list then shows the
        // app.
        assertEquals("0", asked.get(asked.size() - 1).get("page"));
        List<String> rows = Host.texts(Host.content(activity).getView());
        assertTrue(rows.toString(), rows.contains("Погода рядом"));
    }

    // helpers

    public static void waitForRules() {
        // The rules count as arrived once login_url starts with the forum server's base URL. The
        // loop allows at most 100 idles of 50 each and returns quietly on timeout, so a late
        // failure shows up in the next assertion.
        PrefHelper prefs = PrefHelper.getInstance(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 100 && !prefs.getParseRule("login_url").startsWith(Host.forumServer.getBaseUrl()); i++) {
            Host.idle(50);
        }
    }

    /** The app started as the launcher does, then a Play link shared to it once the forum rules have come. */
    static MainActivity openShared(String packageName) throws Exception {
        // The launcher start comes first so that the rules are fetched; its activity is dropped
        // and a second MainActivity is built from the share intent.
        Host.start();
        waitForRules();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, share(packageName)).setup().get();
        Host.frames(activity, 3000);
        return activity;
    }

    /**
     * The share again, with the full version and the forum cache on as the server's and the
     * user's settings would have them once the app server's answer to the shared package has come.
     */
    static MainActivity shareBehindTheGate(String packageName) throws Exception {
        PrefHelper prefs = PrefHelper.getInstance(RuntimeEnvironment.getApplication());
        // The full version is set before create. The loop then waits up to 500 sleeps of 10 ms for
        // something during create to clear the flag, and gives up after about 5 s if it stays set.
        prefs.setFullVersion(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, share(packageName)).create();
        for (int i = 0; i < 500 && prefs.isFullVersion(); i++) {
            Thread.sleep(10);
        }
        // The flag is set again after the clearing so that start and resume run with the full
        // version on, as the cache test needs.
        prefs.setFullVersion(true);
        MainActivity activity = controller.start().postCreate(null).resume().visible().get();
        Host.frames(activity, 3000);
        return activity;
    }

    /** Waits until the page's last answer from the app server, the file info, has come. */
    static void waitForFileInfo(MainActivity activity) {
        ForumDescriptionFragment page = find(activity.getSupportFragmentManager(), ForumDescriptionFragment.class);
        // Download 70004 counts as ready only when it exists and has a non-empty app name. The
        // loop allows 200 idles of 50 and then one more frames pass lets the views catch up.
        for (int i = 0; i < 200 && (page.findDownloadById(70004) == null || page.findDownloadById(70004).getAppName() == null
                || page.findDownloadById(70004).getAppName().isEmpty()); i++) {
            Host.idle(50);
        }
        Host.frames(activity, 300);
    }

    static Intent share(String packageName) {
        // A plain-text share of the store's details URL, with the package as its id parameter, as
        // a browser would send it.
        return new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + packageName);
    }

    /** Logs in through the app's own forum client, reading the captcha as a person would. */
    public static void logIn(String name, String password) {
        final HttpHelper client = HttpHelper.getInstance(RuntimeEnvironment.getApplication());
        // The callback fills url, time, sig and cookie at indices 0 to 3; only index 0 is polled,
        // because all four are set in one call.
        final String[] captcha = new String[4];
        client.fetchCaptcha(new HttpHelper.CaptchaCallback() {
            @Override
            public void onCaptcha(String url, String time, String sig, String cookie) {
                captcha[0] = url;
                captcha[1] = time;
                captcha[2] = sig;
                captcha[3] = cookie;
            }
        });
        for (int i = 0; i < 100 && captcha[0] == null; i++) {
            Host.idle(50);
        }
        final boolean[] done = {false};
        // The forum server reads the answer for the captcha URL, standing in for a person typing
        // it.
        client.loginAsync(name, password, false, Host.forumServer.readCaptcha(captcha[0]), captcha[1], captcha[2], captcha[3],
                new HttpHelper.LoginCallback() {
                    @Override
                    public void onLoginResult(boolean success) {
                        // Done is set on any result, failed or not; onLoginError leaves it false,
                        // so the loop below then runs its full 100 idles.
                        done[0] = true;
                    }

                    @Override
                    public void onLoginError(String result) {
                    }
                });
        for (int i = 0; i < 100 && !done[0]; i++) {
            Host.idle(50);
        }
    }

    static String webData(View root) {
        WebView web = (WebView) root.findViewById(R.id.webview);
        // Only content loaded by loadDataWithBaseURL is seen; a view that never received such a
        // load yields an empty string instead of null.
        return shadowOf(web).getLastLoadDataWithBaseURL() != null ? shadowOf(web).getLastLoadDataWithBaseURL().data : "";
    }

    /** Taps the link of the page's web view, as a person would. */
    static void tap(View root, String url) {
        WebView web = (WebView) root.findViewById(R.id.webview);
        // The href must appear with double quotes exactly as given, so a link written another way
        // fails here with the whole HTML as the message.
        assertTrue(webData(root), webData(root).contains("href=\"" + url + "\""));
        // The client is called directly with the URL, and its return value is ignored; the app's
        // handling of the link is what the test then observes.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    static String readAsset(String name) throws Exception {
        java.io.InputStream in = RuntimeEnvironment.getApplication().getAssets().open(name);
        // The \A delimiter makes the whole stream one token; an empty asset makes next throw
        // instead of returning an empty string.
        return new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next();
    }

    static int themeColor(MainActivity activity, int attr) {
        android.util.TypedValue value = new android.util.TypedValue();
        activity.getTheme().resolveAttribute(attr, value, true);
        // With references resolved, data holds the color as an int, which compares directly with
        // getCurrentTextColor.
        return value.data;
    }

    static View row(ListView list, String fileName) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh from the adapter with no recycled view, so rows that are off
            // the screen are found too.
            View view = list.getAdapter().getView(i, null, list);
            if (fileName.equals(((TextView) view.findViewById(R.id.filename)).getText().toString())) {
                return view;
            }
        }
        // On a miss, the texts of every row go into the error so that the list's real contents are
        // visible.
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            all.append(Host.texts(list.getAdapter().getView(i, null, list))).append(' ');
        }
        throw new AssertionError("no row " + fileName + " in " + all);
    }

    static <T extends Fragment> T find(FragmentManager manager, Class<T> type) {
        // Returns null for a missing manager or fragment list; callers then dereference the
        // result, so a missing fragment surfaces as a NullPointerException.
        if (manager == null || manager.getFragments() == null) {
            return null;
        }
        // Depth-first and pre-order: each fragment is tested, then its child fragments, before its
        // next sibling. Null entries in the list are skipped for descent.
        for (Fragment fragment : manager.getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
            T child = fragment != null ? find(fragment.getChildFragmentManager(), type) : null;
            if (child != null) {
                return child;
            }
        }
        return null;
    }
}
