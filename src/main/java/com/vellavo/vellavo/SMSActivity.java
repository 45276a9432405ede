/*
 * Signs a user in by phone number through Firebase phone authentication, then stores that number's
 * local settings and database records before moving on to DetailsActivity. The country code field
 * is filled from the SIM country through a code list, and the user types the national number.
 * Tapping the button either asks for storage permissions or starts verification. Nine seconds
 * later, a dialog offers manual code entry if verification is still pending. The callbacks either
 * keep the verification id for that manual code or sign in directly when the code is confirmed
 * automatically. Successful sign-in writes one-value cache files, default records under a path
 * split from the number, and the messaging token. The in-progress flag is kept across recreation
 * so that onStart can restart verification.
 */
package com.vellavo.vellavo;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.concurrent.TimeUnit;

/**
 * The activity is its own click listener, and onClick reacts only to the OTP button's id.
 */
public class SMSActivity extends AppCompatActivity implements
        View.OnClickListener {

    private static final String TAG = "SMSActivity";
    /**
     * Bundle key that onSaveInstanceState writes mVerificationInProgress under and
     * onRestoreInstanceState reads it back from.
     */
    private static final String KEY_VERIFY_IN_PROGRESS = "key_verify_in_progress";

    /**
     * UI states passed to updateUI, each selecting one branch of its switch; only their
     * distinctness matters.
     */
    private static final int STATE_INITIALIZED = 1;
    private static final int STATE_CODE_SENT = 2;
    private static final int STATE_VERIFY_FAILED = 3;
    private static final int STATE_VERIFY_SUCCESS = 4;
    private static final int STATE_SIGNIN_FAILED = 5;
    private static final int STATE_SIGNIN_SUCCESS = 6;

    /**
     * Set once a verification request is sent and cleared by the completed or failed callbacks;
     * the delayed dialog in onClick and the restart in onStart both read it.
     */
    private boolean mVerificationInProgress = false;
    /**
     * Static, so the id from onCodeSent outlives a recreated activity in the same process;
     * verifyManually pairs it with the typed code, and it stays empty until a code is sent.
     */
    static String mVerificationId = "";
    EditText phoneNumberC,phoneNumberN;
    TextView title;
    AlertDialog dialogOTPM;
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks mCallbacks;
    private FirebaseAuth mAuth;
    /**
     * Full number with a leading "+", rebuilt by validatePhoneNumber and read later by
     * verification and onVerificationSuccessful.
     */
    static String phoneNumber;

    private TextView mStatusText;
    private TextView mDetailText;
    Button mVerifyButton;
    ProgressDialog progress;
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    int PERMISSION_ALL = 1;
    /**
     * Checked in this order by checkPermissions; onRequestPermissionsResult looks only at the
     * result for the first entry.
     */
    static String[] PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Messaging token from the last successful fetch in onVerificationSuccessful, kept as a
     * string.
     */
    static String tokenN = "";

    @SuppressLint({"MissingPermission", "SetTextI18n", "ShowToast"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_s_m_s);

        // The system calls onRestoreInstanceState only after onStart, so restoring here makes the
        // saved flag available to the restart check in onStart.
        if (savedInstanceState != null) {
            onRestoreInstanceState(savedInstanceState);
        }

        phoneNumberC = findViewById(R.id.numbertext1);
        phoneNumberN = findViewById(R.id.numbertext2);
        title = findViewById(R.id.phonetext);

        Typeface font = Typeface.createFromAsset(getAssets(),"fonts/Gilroy-Bold.ttf");
        title.setTypeface(font);
        phoneNumberC.setTypeface(font);
        phoneNumberN.setTypeface(font);

        // The ISO code is upper-cased to match the list entries; with no matching entry
        // countryCode returns "" and the field is cleared, and any exception is swallowed so the
        // field keeps its layout text.
        try {
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            String countryIso = tm.getSimCountryIso().toUpperCase();

            String countryCode = countryCode(countryIso);

            phoneNumberC.setText(countryCode);
        }catch (Exception e){}

        mStatusText = findViewById(R.id.status);
        mDetailText = findViewById(R.id.detail);

        mVerifyButton = findViewById(R.id.otpbutton);
        mVerifyButton.setOnClickListener(this);
        mVerifyButton.setTypeface(font);

        // Initialize Firebase Auth
        mAuth = FirebaseAuth.getInstance();

        // Shared by both verifyPhoneNumber calls; each callback runs on the activity and reports
        // through updateUI.
        mCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

            // Reached when the code is confirmed without typing it; sign-in starts at once, and
            // clearing the flag keeps the delayed dialog from opening if this happens within the
            // nine seconds.
            @Override
            public void onVerificationCompleted(PhoneAuthCredential credential) {
                Log.d(TAG, "onVerificationCompleted:" + credential);
                mVerificationInProgress = false;
                updateUI(STATE_VERIFY_SUCCESS, credential);
                signInWithPhoneAuthCredential(credential);
            }

            // Clearing the flag stops the delayed dialog; only a quota error gets its own toast,
            // and every failure ends in the verify-failed state.
            @Override
            public void onVerificationFailed(FirebaseException e) {
                Log.w(TAG, "onVerificationFailed", e);
                mVerificationInProgress = false;
                if (e instanceof FirebaseAuthInvalidCredentialsException) {

                } else if (e instanceof FirebaseTooManyRequestsException) {
                    Toast.makeText(SMSActivity.this, "Quota exceeded.", Toast.LENGTH_LONG).show();
                }
                updateUI(STATE_VERIFY_FAILED);
            }

            // The id is kept for verifyManually; the resend token is not stored.
            @Override
            public void onCodeSent(String verificationId,
                                   PhoneAuthProvider.ForceResendingToken token) {
                Log.d(TAG, "onCodeSent:" + verificationId);
                mVerificationId = verificationId;
                updateUI(STATE_CODE_SENT);
            }
        };
    }

    /**
     * Each line of LanguageActivity.CList is trimmed, the text after its first comma is compared
     * with cCode, and on a match the text before the comma becomes the result. For a line "44,GB"
     * and cCode "GB" the result is "44". With several matches the last one wins; with none the
     * result is "".
     */
    public String countryCode(String cCode){
        String []lines = LanguageActivity.CList.split("\\r?\\n");

        String temp = "";
        String result = "";
        for (int i = 0; i < lines.length; i++){
            lines[i] = lines[i].trim();
            temp = lines[i].substring(lines[i].indexOf(",") + 1);
            if (temp.equals(cCode)){
                result = lines[i].substring(0, lines[i].indexOf(","));
            }
        }
        return result;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Firebase is initialised each time the activity becomes visible, before the auth instance
        // is used.
        FirebaseApp.initializeApp(this);

        // An existing user shows the signed-in state; without one the initialized state is shown.
        FirebaseUser currentUser = mAuth.getCurrentUser();
        updateUI(currentUser);

        // An anonymous sign-in is requested on each start without waiting for or checking its
        // result.
        mAuth.signInAnonymously();

        // After recreation, the restored flag plus a non-empty national number restart the request
        // with the number rebuilt from the fields.
        if (mVerificationInProgress && validatePhoneNumber()) {
            startPhoneNumberVerification(phoneNumber);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putBoolean(KEY_VERIFY_IN_PROGRESS, mVerificationInProgress);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mVerificationInProgress = savedInstanceState.getBoolean(KEY_VERIFY_IN_PROGRESS);
    }

    /**
     * Requests a code with a 60-second timeout and binds the callbacks to this activity's
     * lifecycle; the flag is set after the request is issued and the callbacks clear it.
     */
    private void startPhoneNumberVerification(String phoneNumber) {
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                phoneNumber,
                60,
                TimeUnit.SECONDS,
                this,
                mCallbacks);

        mVerificationInProgress = true;
    }

    /**
     * Builds a cancelable dialog with a numeric input; VERIFY hands the typed text to
     * verifyManually and ignores any exception, CANCEL only closes it.
     */
    public void manualOTPEnter(){
        Typeface font = Typeface.createFromAsset(getAssets(),"fonts/Gilroy-Bold.ttf");
        final EditText plainVellavo = new EditText(this);
        plainVellavo.setHint(" Please Enter OTP");
        plainVellavo.setTextSize(16);
        plainVellavo.setTypeface(font);
        plainVellavo.setInputType(InputType.TYPE_CLASS_NUMBER);

        dialogOTPM = new AlertDialog.Builder(this)
                .setView(plainVellavo)
                .setTitle("OTP Verification")
                .setCancelable(true)
                .setIcon(R.drawable.logo)
                .setPositiveButton("VERIFY", new DialogInterface.OnClickListener() {
                    @SuppressLint({"ShowToast", "SetTextI18n"})
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        try{
                            String text = plainVellavo.getText().toString();
                            verifyManually(text);
                        } catch (Exception ignored){}
                    }
                })
                .setNeutralButton("CANCEL", new DialogInterface.OnClickListener() {
                    @SuppressLint("SetTextI18n")
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .show();

        // The dialog's message and button views are looked up by the framework ids after show(),
        // because they exist only once it is displayed.
        TextView textView = dialogOTPM.findViewById(android.R.id.message);
        Button positiveButton = dialogOTPM.findViewById(android.R.id.button1);
        Button neutralButton = dialogOTPM.findViewById(android.R.id.button3);

        textView.setTypeface(font);
        positiveButton.setTypeface(font);
        neutralButton.setTypeface(font);

    }

    /**
     * Combines the stored verification id with the typed code. If building the credential throws,
     * the progress dialog is closed and nothing else happens. A wrong code fails later, in the
     * sign-in listener.
     */
    private void verifyManually(String otp) {
        try {
            PhoneAuthCredential credential = PhoneAuthProvider.getCredential(mVerificationId, otp);
            signInWithPhoneAuthCredential(credential);
        } catch (Exception e){
            progress.cancel();
            progress.dismiss();
        }
    }

    /**
     * Same request as startPhoneNumberVerification but with a resend token, and the in-progress
     * flag is left unchanged.
     */
    private void resendVerificationCode(String phoneNumber,
                                        PhoneAuthProvider.ForceResendingToken token) {
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                phoneNumber,                     // Phone number to verify
                60,                           // Timeout duration
                TimeUnit.SECONDS,                // Unit of timeout
                this,               // Activity (for callback binding)
                mCallbacks,                      // OnVerificationStateChangedCallbacks
                token);                          // ForceResendingToken from callbacks
    }

    /**
     * Signs in with a credential from either the automatic path or manual entry; the listener is
     * tied to the activity.
     */
    private void signInWithPhoneAuthCredential(PhoneAuthCredential credential) {
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @SuppressLint("WrongConstant")
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        // Success shows the signed-in state, closes the progress dialog and
                        // toggles the soft keyboard, then runs the setup that leaves this screen;
                        // failures in the dialog and keyboard step are ignored so that setup still
                        // runs.
                        if (task.isSuccessful()) {
                            Log.d(TAG, "signInWithCredential:success");

                            FirebaseUser user = task.getResult().getUser();

                            updateUI(STATE_SIGNIN_SUCCESS, user);

                            try {
                                progress.cancel();
                                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,0);
                            } catch (Exception ignored){}

                            onVerificationSuccessful();
                        } else {
                            // Only an invalid code gets its own toast; the failed state is shown
                            // without a user, so the status line also reads signed out.
                            Log.w(TAG, "signInWithCredential:failure", task.getException());
                            if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                                Toast.makeText(SMSActivity.this, "Invalid Code.", Toast.LENGTH_LONG).show();
                            }
                            updateUI(STATE_SIGNIN_FAILED);
                        }
                    }
                });
    }

    /**
     * Signs out and shows the initialized state, which also shows signed out since no user is
     * passed.
     */
    private void signOut() {
        mAuth.signOut();
        updateUI(STATE_INITIALIZED);
    }

    private void updateUI(int uiState) {
        // No user is passed: these states are not a successful sign-in, even after signInAnonymously.
        updateUI(uiState, null, null);
    }

    /**
     * A non-null user selects the sign-in success state, null the initialized one.
     */
    private void updateUI(FirebaseUser user) {
        if (user != null) {
            updateUI(STATE_SIGNIN_SUCCESS, user);
        } else {
            updateUI(STATE_INITIALIZED);
        }
    }

    /**
     * Fills the missing credential with null and delegates to the three-argument form.
     */
    private void updateUI(int uiState, FirebaseUser user) {
        updateUI(uiState, user, null);
    }

    /**
     * Fills the missing user with null and delegates to the three-argument form.
     */
    private void updateUI(int uiState, PhoneAuthCredential cred) {
        updateUI(uiState, null, cred);
    }

    /**
     * The switch sets a toast and the detail text for the state, and then the user argument alone
     * decides the status line. So updateUI(STATE_CODE_SENT) shows "Code Sent." and then "Signed
     * Out.".
     */
    @SuppressLint("SetTextI18n")
    private void updateUI(int uiState, FirebaseUser user, PhoneAuthCredential cred) {
        switch (uiState) {
            case STATE_INITIALIZED:
                Toast.makeText(this, "Initialized.", Toast.LENGTH_LONG).show();
                mDetailText.setText(null);
                break;
            case STATE_CODE_SENT:
                Toast.makeText(this, "Code Sent.", Toast.LENGTH_LONG).show();
                mDetailText.setText(R.string.status_code_sent);
                break;
            case STATE_VERIFY_FAILED:
                Toast.makeText(this, "Verification Failed", Toast.LENGTH_LONG).show();
                mDetailText.setText(R.string.status_verification_failed);
                break;
            case STATE_VERIFY_SUCCESS:
                Toast.makeText(this, "Verification Succeeded.", Toast.LENGTH_LONG).show();
                mDetailText.setText(R.string.status_verification_succeeded);

                // A credential carrying an SMS code shows that code in a toast; one without a code
                // came from instant validation.
                if (cred != null) {
                    if (cred.getSmsCode() != null) {
                        Toast.makeText(SMSActivity.this, cred.getSmsCode(), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(SMSActivity.this, "Instant Validation.", Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case STATE_SIGNIN_FAILED:
                mDetailText.setText(R.string.status_sign_in_failed);
                break;
            case STATE_SIGNIN_SUCCESS:
                // Nothing is set for sign-in success here; the user branch below fills both texts.
                break;
        }

        // With a user, the detail text is masked with asterisks, replacing whatever the switch
        // wrote.
        if (user == null) {
            Toast.makeText(this, "Signed Out.", Toast.LENGTH_LONG).show();
            mStatusText.setText(R.string.signed_out);
        } else {
            Toast.makeText(this, "Sign in Successful.", Toast.LENGTH_LONG).show();
            mStatusText.setText(R.string.signed_in);
            mDetailText.setText("****************************************");
        }
    }

    /**
     * Fields "91" and "9876543210" give "+919876543210". The static is assigned before the check,
     * so it changes even when false is returned. Only an empty national field fails; the country
     * field is not checked.
     */
    private boolean validatePhoneNumber() {

        String phoneNumberT = "+" + phoneNumberC.getText().toString();

        phoneNumber = phoneNumberT + phoneNumberN.getText().toString();

        if (TextUtils.isEmpty(phoneNumberN.getText())) {
            Toast toast = Toast.makeText(SMSActivity.this, "Invalid Phone Number.", Toast.LENGTH_LONG);
            toast.show();

            return false;
        }

        return true;
    }

    /**
     * Enables each view given; an empty argument list does nothing.
     */
    private void enableViews(View... views) {
        for (View v : views) {
            v.setEnabled(true);
        }
    }

    /**
     * Disables each view given; an empty argument list does nothing.
     */
    private void disableViews(View... views) {
        for (View v : views) {
            v.setEnabled(false);
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.otpbutton) {
            if (!validatePhoneNumber()) {
                return;
            }

            // A true result means some permission is missing: the request is made and verification
            // does not start, so the user taps again after granting.
            if (checkPermissions()) {
                ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_ALL);
            } else {
                startPhoneNumberVerification(phoneNumber);

                // The Handler uses this thread's looper, so the runnable runs on the UI thread
                // where the dialog can be built.
                Handler h = new Handler();
                Runnable r = new Runnable() {
                    public void run() {
                        try {
                            progress.dismiss();
                            progress.cancel();
                        } catch (Exception ignored){}

                        if (mVerificationInProgress) manualOTPEnter();
                    }
                };
                // The OTP dialog opens 9000 ms after the request, unless verification has already
                // completed or failed.
                h.postDelayed(r, 9000);
            }
        }
    }

    /**
     * Runs after a successful sign-in and opens DetailsActivity whether or not the caching and
     * database steps succeed.
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public void onVerificationSuccessful(){

        try {
            // Each call replaces its whole file. The country file holds the field text without
            // "+", and the number file holds the full number with "+".
            createNewFile("Verification", "VerificationCheck", "VerificationTrue");
            createNewFile("MyNumber", "CountryCode", phoneNumberC.getText().toString());
            createNewFile("MyNumber", "Number", phoneNumber);
            createNewFile("ID", "VellavoID", "VellavoID");
            createNewFile("Language", "GeneralLanguage", "Translation OFF");
            createNewFile("Ghost", "GeneralGhost", "off");
            createNewFile("Backup", "backupp", "Enable");
            createNewFile("Mode", "Mode", "Personal");

            // Fetch the messaging token and store it under the user's number
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(@NonNull Task<String> task) {
                            if (!task.isSuccessful()) {
                                return;
                            }

                            tokenN = "" + task.getResult();

                            String tNumber = getFirstLine("MyNumber", "Number");

                            // The listener runs after the cache files above are written, so the
                            // number is read back from "MyNumber/Number". It must hold at least
                            // eight characters or substring throws here, outside any catch.
                            // Example: "+919876543210" gives blockA "+91", blockB "9", blockC "98765".
                            String blockA = tNumber.substring(0, 3);
                            String blockB = tNumber.substring(3, 4);
                            String blockC = tNumber.substring(3, 8);

                            FirebaseDatabase database = FirebaseDatabase.getInstance();
                            DatabaseReference myRef = database.getReference("Database").child("Number").child(blockA).child(blockB).child(blockC).child(tNumber).child("NotificationID");

                            myRef.setValue(tokenN);
                        }
                    });

            // Same split as in the token listener, applied to the static number. A number shorter
            // than eight characters throws here, and the catch below skips the remaining writes.
            String blockA = phoneNumber.substring(0, 3);
            String blockB = phoneNumber.substring(3, 4);
            String blockC = phoneNumber.substring(3, 8);

            FirebaseDatabase database = FirebaseDatabase.getInstance();
            DatabaseReference DBR = database.getReference("Database").child("Number").child(blockA).child(blockB).child(blockC).child(phoneNumber);

            // IUpdate is stored as the number 0 and ImageCount as the string "0".
            DBR.child("Language").setValue("Translation OFF");
            DBR.child("IUpdate").setValue(0);
            DBR.child("ImageCount").setValue("0");
        } catch (Exception e) {}

        // Calls on progress sit inside a catch, so a failure there does not block the activity
        // switch.
        try {
            progress.dismiss();
            progress.cancel();
        } catch (Exception ignored){ }
        // clearTask is false, so SMSActivity stays on the back stack.
        nextActivity(SMSActivity.this, DetailsActivity.class, false);
    }

    /**
     * Starts classT from the given context. With clearTask, the flags start it in a new task that
     * replaces the current one, without a transition animation.
     */
    @SuppressLint("WrongConstant")
    public void nextActivity(Context context, Class classT, boolean clearTask) {
        Intent intent = new Intent(context, classT);
        if (clearTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
        startActivity(intent);
    }

    /**
     * Reads the first line of cacheDir/fd/fn. Returns "" when the file cannot be opened or read,
     * and null when it exists but is empty. createNewFile writes no line break, so for its files
     * the first line is the whole value.
     */
    public String getFirstLine(String fd, String fn) {

        String firstLine = "";

        try {
            File download = new File(getCacheDir() + "/" + fd + "/", fn);
            FileReader fr = new FileReader(download);
            BufferedReader br = new BufferedReader(fr);

            try {
                firstLine = br.readLine();
            } finally {
                try {
                    br.close();
                } catch (Exception ignored) { }
            }
        } catch (Exception ignored) { }

        return firstLine;
    }

    /**
     * Writes value as the only content of cacheDir/dirName/fileName, creating the folder and file
     * if absent. The writer opens with append false, so earlier content is replaced. Every failure
     * is swallowed, and the caller gets no sign that nothing was written.
     */
    @SuppressLint("WrongConstant")
    public void createNewFile(String dirName, String fileName, String value){

        try{
            File dir = new File(getCacheDir(), "" + dirName);
            if (!dir.exists()) {
                //noinspection ResultOfMethodCallIgnored
                dir.mkdirs();
            }
        } catch (Exception ignored){}

        try {
            File fileWithinMyDir = new File(getCacheDir() + "/" + dirName + "/", fileName);
            if(!fileWithinMyDir.exists())
            {
                //noinspection ResultOfMethodCallIgnored
                fileWithinMyDir.createNewFile();
            }
            FileWriter filew = null;
            try {
                filew = new FileWriter(fileWithinMyDir.getAbsoluteFile(), false);
                filew.write(value);
            } catch (Exception ignored) {
            } finally {
                try {
                    // If the writer was never opened, close fails on null and the catch absorbs
                    // it.
                    assert filew != null;
                    filew.close();
                } catch (Exception ignored){}
            }
        } catch (Exception ignored){}
    }

    // Returns true when at least one permission is still missing
    public boolean checkPermissions() {
        int result;
        int permSize = PERMISSIONS.length;
        int[] permArr = new int[permSize];

        boolean anyMissing = false;
        // Stops at the first permission not granted, and permArr holds only the results checked so
        // far. For granted followed by denied, it returns true after two checks.
        for (int j = 0; j<permSize; j++){
            result = getApplicationContext().checkCallingOrSelfPermission(PERMISSIONS[j]);
            permArr[j] = result;
            if (result != PackageManager.PERMISSION_GRANTED){
                anyMissing = true;
                break;
            }
        }

        return anyMissing;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onRequestPermissionsResult(int requestCode, String [] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_ALL) {
            if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){

                @SuppressLint("WrongConstant") TelephonyManager tM = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                String countryIso = tM.getSimCountryIso().toUpperCase();

                String countryCode = countryCode(countryIso);

                // As in onCreate, no "+" is written; validatePhoneNumber prepends it.
                phoneNumberC.setText(countryCode);

            }
        }
    }
}
