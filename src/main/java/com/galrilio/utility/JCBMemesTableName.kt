/*
 * Table names: images and videos are kept in separately named tables.
 */
package com.galrilio.utility

object JCBMemesTableName {
    val JCBMemesImage: String = "JCBMemesImages"
    val JCBMemesVideo: String = "GalriLioVideo"
}
