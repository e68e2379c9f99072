// Stand-in for Cloud Firestore, which cannot be had here. It reads the folder named by the system
// property stubs.firestore.dir (default stubs/data/firestore): a subfolder per collection, a JSON
// file per document whose name is the document id. Whole numbers come back as Long.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject
import java.io.File

class FirebaseFirestore private constructor(private val root: File) {

    fun collection(collectionPath: String): CollectionReference {
        return CollectionReference(File(root, collectionPath))
    }

    companion object {
        @JvmStatic
        fun getInstance(): FirebaseFirestore {
            return FirebaseFirestore(File(System.getProperty("stubs.firestore.dir", "stubs/data/firestore")))
        }
    }
}

class CollectionReference internal constructor(private val folder: File) {

    /** A missing collection is empty; a document that cannot be read fails the task. */
    fun get(): Task<QuerySnapshot> {
        return try {
            val files = folder.listFiles { file -> file.name.endsWith(".json") }.orEmpty().sortedBy { it.name }
            Tasks.forResult(QuerySnapshot(files.map { QueryDocumentSnapshot(it.name.removeSuffix(".json"), read(it)) }))
        } catch (e: Exception) {
            Tasks.forException(e)
        }
    }

    private fun read(file: File): Map<String, Any> {
        val json = JSONObject(file.readText())
        return json.keys().asSequence().associateWith { key ->
            when (val value = json.get(key)) {
                is Int -> value.toLong()
                else -> value
            }
        }
    }
}

class QuerySnapshot internal constructor(documents: List<QueryDocumentSnapshot>) :
    Iterable<QueryDocumentSnapshot> by documents

class QueryDocumentSnapshot internal constructor(val id: String, val data: Map<String, Any>)
