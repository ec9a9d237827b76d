/*
 * Shows a list of DataModel proxy entries in a RecyclerView, one inflated row per entry.
 * onCreateViewHolder inflates the row layout, and CustomViewHolder looks up its views once.
 * onBindViewHolder fills four text fields and attaches three click handlers that each use the
 * bound entry's proxyLink: copy it to the clipboard, share it through a chooser, or open it as a
 * VIEW intent. getItemCount returns the size of the list passed in, so that list sets the row
 * count.
 */
package com.quatavo.ninjamtprotograbber

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.vanniktech.emoji.EmojiTextView

class Recyclerview_Adapter(
    val data: ArrayList<DataModel>,
    private val context: Context
) : RecyclerView.Adapter<Recyclerview_Adapter.CustomViewHolder>() {

    /**
     * Set inside the copy handler on each click; being lateinit, reading it before any copy click
     * would throw.
     */
    private lateinit var clipboardManager: ClipboardManager
    /**
     * Shared by all rows and replaced on every copy click.
     */
    private lateinit var clip: ClipData

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomViewHolder {
        // Inflating with attachToRoot false leaves attaching the row to RecyclerView.
        return CustomViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.recyclerview_row, parent, false)
        )
    }

    /**
     * The three listeners capture this position, so each click reads the entry at the index the
     * row had when it was bound.
     */
    override fun onBindViewHolder(holder: CustomViewHolder, position: Int) {
        holder.textview_proxy.text = "Proxy Address : ${data[position].serverip}"
        holder.textview_secret.text = "Proxy Secret : ${data[position].secret}"
        holder.textview_port.text = "Proxy Port :  ${data[position].port}"
        holder.textview_country.text = "Country : ${data[position].country}"

        holder.btn_copy.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // The copied text is the full proxyLink, not the address, secret and port shown in
                // the row.
                clip = ClipData.newPlainText("copyProxy", data[position].proxyLink)
                clipboardManager.setPrimaryClip(clip)
                Toast.makeText(context, "پروکسی کپی شد", Toast.LENGTH_SHORT).show()
            }

        })

        holder.btn_share.setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View?) {
                // A plain-text SEND intent lets any sharing app receive the link, and the chooser
                // shows a picker even if a default app exists.
                val intent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, this@Recyclerview_Adapter.data[position].proxyLink)
                }
                context.startActivity(Intent.createChooser(intent, "Send Proxy To ..."))
            }

        })

        holder.btn_connect.setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View?) {
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    // Inside apply, a bare data would mean the Intent's own data URI, so the
                    // adapter's list is reached through the qualified this.
                    data = Uri.parse(this@Recyclerview_Adapter.data[position].proxyLink)
                }
                // resolveActivity returns null when no installed app handles the link's URI; a
                // long toast is shown then, because starting the activity would throw
                // ActivityNotFoundException.
                if (intent.resolveActivity(context.packageManager) != null) {
                    context.startActivity(Intent.createChooser(intent, "Connect with"))
                } else {
                    Toast.makeText(context, "تلگرامی برای اتصال نیست", Toast.LENGTH_LONG).show()
                }
            }

        })
    }

    override fun getItemCount(): Int {
       // Matches the list passed to the constructor; changes to it appear only after the adapter
       // is notified.
       return data.size
    }


    inner class CustomViewHolder (view: View) : RecyclerView.ViewHolder(view) {
         val textview_proxy :TextView = itemView.findViewById(R.id.textview_proxy)
         val textview_secret :TextView = itemView.findViewById(R.id.textview_secret)
         val textview_port :TextView = itemView.findViewById(R.id.textview_port)
         /**
          * EmojiTextView lets emoji in the country string render through the emoji library.
          */
         val textview_country :EmojiTextView = itemView.findViewById(R.id.textview_country)
         val btn_copy = itemView.findViewById<Button>(R.id.btn_copy)
         val btn_share = itemView.findViewById<Button>(R.id.btn_share)
         val btn_connect = itemView.findViewById<Button>(R.id.btn_connect)
    }

}
