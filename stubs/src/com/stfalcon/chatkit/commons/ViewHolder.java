// Stands in for stfalcon chatkit's ViewHolder (library not served): a row holder that binds one item.
package com.stfalcon.chatkit.commons;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class ViewHolder<DATA> extends RecyclerView.ViewHolder {

    public ViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void onBind(DATA data);

    /** The view with the app's id of this name, or null when the row's layout has none. */
    protected <T extends View> T findById(String idName) {
        Context context = itemView.getContext();
        return itemView.findViewById(context.getResources().getIdentifier(idName, "id", context.getPackageName()));
    }
}
