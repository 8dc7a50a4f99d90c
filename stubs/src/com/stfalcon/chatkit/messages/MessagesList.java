// Stands in for stfalcon chatkit's MessagesList (library not served): a RecyclerView laid out bottom-up that asks for older messages near its top.
package com.stfalcon.chatkit.messages;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.stfalcon.chatkit.commons.models.IMessage;

public class MessagesList extends RecyclerView {

    public MessagesList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public <MESSAGE extends IMessage> void setAdapter(final MessagesListAdapter<MESSAGE> adapter) {
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, true);
        setLayoutManager(layoutManager);
        addOnScrollListener(new OnScrollListener() {
            private int page;
            private int requestedAt = -1;

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                int total = adapter.getItemCount();
                // Once per list size: a load that adds nothing is not asked for again.
                if (adapter.loadMoreListener != null && total != requestedAt
                        && layoutManager.findLastVisibleItemPosition() + 5 >= total) {
                    requestedAt = total;
                    adapter.loadMoreListener.onLoadMore(++page, total);
                }
            }
        });
        super.setAdapter(adapter);
    }
}
