// Stand-in for LovelyDialog's ViewConfigurator (com.yarolegovich.lovelydialog): lets the caller set up a dialog's view.
package com.yarolegovich.lovelydialog;

import android.view.View;

public interface ViewConfigurator<T extends View> {
    void configureView(T v);
}
