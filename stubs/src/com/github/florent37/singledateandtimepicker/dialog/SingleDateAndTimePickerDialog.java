// Stand-in for singledateandtimepicker's SingleDateAndTimePickerDialog: a sheet in its own window over the activity, holding a title, the picker and an OK button.
package com.github.florent37.singledateandtimepicker.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;

import java.util.Date;

public class SingleDateAndTimePickerDialog {

    public interface Listener {
        void onDateSelected(Date date);
    }

    public interface DisplayListener {
        void onDisplayed(SingleDateAndTimePicker picker);
    }

    private final Builder builder;
    private FrameLayout root;
    private boolean displaying;

    private SingleDateAndTimePickerDialog(Builder builder) {
        this.builder = builder;
    }

    /**
     * The sheet's views carry the app's ids sheetTitle, picker and buttonOk, looked up by name.
     * animate slides the sheet in and out.
     */
    public void display(boolean animate) {
        Context context = builder.context;
        SingleDateAndTimePicker picker = new SingleDateAndTimePicker(context);
        picker.setId(id("picker"));
        if (builder.mainColor != null) picker.setTextColor(builder.mainColor);
        picker.setAmPm(builder.displayAmPm);
        picker.setStepMinutes(builder.minutesStep);
        if (builder.mustBeOnFuture) picker.setMinDate(new Date());
        picker.setDate(builder.defaultDate != null ? builder.defaultDate : new Date());

        TextView title = new TextView(context);
        title.setId(id("sheetTitle"));
        title.setText(builder.title);
        TextView ok = new TextView(context);
        ok.setId(id("buttonOk"));
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(v -> {
            if (builder.listener != null) builder.listener.onDateSelected(picker.getDate());
            dismiss();
        });
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        title.setPadding(padding, padding, padding, padding);
        ok.setPadding(padding, padding, padding, padding);

        LinearLayout sheet = new LinearLayout(context);
        sheet.setOrientation(LinearLayout.VERTICAL);
        sheet.setBackgroundColor(Color.WHITE);
        sheet.setClickable(true);
        sheet.addView(title);
        sheet.addView(picker, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        LinearLayout.LayoutParams okParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        okParams.gravity = Gravity.END;
        sheet.addView(ok, okParams);

        // The window takes the back key, which closes the sheet; a tap beside the sheet does too.
        root = new FrameLayout(context) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                if (event.getKeyCode() != KeyEvent.KEYCODE_BACK) return super.dispatchKeyEvent(event);
                if (event.getAction() == KeyEvent.ACTION_UP) dismiss();
                return true;
            }
        };
        root.setBackgroundColor(0x80000000);
        root.setOnClickListener(v -> dismiss());
        root.addView(sheet, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                builder.bottomSheetHeight, builder.bottomSheet ? Gravity.BOTTOM : Gravity.CENTER));

        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION, 0, PixelFormat.TRANSLUCENT);
        if (animate) params.windowAnimations = android.R.style.Animation_InputMethod;
        windowManager().addView(root, params);
        displaying = true;
        if (builder.displayListener != null) builder.displayListener.onDisplayed(picker);
    }

    public void dismiss() {
        if (!displaying) return;
        displaying = false;
        windowManager().removeView(root);
    }

    public boolean isDisplaying() {
        return displaying;
    }

    private WindowManager windowManager() {
        return (WindowManager) builder.context.getSystemService(Context.WINDOW_SERVICE);
    }

    private int id(String name) {
        Context context = builder.context;
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    public static class Builder {
        private final Context context;
        private boolean bottomSheet;
        private String title;
        private Listener listener;
        private DisplayListener displayListener;
        private Integer mainColor;
        private boolean displayAmPm = true;
        private int minutesStep = 1;
        private boolean mustBeOnFuture;
        private Date defaultDate;
        private int bottomSheetHeight = ViewGroup.LayoutParams.WRAP_CONTENT;

        /** context must be an Activity: the sheet is a window over it. */
        public Builder(Context context) {
            this.context = context;
        }

        /** Puts the sheet at the bottom of the screen instead of the middle. */
        public Builder bottomSheet() {
            bottomSheet = true;
            return this;
        }

        /** No effect: this stand-in's picker is flat. */
        public Builder curved() {
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder listener(Listener listener) {
            this.listener = listener;
            return this;
        }

        public Builder displayListener(DisplayListener displayListener) {
            this.displayListener = displayListener;
            return this;
        }

        public Builder mainColor(int color) {
            mainColor = color;
            return this;
        }

        public Builder displayAmPm(boolean displayAmPm) {
            this.displayAmPm = displayAmPm;
            return this;
        }

        public Builder minutesStep(int minutesStep) {
            this.minutesStep = minutesStep;
            return this;
        }

        public Builder mustBeOnFuture() {
            mustBeOnFuture = true;
            return this;
        }

        public Builder defaultDate(Date date) {
            defaultDate = date;
            return this;
        }

        public Builder bottomSheetHeight(int height) {
            bottomSheetHeight = height;
            return this;
        }

        public SingleDateAndTimePickerDialog build() {
            return new SingleDateAndTimePickerDialog(this);
        }
    }
}
