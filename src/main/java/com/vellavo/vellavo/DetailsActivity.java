/*
 * Restores backed-up chat files and then registers the user's full name against their phone
 * number. onCreate reads the stored number from a one-line cache file, downloads a zip named after
 * that number (first character dropped) from Firebase Storage to external storage, and unpacks it
 * into the cache directory. The register button only proceeds once the name field contains a
 * space. The name is then written to a cache file and to a Realtime Database path bucketed by
 * number prefixes. MainActivity opens only when four marker files all exist in the cache
 * directory.
 */
package com.vellavo.vellavo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DetailsActivity extends AppCompatActivity {
    TextView title, registerr, nameTitle;
    Button Registerr;
    EditText mName;
    /**
     * Static, so it is shared by every instance; it is set by the text watcher and read by the
     * click handler, and it starts false, so the button does nothing until a space has been typed.
     */
    static boolean checkName;
    /**
     * numberrF can end up null, not just empty, when the number file exists but has no lines.
     */
    String myName = "", numberrF="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details);
        title = findViewById(R.id.usertext);
        Registerr = findViewById(R.id.registerrr);
        mName = findViewById(R.id.nameee);
        nameTitle = findViewById(R.id.nametitle);

        // Builds the consent line from four spans, gray for the joining words and bold black for
        // the two document names; any failure leaves the terms view with its layout text.
        try {
            SpannableStringBuilder builder = new SpannableStringBuilder();

            SpannableString acceptText = new SpannableString("By registering you confirm that you accept the ");
            acceptText.setSpan(new ForegroundColorSpan(Color.GRAY), 0, acceptText.length(), 0);
            builder.append(acceptText);

            SpannableString termsText = new SpannableString("Terms and Conditions ");
            termsText.setSpan(new ForegroundColorSpan(Color.BLACK), 0, termsText.length(), 0);
            termsText.setSpan(new StyleSpan(Typeface.BOLD), 0, termsText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); //span to make text bold
            builder.append(termsText);


            SpannableString andText = new SpannableString("and ");
            andText.setSpan(new ForegroundColorSpan(Color.GRAY), 0, andText.length(), 0);
            builder.append(andText);

            SpannableString privacyText = new SpannableString("Privacy Policy ➲");
            privacyText.setSpan(new ForegroundColorSpan(Color.BLACK), 0, privacyText.length(), 0);
            privacyText.setSpan(new StyleSpan(Typeface.BOLD), 0, privacyText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); //span to make text bold
            builder.append(privacyText);

            registerr = findViewById(R.id.terms);
            registerr.setText(builder, TextView.BufferType.SPANNABLE);
        } catch (Exception e) {
        }

        // RestoreBackup returns at once on a null or empty number, so no progress dialog appears
        // when no number file has been written yet.
        numberrF = getFirstLine("MyNumber", "Number");
        Context context=this;
        RestoreBackup(context, numberrF);

        Typeface customFont = Typeface.createFromAsset(getAssets(), "fonts/Gilroy-Bold.ttf");

        title.setTypeface(customFont);
        Registerr.setTypeface(customFont);
        mName.setTypeface(customFont);
        nameTitle.setTypeface(customFont);
        mName.requestFocus();

        mName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A space anywhere counts, so "Ann Lee" sets checkName true with a primary-dark
                // hint, while "Ann" sets it false with a red hint; the hint colour only shows
                // while the field is empty.
                if (s != null) {

                    if (("" + mName.getText()).contains(" ")) {
                        mName.setHintTextColor(getResources().getColor(R.color.colorPrimaryDark));
                        checkName = true;
                    } else {
                        checkName = false;
                        mName.setHintTextColor(Color.RED);

                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after onTextChanged for the same edit, so whatever it sets has the last
                // word.
                onTextChangeOperation(s);
            }
        });

        Registerr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The name is only saved once a space has been seen; otherwise the hint turns
                    // red as a prompt.
                    if (checkName) {
                        try {
                            hideKeyboardFrom(DetailsActivity.this, getCurrentFocus());
                        } catch (Exception e) {
                        }
                        // Trimming means "Ann " is saved as "Ann" even though its trailing space
                        // already set checkName to true.
                        String userName = mName.getText().toString().trim();
                        myName = userName;
                        writeDetailstoStorage(numberrF);
                    } else {
                        mName.setHintTextColor(Color.RED);
                    }
                } catch (Exception e) {
                }
            }
        });

    }

    /**
     * view is null when nothing has focus; the resulting exception is swallowed, so the keyboard
     * simply stays open.
     */
    public static void hideKeyboardFrom(Context context, View view) {
        try {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (Exception e) {
        }
    }

    /**
     * Returns the first line of cacheDir/folder/fileName. It returns "" when the file is missing
     * or unreadable, and null when the file exists but is empty, since readLine returns null at
     * end of file.
     */
    public String getFirstLine(String folder, String fileName) {
        String data = "";
        try {
            File queueFile = new File(getCacheDir() + "/" + folder + "/", fileName);
            FileReader fr = new FileReader(queueFile);
            BufferedReader br = new BufferedReader(fr);
            try {
                data = br.readLine();
            } finally {
                try {
                    br.close();
                } catch (Exception e) {
                    // close is tried a second time; if that also throws, the outer catch still
                    // returns the line already read.
                    br.close();
                }
            }
        } catch (Exception e) {

        }
        return data;
    }


    public void onTextChangeOperation(Editable s) {
        // Acts only when the last character is a space, and such text always contains a space, so
        // this path sets checkName true. Any other edit leaves the state from onTextChanged in
        // place.
        if (s != null && s.length() > 0 && s.charAt(s.length() - 1) == ' ') {
            String name = s.toString();
            if (name.contains(" ")) {
                mName.setHintTextColor(getResources().getColor(R.color.colorPrimaryDark));
                checkName = true;
            } else {
                checkName = false;
                mName.setHintTextColor(Color.RED);

            }
        }
    }

    /**
     * Makes sure the cache subfolder exists, then replaces the file's contents with input, because
     * the writer opens with append set to false. All failures are swallowed, so callers cannot
     * tell whether the write happened.
     */
    public void createNewFile(String folder, String fileName, String input) {
        try {
            File subDir = new File(getCacheDir(), folder);
            if (!subDir.exists()) {
                subDir.mkdirs();
            }
        } catch (Exception e) {
        }
        try {
            File file = new File(getCacheDir() + "/" + folder + "/", fileName);
            if (!file.exists()) {
                file.createNewFile();
            }
            FileWriter writer = null;
            try {
                writer = new FileWriter(file, false);
                writer.write(input);
            } catch (Exception e) {
            } finally {
                try {
                    writer.close();
                } catch (Exception e) {
                    writer.close();
                }
            }

        } catch (Exception e) {
        }
    }


    /**
     * With number "9876543210", blockA is "987", blockB is "6" and blockC is "65432", giving
     * Database/Number/987/6/65432/9876543210. A number shorter than 8 characters throws before any
     * database write, but the name file has already been created by then.
     */
    public void writeDetailstoStorage(String number) {
        try {
            createNewFile("UserName", "Name", myName);
            String blockA = number.substring(0, 3);
            String blockB = number.substring(3, 4);
            String blockC = number.substring(3, 8);
            DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference("Database");
            databaseReference = databaseReference.child("Number").child(blockA).child(blockB).child(blockC).child(number);
            databaseReference.child("Name").setValue(myName);
            // Both setValue calls are asynchronous and their results are not awaited. ImageCount
            // is stored as the string "0".
            databaseReference.child("ImageCount").setValue("0");

        } catch (Exception e) {
        }
        try {
            // Kept in its own try so the navigation check still runs when the storage or database
            // steps fail.
            checkRegistrationandProceed();
        } catch (Exception e) {
        }
    }

    public void checkRegistrationandProceed() {

        // Only UserName/Name is written in this class; the other three files must already exist,
        // or the user stays on this screen with no message.
        if (checkFileExist("UserName", "Name") && checkFileExist("Verification", "VerificationCheck") && checkFileExist("MyNumber", "Number") && checkFileExist("ID", "VellavoID")) {
            nextActivity(DetailsActivity.this, MainActivity.class, true);
        }
    }

    public boolean checkFileExist(String folder, String fileName) {
        try {
            File queueFile = new File(getCacheDir() + "/" + folder + "/", fileName);
            return queueFile.exists();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * With clean set, NEW_TASK together with CLEAR_TASK empties the back stack, so pressing back
     * cannot return here.
     */
    public void nextActivity(Context context, Class target, boolean clean) {
        Intent next = new Intent(context, target);
        if (clean) {
            next.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        next.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        next.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        next.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(next);
    }

    public void RestoreBackup(final Context context, String number) {
        if (number == null || number.isEmpty()) return;
        // Drops the first character, so a stored "+12345" looks for Chats/bCompressed12345.zip
        // remotely and the same file name locally.
        number=number.substring(1);
        // The dialog is dismissed in both the success and failure handlers, so it never stays up
        // after the download settles.
        final ProgressDialog[] pdia = new ProgressDialog[1];
        final ProgressDialog progressDialog = new ProgressDialog(DetailsActivity.this);
        progressDialog.setTitle("Restoring Chats..");
        pdia[0] =progressDialog;
        progressDialog.show();
        FirebaseStorage firebaseStorage = FirebaseStorage.getInstance();
        StorageReference storageReference = firebaseStorage.getReference();
        StorageReference islandRef = storageReference.child("Chats/bCompressed" + number + ".zip");

        File localFile = new File(Environment.getExternalStorageDirectory() + "/Vellavo/bCompressed" + number + ".zip");
        islandRef.getFile(localFile)
                .addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                        // Rebuilds the path from the number file rather than the parameter, so the
                        // path matches the download only while that file still holds the same
                        // number.
                        String userNumber = getFirstLine("MyNumber", "Number");
                        userNumber=userNumber.substring(1);
                        try {
                            // Unpacks into the cache directory, where the marker files checked by
                            // checkRegistrationandProceed also live; any failure shows a toast
                            // instead of stopping.
                            unzip(Environment.getExternalStorageDirectory() + "/Vellavo/bCompressed" + userNumber + ".zip", context.getCacheDir().getAbsolutePath(), userNumber);
                        } catch (Exception e) {
                            Toast.makeText(context, "Chats could not be restored.", Toast.LENGTH_LONG).show();
                        }
                        try {
                           pdia[0].dismiss();
                            pdia[0].cancel();
                        } catch (Exception e) {
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                try {
                    pdia[0].dismiss();
                    pdia[0].cancel();
                } catch (Exception e) {
                }
            }
        });
    }

    private static final int BUFFER_SIZE = 4096;

    /**
     * Creates only the last level of the destination directory, since mkdir does not create
     * missing parents.
     */
    public void unzip(String zipFilePath, String destDirectory, String userNumber) throws IOException {
        File destDir = new File(destDirectory);
        if (!destDir.exists()) {
            destDir.mkdir();
        }
        // The trailing separator stops a sibling folder such as "cacheX" from passing a prefix
        // test against "cache/".
        String destCanonical = destDir.getCanonicalPath() + File.separator;
        ZipInputStream zipIn = new ZipInputStream(new FileInputStream(zipFilePath));
        try {
            ZipEntry entry = zipIn.getNextEntry();
            // iterates over entries in the zip file
            while (entry != null) {
                // A leading "cache/" is stripped from each entry, so "cache/MyNumber/Number" lands
                // at cacheDir/MyNumber/Number.
                String filePath = destDirectory + File.separator + entry.getName().replaceFirst("^cache/", "");
                // An entry that resolves outside the destination, such as "../x", aborts the whole
                // extraction with an IOException, and any entries written before it remain.
                if (!(new File(filePath).getCanonicalPath() + File.separator).startsWith(destCanonical)) {
                    zipIn.close();
                    throw new IOException("Entry is outside of the target dir: " + entry.getName());
                }
                if (!entry.isDirectory()) {
                    // if the entry is a file, extract it
                    extractFile(zipIn, filePath);
                } else {
                    // if the entry is a directory, make the directory
                    File dir = new File(filePath);
                    // mkdir creates one level only, so a file entry extracts only if its parent
                    // folder already exists, either from an earlier directory entry or already on
                    // disk.
                    dir.mkdir();
                }
                zipIn.closeEntry();
                entry = zipIn.getNextEntry();
            }
        } finally {
            zipIn.close();
        }
        // This delete is reached only after every entry has been extracted; if an exception is
        // thrown earlier, the downloaded zip stays on external storage.
        try {
            File file = new File(Environment.getExternalStorageDirectory() + "/Vellavo/bCompressed" + userNumber + ".zip");
            file.delete();
        } catch (Exception e) {
        }
    }

    /**
     * Copies the current entry in 4096-byte chunks until read returns -1 at the entry's end,
     * replacing any existing file at filePath.
     */
    private void extractFile(ZipInputStream zipIn, String filePath) throws IOException {
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(filePath));
        byte[] bytesIn = new byte[BUFFER_SIZE];
        int read = 0;
        while ((read = zipIn.read(bytesIn)) != -1) {
            bos.write(bytesIn, 0, read);
        }
        bos.close();
    }
}
