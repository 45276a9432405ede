/*
 * Runs the settings screen. It picks a light or dark layout from a cached flag, shows the user's
 * name from a cache file and the phone number from MainActivity, and wires buttons to name and
 * number dialogs, a backup action and a further settings screen. Profile pictures are re-encoded
 * as PNG and uploaded to Firebase Storage under a folder derived from the phone number. A counter
 * in Realtime Database picks each new file name, and the previous file is deleted once an upload
 * succeeds. The backup zips the app's cache directory, minus some named entries, into the files
 * directory, uploads it, and then clears the temporary zip, the progress dialog and a
 * notification. Small settings live as one-line text files in cache subdirectories, written by
 * writetoFile and read by getFirstLine.
 */
package com.vellavo.vellavo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.ListResult;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Most view fields are bound in onCreate. The overlay ImageViews are bound only when dark mode is
 * on, so in the light layout they stay null.
 */
public class SettingsActivity extends AppCompatActivity {
    ImageView circledp;
    Button changeName, invite, updateText, onOf, changeNumber;
    ImageButton cBack;
    TextView name, nametitle, phonetitle, settings, phone, sharetitle, backuptitle;
    /**
     * Storage file name of the picture to delete after the next successful upload. It is set only
     * when the database counter already exists.
     */
    String oldNumber;
    /**
     * File name of the picture being uploaded. It is written inside the counter callback of
     * uploadDefaultImage and read when building the upload path.
     */
    String numberr;
    ImageView changenameo, changenumbero, onofo, inviteo;
    /**
     * Dialog for one backup run, created in executeAutoBackup. It is dismissed by whichever path
     * finishes that run: the early exits in executeAutoBackup, or the upload callbacks in
     * uploadDefaultFile.
     */
    ProgressDialog progressDialog2 = null;

    /**
     * Channel id used both to create the channel and to build the backup notification. The two
     * must match, or the notification targets a channel that was never created on Android O and
     * later.
     */
    private static final String CHANNEL_IDF = "sCloud";
    /**
     * Fixed notification id. createMessageNotification posts under it and removeNotification
     * cancels it, so every backup run reuses and clears the same notification.
     */
    private static final int nCid = 2349;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The dark variant also colours the status bar. The translucent flag is cleared and
        // system-bar drawing is enabled because setStatusBarColor only takes effect with those
        // flags.
        if (checkDarkMode()) {
            setContentView(R.layout.activity_settingsb);
            Window window = this.getWindow();

            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(SettingsActivity.this, R.color.colorGTitle));
        } else {
            setContentView(R.layout.activity_settings);
        }

        settings = findViewById(R.id.settingstitle);
        nametitle = findViewById(R.id.nametitle);
        phonetitle = findViewById(R.id.phonetitle);
        backuptitle = findViewById(R.id.backuptitle);
        sharetitle = findViewById(R.id.invitetitle);

        circledp = findViewById(R.id.circledp);

        circledp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFileChooser();
            }
        });

        cBack = findViewById(R.id.cback);

        changeName = findViewById(R.id.changename);

        changeNumber = findViewById(R.id.changenumber);

        onOf = findViewById(R.id.onofbutton);

        invite = findViewById(R.id.inviteb);

        // Press overlays exist only for the dark layout, so they are looked up and attached only
        // in this branch.
        if (checkDarkMode()) {
            changenameo = findViewById(R.id.changenameoverlay);
            changenumbero = findViewById(R.id.changenumberoverlay);
            onofo = findViewById(R.id.onofbuttonoverlay);
            inviteo = findViewById(R.id.inviteboverlay);

            SettingsActivity.performButtonEffect(changeName, changenameo);
            SettingsActivity.performButtonEffect(changeNumber, changenumbero);
            SettingsActivity.performButtonEffect(onOf, onofo);
            SettingsActivity.performButtonEffect(invite, inviteo);
        }

        name = findViewById(R.id.name);

        Typeface textFont = Typeface.createFromAsset(getAssets(), "fonts/Gilroy-Bold.ttf");

        // Returns "" when the name file is missing and null when it is empty. In either case the
        // name view shows no text.
        String SenderName = getFirstLine("UserName", "Name");

        name.setText(SenderName);

        phone = findViewById(R.id.phone);

        phone.setText(MainActivity.myPhoneNumberr);

        updateText = findViewById(R.id.onof);

        updateText.setTypeface(textFont);

        // The picture loads asynchronously. The view keeps its layout image until a stored item
        // arrives.
        loadProfilePicture();

        settings.setTypeface(textFont);
        nametitle.setTypeface(textFont);
        phonetitle.setTypeface(textFont);
        backuptitle.setTypeface(textFont);
        sharetitle.setTypeface(textFont);

        cBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeBox(view);
            }
        });

        changeName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeName(view);
            }
        });

        changeNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeNumber(view);
            }
        });

        onOf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                configureBackupMode(view);
            }
        });

        invite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nextActivity(SettingsActivity.this, AdditionalSettings.class, false);
            }
        });
    }

    public void loadProfilePicture(){
        // Drops the first character of the stored number to form the folder, so "+123" gives
        // "123". The number must be non-null and non-empty, or substring throws here.
        String userFolder = MainActivity.myPhoneNumberr.substring(1);
        FirebaseStorage storageProfile = FirebaseStorage.getInstance();
        StorageReference profileRef = storageProfile.getReference().child("Vellavo" + "/" + userFolder);
        // Every item in the user's folder is loaded into the same view in listing order, so the
        // last request made decides what is shown. A failed listing is ignored and the current
        // image stays.
        profileRef.listAll().addOnSuccessListener(new OnSuccessListener<ListResult>() {
            @Override
            public void onSuccess(ListResult listResult) {
                for (StorageReference item : listResult.getItems()) {
                    try {
                        Glide.with(SettingsActivity.this /* context */)
                                .load(item)
                                .thumbnail(Glide.with(SettingsActivity.this).load(R.drawable.dimage))
                                .fitCenter()
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .into(circledp);
                    }catch (Exception e){
                    }
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
            }
        });
    }

    /**
     * Shows the overlay while a finger is down and hides it on release. Returning false leaves the
     * event unconsumed, so the view's click listener still fires.
     */
    public static void performButtonEffect(View setTouchListenerView, final ImageView overlayButton){
        setTouchListenerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch(motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        overlayButton.setVisibility(View.VISIBLE);
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        overlayButton.setVisibility(View.GONE);
                        break;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Dark mode is on only when the flag file exists and its first line is exactly "On". A missing
     * file, an empty file or any other text gives false.
     */
    public boolean checkDarkMode(){
        boolean darkMode = false;
        if (checkFileExist("DarkMode", "Dark")) {
            String darkExist = getFirstLine("DarkMode", "Dark");
            if ("On".equals(darkExist)) {
                darkMode = true;
            }
        }
        return darkMode;
    }

    /**
     * The path is built as <cache>/<dirName>/<fileName>, the same layout writetoFile and
     * getFirstLine use. Any exception is reported as not existing.
     */
    public boolean checkFileExist(String dirName, String fileName) {
        boolean exist = false;
        try{
            File keyFile = new File(getCacheDir() + "/" + dirName + "/", fileName);
            exist = keyFile.exists();
        }catch (Exception ignored){}
        return exist;
    }

    /**
     * Accepts any MIME type. The pick comes back to onActivityResult under FILE_SELECT_CODE, where
     * it is decoded as a bitmap, so a non-image fails inside uploadDefaultImage and only closes
     * the dialog.
     */
    private void showFileChooser() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        try {
            startActivityForResult(
                    Intent.createChooser(intent, "Select a File to Upload"),
                    FILE_SELECT_CODE);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(SettingsActivity.this, "Please install a File Manager.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Request code matched in onActivityResult. It is 0, the same value the upload-method flag
     * uses for "use the picked URI".
     */
    private static final int FILE_SELECT_CODE = 0;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        switch (requestCode) {
            case FILE_SELECT_CODE:
                if (resultCode == RESULT_OK) {
                    // Method 0 means the picked URI is decoded rather than the bundled default
                    // drawable.
                    uploadDefaultImage(SettingsActivity.this, 0, data.getData());
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Decodes the image on a background thread, then reads the per-user ImageCount node to choose
     * a file name before uploading. An uploadMethod of 0 decodes the given URI; any other value
     * decodes the bundled default drawable. The progress dialog is dismissed on every ending path
     * the listeners cover: failure, success, cancellation of the database read, size cancel and
     * exceptions in the runnable.
     */
    public void uploadDefaultImage(final Context context, final int uploadMethod, final Uri uri) {
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setTitle("Uploading...");
        progressDialog.show();

        AsyncTask.execute(new Runnable() {
            public void run() {
                try {
                    final Bitmap defaultBitmap = (uploadMethod == 0 ? MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri) :
                            BitmapFactory.decodeResource(getResources(), R.drawable.dimage));
                    final ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality argument of 100 has no effect. The content
                    // type set below matches this format.
                    defaultBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    final byte[] byteArray = stream.toByteArray();
                    final StorageMetadata metadata = new StorageMetadata.Builder()
                            .setContentType("image/png")
                            .build();
                    final StorageReference storageReference = FirebaseStorage.getInstance().getReference();
                    final DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference("Database")
                            .child("Number").child(MainActivity.blockA).child(MainActivity.blockB).child(MainActivity.blockC)
                            .child(MainActivity.myPhoneNumberr).child("ImageCount");
                    databaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            String phoneNumberFolder = MainActivity.myPhoneNumberr.substring(1);
                            Object imageNumber = dataSnapshot.getValue();
                            // Concatenating with "" turns a missing node into the text "null".
                            // That case names the file "<folder>0" and writes no counter. For an
                            // existing counter "4", oldNumber becomes "<folder>4", the node is set
                            // to "5" and the new file is "<folder>5".
                            String imageNumberS = imageNumber + "";
                            if (imageNumberS.equals("null")) {
                                numberr = MainActivity.myPhoneNumberr.substring(1) + 0;
                            } else {
                                int imageNumberI = Integer.parseInt(imageNumberS);
                                oldNumber = MainActivity.myPhoneNumberr.substring(1) + imageNumberI;
                                int imageNumberNew = imageNumberI + 1;
                                // The counter is stored as a string. This is why the read parses
                                // the text form instead of casting the value.
                                databaseReference.setValue(imageNumberNew + "");
                                numberr = MainActivity.myPhoneNumberr.substring(1) + imageNumberNew;
                            }
                            // Path is <root>/<number without first character>/<numberr>.png, the
                            // same folder that loadProfilePicture lists.
                            final UploadTask uploadTask = storageReference.child("Vellavo" + "/" + phoneNumberFolder + "/" + numberr + ".png").putBytes(byteArray, metadata);
                            uploadTask.addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception exception) {
                                    progressDialog.dismiss();
                                }
                            }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                                @Override
                                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                                    // After success the view shows the local URI directly instead
                                    // of reloading from storage. The previous counter's file is
                                    // then removed so the folder keeps the newest picture.
                                    circledp.setImageURI(uri);
                                    storageReference.child("Vellavo" + "/" + phoneNumberFolder + "/" + oldNumber + ".png").delete();
                                    progressDialog.dismiss();
                                }
                            }).addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                                @Override
                                public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                                    // Percent uploaded, for example 512 of 2048 bytes gives 25.0,
                                    // shown as "25% Uploaded".
                                    double progress = (100.0 * taskSnapshot.getBytesTransferred()) / taskSnapshot.getTotalByteCount();
                                    // An upload whose total size exceeds 2.0642E8 bytes is
                                    // cancelled and its dialog closed.
                                    if (taskSnapshot.getTotalByteCount() > 2.0642E8) {
                                        progressDialog.dismiss();
                                        uploadTask.cancel();
                                    }
                                    progressDialog.setMessage(((int) progress) + "% Uploaded");
                                }
                            });
                        }
                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            progressDialog.dismiss();
                        }
                    });
                } catch (Exception e) {
                    // Covers failures before the database read, such as an unreadable URI or a
                    // failed bitmap decode.
                    progressDialog.dismiss();
                }
            }
        });
    }

    public void closeBox(View view){
        finish();
    }

    /**
     * Gives vibration and sound feedback, then starts the backup. The zipping in executeAutoBackup
     * runs on the calling thread, here the main thread, before the upload starts.
     */
    public void configureBackupMode(View view){
        playGhostEffect();

        executeAutoBackup(SettingsActivity.this);
    }

    /**
     * The backup needs the cached MyNumber/Number file. Its first character is dropped to name
     * both the zip and the remote object, so "+123" gives "bCompressed123". Without the file, or
     * on any exception, the notification and dialog are cleared at once.
     */
    public void executeAutoBackup(Context context) {
        progressDialog2 = new ProgressDialog(SettingsActivity.this);
        progressDialog2.setTitle("This may take some time..");
        progressDialog2.show();
        createMessageNotification(context);
        try {
            if (checkFileExist("MyNumber", "Number")) {
                String myNumber = getFirstLine("MyNumber", "Number");
                myNumber = myNumber.substring(1);
                File cacheDir = context.getCacheDir();
                String path = cacheDir.toString();
                String sourcePath = path + "/";
                // The archive is written to the files directory, not the cache directory being
                // zipped, so it never includes itself.
                File backupZip = new File(context.getFilesDir(), "bCompressed" + myNumber + ".zip");
                FileOutputStream dest = new FileOutputStream(backupZip);
                ZipOutputStream zout = new ZipOutputStream(dest);
                File sourceDir = new File(sourcePath);
                // The root entry name is the cache directory's own name. If that name is "cache",
                // entries come out as "cache/", "cache/UserName/" and "cache/UserName/Name".
                zipFile(sourceDir, sourceDir.getName(), zout);
                // Closing the zip stream writes the archive's central directory. It has to happen
                // before the upload reads the file, or the uploaded zip would be incomplete.
                zout.close();
                dest.close();
                uploadDefaultFile(backupZip, "bCompressed" + myNumber, context);
            } else {
                removeNotification(context, nCid);
                progressDialog2.dismiss();
            }
        } catch (Exception ignored) {
            removeNotification(context, nCid);
            progressDialog2.dismiss();
        }
    }

    /**
     * Adds srcFile to the archive recursively under srcPath. Hidden files and folders are skipped
     * entirely. Each directory gets its own entry ending in "/", so empty folders survive.
     */
    private void zipFile(File srcFile, String srcPath, ZipOutputStream zout) throws IOException {
        if (srcFile.isHidden()) {
            return;
        }

        if (srcFile.isDirectory()) {
            /** add dir to zip */
            if (srcPath.endsWith("/")) {
                ZipEntry entry = new ZipEntry(srcPath);
                zout.putNextEntry(entry);
                zout.closeEntry();
            } else {
                ZipEntry entry = new ZipEntry(srcPath + "/");
                zout.putNextEntry(entry);
                zout.closeEntry();
            }

            /** add files in to entry */
            File srcFiles[] = srcFile.listFiles();
            int filesSize = srcFiles.length;
            for (int i = 0; i < filesSize; i++) {
                // Children are excluded when their name contains any of the listed substrings. The
                // check runs at every depth and matches partially, so "AlarmData" is skipped as
                // well as "Alarm".
                if (!((srcFiles[i].getName()).contains("image_manager")) && !((srcFiles[i].getName()).contains("CountriesList"))
                        && !((srcFiles[i].getName()).contains("ProfilePicture")) && !((srcFiles[i].getName()).contains("Notification"))
                        && !((srcFiles[i].getName()).contains("Alarm")) && !((srcFiles[i].getName()).contains("MessageStatus"))) {
                    zipFile(srcFiles[i], srcPath + "/" + srcFiles[i].getName(), zout);
                }
            }
        } else {
            FileInputStream fin = new FileInputStream(srcFile);
            ZipEntry entry = new ZipEntry(srcPath);
            zout.putNextEntry(entry);
            /** read file into byte[] and write */
            int length;
            byte[] zipBuffer = new byte[1024];
            // read returns -1 at end of file, which ends the loop. The entry is closed by the next
            // putNextEntry or by closing the zip stream.
            while ((length = fin.read(zipBuffer)) >= 0) {
                zout.write(zipBuffer, 0, length);
            }

            /** close stream */
            fin.close();
        }
    }

    /**
     * Streams the zip to Chats/<fileFolder>.zip. The local zip is deleted on success, on failure,
     * and when the total size exceeds 2.0642E8 bytes. The notification is removed and
     * progressDialog2 closed on success or failure. An exception while opening the file or
     * starting the upload is swallowed.
     */
    public void uploadDefaultFile(final File backupAttachment, final String fileFolder, final Context context) {
        try {
            final FirebaseStorage storage = FirebaseStorage.getInstance();
            final StorageReference storageRef = storage.getReference();
            final FileInputStream bis = new FileInputStream(backupAttachment);
            final String userFolder = fileFolder;
            final UploadTask vuploadTask = storageRef.child("Chats" + "/" + userFolder + ".zip").putStream(bis);
            vuploadTask.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception exception) {
                    try {
                        // Each cleanup step has its own try, so a failed delete still lets the
                        // notification and dialog be cleared.
                        backupAttachment.delete();
                    }catch (Exception ignored){}
                    try {
                        removeNotification(context, nCid);
                        progressDialog2.dismiss();
                        progressDialog2.cancel();
                    }catch (Exception ignored){}
                }
            }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                    try {
                        backupAttachment.delete();
                    }catch (Exception ignored){}
                    removeNotification(context, nCid);
                    try {
                        progressDialog2.dismiss();
                        progressDialog2.cancel();
                    }catch (Exception ignored){}
                }
            }).addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                    // Oversized uploads are cancelled and their local copy deleted. The same
                    // 2.0642E8-byte limit is used as for profile pictures.
                    if (taskSnapshot.getTotalByteCount() > 2.0642E8) {
                        try {
                            backupAttachment.delete();
                        }catch (Exception ignored){}
                        vuploadTask.cancel();
                    }
                }
            });
        }catch (Exception ignored){
        }
    }

    /**
     * Ensures the channel exists before posting, which Android O and later require for the
     * notification to appear. It is posted under nCid so removeNotification can clear it after the
     * upload.
     */
    public void createMessageNotification(Context context){
        createForegroundNotificationChannel(context);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        Notification notification = new NotificationCompat.Builder(context, CHANNEL_IDF)
                .setContentTitle("Vellavo")
                .setContentText("sCloud P3 auto-backup processing...")
                .setSmallIcon(R.drawable.ic_stat_ic_notification)
                .build();
        notificationManager.notify(nCid, notification);
    }

    /**
     * Channels exist only from Android O, so older versions skip this. Creating a channel again
     * with the same id does not add a second one, so calling this on every backup is harmless.
     */
    private void createForegroundNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_IDF, "Message Retrieving Channel",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }
    }

    /**
     * Cancels by id only. Any exception from the manager is ignored.
     */
    public void removeNotification(Context context, final int notificationId) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        try {
            notificationManager.cancel(notificationId);
        }catch (Exception ignored){}
    }

    /**
     * The positive-button label passed here, "CHANGE NUMBER", is what sends showDialogbox down its
     * number branch.
     */
    public void changeNumber(View view) {
        simpleVibrate();
        showDialogbox("Change Number", "CHANGE NUMBER", "Please Enter New Number");
    }

    /**
     * The label "CHANGE NAME" must match the string compared in showDialogbox, or the name branch
     * is never taken.
     */
    public void changeName(View view) {
        simpleVibrate();
        showDialogbox("Change Name", "CHANGE NAME", "Please Enter New Name");
    }

    /**
     * Creates <cache>/<dirName>/ if needed, then overwrites the file with s, since append is
     * false. No newline is added, so getFirstLine returns all of s when s has no line breaks.
     * Every error is swallowed; if the writer cannot be opened, fw stays null and the failed close
     * is caught too.
     */
    public void writetoFile(String dirName, String fileName, String s) {
        try {
            File myDirectory = new File(getCacheDir(), dirName);
            if (!myDirectory.exists()) {
                myDirectory.mkdirs();
            }
        }catch (Exception ignored){}
        try {
            File keyFile = new File(getCacheDir() + "/" + dirName + "/", fileName);
            if (!keyFile.exists()) {
                keyFile.createNewFile();
            }
            FileWriter fw = null;
            try {
                fw = new FileWriter(keyFile, false);
                fw.write(s);
            }catch (Exception ignored){}
            finally {
                try{
                    fw.close();
                }catch (Exception ignored){}
            }
        }catch (Exception ignored){
        }
    }

    /**
     * Returns the first line of <cache>/<dirName>/<fileName>. It gives "" when the file is missing
     * or unreadable, and null when the file is empty, because readLine returns null at end of
     * stream.
     */
    public String getFirstLine(String dirName, String fileName) {
        String line_ = "";
        try {
            File keyFile = new File(getCacheDir() + "/" + dirName + "/", fileName);
            FileReader fr = new FileReader(keyFile);
            BufferedReader br = new BufferedReader(fr);
            try {
                line_ = br.readLine();
            }catch (Exception ignored){}
            finally {
                try {
                    br.close();
                }catch (Exception ignored){}
            }
        }catch (Exception ignored){}
        return line_;
    }

    /**
     * Vibrates for 200 ms through VibrationEffect on Android O and later, and for 500 ms with the
     * older call otherwise. It then plays the bundled sound once, and the player releases itself
     * when playback completes.
     */
    public void playGhostEffect(){
        //vibrate
        Vibrator vibratoer = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibratoer.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibratoer.vibrate(500);
        }

        //play sound
        MediaPlayer pmp = MediaPlayer.create(SettingsActivity.this, R.raw.onof);
        pmp.setAudioStreamType(AudioManager.STREAM_MUSIC);
        pmp.setOnCompletionListener(MediaPlayer::release);
        pmp.start();
    }

    /**
     * With closeCurrent the target becomes the root of a new task and the existing back stack is
     * cleared. Transition animation is always suppressed.
     */
    public void nextActivity(Context ctx, Class activity, boolean closeCurrent) {
        Intent intent = new Intent(ctx, activity);
        if (closeCurrent) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    /**
     * Builds an input dialog whose positive action is chosen by the button label. "CHANGE NAME"
     * trims the input, saves it to the cache file, updates the view and writes it to the user's
     * Name node in the database. Any other label opens SMSActivity without using the entered text.
     */
    public void showDialogbox(String title, String positiveButton, String message){
        Typeface f = Typeface.createFromAsset(getAssets(), "fonts/Gilroy-Bold.ttf");
        final EditText editText = new EditText(this);
        editText.setHint(message);
        editText.setTextSize ( 16 );
        editText.setTypeface(f);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        final AlertDialog dialog = new AlertDialog.Builder(SettingsActivity.this)
                .setView(editText)
                .setTitle(title)
                .setCancelable(true)
                .setIcon(R.drawable.logo)
                .setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The label, not a separate flag, tells the two dialogs apart, so the
                        // strings passed in changeName and changeNumber must stay in step with
                        // this comparison.
                        if (positiveButton.equals("CHANGE NAME")) {
                            String newName = editText.getText().toString().trim();
                            writetoFile("UserName", "Name", newName);
                            name.setText(newName);
                            // Uses the same blockA/blockB/blockC/myPhoneNumberr path as the
                            // ImageCount node in uploadDefaultImage.
                            FirebaseDatabase.getInstance().getReference("Database").child("Number").child(MainActivity.blockA).child(MainActivity.blockB)
                                    .child(MainActivity.blockC).child(MainActivity.myPhoneNumberr).child("Name").setValue(newName);
                        } else {
                            // Only SMSActivity's verification may change the number.
                            nextActivity(SettingsActivity.this, SMSActivity.class, false);
                        }
                    }
                })
                .setNeutralButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .show();

        try {
            // Restyles the shown dialog through the platform ids: message, button1 (positive) and
            // button3 (neutral). Any lookup or styling failure is swallowed, and the default fonts
            // remain.
            TextView textView = dialog.findViewById(android.R.id.message);
            Button button1 = dialog.findViewById(android.R.id.button1);
            Button neutralButton = dialog.findViewById(android.R.id.button3);
            textView.setTypeface(f);
            button1.setTypeface(f);
            neutralButton.setTypeface(f);
        }catch (Exception ignored){
        }
    }

    /**
     * A short 100 ms tap for the name and number actions, using VibrationEffect on Android O and
     * later and the older call otherwise.
     */
    public void simpleVibrate(){
        //vibrate
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(100);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
