/*
 * Keeps a discovery store's resources in a NeoDatis database file so that they survive a restart.
 * The constructor picks one file per instance. init runs the parent setup, then reloads the stored
 * resources, recomputes how long each one has left from its publication date, and drops the
 * expired ones. saveResource and deleteResource each open the file, make one change and close it
 * while holding the object lock. terminate only stops the cleaner, so the stored records stay for
 * the next start.
 */
package org.sysavex.sdp.manager.neodatis;

import java.util.Calendar;

import org.sysavex.sdp.data.ResourceContainer;
import org.sysavex.sdp.manager.DiscoveryStore;
import org.sysavex.utils.Log;
import org.neodatis.odb.ODB;
import org.neodatis.odb.ODBFactory;
import org.neodatis.odb.Objects;
import org.neodatis.odb.core.query.IQuery;
import org.neodatis.odb.core.query.criteria.Where;
import org.neodatis.odb.impl.core.query.criteria.CriteriaQuery;

/**
 * this class use neodatis bd to persist the store
 */
public class PersistanteDiscoveryStore extends DiscoveryStore {

    private static final String DB_SUFUX = "_discoStore.db";
    private String persistenteDBLocation = "";
    /**
     * Only resources lasting at least 3540 seconds are written to the file; shorter ones are kept
     * in memory only.
     */
    private static final int MIN_PERSISTENTE_DURATION = 59 * 60; // 59 minutes in seconds

    public PersistanteDiscoveryStore(String instanceID, int cleanerDelay, String persistenteLocation) {
        super(instanceID, cleanerDelay);
        // For example, location "/var/sdp" and instance "a1" give "/var/sdp/a1_discoStore.db".
        persistenteDBLocation = persistenteLocation + "/" + instanceID + DB_SUFUX;
        LOG.debug("The store " + instanceID + " is persitente and locate at " + persistenteDBLocation);
    }

    /**
     * load the persisted data
     */
    @Override
    public void init() {
        // The parent setup runs first so that its lists are ready before the loaded resources are
        // added to them.
        super.init();
        loadDBData();
    }

    /**
     * Loads the still valid resources from the data base and deletes the expired ones
     */
    private void loadDBData() {
        ODB storeDataBase = null;
        try {
            storeDataBase = ODBFactory.open(persistenteDBLocation);
            Objects<ResourceContainer> resources = storeDataBase.getObjects(ResourceContainer.class);

            long currentTime = Calendar.getInstance().getTimeInMillis();
            while (resources.hasNext()) {
                ResourceContainer resource = resources.next();
                // Duration is in seconds and publication date is in milliseconds. For example,
                // 3600 s published at 1,000,000 ms gives a timeout of 4,600,000 ms; at 2,800,000
                // ms the new duration is 1800 s.
                long timeout = resource.getDuration() * 1000 + resource.getPublicationDate();
                resource.setDuration((int) ((timeout - currentTime) / 1000));
                // A remaining lifetime of zero or less deletes the record from the file instead of
                // loading it.
                if (resource.getDuration()>0) {
                    // The sub list is picked by the current milliseconds modulo
                    // NB_CONCURENT_LISTS, and adding to it is done under that list's lock.
                    int listNb = (int) (System.currentTimeMillis() % NB_CONCURENT_LISTS);
                    synchronized (descrLists[listNb]) {
                        if (Log.DEBUG_MODE) {
                            LOG.trace(" - added to sub list " + listNb);
                        }
                        descrLists[listNb].addElement(resource);
                    }
                }else{
                   //delete the expired resource
                    storeDataBase.delete(resource);
                }
            }
        } catch (Exception e) {
            LOG.warn("Error occured during loading DB");
            e.printStackTrace();
        } finally {
            // Closing in finally releases the file even when loading fails; every error is only
            // logged, so init still returns normally.
            try {
                if (storeDataBase != null) {
                    storeDataBase.close();
                }
            } catch (Exception ex) {
                LOG.warn("Error occured during loading commitment process");
                ex.printStackTrace();
            }
        }
    }

    /**
     * stop the cleaner, the persisted resources stay in the data base for the next start
     */
    @Override
    public synchronized void terminate() {
        // Only the cleaner timer is cancelled; the database file is left untouched.
        cleanerTimer.cancel();
    }

    @Override
    protected synchronized void saveResource(ResourceContainer resource) {
        // The same 3540-second threshold applies, so short-lived resources are never stored.
        if (resource.getDuration() <  MIN_PERSISTENTE_DURATION) {
            return;
        }
        ODB storeDataBase = null;
        try {
            storeDataBase = ODBFactory.open(persistenteDBLocation);
            storeDataBase.store(resource);
        } catch (Exception e) {
            LOG.warn("Error occured during saving process");
            e.printStackTrace();
        } finally {
            try {
                if (storeDataBase != null) {
                    storeDataBase.close();
                }
            } catch (Exception ex) {
                LOG.warn("Error occured during saving commitment process");
                ex.printStackTrace();
            }
        }
    }

    @Override
    protected synchronized void deleteResource(ResourceContainer resource) {
        ODB storeDataBase = null;
        try {
            
            storeDataBase = ODBFactory.open(persistenteDBLocation);
            // The stored record is found by the UID of the wrapped resource, and only the first
            // match is deleted. A resource that was too short-lived to be stored can end in the
            // warning branch.
            IQuery query = new CriteriaQuery(ResourceContainer.class,
                    Where.equal("res.uid", resource.getRes().getUID()));
            Objects<ResourceContainer> persRes = storeDataBase.getObjects(query);

            if((persRes!=null)&&(persRes.size()>0))
            {
                storeDataBase.delete(persRes.getFirst());
            }else{
               LOG.warn("Unable to find the resource :"+resource.getRes()+" into the persistent store");
            }


        } catch (Exception e) {
            LOG.warn("Error occured during delete process");
            e.printStackTrace();
        } finally {
            try {
                if (storeDataBase != null) {
                    storeDataBase.close();
                }
            } catch (Exception ex) {
                LOG.warn("Error occured during delete commitment process");
                ex.printStackTrace();
            }
        }
    }
}
