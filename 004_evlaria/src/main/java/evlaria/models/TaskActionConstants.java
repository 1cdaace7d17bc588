/*
 * Integer result codes for task actions, where 0 means success and 10 through 22 name the specific
 * conditions that stop or redirect an action. The annotations keep the class and its names through
 * shrinking.
 */
package evlaria.models;

import androidx.annotation.Keep;

import com.google.android.gms.common.annotation.KeepName;

@Keep
@KeepName
public class TaskActionConstants {
	public static final int ACTION_SUCCESS = 0;
	public static final int WAYPOINT_NOT_FOUND = 10;
	public static final int WAYPOINT_ALREADY_DONE = 11;
	public static final int WAYPOINT_NOT_CHECKED_IN = 12;
	public static final int WAYPOINT_IS_NOT_CURRENT = 13;
	public static final int WAYPOINT_HAS_MANDATORY_ACTIONS_NOT_COMPLETED = 14;
	public static final int TASK_NOT_FOUND = 15;
	public static final int TASK_NOT_ACCEPTED = 16;
	public static final int AUTO_CHECK_IN_IN_HOME = 17;
	public static final int TASK_NOT_STARTED = 18;
	public static final int WAYPOINT_ALREADY_CHECKED_IN = 19;
	public static final int TASK_MISSING_STARTED_TIMESTAMP = 20;
	public static final int WAYPOINT_CHECKOUT_MUST_SHOW_ACTIVITY_TYPE_SELECTION = 21;
	public static final int NOT_ON_SHIFT = 22;
}
