/*
 * Sets up each test as a fresh app process. freshProcess clears the singletons, and startServers
 * restarts the local servers and writes their URLs into the default preferences. start then binds
 * WorkService and runs MainActivity, and frames and idle advance the main looper between actions.
 * The static helpers search and click the view tree by text or type. Relay forwards HTTP to a
 * server port and can hold back the response body or drop Range headers. startServers must run
 * before the activity is built, because the preferences must already point at the servers.
 */
package ru.pelnetia.app4pda;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.pelnetia.app4pda.services.WorkService;
import ru.pelnetia.app4pda.stubs.AppServer;
import ru.pelnetia.app4pda.stubs.SocketServer;
import ru.pelnetia.app4pda.stubs.ForumServer;
import ru.pelnetia.app4pda.stubs.PlayServer;
import ru.pelnetia.app4pda.ui.MainActivity;

/**
 * The Android host of the tests: a fresh process, the server stand-ins on 127.0.0.1 with the
 * app's server settings pointed at them, and the launcher's start of MainActivity.
 */
public class Host {
    public static AppServer appServer;
    public static SocketServer socketServer;
    public static ForumServer forumServer;
    public static PlayServer playServer;
    /**
     * The controller of the last start, which recreate reuses, so start must run first.
     */
    private static ActivityController<MainActivity> started;

    /** As a new process: the app's singletons start empty. */
    public static void freshProcess() throws Exception {
        String[] singletons = {"backup.PrefHelper", "backup.PackageHelper", "backup.AppDatabase", "backup.HttpHelper",
                "backup.CacheDatabase", "backup.DownloadService", "backup.BackupManager", "backup.NotificationHelper",
                "icon.IconUploader", "icon.ImageFetcher", "auth.MarketClient", "util.SpanMovementMethod"};
        for (String name : singletons) {
            // Each listed class must declare a static field named instance, or Class.forName or
            // getDeclaredField throws and the test fails. Setting it to null makes the next
            // getInstance build a new object.
            Field field = Class.forName("ru.pelnetia.app4pda." + name).getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android 15; Robolectric)");
    }

    /** Starts the app server and forum stand-ins and points the app's server settings at them. */
    public static AppServer startServers() throws Exception {
        freshProcess();
        // Servers from an earlier test are stopped before new ones start, so their threads and
        // ports do not linger.
        if (appServer != null) {
            appServer.stop();
        }
        appServer = AppServer.start(new File("stubs/servers/data/appserver"));
        if (socketServer != null) {
            socketServer.stop();
        }
        socketServer = SocketServer.start();
        if (forumServer != null) {
            forumServer.stop();
        }
        forumServer = ForumServer.start(new File("stubs/servers/data/forum"));
        // Started in this order because the app server needs the forum's port and the play server
        // needs the forum's URL.
        appServer.setForumPort(forumServer.getPort());
        if (playServer != null) {
            playServer.stop();
        }
        playServer = PlayServer.start(new File("stubs/servers/data/play"));
        playServer.setForumUrl(forumServer.getBaseUrl());
        // commit writes synchronously, so every setting is in place before the caller starts the
        // activity.
        android.content.SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        // the forum's rules as an earlier run got them from the app server, so no request leaves this machine
        for (java.util.Map.Entry<String, String> rule : forumServer.getParseRules().entrySet()) {
            settings.putString("parse_rule_" + rule.getKey(), rule.getValue());
        }
        settings.putString("app_server_url", appServer.getBaseUrl())
                .putString("test_server_url", appServer.getBaseUrl())
                .putString("icon_server_url", appServer.getBaseUrl())
                .putString("websocket_url", socketServer.getUrl())
                .putString("google_play_api_url", playServer.getBaseUrl())
                .commit();
        return appServer;
    }

    /** The launcher's MAIN intent to MainActivity; the host hands WorkService's binder to the app's binding. */
    public static MainActivity start() throws Exception {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    public static MainActivity start(Intent intent) throws Exception {
        // setup moves the activity through create, start and resume, and frames then lets its
        // first loads and animations run for 3000 ms.
        started = launch(intent).setup();
        MainActivity activity = started.get();
        frames(activity, 3000);
        return activity;
    }

    /** Recreates the started activity, as a rotation does, and returns the new one. */
    public static MainActivity recreate() {
        MainActivity activity = started.recreate().get();
        frames(activity, 1000);
        return activity;
    }

    /** The servers started and WorkService bound; the activity of the intent is not created yet. */
    public static ActivityController<MainActivity> launch(Intent intent) throws Exception {
        startServers();
        Application app = RuntimeEnvironment.getApplication();
        WorkService service = Robolectric.buildService(WorkService.class).create().get();
        // Makes bindService for WorkService hand this binder to the app, so the app talks to this
        // instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WorkService.class), service.onBind(null));
        return Robolectric.buildActivity(MainActivity.class, intent);
    }

    /** Runs the main looper and draws the screen, so that animations such as the drawer's run. */
    public static void frames(MainActivity activity, long millis) {
        View screen = activity.getWindow().getDecorView();
        // A 480x800 bitmap gives draw a target; its pixels are not checked.
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        // Example: 3000 ms gives 60 rounds of 50 ms of looper time, each followed by a draw.
        for (long t = 0; t < millis; t += 50) {
            idle(50);
            screen.draw(canvas);
        }
    }

    /** Runs the main looper for that long, giving the app's worker threads time too. */
    public static void idle(long millis) {
        for (long t = 0; t < millis; t += 50) {
            // idleFor advances the looper clock by 50 ms and runs every task that comes due.
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            try {
                // A real 10 ms sleep lets the app's worker threads progress, since looper time
                // passes without wall time.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early without running the remaining time.
                return;
            }
        }
    }

    /** Runs the looper until the condition holds, 20 s at the most. */
    public static void waitFor(String what, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // At most 400 rounds of 50 ms, which is 20 s of looper time. The condition is checked once
        // more in the assertion, so a late success still passes and a failure names what.
        for (int i = 0; i < 400 && !condition.call(); i++) {
            idle(50);
        }
        org.junit.Assert.assertTrue(what, condition.call());
    }

    public static Fragment content(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame_content);
    }

    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A view that is not VISIBLE hides its whole subtree, and null yields an empty list.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        // Texts come in depth-first order, and empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    public static View find(View view, String text) {
        // Matches the whole text exactly and returns the first match in depth-first order, or
        // null.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first view of that type in the tree. */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Clicks the nearest clickable view around the text, as a person would. */
    public static void click(MainActivity activity, View root, String text) {
        View view = find(root, text);
        assertNotNull(text, view);
        // Climbs to the nearest clickable ancestor, such as a row that holds the label.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        frames(activity, 2000);
    }

    /** Opens the drawer and clicks the row that shows the text. */
    public static void clickInDrawer(MainActivity activity, String text) {
        activity.getDrawerLayout().openDrawer(GravityCompat.START);
        frames(activity, 1000);
        click(activity, activity.getSupportFragmentManager().findFragmentById(R.id.frame_menu).getView(), text);
    }

    /** Saves a picture of the view as it is on the screen under target/. */
    public static void picture(View view, String name) throws Exception {
        // Uses the view's laid-out size, so the view must already be measured and laid out.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File("target", name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Passes HTTP on to a stand-in's port and lets the body through only up to bodyLimit bytes. */
    public static class Relay {
        /**
         * Port 0 lets the system choose a free port, and the socket listens on loopback only, with
         * a backlog of 5.
         */
        public final ServerSocket socket = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        /**
         * Volatile, so a value the test thread sets is seen by relay threads that are already
         * running.
         */
        public volatile long bodyLimit = Long.MAX_VALUE;
        public volatile boolean stripRange;

        public Relay(final int port) throws IOException {
            // Each accepted client gets its own thread. accept throws once the socket is closed,
            // which ends the loop.
            Thread accept = new Thread(() -> {
                while (!socket.isClosed()) {
                    try {
                        final Socket client = socket.accept();
                        new Thread(() -> relay(client, port)).start();
                    } catch (IOException e) {
                        return;
                    }
                }
            });
            // Daemon, so the accept thread does not keep the JVM alive after the tests.
            accept.setDaemon(true);
            accept.start();
        }

        public String url(String path) {
            return "http://127.0.0.1:" + socket.getLocalPort() + path;
        }

        private static String head(InputStream in) throws IOException {
            StringBuilder head = new StringBuilder();
            // Reads one byte at a time up to the blank line that ends the headers, so no body byte
            // is consumed. End of stream before that throws.
            while (!head.toString().endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) {
                    throw new IOException("closed");
                }
                head.append((char) b);
            }
            return head.toString();
        }

        private void relay(Socket client, int port) {
            try (Socket server = new Socket("127.0.0.1", port); Socket app = client) {
                String request = head(app.getInputStream());
                // With stripRange set, every Range header line is removed, matched
                // case-insensitively at any line start, so the server sends the whole body.
                server.getOutputStream().write((stripRange ? request.replaceAll("(?im)^Range:.*\r\n", "") : request).getBytes("ISO-8859-1"));
                Matcher posted = Pattern.compile("(?i)content-length: *(\\d+)").matcher(request);
                // Copies exactly Content-Length bytes of the request body, or none when the header
                // is absent.
                for (long n = posted.find() ? Long.parseLong(posted.group(1)) : 0; n > 0; n--) {
                    server.getOutputStream().write(app.getInputStream().read());
                }
                InputStream in = server.getInputStream();
                String response = head(in);
                Matcher length = Pattern.compile("(?i)content-length: *(\\d+)").matcher(response);
                // A response without Content-Length is relayed without a body.
                long size = length.find() ? Long.parseLong(length.group(1)) : 0;
                OutputStream out = app.getOutputStream();
                // Adds Connection: close before the blank line, which head makes the only one, so
                // the app does not reuse a connection the relay closes.
                out.write(response.replace("\r\n\r\n", "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
                for (long sent = 0; sent < size; sent++) {
                    // Example: with bodyLimit 1000, bytes 0 to 999 pass, then the loop polls every
                    // 10 ms until the limit is raised.
                    while (sent >= bodyLimit) {
                        Thread.sleep(10);
                    }
                    // Flushing each byte lets the app see partial progress while the rest is held
                    // back.
                    out.write(in.read());
                    out.flush();
                }
            } catch (Exception e) {
                // the app went away
            }
        }
    }
}
