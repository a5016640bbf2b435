package ncsa.tools.trebuchet.core.agents.cache;

import java.io.File;
import java.io.IOException;

import ncsa.tools.common.exceptions.InitializationException;
import ncsa.tools.trebuchet.core.cache.CopyCache;
import ncsa.tools.trebuchet.core.cache.ListCache;
import ncsa.tools.trebuchet.core.data.Status;
import ncsa.tools.trebuchet.core.types.TrebuchetConfiguration;

/**
 * Agent for a cache whose input is already complete: the cache given through setCache, else the
 * list cache file, else the copy cache file.
 */
public class StaticInputAgent extends CacheAgent {

    protected void initializeInternal(TrebuchetConfiguration configuration) throws InitializationException {
        try {
            if (cache == null && listCacheFile != null) {
                cache = new ListCache(new File(listCacheFile), false);
            } else if (cache == null) {
                cache = new CopyCache(new File(copyCacheFile), false);
            }
            cache.open();
            operationDone = Status.DONE.equals(cache.getHeader().getStatus());
            cache.close();
        } catch (IOException e) {
            throw new InitializationException("could not read cache", e);
        }
        setNoFurtherInput(true);
    }

    /**
     * In reverse mode the cache is positioned at its last entry.
     */
    public void open() {
        try {
            cache.open();
            if (reverse) {
                cache.resetToLastEntry();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void close() {
        try {
            cache.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void cleanup() {
        try {
            cache.delete();
        } catch (IOException e) {
            logger.error("cleanup " + cacheId, e);
        }
    }
}
