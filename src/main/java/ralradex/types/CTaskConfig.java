package ralradex.types;

import java.io.Serializable;
import java.util.LinkedList;

import ralradex.typesg.TaskAttrib;
import ralradex.typesg.TaskConfig;

/**
 * Holds one TaskConfig together with the TaskAttrib rows that belong to the task.
 */
public class CTaskConfig implements Serializable
{
	private TaskConfig m_TaskConfig;
	private LinkedList<TaskAttrib> m_Attributes;

	/**
	 * @param taskConfig the task
	 * @param attributes the task's attributes; null means none
	 */
	public CTaskConfig(TaskConfig taskConfig, LinkedList<TaskAttrib> attributes)
	{
		m_TaskConfig = taskConfig;
		// A null list is replaced by an empty one, so getAttributes never returns null.
		m_Attributes = (attributes != null) ? attributes : new LinkedList<TaskAttrib>();
	}

	public TaskConfig getTaskConfig()
	{
		return m_TaskConfig;
	}

	public void setTaskConfig(TaskConfig taskConfig)
	{
		m_TaskConfig = taskConfig;
	}

	/**
	 * @return the attribute rows; never null
	 */
	public LinkedList<TaskAttrib> getAttributes()
	{
		// The returned list is the held list itself, so changes the caller makes to it are seen by
		// this object.
		return m_Attributes;
	}

	public int getTaskID()
	{
		// A null TaskConfig throws NullPointerException here.
		return m_TaskConfig.getTaskID();
	}
}
