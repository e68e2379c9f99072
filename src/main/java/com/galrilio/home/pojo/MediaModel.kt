/*
 * Holds one media item's id, remote url, type, priority and optional local location; equal
 * priorities compare as 0, so a stable sort keeps their input order.
 */
package com.galrilio.home.pojo

import android.net.Uri

class MediaModel (var id:String,
                   var url:String,
                   var type:String,
                   var priority:Long,
                   var downloadedUrl:String="",
                   var uri:Uri? = null):Comparable<MediaModel>{
    // Higher priority sorts first
    override fun compareTo(other: MediaModel)=
    when{
        other.priority < priority -> -1
        other.priority == priority -> 0
        else -> 1
    }


}
