/*
 * The base class sets up each test: it starts the Robolectric environment, empties the Firebase
 * database, gives media playback default info and starts the local FCM and translation HTTP
 * servers on fixed ports. Helpers read and write cache files laid out as cacheDir/folder/file,
 * read a database value at once by running the main looper, and list the entries of a stored zip.
 * Tests can route one port through a loopback proxy with their own handler; the proxies chain
 * through ProxySelector and are undone after every test.
 */
package com.vellavo.vellavo;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared setup for the tests: stand-ins up, an empty database, and cache-file helpers. */
@RunWith(RobolectricTestRunner.class)
public abstract class VellavoTestBase {
    /**
     * The other paths and names in these tests are built from this number, so changing it means
     * changing those too.
     */
    static final String MY_NUMBER = "+919876543210";

    Context context;

    /** A content provider for a test to register: empty answers, but what the test overrides. */
    public abstract static class TestProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUpHost() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Every data source gets a default MediaInfo, so code that plays a sound can prepare a
        // player without setup for each file.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
        // The database state is reset before the app is initialised, so each test starts with an
        // empty database.
        FirebaseDatabase.resetForTests();
        FirebaseApp.initializeApp(context);
        try {
            // The ports are fixed; a BindException means they are already served, and the test
            // goes on using those servers.
            standin.FcmServer.start(18765);
            standin.TranslateServer.start(18766);
        } catch (java.net.BindException servedAlready) {
            // A test class in another Robolectric sandbox of this JVM started them.
        }
    }

    /**
     * The default selector is captured when the class loads and restored after every test, which
     * undoes any chain of proxies.
     */
    static final ProxySelector DIRECT = ProxySelector.getDefault();
    final List<HttpServer> proxies = new ArrayList<>();

    /** Calls to a stand-in's port go through a loopback proxy for that port alone, which hands them to the handler. */
    void proxy(int port, HttpHandler handler) throws IOException {
        // Port 0 binds a free port on the loopback interface, and the proxy rule uses its actual
        // address.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", handler);
        server.start();
        proxies.add(server);
        // The previous selector is kept as the fallback, so several proxy calls stack and each one
        // takes only its own port.
        ProxySelector next = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // For example, after translationRefused a request to port 18766 goes to the 403
                // handler, while any other port falls through the chain to DIRECT.
                return uri.getPort() == port ? Collections.singletonList(new Proxy(Proxy.Type.HTTP, server.getAddress())) : next.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    /** Cloud Translation refusing every call, as when its quota is spent. */
    void translationRefused() throws IOException {
        proxy(18766, exchange -> {
            // A length of -1 sends the 403 with no body.
            exchange.sendResponseHeaders(403, -1);
            exchange.close();
        });
    }

    @After
    public void proxiesDown() {
        ProxySelector.setDefault(DIRECT);
        // A delay of 0 stops each server at once.
        for (HttpServer server : proxies) server.stop(0);
    }

    /** The cache files that a finished sign-up and registration leave. */
    void signedUp() {
        write("Verification", "VerificationCheck", "VerificationTrue");
        write("MyNumber", "CountryCode", "91");
        write("MyNumber", "Number", MY_NUMBER);
        write("ID", "VellavoID", "VellavoID");
        write("Language", "GeneralLanguage", "Translation OFF");
        write("Ghost", "GeneralGhost", "off");
        write("Backup", "backupp", "Enable");
        write("Mode", "Mode", "Personal");
        write("UserName", "Name", "Asha Rao");
    }

    void write(String folder, String file, String value) {
        try {
            // mkdirs creates the folder when missing, and Files.write replaces any existing
            // content.
            File dir = new File(context.getCacheDir(), folder);
            dir.mkdirs();
            Files.write(new File(dir, file).toPath(), value.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            // I/O failures become AssertionErrors, so the test fails with the cause attached.
            throw new AssertionError(e);
        }
    }

    /** The whole file, or null when it is missing. */
    String read(String folder, String file) {
        try {
            File f = new File(new File(context.getCacheDir(), folder), file);
            return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The value at a path of the stand-in database, read as the app reads it. */
    Object db(String path) {
        // A one-slot array holds the result because the listener cannot assign a local variable.
        Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // The value is delivered on the main looper, so idle runs the listener; if onCancelled
        // fires or nothing arrives, null is returned.
        idle();
        return value[0];
    }

    static StorageReference storage(String path) {
        return FirebaseStorage.getInstance().getReference().child(path);
    }

    /** The entry names of a zip in the stand-in storage. */
    static List<String> zipEntries(String path) throws Exception {
        List<String> names = new ArrayList<>();
        // The whole object is read into memory and unzipped there; getResult expects the download
        // task to be finished already.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(storage(path).getBytes(Long.MAX_VALUE).getResult()))) {
            // Folder entries are listed too, with their trailing slash.
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) names.add(e.getName());
        }
        return names;
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; background threads (AsyncTask, HTTP) go on meanwhile. */
    void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each of at most 200 rounds moves the looper clock 50 ms and sleeps 25 ms of real time,
        // about 5 s in all for background threads.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(25);
        }
        // The condition is checked once more after the loop, so the test fails if it never held.
        assertTrue("condition not reached", condition.getAsBoolean());
    }
}
