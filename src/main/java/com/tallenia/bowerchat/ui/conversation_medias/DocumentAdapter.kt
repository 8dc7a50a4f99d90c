/*
 * Lists the document files saved for one conversation. They are read once from the conversation's
 * document attachment folder when the adapter is created and are ordered by last modification
 * time, oldest first. Each row shows an icon chosen from the file name, the name itself and a size
 * text, and a tap opens the file. The list is never reloaded, so files added later appear only in
 * a new adapter.
 */
package com.tallenia.bowerchat.ui.conversation_medias

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.tallenia.bowerchat.Constants
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.ui.chat.adapter.getDocumentSize
import com.tallenia.bowerchat.ui.chat.adapter.openFile
import com.tallenia.bowerchat.ui.chat.adapter.setDocumentIcon

import java.io.File

class DocumentAdapter(val conversation_id: String) :
    RecyclerView.Adapter<DocumentAdapter.DocumentViewholder>() {

    var files = mutableListOf<File>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DocumentViewholder {
        return DocumentViewholder(
            LayoutInflater.from(parent.context).inflate(R.layout.doocument_row, parent, false)
        )
    }

    override fun getItemCount() = files.size

    override fun onBindViewHolder(holder: DocumentViewholder, position: Int) {
        holder.bind(files[position])
    }

    init {
        val documentFolder = Constants.getAttachmentFolder(Constants.MimeType.DOCUMENT, conversation_id)
        files.addAll(File(documentFolder).listFiles())
        // sortBy sorts the list in place in ascending order, so files modified at times 100 and 50
        // end up in the order 50, 100.
        files.sortBy {
            it.lastModified()
        }
    }

    class DocumentViewholder(val view: View) : RecyclerView.ViewHolder(view) {

        val image = view.findViewById<ImageView>(R.id.image)
        val title = view.findViewById<TextView>(R.id.title)
        val info = view.findViewById<TextView>(R.id.info)

        fun bind(file: File) {
            image.setDocumentIcon(file.name)
            title.text = file.name
            info.text = getDocumentSize(file.length())

            // The listener captures this row's file, and every bind replaces it, so a recycled
            // holder opens only the file it currently shows.
            view.setOnClickListener {
                openFile(info.context, file)
            }
        }

    }

}
