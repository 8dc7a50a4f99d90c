package com.tallenia.bowerchat.database

import com.tallenia.bowerchat.model.room.Conversation
import com.tallenia.bowerchat.model.room.FriendUser
import com.tallenia.bowerchat.model.room.LocalMessage
import com.tallenia.bowerchat.network.xmpp.ConversationType
import com.tallenia.bowerchat.network.xmpp.MessageStatus
import com.tallenia.bowerchat.network.xmpp.MessageType
import com.tallenia.bowerchat.network.xmpp.StanzaType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import com.tallenia.bowerchat.testing.AppTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(AppTestRunner::class)
class BowerDatabaseTest {
    private val me = "15550001@bower-chat-demo"
    private val friend = "15550002@bower-chat-demo"
    private lateinit var database: BowerDatabase

    @Before
    fun setUp() {
        database = BowerDatabase.getInstance(RuntimeEnvironment.getApplication())!!
    }

    // The app calls the DAOs off the main thread, on Dispatchers.IO
    private fun <T> io(block: () -> T): T = runBlocking(Dispatchers.IO) { block() }

    private fun message(id: String, from: String, to: String, time: Long, status: MessageStatus) =
        LocalMessage(id, from, to, friend, time, -1L, -1L, status, MessageType.TEXT, "text $id",
            StanzaType.NEW_MESSAGE, false, false, false, null, false, null, false, null, null, -1L)

    private fun storeChat(): Conversation = io {
        val conversation = Conversation(friend, arrayListOf(friend), 1000L, false, 1000L, true)
        database.conversationDao().insertSync(conversation)
        database.userDao().insertUserSync(FriendUser("15550002", friend, null, "Friend", "hi", 5L, true))
        database.userDao().insertUserSync(FriendUser("15550001", me, null, "Me", null, -1L, false))
        database.messageDao().insertMessageSync(message("m1", friend, me, 1000L, MessageStatus.WAITING))
        database.messageDao().insertMessageSync(message("m2", me, friend, 2000L, MessageStatus.SENT))
        database.messageDao().insertMessageSync(message("m3", friend, me, 3000L, MessageStatus.RECEIVED))
        conversation
    }

    @Test
    fun storesAndReadsConversationUsersAndMessages() {
        storeChat()
        io {
            val conversation = database.conversationDao().getConversationSync(friend)
            assertEquals(ConversationType.USER, conversation.conversationType)
            assertEquals(arrayListOf(friend), conversation.users_jid)
            assertEquals(listOf(friend), database.conversationDao().getAllConversationSync(me).map { it.id })
            assertEquals(listOf("Friend"), conversation.getUserSync(database.userDao()).map { it.contactName })
            assertEquals(listOf(friend), database.userDao().getUsersSync(me).map { it.jid })
            val messages = database.messageDao().getAllMessagesSyncWithLimit(friend, 20)
            assertEquals(listOf("m3", "m2", "m1"), messages.map { it.id })
            assertEquals(MessageStatus.SENT, messages[1].status)
            assertEquals("text m2", messages[1].content)
            assertEquals(me, messages[1].fromId)
        }
    }

    @Test
    fun readsUnreadCountAndLastMessageAndMarksSeen() {
        val conversation = storeChat()
        io {
            val dao = database.messageDao()
            assertEquals(2, conversation.getUnreadMessaagesSync(dao, me))
            assertEquals(1, dao.getUnreadMessagesConversationCount(me))
            assertEquals("m3", conversation.getLastMessageSync(dao)!!.id)
            val unread = dao.getAllUnreadMessages(me, friend)
            assertEquals(setOf("m1", "m3"), unread.map { it.id }.toSet())
            unread.forEach { dao.updateStatus(it.id, MessageStatus.SEEN) }
            assertEquals(0, conversation.getUnreadMessaagesSync(dao, me))
            assertEquals(0, dao.getUnreadMessagesConversationCount(me))
            assertEquals(MessageStatus.SEEN, dao.getMessageSync("m1").status)
        }
    }

    @Test
    fun flowableEmitsAgainAfterInsert() {
        storeChat()
        val subscriber = database.messageDao().getAllMessages(friend).test()
        subscriber.awaitCount(1)
        io { database.messageDao().insertMessageSync(message("m4", me, friend, 4000L, MessageStatus.WAITING)) }
        subscriber.awaitCount(2)
        assertEquals(listOf(3, 4), subscriber.values().map { it.size })
        subscriber.dispose()
    }
}
