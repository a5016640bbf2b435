/*
 * Base class for agents that hand the entries of an OperationCache to an operation one at a time
 * and write their results back. A subclass sets up the cache and the done flag in
 * initializeInternal. initialize then records the cache id and refuses an already completed
 * operation unless success status is ignored. next walks the cache forwards, or backwards when
 * reverse is set, skipping entries that already succeeded or whose type is filtered out. The
 * operationDone and noFurtherInput flags are read and written under this object's lock.
 */
package ncsa.tools.trebuchet.core.agents.cache;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;

import ncsa.tools.common.data.resource.ResourceType;
import ncsa.tools.common.exceptions.InitializationException;
import ncsa.tools.trebuchet.core.ICacheAgent;
import ncsa.tools.trebuchet.core.IOperationListener;
import ncsa.tools.trebuchet.core.cache.CopyCache;
import ncsa.tools.trebuchet.core.cache.OperationCache;
import ncsa.tools.trebuchet.core.data.CopyEntry;
import ncsa.tools.trebuchet.core.data.ListEntry;
import ncsa.tools.trebuchet.core.data.ReverseLookupEntry;
import ncsa.tools.trebuchet.core.exceptions.EndOfCacheException;
import ncsa.tools.trebuchet.core.exceptions.FatalErrorDuringOperationException;
import ncsa.tools.trebuchet.core.types.TrebuchetConfiguration;

import org.apache.log4j.Logger;

public abstract class CacheAgent implements ICacheAgent {
    protected static final Logger logger = Logger.getLogger(CacheAgent.class);

    /**
     * initialize reads the cache id right after initializeInternal returns, so initializeInternal
     * or setCache must have set this field by then.
     */
    protected OperationCache cache;
    
    protected String listCacheFile;
    protected String copyCacheFile;
    
	protected String cacheId;
    
	protected boolean reverse;
	protected boolean ignoreSuccessStatus = false;
	
    protected ResourceType[] types;

    protected boolean operationDone;
    private boolean noFurtherInput;

    protected CacheAgent() {
    }

    public void initialize(TrebuchetConfiguration configuration) throws InitializationException {
        logger.debug("cache agent: initialize");
        initializeInternal(configuration);
        this.cacheId = cache.getCacheId();
        // The check depends on operationDone as left by initializeInternal. With
        // ignoreSuccessStatus set, a completed cache can be processed again.
        if (operationDone && !ignoreSuccessStatus) {
            throw new InitializationException(cacheId + " operation already completed");
        }

    }
    
    protected abstract void initializeInternal(TrebuchetConfiguration configuration) 
    	throws InitializationException;
    
    /**
     * ClosedChannelException is rethrown unchanged so callers can tell an interruption apart from
     * real failures, which are wrapped as fatal. A null returned by the cache is passed on as
     * null.
     */
    public ReverseLookupEntry fetch(long entryId) throws FatalErrorDuringOperationException, ClosedChannelException {   	
        ReverseLookupEntry entry = null;

        try {
            entry = cache.getEntry(entryId);
        } catch (ClosedChannelException e) {
        	throw e;
        } catch (Throwable t) {
            throw new FatalErrorDuringOperationException(t);
        }
        return entry;

    }

    public ReverseLookupEntry next() throws FatalErrorDuringOperationException, EndOfCacheException, ClosedChannelException {
        ReverseLookupEntry entry = null;

        while (true) {

            try {
                if (reverse) {
                    entry = cache.getPreviousEntry();
                } else {
                    entry = cache.getNextEntry();
                }
            } catch (ClosedChannelException e) {
            	logger.warn("operation was interrupted");
            	throw e;
            } catch (IOException e) {
            	throw new FatalErrorDuringOperationException("next, " + cacheId, e);
            }

            if (entry == null) {
            	// a missing entry only ends the cache once no further input is expected
            	if (noFurtherInput()) {
                    throw new EndOfCacheException("no more entries for " + cacheId);
            	}
            	// Breaking here returns null to the caller, meaning that no entry is available yet
            	// but the cache has not ended.
            	break;
            }
    		logger.debug("ignoreSuccessStatus: " + ignoreSuccessStatus + ", entry status: "
    				+ entry.getStatus() + ", successful = " + entry.getStatus().isSuccessful());
            
            // Entries that already succeeded are skipped and the loop reads the next one, so a
            // restart redoes only unfinished or failed work.
            if (!ignoreSuccessStatus && entry.getStatus().isSuccessful()) {
        		logger.debug("SKIPPING " + entry.toShortString());
            } 
            else {
        		logger.debug("CHECKING TYPE for " + entry.toShortString());
                // With types set to a single file type, for example, a directory entry fails this
                // test, and the loop moves on to the following entry.
                if (checkType(entry.getType())) {
                    break;
                }
        		logger.debug("TYPE DOES NOT MATCH " + entry.toShortString());
            }
        }

        return entry;
    }

    /**
     * Entries that are neither list nor copy entries are silently ignored.
     */
    public void update(ReverseLookupEntry entry) throws FatalErrorDuringOperationException {
        if (entry instanceof ListEntry) {
            updateList((ListEntry) entry);
        } else if (entry instanceof CopyEntry) {
            updateCopy((CopyEntry) entry);
        }
    }


    /**
     * The flag is set only after the cache has recorded completion. If markOperationDone throws,
     * operationDone stays false.
     */
    public void markAsDone() throws FatalErrorDuringOperationException {
        try {
            cache.markOperationDone();
        } catch (Throwable t) {
            throw new FatalErrorDuringOperationException("markAsDone " + cache.getCacheId(), t);
        }
        synchronized (this) {
        	operationDone = true;
        }
    }

    
    /**
     * In reverse mode the position is moved to the last entry, because next then steps backwards
     * with getPreviousEntry. When no cache is set, nothing happens.
     */
    public void reset() throws IOException {
        if (cache != null) {
            if (reverse) {
                cache.resetToLastEntry();
            } else {
                cache.reset();
            }
        }
    }

    public void addListener(IOperationListener l) {
        if (l == null) {
            return;
        }
        cache.addListener(l);
    }

    public void removeListener(IOperationListener l) {
        if (l == null) {
            return;
        }
        cache.removeListener(l);
    }

    /**
     * The value is written and read under the same lock, so a value set by one thread is seen by
     * another thread calling next.
     */
    protected void setNoFurtherInput(boolean noFurtherInput) {
    	synchronized (this) {
			this.noFurtherInput = noFurtherInput;			
		}
    }
    
    protected boolean noFurtherInput() {
    	synchronized (this) {
			return this.noFurtherInput;			
		}
    }
    
    /**
     * A null array means no filter at all, while an empty array matches nothing. Types are
     * compared by their getType value, not by object identity.
     */
    private boolean checkType(ResourceType type) {
        if (types == null) {
            return true;
        }
        for (int i = 0; i < types.length; i++) {
            if (type.getType() == types[i].getType()) {
                return true;
            }
        }
        return false;
    }

    private void updateList(ListEntry entry) throws FatalErrorDuringOperationException {
        try {
    		logger.debug("calling update on " + entry.getEntryId());
            // For list entries only the id and the status are written back, whereas copy entries
            // are handed to the cache whole.
            cache.update(entry.getEntryId(), entry.getStatus());
        } 
        catch (ClosedChannelException e) {
        	// An interrupted update is logged and then dropped, and the caller carries on without
        	// an exception.
        	logger.warn("operation interrupted, cannot update " + entry.toShortString());
        }
        catch (Throwable t) {
            throw new FatalErrorDuringOperationException("updateList " + cache.getCacheId(), t);
        }
    }

    /**
     * The cast expects the cache to be a CopyCache. Any other cache type causes a
     * ClassCastException, which the Throwable handler below wraps as a fatal error.
     */
    private void updateCopy(CopyEntry entry) throws FatalErrorDuringOperationException {
        try {
            ((CopyCache) cache).update(entry);
        } 
        catch (ClosedChannelException e) {
        	logger.warn("operation interrupted, cannot update " + entry.toShortString());
        }
        catch (Throwable t) {
            throw new FatalErrorDuringOperationException("updateCopy " + cache.getCacheId(), t);
        }
    }

    public void setReverse(boolean reverse) {
        this.reverse = reverse;
    }

    public void setTypes(ResourceType[] types) {
        this.types = types;
    }

    public void setIgnoreSuccessStatus(boolean ignoreSuccessStatus) {
        this.ignoreSuccessStatus = ignoreSuccessStatus;
    }

	public OperationCache getCache() {
		return cache;
	}

	public void setCache(OperationCache cache) {
		this.cache = cache;
	}

	public void setCopyCacheFile(String f) {
		this.copyCacheFile = f;
	}

	public void setListCacheFile(String f) {
		this.listCacheFile = f;
	}
}
