/*
 * Named observer of a GenericTask's lifecycle: before execution, progress updates, completion with
 * a TaskResult, and cancellation.
 */
package cn.galvevio.youxi.task;

public interface TaskListener {
	public String getName();
	public void onPreExecute(GenericTask task);
	public void onPostExecute(GenericTask task, TaskResult result);
	public void onProgressUpdate(GenericTask task, Object param);
	public void onCancelled(GenericTask task);
}
