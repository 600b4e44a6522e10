package caption.overlay

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.talpa.livecaption.R

import livecaption.impl.LanguageItem

import java.util.Locale

/**
 * Lists the languages by name. A tap on a row hands its item to the callback.
 */
internal class LanguageAdapter(
    var items: List<LanguageItem>?,
    private val callback: LanguageSelectCallback
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.lc_float_language_item, parent, false)
        return object : RecyclerView.ViewHolder(view) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items?.get(position)
        (holder.itemView as TextView).text = Locale.forLanguageTag(item?.code ?: "").displayName
        holder.itemView.setOnClickListener { callback.onLanguageSelected(item) }
    }

    override fun getItemCount(): Int = items?.size ?: 0
}
