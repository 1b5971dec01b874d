/*
 * Keeps a process-wide table of sessions under random numeric ids, reached through the lazily
 * created getInstance object. createNewSession adds an entry, removeSession drops one, and
 * getSession returns one after refreshing its last-access time. Each getSession first runs a
 * sweep, at most once per STALE_CHECK_DELAY, that removes sessions idle longer than their own
 * stale timeout.
 */
package org.sysavex.sdp.config;

import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

public class SessionContext {
    
    public static final String CTX_USER_LOGIN="UserLogin";
    public static final String CTX_USER_PWD="UserPwd";
    /**
     * Five seconds between sweeps; getSession calls closer together than this skip the stale scan.
     */
    public static final int STALE_CHECK_DELAY=5*1000;
    /**
     * Thirty minutes in milliseconds, 1,800,000.
     */
    public static final int DEFAULT_SESSION_DURATION=30*60*1000;
    
    private static Random rd=null;
    private long lastCheckStale=0;
    private static SessionContext singleton=null;
    
    
    /**
     * Static, so every instance shares one table; writes here lock on the table object.
     */
    private static Hashtable onGoingSessions=new Hashtable();
    
    public static synchronized SessionContext getInstance() {
        if(singleton==null){
            singleton = new SessionContext();
        }
        return singleton;
    }
    
    
    /** creates a new session and returns its id.
     */
    public String createNewSession(){
        SessionInformation session=new SessionInformation();
        session.setSessionID(generateSessionId());
        synchronized(onGoingSessions){
            onGoingSessions.put(session.getSessionID(),session);
        }
        return session.getSessionID();
    }
    
    public SessionInformation getSession(String sessionID){
		// Null or empty ids return null before the sweep runs.
		if(sessionID==null || sessionID.equals("")) return null;
        removeStaledSession();
        SessionInformation res=(SessionInformation)onGoingSessions.get(sessionID);
        if(res!=null){
            // Each successful lookup restarts the idle timer that the sweep checks.
            res.setLastTimestamp(System.currentTimeMillis());
        }
        return res;
    }
    
    public void removeSession(String sessionID){
       if(sessionID==null || sessionID.equals("")) return;
       synchronized(onGoingSessions){
           onGoingSessions.remove(sessionID);
       }
    }
   
    
    private String generateSessionId(){
        long res;
        
        if(rd==null)
            rd=new SecureRandom();
        
        // Negative draws are discarded, so ids are decimal strings of non-negative longs with no
        // minus sign.
        do{
            res=rd.nextLong();
        }while(res<0);
        return ""+res;
    }
    
    private void removeStaledSession(){
        long currentTime=System.currentTimeMillis();
        long delta=currentTime-lastCheckStale;
        
        // Example: a sweep at 10,000 ms followed by a call at 14,000 ms gives 4,000, not above
        // 5,000, so no scan happens.
        if(delta>STALE_CHECK_DELAY){
			
            lastCheckStale=currentTime;
            // Expired ids are collected first and removed afterwards, so the table is not changed
            // while its enumeration is in use.
            Vector sessionsToDelete=new Vector();
            
            for(Enumeration e=onGoingSessions.elements();e.hasMoreElements();){
                SessionInformation info = (SessionInformation)e.nextElement();
                long lastAccess=info.getLastTimestamp();
                
                delta=currentTime-lastAccess;
                if(delta>info.getStaleTimeout()){
                    sessionsToDelete.addElement(info.getSessionID());
                }
            }

            synchronized(onGoingSessions){
                for(int x=0;x<sessionsToDelete.size();x++){
                    String str=(String)sessionsToDelete.elementAt(x);
                    onGoingSessions.remove(str);
                }
            }
        }
    }
}
