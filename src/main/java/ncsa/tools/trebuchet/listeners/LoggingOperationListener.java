/*
 * Logs the lifecycle of an update operation and each scan, update and add event, through log4j or
 * to standard output depending on the stdout flag. With no cache set, events are logged as the
 * operation name and raw entry id; with a cache set, each id is looked up and the entry itself is
 * printed, short or full per printFull. The cache is opened in operationStarted and closed in
 * operationFinished, so setCache must come before the operation starts, and event callbacks are
 * expected between those two calls.
 */
package ncsa.tools.trebuchet.listeners;

import java.io.IOException;

import ncsa.tools.trebuchet.core.ICacheAccessor;
import ncsa.tools.trebuchet.core.IUpdateOperationListener;
import ncsa.tools.trebuchet.core.cache.OperationCache;
import ncsa.tools.trebuchet.core.data.ReverseLookupEntry;

import org.apache.log4j.Logger;

public class LoggingOperationListener implements IUpdateOperationListener, ICacheAccessor {
    
    public static final String TAG_SELF = "logging-listener";

    private static Logger logger = Logger.getLogger(LoggingOperationListener.class);
    private OperationCache cache;
    private boolean printFull = false;
    private boolean stdout = false;
    
	public void scanningDirectory(String op, long entryId) {
	    // The same null check picks the message form in all three event callbacks; only the label
	    // differs, and cacheUpdated reports the entry as ADDED.
	    if(cache == null) {
	        logMessage( "SCANNING: " + op + ", " + entryId );
	    } else {
	        logMessage( "SCANNING: " + print(entryId) );
	    }
	}

	public void cacheEntryUpdated(String op, long entryId) {
	    if(cache == null) {
	        logMessage( "ENTRY UPDATE: " + op + ", " + entryId );
	    } else {
	        logMessage( "UPDATED: " + print(entryId) );
	    }
	}
	
	public void cacheUpdated(String op, long entryId) {
	    if(cache == null) {
	        logMessage( "CACHE UPDATE: " + op + ", " + entryId );
	    } else {
	        logMessage( "ADDED: " + print(entryId) );
	    }
	}

	/**
	 * Size stays -1 when no cache is set or reading the header fails; the cache is closed either
	 * way, and a failure on close still reports the size already read.
	 */
	public void operationFinished(String op) {
	    int size = -1;
	    if(cache != null) {
	        try {
                size = cache.getHeader().getCacheSize();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    cache.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
	    }
		logMessage( "operationFinished: " + op + "; total entries " + size);
	}

	public void operationStarted(String op) {
	    logMessage( "operationStarted: " + op );
	    if(cache != null) {
	        try {
                // An open failure is only printed, so later lookups in print still go to the
                // cache.
                cache.open();
            } catch (IOException e) {
                e.printStackTrace();
            }
	    }
	}

	private void logMessage(String m) {
	    if(stdout) {
	        System.out.println(m);
	    } else {
	        logger.info(m);
	    }
	}
	
	/**
	 * Returns the entry text, or null after printing the stack trace when the lookup fails, in
	 * which case the logged message ends in null.
	 */
	private String print(long entryId) {
	    ReverseLookupEntry entry = null;
        try {
            entry = cache.getEntry(entryId);
            return printFull ? entry.toString() : entry.toShortString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
	}
	
	/**
	 * Sets the printFull.
	 * @param printFull The printFull to set.
	 */
	public void setPrintFull(boolean printFull) {
		this.printFull = printFull;
	}

	/**
	 * Sets the stdout.
	 * @param stdout The stdout to set.
	 */
	public void setStdout(boolean stdout) {
		this.stdout = stdout;
	}

	/**
	 * Sets the cache.
	 * @param cache The cache to set.
	 */
	public void setCache(OperationCache cache) {
		this.cache = cache;
	}

}
