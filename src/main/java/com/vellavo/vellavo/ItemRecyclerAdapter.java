/*
 * Feeds a RecyclerView chat list. Each ChatPopulate row is bound into a ViewHolder that shows
 * either the last incoming text with a new-message badge or the last outgoing text with a delivery
 * status. Rows whose image field is anything but "#" get a fixed placeholder picture and the label
 * "Private Number". The other rows start an asynchronous Firebase Storage listing, and Glide loads
 * the listed files into the row's picture. Colours follow a dark-mode flag read from a small file
 * in the app cache, clicks and long clicks go to listeners set by the caller, and updateList swaps
 * the whole backing list.
 */
package com.vellavo.vellavo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.ListResult;
import com.google.firebase.storage.StorageReference;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.List;

/**
 * The adapter keeps the list reference it is given, so changes the caller makes to that list show
 * up only after a notify call such as the one in updateList.
 */
public class ItemRecyclerAdapter extends RecyclerView.Adapter<ItemRecyclerAdapter.ViewHolder> {

    private final Context mContext;
    /**
     * Replaced only by updateList; getItemCount, getItem and onBindViewHolder all index into it by
     * position.
     */
    private List<ChatPopulate> mChats;
    /**
     * Stays null until setClickListener runs; the ViewHolder checks for null, so taps before then
     * are ignored.
     */
    private ItemClickListener mClickListener;
    private ItemLongClickListener mLongClickListener;

    ItemRecyclerAdapter(Context context, List<ChatPopulate> chatPopulates){
        this.mContext = context;
        this.mChats = chatPopulates;
    }

    /**
     * Holds one row's data; every field is a String, including the count and the status, and
     * onBindViewHolder treats "#" as a sentinel in the image, ID and incoming-text fields.
     */
    static class ChatPopulate{
        private final String userNumber;
        private final String userName;
        private final String incominglastText;
        private final String incomingtextTime;
        private final String outgoinglastText;
        private final String outgoingtextTime;
        private final String userImage;
        private final String reVellavoID;
        private final String messageStatus;
        private final String newMCount;

        /**
         * Arguments are stored in the order given, so swapping the incoming and outgoing text/time
         * pairs at a call site would silently swap what the row shows.
         */
        ChatPopulate(String userN, String uName, String iLasttext, String iTextime, String oLasttext, String oTextime, String userImage, String reVellavoID, String messageStatus, String newMCount){
            this.userNumber = userN;
            this.userName = uName;
            this.incominglastText = iLasttext;
            this.incomingtextTime = iTextime;
            this.outgoinglastText = oLasttext;
            this.outgoingtextTime = oTextime;
            this.userImage = userImage;
            this.reVellavoID = reVellavoID;
            this.messageStatus = messageStatus;
            this.newMCount = newMCount;

        }

        String getuserName() { return userName; }
        String getuserNumber() { return userNumber; }
        String getIncominglastText() { return incominglastText; }
        String getIncomingtextTime() { return incomingtextTime; }
        String getOutgoinglastText() { return outgoinglastText; }
        String getOutgoingtextTime() { return outgoingtextTime; }
        String getuserImage(){ return userImage;}
        String getVellavoID(){ return reVellavoID;}
        String getMessageStatus(){ return messageStatus; }
        String getNewMCount(){ return newMCount; }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Passing attachToRoot false lets RecyclerView attach the row itself, while parent still
        // supplies the layout params.
        View view = LayoutInflater.from(mContext).inflate(R.layout.chatlistitem, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        // The locals ncount, smid and UName are overwritten below; this changes only what is
        // shown, not the stored ChatPopulate.
        String UName = mChats.get(position).getuserName();
        String UNumber = mChats.get(position).getuserNumber();
        String ILastText = mChats.get(position).getIncominglastText();
        String ITexTime = mChats.get(position).getIncomingtextTime();
        String OLastText = mChats.get(position).getOutgoinglastText();
        String OTexTime = mChats.get(position).getOutgoingtextTime();
        String smid = mChats.get(position).getVellavoID();
        String msgStatus = mChats.get(position).getMessageStatus();
        String ncount = mChats.get(position).getNewMCount();
        String userImage = mChats.get(position).getuserImage();

        // A count above 8 becomes "+", so "12" shows as "+" and "5" stays "5"; a non-numeric count
        // is kept as it is because the parse failure is swallowed.
        try {
            int mcint = Integer.parseInt(ncount);
            if (mcint > 8) {
                ncount = "+";
            }
        } catch (Exception e) {
        }

        // An incoming text of "#" is shorter than 32 characters and passes through unchanged,
        // which is why chatText can still be compared with "#" below.
        String chatText = shortenMessage(ILastText);
        String chatTextP2 = shortenMessage(OLastText);

        // Any image value other than "#" hides the contact: smid and UName are overwritten, so the
        // name step shows "Private Number" and the receipt block below is skipped.
        if (!userImage.equals("#")) {
            Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.pirate);
            holder.userDp.setImageBitmap(bitmap);
            smid = "#";
            UName = "Private Number";
        } else {
            //--> get the profile image from firebase storage
            loadImageGlide(holder, UNumber);
        }

        try{
        // A real ID wins over the name, so ID "42" is shown as "SM 42"; otherwise a name of "No"
        // falls back to the number.
        if(!smid.equals("#")){
            holder.chatNumberName.setText("SM " + smid);
        } else {
            if(UName.equals("No")){
                holder.chatNumberName.setText(UNumber);
            } else {
                holder.chatNumberName.setText(UName);
            }
        }

        // A "#" incoming text selects the outgoing layout (outgoing text, its time and the
        // receipt); any other value selects the incoming layout (incoming text, its time in
        // colorNew and the badge).
        if (chatText.equals("#")) {

            if(!UName.equals("Private Number")) {

                holder.readReceipt.setVisibility(View.VISIBLE);
                holder.readReceiptT.setVisibility(View.VISIBLE);

                // Statuses longer than 10 characters, but for "No Internet", are displayed as
                // "Seen". They also fall to the default case below and get status3.
                if (msgStatus.length() > 10 && !msgStatus.equals("No Internet")) {
                    holder.readReceiptT.setText("Seen");
                } else {
                    holder.readReceiptT.setText(msgStatus);
                }

                switch (msgStatus) {
                    case "No Internet":
                        holder.readReceipt.setImageResource(R.drawable.status0);
                        break;
                    case "Sent":
                        holder.readReceipt.setImageResource(R.drawable.status1);
                        break;
                    case "Delivered":
                        holder.readReceipt.setImageResource(R.drawable.status2);
                        break;
                    default:
                        holder.readReceipt.setImageResource(R.drawable.status3);
                        break;
                }
            }

            // A holder can be bound again with other data, for example after updateList, so each
            // branch resets the views the other branch may have shown.
            holder.NewMCS.setVisibility(View.INVISIBLE);
            holder.NewMCT.setVisibility(View.INVISIBLE);
            holder.userlastChat.setText(chatTextP2);
            holder.chatTime.setText(OTexTime);

            // Colours are set when dark mode is on; else the time loses an earlier bind's colorNew.
            if(checkDarkMode()){
                holder.userlastChat.setTextColor(Color.LTGRAY);
                holder.chatNumberName.setTextColor(Color.WHITE);
                holder.chatTime.setTextColor(Color.WHITE);
                holder.readReceiptT.setTextColor(Color.LTGRAY);
            } else {
                holder.chatTime.setTextColor(Color.GRAY);
            }

        } else {

            // Hides the receipt that the outgoing branch may have made visible on an earlier bind
            // of this holder.
            holder.readReceipt.setVisibility(View.INVISIBLE);
            holder.readReceiptT.setVisibility(View.INVISIBLE);
            holder.userlastChat.setText(chatText);
            holder.chatTime.setText(ITexTime);
            holder.chatTime.setTextColor(ContextCompat.getColor(mContext, R.color.colorNew));

            // The badge shows for any count except "0", including "+" and non-numeric text.
            if(!ncount.equals("0")){
                holder.NewMCS.setVisibility(View.VISIBLE);
                holder.NewMCT.setVisibility(View.VISIBLE);
                holder.NewMCT.setText(ncount);
            } else {
                holder.NewMCS.setVisibility(View.INVISIBLE);
                holder.NewMCT.setVisibility(View.INVISIBLE);
            }

            // Without dark mode nothing is changed here, so the time keeps the colorNew set above.
            if(checkDarkMode()){
                holder.userlastChat.setTextColor(Color.LTGRAY);
                holder.chatNumberName.setTextColor(Color.WHITE);
                holder.chatTime.setTextColor(Color.WHITE);
                holder.readReceiptT.setTextColor(Color.LTGRAY);
            }
        }

        }catch (Exception e){
        }

    }

    /**
     * Lists every file under Vellavo/<number> in Firebase Storage. Each one is loaded into the
     * same ImageView, so whichever load finishes last is the one shown. dimage appears as a
     * thumbnail until then.
     */
    public void loadImageGlide(final ViewHolder holder, final String UNumber){

        FirebaseStorage storage = FirebaseStorage.getInstance();
        StorageReference ProfileImageRef = storage.getReference();

        // substring(1) drops the first character of the number, so "+123" lists Vellavo/123; an
        // empty number throws here, before any listing starts.
        ProfileImageRef.child("Vellavo/" + UNumber.substring(1)).listAll().addOnSuccessListener(new OnSuccessListener<ListResult>() {
            @Override
            public void onSuccess(ListResult listResult) {

                // Marks ProfilePictures/<number>, which CBoxActivity checks before it loads the
                // picture.
                writetoFile("ProfilePictures", UNumber);

                // With no items in the listing, userDp keeps whatever image it already had.
                for (StorageReference item : listResult.getItems()) {

                    try {
                        Glide
                                .with(mContext)
                                .load(item)
                                .thumbnail(
                                        Glide
                                                .with(mContext)
                                                .load(R.drawable.dimage)
                                )
                                .fitCenter()
                                .diskCacheStrategy( DiskCacheStrategy.ALL )
                                .into(holder.userDp);
                    }catch (Exception e){
                    }
                }

            }
        }).addOnFailureListener(new OnFailureListener() {

            // On a failed listing, the cached file cbox/<number> is deleted; it is keyed by the
            // full number, unlike the storage path, which drops the first character.
            @Override
            public void onFailure(Exception e) {

                try {

                    //remove the cached image of this number
                    File fileimage = new File(mContext.getCacheDir() + "/cbox/", UNumber);
                    if (fileimage.exists()) {
                        fileimage.delete();
                    }
                } catch (Exception excepp) {
                }

            }
        });

    }

    /**
     * Dark mode is on only when cache/DarkMode/Dark exists and its first line is exactly "On"; an
     * empty file gives a null line, which "On".equals treats as off. The file is read on every
     * call, once or twice per bound row.
     */
    public boolean checkDarkMode() {
        String folder = "DarkMode";
        String filename = "Dark";

        boolean filexist = checkFileExist(mContext, folder, filename);

        if(filexist){
            String pref = getFirstLine(mContext, folder, filename);

            return "On".equals(pref);
        }

        return false;
    }

    /**
     * Any exception while checking counts as a missing file, so this returns false instead of
     * throwing.
     */
    public boolean checkFileExist(Context context, String Folder, String filename) {

        boolean exist = false;
        try {
            File file = new File(context.getCacheDir() + "/" + Folder + "/", filename);
            if (file.exists()) {
                exist = true;
            }
        } catch (Exception e) {
        }

        return exist;

    }

    /**
     * Returns "" when the file is missing or cannot be read, and null when it exists but is empty,
     * because readLine returns null at the end of the stream.
     */
    public String getFirstLine(Context context, String Folderp, String filename) {

        String textString = "";

        boolean filexist = checkFileExist(context, Folderp, filename);
        if (filexist) {
            try {
                File root = new File(context.getCacheDir() + "/" + Folderp + "/", filename);
                FileReader fr = new FileReader(root);
                //Reading the file
                BufferedReader br = new BufferedReader(fr);
                textString = br.readLine();

                try {
                    // make sure you close the reader
                    br.close();
                } catch (Exception e) {
                    try {
                        br.close();
                    } catch (Exception ee) {
                    }
                }

            } catch (Exception e) {
            }
        }

        return textString;
    }

    /**
     * Creates cache/<folder>/<filename> and writes the filename itself as its content; every
     * failure is swallowed, so the caller cannot tell whether the file was written.
     */
    private void writetoFile(String folderImage, String filename){

        try{
            // The folder is created so the file below can be written into it.
            File file = new File(mContext.getCacheDir(), folderImage);
            if (!file.exists()) {
                file.mkdirs();
            }
        } catch (Exception ee){
        }

        try{
            File file2 = new File(mContext.getCacheDir() + "/" + folderImage + "/", filename);
            if (!file2.exists()) {
                file2.createNewFile();
            }

            FileWriter fwfriend = null;
            try {
                // append is false, so the file is truncated and repeated calls leave a single copy
                // of the name.
                fwfriend = new FileWriter(file2, false);
                fwfriend.write(filename);

            } catch (Exception e) {
            } finally {
                try {
                    fwfriend.close();
                } catch (Exception ee) {
                }
            }
        } catch (Exception see){
        }
    }

    /**
     * Texts of 32 characters or more are cut to their first 32 characters plus "...": a
     * 40-character text becomes 35 characters, and a 32-character text also gains "..." because
     * the test is >=. A null text throws.
     */
    private String shortenMessage(String text){
        int x = 32;
        return text.length() >= x ? text.substring(0,x) + "..." : text;
    }

    @Override
    public int getItemCount() {

        return mChats.size();
    }

    @Override
    public long getItemId(int position) {
        // IDs equal positions, so an item's ID changes whenever the list is replaced or reordered.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Every position is its own view type, so RecyclerView reuses a holder only at the
        // position it was made for and inflates a separate holder for each distinct position.
        return position;
    }

    /**
     * Looks up its child views once and wires click, long click and touch handling onto the whole
     * item view.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        ImageView userDp, Overlay;
        ImageView readReceipt;
        TextView chatNumberName;
        TextView readReceiptT;
        TextView userlastChat;
        TextView chatTime;
        TextView NewMCT;
        ImageView NewMCS;

        ViewHolder(View itemView) {
            super(itemView);
            userDp = itemView.findViewById(R.id.circledp);
            readReceipt = itemView.findViewById(R.id.status);
            readReceiptT = itemView.findViewById(R.id.statust);
            chatNumberName = itemView.findViewById(R.id.numberr);
            userlastChat = itemView.findViewById(R.id.numbertext);
            chatTime = itemView.findViewById(R.id.time);
            NewMCT = itemView.findViewById(R.id.newmc);
            NewMCS = itemView.findViewById(R.id.newmcs);
            Overlay = itemView.findViewById(R.id.overlay);
            // The touch listener returns false, so it only shows the overlay and the click and
            // long-click listeners set below still receive the gesture.
            performButtonEffect(itemView, Overlay);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the item is being
            // removed, and it is passed on as is.
            if (mClickListener != null) mClickListener.onItemClick(view, getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View view) {
            if (mLongClickListener != null) mLongClickListener.onLongClick(view, getAdapterPosition());
            // Returning true consumes the long press, so no click is delivered after it.
            return true;
        }

        public void performButtonEffect(final View itemView, final ImageView overlay){
            itemView.setOnTouchListener(new View.OnTouchListener(){
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // ACTION_DOWN shows the overlay and schedules a hide after 2000 ms, so a press
                    // that never gets UP or CANCEL still clears it; UP and CANCEL hide it at once.
                    switch(motionEvent.getActionMasked()){
                        case MotionEvent.ACTION_DOWN:
                            overlay.setEnabled(true);
                            overlay.setVisibility(View.VISIBLE);
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    overlay.setEnabled(false);
                                    overlay.setVisibility(View.GONE);
                                    overlay.setVisibility(View.INVISIBLE);
                                }
                            }, 2000);
                            break;
                        case MotionEvent.ACTION_UP:
                            overlay.setEnabled(false);
                            overlay.setVisibility(View.GONE);
                            overlay.setVisibility(View.INVISIBLE);
                            break;
                        // A second finger lifting hides the overlay but leaves it enabled.
                        case MotionEvent.ACTION_POINTER_UP:
                            overlay.setVisibility(View.GONE);
                            overlay.setVisibility(View.INVISIBLE);
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            overlay.setEnabled(false);
                            overlay.setVisibility(View.GONE);
                            overlay.setVisibility(View.INVISIBLE);

                    }
                    return false;
                }
            });

        }

    }

    /**
     * Throws IndexOutOfBoundsException for an id outside 0 to size-1.
     */
    ChatPopulate getItem(int id) {
        return mChats.get(id);
    }

    void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    void setLongClickListener(ItemLongClickListener itemLongClickListener) {
        this.mLongClickListener = itemLongClickListener;
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface ItemLongClickListener {
        void onLongClick(View view, int position);
    }

    /**
     * notifyDataSetChanged rebinds every visible row, and each rebound non-private row starts a
     * new Storage listing.
     */
    void updateList(List<ChatPopulate> list){
        mChats = list;
        notifyDataSetChanged();
    }

}
