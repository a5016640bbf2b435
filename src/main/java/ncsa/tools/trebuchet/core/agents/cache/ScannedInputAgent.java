package ncsa.tools.trebuchet.core.agents.cache;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import ncsa.tools.common.exceptions.InitializationException;
import ncsa.tools.common.types.uri.UriPattern;
import ncsa.tools.trebuchet.core.cache.CopyCache;
import ncsa.tools.trebuchet.core.cache.ListCache;
import ncsa.tools.trebuchet.core.clients.ListClient;
import ncsa.tools.trebuchet.core.converters.ListToCopyConverter;
import ncsa.tools.trebuchet.core.data.CacheHeader;
import ncsa.tools.trebuchet.core.data.Status;
import ncsa.tools.trebuchet.core.monitors.BlockingMonitor;
import ncsa.tools.trebuchet.core.types.TrebuchetConfiguration;
import ncsa.tools.trebuchet.core.util.TrebuchetExtensionFactory;

/**
 * Agent whose input is scanned while it is consumed: a pattern is listed into a list cache and, in
 * copy mode, converted into a copy cache. The agent reads its own instance of the cache file; the
 * list client and the converter write through other instances, because one cache instance has a
 * single file position.
 */
public class ScannedInputAgent extends CacheAgent {

    private BlockingMonitor monitor;
    private TrebuchetConfiguration configuration;
    private UriPattern pattern;
    private URI target;
    private boolean tgtIsDir;
    private boolean tgtExists;
    private boolean copyMode;
    private boolean scanComplete;
    private ListCache listCache;
    private ListClient client;
    private ListToCopyConverter converter;
    private volatile Throwable processingError;

    public ScannedInputAgent(BlockingMonitor monitor) {
        this.monitor = monitor;
    }

    /**
     * Copy mode when a target or a copy cache file was set. A pattern not given comes from the
     * list cache header.
     */
    protected void initializeInternal(TrebuchetConfiguration configuration) throws InitializationException {
        this.configuration = configuration;
        copyMode = target != null || copyCacheFile != null;
        try {
            if (listCache != null) {
                listCache = new ListCache(listCache.getCacheFile(), false);
            } else if (listCacheFile != null) {
                listCache = new ListCache(new File(listCacheFile), false);
            } else {
                CacheHeader head = new CacheHeader();
                head.setTargetUri(pattern.getBase());
                head.setPattern(pattern);
                head.setConfiguration(configuration);
                listCache = new ListCache(head, (String) configuration.getActualValue("operation-id"));
            }
            listCache.open();
            CacheHeader head = listCache.getHeader();
            listCache.close();
            if (pattern == null) {
                pattern = head.getPattern();
            }
            scanComplete = Status.SCAN_COMPLETE.equals(head.getStatus()) || Status.DONE.equals(head.getStatus());
            if (!copyMode) {
                cache = new ListCache(listCache.getCacheFile(), false);
            } else if (copyCacheFile != null) {
                cache = new CopyCache(new File(copyCacheFile), false);
            } else {
                cache = new CopyCache(listCache, target);
            }
            client = TrebuchetExtensionFactory.createListClient(pattern.getBase());
        } catch (Throwable t) {
            throw new InitializationException("could not set up scan of " + pattern, t);
        }
    }

    /**
     * Scans on the calling thread with copy-scan-all-before or when the scan is already complete,
     * else on a thread of its own while the entries are consumed.
     */
    public void startScanning() {
        boolean now = scanComplete || configuration.hasMatch("copy-scan-all-before", "true", false);
        try {
            if (copyMode) {
                converter = TrebuchetExtensionFactory.createConverter(pattern.getBase());
                converter.setCopyCache(new CopyCache(cache.getCacheFile(), false));
                converter.initialize(configuration);
                converter.setTgtIsDir(tgtIsDir);
                converter.setTgtExists(tgtExists);
                converter.setFlatten(configuration.hasMatch("copy-flatten", "true", false));
                converter.setAllowPatternDuplicates(configuration.hasMatch("copy-sequential-duplicates", "true", false)
                        || configuration.hasMatch("copy-random-duplicates", "true", false));
                if (!now && copyCacheFile != null) {
                    converter.synchronizeCaches(listCache);
                } else if (!now) {
                    converter.processBase(pattern);
                }
            }
        } catch (Throwable t) {
            finish(t);
            return;
        }
        if (now) {
            scan(true);
        } else {
            new Thread(new Runnable() {
                public void run() {
                    scan(false);
                }
            }).start();
        }
    }

    public void halt() {
        client.halt();
        if (converter != null) {
            converter.interrupt();
        }
    }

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
            listCache.close();
            if (converter != null) {
                converter.close();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void cleanup() {
        try {
            listCache.delete();
            cache.delete();
        } catch (IOException e) {
            logger.error("cleanup " + cacheId, e);
        }
    }

    /**
     * Lists unless the scan is complete or a file is copied. When scanning all before, the list
     * cache is then converted, or synchronized with a given copy cache.
     */
    private void scan(boolean now) {
        Throwable error = null;
        try {
            if (!scanComplete && !(copyMode && pattern.patternIsFile())) {
                listCache.open();
                client.setPattern(pattern);
                client.setConverter(now ? null : converter);
                client.initialize(configuration);
                client.list(pattern.getBase(), listCache);
            }
            if (copyMode && now && copyCacheFile != null) {
                converter.synchronizeCaches(listCache);
            } else if (copyMode && now) {
                converter.convert(listCache);
            }
            if (converter != null) {
                converter.waitUntilFinished();
                error = converter.getRuntimeError();
            }
        } catch (Throwable t) {
            error = t;
        }
        finish(error);
    }

    /**
     * The scan has ended, for good or not: no further input, and the monitor is told.
     */
    private void finish(Throwable error) {
        processingError = error;
        client.close();
        setNoFurtherInput(true);
        synchronized (monitor) {
            monitor.notifyAll();
        }
    }

    public Throwable getProcessingError() {
        return processingError;
    }

    public ListCache getListCache() {
        return listCache;
    }

    public void setListCache(ListCache listCache) {
        this.listCache = listCache;
    }

    public void setPattern(UriPattern pattern) {
        this.pattern = pattern;
    }

    public void setTarget(URI target) {
        this.target = target;
    }

    public void setTargetIsDir(boolean tgtIsDir) {
        this.tgtIsDir = tgtIsDir;
    }

    public void setTargetExists(boolean tgtExists) {
        this.tgtExists = tgtExists;
    }
}
