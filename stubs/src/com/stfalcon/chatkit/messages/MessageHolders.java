// Stands in for stfalcon chatkit's MessageHolders (library not served): which holder and layout shows which message.
package com.stfalcon.chatkit.messages;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.ViewHolder;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.commons.models.MessageContentType;
import com.stfalcon.chatkit.utils.DateFormatter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MessageHolders {

    static final int VIEW_TYPE_DATE_HEADER = 130;

    // View types 0-3: incoming text, outcoming text, incoming image, outcoming image; then one
    // incoming/outcoming pair per registered content type, in the order registered.
    private final List<Config> configs = new ArrayList<>();
    private final List<ContentType> contentTypes = new ArrayList<>();
    /**
     * Starts with layout 0 until setDateHeaderLayout is called, unlike chatkit, which presets its
     * own date header layout.
     */
    private final Config dateHeader = new Config(DefaultDateHeaderViewHolder.class, 0, null);

    public MessageHolders() {
        // All four slots start with no holder class and layout 0, unlike chatkit, which presets
        // its default text and image holders and layouts; every slot a shown message can reach
        // must be set before holders are created.
        for (int i = 0; i < 4; i++) configs.add(new Config(null, 0, null));
    }

    public MessageHolders setIncomingTextConfig(Class<?> holder, int layout, Object payload) {
        configs.set(0, new Config(holder, layout, payload));
        return this;
    }

    public MessageHolders setOutcomingTextConfig(Class<?> holder, int layout, Object payload) {
        configs.set(1, new Config(holder, layout, payload));
        return this;
    }

    public MessageHolders setIncomingImageHolder(Class<?> holder, Object payload) {
        configs.get(2).holder = holder;
        configs.get(2).payload = payload;
        return this;
    }

    public MessageHolders setIncomingImageLayout(int layout) {
        configs.get(2).layout = layout;
        return this;
    }

    public MessageHolders setOutcomingImageHolder(Class<?> holder, Object payload) {
        configs.get(3).holder = holder;
        configs.get(3).payload = payload;
        return this;
    }

    public MessageHolders setOutcomingImageLayout(int layout) {
        configs.get(3).layout = layout;
        return this;
    }

    public MessageHolders setDateHeaderLayout(int layout) {
        dateHeader.layout = layout;
        return this;
    }

    public <IN, OUT> MessageHolders registerContentType(
            byte type, Class<IN> incomingHolder, Object incomingPayload, int incomingLayout,
            Class<OUT> outcomingHolder, Object outcomingPayload, int outcomingLayout, ContentChecker checker) {
        contentTypes.add(new ContentType(type, checker));
        configs.add(new Config(incomingHolder, incomingLayout, incomingPayload));
        configs.add(new Config(outcomingHolder, outcomingLayout, outcomingPayload));
        return this;
    }

    public <IN, OUT> MessageHolders registerContentType(
            byte type, Class<IN> incomingHolder, int incomingLayout,
            Class<OUT> outcomingHolder, int outcomingLayout, ContentChecker checker) {
        return registerContentType(type, incomingHolder, null, incomingLayout, outcomingHolder, null, outcomingLayout, checker);
    }

    @SuppressWarnings("unchecked")
    int getViewType(IMessage message, boolean outcoming) {
        int out = outcoming ? 1 : 0;
        for (int i = 0; i < contentTypes.size(); i++) {
            if (contentTypes.get(i).checker.hasContentFor(message, contentTypes.get(i).type)) return 4 + 2 * i + out;
        }
        if (message instanceof MessageContentType.Image && ((MessageContentType.Image) message).getImageUrl() != null) {
            return 2 + out;
        }
        return out;
    }

    ViewHolder<?> createHolder(ViewGroup parent, int viewType) {
        Config config = viewType == VIEW_TYPE_DATE_HEADER ? dateHeader : configs.get(viewType);
        View view = LayoutInflater.from(parent.getContext()).inflate(config.layout, parent, false);
        try {
            try {
                return (ViewHolder<?>) config.holder.getConstructor(View.class, Object.class).newInstance(view, config.payload);
            } catch (NoSuchMethodException e) {
                return (ViewHolder<?>) config.holder.getConstructor(View.class).newInstance(view);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + config.holder, e);
        }
    }

    public interface ContentChecker<MESSAGE extends IMessage> {
        boolean hasContentFor(MESSAGE message, byte type);
    }

    private static class Config {
        Class<?> holder;
        int layout;
        Object payload;

        Config(Class<?> holder, int layout, Object payload) {
            this.holder = holder;
            this.layout = layout;
            this.payload = payload;
        }
    }

    private static class ContentType {
        final byte type;
        final ContentChecker checker;

        ContentType(byte type, ContentChecker checker) {
            this.type = type;
            this.checker = checker;
        }
    }

    /** The adapter sets isSelected and imageLoader before each bind; time shows in the view with id messageTime. */
    public abstract static class BaseMessageViewHolder<MESSAGE extends IMessage> extends ViewHolder<MESSAGE> {
        protected boolean isSelected;
        protected Object payload;
        protected ImageLoader imageLoader;
        protected TextView time;

        public BaseMessageViewHolder(View itemView, Object payload) {
            super(itemView);
            this.payload = payload;
            time = findById("messageTime");
        }

        @Override
        public void onBind(MESSAGE message) {
            if (time != null) time.setText(DateFormatter.format(message.getCreatedAt(), DateFormatter.Template.TIME));
        }
    }

    /**
     * Binds only the time, unlike chatkit, whose incoming base holder also shows the sender's
     * avatar through the image loader and hides that view when there is no avatar.
     */
    public static class BaseIncomingMessageViewHolder<MESSAGE extends IMessage> extends BaseMessageViewHolder<MESSAGE> {
        public BaseIncomingMessageViewHolder(View itemView, Object payload) {
            super(itemView, payload);
        }
    }

    public static class BaseOutcomingMessageViewHolder<MESSAGE extends IMessage> extends BaseMessageViewHolder<MESSAGE> {
        public BaseOutcomingMessageViewHolder(View itemView, Object payload) {
            super(itemView, payload);
        }
    }

    /** Also shows the message text in the view with id messageText. */
    public static class IncomingTextMessageViewHolder<MESSAGE extends IMessage> extends BaseIncomingMessageViewHolder<MESSAGE> {
        protected TextView text;

        public IncomingTextMessageViewHolder(View itemView) {
            this(itemView, null);
        }

        public IncomingTextMessageViewHolder(View itemView, Object payload) {
            super(itemView, payload);
            text = findById("messageText");
        }

        @Override
        public void onBind(MESSAGE message) {
            super.onBind(message);
            if (text != null) text.setText(message.getText());
        }
    }

    public static class OutcomingTextMessageViewHolder<MESSAGE extends IMessage> extends BaseOutcomingMessageViewHolder<MESSAGE> {
        protected TextView text;

        public OutcomingTextMessageViewHolder(View itemView) {
            this(itemView, null);
        }

        public OutcomingTextMessageViewHolder(View itemView, Object payload) {
            super(itemView, payload);
            text = findById("messageText");
        }

        @Override
        public void onBind(MESSAGE message) {
            super.onBind(message);
            if (text != null) text.setText(message.getText());
        }
    }

    /** Binds the date to the view with id messageText. */
    public static class DefaultDateHeaderViewHolder extends ViewHolder<Date> {
        protected TextView text;
        protected String dateFormat = DateFormatter.Template.STRING_DAY_MONTH_YEAR.get();
        protected DateFormatter.Formatter dateHeadersFormatter;

        public DefaultDateHeaderViewHolder(View itemView) {
            super(itemView);
            text = findById("messageText");
        }

        @Override
        public void onBind(Date date) {
            if (text == null) return;
            String formatted = dateHeadersFormatter == null ? null : dateHeadersFormatter.format(date);
            text.setText(formatted != null ? formatted : DateFormatter.format(date, dateFormat));
        }
    }
}
