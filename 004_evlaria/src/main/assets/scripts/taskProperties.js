// Fills each {{path}} placeholder of the template with the task's property at that path, e.g.
// "{{customer.phone}}" or "{{way_points.0.phone}}"; a missing property leaves it empty.
function taskProperties(taskJson, template) {
    var task = JSON.parse(taskJson);
    return template.replace(/\{\{\s*([\w.]+)\s*\}\}/g, function (placeholder, path) {
        var value = path.split('.').reduce(function (object, key) {
            return object == null ? undefined : object[key];
        }, task);
        return value == null ? '' : String(value);
    });
}
