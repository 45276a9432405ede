/*
 * These tests cover sign-up: entering a number on SMSActivity, confirming the SMS code in the
 * dialog that opens after a delay, registering a full name on DetailsActivity, and restoring the
 * zipped chat backup into the cache on first open. The code is read back from the latest log entry
 * tagged PhoneAuthSMS and typed into the dialog. The results are checked in the cache files, the
 * database profile node and the next started activity. The backup zip sits in shared storage, so
 * an @After step deletes it to keep it from leaking into other tests.
 */
package com.vellavo.vellavo;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.storage.FirebaseStorage;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-up by SMS code, the profile name, and the chats restored on first open. */
public class SignUpTest extends VellavoTestBase {
    static final String NODE = "Database/Number/+91/9/98765/" + MY_NUMBER;
    /**
     * Drops the plus sign from MY_NUMBER, giving "Chats/bCompressed919876543210.zip", the same
     * object SettingsTest uploads.
     */
    static final String BACKUP = "Chats/bCompressed" + MY_NUMBER.substring(1) + ".zip";

    /** The stand-in storage lives on between tests: no backup is left for other classes to restore. */
    @After
    public void dropBackup() {
        FirebaseStorage.getInstance().getReference().child(BACKUP).delete();
        // The delete is asynchronous; idling lets it run before the next test starts.
        idle();
    }

    @Test
    public void theSmsCodeSignsUpStoresTheNumberAndOpensDetails() {
        // SIM country "in" is what makes the country field come prefilled with "91".
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("in");
        SMSActivity sms = Robolectric.buildActivity(SMSActivity.class).setup().get();
        assertEquals("91", ((EditText) sms.findViewById(R.id.numbertext1)).getText().toString());
        ((EditText) sms.findViewById(R.id.numbertext2)).setText("9876543210");

        // Without the storage permissions VERIFY only asks for them.
        sms.findViewById(R.id.otpbutton).performClick();
        // Only the first of the requested permissions is checked, and it must be
        // READ_EXTERNAL_STORAGE.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                shadowOf(sms).getLastRequestedPermission().requestedPermissions[0]);
        // Ten seconds is past the 9 s delay verify waits for, so no OTP dialog ever opened without
        // the permissions.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        AlertDialog dialog = verify(sms);
        enterCode(dialog, lastSmsCode());

        assertEquals("VerificationTrue", read("Verification", "VerificationCheck"));
        assertEquals("91", read("MyNumber", "CountryCode"));
        assertEquals(MY_NUMBER, read("MyNumber", "Number"));
        assertEquals("VellavoID", read("ID", "VellavoID"));
        assertEquals("Translation OFF", read("Language", "GeneralLanguage"));
        assertEquals("off", read("Ghost", "GeneralGhost"));
        assertEquals("Enable", read("Backup", "backupp"));
        assertEquals("Personal", read("Mode", "Mode"));
        // The profile comes back as a map. IUpdate is a Long 0 because the database hands numbers
        // back as Long, while ImageCount is the string "0".
        Map<?, ?> profile = (Map<?, ?>) db(NODE);
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), profile.get("NotificationID"));
        assertEquals("Translation OFF", profile.get("Language"));
        assertEquals(0L, profile.get("IUpdate"));
        assertEquals("0", profile.get("ImageCount"));
        assertEquals(DetailsActivity.class.getName(), shadowOf(sms).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aWrongCodeIsRefusedAndAnEmptyOneDoesNothing() {
        SMSActivity sms = Robolectric.buildActivity(SMSActivity.class).setup().get();
        ((EditText) sms.findViewById(R.id.numbertext1)).setText("91");
        ((EditText) sms.findViewById(R.id.numbertext2)).setText("9876543210");
        AlertDialog dialog = verify(sms);
        ShadowToast.reset();
        // The refused code is whichever of two fixed codes differs from the one actually sent.
        enterCode(dialog, lastSmsCode().equals("000000") ? "111111" : "000000");
        assertTrue(ShadowToast.showedToast("Invalid Code."));
        assertFalse(ShadowToast.showedToast("Sign in Successful."));
        // The status line shows the sign-in-failed string on top of the toast.
        assertEquals(sms.getString(R.string.status_sign_in_failed), ((TextView) sms.findViewById(R.id.detail)).getText().toString());

        ShadowToast.reset();
        // An empty code must neither show a toast nor change anything.
        enterCode(verify(sms), "");
        assertFalse(ShadowToast.showedToast("Invalid Code."));

        // Neither attempt may start an activity, write the verification file, create the profile
        // node or close the screen.
        assertNull(shadowOf(sms).getNextStartedActivity());
        assertNull(read("Verification", "VerificationCheck"));
        assertNull(db(NODE));
        assertFalse(sms.isFinishing());
    }

    @Test
    public void aFullNameRegistersAndOpensTheChatList() {
        signedUp();
        // signedUp also writes a name; deleting it leaves the state just after verification,
        // before a name is registered.
        new File(new File(context.getCacheDir(), "UserName"), "Name").delete();
        DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class).setup().get();
        ((EditText) details.findViewById(R.id.nameee)).setText("Asha Rao");
        details.findViewById(R.id.registerrr).performClick();
        idle();

        assertEquals("Asha Rao", read("UserName", "Name"));
        assertEquals("Asha Rao", db(NODE + "/Name"));
        assertEquals(MainActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aNameWithoutASpaceTurnsTheHintRedAndStays() {
        signedUp();
        new File(new File(context.getCacheDir(), "UserName"), "Name").delete();
        DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class).setup().get();
        EditText name = details.findViewById(R.id.nameee);
        name.setText("Asha");
        details.findViewById(R.id.registerrr).performClick();
        idle();

        // A name with no space is refused: only the hint turns red, and nothing is stored or
        // started.
        assertEquals(Color.RED, name.getCurrentHintTextColor());
        assertNull(read("UserName", "Name"));
        assertNull(db(NODE));
        assertNull(shadowOf(details).getNextStartedActivity());
    }

    @Test
    public void theDetailsScreenOpensWithoutAStoredNumber() {
        // The screen must open and focus the name field both with no number file and with an empty
        // one.
        assertTrue(Robolectric.buildActivity(DetailsActivity.class).setup().get().findViewById(R.id.nameee).hasFocus());
        write("MyNumber", "Number", "");
        assertTrue(Robolectric.buildActivity(DetailsActivity.class).setup().get().findViewById(R.id.nameee).hasFocus());
    }

    @Test
    public void theBackupIsRestoredIntoTheCache() throws Exception {
        signedUp();
        // Arguments alternate between entry name and content; folder entries end in a slash and
        // have empty content.
        backup("cache/", "", "cache/Chats/", "", "cache/Chats/919812345678", "hello there", "cache/Time/", "",
                "cache/Time/919812345678", "10:42");
        // Creating DetailsActivity alone starts the download and unzip, and idle lets it finish.
        Robolectric.buildActivity(DetailsActivity.class).setup();
        idle();

        assertEquals("hello there", read("Chats", "919812345678"));
        assertEquals("10:42", read("Time", "919812345678"));
    }

    @Test
    public void anEntryClimbingOutOfTheCacheIsRefused() throws Exception {
        signedUp();
        File outside = new File(context.getCacheDir().getParentFile(), "evil");
        outside.delete();
        // "cache/../evil" resolves to the file outside, next to the cache directory; the valid
        // entry beside it must still be restored.
        backup("cache/", "", "cache/Chats/", "", "cache/Chats/919812345678", "hi", "cache/../evil", "planted");
        Robolectric.buildActivity(DetailsActivity.class).setup();
        idle();

        assertEquals("hi", read("Chats", "919812345678"));
        assertFalse(outside.exists());
    }

    /** Presses VERIFY with the storage permissions granted; the OTP dialog opens 9 s later. */
    private AlertDialog verify(SMSActivity sms) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The latest dialog is remembered so that a new one can be told apart from it.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        sms.findViewById(R.id.otpbutton).performClick();
        // At 8 s the dialog must not have opened yet, and at 9 s it must be showing, which pins
        // its delay to that window.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(before, dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private void enterCode(AlertDialog dialog, String code) {
        ((EditText) shadowOf(dialog).getView()).setText(code);
        // The positive button submits the typed code, and idle lets the main-thread result
        // handling run.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The code at the end of the stand-in's latest "SMS". */
    private static String lastSmsCode() {
        // This throws if nothing was logged under the tag; the code is taken to be the last six
        // characters of the newest message.
        List<ShadowLog.LogItem> sms = ShadowLog.getLogsForTag("PhoneAuthSMS");
        String text = sms.get(sms.size() - 1).msg;
        return text.substring(text.length() - 6);
    }

    /** Puts a zip of the given entry names and contents where DetailsActivity downloads the backup. */
    private void backup(String... entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Steps through the arguments two at a time, so an odd count throws
            // ArrayIndexOutOfBoundsException on the missing content.
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes("UTF-8"));
                zip.closeEntry();
            }
        }
        // The zip is stored under BACKUP, the name DetailsActivity downloads.
        FirebaseStorage.getInstance().getReference().child(BACKUP).putBytes(bytes.toByteArray(), null);
        idle();
    }
}
