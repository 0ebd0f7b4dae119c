package ralradex.tasks;

import java.sql.Connection;

/**
 * ITask is an interface for allowing any logic to be executed arbitrarily
 *
 */
public interface ITask
{
  
  // Possible task results

  public int RESULT_OK                     = 1;
  /**
   * Interface fields are implicitly public static final. Codes run from 1 to 5 and none is 0, so
   * an uninitialized int result matches no code. Only RESULT_OK means success.
   */
  public int RESULT_FAILED_TO_INITIALIZE   = 2;
  public int RESULT_FAILED_AT_RUNTIME      = 3;
  /**
   * Pairs with cancel(), which does nothing for tasks without cancellation logic.
   */
  public int RESULT_FAILED_TASK_CANCELLED  = 4;
  /**
   * These same codes are passed to ITaskListener.taskFinished as its result argument.
   */
  public int RESULT_FAILED_REASON_UNKNOWN  = 5;
  
  /**
   * Returns whether the task in question requires
   * a database connection of its own
   * 
   * @return true if connection required
   */
  public boolean requireDBConnection();
  
  /**
   * Initializes the task
   * 
   * @param args          task specific initialization parameters
   * @param userHomePath  currently running users home path ( user.home system property )
   * @param dbConnection  database connection to configuration database
   * @param connSrcNames  names for different system configuration sources "INI", "DB", etc.
   * @param connSrcIds    ids for different system configuration sources defined in connSrcNames
   * @return              task RESULT_XXX success or failure code 
   */
  public int initialize(String[] args, String userHomePath, Connection dbConnection, String connSrcNames[], int connSrcIds[]);
  
  /**
   * Executes the task implementation.. should not be called multiple times
   * without prior initialization.
   * 
   * @return              task RESULT_XXX success or failure code
   */
  public int doWork();
  
  /**
   * Cancels the currently running task if it has internal logic which supports
   * cancellation. In other cases this function does nothing.
   */
  public void cancel();
  
  /**
   * Adds a listener interface implementation to listen for status messages related
   * to currently running task. Can be used to track the progress.
   * 
   * @param listener  implementation of ITaskListener interface
   */
  public void addListener(ITaskListener listener);
  
  /**
   * Returns the interface implementations version number.
   * 
   * @return  the version string in format "major.minor.bugfix"
   */
  public String getVersion();
}
