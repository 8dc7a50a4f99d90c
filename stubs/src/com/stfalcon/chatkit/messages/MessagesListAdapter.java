// Stands in for stfalcon chatkit's MessagesListAdapter (library not served): messages newest first, each day closed by a date header.
package com.stfalcon.chatkit.messages;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.ViewHolder;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.utils.DateFormatter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@SuppressWarnings({"unchecked", "rawtypes"})
public class MessagesListAdapter<MESSAGE extends IMessage> extends RecyclerView.Adapter<ViewHolder> {

    // Position 0 is the newest message. A Date item follows (is older than) the messages of its day.
    protected List<Wrapper> items = new ArrayList<>();

    private final String senderId;
    private final MessageHolders holders;
    private final ImageLoader imageLoader;
    private RecyclerView recyclerView;
    private SelectionListener selectionListener;
    private OnMessageClickListener<MESSAGE> onMessageClickListener;
    private DateFormatter.Formatter dateHeadersFormatter;
    OnLoadMoreListener loadMoreListener;

    public MessagesListAdapter(String senderId, MessageHolders holders, ImageLoader imageLoader) {
        this.senderId = senderId;
        this.holders = holders;
        this.imageLoader = imageLoader;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        Object item = items.get(position).item;
        if (item instanceof Date) return MessageHolders.VIEW_TYPE_DATE_HEADER;
        IMessage message = (IMessage) item;
        return holders.getViewType(message, message.getUser().getId().equals(senderId));
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return holders.createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Wrapper wrapper = items.get(position);
        if (holder instanceof MessageHolders.DefaultDateHeaderViewHolder) {
            ((MessageHolders.DefaultDateHeaderViewHolder) holder).dateHeadersFormatter = dateHeadersFormatter;
        } else {
            MessageHolders.BaseMessageViewHolder messageHolder = (MessageHolders.BaseMessageViewHolder) holder;
            messageHolder.isSelected = wrapper.isSelected;
            messageHolder.imageLoader = imageLoader;
            holder.itemView.setOnClickListener(v -> {
                if (selectionListener != null && !getSelectedMessages().isEmpty()) {
                    toggleSelection(wrapper);
                } else if (onMessageClickListener != null) {
                    onMessageClickListener.onMessageClick((MESSAGE) wrapper.item);
                }
            });
            holder.itemView.setOnLongClickListener(v -> {
                if (selectionListener == null) return false;
                toggleSelection(wrapper);
                return true;
            });
        }
        holder.onBind(wrapper.item);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public void addToStart(MESSAGE message, boolean scroll) {
        Object first = items.isEmpty() ? null : items.get(0).item;
        if (!(first instanceof IMessage) || !isSameDay(((IMessage) first).getCreatedAt(), message.getCreatedAt())) {
            items.add(0, new Wrapper<>(message.getCreatedAt()));
        }
        items.add(0, new Wrapper<>(message));
        // Notifies a full data change, unlike chatkit, which notifies only the one or two inserted
        // rows, so no insert animation runs here.
        notifyDataSetChanged();
        if (scroll && recyclerView != null) recyclerView.scrollToPosition(0);
    }

    /** Adds older messages; reverse when the list runs oldest first. */
    public void addToEnd(List<MESSAGE> messages, boolean reverse) {
        if (messages.isEmpty()) return;
        List<MESSAGE> list = new ArrayList<>(messages);
        if (reverse) Collections.reverse(list);
        int last = items.size() - 1;
        if (last >= 0 && items.get(last).item instanceof Date
                && isSameDay((Date) items.get(last).item, list.get(0).getCreatedAt())) {
            items.remove(last);
        }
        for (int i = 0; i < list.size(); i++) {
            items.add(new Wrapper<>(list.get(i)));
            Date date = list.get(i).getCreatedAt();
            if (i == list.size() - 1 || !isSameDay(date, list.get(i + 1).getCreatedAt())) {
                items.add(new Wrapper<>(date));
            }
        }
        // A full data change again, unlike chatkit, which notifies only the range appended after
        // the old end.
        notifyDataSetChanged();
    }

    public boolean update(MESSAGE message) {
        int position = getMessagePositionById(message.getId());
        if (position < 0) return false;
        items.get(position).item = message;
        notifyItemChanged(position);
        return true;
    }

    public boolean updateAndMoveToStart(MESSAGE message) {
        int position = getMessagePositionById(message.getId());
        if (position < 0) return false;
        remove(position);
        addToStart(message, false);
        return true;
    }

    public void upsert(MESSAGE message, boolean moveToStartIfUpdate) {
        boolean updated = moveToStartIfUpdate ? updateAndMoveToStart(message) : update(message);
        if (!updated) addToStart(message, false);
    }

    public void deleteById(String id) {
        int position = getMessagePositionById(id);
        if (position < 0) return;
        remove(position);
        notifyDataSetChanged();
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    public void enableSelectionMode(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    public void disableSelectionMode() {
        unselectAllItems();
        selectionListener = null;
    }

    public ArrayList<MESSAGE> getSelectedMessages() {
        ArrayList<MESSAGE> selected = new ArrayList<>();
        for (Wrapper wrapper : items) {
            if (wrapper.isSelected) selected.add((MESSAGE) wrapper.item);
        }
        return selected;
    }

    public void unselectAllItems() {
        for (Wrapper wrapper : items) wrapper.isSelected = false;
        notifyDataSetChanged();
        if (selectionListener != null) selectionListener.onSelectionChanged(0);
    }

    public void deleteSelectedMessages() {
        for (int i = items.size() - 1; i >= 0; i--) {
            if (i < items.size() && items.get(i).isSelected) remove(i);
        }
        notifyDataSetChanged();
        if (selectionListener != null) selectionListener.onSelectionChanged(0);
    }

    /** Puts the selected messages' texts on the clipboard, one paragraph each, oldest first when reverse. */
    public void copySelectedMessagesText(Context context, Formatter<MESSAGE> formatter, boolean reverse) {
        List<MESSAGE> selected = getSelectedMessages();
        if (reverse) Collections.reverse(selected);
        StringBuilder text = new StringBuilder();
        for (MESSAGE message : selected) {
            if (text.length() > 0) text.append("\n\n");
            text.append(formatter == null ? message.getText() : formatter.format(message));
        }
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
    }

    public void setOnMessageClickListener(OnMessageClickListener<MESSAGE> onMessageClickListener) {
        this.onMessageClickListener = onMessageClickListener;
    }

    public void setLoadMoreListener(OnLoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    public void setDateHeadersFormatter(DateFormatter.Formatter dateHeadersFormatter) {
        this.dateHeadersFormatter = dateHeadersFormatter;
    }

    private int getMessagePositionById(String id) {
        for (int i = 0; i < items.size(); i++) {
            Object item = items.get(i).item;
            if (item instanceof IMessage && ((IMessage) item).getId().equals(id)) return i;
        }
        return -1;
    }

    /** Removes the item at position, and its day's date header when no message of that day is left. */
    private void remove(int position) {
        items.remove(position);
        if (position < items.size() && items.get(position).item instanceof Date
                && (position == 0 || items.get(position - 1).item instanceof Date)) {
            items.remove(position);
        }
    }

    private void toggleSelection(Wrapper wrapper) {
        wrapper.isSelected = !wrapper.isSelected;
        notifyItemChanged(items.indexOf(wrapper));
        selectionListener.onSelectionChanged(getSelectedMessages().size());
    }

    private static boolean isSameDay(Date first, Date second) {
        Calendar a = Calendar.getInstance();
        a.setTime(first);
        Calendar b = Calendar.getInstance();
        b.setTime(second);
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    public class Wrapper<DATA> {
        public DATA item;
        public boolean isSelected;

        Wrapper(DATA item) {
            this.item = item;
        }
    }

    public interface SelectionListener {
        void onSelectionChanged(int count);
    }

    public interface OnMessageClickListener<MESSAGE extends IMessage> {
        void onMessageClick(MESSAGE message);
    }

    public interface OnLoadMoreListener {
        void onLoadMore(int page, int totalItemsCount);
    }

    public interface Formatter<MESSAGE> {
        String format(MESSAGE message);
    }
}
