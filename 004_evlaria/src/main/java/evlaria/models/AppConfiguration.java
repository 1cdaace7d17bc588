/*
 * Supplies the default form title, the form button label and the task-cancel title texts.
 */
package evlaria.models;

public interface AppConfiguration
{
    String getDefaultFormTitle();
    String getDefaultFormButtonLabel();
    String getTaskCancelOtherTitle();
}
