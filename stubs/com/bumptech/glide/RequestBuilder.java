/* Stand-in for Glide (its published build needs libraries not served here): one image request.
 * A drawable id is shown at once; a StorageReference's bytes are fetched, decoded with
 * BitmapFactory and shown on the main looper. The thumbnail shows until the full image arrives,
 * the error drawable when the full image is missing or undecodable, and only the latest request
 * into a view may change it. */
package com.bumptech.glide;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.firebase.storage.StorageReference;

import java.util.Map;
import java.util.WeakHashMap;

public class RequestBuilder {
    private static final Map<ImageView, RequestBuilder> LATEST = new WeakHashMap<>();

    private final Object model;
    private RequestBuilder thumbnail;
    private boolean fitCenter;
    private int errorId;
    private boolean done;

    RequestBuilder(Object model) {
        this.model = model;
    }

    public RequestBuilder thumbnail(RequestBuilder thumbnailRequest) {
        thumbnail = thumbnailRequest;
        return this;
    }

    public RequestBuilder fitCenter() {
        fitCenter = true;
        return this;
    }

    // Nothing is cached on disk here.
    public RequestBuilder diskCacheStrategy(DiskCacheStrategy strategy) {
        return this;
    }

    public RequestBuilder error(int resourceId) {
        errorId = resourceId;
        return this;
    }

    /**
     * Returns nothing and leaves the old image in place until a result arrives, whereas Glide
     * returns a target and first clears the view to its placeholder.
     */
    public void into(ImageView view) {
        LATEST.put(view, this);
        if (thumbnail != null) {
            thumbnail.fetch(view, this);
        }
        fetch(view, this);
    }

    private void fetch(final ImageView view, final RequestBuilder owner) {
        if (model instanceof Integer) {
            if (shows(view, owner)) {
                view.setImageResource((Integer) model);
            }
        } else if (model instanceof StorageReference) {
            ((StorageReference) model).getBytes(Long.MAX_VALUE).addOnCompleteListener(task -> {
                Bitmap bitmap = task.isSuccessful() ? BitmapFactory.decodeByteArray(task.getResult(), 0, task.getResult().length) : null;
                if (bitmap == null) {
                    failed(view, owner);
                } else if (shows(view, owner)) {
                    view.setImageBitmap(owner.fitCenter ? fitInto(view, bitmap) : bitmap);
                }
            });
        } else {
            failed(view, owner);
        }
    }

    // True when this result may go into the view; a full result also ends the thumbnail's turn.
    private boolean shows(ImageView view, RequestBuilder owner) {
        if (LATEST.get(view) != owner || owner.done) {
            return false;
        }
        owner.done = this == owner;
        return true;
    }

    private void failed(ImageView view, RequestBuilder owner) {
        if (this == owner && LATEST.get(view) == owner) {
            owner.done = true;
            if (errorId != 0) {
                view.setImageResource(errorId);
            }
        }
    }

    // Scaled, keeping its proportions, to fill the view's width or height; as it is before layout.
    private static Bitmap fitInto(ImageView view, Bitmap bitmap) {
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            return bitmap;
        }
        float scale = Math.min((float) view.getWidth() / bitmap.getWidth(), (float) view.getHeight() / bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }
}
