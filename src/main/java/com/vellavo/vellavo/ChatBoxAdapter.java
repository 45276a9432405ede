/*
 * Shows a chat conversation in a RecyclerView, turning each CBoxPopulate row into one of five
 * bubble kinds: outgoing or incoming text, outgoing or incoming attachment, or a centred date.
 * getItemViewType picks the kind from the row's outgoing and incoming strings, where "#" marks an
 * empty side and "¬" separates an attachment's storage folder from its file name.
 * onCreateViewHolder inflates the layout for that kind, and onBindViewHolder works out the same
 * kind again to choose a fill method. Attachments are downloaded from Firebase Storage into the
 * cache folder CBoxAttachments and drawn with Glide, and a DarkMode/Dark file in the cache
 * switches text bubbles to dark backgrounds. Clicks and long clicks from every holder go to two
 * listeners held in static fields, so all adapter instances share them.
 */
package com.vellavo.vellavo;

import android.content.Context;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

/**
 * Adapter of chatbox messages.
 */
public class ChatBoxAdapter extends RecyclerView.Adapter<ChatBoxAdapter.ViewHolder>
{

    private final Context mContext;
    /**
     * The list given to the constructor or updateList, kept by reference, so later changes by the
     * caller show up on the next bind.
     */
    private List<CBoxPopulate> mCBox;
    private final LayoutInflater inflater;
    /**
     * Static so the static nested holder classes can reach it without an adapter reference;
     * setting it on one adapter replaces it for all of them.
     */
    private static ItemClickListener mClickListener;
    private static ItemLongClickListener mLongClickListener;
    /**
     * View type codes returned by getItemViewType; they are also the keys of containerLayoutRes.
     */
    private static final int TYPE_TEXT_RIGHT = 1;
    private static final int TYPE_TEXT_LEFT = 2;
    private static final int TYPE_ATTACH_RIGHT = 3;
    private static final int TYPE_ATTACH_LEFT = 4;
    private static final int TYPE_DATE_CENTER = 5;

    /**
     * Overwritten by every onCreateViewHolder call, so it only holds the most recently created
     * holder.
     */
    private ViewHolder holder;

    /**
     * Anonymous SparseIntArray subclass whose instance initializer fills the type-to-layout map
     * once for each adapter.
     */
    private final SparseIntArray containerLayoutRes = new SparseIntArray(){
        {
            put(TYPE_TEXT_RIGHT, R.layout.cboxlistoutgoingtext);
            put(TYPE_TEXT_LEFT, R.layout.cboxlistincomingtext);
            put(TYPE_ATTACH_RIGHT, R.layout.cboxlistoutgoingimage);
            put(TYPE_ATTACH_LEFT, R.layout.cboxlistincomingimage);
            put(TYPE_DATE_CENTER, R.layout.cboxlistdate);
        }
    };

    // data is passed into the constructor
    ChatBoxAdapter(Context context, List<CBoxPopulate> cbox)
    {
        // The context is kept for the inflater, Glide, the cache directory and drawable lookups.
        this.mContext  = context;
        this.mCBox = cbox;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each case passes the view ids of its own layout, so outgoing and incoming rows share
        // holder classes but read different ids.
        switch (viewType){
            case TYPE_TEXT_RIGHT:
                holder = new TextMessageHolder(inflater.inflate(containerLayoutRes.get(viewType),parent,false), R.id.outgoing, R.id.outgoingtime, R.id.locko);
                break;
            case TYPE_TEXT_LEFT:
                holder = new TextMessageHolder(inflater.inflate(containerLayoutRes.get(viewType),parent,false), R.id.incoming, R.id.incomingtime, R.id.locki);
                break;
            case TYPE_ATTACH_RIGHT:
                // The third argument becomes the progress bar id in BaseImageAttachHolder.
                holder = new ImageAttachHolder(inflater.inflate(containerLayoutRes.get(viewType),parent,false), R.id.outgoingimage, R.id.outgoingimagebn,0, R.id.outgoingtime);
                break;
            case TYPE_ATTACH_LEFT:
                holder = new ImageAttachHolder(inflater.inflate(containerLayoutRes.get(viewType), parent, false), R.id.incomingimage, R.id.incomingimagebn,0, R.id.incomingtime);
                break;
            case TYPE_DATE_CENTER:
                holder = new TextDateHolder(inflater.inflate(containerLayoutRes.get(viewType),parent,false), R.id.timings);
                break;
            default:
                // getItemViewType only returns codes 1 to 5, so this branch is reached only for
                // codes from elsewhere.
                return null;
        }
        return holder;
    }

    @Override
    public int getItemViewType(int position) {

        // Both strings are dereferenced below, so neither getter may return null.
        String outgoing = mCBox.get(position).getOutGoingMessage();
        String incoming = mCBox.get(position).getIncomingMessage();

        // A row with "#" on both sides is a date separator, for example outgoing "#" and incoming
        // "#" gives TYPE_DATE_CENTER.
        if  (outgoing.equals("#") && (incoming.equals("#"))){
            return TYPE_DATE_CENTER;
        } else if (!outgoing.equals("#") && (incoming.equals("#"))) {
            // Outgoing "Image¬a.jpg" with incoming "#" gives TYPE_ATTACH_RIGHT; outgoing "hello"
            // gives TYPE_TEXT_RIGHT.
            if (outgoing.contains("¬")) {
                return TYPE_ATTACH_RIGHT;
            } else {
                return TYPE_TEXT_RIGHT;
            }
        } else if (incoming.contains("¬")){
            return  TYPE_ATTACH_LEFT;
        } else{
            return TYPE_TEXT_LEFT;
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // The type is computed again from the position, and each cast below relies on RecyclerView
        // handing over a holder created for that same type.
        int viewType = getItemViewType(position);
        switch (viewType){
            case TYPE_ATTACH_RIGHT:
                Log.i("Constraints", "onBindViewHolder TYPE_ATTACH_RIGHT");
                onBindViewAttachRightHolder((ImageAttachHolder) holder, position);
                break;
            case TYPE_ATTACH_LEFT:
                Log.i("Constraints", "onBindViewHolder TYPE_ATTACH_LEFT");
                onBindViewAttachLeftHolder((ImageAttachHolder) holder,position);
                break;
            case TYPE_DATE_CENTER:
                fillDateCenterHolder((TextDateHolder) holder, position);
                break;
            case TYPE_TEXT_LEFT:
                onBindViewMsgLeftHolder((TextMessageHolder)holder, position);
                break;
            case TYPE_TEXT_RIGHT:
                onBindViewMsgRightHolder((TextMessageHolder)holder, position);
            default:
                break;
        }
    }

    //highlights date in cbox
    private void fillDateCenterHolder(TextDateHolder holder,int position){
        // Date rows show getNewDate and ignore the message and time fields.
        String time = mCBox.get(position).getNewDate();
        holder.timeTextDateView.setText(time);
    }

    //displays left aligned message
    private void onBindViewMsgLeftHolder(TextMessageHolder holder, int position){
        fillTextMessageHolderLeft(holder, position);
    }

    //displays right aligned message
    private void onBindViewMsgRightHolder(TextMessageHolder holder, int position){
    fillTextMessageHolderRight(holder,position);
    }

    //format incoming text cbox
    private void fillTextMessageHolderLeft(TextMessageHolder holder,int position){
        // The lock icon is shown only when the legal field contains the marker "L~G~M"; a null
        // legal field would throw here.
        String legal = mCBox.get(position).getLegalSub();
        holder.messageTextView.setText(mCBox.get(position).getIncomingMessage());
        // Only the dark drawable is set here; in light mode the layout's own background stays.
        if (checkDarkMode())  holder.messageTextView.setBackground(ContextCompat.getDrawable(mContext, R.drawable.rounded_cornerd));
        holder.timeTextMessageTextView.setText(mCBox.get(position).getIncomingTime());
        holder.lockA.setVisibility(legal.contains("L~G~M") ? View.VISIBLE : View.GONE);
    }

    //format outgoing text cbox
    private void fillTextMessageHolderRight(TextMessageHolder holder, int position){
        // Same as the incoming version but reads the outgoing message and time and uses the
        // outgoing dark drawable.
        String legal = mCBox.get(position).getLegalSub();
        holder.messageTextView.setText(mCBox.get(position).getOutGoingMessage());
        if (checkDarkMode())  holder.messageTextView.setBackground(ContextCompat.getDrawable(mContext, R.drawable.rounded_corner1d));
        holder.timeTextMessageTextView.setText(mCBox.get(position).getOutGoingTime());
        holder.lockA.setVisibility(legal.contains("L~G~M") ? View.VISIBLE : View.GONE);
    }
    /**
     * Reads the cache file on every text bind; dark mode is on only when the file exists and its
     * first line is exactly "On".
     */
    public boolean checkDarkMode(){
        boolean result = false;
        if (checkFileExist(mContext,"DarkMode","Dark")){
            // Comparing from the literal side keeps a null first line, which an empty file gives,
            // from throwing.
            result  = "On".equals(getFirstLine(mContext,"DarkMode","Dark"));
        }
        return result;
    }
    /**
     * Any exception while building the path or checking it is swallowed and reported as a missing
     * file.
     */
    public boolean checkFileExist(Context cc,  String dirCache, String filename){
        boolean exist = false;
        try {

            // The path is cacheDir/dirCache/filename, for example cacheDir/DarkMode/Dark.
            File mFile = new File(cc.getCacheDir()+"/"+dirCache+"/", filename);
            exist = mFile.exists();
        } catch(Exception ex){}
        return exist;
    }
    /**
     * Returns "" when the file is missing or reading fails, and null when the file exists but is
     * empty.
     */
    public String getFirstLine(Context cc, String dirCache, String filename){
        String first = "";
        if (checkFileExist(cc,dirCache,filename)){
            try {
                File file = new File(cc.getCacheDir()+"/"+dirCache+"/", filename);
                FileReader filereader = new FileReader(file);
                BufferedReader bufReader = new BufferedReader(filereader);
                try {
                    first = bufReader.readLine();
                } finally {
                    try{
                        // The reader is closed in finally so it is released even when readLine
                        // throws.
                        bufReader.close();
                    }catch (Exception e){
                        bufReader.close();
                    }
                }


            }catch (Exception e){}
        }
        return first;
    }

    //displays right aligned message
    private void onBindViewAttachRightHolder(ImageAttachHolder holder, int position){

            String outgoing = mCBox.get(position).getOutGoingMessage();
            // Everything before the first "¬" is the storage folder name; the message must contain
            // "¬", which getItemViewType ensured when it chose this type.
            String directory = outgoing.substring(0,outgoing.indexOf("¬"));
            // The cover is hidden for the "Image" directory and shown for any other directory.
            holder.attachImageCover.setVisibility(directory.equals("Image") ? View.GONE : View.VISIBLE);
            // The full message is passed on so displayAttachment can split it again and tag the
            // row with it.
            displayAttachment(holder, mCBox.get(position).getOutGoingMessage());
    }

    //displays left aligned message
    private void  onBindViewAttachLeftHolder(ImageAttachHolder holder, int position){

        String incoming = mCBox.get(position).getIncomingMessage();
        // As on the right side, "Video¬b.mp4" gives directory "Video", so the cover stays visible.
        String directory = incoming.substring(0,incoming.indexOf("¬"));
        holder.attachImageCover.setVisibility(directory.equals("Image") ? View.GONE : View.VISIBLE);
        displayAttachment(holder, mCBox.get(position).getIncomingMessage());
    }

    //make a call to display attached files
    private void displayAttachment(final ViewHolder holder, String _message){

        // The message splits at its first "¬": "Image¬a.jpg" gives directory "Image" and fileName
        // "a.jpg", and so storage path "Image/a.jpg".
        String directory = _message.substring(0,_message.indexOf("¬"));
        String fileName = _message.substring(_message.indexOf("¬")+1);
        // The tag records which message this row now shows, so the download callback below can
        // tell whether the row was rebound meanwhile.
        holder.itemView.setTag(_message);

        //if file already exists on local system
        File myDirectory = new File(mContext.getCacheDir() + "/CBoxAttachments/");
        // The cache folder is created if needed before any file in it is checked or written.
        myDirectory.mkdirs();
        File localFile = new File(myDirectory,fileName);
        // The canonical path check keeps a file name such as "../x" from resolving outside
        // CBoxAttachments; such rows are left without a new image.
        if (!isInsideDirectory(myDirectory, localFile)) {
            return;
        }
        // When a copy is already cached, Glide is still given the storage reference, not the local
        // file.
        if (localFile.exists()){
            StorageReference pathReference  = FirebaseStorage.getInstance().getReference().child(directory+"/"+fileName);
            Glide.with(mContext)
            .load(pathReference)
            .error(R.drawable.logo)
            .into(((BaseImageAttachHolder) holder).attachImageView);
        } else {
            //if not downloaded from cloud
            File root = new File(mContext.getCacheDir() + "/CBoxAttachments/");
            root.mkdirs();
            final File localFiles = new File(root,fileName);
            // The download writes into cacheDir/CBoxAttachments/fileName, so the next bind of this
            // message takes the exists branch above.
            StorageReference pathReference  = FirebaseStorage.getInstance().getReference().child(directory+"/"+fileName);
            // Only success is handled; if the download fails, the row keeps whatever image it
            // showed before.
            pathReference.getFile(localFiles).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                    // The row may have been rebound to another message meanwhile.
                    if (!_message.equals(holder.itemView.getTag())) return;

                    File root = new File(mContext.getCacheDir() + File.separator + "CBoxAttachments/");
                    root.mkdirs();
                    final File localFiles = new File(root,fileName);

            // After the download, the image is loaded the same way as in the cached branch,
            // through the storage reference.
            StorageReference pathReference  = FirebaseStorage.getInstance().getReference().child(directory+"/"+fileName);
            Glide.with(mContext)
                    .load(pathReference)
                    .error(R.drawable.logo)
                    .into(((BaseImageAttachHolder) holder).attachImageView);

                }
            });
        }
    }
    /**
     * Both paths are canonicalised, which resolves ".." and symbolic links, before the prefix
     * check; an IOException counts as outside.
     */
    private static boolean isInsideDirectory(File base, File file) {
        try {
            // The trailing separator stops a sibling folder such as CBoxAttachments2 from passing
            // as inside CBoxAttachments.
            String basePath = base.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    // total number of item in the list
    @Override
    public int getItemCount() {
        return mCBox.size();
    }

    // convenience method for getting data at click position
    CBoxPopulate getItem(int position) {
        // Indexes the current list directly, so an out-of-range position throws.
        return mCBox.get(position);
    }

    // allows clicks events to be caught
    void setClickListener(ItemClickListener itemClickListener) {
        // Assigns the static field, so the listener is shared by all holders of every adapter.
        this.mClickListener = itemClickListener;
    }

    void setLongClickListener(ItemLongClickListener itemLongClickListener)
    {
        this.mLongClickListener =itemLongClickListener;
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
    public interface ItemLongClickListener {
        void onLongClick(View view, int position);
    }

    /**
     * Swaps the list reference and rebinds every row, without computing per-item changes.
     */
    void updateList(List<CBoxPopulate> list){
        mCBox = list;
        notifyDataSetChanged();
    }

    /**
     * Base ViewHolder like a start point
     */
    static abstract class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,View.OnLongClickListener
    {
        View bubbleFrame;
        ViewHolder(View itemView) {
            super(itemView);
            // Only the click listener is set on the whole row; long clicks come from the child
            // views that subclasses register.
            itemView.setOnClickListener(this);

            // Looked up in every layout, and null where the layout has no such view.
            bubbleFrame = itemView.findViewById(R.id.msg_bubble_background);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the list is being laid
            // out, and that value is passed on as is.
            if (mClickListener != null) mClickListener.onItemClick(view, getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            if (mLongClickListener != null) mLongClickListener.onLongClick(v, getAdapterPosition());
            // Returning true consumes the long click, so no plain click follows it.
            return true;
        }
    }
    /**
     * Adds the time view of an attachment row as a further source of clicks and long clicks.
     */
    static class BaseAttachHolder extends ViewHolder implements View.OnClickListener
    {
        TextView attachTextTime;

        BaseAttachHolder(View itemView, int timeId) {
            super(itemView);
            attachTextTime = itemView.findViewById(timeId);
            try {
                // If the layout has no view with timeId, the NullPointerException is swallowed and
                // the holder is left without these listeners.
                attachTextTime.setOnClickListener(this);
                attachTextTime.setOnLongClickListener(this);
            } catch (Exception e)
            {
            }
        }
    }

    //display text dates on cbox
    static class TextDateHolder extends ViewHolder implements View.OnClickListener
    {
        TextView timeTextDateView;

        /**
         * Clicks on the date text reach the same shared listeners as message rows.
         */
        TextDateHolder(View itemView, int timeId) {
            super(itemView);
            timeTextDateView = itemView.findViewById(timeId);
            try {
                timeTextDateView.setOnClickListener(this);
                timeTextDateView.setOnLongClickListener(this);
            } catch (Exception e)
            {
            }
        }
    }

    //displays text message on cbox
    static class TextMessageHolder extends ViewHolder implements View.OnClickListener{

        TextView messageTextView;
        TextView timeTextMessageTextView;
        ImageView lockA;

        /**
         * The three ids come from onCreateViewHolder and differ between outgoing and incoming
         * layouts.
         */
        TextMessageHolder(View itemView, int itemId, int timeId, int lockId){
            super(itemView);
            messageTextView = itemView.findViewById(itemId);
            lockA = itemView.findViewById(lockId);
            // This call is outside any try, so both text layouts must contain the lock view.
            lockA.setVisibility(View.GONE);
            // A missing message view is tolerated here, unlike the lock view above.
            try {
                messageTextView.setOnClickListener(this);
                messageTextView.setOnLongClickListener(this);
            }catch (Exception e)
            {
            }
            // The time view is looked up last and gets no listeners.
            timeTextMessageTextView = itemView.findViewById(timeId);
        }

    }
    /**
     * Base Image Attach ViewHolder which items are same for in and out message
     */
    static class BaseImageAttachHolder extends BaseAttachHolder implements View.OnClickListener
    {
        ImageView attachImageView;
        /**
         * The cover view is shown or hidden by the attach bind methods according to the storage
         * folder name.
         */
        ImageView attachImageCover;
        ProgressBar attachmentProgressBar;

        /**
         * Image and cover views get click and long-click listeners; any exception from a missing
         * view is swallowed.
         */
        BaseImageAttachHolder(View itemView, int imageId, int coverId, int loadingProgressId, int timeId) {
            super(itemView, timeId);
            attachImageView = itemView.findViewById(imageId);
            attachImageCover = itemView.findViewById(coverId);
            try {
                attachImageCover.setOnClickListener(this);
                attachImageCover.setOnLongClickListener(this);
                attachImageView.setOnClickListener(this);
                attachImageView.setOnLongClickListener(this);
            } catch (Exception e)
            {
            }
            attachmentProgressBar = itemView.findViewById(loadingProgressId);
        }
    }

    /**
     * Image Attach ViewHolder to represent a in message and a out message
     */
    protected static class ImageAttachHolder extends BaseImageAttachHolder implements View.OnClickListener
    {
        /**
         * Adds nothing to BaseImageAttachHolder and is the type that onCreateViewHolder creates
         * for both attachment sides.
         */
        ImageAttachHolder(View itemView, int imageId, int coverId, int loadingProgressId, int timeId) {
            super(itemView, imageId, coverId, loadingProgressId, timeId);
        }
    }
}
