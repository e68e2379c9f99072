/*
 * Column names for the media tables; PRIORITY is stored as pn, DOWNLOADED_URL as link.
 */
package com.galrilio.utility

object JCBMemesTableColumn {
    val ID: String = "id"
    val URL: String = "url"
    val TYPE: String = "type"
    val PRIORITY: String = "pn"
    val DOWNLOADED_URL: String = "link"
}
