package ncsa.tools.trebuchet.core.cache;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import ncsa.tools.trebuchet.core.ICacheAccessor;
import ncsa.tools.trebuchet.core.IOperationListener;
import ncsa.tools.trebuchet.core.IUpdateOperationListener;
import ncsa.tools.trebuchet.core.data.CacheEntry;
import ncsa.tools.trebuchet.core.data.CacheHeader;
import ncsa.tools.trebuchet.core.data.ReverseLookupEntry;
import ncsa.tools.trebuchet.core.data.Status;
import ncsa.tools.trebuchet.core.types.TrebuchetConfiguration;

import org.apache.log4j.Logger;

/**
 * The operation cache file is a reverse lookup cache which stores
 * information using operation configuration entries. A cache header
 * is stored at the start of the file, followed by the entries.
 *
 * The following indexes are extracted from operation configuration entries:
 * <ul>
 * <li>Depth - the deepest entry seen is recorded in the header</li>
 * </ul>
 **/
public abstract class OperationCache
{
    protected static Logger logger =
     Logger.getLogger(OperationCache.class);
    /**
     * 4096 bytes; a header or entry larger than this does not fit in the buffer.
     */
    protected final static int DEFAULT_BUFFER_SIZE = 8*512;
    protected final static long UNDERFLOW = -1L;
    protected Map listeners;
    protected int bufferSize;
    protected String operationId;
    protected File cacheFile;
    protected RandomAccessFile access;
    protected FileChannel channel;
    protected ByteBuffer buffer;
    protected String channelMode;
    protected boolean open;
    protected long first;
    protected long previous;
    protected String hashId;

    /** Sets the hash id used in the cache id. */
    protected OperationCache()
    {
        String hash = toString();
        // Keeps the text after the last dot. With the default Object.toString, "ncsa.x.Foo@1a2b"
        // becomes "Foo@1a2b".
        hashId = hash.substring(hash.lastIndexOf(".")+1);
    }

    /**
     * A cache header is recorded at the start of the store.
     * This ensures there is at least one entry in the store at all times.
     **/
    protected OperationCache(CacheHeader header, String opId)
     throws IOException
    {
        this();
        // createCacheFile reads operationId, so it must be set first.
        operationId = opId;
        createCacheFile();

        // initialize resets first to 0, and setHeader then moves it to the end of the header.
        initialize("rw");
        open();
        setHeader(header);
        close();
    }

    /** 
     * Opens an existing cache file, preserving its data.
     * The file is opened read-only if readOnly is set.
     **/
    protected OperationCache(File cache, boolean readOnly)
     throws IOException
    {
        this();
        cacheFile = cache;
        initialize(readOnly?"r":"rw");

        open();
        CacheHeader header = getHeader();
        // Entries start right after the header. With no header, first stays 0.
        if (header != null)
            first = header.length();
        close();
    }

    public void open()
     throws IOException
    {
        synchronized (this) {
        logger.debug("opening " + getCacheId());
        // Opening a cache that is already open only rewinds the cursor to the first entry.
        if (open) {
            reset();
            return;
        }
        access = new RandomAccessFile(cacheFile, channelMode);
        channel = access.getChannel();
        buffer = ByteBuffer.allocateDirect(bufferSize);

        open = true;
        reset();
        }
    }

    public void close()
     throws IOException
    {
        logger.debug(getCacheId() + " entering close ...");
        synchronized (this) {
        if (!open) {
            logger.debug(getCacheId() + " already closed");
            return;
        }
        logger.debug("closing " + getCacheId());
        channel.close();
        logger.debug("closed channel");
        access.close();
        logger.debug("closed file descriptor");

        open = false;
        }
    }

    public void delete()
     throws IOException
    {
        // Closing first releases the file handle before the file is removed.
        close();
        synchronized (this) {
        logger.debug("deleting " + cacheFile);
        if (cacheFile != null)
            cacheFile.delete();
        }
    }

    /**
     * Resets cursor to the first entry, ignoring the
     * cache header.
     **/
    public void reset()
     throws IOException
    {
        synchronized (this) {
        logger.debug("resetting to " + first);
        channel.position(first);
        previous = UNDERFLOW;
        }
    }

    /**
     * Resets cursor to a specific entry. This enables
     * extracting entries in a LIFO manner using the 
     * previd value of the selected entry.
     **/
    public void reset(long entryId)
     throws IOException
    {
        synchronized (this) {
        // Only read-only instances can be repositioned this way; in "rw" mode the call does
        // nothing.
        if ("r".equals(channelMode)) {
            logger.debug("resetting to " + entryId);
            channel.position(entryId);
            // necessary to reset previous for traversal of tree
            previous = getEntry(entryId).getPreviousId();
        }
        }
    }

    public void resetToLastEntry()
     throws IOException
    {
        synchronized (this) {
        CacheHeader header = getHeader();
        channel.position(header.getEntryId());
        // previous is set to the last entry itself, so the next getPreviousEntry returns it. On an
        // empty cache this is 0 and getPreviousEntry returns null.
        previous = channel.position();
        logger.debug("reset to " + previous);
        }
    }

    /** 
     * Positions the cursor at the given entry, counting from 1.
     **/
    public void resetToNthEntry(int whichEntry)
     throws IOException
    {
        synchronized (this) {
        channel.position(first);
        previous = UNDERFLOW;
        // Counting starts at 1, so a value of 1 or less leaves the cursor at the first entry. If
        // there are fewer entries, the cursor stays after the last one.
        for (int i=1; i<whichEntry; i++)
            getNextEntry();
        }
    }

    /** 
     * When the store is being written to, the pointer
     * must be moved past the end to enable writes to
     * be appended to the store.
     **/
    public void resetToEnd()
     throws IOException
    {
        synchronized (this) {
        // The header's entry id is the offset of the last entry written. setHeader stores 0, and
        // it stays 0 until an entry is added.
        previous = getHeader().getEntryId();
        // previous entry id of header is set to 0, but
        // first entry continues on after end of header
        if (previous == 0) {
            channel.position(first);
        } else {
            CacheEntry entry = getEntry(previous);
            channel.position(previous + entry.length());
        }

        logger.debug("reset to " + channel.position());
        }
    }

    public long currentEntry()
     throws IOException
    {
        synchronized (this) {
        return channel.position();
        }
    }

    public long addEntry(ReverseLookupEntry entry)
     throws IOException
    {
        synchronized (this) {
        logger.debug("addEntry, " + entry);

        // Entries are written at the cursor, so a writer must call resetToEnd first or existing
        // entries are overwritten. The relative write in commit advances the cursor, so
        // consecutive calls append.
        long pos = channel.position();
        // Links each entry to the one written before it. After reset the first entry gets
        // UNDERFLOW, which getPreviousEntry treats as the end of the chain.
        entry.setPreviousId(previous);
        entry.setEntryId(pos);
        entry.toBuffer(buffer);
        commit();
        // The header is updated only after the entry is forced to disk, so its last entry id
        // refers to data already written.
        updateCacheHeader(entry);
        cacheUpdated(pos); // must be called *after* committed to disk

        previous = pos;
        return pos;
        }
    }

    public CacheHeader getHeader()
     throws IOException
    {
        synchronized (this) {
        logger.debug("getHeader ...");

        long curPosition = channel.position();
        try {
        channel.position(0);

        buffer.clear();
        int length;
        buffer.limit(1);
        if (channel.read(buffer) <= 0) {
            buffer.clear();
            return null;
        }
        buffer.flip();
        Status status = new Status(buffer.get());
        buffer.clear();
        if (Status.UNPROCESSED.equals(status)) 
            return null;

        // Reading the status byte moved the channel to 1, so rewind to read the fixed part from
        // the start.
        channel.position(0);
        // size of the fixed-length part of the header
        length = CacheHeader.HEADER_LENGTH;
        buffer.limit(length);
        if (channel.read(buffer) > 0) {
            int offset;
            for (int i=0; i<CacheHeader.FIXED_LENGTH_BYTES.length; i++) {
                offset = CacheHeader.FIXED_LENGTH_BYTES[i];
                length += buffer.getInt(offset);
            }
        } else {
            buffer.clear();
            return null;
        }

        // The buffer already holds the fixed part, so this read appends the rest after it. The
        // whole header must fit in bufferSize, otherwise limit throws IllegalArgumentException.
        buffer.limit(length);
        if ((channel.read(buffer) <= 0)) {
            buffer.clear();
            return null;
        }
        buffer.flip();
        CacheHeader header = new CacheHeader(buffer);
        buffer.clear();
        return header;
        } finally {
        channel.position(curPosition);
        }
        }
    }

    public ReverseLookupEntry getNextEntry()
     throws IOException
    {
        synchronized (this) {
        return nextEntry();
        }
    }

    public ReverseLookupEntry getPreviousEntry()
     throws IOException
    {
        synchronized (this) {
        logger.debug("getPreviousEntry ...");
        // A value of 0 or less means there is no earlier entry: UNDERFLOW after the first entry,
        // or 0 from an empty header.
        if (previous <= 0) return null;
        ReverseLookupEntry entry = getValidEntry(previous);

        // move pointer to beginning of current entry
        if (entry != null) {
            // Leaves the cursor at the start of the returned entry, so a following getNextEntry
            // returns the same entry again.
            channel.position(entry.getEntryId());
            previous = entry.getPreviousId();
        }

        return entry;
        }
    }

    /**
     * Return a specific entry, based on its entry id.
     **/
    public ReverseLookupEntry getEntry(long id)
     throws IOException
    {
        synchronized (this) {
        logger.debug("getEntry " + id);
        return getValidEntry(id);
        }
    }

    /**
     * scanningDirectory
     * Notifies listeners that a directory is being scanned.
     **/
    public void scanningDirectory(long entryId)
    {
        if (listeners == null) return;
        String operation = getCacheId();
        Iterator iter = listeners.keySet().iterator();
        IOperationListener curListener;
        while (iter.hasNext()) {
            curListener = (IOperationListener)iter.next();
            curListener.scanningDirectory(operation, entryId);
        }
    }

    /** 
     * Stores the configuration in the cache header.
     * If the cache already has entries, the configuration for the
     * operation cannot be changed.
     **/
    public void storeConfiguration(TrebuchetConfiguration config)
     throws IOException
    {
        synchronized (this) {
        open();
        CacheHeader header = getHeader();
        if (header == null)
            throw new IOException("cannot store configuration: no cache header");
        if (header != null && header.getCacheSize() > 0) {
            logger.debug("cache already has entries; cannot modify header");
            return;
        }
        header.setConfiguration(config);

        buffer.clear();
        header.toBuffer(buffer);
        // This is a positional write, so the cursor does not move.
        commit(0);

        // use header to set first after configuration added
        first = header.length();
        }
    }

    /**
     * Update an entry to set the status. The caller is responsible
     * for determining that the configuration entry's status
     * should be updated.
     **/
    public void update(long entryId, Status status)
     throws IOException
    {
        synchronized (this) {
        logger.debug("update: " + entryId + ", status " + status);
        ReverseLookupEntry entry = getEntry(entryId);
        if (entry == null)
            throw new IOException("no such entry: " + entryId);
        if (status != null)
            entry.setStatus(status);

        buffer.clear();
        entry.toBuffer(buffer);
        // Rewrites the entry in place at its own offset; the cursor does not move.
        commit(entryId);
        cacheEntryUpdated(entryId);
        }
    }

    /** Automatically mark operation done if all entries successful. **/
    public synchronized void markOperationDone()
     throws IOException
    {
        reset();
        ReverseLookupEntry entry;
        boolean incomplete = false;
        // Stops at the first entry that is not successful. The cursor is left after the last entry
        // read.
        while ((entry = nextEntry()) != null) {
            if (!entry.getStatus().isSuccessful()) {
                incomplete = true;
                break;
            }
        }
        if (!incomplete) {
            buffer.clear();
            // The header status is the first byte of the file, so writing one byte at offset 0
            // changes it without rewriting the header. An empty cache is also marked done.
            buffer.put(Status.DONE.value());
            buffer.flip();
            commit(0);
        }
    }

    public void addListener(IOperationListener l)
    {
        if (listeners == null) 
            listeners = new HashMap();
        if (l instanceof ICacheAccessor) {
            ((ICacheAccessor)l).setCache(this);
        }
        // The map is used as a set, so adding the same listener twice keeps one entry.
        // ICacheAccessor listeners are given this cache on each add.
        listeners.put(l, null);
    }

    public void removeListener(IOperationListener l)
    {
        if (listeners == null) return;
        listeners.remove(l);
    }

    /**
     * Prints the header and all entries, either to standard
     * output or to the log.
     **/
    public void print(boolean toStdOut, boolean showDetails)
     throws Throwable
    {
        open();
        try {

        CacheEntry nextEntry;
        String line;
        nextEntry = getHeader();
        line = nextEntry == null ? "no header" :
         showDetails?nextEntry.toString():nextEntry.toShortString();
        if (toStdOut)
            System.out.println(line);
        else
            logger.info(line);
        do {
            nextEntry = getNextEntry();
            if (nextEntry == null) break;
            line =
             showDetails?nextEntry.toString():nextEntry.toShortString();
            if (toStdOut)
                System.out.println(line);
            else 
                logger.info(line);
        } while (nextEntry != null);
        } finally {
        close();
        }
    }

    /**
     * Returns the cache file.
     **/
    public File getCacheFile()
    {
        return cacheFile;
    }

    /** 
     * Returns the name of the cache, useful for log messages.
     **/
    public String getCacheId()
    {
        StringBuffer id = new StringBuffer();
        id.append("(").append(hashId).append(")");
        if (cacheFile != null)
            id.append("(").append(cacheFile.getAbsolutePath()).append(")");
        return id.toString();
    }

    public void setBufferSize(int size)
    {
        bufferSize = size;
    }

    public abstract OperationCache getReadOnlyInstance()
     throws IOException;

    protected abstract ReverseLookupEntry getValidEntry(long id)
     throws IOException;

    protected ReverseLookupEntry nextEntry()
     throws IOException
    {
        long pos = channel.position();
        logger.debug("getNextEntry ..." + pos);

        ReverseLookupEntry entry = getValidEntry(pos);
        if (entry != null) {
            previous = pos;
            // On null the cursor does not move, so repeated calls keep returning null.
            channel.position(pos+entry.length());
        }
        return entry;
    }

    protected boolean isValid(long id)
     throws IOException
    {
        CacheHeader header = getHeader();
        // Any id past the last entry written is invalid, and so is every id when there is no
        // header.
        if (header == null || header.getEntryId() < id) return false;
        else return true;
    }

    protected void cacheUpdated(long entryId)
    {
        if (listeners == null) return;
        String operation = getCacheId();
        Iterator iter = listeners.keySet().iterator();
        IOperationListener curListener;
        while (iter.hasNext()) {
            curListener = (IOperationListener)iter.next();
            curListener.cacheUpdated(operation, entryId);
        }
    }

    protected void cacheEntryUpdated(long entryId)
    {
        if (listeners == null) return;
        String operation = getCacheId();
        Iterator iter = listeners.keySet().iterator();
        IOperationListener curListener;
        while (iter.hasNext()) {
            curListener = (IOperationListener)iter.next();
            if (curListener instanceof IUpdateOperationListener)
             ((IUpdateOperationListener)curListener).cacheEntryUpdated(operation, entryId);
        }
    }

    protected void setHeader(CacheHeader header)
     throws IOException
    {
        channel.position(0);
        header.setEntryId(0);
        header.setStatus(Status.VALID);
        header.toBuffer(buffer);
        commit();

        // set first to position where file pointer ends up
        first = channel.position();
    }

    protected void updateCacheHeader(CacheEntry entry)
     throws IOException
    {
        CacheHeader header = getHeader();
        if (header == null) return;
        long entryId = entry.getEntryId();
        int size = header.getCacheSize();
        // Overwrites the start of the header in place: the status byte at 0, the last entry id
        // (long) at 1 and the entry count (int) at 9. Only when this entry is deeper than any seen
        // so far are the depth (int) at 13 and its entry id (long) at 17 written; otherwise those
        // bytes stay as they are.
        buffer.put(header.getStatus().value());
        buffer.putLong(entryId);
        buffer.putInt(++size);

        Integer depth = entry.getDepth();
        if (depth != null) {
            int d = depth.intValue();
            if (d > header.getCurrentDepth()) {
                buffer.putInt(d);
                buffer.putLong(entryId);
            }
        }
        buffer.flip();
        commit(0);
    }

    protected void commit()
     throws IOException
    {
        channel.write(buffer);
        // force(true) flushes content and metadata before returning, so listeners notified
        // afterwards see the data on disk.
        channel.force(true);
        buffer.clear();
    }

    protected void commit(long entryId)
     throws IOException
    {
        channel.write(buffer, entryId);
        channel.force(true);
        buffer.clear();
    }

    protected void createCacheFile()
    {
        String mypath = System.getProperty("trebuchet.dir");
        File mydir = null;
        if (mypath == null || "".equals(mypath)) {
            mydir = new File(System.getProperty("java.io.tmpdir"));
            mydir = new File(mydir, System.getProperty("user.name", "anonymous"));
            mydir = new File(mydir, "trebuchet");
        } else {
            mydir = new File(mypath);
        }
        mydir.mkdirs();

        String className = getClass().getName();
        className = className.substring(className.lastIndexOf(".")+1);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        StringBuffer cacheName = new StringBuffer(className);
        if (operationId != null)
            cacheName.append("_").append(operationId);
        long now = System.currentTimeMillis();
        // Keeps only the last three digits of the millisecond clock, so 1234567890123 gives "123".
        // This separates files created within the same second.
        String millis = "" + now;
        int i = millis.length();
        int begin = 0;
        if (i > 3) begin = i-3;
        millis = millis.substring(begin);
        cacheName.append("_").
         append(sdf.format(new Date(now))).
         append("_").
         append(millis);

        // plain long not sufficient - consider many files renamed at same time
        // additional text provides thread id - should be unique enough
        String threadName = Thread.currentThread().getName();
        // "pool-1-thread-7" gives "7". A name with no dash after its first character is used
        // whole.
        i = threadName.lastIndexOf("-");
        if (i > 0)
            threadName = threadName.substring(i+1);
        cacheName.append("_").append(threadName);
        cacheFile = new File(mydir, cacheName.toString());
    }

    protected void initialize(String mode)
    {
        bufferSize = DEFAULT_BUFFER_SIZE;
        channelMode = mode;
        open = false;
        // The constructors set first again after this call.
        first = 0;
        previous = UNDERFLOW;
    }
}
