/*
 * Callback contract for receiving a finished TaskResult of any type.
 */
package br.gov.tordetra.smartcert.ui.asynctasks;

public interface TaskCompleted {

    void onTaskComplete(TaskResult<?> task);
}
