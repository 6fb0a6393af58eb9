/*
 * Drives the app's update pushes from the local servers and checks the results in the database,
 * the notifications and WorkService. startWithNotesLinked installs the notes package and waits
 * until the server links it to topic 1001. newProcess stops the services, restarts the servers
 * with cleared singletons and binds a new WorkService. The socket tests send a message followed by
 * a ping and take the echo as the sign it was handled. The GCM tests broadcast an intent and start
 * the service it requests by hand.
 */
package ru.pelnetia.app4pda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ru.pelnetia.app4pda.Host.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ru.pelnetia.app4pda.backup.AppDatabase;
import ru.pelnetia.app4pda.services.WorkService;
import ru.pelnetia.app4pda.stubs.AppServer;

/**
 * The update pushes: the websocket's update_app and ping messages to UpdateSocketListener, and the
 * GCM message and registration intents to GCMIntentService, each from the stand-in that sends them.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdatePushJobsTest {

    /**
     * Package name of the installed app that the pushes refer to.
     */
    private static final String NOTES = "com.example.notes";

    private static app4pda app() {
        return (app4pda) RuntimeEnvironment.getApplication();
    }

    /**
     * The notification posted under that id, or null if none was posted.
     */
    private static Notification notification(int id) {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /**
     * Example: update("1001", "2.2") sends "ver":"'2.2'" with inner single quotes, and the tests
     * expect getLatestVersion to return 2.2 without them.
     */
    private static String update(String topicId, String version) {
        return "{\"action\":\"update_app\",\"data\":{\"app_id\":\"" + topicId + "\",\"ver\":\"'" + version
                + "'\",\"forum_upd\":\"1790000000000\",\"post_upd\":\"1790000100000\"}}";
    }

    /** Notes Pro 2.0 is installed; the app starts, and the server links it to its topic 1001 (forum version 2.1). */
    private static void startWithNotesLinked() throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = NOTES;
        info.versionName = "2.0";
        info.versionCode = 200;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = NOTES;
        info.applicationInfo.nonLocalizedLabel = "Notes Pro";
        info.applicationInfo.sourceDir = "/data/app/" + NOTES + "/base.apk";
        // Makes the package manager report the package, so the app finds it when it starts.
        shadowOf(app().getPackageManager()).installPackage(info);
        Host.start();
        // Waits for the database to map topic 1001 to the installed app.
        waitFor("linked", () -> AppDatabase.getInstance(app()).getInstalledAppsByUpdate("topic_id").containsKey("1001"));
    }

    /** The process ends and a new one starts whose WorkService reads its list from the database. */
    private static void newProcess() throws Exception {
        app().stopServices();
        // Waits for the old socket to close before the servers are restarted.
        waitFor("socket closed", () -> Host.socketServer.getOpen() == 0);
        // Also runs freshProcess, so the app's singletons start over and read their state from the
        // database again.
        Host.startServers();
        WorkService service = Robolectric.buildService(WorkService.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), WorkService.class), service.onBind(null));
    }

    /** The websocket server's message, then a ping: its echo tells that the message was handled. */
    private static void push(String message) throws Exception {
        // Counts answers before sending, so only a new answer ends the wait.
        int answers = Host.socketServer.getAnswers().size();
        Host.socketServer.send(message);
        // The ping goes after the message, so its echo is taken as the sign that the earlier
        // message was processed.
        Host.socketServer.send("{\"action\":\"ping\"}");
        waitFor("echo", () -> Host.socketServer.getAnswers().size() > answers);
    }

    /** As the GCM host: the broadcast to the app's GCM receiver, and the service it starts. */
    private static void gcm(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Clears earlier starts, so the next started service is the one this broadcast asks for.
        shadowOf(app).clearStartedServices();
        // The category is the app's package name, which the broadcast needs to reach the app's
        // receiver.
        app.sendBroadcast(intent.addCategory(app.getPackageName()));
        Host.idle(50);
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull("GCMIntentService started", started);
        assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
        // Runs the started intent through the service with start id 1.
        Robolectric.buildService(GCMIntentService.class, started).create().startCommand(0, 1);
    }

    private static Intent gcmMessage(String from) {
        return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", from).putExtra("collapse_key", "do_not_collapse");
    }

    @Test
    public void socketUpdateOfAnInstalledLinkedAppIsStoredNotifiedAndMarked() throws Exception {
        startWithNotesLinked();
        newProcess();
        // Starts the services in the new process, which open the websocket.
        app().initServices();
        waitFor("socket open", () -> Host.socketServer.getOpen() == 1 && app().getWorkService() != null);

        push(update("1001", "2.2"));
        assertEquals("2.2", AppDatabase.getInstance(app()).getLatestVersion(1001));
        // The title counts one update and the text names the app and the new version.
        Notification notification = notification(21590);
        assertNotNull("available updates notification", notification);
        assertEquals(app().getString(R.string.available_updates_args, "1"), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Notes Pro [2.2]", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // WorkService gets the new version on its own, so the check polls.
        waitFor("marked by WorkService", () -> "2.2".equals(app().getWorkService().findPage(NOTES).getVersion()));
    }

    @Test
    public void socketUpdateOfAnAppNotInstalledOrHiddenChangesNothing() throws Exception {
        startWithNotesLinked();
        AppDatabase db = AppDatabase.getInstance(app());
        // Topic 1003 is linked to no installed app, so nothing is stored.
        push(update("1003", "1.5"));
        assertNull(db.getLatestVersion(1003));

        // Sets flag 16, which the wait below reads back as the app no longer being listed.
        app().getWorkService().setAppFlag(NOTES, true, 16);
        waitFor("hidden", () -> !db.getInstalledAppsByUpdate("topic_id").get("1001").isListed());
        push(update("1001", "2.2"));
        assertNull(db.getLatestVersion(1001));

        app().getWorkService().setAppFlag(NOTES, false, 16);
        // Clears the flag again and raises the hidden update count to 1, a third case that should
        // also store nothing.
        app().getWorkService().changeHiddenUpdates(NOTES, 1);
        waitFor("updates hidden", () -> db.getInstalledAppsByUpdate("topic_id").get("1001").getHiddenUpdates() == 1);
        push(update("1001", "2.2"));
        assertNull(db.getLatestVersion(1001));
        // None of the three pushes posted an update notification.
        assertNull(notification(21590));
    }

    @Test
    public void socketPingIsAnsweredWithAnEchoAndALostSocketIsOpenedAgain() throws Exception {
        Host.start();
        waitFor("socket open", () -> Host.socketServer.getOpen() == 1);
        Host.socketServer.send("{\"action\":\"ping\"}");
        waitFor("echo", () -> Host.socketServer.getAnswers().contains("{\"action\":\"echo\"}"));

        Host.socketServer.drop();
        // A second connection with one open shows the app reconnected after the drop.
        waitFor("reconnected", () -> Host.socketServer.getConnections() == 2 && Host.socketServer.getOpen() == 1);
    }

    @Test
    public void gcmUpdateStartsWorkServiceWhichMarksTheApp() throws Exception {
        startWithNotesLinked();
        newProcess();
        gcm(gcmMessage("YOUR_GCM_SENDER_ID").putExtra("app_id", "1001").putExtra("ver", "2.2")
                .putExtra("forum_upd", "1790000000000").putExtra("post_upd", "1790000100000"));
        waitFor("marked by WorkService", () -> app().getWorkService() != null
                && "2.2".equals(app().getWorkService().findPage(NOTES).getVersion()));
        assertEquals("2.2", AppDatabase.getInstance(app()).getLatestVersion(1001));
        assertEquals("Notes Pro [2.2]", notification(21590).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void gcmMessageShowsAToastAndNotifyANotificationFromTheSenderOnly() throws Exception {
        Host.startServers();
        // The first message's sender does not match, so the toast count of 1 shows it was ignored.
        gcm(gcmMessage("123456").putExtra("message", "Чужое").putExtra("notify", "Чужое"));
        gcm(gcmMessage("YOUR_GCM_SENDER_ID").putExtra("message", "Сервер обновлён").putExtra("notify", "Новый каталог"));
        waitFor("toast", () -> "Сервер обновлён".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, ShadowToast.shownToastCount());
        waitFor("notified", () -> notification(21844) != null);
        Notification notification = notification(21844);
        assertEquals(app().getString(R.string.notify_from_server), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Новый каталог", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void gcmRegistrationIsSentToTheAppServer() throws Exception {
        AppServer server = Host.startServers();
        // A registration intent carries the new registration id instead of a message.
        gcm(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "APA91-reg-1"));
        waitFor("registered on server", () -> app().getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE)
                .getBoolean("onServer", false));
        List<AppServer.Request> requests = server.getRequests("registerGCM.php");
        // Exactly one request shows the id was sent once, with reg_id holding the value.
        assertEquals(1, requests.size());
        assertEquals("APA91-reg-1", requests.get(0).get("reg_id"));
    }
}
