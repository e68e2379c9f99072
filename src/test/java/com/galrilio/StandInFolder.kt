package com.galrilio

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.support.v4.content.FileProvider
import android.widget.ImageView
import com.bumptech.glide.Glide
import org.junit.rules.TemporaryFolder
import org.robolectric.Shadows.shadowOf
import java.io.File

/** A temporary folder that the Firestore and Storage stand-ins read, for a test to fill. */
class StandInFolder : TemporaryFolder() {
    val storage: File
        get() = File(root, "storage")

    override fun before() {
        super.before()
        System.setProperty("stubs.firestore.dir", File(root, "firestore").path)
        System.setProperty("stubs.storage.dir", storage.path)
        storage.mkdirs()
    }

    /** Glide and FileProvider keep what they found in statics, which a test's new context outlives. */
    override fun after() {
        Glide.tearDown()
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        super.after()
    }

    fun document(collection: String, id: String, json: String) {
        File(root, "firestore/$collection").mkdirs()
        File(root, "firestore/$collection/$id.json").writeText(json)
    }

    /** A one-pixel PNG of the given colour. */
    fun picture(name: String, color: Int) {
        File(storage, name).outputStream().use {
            Bitmap.createBitmap(intArrayOf(color), 1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
    }
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until the condition holds or 5 s have passed; Glide decodes on its own threads. */
fun waitFor(condition: () -> Boolean): Boolean {
    repeat(50) {
        idle()
        if (condition()) return true
        Thread.sleep(100)
    }
    return false
}

fun ImageView.color(): Int? = (drawable as? BitmapDrawable)?.bitmap?.getPixel(0, 0)
