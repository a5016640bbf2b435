/*
 * Stores copy records in a cache file built from a list cache, and rewrites each record in place
 * on update. The list-cache constructor reads the list header through a separate read-only
 * instance. It then writes a copy header to a new file in the same directory. Reads size each
 * record from the length ints in its fixed header before reading it whole. Updates fetch the
 * stored record by offset, keep its first-updated time, stamp the current time as last-updated and
 * commit the bytes at the same offset, so a record's length may not change.
 */
package ncsa.tools.trebuchet.core.cache;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import ncsa.tools.common.types.uri.UriPattern;
import ncsa.tools.trebuchet.core.data.CacheHeader;
import ncsa.tools.trebuchet.core.data.CopyEntry;
import ncsa.tools.trebuchet.core.data.ReverseLookupEntry;
import ncsa.tools.trebuchet.core.data.Status;

public final class CopyCache extends OperationCache
{
	public CopyCache(
			CacheHeader	header,
			String		type)
		throws IOException
	{
		super(header, type);
	}
	
	public CopyCache(
			File	cacheFile,
			boolean	readOnly)
		throws IOException
	{
		super(cacheFile, readOnly);
	}
	
	public OperationCache getReadOnlyInstance()
		throws IOException
	{
		return new CopyCache(cacheFile, true);
	}
	
	public CopyCache(
			ListCache	listCache,
			URI			targetRoot)
		throws Throwable
	{
		logger.debug("calling open on " + listCache.getCacheId());
		// The header is read through a second, read-only instance on the same file, which is
		// closed again before the copy file is set up.
		ListCache readCache = new ListCache(listCache.getCacheFile(), true);
		readCache.open();
		
		CacheHeader listHeader = readCache.getHeader();
		File listFile = readCache.getCacheFile();
		logger.debug("calling close on " + listCache.getCacheId());
		readCache.close();
		
		File cacheDir = listFile.getParentFile();
		String filename = listFile.getName();
		// The name keeps everything from the first underscore on, so "ListCache_abc" becomes
		// "CopyCache_abc"; a name with no underscore makes indexOf return -1 and substring throw.
		int index = filename.indexOf("_");
		filename = filename.substring(index);
		filename = "CopyCache" + filename;
		
		cacheFile = new File(cacheDir, filename);		
        CacheHeader header = new CacheHeader();
        UriPattern pattern = listHeader.getPattern();
        header.setPattern(pattern);
        header.setConfiguration(listHeader.getConfiguration());
        URI sourceBase = null;
        if (pattern != null)
        {	// when patterns exist, the base uri is the pattern's base
        	sourceBase = pattern.getBase();
        }
        else
        {
	        // Without a pattern the list's target URI is preferred, falling back to its source
	        // base; both may be null.
	        sourceBase = listHeader.getTargetUri();
	        if (sourceBase == null)
	        {
	        	sourceBase = listHeader.getSourceBaseUri();
	        }
        }
        header.setSourceBaseUri(sourceBase);
        header.setTargetUri(targetRoot);
        header.maybeGenerateTemporaryTarget();
        // The file is opened only long enough to set the header and is closed again before the
        // constructor returns.
        initialize("rw");
        logger.debug("calling open on " + this);
        open();
        setHeader(header);
        logger.debug("calling close on " + this);
        close();
	}
	
	protected ReverseLookupEntry getValidEntry(
			long	offset)
		throws IOException
	{
		if (isValid(offset) == false)
		{
			// if the given entry offset is outside the space used to
			// store values, do not attempt retrieval.
			return null;
		}
		// The channel position is saved and restored on success so a caller stepping through
		// entries keeps its place.
		long savePosition = channel.position();
		channel.position(offset);
		
		// size of the fixed-length part of a copy entry
		int length = CopyEntry.HEADER_LENGTH;
		buffer.limit(length);
		if (channel.read(buffer) <= 0)
		{
			buffer.clear();
			return null;
		}
		for (int i = 0; i < CopyEntry.FIXED_LENGTH_BYTES.length; i ++)
		{
			// Each int at a FIXED_LENGTH_BYTES position gives the size of a variable part, so the
			// second read extends the buffer to the whole record.
			length += buffer.getInt(CopyEntry.FIXED_LENGTH_BYTES[i]);
		}
		buffer.limit(length);

		if (channel.read(buffer) <= 0)
		{
			buffer.clear();
			return null;
		}

		// Flipping makes the CopyEntry read from byte 0 up to the bytes actually read.
		buffer.flip();
		ReverseLookupEntry entry = new CopyEntry(buffer);
		buffer.clear();
				
		channel.position(savePosition);
		
		return entry;
	}

	/**
	 * A null status leaves the stored status as is, so the update only refreshes the timestamps.
	 */
	public void update(
			long	entryId,
			Status	status)
		throws IOException
	{
		CopyEntry copyEntry = null;
		synchronized (this)
		{
			copyEntry = (CopyEntry)getEntry(entryId);
			if (copyEntry == null)
			{
				throw new IOException("no such entry: " + entryId);
			}
			// set the status
			if (status != null)
			{
				copyEntry.setStatus(status);
			}
		}
		update(copyEntry);
	}

	public void update(
			CopyEntry	copyEntry)
		throws IOException
	{
		// The time is taken before the lock, so it may be slightly earlier than the write.
		long time = System.currentTimeMillis();
		synchronized (this)
		{
			if (copyEntry == null)
			{
				return;
			}
			
			long offset = copyEntry.getEntryId();
			CopyEntry entry = (CopyEntry)getEntry(offset);
			
			if (entry == null)
			{
				throw new IOException("no such entry: " + offset);
			}
			
			// set the timestamps; firstUpdated is kept from the stored
			// entry so that it reflects how long the current instance
			// of the file has existed.
			
			long oldLength = entry.length();
			long newLength = copyEntry.length();
			
			// The serialized entry replaces the old bytes at the same offset, so any change in
			// length is rejected rather than written.
			if (oldLength != newLength)
			{
				throw new IOException("cannot update " + offset + "; unequal lengths: " + oldLength + ", " + newLength);
			}
			
			copyEntry.setLastUpdated(time);
			long firstUpdated = entry.getFirstUpdated();
			// A stored firstUpdated of 0 means it was never set, so the current time is used;
			// otherwise the stored value wins over whatever the caller's entry held.
			if (firstUpdated > 0)
			{
				copyEntry.setFirstUpdated(firstUpdated);
			}
			else
			{
				copyEntry.setFirstUpdated(time);
			}
			
			logger.debug("update: " + offset + ", " + firstUpdated + ", " + time);

			buffer.clear();
			copyEntry.toBuffer(buffer);			

			commit(offset);
			
			cacheEntryUpdated(offset);
		}
	}
}
