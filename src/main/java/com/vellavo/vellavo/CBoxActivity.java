package com.vellavo.vellavo;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.cloud.translate.Translate;
import com.google.cloud.translate.TranslateOptions;
import com.google.cloud.translate.Translation;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.ListResult;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.vanniktech.emoji.EmojiPopup;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Scanner;

import org.json.JSONObject;

public class CBoxActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener, ChatBoxAdapter.ItemClickListener, ChatBoxAdapter.ItemLongClickListener {

    EditText emojiEditText;
    /**
     * Static, and reached through the class name by the delayed layout runnable in
     * processLoadingChat; each call of processLoadingChat rebinds it to the newly inflated view.
     */
    static RecyclerView chatViewR;
    ImageButton CEmoji, CMic, CCamera;
    /**
     * onActivityResult branches on these three request codes to tell speech results, picked files
     * and camera shots apart.
     */
    private static final int SPEECH_REQUEST_CODE = 0;
    private static final int CAMERA_REQUEST = 1888;
    private static final int FILE_SELECT_CODE = 1;
    ImageView CAttachmentbar, backOverlay;
    ImageView CAttachment, circledp;
    /**
     * Counts taps on the attachment toggle: actOnClick opens the bar when the count is even and
     * closes it when odd, so every toggle flips the parity.
     */
    int cstatus = 0;
    ImageView CameraAA;
    ImageButton mSend;
    static ImageView image, imageGhost;
    /**
     * The adapter and its list are static and shared across the class; loadOfflineMessages
     * replaces both, while sendMessage and timeDateCheckAdd append to the list.
     */
    static ChatBoxAdapter cBoxAdapter;
    static ArrayList<CBoxPopulate> arrayList;
    static TextView tReceipt;
    String messageReadReceipt, reToken, receiveProfilePic;
    Button AttachmentB;
    String SMSMessage, editTextLineCount;
    ImageButton aImage, aVideo, aDoc, aLocation, aContacts, aAudio;
    /**
     * processLoadingChat reads rePhoneNumberr without assigning it, so it must be filled before
     * the screen opens. "#" means no private prefix for privateNumber and no ID for reVellavoIDU,
     * a reNameNumber of "No" shows the number instead of a name, and relastDay holds the last day
     * label added so timeDateCheckAdd adds one separator per day.
     */
    static String reNameNumber = "", relastDay = "", relastTime = "", myCPhoneNumberr, rePhoneNumberr = "", rblockA, rblockB, rblockC, privateNumber = "#", reVellavoIDU = "";
    String typeA, imageMessage, formattA;
    TextView tImage, tVideo, tAudio, tLocation, tContacts, tDocuments, ghostmode, nameNumber;
    TextView languageShow;
    ArrayAdapter<String> dataAdapter;
    Spinner spinner;
    /**
     * Counts spinner selection callbacks; onItemSelected ignores the first one, which the spinner
     * fires for its initial selection rather than for a user pick.
     */
    int initializeOff;
    /**
     * Speech recognizer language tag; loadLanguageList and onItemSelected overwrite it with the
     * code matching the chosen language name.
     */
    String language = "en-US", myVellavoIDD;
    String newMessage = "", personalGhost, myLegalS = "", personalLanguage, userVersion;
    Uri outPutfileUri;
    String translationRet;
    String generalGhost;
    /**
     * True while a camera photo is waiting to be sent; the send button then uploads that photo
     * instead of sending typed text.
     */
    boolean ifImage = false;
    /**
     * Permission groups, each paired with its own request code for
     * ActivityCompat.requestPermissions; checkPermissions needs every entry of a group granted.
     */
    String[] PERMISSIONSTORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    int PERMISSIONISTORAGE = 3;
    String[] RECORDPERMISSION = {Manifest.permission.RECORD_AUDIO};
    int PERMISSIONIRECORD = 7;
    String[] PERMISSIONCAMERA = {Manifest.permission.CAMERA};
    int PERMISSIONICAMERA = 9;
    /**
     * reUserVersion holds the contact's build version from updateVersionNumber; updateLimit is the
     * translation count that getTranslationandWriteIncomingMessage reports after a successful
     * translation.
     */
    int reUserVersion = 0, updateLimit = 0;

    // VellavoID
    boolean checkVellavoMessage = false;

    // Attachment
    boolean isAttachment = false;

    @RequiresApi(api = Build.VERSION_CODES.O)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both layouts must hold every view ID that processLoadingChat looks up, because the
        // binding code after this branch is shared; the dark layout also paints the status bar
        // with the title colour.
        if (checkDarkMode()) {
            setContentView(R.layout.activity_cboxb);
            Window window = this.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorGTitle));
        } else {
            setContentView(R.layout.activity_cbox);
        }

        processLoadingChat();
    }

    /**
     * Dark mode counts as on only when the file DarkMode/Dark exists and its first line is exactly
     * "On"; a missing file returns false without reading anything.
     */
    public boolean checkDarkMode() {
        String darkStatus = "";
        if(checkFileExist("DarkMode", "Dark")) { darkStatus = getFirstLine("DarkMode", "Dark"); } else { return false; }
        if ("On".equals(darkStatus)) {
            // Dark Mode On
            return true;
        } else {
            return false;
        }
    }

    /**
     * Runs only when a ProfilePictures marker file exists for the contact. It lists the Storage
     * folder named "Vellavo/" plus the number without its first character and loads every listed
     * item into circledp, so the last request started is the picture that stays; the dimage
     * drawable shows as a thumbnail meanwhile, and a failed listing leaves the current image.
     */
    public void loadProfilePicture() {
        if(checkFileExist("ProfilePictures", rePhoneNumberr)) {
            FirebaseStorage storageRef = FirebaseStorage.getInstance();
            StorageReference listRef = storageRef.getReference().child("Vellavo/" + rePhoneNumberr.substring(1));
            listRef.listAll()
                    .addOnSuccessListener(new OnSuccessListener<ListResult>() {
                        @Override
                        public void onSuccess(ListResult listResult) {
                            for (StorageReference item : listResult.getItems()) {
                                try {
                                    Glide.with(CBoxActivity.this).load(item)
                                            .thumbnail(Glide.with(CBoxActivity.this).load(R.drawable.dimage)).fitCenter().diskCacheStrategy(DiskCacheStrategy.ALL)
                                            .into(circledp);
                                } catch (Exception e) { }
                            }
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                        }
                    });
        }
    }

    /**
     * Static fields survive between openings of this screen, so the per-chat values are reset here
     * before views are bound and history is loaded.
     */
    public void processLoadingChat() {
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        // onBackPressed empties myCPhoneNumberr, so each new opening takes the own number from
        // MainActivity again.
        if(myCPhoneNumberr.length() == 0) { myCPhoneNumberr = MainActivity.myPhoneNumberr; }
        personalLanguage = "#";
        // "#" marks an absent value for these fields, matching the checks in sendMessage,
        // updateName and pushFCMNotification.
        personalGhost = "#"; generalGhost = "#"; SMSMessage = ""; myVellavoIDD = "#"; receiveProfilePic = "#"; messageReadReceipt = "#"; relastTime = "#"; userVersion = "";
        // getFirstLine returns "" when ID/VellavoID does not exist, so a device without a stored
        // ID starts with an empty value rather than "#".
        myVellavoIDD = getFirstLine("ID", "VellavoID");
        reToken = ""; editTextLineCount = "1"; initializeOff = 0;
        checkVellavoMessage = false; isAttachment = false;

        // PrivateNumber
        privateNumber = shortenPrivateNumbertoOriginal(rePhoneNumberr);
        // privateNumber is the part before the last 13 characters of a longer contact value,
        // otherwise "#"; this check also maps a literal "null" text onto the same "#".
        if(privateNumber.equals("null")) { privateNumber = "#"; }

        // Fonts
        String fontPath = "fonts/Gilroy-Bold.ttf";
        // One typeface loaded from assets is shared by every label styled below.
        Typeface tf = Typeface.createFromAsset(getAssets(), fontPath);

        // Must run before any database call in this method, since getNotificationToken and the
        // delayed tasks build their paths from the blocks it sets.
        divideReNumber(rePhoneNumberr);

        emojiEditText = findViewById(R.id.editmessage); image = findViewById(R.id.csecure); imageGhost = findViewById(R.id.onof); AttachmentB = findViewById(R.id.cattachmentbutton);
        mSend = findViewById(R.id.csend); tReceipt = findViewById(R.id.receipt); tReceipt.setTypeface(tf);

        // The receipt line comes from ownMessageStatus for this contact; a missing file or the
        // values "Nil" and "Seen" hide it.
        if(checkFileExist("ownMessageStatus", rePhoneNumberr)) {
            String timeF = getFirstLine("ownMessageStatus", rePhoneNumberr);
            if(!(timeF.equals("Nil")) && !(timeF.equals("Seen"))) {
                try {
                    // A full 19-character timestamp is shown as, for example, "Seen, Today
                    // 14:05:00", keeping only the part after the space. Shorter values and "No
                    // Internet" are shown verbatim. Parse failures leave the receipt text as it was.
                    if (timeF.length() > 10 && !timeF.equals("No Internet")) {
                        String timeAgo = rePhraseSeenTime(timeF);
                        timeF = timeF.substring(timeF.indexOf(" ") + 1);
                        tReceipt.setText("Seen, " + timeAgo + " " + timeF);
                    } else {
                        tReceipt.setText(getFirstLine("ownMessageStatus", rePhoneNumberr));
                    }
                } catch (Exception e) {
                }
            } else {
                tReceipt.setVisibility(View.GONE);
            }
        } else {
            tReceipt.setVisibility(View.GONE);
        }
        // The camera preview stays hidden until a photo is taken.
        nameNumber = findViewById(R.id.numberr); circledp = findViewById(R.id.circledp); CameraAA = findViewById(R.id.cameraa); CameraAA.setVisibility(View.GONE);
        // Send stays hidden and disabled until the text box has content or a photo is pending.
        mSend.setVisibility(View.INVISIBLE); mSend.setEnabled(false);

        // A contact without a saved language gets "Translation OFF", so loadLanguageList always
        // finds a file to read.
        if(!checkFileExist("SelectedLanguage", rePhoneNumberr)) {
            writetoFile("SelectedLanguage", rePhoneNumberr, "Translation OFF");
        }
        languageShow = findViewById(R.id.translation); languageShow.setTypeface(tf);
        loadLanguageList();

        // Removes this contact's clistTemp entry on opening; a missing file only makes delete
        // return false.
        try {
            new File(getCacheDir() + "/clistTemp/", rePhoneNumberr).delete();
        } catch (Exception e) { }

        spinner = findViewById(R.id.spinner); spinner.setOnItemSelectedListener(this);
        try {
            // Spinner entries are the lines of LanguageActivity.languageList; if reading it fails,
            // the catch leaves the spinner without an adapter.
            List<String> categories = new ArrayList<>(Arrays.asList(LanguageActivity.languageList.split("\\r?\\n")));
            dataAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, categories);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(dataAdapter);
        } catch(Exception e) {}

        CEmoji = findViewById(R.id.cemoji); CMic = findViewById(R.id.cmic);
        CCamera = findViewById(R.id.ccamera);
        CAttachment = findViewById(R.id.cattachment); CAttachmentbar = findViewById(R.id.cattachmentbar); ghostmode = findViewById(R.id.disappear); ghostmode.setTypeface(tf);

        // Attachment
        aImage = findViewById(R.id.attachmentimage);
        aVideo = findViewById(R.id.attachmentvideos);
        aDoc = findViewById(R.id.attachmentdocuments);
        aLocation = findViewById(R.id.attachmentlocation);
        aContacts = findViewById(R.id.attachmentcontacts);
        aAudio = findViewById(R.id.attachmentaudio);
        tImage = findViewById(R.id.photosT);
        tVideo = findViewById(R.id.videosT);
        tAudio = findViewById(R.id.micT);
        tLocation = findViewById(R.id.locationT);
        tContacts = findViewById(R.id.contactsT);
        tDocuments = findViewById(R.id.documentT);
        tImage.setTypeface(tf);
        tVideo.setTypeface(tf); tAudio.setTypeface(tf); tLocation.setTypeface(tf); tContacts.setTypeface(tf); tDocuments.setTypeface(tf);

        chatViewR = findViewById(R.id.chatView);
        backOverlay = findViewById(R.id.cbackbuttonoverlay); performButtonEffect(findViewById(R.id.cbackbutton), backOverlay);

        // Chat List Layout
        new Handler().postDelayed(new Runnable() {
            // Posted 10 ms later, so it runs after processLoadingChat returns and cBoxAdapter is
            // the one built by loadOfflineMessages. stackFromEnd keeps the newest rows at the
            // bottom, and caching 300 item views cuts rebinding while scrolling.
            public void run() {
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(CBoxActivity.this, RecyclerView.VERTICAL, false);
                linearLayoutManager.setStackFromEnd(true);
                CBoxActivity.chatViewR.setLayoutManager(linearLayoutManager);
                CBoxActivity.chatViewR.setItemViewCacheSize(300);
                CBoxActivity.chatViewR.setDrawingCacheEnabled(true);
                CBoxActivity.chatViewR.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
                CBoxActivity.chatViewR.setNestedScrollingEnabled(false);

                CBoxActivity.chatViewR.setAdapter(cBoxAdapter);
            }
        }, 10);

        aImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // typeA is read after the picker returns: onActivityResult passes it to
                // uploadDefaultImage, where it becomes the Storage folder and the prefix before
                // "¬" in the message.
                typeA = "Image";
                openAttachmentImage(v);
            }
        });
        aVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                typeA = "Video";
                openAttachmentVideo(v);
            }
        });
        aDoc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                typeA = "Document";
                openAttachmentPdf(v);
            }
        });
        aLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // actOnClick here closes the bar again, since these buttons are visible only while
                // it is open.
                actOnClick();
                comingSoonAlert("Coming Soon..");
            }
        });
        aContacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                openAttachmentContact(v);
            }
        });
        aAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                typeA = "Audio";
                openAttachmentAudio(v);
            }
        });

        // Send Button
        mSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // An empty reToken means the contact's notification token has not loaded yet;
                // getNotificationToken(true) reads it and then sends the typed text from its
                // callback.
                if (reToken.length() != 0) {
                    // Recomputed right before sending because the stored lines and
                    // pushFCMNotification both read privateNumber.
                    privateNumber = shortenPrivateNumbertoOriginal(rePhoneNumberr);

                    // A pending camera photo is uploaded under the name, format and type stored by
                    // the camera result; the text box is disabled while the photo waits, so no
                    // text goes with it.
                    if (ifImage) {
                        hideImage();
                        uploadDefaultImage(outPutfileUri, imageMessage, formattA, typeA);
                        ifImage = false;
                    } else {
                        sendMessage(0, null);
                    }
                } else {
                    getNotificationToken(true); // Update Notification Token then Send Message
                }
            }
        });


        emojiEditText.addTextChangedListener(new TextWatcher() {
            // Reacts only when the line count changes within 1 to 4; at five lines or more nothing
            // changes, and editTextLineCount keeps the last handled count as a string.
            public void afterTextChanged(Editable s) {
                if(emojiEditText.getLineCount() == 1) {
                    if(!(editTextLineCount.equals("1"))) {
                        editTextLineCount = "1";
                        changeBottomMargin(1);
                    }
                } else if(emojiEditText.getLineCount() == 2) {
                    if(!(editTextLineCount.equals("2"))) {
                        editTextLineCount = "2";
                        changeBottomMargin(2);
                    }
                } else if(emojiEditText.getLineCount() == 3) {
                    if(!(editTextLineCount.equals("3"))) {
                        editTextLineCount = "3";
                        changeBottomMargin(3);
                    }
                } else if(emojiEditText.getLineCount() == 4) {
                    if(!(editTextLineCount.equals("4"))) {
                        editTextLineCount = "4";
                        changeBottomMargin(4);
                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            // Any edit drops the pending-photo flag; a non-empty box swaps the camera button for
            // send, and an empty box swaps them back.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                ifImage = false;
                if(s.length()!= 0){
                    mSend.setVisibility(View.VISIBLE); mSend.setEnabled(true); CCamera.setVisibility(View.INVISIBLE); CCamera.setEnabled(false);
                } else{
                    mSend.setVisibility(View.INVISIBLE); mSend.setEnabled(false); CCamera.setVisibility(View.VISIBLE); CCamera.setEnabled(true);
                }
            }
        });

        CCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if(checkPermissions(PERMISSIONCAMERA)) {
                    if(checkPermissions(PERMISSIONSTORAGE)) {
                        mSend.setVisibility(View.VISIBLE); mSend.setEnabled(true);
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        File file = new File(Environment.getExternalStorageDirectory(),"MyPhoto.jpg");
                        outPutfileUri = Uri.fromFile(file);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, outPutfileUri);
                        startActivityForResult(intent, CAMERA_REQUEST);
                    } else {
                        ActivityCompat.requestPermissions(CBoxActivity.this, PERMISSIONSTORAGE, PERMISSIONISTORAGE);
                    }
                } else {
                    ActivityCompat.requestPermissions(CBoxActivity.this, PERMISSIONCAMERA, PERMISSIONICAMERA);
                }
            }
        });

        AttachmentB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                actOnClick();
            }
        });

        // Load Previous Conversation
        loadOfflineMessages(rePhoneNumberr); updateName();

        // Update Notification Token
        getNotificationToken(false);

        new Handler().postDelayed(new Runnable() {
            public void run() {
                // Version Update
                updateVersionNumber();
                // When general ghost mode is on, legal mode for this contact is switched off
                // locally and on the server before updateGhostMode runs.
                if (getFirstLine("Ghost", "GeneralGhost").equals("on")) {
                    changeLegalto("off");
                    updateServerFeaturesUser("Lock", "Off");
                }
                updateGhostMode();
                updateLegalMode();
                // Opening the chat resets this contact's unread counter to zero.
                updateNewMessageCount(rePhoneNumberr, 0);

                // Check for Message Seen Status
                boolean checkStatus = false;
                // A stored oMessageStatus shorter than 11 characters is not a full "yyyy-MM-dd
                // HH:mm:ss" time, so the contact is told the messages were seen now and that time
                // is stored; once a 19-character time is stored, later openings skip this.
                if (checkFileExist("oMessageStatus", rePhoneNumberr)) {
                    String tReE = getFirstLine("oMessageStatus", rePhoneNumberr);
                    if (tReE.length() < 11) {
                        checkStatus = true;
                    }
                }

                if (checkStatus) {
                    String timeNow = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                    updateFirebaseClientMessageStatus(timeNow);
                    writetoFile("oMessageStatus", rePhoneNumberr, timeNow);
                }

                // Load Profile Picture
                loadProfilePicture();
            }
        }, 1000);

        // Write Active Session Flag
        writetoFile("ActiveSession", "Session", rePhoneNumberr);
    }

    /**
     * Reads the contact's Build/Version node once. A missing node arrives as the text "null" and
     * falls back to this app's own versionCode; otherwise the stored text is parsed as an int into
     * reUserVersion.
     */
    public void updateVersionNumber() {
        FirebaseDatabase.getInstance().getReference("Database").child("Number").child(rblockA).child(rblockB).child(rblockC).child(rePhoneNumberr).child("Build").child("Version").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                String firebaseVersionName = "" + snapshot.getValue();
                if(firebaseVersionName.equals("null")) {
                    PackageInfo pInfo = null;
                    try {
                        pInfo = CBoxActivity.this.getPackageManager().getPackageInfo(getPackageName(), 0);
                    } catch (Exception e) {
                    }
                    reUserVersion = pInfo.versionCode;
                } else {
                    reUserVersion = Integer.parseInt(firebaseVersionName);
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
    }

    /**
     * Returns the day label for a "yyyy-MM-dd HH:mm:ss" time measured against the end of today, or
     * "" for empty input; parse errors reach the caller.
     */
    public String rePhraseSeenTime(String seenTime) throws ParseException {
        String timeF = "";
        if(seenTime.length() != 0) {
            String timeNow = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            String todayDay = timeNow.substring(0, timeNow.indexOf(" "));
            String tDay = todayDay + " 23:59:59";

            timeF = getDifferenceTimeTag(tDay, seenTime);
        }
        return timeF;
    }

    /**
     * Example: a 16-character value returns its first 3 characters, while a value of 13 characters
     * or fewer returns "#".
     */
    public String shortenPrivateNumbertoOriginal(String sholdString) {
        String actualString = "#";
        if(sholdString.length() > 13) {
            actualString = sholdString.substring(0, sholdString.length()-13);
            shortenPrivateNumbertoOriginal(actualString);
        }
        return actualString;
    }

    /**
     * Values longer than 13 characters are cut to start at their first "+", dropping any prefix;
     * shorter values come back unchanged. Example: "abc+12345678901" gives "+12345678901". A
     * longer value needs a "+", since an indexOf result of -1 makes substring throw.
     */
    public String shortenOriginalNumbertoOriginal(String sholdString) {
        String actualString = sholdString;
        if(sholdString.length() > 13) {
            actualString = sholdString.substring(sholdString.indexOf("+"));
            shortenOriginalNumbertoOriginal(actualString);
        }
        return actualString;
    }

    /**
     * Reads NotificationID under the contact's plain-number node once; a missing node arrives as
     * "null" and keeps the current reToken. With gmType true, sendMessage(0, null) runs from the
     * callback whether or not a token was found, and a cancelled read sends nothing.
     */
    public void getNotificationToken(boolean gmType) {
        String actualReNumber = "";
        actualReNumber = shortenOriginalNumbertoOriginal(rePhoneNumberr);
        FirebaseDatabase.getInstance().getReference("Database").child("Number").child(rblockA).child(rblockB).child(rblockC).child(actualReNumber).child("NotificationID").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                String updatedToken = "" + snapshot.getValue();
                if(!updatedToken.equals("null")) {
                    reToken = updatedToken;
                }
                if(gmType) {
                    sendMessage(0, null);
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
    }

    /**
     * Shows iV while the finger is down and hides it on release; returning false lets the view
     * still receive its normal click.
     */
    public static void performButtonEffect(View v, final ImageView iV) {
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        iV.setVisibility(View.VISIBLE);
                        break;
                    case MotionEvent.ACTION_UP:
                        iV.setVisibility(View.GONE);
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Vibrates, then shows a dialog whose two buttons only close it; fonts are set after show()
     * because the message and button views exist only once the dialog is shown.
     */
    public void comingSoonAlert(String message) {
        simpleVibrate(); // Vibrate Device
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Gilroy-Bold.ttf"),
                titleFont = Typeface.createFromAsset(getAssets(), "fonts/Gilroy-Heavy.ttf");

        AlertDialog alertDialog = new AlertDialog.Builder(CBoxActivity.this)
                .setMessage(message)
                .setCancelable(true)
                .setIcon(R.drawable.logo)
                .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .show();
        TextView textView = alertDialog.findViewById(android.R.id.message);
        Button textViewPositive = alertDialog.findViewById(android.R.id.button1), textViewCancel = alertDialog.findViewById(android.R.id.button3);
        textView.setTypeface(titleFont); textViewPositive.setTypeface(font); textViewCancel.setTypeface(font);
    }

    /**
     * Without storage permission it only requests it and the bar stays as it was. With permission,
     * an even cstatus opens the bar and brings each button and label to the front, and an odd one
     * hides the bar with all twelve views.
     */
    public void actOnClick() {
        if(checkPermissions(PERMISSIONSTORAGE)) {
            simpleVibrate(); // Vibrate Device
            if(cstatus%2==0) {
                cstatus++;
                CAttachmentbar.setVisibility(View.VISIBLE); CAttachmentbar.bringToFront();
                VisibleTopImageButton(aImage, tImage);
                VisibleTopImageButton(aVideo, tVideo);
                VisibleTopImageButton(aDoc, tDocuments);
                VisibleTopImageButton(aLocation, tLocation);
                VisibleTopImageButton(aContacts, tContacts);
                VisibleTopImageButton(aAudio, tAudio);
            } else {
                cstatus++;
                CAttachmentbar.setVisibility(View.GONE);
                aImage.setVisibility(View.GONE);
                tImage.setVisibility(View.GONE);
                aVideo.setVisibility(View.GONE);
                tVideo.setVisibility(View.GONE);
                aDoc.setVisibility(View.GONE);
                tDocuments.setVisibility(View.GONE);
                aLocation.setVisibility(View.GONE);
                tLocation.setVisibility(View.GONE);
                aContacts.setVisibility(View.GONE);
                tContacts.setVisibility(View.GONE);
                aAudio.setVisibility(View.GONE);
                tAudio.setVisibility(View.GONE);
            }
        } else {
            ActivityCompat.requestPermissions(CBoxActivity.this, PERMISSIONSTORAGE, PERMISSIONISTORAGE);
        }
    }

    /**
     * bringToFront keeps the button and its label drawn above the attachment bar they sit on.
     */
    public void VisibleTopImageButton(ImageButton i, TextView t) {
        i.setVisibility(View.VISIBLE); i.bringToFront();
        t.setVisibility(View.VISIBLE); t.bringToFront();
    }

    /**
     * Stops at the first permission not granted.
     */
    public boolean checkPermissions(String[] permissions) {
        int[] result = new int [permissions.length];
        for(int i = 0; i < permissions.length; i++) {
            result[i] = getApplicationContext().checkCallingOrSelfPermission(permissions[i]);
            // The check stops at the first permission not granted; an empty array counts as
            // granted.
            if (!(result[i]== PackageManager.PERMISSION_GRANTED)) { return false; }
        }
        return true;
    }

    /**
     * Closes the attachment bar first, then opens the image picker.
     */
    public void openAttachmentImage(View v) {
        actOnClick();
        showFileChooser("image");
    }

    public void openAttachmentVideo(View v) {
        actOnClick();
        showFileChooser("video");
    }

    public void openAttachmentAudio(View v) {
        actOnClick();
        comingSoonAlert("Coming Soon..");
    }

    public void openAttachmentPdf(View v) {
        actOnClick();
        comingSoonAlert("Coming Soon..");
    }

    public void openAttachmentContact(View v) {
        actOnClick();
        comingSoonAlert("Coming Soon..");
    }

    // File Selection Menu
    private void showFileChooser(String type) {
        // Image and video use ACTION_PICK on the MediaStore tables, audio and application use
        // ACTION_GET_CONTENT; all report back under FILE_SELECT_CODE, and any other type string
        // starts nothing.
        switch (type) {
            case "image":
                try {
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("image/*");
                    startActivityForResult(Intent.createChooser(intent,"Select a File to Send"), FILE_SELECT_CODE);
                } catch (Exception e) { }
                break;
            case "video":
                try {
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("video/*");
                    startActivityForResult(Intent.createChooser(intent,"Select a File to Send"), FILE_SELECT_CODE);
                } catch (Exception e) { }
                break;
            case "audio":
                try {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("audio/*");
                    startActivityForResult(Intent.createChooser(intent,"Select a File to Send"), FILE_SELECT_CODE);
                } catch (Exception e) { }
                break;
            case "application":
                try {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("application/*");
                    startActivityForResult(Intent.createChooser(intent,"Select a File to Send"), FILE_SELECT_CODE);
                } catch (Exception e) { }
                break;
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case SPEECH_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    // The first recognized phrase is appended after a space to whatever is already
                    // typed.
                    List<String> mList  = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    String resultt = mList.get(0);
                    String str = emojiEditText.getText().toString(); // get edittext string
                    emojiEditText.setText(str + " " + resultt);
                }
                break;
            case FILE_SELECT_CODE: {
                try{
                    if (resultCode == RESULT_OK) {
                        // Get the Uri of the selected file
                        Uri uri = data.getData();

                        // The name is split at its last ".": "report.pdf" gives base "report" and
                        // format ".pdf". PDF and DOCX keep their base name; others are renamed to
                        // the own number without its first character plus a timestamp, so picks
                        // with the same name don't collide in Storage. A name with no "." makes
                        // substring throw and the catch drops the pick.
                        String nameFile = getFileName(uri);
                        String nameFileFormat = nameFile.substring(nameFile.lastIndexOf("."));
                        String nameFileO = nameFile.substring(0, nameFile.lastIndexOf("."));
                        String nameFileSend; String tempNumb = myCPhoneNumberr.substring(1);
                        if(nameFileFormat.contains(".pdf") || nameFileFormat.contains(".docx")) {
                            nameFileSend = nameFileO;
                        } else {
                            String timeNow = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date());
                            nameFileSend = tempNumb + timeNow;
                        }

                        uploadDefaultImage(uri, nameFileSend, nameFileFormat, typeA);
                    }
                } catch(Exception e) { }
            } break;
            case CAMERA_REQUEST:
                if (resultCode == RESULT_OK) {
                    try{
                        CameraAA.setVisibility(View.VISIBLE);
                        // The shot is not uploaded here: the preview is shown, and the name, type
                        // "Image" and format ".jpg" are stored for the send button, which passes
                        // them to uploadDefaultImage.
                        String filePath = outPutfileUri.toString();
                        CameraAA.setImageURI(Uri.parse(filePath));
                        ifImage = true;
                        // Text entry stays disabled while a photo is pending, so onTextChanged
                        // can't clear ifImage. hideImage (sending the photo) and onBackPressed
                        // re-enable it.
                        emojiEditText.setEnabled(false);

                        String timeNow = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date());
                        String tempNumb = myCPhoneNumberr.substring(1);
                        imageMessage = tempNumb + timeNow; typeA = "Image";formattA = ".jpg";
                    } catch(Exception e) {}
                }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // OnClose
    @Override public void onBackPressed () {
        // Clearing myCPhoneNumberr makes the next processLoadingChat take the number from
        // MainActivity; the photo state is reset before finish, so a pending shot is discarded.
        try{
            myCPhoneNumberr = "";
            ifImage = false;
            emojiEditText.setEnabled(true);
            mSend.setVisibility(View.GONE);
            mSend.setVisibility(View.INVISIBLE); mSend.setEnabled(false);
            CameraAA.setImageBitmap(null); CameraAA.setVisibility(View.GONE);
            mSend.setVisibility(View.GONE);
            mSend.setEnabled(false);
            finish();
        }catch(Exception e) {}
    }

    /**
     * Clears the pending-photo state just before its upload starts: text entry comes back, send is
     * hidden and the preview is emptied and removed.
     */
    public void hideImage() {
        ifImage = false;
        emojiEditText.setEnabled(true);
        mSend.setVisibility(View.GONE);
        mSend.setVisibility(View.INVISIBLE); mSend.setEnabled(false);
        CameraAA.setVisibility(View.INVISIBLE);
        CameraAA.setImageBitmap(null); CameraAA.setVisibility(View.GONE);
    }

    /**
     * Shows a non-cancelable progress dialog and uploads uri to Storage at type + "/" + fileName +
     * format. On success it sends the chat message type + "¬" + name + format, for example
     * "Image¬" + name + ".jpg", through sendMessage type 1; a failure only closes the dialog.
     */
    public void uploadDefaultImage(Uri uri, final String fileName, final String nameFileFormat, final String type) {
        final ProgressDialog progressDialog  = new ProgressDialog(this);
        progressDialog.setTitle("Uploading..."); progressDialog.setCancelable(false); progressDialog.show();
        try {
            final StorageReference riversRef = FirebaseStorage.getInstance().getReference().child(type + "/" + fileName + nameFileFormat); Objects.requireNonNull(uri);
            final UploadTask uploadTask = riversRef.putFile(uri);
            uploadTask.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception exception) {
                    progressDialog.dismiss();
                }
            }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                    sendMessage(1, type + "¬" + fileName + nameFileFormat);
                    progressDialog.dismiss();
                }
            }).addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                @Override public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                    // Percent is transferred bytes times 100 over the total: 512 of 2048 bytes
                    // gives 25%. When the total size exceeds the threshold in the condition, the
                    // dialog closes and the upload is cancelled.
                    double progress = (100.0 * taskSnapshot.getBytesTransferred()) / taskSnapshot.getTotalByteCount();
                    if (taskSnapshot.getTotalByteCount() > 2.0642E08) {
                        progressDialog.dismiss(); uploadTask.cancel();
                    }
                    int p = (int) progress;
                    progressDialog.setMessage(p + "% Uploaded");
                }
            });
        } catch(Exception e) { }
    }

    /**
     * Content URIs use the provider's DISPLAY_NAME; for other schemes, or when no row comes back,
     * the last path segment of the URI is used.
     */
    public String getFileName(Uri uri) {
        String result = null;
        if (Objects.equals(uri.getScheme(), ContentResolver.SCHEME_CONTENT)) {
            try (Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } catch (Exception e) { }
        }
        if (result == null) {
            result = uri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1) { result = result.substring(cut + 1); }
        }
        return result;
    }

    // Update Seen Status
    public void updateFirebaseClientMessageStatus(String messageS) {
        // Writes the seen time under the contact's MessageStatus entry for the own number; contact
        // values longer than 13 characters, which carry a private prefix, are skipped.
        String actualReNumber = rePhoneNumberr;
        String MyNumber = myCPhoneNumberr;

        if(actualReNumber.length() <= 13) {
            FirebaseDatabase.getInstance().getReference("Database").child("Number").child(rblockA).child(rblockB).child(rblockC).child(actualReNumber).child("MessageStatus").child(MyNumber).setValue(messageS);
        }
    }

    // Scroll MyListView to Bottom
    void scrollMyListViewToBottom() {
        // Posted so the scroll runs after the adapter has laid out the newly added row.
        chatViewR.post(new Runnable() {
            @Override
            public void run() {
                chatViewR.scrollToPosition(cBoxAdapter.getItemCount() - 1);
            }
        });
    }

    /**
     * Example: "+12345678901" gives rblockA "+12", rblockB "3" and rblockC "34567", both of the
     * last two starting at index 3. Any prefix is stripped first; a plain number shorter than 8
     * characters makes substring throw.
     */
    public void divideReNumber(String reNumber) {
        // Initialize Block
        String plainNumber = shortenOriginalNumbertoOriginal(reNumber);
        rblockA = plainNumber.substring(0, 3);
        rblockB = plainNumber.substring(3, 4);
        rblockC = plainNumber.substring(3, 8);
    }

    /**
     * One line shows the emoji and attachment buttons; two or more lines hide them to give the
     * text room.
     */
    public void changeBottomMargin(int number) {
        if(number == 1) { CEmoji.setVisibility(CEmoji.VISIBLE); CAttachment.setVisibility(CAttachment.VISIBLE); }
        if(number == 2) { CEmoji.setVisibility(CEmoji.GONE); CAttachment.setVisibility(CAttachment.GONE); }
        if(number == 3) { CEmoji.setVisibility(CEmoji.GONE); CAttachment.setVisibility(CAttachment.GONE); }
        else if(number >= 4) { CEmoji.setVisibility(CEmoji.GONE); CAttachment.setVisibility(CAttachment.GONE); }
    }

    /**
     * lessmore 1 adds one to the stored count and any other value resets it to "0"; a missing file
     * counts as 0.
     */
    public void updateNewMessageCount(String phoneNumber, int lessmore) {
        int newM = 0;
        if(checkFileExist("NewMessageCount", phoneNumber)) {
            newM = Integer.parseInt(getFirstLine("NewMessageCount", phoneNumber));
        }

        if(lessmore == 1) {
            newM = newM + 1;
            writetoFile("NewMessageCount", phoneNumber, "" + newM);
        } else {
            writetoFile("NewMessageCount", phoneNumber, "0");
        }
    }

    /**
     * A contact ID wins, shown as "SM " plus the ID; otherwise the saved name, or the raw number
     * when the name is "No".
     */
    public void updateName() {
        // VellavoID
        if(!(reVellavoIDU.equals("#"))) {
            String reNameNumberN = "SM " + reVellavoIDU;
            nameNumber.setText(reNameNumberN);
        } else {
            if (reNameNumber.equals("No")) {
                nameNumber.setText(rePhoneNumberr);
            } else {
                nameNumber.setText(reNameNumber);
            }
        }
    }

    /**
     * type 0 sends the typed text and type 1 an uploaded attachment reference from
     * uploadDefaultImage. With type 3 and a pending photo it re-enables the text box and hides
     * send, and nothing is sent because only types 0 and 1 pass the check below.
     */
    public void sendMessage(int type, String name) {
        if(type == 3) {
            if (ifImage) {
                newMessage = name;
                emojiEditText.setEnabled(true);
                mSend.setVisibility(View.GONE); mSend.setEnabled(false);
            }
        }

        if(type == 0) {
            isAttachment = false;
            // Setting the text to null clears the box and fires onTextChanged, which hides the
            // send button again.
            try { newMessage = String.valueOf(emojiEditText.getText()); newMessage = newMessage.trim(); emojiEditText.setText(null); } catch(Exception e) {}
        } else { isAttachment = true; newMessage = name; }

        // Typed text containing "¬" is dropped, since that character marks attachment references;
        // empty text is dropped as well.
        if(((type == 0) && !(newMessage.contains("¬"))) || (type == 1)) {
            if (newMessage.length() != 0) {
                SMSMessage = newMessage;

                // Replace line breaks with HTML breaks
                StringBuilder outgoingBuilder = new StringBuilder();
                // Example: "a\nb" becomes "a<br />b<br />" and the last 6 characters are cut,
                // giving "a<br />b". Trimming earlier means the text never ends in a break.
                String[] lines = newMessage.split("\\r?\\n");
                for (String line : lines) {outgoingBuilder.append(line).append("<br />"); }
                newMessage = outgoingBuilder.toString(); newMessage = newMessage.substring(0, newMessage.length() - 6);

                String HM = getHM();
                // The outgoing sound plays on its own thread so the send doesn't wait for it.
                Thread t1 = new Thread() { public void run() { playSound("outgoing"); } }; t1.start();
                // The markers are reset on each send. A per-contact Ghost file decides the
                // personal marker, and only without that file does the general setting apply;
                // legal mode clears both ghost markers.
                personalGhost = "#"; generalGhost = "#"; myLegalS = "#";
                if(checkFileExist("Ghost",rePhoneNumberr) ) {
                    if (checkGhostMode()) {
                        personalGhost = "p~G~M~";
                    }
                } else {
                    if (getFirstLine("Ghost", "GeneralGhost").equals("on")) {
                        generalGhost = "p~G~M~";
                    }
                }
                if(getFirstLine("LegalMode",rePhoneNumberr).contains("L~G~M")) {
                    myLegalS = "L~G~M"; personalGhost = "#"; generalGhost = "#";
                }
                // Current Timestamp
                String timeDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());

                // VellavoID Status Check
                if (reVellavoIDU.equals("#")) {
                    // When the contact has no VellavoID, this device's ID is not sent either.
                    myVellavoIDD = "#";
                } else {
                    checkVellavoMessage = true;
                }

                // Field layout of every stored chat line, split on the delimiter: 0 and 1 are "#",
                // 2 is the text with line breaks as "<br />", 3 the time from getHM, 4 the full
                // timestamp, 5 and 6 the personal and general ghost values, 7 the contact's
                // VellavoID, 8 the private prefix, 9 the sent status and 10 the legal value.
                // loadOfflineMessages reads these positions back, so reordering fields breaks
                // existing chat files.
                String outgoingMessage = "#" + "\u236d" + "#" + "\u236d" + newMessage + "\u236d" + HM + "\u236d" + timeDate + "\u236d" + personalGhost + "\u236d" + generalGhost + "\u236d" + reVellavoIDU + "\u236d" + privateNumber + "\u236d" + "Sent" + "\u236d" + myLegalS + "\u236d";
                // The recipient's copy mirrors the sender's line: text and time sit in fields 0
                // and 1, and "#" fills 2 and 3. It carries this device's VellavoID, not the
                // contact's. Translation replaces only its first field.
                String incomingMessage = newMessage + "\u236d" + HM + "\u236d" + "#" + "\u236d" + "#" + "\u236d" + timeDate + "\u236d" + personalGhost + "\u236d" + generalGhost + "\u236d" + myVellavoIDD + "\u236d" + privateNumber + "\u236d" + "Sent" + "\u236d" + myLegalS + "\u236d";

                //scroll to bottom
                try {
                    timeDateCheckAdd(timeDate);
                    // The row shows SMSMessage with real line breaks, not the "<br />" form
                    // written to disk; timeDateCheckAdd first adds a day separator when the day
                    // changed.
                    arrayList.add(getObjectWithData("#", "#", SMSMessage, HM, timeDate, personalGhost, generalGhost, reVellavoIDU, privateNumber, "Sent", myLegalS));
                    cBoxAdapter.updateList(arrayList);
                    scrollMyListViewToBottom();
                } catch (Exception e) { }

                // Disk writes, network calls and the notification run on a new thread, and any
                // exception there is dropped.
                Thread g = new Thread() { public void run() { try { onSendButtonB(incomingMessage, outgoingMessage); } catch (Exception ignored) {}}}; g.start();
            }
        }
    }

    /**
     * Starts a fresh list and clears relastDay, so separators are rebuilt from the stored times.
     */
    public void loadOfflineMessages(String phoneNumber) {
        try { arrayList = new ArrayList<>(); relastDay = ""; } catch(Exception e) { }
        try { File chatsDir = new File(getCacheDir(), "cbox"); if (!chatsDir.exists()) { chatsDir.mkdirs(); } } catch (Exception e) { }

        try {
            BufferedReader reader;
            File chatsDir = new File(getCacheDir() + "/cbox/", phoneNumber);
            // A sender whose first lines are all ghost lines has no chat file yet.
            reader = new BufferedReader(chatsDir.exists() ? new FileReader(chatsDir) : new StringReader(""));
            // Each non-empty line is split on the delimiter: fields 0 to 3 go to the row in order,
            // field 4 drives the day separator and field 10 is the legal value. Fields 0 and 2,
            // the two text positions, get "<br />" turned back into line breaks; the empty first
            // line left by writeCBox is skipped.
            String mLine = "";
            while ((mLine = reader.readLine()) != null) {
                if(mLine.length() != 0) {
                    String outStr = "", InStr = "", OHM = "", IHM = "", iMyLegal = "";
                    Scanner scanner = new Scanner(mLine).useDelimiter("\u236d");
                    int p = 0;
                    // Split Data by Delimiter
                    while (scanner.hasNext()) {
                        String data = scanner.next();
                        // Scan Sequence
                        if (p == 0) { outStr = data; }
                        else if (p == 1) { InStr = data; }
                        else if (p == 2) { OHM = data; }
                        else if (p == 3) { IHM = data; }
                        else if (p == 4) { relastTime = data; }
                        else if (p == 10) { iMyLegal = data; }
                        p++;
                    }
                    outStr = transformLineMessage(outStr);
                    OHM = transformLineMessage(OHM);

                    timeDateCheckAdd(relastTime);
                    arrayList.add(getObjectWithData(outStr, InStr, OHM, IHM, "#", "", "", "", "", "", iMyLegal));
                }
            }

            // Temperory Ghost File - Sent Ghost Messages
            try {
                // Ghost lines saved for this contact are shown after the stored history, with
                // fields 5 and 6 as ghost markers, and the file is deleted once read, so each
                // appears on only one opening.
                File ghostFile = new File(getCacheDir() + "/temperoryGhost/", phoneNumber);
                if (ghostFile.exists()) {
                    BufferedReader reader1;
                    FileReader fileReader = new FileReader(ghostFile);
                    reader1 = new BufferedReader(fileReader);
                    while ((mLine = reader1.readLine()) != null) {
                        if(mLine.length() != 0) {
                            String outStr = "", InStr = "", IPersonalGhost = "", IgeneralGhost = "";
                            Scanner scanner = new Scanner(mLine).useDelimiter("\u236d");
                            int p = 0;
                            // Split Data by Delimiter
                            while (scanner.hasNext()) {
                                String data = scanner.next();
                                // Scan Sequence
                                if (p == 0) { outStr = data; }
                                else if (p == 1) { InStr = data; }
                                else if (p == 4) { relastTime = data; }
                                else if (p == 5) { IPersonalGhost = data; }
                                else if (p == 6) { IgeneralGhost = data; break; }
                                p++;
                            }
                            outStr = transformLineMessage(outStr);

                            timeDateCheckAdd(relastTime);
                            arrayList.add(getObjectWithData(outStr, InStr, "", "", "#", IPersonalGhost, IgeneralGhost, "", "", "", ""));
                        }
                    }
                    reader1.close();
                    ghostFile.delete();
                }
            } catch (Exception e) { }

            try {
                reader.close();
            } catch (Exception e) {
                reader.close();
            } finally {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        catch(Exception e) {}
        // A new adapter is built over the new list on every load, with this activity as click and
        // long-click listener.
        cBoxAdapter = new ChatBoxAdapter(CBoxActivity.this, arrayList); cBoxAdapter.setClickListener(CBoxActivity.this); cBoxAdapter.setLongClickListener(CBoxActivity.this);
        chatViewR.setAdapter(cBoxAdapter);
    }

    /**
     * Reverses the conversion in sendMessage: "a<br />b" becomes "a\nb", and text without "<br />"
     * comes back unchanged.
     */
    public String transformLineMessage(String largeMessage) {
        if(largeMessage.contains("<br />")) {
            StringBuilder incomingBuilder = new StringBuilder();
            String[] lines = largeMessage.split("<br />");
            for (String line : lines) {
                incomingBuilder.append(line).append("\n");
            }
            largeMessage = incomingBuilder.toString();
            largeMessage = largeMessage.substring(0, largeMessage.length() - 1);
        }
        return largeMessage;
    }

    /**
     * A per-contact Ghost file sets the switch icon and rewrites the file as "on" or "off";
     * without that file only generalGhost is set when general mode is on, and the icon keeps its
     * layout state.
     */
    public void updateGhostMode() {
        if(checkFileExist("Ghost",rePhoneNumberr) ) {
            if (checkGhostMode()) {
                changeGhostto("on");
            } else {
                changeGhostto("off");
            }
        } else {
            if (getFirstLine("Ghost", "GeneralGhost").equals("on")) {
                generalGhost = "p~G~M~";
            }
        }
    }

    /**
     * Rewrites LegalMode with "L~G~M" or "off" and sets the lock icon to match; a missing file
     * counts as off.
     */
    public void updateLegalMode() {
        if (checkLegalMode()) {
            changeLegalto("on");
        } else {
            changeLegalto("off");
        }
    }

    /**
     * Adds a separator row carrying the day label only when that label differs from relastDay, so
     * three messages from today share one "Today" row. An empty timeDate adds nothing, and parse
     * errors reach the caller.
     */
    public void timeDateCheckAdd(String timeDate) throws ParseException {
        String fS = "";
        if(timeDate.length() != 0) {
            String timeNow = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            String todayDay = timeNow.substring(0, timeNow.indexOf(" "));
            String tDay = todayDay + " 23:59:59";

            fS = getDifferenceTimeTag(tDay, timeDate);
        }

        if(!(fS.length() == 0)) {
            if (!(fS.equals(relastDay))) {
                relastDay = fS;
                arrayList.add(getObjectWithData("#", "#", "#", "#", fS, "#", "#", "#", "#", "#", "#"));
            }
        }
    }

    public String getDifferenceTimeTag(String tDay, String timeDate) throws ParseException {
        // Time Difference
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Days are the difference divided by 86,400,000 ms, truncated toward zero, measured from
        // today 23:59:59. Today 10:00:00 is about 14 hours earlier, 0 days, "Today"; yesterday
        // 10:00:00 is about 38 hours earlier, -1, "Yesterday"; anything older keeps its
        // "yyyy-MM-dd" part.
        Date d1 = simpleDateFormat.parse(timeDate);
        Date d2 = simpleDateFormat.parse(tDay);
        long diff = d1.getTime() - d2.getTime();
        long diffDays = diff / (24 * 60 * 60 * 1000);
        String onlyDay = timeDate.substring(0, timeDate.indexOf(" "));

        String fS = onlyDay;
        if(diffDays == 0) { fS = "Today"; } else if(diffDays == -1) { fS = "Yesterday"; }
        return fS;
    }

    /**
     * Passes its arguments in the same order to the CBoxPopulate constructor.
     */
    public CBoxPopulate getObjectWithData(String OMessage, String IMessage, String OHM, String IHM, String supMessage, String pGhost, String gGhost, String vellavoID, String privateStatus, String sentStatus, String myLegal) {
        return new CBoxPopulate(OMessage, IMessage, OHM, IHM, supMessage, pGhost, gGhost, vellavoID, privateStatus, sentStatus, myLegal);
    }

    /**
     * Appends "\n" + message, so the file begins with an empty line and each message sits on its
     * own line; when the file can't be created it returns without writing.
     */
    public void writeCBox(String phonenumber, String message) {
        try {
            File chatsDir = new File(getCacheDir(), "cbox");
            if (!chatsDir.exists()) {
                chatsDir.mkdirs();
            }
        } catch (Exception e) {
        }
        File file;
        try {
            file = new File(getCacheDir() + "/cbox/", phonenumber);
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (Exception e) {
            return;
        }

        FileWriter fileWriter = null;
        try {
            fileWriter = new FileWriter(file, true);
            fileWriter.write("\n" + message);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fileWriter != null) {
                    fileWriter.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each line of LanguageActivity.languageListCodes that contains the saved name yields the text
     * after its first "~" without the line's last character, and the last match wins. With no
     * match or a failure, language keeps its value; the label always shows the saved name.
     */
    public void loadLanguageList() {
        String tLanguage = "Translation OFF";
        try { tLanguage = getFirstLine("SelectedLanguage", rePhoneNumberr); } catch(Exception e) { }

        try {
            List<String> languagelistcode = Arrays.asList(LanguageActivity.languageListCodes.split("\\r?\\n"));
            for(int i = 0 ; i < languagelistcode.size() ; i++) {
                if(languagelistcode.get(i).contains(tLanguage)) {
                    language = languagelistcode.get(i).substring((languagelistcode.get(i).indexOf("~") + 1), languagelistcode.get(i).length() - 1);
                }
            }
        } catch(Exception e) {}

        languageShow.setText(tLanguage);
    }

    // Google Speech to Text API
    private void displaySpeechRecognizer() {
        // language is refreshed from the saved selection first; the result arrives in
        // onActivityResult under SPEECH_REQUEST_CODE.
        loadLanguageList();
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, language);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE,language);
        intent.putExtra(RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE, language);
        startActivityForResult(intent, SPEECH_REQUEST_CODE);
    }

    public void openEmoji(View v) {
        // A new popup bound to emojiEditText is built on each call and toggled.
        EmojiPopup popup = EmojiPopup.Builder.fromRootView(v).build(emojiEditText);
        popup.toggle(); //Toggles visibility of the Popup.
        popup.isShowing();  //Returns true when Popup is showing.
    }

    /**
     * Closes the screen without the state reset done in onBackPressed.
     */
    public void closeCBox(View v) {
        finish();
    }

    /**
     * Replaces the whole file with data, with no trailing newline, creating folder and file as
     * needed; getFirstLine reads it back. Errors are swallowed, so a failed write leaves the old
     * value.
     */
    public void writetoFile(String folderName, String fileName, String data) {
        try {
            File chatsDir = new File(getCacheDir(), folderName);
            if (!chatsDir.exists()) {
                chatsDir.mkdirs();
            }
        } catch (Exception e) { }
        try {
            File file = new File(getCacheDir() + "/" + folderName + "/", fileName);
            if (!file.exists()) {
                file.createNewFile();
            }

            FileWriter fileWriter = null;
            try{
                fileWriter = new FileWriter(file, false);
                fileWriter.write(data);

            } catch(Exception e) {
            }
            finally{
                fileWriter.close();
            }

        } catch (Exception e) {
        }
    }

    // Ghost Mode Onclient
    public void configureGhostMode(View v) {
        // Ghost and legal modes exclude each other: switching ghost on is refused with an alert
        // while legal mode is on, while switching it off always goes through.
        playGhostEffect(); // Play Ghost Mode Effect
        if (checkGhostMode()) {
            changeGhostto("off");
        } else {
            if(checkLegalMode()) {
                legalModeAlert("Please Revoke Legal Mode");
            } else {
                changeGhostto("on");
            }
        }
    }

    /**
     * Turning legal mode on switches ghost off first and records the lock on the server as
     * "L~G~M"; turning it off records "Off".
     */
    public void configureLegalMode(View v) {
        playLegalEffect(); // Play Legal Mode Effect
        if(checkLegalMode()) {
            changeLegalto("off");
            updateServerFeaturesUser("Lock", "Off");
        } else {
            if(checkGhostMode()) {
                changeGhostto("off");
            }
            changeLegalto("on");
            updateServerFeaturesUser("Lock", "L~G~M"); // Lock Type: Ghost/Legal
            legalModeAlert("Legal Mode Ordained");
        }
    }

    /**
     * Writes under the contact's Features/<property>/<own number>, so the setting is stored where
     * the contact's node holds it; contact values over 13 characters are skipped.
     */
    public void updateServerFeaturesUser(String property, String values) {
        if(rePhoneNumberr.length() <= 13) {
            FirebaseDatabase.getInstance().getReference("Database").child("Number").child(rblockA).child(rblockB).child(rblockC).child(rePhoneNumberr).child("Features").child(property).child(myCPhoneNumberr).setValue(values);
        }
    }

    /**
     * A missing file means off; any stored value other than "off" counts as on.
     */
    public boolean checkGhostMode() {
        boolean check;String ghostM = "off";
        if (checkFileExist("Ghost", rePhoneNumberr)) {
            ghostM = getFirstLine("Ghost", rePhoneNumberr);
        }
        check = !(ghostM.equals("off"));
        return check;
    }

    /**
     * "off" in any letter case counts as off, as does a missing file; any other value, such as
     * "L~G~M", counts as on.
     */
    public boolean checkLegalMode() {
        boolean checkG = true;
        String legalGmode = "off";
        if(checkFileExist("LegalMode", rePhoneNumberr)) {
            legalGmode = getFirstLine("LegalMode", rePhoneNumberr);
        }
        if(legalGmode.equalsIgnoreCase("off")) { checkG = false; }
        return checkG;
    }

    /**
     * "on" writes "L~G~M" and any other status writes "off", with the lock icon changed to match.
     */
    public void changeLegalto(String status) {
        if (status.equals("on")) {
            image.setImageResource(R.drawable.locka);
            writetoFile("LegalMode", rePhoneNumberr, "L~G~M");
        } else {
            image.setImageResource(R.drawable.lock);
            writetoFile("LegalMode", rePhoneNumberr, "off");
        }
    }

    /**
     * The status is written as given, so checkGhostMode sees on for any value but "off".
     */
    public void changeGhostto(String status) {
        writetoFile("Ghost", rePhoneNumberr, status);
        if (status.equals("on")) {
            imageGhost.setImageResource(R.drawable.onbutton);
        } else {
            imageGhost.setImageResource(R.drawable.offbutton);
        }
    }

    /**
     * Speech input needs RECORD_AUDIO; without it the tap only requests the permission.
     */
    public void showGooglemic(View v) {
        if (checkPermissions(RECORDPERMISSION)) {
            displaySpeechRecognizer();
        } else {
            ActivityCompat.requestPermissions(CBoxActivity.this, RECORDPERMISSION, PERMISSIONIRECORD);
        }
    }

    /**
     * The first callback only increments initializeOff. Later picks resolve the code as
     * loadLanguageList does, save the name, refresh the label and publish it under the contact's
     * Features/Language.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View selectedView, int pos, long id) {
        String item = parent.getItemAtPosition(pos).toString();
        if(initializeOff > 0) {
            try {
                List<String> languagelistcode = Arrays.asList(LanguageActivity.languageListCodes.split("\\r?\\n"));
                for(int i = 0 ; i < languagelistcode.size() ; i++) {
                    if(languagelistcode.get(i).contains(item)) {
                        language = languagelistcode.get(i).substring((languagelistcode.get(i).indexOf("~") + 1), languagelistcode.get(i).length() - 1);
                    }
                }
            } catch(Exception e) {}

            writetoFile("SelectedLanguage", rePhoneNumberr, item);
            languageShow.setText(item);
            loadLanguageList();
            updateServerFeaturesUser("Language", item);
        }
        initializeOff++;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        System.out.println("OnNothing Selected");
    }

    /**
     * Runs on the worker thread from sendMessage. Lines with the ghost marker stay out of local
     * history, the clist entry and the chat order; the status is written next, then the recipient
     * copy, then the notification.
     */
    public void onSendButtonB(String incomingMessage, String outgoingMessage) {
        if (!(outgoingMessage.contains("p~G~M~"))) {
            writeCBox(rePhoneNumberr, outgoingMessage);

            checkChatOrder(rePhoneNumberr);
            writetoFile("clist", rePhoneNumberr, outgoingMessage);
        }

        // Check Internet Connection and Sent Status
        if (isNetworkConnected()) {
            updateFirebaseClientMessageStatus(myCPhoneNumberr, rePhoneNumberr, "Sent");
        } else {
            updateFirebaseClientMessageStatus(myCPhoneNumberr, rePhoneNumberr, "No Internet");
        }

        // Check for Translation
        checkTranslationandSend(incomingMessage); // cbox & clist update

        pushFCMNotification(getString(R.string.smatterfcmkey), reToken);
    }

    public void checkTranslationandSend(String message) {
        // Find what language Re-Selected
        String reTSelectedLanguage = "Translation OFF";
        // A missing ReSelectedLanguage file gives "", which the check below treats like
        // "Translation OFF".
        try {reTSelectedLanguage = getFirstLine("ReSelectedLanguage", rePhoneNumberr); } catch (Exception e) { }

        // Turn Translation off once the Translation Limit is exceeded
        int usedLimit = 0;
        // Once MainActivity.newLimitUsed, parsed as an int, exceeds fullTranslationLimit,
        // translation is off; an unparsable value counts as 0.
        try {usedLimit = Integer.parseInt(MainActivity.newLimitUsed.trim()); } catch(Exception e) {}
        if(usedLimit > MainActivity.fullTranslationLimit) { reTSelectedLanguage = "Translation OFF"; }

        // Attachments and the values "Select Language" or empty skip translation as well.
        if(reTSelectedLanguage.equals("Translation OFF") || isAttachment || reTSelectedLanguage.equals("Select Language") || reTSelectedLanguage.length() == 0) {
            writeReIncomingMessage(message);
        } else {
            getTranslationandWriteIncomingMessage(message, getLangCode(reTSelectedLanguage));
        }
    }

    public void getTranslationandWriteIncomingMessage(String translationReturn, String toTranslateLanguageCode) {
        try {
            translationRet = translationReturn;
            updateLimit = 0;

            // updateLimit is the length of the whole incoming line, fields included, plus the
            // count already used; it is reported to the server only after a successful
            // translation.
            try { updateLimit = translationReturn.length(); updateLimit = updateLimit + (Integer.parseInt(MainActivity.newLimitUsed)); } catch (Exception ignored) {}

            // Only the text before the first delimiter is translated; the rest, starting at that
            // delimiter, is appended back unchanged, so the time and marker fields survive.
            String firstPart = translationReturn.substring(0, translationReturn.indexOf("\u236d")), secondPart = translationReturn.substring(translationReturn.indexOf("\u236d"));
            AsyncTask.execute(new Runnable() {
                // Runs on AsyncTask's executor; any failure falls back to sending the untranslated
                // line.
                @Override public void run() {
                    try {
                        Translate translate = TranslateOptions.newBuilder().setApiKey(getString(R.string.smatterlgkey)).setHost(getString(R.string.translate_host)).build().getService();
                        Translation translation = translate.translate(firstPart, Translate.TranslateOption.sourceLanguage(""), Translate.TranslateOption.targetLanguage(toTranslateLanguageCode));
                        writeReIncomingMessage(translation.getTranslatedText() + secondPart);

                        // Update Server on Translation Limit Used
                        updateServerTranslationLimit(updateLimit);
                    } catch (Exception e) { writeReIncomingMessage(translationReturn); }
                }
            });
        } catch (Exception e) { }
    }

    /**
     * Reports under this user's own Features/LanguageLimit, splitting MainActivity.myPhoneNumberr
     * into blocks the same way divideReNumber does.
     */
    public void updateServerTranslationLimit(int newUsedLimit) {
        String updateLimit = "" + newUsedLimit;

        FirebaseDatabase.getInstance().getReference("Database").child("Number").child(MainActivity.myPhoneNumberr.substring(0,3)).child(MainActivity.myPhoneNumberr.substring(3,4)).child(MainActivity.myPhoneNumberr.substring(3,8)).child(MainActivity.myPhoneNumberr).child("Features").child("LanguageLimit").setValue(updateLimit);
    }

    /**
     * Returns the text after the first tab of the last LanguageActivity.Lang_Code line containing
     * langt, or "en" when none does.
     */
    public static String getLangCode(String langt) {
        String LangC = "en";
        List<String> mylang = Arrays.asList(LanguageActivity.Lang_Code.split("\\r?\\n"));
        for (int i = 0; i < mylang.size(); i++) {
            if (mylang.get(i).contains(langt)) {
                LangC = mylang.get(i).substring((mylang.get(i).indexOf("\t") + 1));
            }
        }
        return LangC;
    }

    /**
     * Both numbers lose any prefix first, which also reassigns the static myCPhoneNumberr. The
     * line is pushed as a new child under UnreadChats/CBox/<own number>, while CList/<own number>
     * is overwritten and so holds only the latest line.
     */
    public void writeReIncomingMessage(String message) {
        String RePNumber = shortenOriginalNumbertoOriginal(rePhoneNumberr);
        myCPhoneNumberr = shortenOriginalNumbertoOriginal(myCPhoneNumberr);

        DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference("Database").child("Number").child(rblockA).child(rblockB).child(rblockC).child(RePNumber).child("UnreadChats");
        mDatabase.child("CBox").child(myCPhoneNumberr).push().setValue(message);
        mDatabase.child("CList").child(myCPhoneNumberr).setValue(message);
    }

    /**
     * Written under the own number's MessageStatus/<contact>; contact values over 13 characters
     * are skipped.
     */
    public void updateFirebaseClientMessageStatus(String MyPhoneNumberr, String Phonenumberr, String messageStatus) {

        if(Phonenumberr.length() <= 13) {
            FirebaseDatabase.getInstance().getReference("Database").child("Number").child(MainActivity.myPhoneNumberr.substring(0, 3)).child(MainActivity.myPhoneNumberr.substring(3, 4)).child(MainActivity.myPhoneNumberr.substring(3, 8)).child(MyPhoneNumberr).child("MessageStatus").child(Phonenumberr).setValue(messageStatus);
        }
    }

    /**
     * Sends through the default SmsManager without sent or delivery callbacks; failures are
     * dropped.
     */
    public void sendMessageasSMS(String PhoneNumber, String message) {
        try {
            android.telephony.SmsManager smsMan = android.telephony.SmsManager.getDefault();
            smsMan.sendTextMessage(PhoneNumber, null, message, null, null);
        } catch (Exception e) {
        }
    }

    /**
     * Any active network counts as connected; internet reachability is not checked.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null;
    }

    /**
     * Only tests existence; an exception reads as false.
     */
    public boolean checkFileExist(String folderName, String fileName) {
        boolean exist = false;
        try {
            File chatsDir = new File(getCacheDir() + "/" + folderName + "/", fileName);
            exist = chatsDir.exists();
        } catch (Exception e) {
        }
        return exist;
    }

    /**
     * Returns "" when the file is missing or unreadable and null when it is empty, so callers that
     * call equals on the result need the file to hold a line.
     */
    public String getFirstLine(String folderName, String file) {
        BufferedReader reader;
        String mLine = "";
        try {
            File chatsDir = new File(getCacheDir() + "/" + folderName + "/", file);
            reader = new BufferedReader(new FileReader(chatsDir));
            mLine = reader.readLine();
            try {
                reader.close();
            } catch (Exception e) {
                reader.close();
            } finally {
                reader.close();
            }
        } catch (Exception e) {
        }
        return mLine;
    }


    /**
     * Rewrites chatorder/chatlist from scratch, one entry per line in list order.
     */
    public void updateChatOrder(ArrayList<String> chatorderArray) {
        try {
            File chatsDir = new File(getCacheDir(), "chatorder");
            if (!chatsDir.exists()) {
                chatsDir.mkdir();
            }
        } catch (Exception e) {
        }
        try {
            File chatsDir = new File(getCacheDir() + "/chatorder/", "chatlist");
            if (chatsDir.exists()) {
                chatsDir.delete(); chatsDir.createNewFile();
            } else {
                chatsDir.createNewFile();
            }
            FileWriter fileWriter = new FileWriter(chatsDir, true);
            StringBuilder stringBuilder = new StringBuilder();
            for(int i = 0 ; i < chatorderArray.size() ; i++) {
                stringBuilder.append(chatorderArray.get(i)).append("\n");
            }
            fileWriter.write(stringBuilder.toString());
            fileWriter.close();
        } catch (Exception e) { }
    }

    /**
     * Moves orderRe to the top of the chat order and drops its other copies: "B\nA\nC" with "A"
     * becomes "A\nB\nC". A missing list file is created empty, giving just "A".
     */
    public void checkChatOrder(String orderRe) {
        ArrayList<String> chatorderReArray = new ArrayList<>();
        chatorderReArray.add(orderRe);
        try {
            File chatsDir = new File(getCacheDir(), "chatorder");
            if (!chatsDir.exists()) {
                chatsDir.mkdirs();
            }
        } catch (Exception e) {
        }
        try {
            File chatsDir = new File(getCacheDir() + "/chatorder/", "chatlist");
            BufferedReader reader;
            if (!chatsDir.exists()) {
                chatsDir.createNewFile();
            }
            String mLine = ""; reader = new BufferedReader(new FileReader(chatsDir));
            while ((mLine = reader.readLine()) != null) {
                if(!(mLine.equals(orderRe))) {
                    chatorderReArray.add(mLine);
                }
            }
            try {
                reader.close();
            } catch (Exception e) {
                reader.close();
            } finally {
                reader.close();
            }
        } catch (Exception e) {
        }

        updateChatOrder(chatorderReArray);
    }

    /**
     * Formatting then parsing drops milliseconds; minutes and seconds are zero-padded but hours
     * aren't, giving "9:05:07" or "14:30:00".
     */
    public String getHM() {
        Date date = null;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            date = sdf.parse(sdf.format(new Date()));
        } catch (Exception e) {
        }
        String str_minute = "" + date.getMinutes();
        if (str_minute.length() == 1) {
            str_minute = "0" + str_minute;
        }
        String str_second = "" + date.getSeconds();
        if (str_second.length() == 1) {
            str_second = "0" + str_second;
        }
        String HMTimeNew = date.getHours() + ":" + str_minute + ":" + str_second;
        return HMTimeNew;
    }

    /**
     * Adds nothing to the base class behaviour.
     */
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Same dialog as comingSoonAlert, without the vibration.
     */
    public void legalModeAlert(String message) {
        String fontPath = "fonts/Gilroy-Bold.ttf", fontPathBold = "fonts/Gilroy-Heavy.ttf";
        Typeface font = Typeface.createFromAsset(getAssets(), fontPath), titleFont = Typeface.createFromAsset(getAssets(), fontPathBold);

        AlertDialog alertDialog = new AlertDialog.Builder(CBoxActivity.this)
                .setMessage(message)
                .setCancelable(true)
                .setIcon(R.drawable.logo)
                .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .show();
        TextView textView = alertDialog.findViewById(android.R.id.message);
        Button textViewPositive = alertDialog.findViewById(android.R.id.button1), textViewCancel = alertDialog.findViewById(android.R.id.button3);
        textView.setTypeface(titleFont); textViewPositive.setTypeface(font); textViewCancel.setTypeface(font);
    }

    /**
     * Vibrates 100 ms at default amplitude on API 26 and later; older versions use the deprecated
     * duration call.
     */
    public void simpleVibrate() {
        Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            //deprecated in API 26
            v.vibrate(100);
        }
    }

    /**
     * Raises music volume to MainActivity.fullVolume for the legal sound and restores
     * originalVolume when it finishes; vibrates 200 ms on API 26 and later, 500 ms before.
     */
    public void playLegalEffect() {
        MainActivity.audio.setStreamVolume(AudioManager.STREAM_MUSIC, MainActivity.fullVolume, 0);

        Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            //deprecated in API 26
            v.vibrate(500);
        }

        MediaPlayer mediaPlayer = MediaPlayer.create(this, R.raw.legals);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                MainActivity.audio.setStreamVolume(AudioManager.STREAM_MUSIC, MainActivity.originalVolume, 0);
            }
        });
        mediaPlayer.start();
    }

    /**
     * Plays only in normal ringer mode with originalVolume at least 1; music volume is set to half
     * of fullVolume plus one, so 15 gives 8, and restored afterwards.
     */
    public void playSound(String type) {
        // Check if Sound Allowed
        if(MainActivity.audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            // Check Volume. If Volume == 0, the sound will be playerd at Vibration Mode
            if (MainActivity.originalVolume >= 1) {
                MainActivity.audio.setStreamVolume(AudioManager.STREAM_MUSIC, MainActivity.fullVolume / 2 + 1, 0);
                playNotificationSound(MainActivity.audio, MainActivity.originalVolume, type);
            }
        }
    }

    /**
     * "incoming" and "ghost" pick their own sounds and anything else plays the outgoing one; on
     * completion the volume is restored and the player released.
     */
    public void playNotificationSound(final AudioManager audioManager, final int originalVolume, final String type) {
        MediaPlayer mediaPlayer = null;
        if(type.equals("incoming")) { mediaPlayer = MediaPlayer.create(this, R.raw.incoming); } else if(type.equals("ghost")) { mediaPlayer = MediaPlayer.create(this, R.raw.onof); } else { mediaPlayer = MediaPlayer.create(this, R.raw.outgoing); }
        mediaPlayer.start();
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                try{ audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0); } catch(Exception e) { }
                mp.release();
            }
        });
    }

    /**
     * Vibrates each time, and adds the ghost sound only under the same ringer and volume
     * conditions as playSound.
     */
    public void playGhostEffect() {
        simpleVibrate();
        // Check if Sound Allowed
        if(MainActivity.audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            // Check Volume. If Volume == 0, the sound will be playerd at Vibration Mode
            if (MainActivity.originalVolume >= 1) {
                MainActivity.audio.setStreamVolume(AudioManager.STREAM_MUSIC, MainActivity.fullVolume / 2 + 1, 0);
                playNotificationSound(MainActivity.audio, MainActivity.originalVolume,"ghost");
            }
        }
    }

    /**
     * Example: "Image¬x.jpg" becomes "📷 Photo". An attachment with an unlisted extension keeps its
     * raw text, and text without "¬" comes back unchanged.
     */
    public String transformMessageAttachment(String message) {
        //filter message type for notification preview
        if (message.contains("¬")) {
            String extt = message.substring(message.lastIndexOf("."));
            if (extt.equals(".jpg") || extt.equals(".png") || extt.equals(".jpeg")) {
                message = "📷 Photo";
            } else if (extt.equals(".mp4") || extt.equals(".mpeg") || extt.equals(".avi")) {
                message = "🎥 Video";
            } else if (extt.equals(".pdf") || extt.contains(".doc") || extt.contains(".ppt")) {
                message = "📝 Document";
            }
        }
        return message;
    }

    public void pushFCMNotification(final String AUTH_KEY_FCM, final String USER_TOKEN) {
        // The typed text is taken now: a next send overwrites SMSMessage before this task runs.
        final String sentMessage = SMSMessage;
        // POSTs to the URL in fcm_send_url with the key in the Authorization header. The response
        // body is saved under this user's NotificationUpdate through updateFirebase, and any error
        // drops the notification.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(getString(R.string.fcm_send_url));
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setUseCaches(false);
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Authorization", "key=" + AUTH_KEY_FCM);
                    conn.setRequestProperty("Content-Type", "application/json");

                    // Mutates the static own-number field: from here it carries the private prefix
                    // until writeReIncomingMessage strips it again. The notification title is that
                    // number alone, or number + "~" + VellavoID when an ID is set.
                    if(!(privateNumber.equals("#"))) { myCPhoneNumberr = privateNumber + myCPhoneNumberr; }
                    // VellavoID
                    String myPNO = myVellavoIDD.equals("#") ? myCPhoneNumberr : myCPhoneNumberr + "~" + myVellavoIDD;

                    // Attachment messages become a short label chosen by the text after the last
                    // "."; other text is sent as typed, with its line breaks.
                    String messageBody = transformMessageAttachment(sentMessage);

                    // The payload is {"to": token, "data": {"title", "body", "priority": "high"},
                    // "android": {}}.
                    JSONObject json = new JSONObject();
                    json.put("to", USER_TOKEN.trim());
                    JSONObject info = new JSONObject();
                    info.put("title", myPNO);
                    info.put("body", messageBody);
                    json.put("data", info);

                    JSONObject android = new JSONObject();
                    info.put("priority", "high");
                    json.put("android", android);

                    OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                    wr.write(json.toString());
                    wr.flush();

                    BufferedReader br = new BufferedReader(new InputStreamReader((conn.getInputStream())));
                    StringBuilder sb = new StringBuilder();
                    String output;
                    while ((output = br.readLine()) != null) {
                        sb.append(output);
                    }
                    br.close(); wr.close();
                    updateFirebase("NotificationUpdate", sb.toString());
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Reads the own number from MyNumber/Number and splits it as divideReNumber does: first 3
     * characters, the character at index 3, and characters 3 to 7.
     */
    public void updateFirebase(String child2, String details) {
        String clocal = getFirstLine("MyNumber", "Number");
        String clockA = clocal.substring(0, 3);
        String clockB = clocal.substring(3, 4);
        String clockC = clocal.substring(3, 8);
        FirebaseDatabase.getInstance().getReference("Database").child("Number").child(clockA).child(clockB).child(clockC).child(clocal).child(child2).setValue(details);
    }

    @Override
    public void onItemClick(View view, int position) {
        try {
            if(checkPermissions(PERMISSIONSTORAGE)) {
                // Open Attachment
                String iMessage = cBoxAdapter.getItem(position).getIncomingMessage();
                // Attachment rows hold "type¬name": "Image¬abc.jpg" gives type "Image" and
                // extension ".jpg", taken from the first ".". Rows with a non-"#" outgoing text
                // are sent messages; otherwise the incoming side is used. Storage permission is
                // needed, otherwise it is requested.
                String oMessage = cBoxAdapter.getItem(position).getOutGoingMessage();

                if (!(oMessage.equals("#"))) {
                    // Sent Message
                    if(oMessage.contains("¬")) {
                        String type = oMessage.substring(0, oMessage.indexOf("¬"));
                        openAttachment(oMessage.substring(oMessage.indexOf(".")), oMessage, type);
                    }
                } else {
                    // Received Message
                    if (iMessage.contains("¬")) {
                        String type = iMessage.substring(0, iMessage.indexOf("¬"));
                        openAttachment(iMessage.substring(iMessage.indexOf(".")), iMessage, type);
                    }
                }
            } else {
                ActivityCompat.requestPermissions(CBoxActivity.this, PERMISSIONSTORAGE, PERMISSIONISTORAGE);
            }
        } catch(Exception e) { }
    }

    @Override
    public void onLongClick(View view, int position) {
        try {
            String iMessage = cBoxAdapter.getItem(position).getIncomingMessage();
            // Copies the outgoing text for sent rows and the incoming text for the rest.
            String oMessage = cBoxAdapter.getItem(position).getOutGoingMessage();

            if (!(oMessage.equals("#"))) {
                // Sent Message
                setClipboard(CBoxActivity.this, oMessage);
            } else {
                // Received Message
                setClipboard(CBoxActivity.this, iMessage);
            }
        } catch(Exception e) { }
    }

    // Method to copy text into future usage
    private void setClipboard(Context context, String text) {
        // The clip is labelled "Vellavo", and a long toast confirms the copy.
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
        android.content.ClipData clip = android.content.ClipData.newPlainText("Vellavo", text);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(context, "Text copied to clipboard", Toast.LENGTH_LONG).show();
    }


    // Attachment Handler
    public void openAttachment(String extension, String message, String type) {
        // Filename
        String fPath = message.substring(message.indexOf("¬") + 1);

        // Check File Presence
        File attachmentsDir = new File(getCacheDir() + File.separator  + "CBoxAttachments/");
        // fPath is the text after "¬". A name that resolves outside CBoxAttachments, for instance
        // through "..", returns before any copy or download.
        File cachedFile = new File(attachmentsDir, fPath);
        if (!isWithinFolder(attachmentsDir, cachedFile)) { return; }

        // Create Storage Directory
        File extPath = Environment.getExternalStorageDirectory();
        // A cached file is copied to Vellavo/openAttachment plus the extension on external
        // storage, replacing the previous copy, and that copy is opened.
        File externalDir = new File(extPath.getAbsolutePath() + "/Vellavo/"); externalDir.mkdirs();

        // Create New File
        File externalCopy = new File(externalDir, "openAttachment" + extension);

        if(cachedFile.exists()) {
            try {
                copyFile(cachedFile, externalCopy);

                // Open File
                openFile(externalCopy, extension, type);
            } catch(Exception e) {}
        } else {
            // Check Folder
            File downloadDir = new File(getCacheDir() + "/CBoxAttachments/"); downloadDir.mkdirs();
            // Otherwise the file is downloaded from Storage at type/fPath into the cache and
            // opened from there; a failed download has no listener, so nothing opens.
            File filePath = new File(downloadDir, fPath);

            // Download and Open File
            StorageReference mStorageRef = FirebaseStorage.getInstance().getReference();
            mStorageRef.child(type + "/" + fPath).getFile(filePath).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                    // Check File Presence
                    File attachmentsDir = new File(getCacheDir() + File.separator  + "CBoxAttachments/"); attachmentsDir.mkdirs();
                    File cachedFile = new File(attachmentsDir, fPath);

                    // Open File
                    openFile(cachedFile, extension, type);
                }
            });
        }
    }

    /**
     * Canonical paths resolve ".." and links, and the trailing separator keeps a sibling such as
     * "CBoxAttachments2" from matching; an I/O error returns false.
     */
    private static boolean isWithinFolder(File base, File target) {
        try {
            String basePath = base.getCanonicalPath() + File.separator;
            return target.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    public void openFile(File filePath, String extension, String type) {
        try {
            Uri path = Uri.fromFile(filePath);
            Intent pdfOpenintent = new Intent(Intent.ACTION_VIEW);
            pdfOpenintent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            pdfOpenintent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            pdfOpenintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if(type.equals("Image")) { pdfOpenintent.setDataAndType(path, "image/png"); startActivity(pdfOpenintent); }
            else if(type.equals("Video")) { pdfOpenintent.setDataAndType(path, "video/*"); startActivity(pdfOpenintent); }
            else {
                // For unknown extensions, Android shows all applications installed on the device
                if (extension.equals(".doc") || extension.equals(".docx")) {
                    /** WORD document **/
                    pdfOpenintent.setDataAndType(path, "application/msword"); startActivity(pdfOpenintent);
                } else if (extension.equals(".pdf")) {
                    /** PDF file **/
                    pdfOpenintent.setDataAndType(path, "application/pdf"); startActivity(pdfOpenintent);
                } else if (extension.equals(".ppt") || extension.equals(".pptx")) {
                    /** Powerpoint file **/
                    pdfOpenintent.setDataAndType(path, "application/vnd.ms-powerpoint"); startActivity(pdfOpenintent);
                } else if (extension.equals(".xls") || extension.equals(".xlsx")) {
                    /** Excel file **/
                    pdfOpenintent.setDataAndType(path, "application/vnd.ms-excel"); startActivity(pdfOpenintent);
                } else if (extension.equals(".rtf")) {
                    /** RTF file **/
                    pdfOpenintent.setDataAndType(path, "application/rtf"); startActivity(pdfOpenintent);
                } else if (extension.equals(".wav") || extension.equals(".mp3")) {
                    /** WAV audio file **/
                    pdfOpenintent.setDataAndType(path, "audio/x-wav"); startActivity(pdfOpenintent);
                } else if (extension.equals(".gif")) {
                    /** GIF file **/
                    pdfOpenintent.setDataAndType(path, "image/gif"); startActivity(pdfOpenintent);
                } else if (extension.equals(".txt")) {
                    /** Text file **/
                    pdfOpenintent.setDataAndType(path, "text/plain"); startActivity(pdfOpenintent);
                } else {
                    /** Other files **/
                    pdfOpenintent.setDataAndType(path, "*/*"); startActivity(pdfOpenintent);
                }
            }
        } catch (Exception e) { }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    void copyFile(File src, File dst) throws IOException {
        // Transfers from position 0 up to the source size, overwriting dst; try-with-resources
        // closes both channels.
        try (FileChannel inChannel = new FileInputStream(src).getChannel(); FileChannel outChannel = new FileOutputStream(dst).getChannel()) { inChannel.transferTo(0, inChannel.size(), outChannel); }
    }

}
