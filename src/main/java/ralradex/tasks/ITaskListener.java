package ralradex.tasks;

/**
 * Every callback receives the task itself, so one listener can serve several tasks at once.
 */
public interface ITaskListener
{
  
  /**
   * Levels rise with severity from 1 to 4, so a listener can filter with a single msgLevel >=
   * threshold test.
   */
  public int MSG_LEVEL_DEBUG     = 1;
  public int MSG_LEVEL_INFO      = 2;
  public int MSG_LEVEL_WARNING   = 3;
  public int MSG_LEVEL_SEVERE    = 4;
  
  /**
   * Used to return task specific progress and status messages
   * 
   * @param task     reference to current task
   * @param msg      message text
   * @param msgLevel message type flag "MSG_LEVEL_XXX"
   */
  public void msgReceived(ITask task, String msg, int msgLevel);
  
  /**
   * Used to add task progress indicator
   * 
   * @param task reference to current task
   * @param done percentage completed
   */
  public void taskProgressed(ITask task, int done);
  
  /**
   * Used to indicate when task is finished
   * 
   * @param task   reference to current task
   * @param result task execution completion code "RESULT_XXX"
   */
  public void taskFinished(ITask task, int result);
}
