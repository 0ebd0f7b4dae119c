package torrotor.ui;

/**
 * Simple start-stop flag that can be shared between
 * several threads.
 */
public class SimpleStoppable {

    private String  m_Id = new String();
    /**
     * volatile plus synchronized accessors so a stop from one thread is seen by workers polling
     * isRun.
     */
    private volatile boolean stopped = false;

    /**
     * Shared process-wide flag; create() gives independent flags.
     */
    private static final SimpleStoppable INSTANCE = SimpleStoppable.create();

    /**
     * To protect instance
     */
    private SimpleStoppable() {
    }

    /**
     * Creates new instance.
     *
     * @return
     *         new stoppable.
     */
    public static SimpleStoppable create() {
        SimpleStoppable simpleStoppable = new SimpleStoppable();
        // The id is a random number 0-99, so ids are not unique.
        simpleStoppable.setId(Integer.valueOf((int) (Math.random() * 100)).toString());

        return simpleStoppable;
    }

    public static SimpleStoppable instance() {
        return INSTANCE;
    }

    public synchronized void stop() {
        stopped = true;
    }

    public synchronized void restart() {
        stopped = false;
    }

    public synchronized boolean isRun() {
        return !stopped;
    }

    public synchronized boolean isStopped() {
        return stopped;
    }

    /**
     * Sets stoppable id.
     * 
     * @param id - new id.
     */
    public void setId(String id) {
        m_Id = "[" + id + "] " + SimpleStoppable.class.getSimpleName();

    }
}
