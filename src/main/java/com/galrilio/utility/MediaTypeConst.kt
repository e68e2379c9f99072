/*
 * String tags telling image media from video media, matched by exact value.
 */
package com.galrilio.utility

object MediaTypeConst {
    val IMAGE = "image"
    val VIDEO = "video"
}
