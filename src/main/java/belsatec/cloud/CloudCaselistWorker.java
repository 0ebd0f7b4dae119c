package belsatec.cloud;

import java.io.IOException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import ralradex.cloud.ICloudCaselistWorker;

import sellemex.cloud.CloudChangeEvent;
import sellemex.cloud.CloudChangeListener;

public class CloudCaselistWorker extends UnicastRemoteObject implements ICloudCaselistWorker {

    private CloudChangeListener m_listener;
    
    public CloudCaselistWorker(CloudChangeListener listener) throws RemoteException {
        
        super();
        m_listener = listener;
    }
    
    @Override
    public boolean isAlive() throws IOException, RemoteException
    {
        // Alive as long as a listener is set.
        if (m_listener != null) {
            return true;
        }
        else {
            return false;
        }
    }

    
    /** 
     * Notifies the listener to refresh the received case list.
     */
    @Override
    synchronized public void updateReceivingCases() throws IOException, RemoteException {
        
        // Each notice is sent on a new thread, so the synchronized method returns at once and the
        // lock does not keep the listener calls in order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                
                System.out.println("updateReceivingCases update");
                
                // Event id 4 asks for the received list to be refreshed; CloudCaseHistory treats
                // it as unknown and only logs it.
                CloudChangeEvent event = new CloudChangeEvent(this, 4);
                m_listener.cloudChangeActionPerformed(event);
            }
        }).start();
    }

    
    /**
     * Notifies the listener that the sent case list is available.
     */
    @Override
    synchronized public void updateSentCases() throws IOException, RemoteException
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                
                System.out.println("updateSentCases update");
                
                CloudChangeEvent event = new CloudChangeEvent(this, 3);
                m_listener.cloudChangeActionPerformed(event);
            }
        }).start();
    }
    
    /**
     * Notifies the listener that a case was added to the sent case list.
     */
    @Override
    public synchronized void updateSentCasesTableAddOne() throws IOException, RemoteException {
            
        new Thread(new Runnable() {
            @Override
            public void run() {
                
                System.out.println("updateSentCasesTableAddOne update");
                
                CloudChangeEvent event = new CloudChangeEvent(this, 5);
                m_listener.cloudChangeActionPerformed(event);
            }
        }).start(); 
    }
    
    /**
     * Notifies the listener that a received case was updated.
     */
    @Override
    synchronized public void updateReceivingCase(String caseFileName) throws IOException, RemoteException {
        
        // Run in a separate thread so that the call returns at once.
        final String name = caseFileName;
        new Thread(new Runnable() {
            @Override
            public void run() {
                
                System.out.println("updateReceivingCase update: " + name);
                
                // Event id 8 carries the received case name as its string value.
                CloudChangeEvent event = new CloudChangeEvent(this, 8, name);
                m_listener.cloudChangeActionPerformed(event);
            }
        }).start();
    }
    
    /**
     * Notifies the listener that a sent case was updated.
     */
    @Override
    synchronized public void updateSentCase(String caseFileName) throws IOException, RemoteException {
        
        // Run in a separate thread so that the call returns at once.
        final String name = caseFileName;
        new Thread(new Runnable() {
            @Override
            public void run() {
                
                System.out.println("updateSentCase update: " + name);
                
                // Event id 7 carries the sent case name, which CloudCaseHistory uses to look up
                // the case on the server.
                CloudChangeEvent event = new CloudChangeEvent(this, 7, name);
                m_listener.cloudChangeActionPerformed(event);
            }
        }).start();
    }
}
