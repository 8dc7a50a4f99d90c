// Stands in for stfalcon chatkit's DialogsListAdapter (library not served): the dialogs list, one holder layout for all rows.
package com.stfalcon.chatkit.dialogs;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.ViewHolder;
import com.stfalcon.chatkit.commons.models.IDialog;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.utils.DateFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@SuppressWarnings({"unchecked", "rawtypes"})
public class DialogsListAdapter<DIALOG extends IDialog> extends RecyclerView.Adapter<DialogsListAdapter.DialogViewHolder> {

    public List<DIALOG> items = new ArrayList<>();

    private final int itemLayoutId;
    private final Class<? extends DialogViewHolder> holderClass;
    private final ImageLoader imageLoader;
    private DateFormatter.Formatter datesFormatter;
    private OnDialogClickListener<DIALOG> onDialogClickListener;
    private OnDialogLongClickListener<DIALOG> onDialogLongClickListener;

    public DialogsListAdapter(int itemLayoutId, Class<? extends DialogViewHolder> holderClass, ImageLoader imageLoader) {
        this.itemLayoutId = itemLayoutId;
        this.holderClass = holderClass;
        this.imageLoader = imageLoader;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public DialogViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(itemLayoutId, parent, false);
        try {
            return holderClass.getConstructor(View.class).newInstance(view);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + holderClass, e);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull DialogViewHolder holder, int position) {
        final DIALOG dialog = items.get(position);
        holder.imageLoader = imageLoader;
        holder.datesFormatter = datesFormatter;
        holder.itemView.setOnClickListener(v -> {
            if (onDialogClickListener != null) onDialogClickListener.onDialogClick(dialog);
        });
        holder.itemView.setOnLongClickListener(v -> {
            if (onDialogLongClickListener == null) return false;
            onDialogLongClickListener.onDialogLongClick(dialog);
            return true;
        });
        holder.onBind(dialog);
    }

    public void setItems(List<DIALOG> items) {
        // The list is copied, so later changes to the caller's list do not reach the adapter;
        // chatkit keeps the list it is given.
        this.items = new ArrayList<>(items);
        notifyDataSetChanged();
    }

    /** Replaces the dialog with the same id, or adds it on top. */
    public void upsertItem(DIALOG dialog) {
        if (!updateItemById(dialog)) {
            items.add(0, dialog);
            notifyItemInserted(0);
        }
    }

    public boolean updateItemById(DIALOG dialog) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getId().equals(dialog.getId())) {
                items.set(i, dialog);
                notifyItemChanged(i);
                return true;
            }
        }
        return false;
    }

    public void deleteById(String id) {
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i).getId().equals(id)) {
                items.remove(i);
                notifyItemRemoved(i);
            }
        }
    }

    public void sort(Comparator<DIALOG> comparator) {
        Collections.sort(items, comparator);
        notifyDataSetChanged();
    }

    public void setDatesFormatter(DateFormatter.Formatter datesFormatter) {
        this.datesFormatter = datesFormatter;
    }

    public void setOnDialogClickListener(OnDialogClickListener<DIALOG> onDialogClickListener) {
        this.onDialogClickListener = onDialogClickListener;
    }

    public void setOnDialogLongClickListener(OnDialogLongClickListener<DIALOG> onDialogLongClickListener) {
        this.onDialogLongClickListener = onDialogLongClickListener;
    }

    private static IMessage lastMessage(IDialog dialog) {
        Object message = dialog.getLastMessage();
        return message instanceof IMessage ? (IMessage) message : null;
    }

    public interface OnDialogClickListener<DIALOG extends IDialog> {
        void onDialogClick(DIALOG dialog);
    }

    public interface OnDialogLongClickListener<DIALOG extends IDialog> {
        void onDialogLongClick(DIALOG dialog);
    }

    /**
     * Binds the views with ids dialogName, dialogDate, dialogLastMessage, dialogAvatar and
     * dialogUnreadBubble (hidden when nothing is unread).
     */
    public static class DialogViewHolder<DIALOG extends IDialog> extends ViewHolder<DIALOG> {
        protected TextView tvName;
        protected TextView tvDate;
        protected TextView tvLastMessage;
        protected ImageView ivAvatar;
        protected TextView tvBubble;
        protected ImageLoader imageLoader;
        protected DateFormatter.Formatter datesFormatter;

        public DialogViewHolder(View itemView) {
            super(itemView);
            tvName = findById("dialogName");
            tvDate = findById("dialogDate");
            tvLastMessage = findById("dialogLastMessage");
            ivAvatar = findById("dialogAvatar");
            tvBubble = findById("dialogUnreadBubble");
        }

        /**
         * Rows get no unread styling here; chatkit's holder also restyles unread rows and shows
         * the last sender's avatar.
         */
        @Override
        public void onBind(DIALOG dialog) {
            IMessage message = lastMessage(dialog);
            if (tvName != null) tvName.setText(dialog.getDialogName());
            if (tvLastMessage != null) tvLastMessage.setText(message == null ? "" : message.getText());
            if (tvDate != null) {
                // A formatter's result is shown as it is, even null, where chatkit falls back to
                // the time template when the formatter gives null; with no last message the date
                // is blank.
                tvDate.setText(message == null ? "" : datesFormatter != null
                        ? datesFormatter.format(message.getCreatedAt())
                        : DateFormatter.format(message.getCreatedAt(), DateFormatter.Template.TIME));
            }
            if (ivAvatar != null && imageLoader != null) imageLoader.loadImage(ivAvatar, dialog.getDialogPhoto(), null);
            if (tvBubble != null) {
                tvBubble.setText(String.valueOf(dialog.getUnreadCount()));
                tvBubble.setVisibility(dialog.getUnreadCount() > 0 ? View.VISIBLE : View.GONE);
            }
        }
    }
}
