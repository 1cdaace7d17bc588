/*
 * Asks the server API to create the conversation for a task, then stores it in the provider. On a
 * null result it logs an error and, if a result LiveData is registered for this task id, posts a
 * server-error result to it so its observers learn of the failure.
 */
package app.chat.conversation;

import androidx.lifecycle.MutableLiveData;

import evlaria.chat.managers.ChatConversationDataProvider;
import evlaria.chat.models.ChatConversation;
import evlaria.chat.result_receivers.ConversationResult;
import evlaria.logging.BringgLog;

public final class TaskConversationFetchRunnable implements Runnable {
    public final ChatConversationDataProvider provider;
    public final long taskId;

    public TaskConversationFetchRunnable(ChatConversationDataProvider chatConversationDataProvider, long taskId) {
        this.provider = chatConversationDataProvider;
        this.taskId = taskId;
    }

    @Override
    public final void run() {
        BringgLog.info(this.provider.tag, "fetching task conversation for taskId=" + this.taskId);
        ChatConversation conversation = this.provider.api.createTaskConversation(this.taskId);
        if (conversation == null) {
            BringgLog.error(this.provider.tag, "error creating task conversation, taskId=" + this.taskId);
            // taskResults may lack an entry for this task, in which case the failure is only
            // logged.
            MutableLiveData mutableLiveData = this.provider.taskResults.get(this.taskId);
            if (mutableLiveData != null) {
                mutableLiveData.postValue(new ConversationResult(ConversationResult.Error.SERVER_ERROR));
                return;
            }
            return;
        }
        BringgLog.info(this.provider.tag, "fetched task conversation for taskId=" + this.taskId + ", conversation=" + conversation);
        // Success only stores the conversation; nothing is posted to taskResults here.
        this.provider.storeConversation(conversation);
    }
}
