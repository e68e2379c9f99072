package com.galrilio.base

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/**
 * One adapter for every list: each row is inflated from rowLayout and filled by bind; a tap on the
 * row's view clickViewId calls onClick.
 */
class BaseAdapter<T>(private val rowLayout: Int,
                     private val list: List<T>,
                     private val bind: (RecyclerView.ViewHolder, T, Int) -> Unit,
                     private val clickViewId: Int,
                     private val onClick: (View, T, Int) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(rowLayout, parent, false)) {}
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = list[position]
        bind(holder, item, position)
        holder.itemView.findViewById<View>(clickViewId).setOnClickListener { onClick(it, item, position) }
    }
}
