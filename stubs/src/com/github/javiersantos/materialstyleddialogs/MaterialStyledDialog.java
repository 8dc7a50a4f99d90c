// Stand-in for the MaterialStyledDialogs library (com.github.javiersantos.materialstyleddialogs): its Builder shows an AlertDialog with the icon above the title.
package com.github.javiersantos.materialstyleddialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

public class MaterialStyledDialog {

    /** Gets no MaterialDialog (null): the dialog shown is a framework AlertDialog. */
    public interface SingleButtonCallback {
        void onClick(MaterialDialog dialog, DialogAction which);
    }

    public static class Builder {
        private final AlertDialog.Builder builder;
        private final TextView header;
        private CharSequence positiveText;
        private CharSequence negativeText;
        private SingleButtonCallback onPositive;

        public Builder(Context context) {
            builder = new AlertDialog.Builder(context);
            header = new TextView(context);
            int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
            header.setPadding(padding, padding, padding, 0);
            header.setGravity(Gravity.CENTER);
            header.setTextSize(20);
        }

        public Builder setTitle(CharSequence title) {
            header.setText(title);
            return this;
        }

        public Builder setDescription(CharSequence description) {
            builder.setMessage(description);
            return this;
        }

        public Builder setIcon(int icon) {
            header.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
            return this;
        }

        /** No effect: this stand-in shows the icon still. */
        public Builder withIconAnimation(boolean animate) {
            return this;
        }

        public Builder setPositiveText(CharSequence text) {
            positiveText = text;
            return this;
        }

        public Builder setNegativeText(CharSequence text) {
            negativeText = text;
            return this;
        }

        public Builder onPositive(SingleButtonCallback callback) {
            onPositive = callback;
            return this;
        }

        /**
         * Returns the framework AlertDialog, where the library's show returns its own
         * MaterialStyledDialog; the icon sits above the title in a plain title view rather than in
         * the library's coloured header.
         */
        public AlertDialog show() {
            builder.setCustomTitle(header);
            builder.setPositiveButton(positiveText, (dialog, which) -> {
                if (onPositive != null) onPositive.onClick(null, DialogAction.POSITIVE);
            });
            if (negativeText != null) builder.setNegativeButton(negativeText, null);
            return builder.show();
        }
    }
}
