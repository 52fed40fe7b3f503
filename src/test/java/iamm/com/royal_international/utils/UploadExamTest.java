/*
 * Drives the UploadExam intent service under Robolectric against a local ApiServer on a free port.
 * setUp registers a provider that reports PDF type, writes a temporary exam file, starts the
 * server and points the static ApiConnector.BASE_URL at it. Each test queues an upload with
 * startUpload and runs the started intent's handler directly. It then reads the notification
 * posted under id 9898 and checks which files the server stored.
 */
package iamm.com.royal_international.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import api.ApiServer;
import com.sun.net.httpserver.HttpServer;
import iamm.com.royal_international.url.ApiConnector;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UploadExamTest {

    // Answers the type of a picked document, as the phone's document provider would.
    public static class DocumentProvider extends ContentProvider {
        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return "application/pdf"; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final byte[] exam = "%PDF exam".getBytes();
    private File folder;
    private File file;
    private HttpServer server;
    private String serverUrl;

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(DocumentProvider.class, "documents");
        folder = Files.createTempDirectory("uploads").toFile();
        file = File.createTempFile("exam", ".pdf");
        Files.write(file.toPath(), exam);
        // Port 0 lets the system pick a free port, which the next line reads back to build the
        // URL.
        server = ApiServer.start(0, folder.toPath());
        // BASE_URL is static and shared, so every test resets it here; serverUrl is kept so a test
        // can restore it after pointing elsewhere.
        ApiConnector.BASE_URL = serverUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void login() {
        // Writes the same file and keys that InfoPreference reads, so uploads carry token t0k and
        // profile 7; mode 0 is MODE_PRIVATE, and commit writes before returning.
        app.getSharedPreferences("InfoPreference", 0).edit().putString("token", "t0k").putString("profile_id", "7").commit();
    }

    private Notification upload() throws Exception {
        UploadExam.startUpload(app, "content://documents/1", file.getPath(), "Term 1");
        // Under Robolectric startUpload only records the service intent; run then executes it.
        return run(shadowOf(app).getNextStartedService());
    }

    // The upload has ended by the time the service's handler returns.
    private Notification run(Intent intent) {
        Robolectric.buildIntentService(UploadExam.class).create().get().onHandleIntent(intent);
        // 9898 is the id the tests expect UploadExam to post its result under.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(9898);
    }

    private static String text(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TEXT);
    }

    private void assertReceived() throws Exception {
        // The server saves each multipart part in a file named after the part, giving
        // "description" and "exam".
        assertEquals("Term 1", new String(Files.readAllBytes(new File(folder, "description").toPath())));
        assertArrayEquals(exam, Files.readAllBytes(new File(folder, "exam").toPath()));
    }

    @Test
    public void uploadsExamAndDescription() throws Exception {
        login();
        assertEquals("Upload Successful", text(upload()));
        assertReceived();
    }

    @Test
    public void ignoresIntentWithoutUploadAction() {
        Robolectric.buildIntentService(UploadExam.class).create().get().onHandleIntent(new Intent(app, UploadExam.class));
        // An intent lacking the upload action must post no notification at all.
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void failedUploadIsSentAgainFromItsAction() throws Exception {
        login();
        // Nothing listens on port 1, so the connection fails and the failure notification is
        // posted.
        ApiConnector.BASE_URL = "http://127.0.0.1:1/";
        Notification failed = upload();
        assertEquals("Upload Failed", text(failed));
        assertEquals(1, failed.actions.length);
        assertEquals("Upload Again", failed.actions[0].title);

        ApiConnector.BASE_URL = serverUrl;
        // Sending the action's PendingIntent starts the service again, which Robolectric records
        // for getNextStartedService.
        failed.actions[0].actionIntent.send();
        assertEquals("Upload Successful", text(run(shadowOf(app).getNextStartedService())));
        assertReceived();
    }

    @Test
    public void refusedUploadFails() throws Exception {
        // Without login the token is empty, and the server answers 401 to a blank Authorization
        // header.
        assertEquals("Upload Failed", text(upload()));
    }
}
