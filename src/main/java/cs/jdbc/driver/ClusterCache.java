/*
 * Keeps a process-wide map from a key to a list of server names. The map is filled once from the
 * user Preferences tree and written back to it on stop. The single instance loads every child node
 * under the failover node that has a "serverlist" value, splitting that value on commas. put and
 * get then work on the in-memory map under a fair lock, and stop joins each list back with commas
 * and flushes it. Changes made through put reach the Preferences store only when stop runs.
 */
package cs.jdbc.driver;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class ClusterCache {

    private static final String FAILOVER_NODE = "/com/telrator/jdbcfailover";

    private static final String SERVER_LIST = "serverlist";
    
    /**
     * Created eagerly when the class initializes, so load runs once, before any caller can reach
     * getInstance.
     */
    private static final ClusterCache instance = new ClusterCache();
    
    public static ClusterCache getInstance() {
        return instance;
    }
    
    /**
     * Keyed by child node name; each value is the server list as split from its stored string.
     * Outside load, access goes through lock.
     */
    HashMap<String, String[]> cache = new HashMap<String, String[]>();
    
    /**
     * Fair mode grants the lock to waiting threads in arrival order.
     */
    Lock lock = new ReentrantLock(true);
    
    private ClusterCache() {
        load();
    }
    
    /**
     * Runs only from the constructor, before the instance is published, so it touches the map
     * without the lock. Every failure is swallowed, whether reading the store or a single child. A
     * bad child is skipped and the rest still load, so at worst the cache stays empty.
     */
    private void load() {
        try {
            Preferences prefs = Preferences.userRoot();
            if (prefs.nodeExists(FAILOVER_NODE) == false) {
                return;
            }
            
            prefs = prefs.node(FAILOVER_NODE);
            String[] children = prefs.childrenNames();
            if (children == null || children.length <= 0) {
                return;
            }
            
            Preferences subPref = null;
            String child = null;
            String[] clusters = null;
            for (int i=0; i<children.length; i++) {
                try {
                    child = children[i];
                    if (prefs.nodeExists(child) == false) {
                        continue;
                    }
                    subPref = prefs.node(child);
                    String value = subPref.get(SERVER_LIST, null);
                    if (value == null) {
                        continue;
                    }
                    // A stored "db1,db2" becomes ["db1", "db2"]. split drops trailing empty
                    // pieces, so a lone "," yields an empty array and the entry is skipped below.
                    clusters = value.split(",");
                    if (clusters == null || clusters.length <= 0) {
                        continue;
                    }        
                    cache.put(child, clusters);
                } catch (Throwable t) { }
            }
        } catch (Throwable ex) { }
    }

    /**
     * Writes each entry back as one comma-joined string under a child node named by its key; node
     * creates that child if it is absent. The lock is held throughout so no put interleaves. A
     * failed flush of one child does not stop the others or the final root flush.
     */
    public void stop() {
        lock.lock();
        try {
            Preferences rootPrefs = Preferences.userRoot().node(FAILOVER_NODE);
            Preferences subPref = null;
            
            String key = null;
            String[] clusters = null;
            Iterator<String> ite = cache.keySet().iterator();
            while (ite.hasNext()) {
                key = ite.next();
                clusters = cache.get(key);
                subPref = rootPrefs.node(key);
                subPref.put(SERVER_LIST, join(clusters, ","));
                try {
                    subPref.flush();
                } catch (BackingStoreException ex) { }
            }
            try {
                rootPrefs.flush();
            } catch (BackingStoreException ex) { }
        } catch (Throwable t) { } 
        finally {
            lock.unlock();
        }
    }
    
    public void put(String key, String[] newClusters) {
        lock.lock();
        try {
            cache.put(key, newClusters);
        } finally {
            lock.unlock();
        }
    }
    
    /**
     * Returns null for an unknown key; otherwise a new array with new strings, so a caller's
     * changes leave the cached list untouched.
     */
    public String[] get(String key) {
        lock.lock();
        try {
            String[] clusters = cache.get(key);
            if (clusters == null) {
                return null;
            }
            // Note: Callers are free to modify this array, so we make a copy of it.
            String[] clones = new String[clusters.length];
            for (int i=0; i<clusters.length; i++) {
                clones[i] = new String(clusters[i]);
            }
            return clones;
        } finally {
            lock.unlock();
        }
    }
    
    /**
     * Inverse of the split in load: ["a","b","c"] with "," gives "a,b,c", while null or an empty
     * array gives an empty string.
     */
    private static String join(String[] arr, String sep) {
        if (arr == null || arr.length == 0) {
            return "";
        }
        
        StringBuilder buf = new StringBuilder(arr[0]);
        for (int i=1; i<arr.length; i++) {
            buf.append(sep);
            buf.append(arr[i]);
        }
        return buf.toString();
    }
}
