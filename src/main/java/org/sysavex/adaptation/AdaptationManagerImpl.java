/*
 * Runs a singleton background thread that retries queued adaptation actions until each one's
 * execute returns true. addAction and the network-interface callbacks all call checkRunLoop, which
 * sets doAdaptation and wakes the thread when actions are queued. Each pass of the loop runs every
 * queued action and drops the ones that succeeded. It then sleeps and waits until work is pending
 * again. terminateInstance clears the queue and flags, wakes and interrupts the thread, and drops
 * the singleton so the next getInstance builds a new one.
 */
package org.sysavex.adaptation;

import java.util.Enumeration;
import java.util.Vector;

import org.sysavex.communication.common.CommunicationManager;
import org.sysavex.communication.common.CommunicationManagerImpl;
import org.sysavex.communication.common.CommunicationOptions;
import org.sysavex.communication.common.IbiReceiver;
import org.sysavex.communication.common.ReceiverListener;
import org.sysavex.communication.netinfo.NetInfoCallback;
import org.sysavex.communication.netinfo.NetInfoManager;
import org.sysavex.communication.netinfo.NetInfoManagerImpl;
import org.sysavex.init.SysavexLoader;
import org.sysavex.sdp.naming.IBIURL;
import org.sysavex.utils.IbiLoggerInterface;
import org.sysavex.utils.Log;

public class AdaptationManagerImpl extends Thread implements AdaptationManager, NetInfoCallback{

	private static final IbiLoggerInterface LOG = Log.getLog(CommunicationManagerImpl.class.getName()); 
	private static AdaptationManagerImpl instance = null;
	/**
	 * Milliseconds used both for the pause after each pass and for each bounded wait in run.
	 */
	private static final int RETRY_TIMEOUT = 5000;
	private static final String ADAPTATION_ID = "SysavexAdaptation"; 
	
	//List of communication actions to start
	private Vector actionsToStart = new Vector();

	private NetInfoManager netInfo;
	private CommunicationManager commMng;
	/**
	 * Set by checkRunLoop; run keeps waiting while this is false or the queue is empty.
	 */
	private boolean doAdaptation;
	/**
	 * The run loop continues while this is true; terminateInstance is the only place that clears
	 * it.
	 */
	private boolean isStarted;
	
	/**
	 * Returns the singleton instance, creating and starting it on first use.
	 */
	public static synchronized AdaptationManagerImpl getInstance(){
		if(instance==null){
			instance = new AdaptationManagerImpl();
		}
		return instance;
	}

	/**
	 * Stops the adaptation thread and discards the singleton instance.
	 */
	public static synchronized void terminateInstance(){
		if(instance==null)
			return;

		instance.actionsToStart.removeAllElements();
		instance.doAdaptation=false;
		instance.isStarted=false;
		
		// notify must hold the instance's monitor; it wakes run if it is blocked in wait.
		synchronized (instance) {
			instance.notify();
		}

		// Cuts short a pending sleep or wait, so the thread reaches its isStarted check and leaves
		// the loop.
		instance.interrupt();

		instance=null;
	}

	
	/**
	 * Registers for interface callbacks and starts the thread here, so getInstance always returns
	 * a running thread.
	 */
	private AdaptationManagerImpl(){
		this.netInfo = NetInfoManagerImpl.getInstance();
		this.commMng = SysavexLoader.load().getCommunicationManager();
		this.netInfo.registerCallback(this, ADAPTATION_ID);
		
		isStarted=true;
		start();
	}

	@Override
	public void addAction(AdaptationAction action){
		this.actionsToStart.addElement(action);
		checkRunLoop();
	}

	/**
	 * Returns true here; subclasses can override it to make checkRunLoop hold off adaptation.
	 */
	protected boolean checkConnection(){
		return true;
	}

	/**
	 * Synchronized because notify needs this object's monitor; with an empty queue or a failed
	 * check it clears doAdaptation, so run stays waiting.
	 */
	private synchronized void checkRunLoop(){

		if(!checkConnection() || actionsToStart.size() <= 0) {
			doAdaptation=false;
		} else {
			doAdaptation=true;
			notify();
		}

	}

	@Override
	public void interfaceDown(String name) {
		checkRunLoop();
	}

	@Override
	public void interfaceUp(String name, String ipaddress) {
		checkRunLoop();
	}

	@Override
	public void interfaceChange(String name, String ipaddress) {
		checkRunLoop();
	}

	
	@Override
	public void run(){
		super.run();

		Vector removedActions = new Vector();

		while(isStarted) {
			// try to execute actions
			for(Enumeration e=actionsToStart.elements();e.hasMoreElements(); ) {
				AdaptationAction actionToStart = (AdaptationAction)e.nextElement();

				// An action that returns false stays queued and is tried again on the next pass.
				if(actionToStart.execute()) {
					LOG.debug("XXXX action started ");
					
					// Collected here and removed after the enumeration, not while iterating over
					// the same Vector.
					removedActions.addElement(actionToStart);
				}
			}

			// remove started actions
			for(Enumeration e=removedActions.elements();e.hasMoreElements(); ) {
				actionsToStart.removeElement(e.nextElement());
			}
			removedActions.removeAllElements();
			
			try {
				// sleep some time and retry next time
				Thread.sleep(RETRY_TIMEOUT);
			} catch (InterruptedException t){}
			
			synchronized (this) {
				// Waits in RETRY_TIMEOUT steps and rechecks isStarted after each, so
				// terminateInstance can end the loop even with no work pending.
				while (!doAdaptation || actionsToStart.size()==0){
					try {
						wait(RETRY_TIMEOUT);
					} catch (InterruptedException t){}

					if(!isStarted)break;
				}
			}
		}

	}


	class ReceiverSpecification{
		IBIURL localService = null;
		CommunicationOptions options = null;
		String proxyAddress = null;
		ReceiverListener listener = null;
		IbiReceiver receiver = null;
	}
}
