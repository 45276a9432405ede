/* Stand-in for the vanniktech emoji library (not served here; its published jar is empty): a
   PopupWindow at the bottom of the root view's window with a grid of the installed provider's
   emoji; a tapped emoji goes into the EditText at its cursor, replacing any selection. */
package com.vanniktech.emoji;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;

public final class EmojiPopup {
    private final View rootView;
    private final EditText editText;
    private final PopupWindow window;

    private EmojiPopup(View rootView, EditText editText) {
        this.rootView = rootView;
        this.editText = editText;
        Context context = rootView.getContext();
        final String[] emojis = EmojiManager.provider().getEmojis();
        GridView grid = new GridView(context);
        grid.setNumColumns(8);
        grid.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, emojis));
        grid.setOnItemClickListener((parent, view, position, id) -> insert(emojis[position]));
        // The popup has a fixed 250 dp height; the library sizes its popup to the soft keyboard's
        // height and shows it in the keyboard's place.
        int height = (int) (250 * context.getResources().getDisplayMetrics().density);
        window = new PopupWindow(grid, ViewGroup.LayoutParams.MATCH_PARENT, height);
        window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
    }

    private void insert(String emoji) {
        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();
        if (start < 0) {
            editText.append(emoji);
        } else {
            editText.getText().replace(Math.min(start, end), Math.max(start, end), emoji);
        }
    }

    public void toggle() {
        if (window.isShowing()) {
            window.dismiss();
        } else {
            window.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
        }
    }

    public boolean isShowing() {
        return window.isShowing();
    }

    public static final class Builder {
        private final View rootView;

        private Builder(View rootView) {
            this.rootView = rootView;
        }

        public static Builder fromRootView(View rootView) {
            return new Builder(rootView);
        }

        public EmojiPopup build(EditText editText) {
            return new EmojiPopup(rootView, editText);
        }
    }
}
