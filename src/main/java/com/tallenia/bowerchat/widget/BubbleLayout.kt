/*
 * A FrameLayout that draws a chat message bubble. The XML constructors read the type and direction
 * attributes once and pick a background shape. Afterwards setType reapplies the shape, tint and
 * vertical margins as the bubble is rebound. The tint depends on isOutcoming and isAssistant, so
 * setIsAssistantMessage must run before setType or setBackgroundColor for the tint to change.
 * setGroupTitleName and removeGroupTitle show or hide a sender-name label and shift the child with
 * id content to make room for it.
 */
package com.tallenia.bowerchat.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.network.xmpp.MessageType
import com.tallenia.bowerchat.network.xmpp.getContactName
import com.tallenia.bowerchat.utils.ColorUtils
import com.tallenia.bowerchat.utils.DpUtils

class BubbleLayout : FrameLayout {


    /**
     * Last TYPE given to setType, or the one read from XML.
     */
    internal var type: TYPE = TYPE.DEFAULT
    internal var isOutcoming: Boolean = false

    internal var bubbleBackgroundColor: Int = 0

    var hasGroupName: Boolean = false

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init(attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    ) {
        init(attrs)
    }

    internal var isAssistant: Boolean = false


    private fun init(attrs: AttributeSet?) {
        val array = context.obtainStyledAttributes(attrs, R.styleable.BubbleLayout)
        // Indices into R.styleable.BubbleLayout
        type = TYPE.values()[array.getInt(3, 0)]
        isOutcoming = array.getBoolean(1, false)
        bubbleBackgroundColor = array.getResourceId(0, R.color.white)
        array.recycle()

        setBackgroundDrawableShape(type)

        elevation = 3f
    }

    /**
     * Values are in dp. A TOP bubble gets 8dp above and 1dp below, so a new group of bubbles is
     * spaced from the previous one. Every other type gets 1dp on both sides.
     */
    fun setMargins(type: TYPE) {
        when (type) {
            TYPE.TOP -> {
                setMarginTop(8)
                setMarginBottom(1)
            }
            TYPE.BOTTOM -> {
                setMarginBottom(8)
                setMarginTop(1)
            }
            TYPE.MIDDLE -> {
                setMarginTop(1)
                setMarginBottom(1)
            }
            else -> {
                setMarginTop(1)
                setMarginBottom(1)
            }
        }
    }

    /**
     * For TEXT the content margin is left as it was. Other types push content down 15dp, and
     * image, video and location types push it down 20dp instead.
     */
    fun setGroupTitleName(jid: String, type: MessageType) {
        hasGroupName = true
        val content = findViewById<View>(R.id.content)
        (content.layoutParams as LayoutParams).run {
            if (type != MessageType.TEXT) {
                topMargin = DpUtils.pxFromDp(context, 15f).toInt()
            }
            when (type) {
                MessageType.IMAGE_WITH_TEXT, MessageType.IMAGE,
                MessageType.VIDEO, MessageType.VIDEO_WITH_TEXT, MessageType.PLACE_LOCATION,
                MessageType.CURRENT_LOCATION-> topMargin = DpUtils.pxFromDp(context, 20f).toInt()
                else -> {}
            }
        }

        // The label is created only on the first call and added as the last child. Later calls
        // reuse it through its id.
        var textView = findViewById<TextView>(R.id.group_user_name)
        if (textView == null) {
            textView = TextView(context).apply {
                id = R.id.group_user_name
            }
            addView(textView)
        }

        textView.apply {
            visibility = View.VISIBLE
            val contactName = getContactName(this@BubbleLayout.context, jid)
            text = contactName
            setTextColor(ColorUtils.getRandomMaterialColor(contactName))

            if (type != MessageType.TEXT)
                // The left padding of 32 is raw pixels, not dp.
                setPadding(32, DpUtils.pxFromDp(this@BubbleLayout.context, 2f).toInt(), 0, 0)

        }
    }

    /**
     * Hides the label instead of removing it, so a later setGroupTitleName finds and reuses it.
     * Resets the content top margin to 0.
     */
    fun removeGroupTitle() {
        hasGroupName = false
        findViewById<TextView>(R.id.group_user_name)?.run {
            visibility = View.GONE
        }

        findViewById<View>(R.id.content)?.run {
            (layoutParams as LayoutParams).run {
                topMargin = DpUtils.pxFromDp(this@BubbleLayout.context, 0f).toInt()
            }
        }
    }

    /**
     * Drawable last applied, so the same resource is not set again on each rebind.
     */
    private var backgroundRes: Int = 0
    private fun setBackgroundDrawableShape(type: TYPE) {
        val bgRes = when (type) {
            // For example, TOP with isOutcoming true uses bubble_outcoming_top, and DEFAULT
            // ignores direction.
            TYPE.TOP -> if (isOutcoming)
                R.drawable.bubble_outcoming_top else R.drawable.bubble_incoming_top
            TYPE.BOTTOM -> if (isOutcoming)
                R.drawable.bubble_outcoming_bottom else R.drawable.bubble_incoming_bottom
            TYPE.MIDDLE -> if (isOutcoming)
                R.drawable.bubble_outcoming_middle else R.drawable.bubble_incoming_middle
            else -> R.drawable.bubble_default
        }
        if (backgroundRes != bgRes) {
            setBackgroundResource(bgRes)
            backgroundRes = bgRes
        }
        // The tint is reapplied even when the drawable is unchanged, because isAssistant may have
        // changed since.
        setBackgroundColor()
    }

    fun setIsAssistantMessage(isAssistant: Boolean) {
        this.isAssistant = isAssistant
    }

    /**
     * The assistant tint is used only for outgoing bubbles. An incoming assistant bubble gets the
     * received colour.
     */
    fun setBackgroundColor() {
        if (isAssistant && isOutcoming) {
            this.backgroundTintList = ContextCompat.getColorStateList(
                context,
                R.color.assistant_background
            )
        } else if (isOutcoming) {
            this.backgroundTintList = ContextCompat.getColorStateList(
                context,
                R.color.sendMessageBubble
            )
        } else {
            this.backgroundTintList = ContextCompat.getColorStateList(
                context,
                R.color.receivedMessageBubble
            )
        }
    }

    fun setType(
        type: TYPE,
        messageType: MessageType,
        setMargins: Boolean
    ) {
        // Only text bubbles take the grouped TOP, MIDDLE or BOTTOM shape. Media bubbles always use
        // the default shape.
        if (messageType == MessageType.TEXT) {
            setBackgroundDrawableShape(type)
        } else {
            setBackgroundDrawableShape(TYPE.DEFAULT)
        }

        // Passing false gives 1dp top and bottom margins, whatever the type.
        if (setMargins)
            setMargins(type)
        else
            setMargins(TYPE.MIDDLE)
        setBackgroundColor()

        this.type = type
    }


    /**
     * Converts dp to px. If the parent gives a layoutParams type other than these three, or none,
     * nothing changes.
     */
    fun setMarginTop(dp: Int) {
        val px = DpUtils.pxFromDp(context, dp.toFloat()).toInt()
        layoutParams.run {
            when (this) {
                is RecyclerView.LayoutParams -> topMargin = px
                is RelativeLayout.LayoutParams -> topMargin = px
                is LayoutParams -> topMargin = px
            }
        }
    }

    fun setMarginBottom(dp: Int) {
        val px = DpUtils.pxFromDp(context, dp.toFloat()).toInt()
        layoutParams.run {
            when (this) {
                is RecyclerView.LayoutParams -> bottomMargin = px
                is RelativeLayout.LayoutParams -> bottomMargin = px
                is LayoutParams -> bottomMargin = px
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
    }

    /**
     * Takes raw pixels, unlike setMarginTop. It throws ClassCastException unless the layoutParams
     * are FrameLayout.LayoutParams.
     */
    fun setMarginStart(margin: Int) {
        (layoutParams as LayoutParams).run {
            marginStart = margin
        }
    }

    fun setMarginEnd(margin: Int) {
        (layoutParams as LayoutParams).run {
            marginEnd = margin
        }
    }

    /**
     * The declaration order is the order the XML attribute indexes, so reordering changes how
     * existing layouts are read.
     */
    enum class TYPE {
        DEFAULT,
        TOP,
        MIDDLE,
        BOTTOM
    }
}
