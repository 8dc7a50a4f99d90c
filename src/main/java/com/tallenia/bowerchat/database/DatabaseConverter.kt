/*
 * Lets Room store string lists as JSON text through ListConverter and the four enums as their
 * ordinal Ints. Stored numbers therefore depend on enum declaration order: reordering or inserting
 * constants changes the meaning of existing rows and of the status literals in the DAO queries,
 * and an Int past the last constant makes the reading converters throw
 * ArrayIndexOutOfBoundsException.
 */
package com.tallenia.bowerchat.database

import androidx.room.TypeConverter
import com.tallenia.bowerchat.network.xmpp.ConversationType
import com.tallenia.bowerchat.network.xmpp.MessageStatus
import com.tallenia.bowerchat.network.xmpp.MessageType
import com.tallenia.bowerchat.network.xmpp.StanzaType

import java.util.ArrayList

 class DatabaseConverter {
     @TypeConverter
     fun toJson(value: ArrayList<String>): String{
         return ListConverter.toJson(value)
     }
     /**
      * Accepts a nullable string so a NULL column can still be read; what null becomes is decided
      * by ListConverter.
      */
     @TypeConverter
     fun fromJson(json: String?): ArrayList<String>{
         return ListConverter.fromJson(json)
     }

     @TypeConverter
     fun toIntMessageStatus(value: MessageStatus): Int{
         return value.ordinal
     }
     @TypeConverter
     fun fromIntMessageStatus(value: Int): MessageStatus{
         return MessageStatus.values()[value]
     }

     @TypeConverter
     fun toIntStanzaType(value: StanzaType): Int{
         return value.ordinal
     }
     @TypeConverter
     fun fromIntStanzaType(value: Int): StanzaType{
         return StanzaType.values()[value]
     }

     @TypeConverter
     fun toIntMessageType(value: MessageType): Int{
         return value.ordinal
     }
     @TypeConverter
     fun fromIntMessageType(value: Int): MessageType{
         return MessageType.values()[value]
     }

     @TypeConverter
     fun toIntConversationType(value: ConversationType): Int{
         return value.ordinal
     }
     @TypeConverter
     fun fromIntConversationType(value: Int): ConversationType{
         return ConversationType.values()[value]
     }

}
