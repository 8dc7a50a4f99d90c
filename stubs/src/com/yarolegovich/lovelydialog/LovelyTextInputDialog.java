// Stand-in for LovelyDialog's LovelyTextInputDialog (com.yarolegovich.lovelydialog): an AlertDialog with a coloured title bar and one text field.
package com.yarolegovich.lovelydialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

public class LovelyTextInputDialog {

    public interface OnTextInputConfirmListener {
        void onTextInputConfirmed(String text);
    }

    private final Context context;
    private final TextView title;
    private final EditText input;
    private int confirmText = android.R.string.ok;
    private OnTextInputConfirmListener listener;
    private Integer confirmColor;

    public LovelyTextInputDialog(Context context) {
        this.context = context;
        title = new TextView(context);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        title.setPadding(padding, padding, padding, padding);
        title.setTextSize(20);
        input = new EditText(context);
    }

    public LovelyTextInputDialog setTopColor(int color) {
        title.setBackgroundColor(color);
        return this;
    }

    public LovelyTextInputDialog setTopTitleColor(int color) {
        title.setTextColor(color);
        return this;
    }

    public LovelyTextInputDialog setTopTitle(CharSequence text) {
        title.setText(text);
        return this;
    }

    public LovelyTextInputDialog configureEditText(ViewConfigurator<EditText> configurator) {
        configurator.configureView(input);
        return this;
    }

    public LovelyTextInputDialog setInitialInput(CharSequence text) {
        input.setText(text);
        return this;
    }

    public LovelyTextInputDialog setConfirmButton(int text, OnTextInputConfirmListener listener) {
        confirmText = text;
        this.listener = listener;
        return this;
    }

    public LovelyTextInputDialog setConfirmButtonColor(int color) {
        confirmColor = color;
        return this;
    }

    public AlertDialog show() {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setCustomTitle(title)
                .setView(input)
                .setPositiveButton(confirmText, (DialogInterface d, int which) -> {
                    if (listener != null) listener.onTextInputConfirmed(input.getText().toString());
                })
                .show();
        if (confirmColor != null) dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(confirmColor);
        return dialog;
    }
}
