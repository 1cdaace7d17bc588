/*
 * Fills a task's properties into a text template. ofTask starts a request, with sets the template,
 * and into serializes the task on the computation executor, then passes the JSON and template to
 * the extractor on the main-thread executor. init sets the serializer, extractor and executors
 * that every request shares; until it runs, into answers at once with the template.
 */
package evlaria.content

import java.util.concurrent.Executor

/**
 * Puts a task's properties into a text template:
 * `TaskPropertiesInjector.ofTask(taskId).with(template).into(callback)`. The callback gets the
 * template unchanged when the task can't be serialized or no extractor was set.
 */
object TaskPropertiesInjector {

    private var taskSerializer: TaskSerializer? = null
    private var extractor: TaskPropertiesJsExtractor? = null
    private var computation: Executor = Executor { it.run() }
    private var mainThread: Executor = Executor { it.run() }

    fun init(taskSerializer: TaskSerializer, extractor: TaskPropertiesJsExtractor,
             computation: Executor, mainThread: Executor) {
        this.taskSerializer = taskSerializer
        this.extractor = extractor
        this.computation = computation
        this.mainThread = mainThread
    }

    fun ofTask(taskId: Long) = PropertyRequest(taskId)

    class PropertyRequest(private val taskId: Long) {
        // Stays empty when with is never called, so into then delivers an empty string.
        private var template: String = ""

        fun with(template: String): PropertyRequest {
            this.template = template
            return this
        }

        fun into(callback: ResultCallback<String>) {
            val text = template
            val serializer = taskSerializer
            val jsExtractor = extractor
            if (serializer == null || jsExtractor == null) {
                callback.onResult(text)
                return
            }
            computation.execute {
                val taskJson = serializer.serializeToJson(taskId)?.toString()
                mainThread.execute {
                    if (taskJson == null) {
                        callback.onResult(text)
                    } else {
                        // A null answer from the script falls back to the template as given.
                        jsExtractor.extract(taskJson, text) { callback.onResult(it ?: text) }
                    }
                }
            }
        }
    }
}
