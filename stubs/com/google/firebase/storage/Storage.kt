// Stand-in for Firebase Storage, which cannot be had here. Objects are files under the folder named
// by the system property stubs.storage.dir (default stubs/data/storage); every bucket maps to that
// one folder. A missing object fails the task.
package com.google.firebase.storage

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File
import java.io.FileNotFoundException

class FirebaseStorage private constructor(private val root: File) {

    val reference: StorageReference
        get() = StorageReference(root)

    fun getReferenceFromUrl(fullUrl: String): StorageReference {
        return StorageReference(File(root, Uri.parse(fullUrl).path.orEmpty()))
    }

    companion object {
        @JvmStatic
        fun getInstance(): FirebaseStorage {
            return FirebaseStorage(File(System.getProperty("stubs.storage.dir", "stubs/data/storage")).absoluteFile)
        }
    }
}

class StorageReference internal constructor(private val file: File) {

    fun child(pathString: String): StorageReference {
        return StorageReference(File(file, pathString))
    }

    /** The object's file:// Uri. */
    val downloadUrl: Task<Uri>
        get() = if (file.isFile) Tasks.forResult(Uri.fromFile(file)) else Tasks.forException(FileNotFoundException(file.path))

    /** Copies the object to destinationFile. */
    fun getFile(destinationFile: File): Task<FileDownloadTask.TaskSnapshot> {
        return try {
            file.copyTo(destinationFile, overwrite = true)
            Tasks.forResult(FileDownloadTask.TaskSnapshot())
        } catch (e: Exception) {
            Tasks.forException(e)
        }
    }
}

class FileDownloadTask {
    class TaskSnapshot
}
