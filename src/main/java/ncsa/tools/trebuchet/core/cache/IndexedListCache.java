/*
 * Tracks, in memory, the file offset of each entry by its relative path string. Adding a path seen
 * before rewrites its stored record instead of appending a new one. The map is filled only by
 * addEntry on this instance. Entries already in the file, or added through a read-only instance,
 * are not in it. With strict updating on, a repeat is written only when diff finds it newer or
 * changed.
 */
package ncsa.tools.trebuchet.core.cache;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import ncsa.tools.trebuchet.core.data.CacheHeader;
import ncsa.tools.trebuchet.core.data.ListEntry;
import ncsa.tools.trebuchet.core.data.ReverseLookupEntry;
import ncsa.tools.trebuchet.core.data.Status;

import org.apache.log4j.Logger;

public final class IndexedListCache extends ListCache
{
	private static Logger	logger =
		Logger.getLogger(IndexedListCache.class);
	
	/**
	 * Raw map from relative path string to the Long offset returned when that entry was first
	 * appended.
	 */
	private Map			index = new HashMap();
	private boolean			strictUpdating = true;
	
	public IndexedListCache(
			CacheHeader	header,
			String		type)
		throws IOException
	{
		super(header, type);
	}
	public IndexedListCache(
			File	cacheFile,
			boolean	readOnly)
		throws IOException
	{
		super(cacheFile, readOnly);
	}
	public OperationCache getReadOnlyInstance()
		throws IOException
	{
		return new IndexedListCache(cacheFile, true);
	}
	public long addEntry(
			ReverseLookupEntry	entry)
		throws IOException
	{
		synchronized (this)
		{
			logger.debug("addEntry: " + entry);
			ListEntry listEntry = (ListEntry)entry;
			// Paths are matched by their string form, so two entries with equal strings share one
			// record.
			Long offset = (Long)index.get(listEntry.getRelativePath().toString());
			if (offset != null)
			{
				// The existing offset is returned even when update skips the write.
				update(offset.longValue(), listEntry);
			}
			else
			{
				offset = new Long(super.addEntry(entry));
				index.put(listEntry.getRelativePath().toString(), offset);
			}
			return offset.longValue();
		}
	}
	public Long getIndex(
			ListEntry	entry)
	{
		synchronized (this)
		{
			return (Long)index.get(entry.getRelativePath().toString());
		}
	}
	private void update(
			long		offset,
			ListEntry	entry)
		throws IOException
	{
		synchronized (this)
		{
			logger.debug("update: " + offset);
			if (entry == null)
			{
				return;
			}
			
			long savePosition = channel.position();
			ListEntry listEntry = (ListEntry)getEntry(offset);
			
			if (listEntry == null)
			{
				throw new IOException("no such entry: " + offset);
			}
			
			// With strict updating off, every repeat path is rewritten, even when nothing differs.
			if ((strictUpdating == true) && (diff(listEntry, entry) == false))
			{
				return;
			}
			
			// Only links, mode, owner, size and timestamp are copied from the new entry, and
			// status is set to UPDATED. The stored path and properties stay as they were, and the
			// result is written over the old bytes at the same offset.
			updateFixedLengthMutableFields(listEntry, entry);
			
			channel.position(offset);
			
			buffer.clear();
			listEntry.toBuffer(buffer);
			channel.write(buffer);
			// The record is forced to storage before listeners are told of the update.
			channel.force(true);
			buffer.clear();
			
			channel.position(savePosition);

			cacheEntryUpdated(offset);
		}
	}
	private static void updateFixedLengthMutableFields(
			ListEntry	listEntry,
			ListEntry	entry)
	{
		listEntry.setLinks(entry.getLinks());
		listEntry.setMode(entry.getMode());
		listEntry.setOwner(entry.getOwner());
		listEntry.setSize(entry.getSize());
		listEntry.setStatus(Status.UPDATED);
		listEntry.setTimestamp(entry.getTimestamp());
	}
	private static boolean diff(
			ListEntry	listEntry,
			ListEntry	entry)
	{
		// The timestamp check comes first: a stored timestamp of 200 against a new 100 returns
		// false even if sizes differ, while equal timestamps with sizes 10 and 12 return true.
		if (listEntry.getTimestamp().getTimestamp() > entry.getTimestamp().getTimestamp())
		{
			return false;
		}
		else if (listEntry.getTimestamp().getTimestamp() < entry.getTimestamp().getTimestamp())
		{
			return true;
		}
		else if (listEntry.getSize() != entry.getSize())
		{
			return true;
		}
		else if (listEntry.getLinks() != entry.getLinks())
		{
			return true;
		}
		else if (listEntry.getMode().getChar() != entry.getMode().getChar())
		{
			return true;
		}
		else if (listEntry.getOwner().toString().equals(entry.getOwner().toString()) == false)
		{
			return true;
		}
		return false;
	}
	public void setStrictUpdating(
			boolean	flag)
	{
		strictUpdating = flag;
	}
}
