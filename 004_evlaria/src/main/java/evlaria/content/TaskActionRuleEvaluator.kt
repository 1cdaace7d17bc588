package evlaria.content

import evlaria.models.configuration.TaskActionItem
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicInteger

/**
 * Gives each dynamic action (one whose rule comes from a rule factory) the rule its factory
 * yields for the task; the other actions pass unchanged. Until init runs, and for a task it can't
 * serialize, dynamic actions keep their configured rule.
 */
object TaskActionRuleEvaluator {

    private var taskSerializer: TaskSerializer? = null
    private var ruleFactory: TaskActionRuleFactory? = null
    private var computation: Executor = Executor { it.run() }
    private var mainThread: Executor = Executor { it.run() }

    fun init(taskSerializer: TaskSerializer, ruleFactory: TaskActionRuleFactory,
             computation: Executor, mainThread: Executor) {
        this.taskSerializer = taskSerializer
        this.ruleFactory = ruleFactory
        this.computation = computation
        this.mainThread = mainThread
    }

    fun applyRuleUpdates(taskId: Long, waypointId: Long, actions: Collection<TaskActionItem>,
                         callback: ResultCallback<Collection<TaskActionItem>>) {
        val serializer = taskSerializer
        val factory = ruleFactory
        if (serializer == null || factory == null || actions.none { it.isDynamic() }) {
            callback.onResult(actions)
            return
        }
        computation.execute {
            val taskJson = serializer.serializeToJson(taskId, waypointId, -1)?.toString()
            if (taskJson == null) {
                mainThread.execute { callback.onResult(actions) }
                return@execute
            }
            val result = actions.toTypedArray()
            val remaining = AtomicInteger(result.count { it.isDynamic() })
            // the factory may answer on another thread; each answer replaces its own slot
            mainThread.execute {
                result.forEachIndexed { index, action ->
                    if (action.isDynamic()) {
                        factory.createRule(taskJson, action.ruleFactory) { rule ->
                            if (rule != null) {
                                result[index] = TaskActionItem(action, rule)
                            }
                            if (remaining.decrementAndGet() == 0) {
                                callback.onResult(result.toList())
                            }
                        }
                    }
                }
            }
        }
    }
}
