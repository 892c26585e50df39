/*
 * Builds CustomDialog instances from the mapi_custom_dialog layout. Builder collects a title, a
 * message, buttons, a list of items or a custom view, and create() inflates the layout, hides the
 * parts not configured and wires the clicks. Button and item clicks call the supplied listener
 * with the dialog and then dismiss it. The body shows only one kind of content, chosen in
 * create().
 */
package com.draviza.sdk.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.draviza.sdk.R;

public class CustomDialog extends Dialog {

    public CustomDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        // Cancel on outside touch is set in every constructor, so it holds whichever constructor
        // the builder or a caller uses.
        setCanceledOnTouchOutside(true);
    }

    public CustomDialog(Context context, int themeResId) {
        super(context, themeResId);
        setCanceledOnTouchOutside(true);
    }

    public CustomDialog(Context context) {
        super(context);
        setCanceledOnTouchOutside(true);
    }

    /**
     * Helper class for creating a custom dialog
     */
    public static class Builder {
        /**
         * Setters only store values and nothing touches views until create(), so setters may be
         * called in any order. The int overloads resolve text from this activity's resources at
         * call time.
         */
        private AppCompatActivity activity;
        private String message;
        private String title;
        private String positiveText;
        private String negativeText;
        /**
         * Defaults to true, so title_layout is shown unless setCancelable(false) is called.
         */
        private boolean cancelable = true;
        private OnClickListener positiveListener;
        private OnClickListener negativeListener;
        private String[] items;
        private OnClickListener itemListener;
        private View customView;
        /**
         * Width and height go to setContentView in create(); both default to WRAP_CONTENT.
         */
        private int width = ViewGroup.LayoutParams.WRAP_CONTENT;
        private int height = ViewGroup.LayoutParams.WRAP_CONTENT;

        /**
         * The activity supplies the text resources, the layout inflater and the dialog's context.
         */
        public Builder(AppCompatActivity activity) {
            this.activity = activity;
        }

        /**
         * Set title from string resource
         */
        public Builder setTitle(int titleId) {
            this.title = activity.getText(titleId).toString();
            return this;
        }

        /**
         * Set dialog's message
         */
        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * Set title
         */
        public Builder setTitle(String string) {
            this.title = string;
            return this;
        }

        /**
         * Set the dialog's message from a string resource
         */
        public Builder setMessage(int message) {
            this.message = activity.getText(message).toString();
            return this;
        }

        /**
         * Shows or hides the title bar
         */
        public Builder setCancelable(boolean cancele) {
            this.cancelable = cancele;
            return this;
        }

        /**
         * Set the positive button
         */
        public Builder setPositiveButton(String text, OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        /**
         * Set the positive button
         */
        public Builder setPositiveButton(int positiveButtonText, OnClickListener listener) {
            this.positiveText = (String) activity.getText(positiveButtonText);
            this.positiveListener = listener;
            return this;
        }

        /**
         * Set the custom view
         */
        public Builder setCustomView(View view) {
            this.customView = view;
            return this;
        }

        /**
         * Set the items
         */
        public Builder setItems(int reId, OnClickListener listener) {
            // Loads the string-array resource now; each entry becomes one row, and its position is
            // what itemListener receives.
            this.items = activity.getResources().getStringArray(reId);
            this.itemListener = listener;
            return this;
        }

        /**
         * Set the negative button
         */
        public Builder setNegativeButton(int negativeButtonText, OnClickListener listener) {
            this.negativeText = (String) activity.getText(negativeButtonText);
            this.negativeListener = listener;
            return this;
        }

        /**
         * Set the items
         */
        public Builder setItems(String[] items, OnClickListener listener) {
            this.items = items;
            this.itemListener = listener;
            return this;
        }

        /**
         * Unlike the other setters, this returns void, so it cannot be chained and must be called
         * as a separate statement before create().
         */
        public void setWidth(int width) {
            this.width = width;
        }

        /**
         * Set the negative button
         */
        public Builder setNegativeButton(String text, OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }

        /**
         * Also returns void, like setWidth.
         */
        public void setHeight(int height) {
            this.height = height;
        }

        /**
         * Create the custom dialog
         */
        public CustomDialog create() {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            // instantiate the dialog with the custom Theme
            final CustomDialog dialog = new CustomDialog(activity, R.style.MAPI_Dialog);
            // Inflated without a parent; the dialog attaches it in setContentView below.
            View layout = inflater.inflate(R.layout.mapi_custom_dialog, null);
            // With neither button text set, the whole footer is hidden; with only one set, only
            // the other button is hidden further down.
            if (positiveText == null && negativeText == null) {
                LinearLayout footerLayout = layout.findViewById(R.id.footer);
                footerLayout.setVisibility(View.GONE);
            }

            // A null or empty title leaves the layout's own title text in place.
            if (!TextUtils.isEmpty(title)) {
                ((TextView) layout.findViewById(R.id.title)).setText(title);
            }

            if (!cancelable) {
                layout.findViewById(R.id.title_layout).setVisibility(View.GONE);
            } else {
                layout.findViewById(R.id.title_layout).setVisibility(View.VISIBLE);
            }

            if (positiveText != null) {
                Button button = ((Button) layout.findViewById(R.id.positiveButton));
                button.setText(positiveText);
                button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // A null listener still dismisses the dialog, so a button with no listener
                        // acts as a close button.
                        if (positiveListener != null)
                            positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        dialog.dismiss();
                    }
                });
            } else {
                // if no positiveButton button
                layout.findViewById(R.id.positiveButton).setVisibility(View.GONE);
            }

            if (negativeText != null) {
                Button button = ((Button) layout.findViewById(R.id.negativeButton));
                button.setText(negativeText);
                button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (negativeListener != null)
                            negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                        dialog.dismiss();
                    }
                });
            } else {
                // if no negativeButton button
                layout.findViewById(R.id.negativeButton).setVisibility(View.GONE);
            }

            // Content is picked in priority order: a message wins over a custom view, which wins
            // over items. For example, setting both a message and items shows only the message.
            if (message != null) {
                ((ViewStub) layout.findViewById(R.id.view_message)).inflate();
                ((TextView) layout.findViewById(R.id.text_message)).setText(message);
            } else if (customView != null) {
                // if no message set add the custom view to the content.
                LinearLayout content = layout.findViewById(R.id.content);
                // Clears whatever the content container held in the layout before adding the
                // caller's view; the view must not already have a parent, since addView throws
                // otherwise.
                content.removeAllViews();
                content.addView(customView);
            } else if (items != null) {
                ((ViewStub) layout.findViewById(R.id.view_items)).inflate();
                // The list view exists only after the view_items stub above has been inflated.
                ListView listView = layout.findViewById(R.id.list_items);
                listView.setAdapter(new ArrayAdapter(activity, R.layout.mapi_view_custom_dialog_list_item,
                        items));
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
                        // index is the clicked position in items, passed where a button click
                        // would pass BUTTON_POSITIVE or BUTTON_NEGATIVE.
                        itemListener.onClick(dialog, index);
                        dialog.dismiss();
                    }
                });
            }

            // The layout params size the dialog content from width and height.
            dialog.setContentView(layout, new ViewGroup.LayoutParams(width, height));
            return dialog;
        }
    }
}
