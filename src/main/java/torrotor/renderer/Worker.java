/*
 * Runs a reflected method on a target object in a thread of its own, one call per startWork,
 * passing the worker's number and, when set, a parameter array. The thread waits on the worker's
 * monitor until startWork sets doit and notifies. After the call it clears doit and notifies,
 * which releases waitUntilFinished. Parameters must be set before startWork.
 */
package torrotor.renderer;

import java.lang.management.ThreadMXBean;
import java.lang.reflect.Method;

public class Worker implements Runnable {

    private volatile boolean doit = false;
    private int m_Thread;
    private ThreadMXBean m_MXBean;
    private long m_CPUTime;
    private Method m_Work;
    private Object m_Class;
    private int m_ParamCount;
    private Object[] m_Params;

    public Worker( int numOfThread, Method work, Object target ) {

        m_Thread = numOfThread;
        m_Work = work;
        m_Class = target;
    }

    synchronized void startWork() {
        doit = true;
        notify();
    }

    public void setParams( Object[] params ) {

        m_Params = params;
    }

    public long getUsedCPUTime() {
        return m_CPUTime;
    }

    public void resetUsedCPUTime() {
        m_CPUTime = 0;
    }

    /**
     * With parameters, the method gets two arguments, the number and the array, so it must accept
     * (int, Object[]); failures are printed and swallowed, so doit is still cleared.
     */
    private void doWork() {

        try {
            if( m_Params != null )
                m_Work.invoke(m_Class, m_Thread, m_Params );
            else
                m_Work.invoke(m_Class, m_Thread );
        } catch( Exception e ) {
            e.printStackTrace( System.out );
        }

    }

    synchronized public void waitUntilFinished() throws InterruptedException {

        while( doit ) {

            try {
                wait();
            } catch( java.lang.InterruptedException ie ) {
                throw ie;
            } catch( Throwable t ) {
                t.printStackTrace( System.out );
            }
        }
    }

    /**
     * Waits for work to be started and runs it until the thread is interrupted.
     */
    synchronized public void run() {

        while( true ) {

            try {
                if( !doit )
                    wait();
                else {

                    doWork();

                    doit = false;
                    notify();
                }
            } catch( java.lang.InterruptedException e ) {
                return;
            } catch( Throwable t ) {

                t.printStackTrace( System.out );
            }
        }
    }
}
