// The rule an action's rule factory gives for a task. The factory is a script expression over
// task, waypoint and inventory (the serialized task, its waypoint and inventory item), e.g.
// "waypoint.checkin_time ? 2 : 1"; its value is the rule id.
function taskActionRule(taskJson, ruleFactory) {
    var data = JSON.parse(taskJson);
    var rule = new Function('task', 'waypoint', 'inventory', 'return (' + ruleFactory + ');')(
        data.task, data.waypoint, data.inventory);
    return rule == null ? null : rule;
}
