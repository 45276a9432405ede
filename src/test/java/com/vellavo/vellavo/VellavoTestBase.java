package com.vellavo.vellavo;

import android.content.Context;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared setup for the job tests: stand-ins up, an empty database, and cache-file helpers. */
@RunWith(RobolectricTestRunner.class)
public abstract class VellavoTestBase {
    static final String MY_NUMBER = "+919876543210";

    Context context;

    @Before
    public void setUpHost() throws Exception {
        context = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
        FirebaseDatabase.resetForTests();
        FirebaseApp.initializeApp(context);
        try {
            standin.FcmServer.start(18765);
            standin.TranslateServer.start(18766);
        } catch (java.net.BindException servedAlready) {
            // A test class in another Robolectric sandbox of this JVM started them.
        }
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
            File dir = new File(context.getCacheDir(), folder);
            dir.mkdirs();
            Files.write(new File(dir, file).toPath(), value.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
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

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; background threads (AsyncTask, HTTP) go on meanwhile. */
    void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(25);
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }
}
