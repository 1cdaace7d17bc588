/*
 * Maps numeric priority-enforcement ids to enum values. Unknown ids are logged and fall back to
 * NONE, so getById(5) returns NONE.
 */
package evlaria.models;

import android.util.Log;

public enum TaskPriorityEnforcementType {
	NONE(0),
	PROMPT(1),
	BLOCK(2);

	private static final String TAG = "TaskPriorityEnforcement";

	public final int id;

	TaskPriorityEnforcementType(int id) {
		this.id = id;
	}

	public static TaskPriorityEnforcementType getById(int id) {
		for (TaskPriorityEnforcementType cat : TaskPriorityEnforcementType.values()) {
			if (cat.id == id) {
				return cat;
			}
		}
		Log.e(TAG, "no TaskPriorityEnforcementType for id " + id);
		return NONE;
	}
}
