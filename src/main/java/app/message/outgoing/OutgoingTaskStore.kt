package app.message.outgoing

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import base.android.app.AppContext
import java.io.File
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Pending tasks live in one JSON map keyed by taskId; the lock serialises each
 * read-modify-write.
 */
object OutgoingTaskStore {
    val gson = Gson()
    val lock = ReentrantLock()
    val mapType = object : TypeToken<MutableMap<String, MessageTask>>() {}.type
    val taskMapType get() = mapType

    private fun getFile(): File {
        return File(AppContext.get().filesDir, "im_outgoing_tasks.json")
    }

    /** Callers hold [lock]. */
    fun readAll(): MutableMap<String, MessageTask> {
        val file = getFile()

        // A missing or zero-length file means no tasks.
        if (!file.exists() || file.length() <= 0L) {
            return mutableMapOf()
        }

        // Unparseable JSON yields an empty map, so the next save replaces the file.
        return runCatching {
            gson.fromJson<MutableMap<String, MessageTask>>(file.readText(), mapType) ?: mutableMapOf()
        }.getOrElse {
            mutableMapOf()
        }
    }

    fun writeAll(tasks: Map<String, MessageTask>) {
        val file = getFile()
        file.parentFile?.takeIf { !it.exists() }?.mkdirs()  // ✅ 防目录不存在

        val tmpFile = File(file.parent, "${file.name}.tmp")
        tmpFile.writeText(gson.toJson(tasks))
        tmpFile.renameTo(file)                               // 原子替换，防写一半
    }

    /**
     * A task with an existing taskId replaces the stored one; the send manager reads and removes by taskId.
     */
    fun addTask(task: MessageTask) {
        lock.withLock {
            val tasks = readAll()
            tasks[task.taskId] = task
            writeAll(tasks)
        }
    }

}
