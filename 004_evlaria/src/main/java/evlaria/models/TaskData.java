/*
 * A plain holder pairing a task id with a priority, both kept as strings.
 */
package evlaria.models;

public class TaskData {
	private String taskId;
	private String priority;

	public TaskData(String taskId, String priority) {
		this.taskId = taskId;
		this.priority = priority;
	}

	public String getTaskId() {
		return taskId;
	}

	public String getPriority() {
		return priority;
	}
}
