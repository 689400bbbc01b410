/*
 * Replacement for material-dialogs' MaterialDialog and its Builder (the library needs the old
 * support libraries, which the registry does not serve): the builder members the app calls, over
 * android.app.AlertDialog. Items show as check boxes under the content; the multi-choice callback
 * gets the ticked items when the positive button is pressed.
 */
package com.afollestad.materialdialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MaterialDialog {

    public interface SingleButtonCallback {
        void onClick(MaterialDialog dialog, DialogAction which);
    }

    public interface ListCallbackMultiChoice {
        boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text);
    }

    private MaterialDialog() {
    }

    public static class Builder {
        private final Context context;
        private boolean cancelable = true;
        private CharSequence title;
        private CharSequence content;
        private CharSequence[] items = new CharSequence[0];
        private Integer[] selected = new Integer[0];
        private ListCallbackMultiChoice multiChoiceCallback;
        private CharSequence positiveText;
        private SingleButtonCallback onPositive;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder title(int title) {
            this.title = context.getText(title);
            return this;
        }

        public Builder content(int content) {
            this.content = context.getText(content);
            return this;
        }

        public Builder items(CharSequence... items) {
            this.items = items;
            return this;
        }

        public Builder itemsCallbackMultiChoice(Integer[] selectedIndices, ListCallbackMultiChoice callback) {
            this.selected = selectedIndices == null ? new Integer[0] : selectedIndices;
            this.multiChoiceCallback = callback;
            return this;
        }

        public Builder positiveText(int positiveText) {
            this.positiveText = context.getText(positiveText);
            return this;
        }

        public Builder onPositive(SingleButtonCallback callback) {
            this.onPositive = callback;
            return this;
        }

        public MaterialDialog show() {
            LinearLayout body = new LinearLayout(context);
            body.setOrientation(LinearLayout.VERTICAL);
            int padding = Math.round(24 * context.getResources().getDisplayMetrics().density);
            body.setPadding(padding, padding / 2, padding, 0);
            if (content != null) {
                TextView text = new TextView(context);
                text.setText(content);
                body.addView(text);
            }
            List<CheckBox> boxes = new ArrayList<>();
            for (int i = 0; i < items.length; i++) {
                CheckBox box = new CheckBox(context);
                box.setText(items[i]);
                for (Integer index : selected) {
                    box.setChecked(box.isChecked() || index == i);
                }
                boxes.add(box);
                body.addView(box);
            }
            // Unlike the library's MaterialDialog, which is itself a Dialog, the object returned
            // here is an empty handle. It cannot dismiss or reach the AlertDialog that is shown,
            // and callbacks get only this token.
            MaterialDialog made = new MaterialDialog();
            AlertDialog alert = new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setView(body)
                    .setCancelable(cancelable)
                    .setPositiveButton(positiveText, (dialogInterface, which) -> {
                        if (multiChoiceCallback != null) {
                            List<Integer> ticked = new ArrayList<>();
                            List<CharSequence> texts = new ArrayList<>();
                            for (int i = 0; i < boxes.size(); i++) {
                                if (boxes.get(i).isChecked()) {
                                    ticked.add(i);
                                    texts.add(items[i]);
                                }
                            }
                            multiChoiceCallback.onSelection(made, ticked.toArray(new Integer[0]),
                                    texts.toArray(new CharSequence[0]));
                        }
                        if (onPositive != null) {
                            onPositive.onClick(made, DialogAction.POSITIVE);
                        }
                    })
                    .create();
            alert.show();
            return made;
        }
    }
}
