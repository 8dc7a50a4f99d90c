/*
 * Message model and the JSON handling around it. Moshi extension functions turn image, video and
 * document extras into the JSON string kept in extras and back again. LocalMessage holds the
 * message fields and exposes a status whose setter only moves forward and whose getter reports
 * WAITING while a multi or group upload is queued. It builds a Smack chat Message carrying a
 * custom "request" extension, and reads file URLs, thumbnails and names out of the JSON in
 * content. Equality and hashing use the id alone.
 */
package com.tallenia.bowerchat.model.room

import com.google.gson.Gson
import com.squareup.moshi.Moshi
import com.tallenia.bowerchat.BaseApplication
import com.tallenia.bowerchat.database.AuthManager
import com.tallenia.bowerchat.database.ConversationDao
import com.tallenia.bowerchat.database.FriendUserDao
import com.tallenia.bowerchat.network.xmpp.MessageCondition
import com.tallenia.bowerchat.network.xmpp.MessageStatus
import com.tallenia.bowerchat.network.xmpp.MessageType
import com.tallenia.bowerchat.network.xmpp.StanzaType
import com.tallenia.bowerchat.network.xmpp.XmppPacketBuilder
import com.tallenia.bowerchat.network.xmpp.document.DocumentFileExtra
import com.tallenia.bowerchat.network.xmpp.image.ImageFilesExtra
import com.tallenia.bowerchat.network.xmpp.video.VideoFileExtra
import com.tallenia.bowerchat.service.UploadMemDb
import io.reactivex.Flowable
import java.io.File
import java.lang.reflect.Type
import net.gotev.uploadservice.UploadService
import org.jivesoftware.smack.packet.DefaultExtensionElement
import org.jivesoftware.smack.packet.Message
import org.json.JSONException
import org.json.JSONObject
import org.jxmpp.jid.impl.JidCreate

/**
 * A new Moshi instance is built on each call. A JSON null literal gives null, while malformed
 * input makes Moshi throw.
 */
fun String.toDocumentFile(): DocumentFileExtra? {
    val moshi = Moshi.Builder().build()
    return moshi.adapter(DocumentFileExtra::class.java).fromJson(this)

}

fun DocumentFileExtra.toJson(): String {
    val moshi = Moshi.Builder().build()
    return moshi.adapter(DocumentFileExtra::class.java).toJson(this)
}

fun ImageFilesExtra.toJson(): String {
    val moshi = Moshi.Builder().build()
    return moshi.adapter(ImageFilesExtra::class.java).toJson(this)
}

fun String.toImageFilesExtra(): ImageFilesExtra? {
    val moshi = Moshi.Builder().build()
    return moshi.adapter(ImageFilesExtra::class.java).fromJson(this)

}

fun String.toVideoFileExtra(): VideoFileExtra? {
    val moshi = Moshi.Builder().build()
    return moshi.adapter(VideoFileExtra::class.java).fromJson(this)

}


fun VideoFileExtra.toJson(): String {
    val moshi = Moshi.Builder().build()
    return moshi.adapter(VideoFileExtra::class.java).toJson(this)
}

/**
 * The no-argument constructor leaves every lateinit field unassigned, and reading one before it is
 * set throws UninitializedPropertyAccessException.
 */
open class LocalMessage {
    lateinit var id: String

    lateinit var fromId: String

    lateinit var toId: String

    lateinit var conversationId: String

    /**
     * All four timestamps hold -1 until assigned.
     */
    var messageTimeStamp: Long = -1

    var arrivedTimeStamp: Long = -1

    var seenTimeStamp: Long = -1

    var remindedTimeStamp: Long = -1

    /**
     * This is the stored status. Reads and writes from the rest of the code go through the status
     * property, which guards it.
     */
    lateinit var stts: MessageStatus


    lateinit var type: MessageType

    lateinit var content: String

    lateinit var stanzaType: StanzaType

    var isFavoriteMessage: Boolean = false

    var isMultiMessage: Boolean = false

    var isScheduledMessage: Boolean = false

    var extras: String? = null


    var isGroupMessage: Boolean = false

    var groupJID: String? = null


    var isEdited: Boolean = false

    var receipt_id: String? = null

    var repliedMsgId: String? = null

    /**
     * Gson uses this constructor when clone rebuilds a message.
     */
    constructor()

    constructor(
            id: String,
            fromId: String,
            toId: String,
            conversationId: String,
            messageTimeStamp: Long,
            arrivedTimeStamp: Long,
            seenTimeStamp: Long,
            stts: MessageStatus,
            type: MessageType,
            content: String,
            stanzaType: StanzaType,
            isFavoriteMessage: Boolean,
            isMultiMessage: Boolean,
            isScheduledMessage: Boolean,
            extras: String?,
            isGroupMessage: Boolean = false,
            groupJID: String? = null,
            isEdited: Boolean = false,
            receiptId: String? = null,
            repliedMsgId: String? = null,
            remindedTimeStamp: Long) {
        this.id = id
        this.fromId = fromId
        this.toId = toId
        this.conversationId = conversationId
        this.messageTimeStamp = messageTimeStamp
        this.arrivedTimeStamp = arrivedTimeStamp
        this.seenTimeStamp = seenTimeStamp
        this.stts = stts
        this.type = type
        this.content = content
        this.stanzaType = stanzaType
        this.isFavoriteMessage = isFavoriteMessage
        this.isMultiMessage = isMultiMessage
        this.isScheduledMessage = isScheduledMessage
        this.extras = extras
        this.isGroupMessage = isGroupMessage
        this.groupJID = groupJID
        this.isEdited = isEdited
        this.receipt_id = receiptId
        this.repliedMsgId = repliedMsgId
        this.remindedTimeStamp = remindedTimeStamp
    }

    /**
     * These are the message types that carry a file upload. Both the status getter and
     * isFailedWaitingMessage gate on them.
     */
    fun isUploadWaitType() = type == MessageType.VIDEO || type == MessageType.IMAGE || type == MessageType.DOCUMENT
            || type == MessageType.VIDEO_WITH_TEXT
            || type == MessageType.IMAGE_WITH_TEXT


    // Multi and group uploads still queued in the upload service report WAITING
    var status: MessageStatus
        get() {
            // Only multi or group messages with an upload type are checked against the upload
            // service's task list. While their upload id is queued, they report WAITING whatever
            // stts holds.
            if (isUploadWaitType() && (isMultiMessage || isGroupMessage)) {
                val mList: List<String> =
                        UploadService.taskList
                return if (mList.contains(UploadMemDb.getUploadId(id))) {
                    MessageStatus.WAITING
                } else {
                    stts
                }
            }
            return stts
        }
        // Status only moves forward; SEEN is final and a failed message may take any new status
        set(newStatus) {
            if (stts === MessageStatus.SEEN) {
                return
            }
            // Blocks RECEIVED from turning into SENT, whatever their enum order.
            if (stts === MessageStatus.RECEIVED && newStatus === MessageStatus.SENT) return
            if (stts === MessageStatus.FAIL && newStatus !== MessageStatus.FAIL) {
                stts = newStatus
                return
            }
            // In every other case the enum declaration order decides. A status declared later than
            // the current one replaces it; an equal or earlier one is dropped.
            if (stts.ordinal < newStatus.ordinal) {
                stts = newStatus
            }
        }

    /**
     * True only for a single outgoing message with an upload type that is still WAITING more than
     * 5 seconds from its timestamp, is no longer queued, and has no file URL in content. For
     * example, a message stamped 10,000 ms ago, not queued, with content "" gives "" and so true.
     */
    private fun isFailedWaitingMessage(status: MessageStatus): Boolean {
        if (isMultiMessage || isGroupMessage) {
            return false
        }
        if (this.isIncomingMessage) return false
        // Math.abs makes a timestamp 5 s in the future count as well as one 5 s in the past.
        if (isUploadWaitType() && status === MessageStatus.WAITING && Math.abs(messageTimeStamp - System.currentTimeMillis()) > 5 * 1000) {
            val mList: List<String> =
                    UploadService.taskList
            if (!mList.contains(UploadMemDb.getUploadId(id))) {
                return imageFileUrlFromContent.isNullOrEmpty()
            }
        }
        return false
    }

    /**
     * Compares fromId with the logged-in account's JID. The !! throws if no application instance
     * is available.
     */
    private val isIncomingMessage: Boolean
        get() {
            val jid = AuthManager.getJid(BaseApplication.getApplication()!!)
            return jid != fromId
        }

    fun isSender(currentUserJid: String): Boolean {
        return fromId == currentUserJid
    }

    fun isGroup(): Boolean {
        return isGroupMessage
    }

    fun getConversation(conversationDao: ConversationDao): Flowable<Conversation> {
        return conversationDao.getConversation(conversationId)
    }

    fun getConversationSync(conversationDao: ConversationDao): Conversation? {
        return conversationDao.getConversationSync(conversationId)
    }

    /**
     * The stanza id is the message id. Enum values are sent as ordinal strings, so both ends must
     * declare MessageStatus, MessageType, StanzaType and MessageCondition in the same order. The
     * status sent comes from the getter, so it may be WAITING.
     */
    fun toXmppMessage(condition: MessageCondition): Message {
        val message = Message(JidCreate.from(toId), Message.Type.chat)
        message.from = JidCreate.from(fromId)
        message.stanzaId = id
        message.body = content
        val extension = DefaultExtensionElement("request",
                "bower:chat:app")
        extension.setValue(XmppPacketBuilder.FROM, fromId)
        extension.setValue(XmppPacketBuilder.TO, toId)
        extension.setValue(XmppPacketBuilder.UNIQUE_MESSAGE_ID, id)
        extension.setValue(XmppPacketBuilder.MESSAGE_CONTENT, content)
        extension.setValue(XmppPacketBuilder.STANZA_TYPE, stanzaType.ordinal.toString())
        extension.setValue(XmppPacketBuilder.MESSAGE_STATUS, status.ordinal.toString())
        extension.setValue(XmppPacketBuilder.TIMESTAMP, messageTimeStamp.toString())
        extension.setValue(XmppPacketBuilder.MESSAGE_TYPE, type.ordinal.toString())
        extension.setValue(XmppPacketBuilder.MESSAGE_CONDITION, condition.ordinal.toString())
        extension.setValue(XmppPacketBuilder.IS_SCHEDULED_MESSAGE, if (isScheduledMessage) "1" else "0")

        // For group messages, the conversation id goes out as the groupJID.
        if (isGroup()) {
            extension.setValue("groupJID", conversationId)
            extension.setValue("isGroupMessage", "1")
        } else {
            extension.setValue("isGroupMessage", "0")
        }
        // The reply fields are added only when repliedMsgId is set.
        repliedMsgId?.let {
            extension.setValue(XmppPacketBuilder.IS_RESPOND_MESSAGE, "1")
            extension.setValue(XmppPacketBuilder.REPLIED_MESSAGE_ID, repliedMsgId)
        }
        message.addExtension(extension)
        return message
    }

    /**
     * Throws if extras is not JSON holding a filePath; extraFile catches this for AUDIO messages.
     */
    val audiofileFromExtras: File
        get() {
            val json = JSONObject(extras)
            return File(json.getString("filePath"))
        }
    val audiofileFromContent: String
        @Throws(JSONException::class)
        get() {
            val json = JSONObject(content)
            return json.getString("fileUrl")
        }

    /**
     * Overwrites any existing extras with a JSON object holding just the file path.
     */
    fun createAudioExtras(file: File) {
        val json = JSONObject()
        json.put("filePath", file.path)
        extras = json.toString()
    }

    fun getSenderUser(userDao: FriendUserDao): Flowable<List<FriendUser>>? {
        return userDao.getUsersByJids(fromId)
    }

    fun getReceiverUser(userDao: FriendUserDao): Flowable<List<FriendUser>>? {
        return userDao.getUsersByJids(toId)
    }

    override fun toString(): String {
        return "LocalMessage(id='$id', fromId='$fromId', toId='$toId', conversationId='$conversationId', messageTimeStamp=$messageTimeStamp, arrivedTimeStamp=$arrivedTimeStamp, seenTimeStamp=$seenTimeStamp, status=$status, type=$type, content='$content', stanzaType=$stanzaType, isFavoriteMessage=$isFavoriteMessage, isMultiMessage=$isMultiMessage, isScheduledMessage=$isScheduledMessage)"
    }

    /**
     * Replaces extras with the ImageFilesExtra JSON that extraImageFile parses back.
     */
    fun createExtraImageFile(file: File, title: String?) {
        val extraImage = ImageFilesExtra(file)
        extraImage.title = title
        extras = extraImage.toJson()
    }

    /**
     * Each of these three getters parses extras afresh on every read; nothing is cached.
     */
    val extraImageFile: ImageFilesExtra?
        get() = if (extras != null) extras!!.toImageFilesExtra() else null

    val extraVideoFile: VideoFileExtra?
        get() = if (extras != null) extras!!.toVideoFileExtra() else null

    val extraDocumentFile: DocumentFileExtra?
        get() = if (extras != null) extras!!.toDocumentFile() else null

    fun createExtraVideoFile(file: File, title: String?) {
        val extraVideo = VideoFileExtra(file, title)
        extras = extraVideo.toJson()
    }

    fun createExtraDocumentFile(file: File, title: String) {
        val extraDocument = DocumentFileExtra(file, title)
        extras = extraDocument.toJson()
    }

    // "" for empty content, null when the JSON has no usable URL
    val imageFileUrlFromContent: String?
        get() {
            // Spaces in the URL are encoded, so "a b.jpg" becomes "a%20b.jpg". Parse errors are
            // swallowed and lead to null.
            if (content != "") {
                try {
                    val json = JSONObject(content)
                    if (json.has("fileUrl")) {
                        return json.getString("fileUrl").replace(" ", "%20")
                    }
                } catch (e: Exception) {
                }
                return null
            }
            return ""
        }
    /**
     * Same contract as imageFileUrlFromContent, but reads "thumbnail" with no space encoding.
     */
    val thumbnailFromContent: String?
        get() {
            if (content != "") {
                try {
                    val json = JSONObject(content)
                    if (json.has("thumbnail")) {
                        return json.getString("thumbnail")
                    }
                } catch (e: Exception) {
                }
                return null
            }
            return ""
        }
    /**
     * Same contract again, reading "fileName".
     */
    val documentFilename: String?
        get() {
            if (content != "") {
                try {
                    val json = JSONObject(content)
                    if (json.has("fileName")) {
                        return json.getString("fileName")
                    }
                } catch (e: Exception) {
                }
                return null
            }
            return ""
        }

    /**
     * Two messages with the same id are equal whatever their other fields. hashCode follows the
     * id, so sets and maps hold one entry per id.
     */
    override fun equals(other: Any?): Boolean {
        if (other is LocalMessage) {
            return other.id == this.id
        }
        return super.equals(other)
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    /**
     * Same contract as imageFileUrlFromContent, but the URL comes back exactly as stored, with
     * spaces kept.
     */
    val documentFileUrl: String?
        get() {
            if (content != "") {
                try {
                    val json = JSONObject(content)
                    if (json.has("fileUrl")) {
                        return json.getString("fileUrl")
                    }
                } catch (e: Exception) {
                }
                return null
            }
            return ""
        }

    fun hasExtra() = extras != null

    /**
     * Copies by Gson round-trip through the declared LocalMessage type. The copy is therefore
     * always a plain LocalMessage, and subclass fields such as rootId are not carried over.
     */
    fun clone(): LocalMessage{
        val gson = Gson()
        return gson.fromJson(gson.toJson(this,LocalMessage::class.java as Type),LocalMessage::class.java)
    }

    fun toJson(): String {
        return Gson().toJson(this, LocalMessage::class.java as Type)
    }

    fun isChannelMessage(): Boolean {
        return toId.endsWith("@channel")
    }

    /**
     * Picks the local file for the message type. Missing or unparsable extras are caught, printed
     * and turned into null, and types without a file also give null.
     */
    val extraFile: File? get() {
        return try {
            when (type) {
                MessageType.IMAGE -> extraImageFile!!.image.localFile
                MessageType.IMAGE_WITH_TEXT -> extraImageFile!!.image.localFile
                MessageType.VIDEO -> extraVideoFile!!.video.localFile
                MessageType.VIDEO_WITH_TEXT -> extraVideoFile!!.video.localFile
                MessageType.DOCUMENT -> extraDocumentFile!!.document.localFile
                MessageType.AUDIO -> audiofileFromExtras
                else -> return null
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Throws if content is not a JSON object holding "phone".
     */
    val phoneFromContactMessage: String get() {
        val json = JSONObject(content)
        return json.getString("phone")
    }
}
