/*
 * Runs TaskActionRuleEvaluator and TaskPropertiesInjector against an in-memory TaskSerializer that
 * knows only task 5, with a Duktape evaluator running the scripts. Each test calls init on the
 * singleton it uses, passing Runnable::run for both executors. The result callback has therefore
 * already run when applyRuleUpdates or into returns, and the test reads the AtomicReference
 * directly.
 */
package evlaria.content;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import evlaria.models.configuration.TaskActionItem;
import evlaria.models.enums.ActionRule;
import evlaria.util.js.DuktapeJsEvaluator;

/**
 * Task action rules given by a rule factory, and customer phone templates, worked out by the task
 * scripts in the SDK's JavaScript evaluator.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskActionRuleTest {
    /**
     * Task 5 has status 2 and one waypoint, id 7, whose checkin_time is set; the factory scripts
     * below read these fields.
     */
    private static final String TASK = "{\"id\":5,\"status\":2,\"customer\":{\"name\":\"Lee\",\"phone\":\"+15550002222\"},"
            + "\"way_points\":[{\"id\":7,\"checkin_time\":\"2024-03-01T10:00:00.000Z\"}]}";

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Only task 5 is known, and any other id gives null. The three-argument form wraps the task
     * and its first waypoint under "task" and "waypoint", the names the scripts use. It ignores
     * the waypoint and inventory ids.
     */
    private final TaskSerializer serializer = new TaskSerializer() {
        @Override
        public JsonObject serializeToJson(long taskId) {
            return taskId == 5 ? JsonParser.parseString(TASK).getAsJsonObject() : null;
        }

        @Override
        public JsonObject serializeToJson(long taskId, long waypointId, long taskInventoryId) {
            if (taskId != 5) return null;
            JsonObject json = new JsonObject();
            JsonObject task = serializeToJson(taskId);
            json.add("task", task);
            json.add("waypoint", task.getAsJsonArray("way_points").get(0));
            return json;
        }
    };

    /**
     * Builds an action from JSON: the id, the rule's numeric id under "rule" and the script under
     * "rule_factory".
     */
    private static TaskActionItem action(long id, ActionRule rule, String ruleFactory) throws Exception {
        return new TaskActionItem(new JSONObject().put("id", id).put("rule", rule.getId()).put("rule_factory", ruleFactory));
    }

    @Test
    public void dynamicActionsGetTheRuleTheirFactoryGives() throws Exception {
        TaskActionRuleEvaluator.INSTANCE.init(serializer, new TaskActionRuleFactory(context, new DuktapeJsEvaluator()),
                Runnable::run, Runnable::run);
        // Traced against the assertion: action 1 has checkin_time set, so it yields 2 and becomes
        // MANDATORY_AFTER_CHECK_IN. Action 2 has no script and stays ALLOWED. Action 3 sees status
        // 2 below 3, yields 1 and becomes UN_ALLOWED. Action 4's script does not parse, so it
        // keeps USE_RULE_FACTORY.
        List<TaskActionItem> actions = Arrays.asList(
                action(1, ActionRule.USE_RULE_FACTORY, "waypoint.checkin_time ? 2 : 1"),
                action(2, ActionRule.ALLOWED, ""),
                action(3, ActionRule.USE_RULE_FACTORY, "task.status >= 3 ? 0 : 1"),
                action(4, ActionRule.USE_RULE_FACTORY, "task.("));
        AtomicReference<Collection<TaskActionItem>> result = new AtomicReference<>();

        // Task 5, waypoint 7. Per the assertion, the results come back in input order.
        TaskActionRuleEvaluator.INSTANCE.applyRuleUpdates(5, 7, actions, result::set);

        List<ActionRule> rules = new ArrayList<>();
        for (TaskActionItem item : result.get()) rules.add(item.getRule());
        // a factory script that fails keeps the configured rule
        assertEquals(Arrays.asList(ActionRule.MANDATORY_AFTER_CHECK_IN, ActionRule.ALLOWED, ActionRule.UN_ALLOWED,
                ActionRule.USE_RULE_FACTORY), rules);
    }

    @Test
    public void aTaskWithQuotesAndLineBreaksInItsTextGetsItsRule() throws Exception {
        // A customer name holding a double quote and a line break must not stop the waypoint
        // script from giving the same rule as for the plain task.
        JsonObject task = JsonParser.parseString(TASK).getAsJsonObject();
        task.getAsJsonObject("customer").addProperty("name", "Lee \"Junior\"\nback door");
        JsonObject json = new JsonObject();
        json.add("task", task);
        json.add("waypoint", task.getAsJsonArray("way_points").get(0));
        // This serializer returns the edited objects whatever ids it is asked for.
        TaskSerializer quoting = new TaskSerializer() {
            @Override
            public JsonObject serializeToJson(long taskId) {
                return task;
            }

            @Override
            public JsonObject serializeToJson(long taskId, long waypointId, long taskInventoryId) {
                return json;
            }
        };
        TaskActionRuleEvaluator.INSTANCE.init(quoting, new TaskActionRuleFactory(context, new DuktapeJsEvaluator()),
                Runnable::run, Runnable::run);
        AtomicReference<Collection<TaskActionItem>> result = new AtomicReference<>();

        TaskActionRuleEvaluator.INSTANCE.applyRuleUpdates(5, 7,
                Arrays.asList(action(1, ActionRule.USE_RULE_FACTORY, "waypoint.checkin_time ? 2 : 1")), result::set);

        assertEquals(ActionRule.MANDATORY_AFTER_CHECK_IN, result.get().iterator().next().getRule());
    }

    @Test
    public void templatesAreFilledWithTheTaskProperties() {
        TaskPropertiesInjector.INSTANCE.init(serializer, new TaskPropertiesJsExtractor(context, new DuktapeJsEvaluator()),
                Runnable::run, Runnable::run);
        AtomicReference<String> phone = new AtomicReference<>();

        // Traced: customer.phone gives +15550002222, and way_points.0.id indexes the array to
        // waypoint 7. customer.missing is absent from the task and is replaced by nothing, which
        // gives "+15550002222,7#".
        TaskPropertiesInjector.INSTANCE.ofTask(5).with("{{customer.phone}},{{way_points.0.id}}#{{customer.missing}}").into(phone::set);
        assertEquals("+15550002222,7#", phone.get());

        // Task 6 makes the serializer return null, and the template is handed back with its
        // placeholders as written.
        TaskPropertiesInjector.INSTANCE.ofTask(6).with("{{customer.phone}}").into(phone::set); // not held: unchanged
        assertEquals("{{customer.phone}}", phone.get());
    }
}
