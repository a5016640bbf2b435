/*
 * Reads variable-length list entries from the cache file and rebuilds the exclude patterns for
 * resuming a scan. getRecaptureExcludes reopens the file itself and reads the header. It then
 * builds one wildcard pattern per depth level, plus the relative path of each entry from the depth
 * start position, and closes the file. markScanCompleted commits the scan-complete status value at
 * offset 0.
 */
package ncsa.tools.trebuchet.core.cache;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import ncsa.tools.common.data.resource.RelativeUriPath;
import ncsa.tools.trebuchet.core.data.CacheHeader;
import ncsa.tools.trebuchet.core.data.ListEntry;
import ncsa.tools.trebuchet.core.data.ReverseLookupEntry;
import ncsa.tools.trebuchet.core.data.Status;

public class ListCache extends OperationCache
{
	public ListCache(
			CacheHeader	header,
			String		type)
		throws IOException
	{
		super(header, type);
	}
	
	public ListCache(
			File	cacheFile,
			boolean	readOnly)
		throws IOException
	{
		super(cacheFile, readOnly);
	}

	public OperationCache getReadOnlyInstance()
		throws IOException
	{
    	return new ListCache(cacheFile, true);
	}
	
	public String[] getRecaptureExcludes()
		throws IOException
	{
		synchronized (this)
		{
			// Any open channel is closed and replaced with a fresh file, channel and direct
			// buffer, so this works whether or not the cache was open.
			if (open == true)
			{
				close();
			}
			access = new RandomAccessFile(cacheFile, channelMode);
			channel = access.getChannel();
			buffer = ByteBuffer.allocateDirect(bufferSize);
			open = true;
			CacheHeader header = getHeader();
			if (header != null)
			{
			  // recapture closes the file itself once the patterns are built.
			  return recapture(header.getCurrentDepth(), header.getDepthStartPosition());
			}
			// Without a header there is nothing to resume, so the cache is reset and no excludes
			// are returned.
			reset();
			return new String[0];
		}
	}
	
	public void markScanCompleted()
	throws IOException
		{
			synchronized (this)
			{
				buffer.clear();
				buffer.put(Status.SCAN_COMPLETE.value());
				buffer.flip();
				commit(0L);
			}
		}


    /**
     * A list entry starts with 65 fixed bytes. The int at 61 is the property count, and each
     * property adds 8 bytes holding two length ints. With 2 properties the first part is 81
     * bytes, the lengths sit at 65, 69, 73 and 77, and the final limit adds all of them.
     */
    protected ReverseLookupEntry getValidEntry(long offset)
		throws IOException
	{
    	if (isValid(offset) == false)
    	{
    		// if the given entry offset is outside the space used to
    		// store values, do not attempt retrieval.
    		return null;
    	}
		long savePosition = channel.position();
		channel.position(offset);
		buffer.clear();
		
		// length sums only the variable-part sizes; listLength holds the fixed header plus the
		// property length ints.
		int length = 0;
		int listLength = ListEntry.HEADER_LENGTH;
		buffer.limit(listLength);
		if (channel.read(buffer) <= 0)
		{
			buffer.clear();
			return null;
		}
		for (int i = 0; i < ListEntry.FIXED_LENGTH_BYTES.length; i ++)
		{
			length += buffer.getInt(ListEntry.FIXED_LENGTH_BYTES[i]);
		}
		// With a property count of zero or less, no property lengths are read and the final read
		// covers only the fixed lengths.
		int propCount = buffer.getInt(ListEntry.NUM_PROPS_BYTE);
		if (propCount > 0)
		{
			listLength += (propCount * 8);
			buffer.limit(listLength);
			if (channel.read(buffer) <= 0)
			{
				buffer.clear();
				return null;
			}
			for (int i = 0; i < propCount; i ++)
			{
				length += buffer.getInt(ListEntry.HEADER_LENGTH + (i * 8));
				length += buffer.getInt(ListEntry.PROP_VAL_OFFSET + (i * 8));
			}
		}
		// The last read fills the buffer up to the end of the record, after the header and
		// property length bytes.
		buffer.limit(listLength + length);
		if (channel.read(buffer) <= 0)
		{
			buffer.clear();
			return null;
		}
		buffer.flip();
		ReverseLookupEntry entry = new ListEntry(buffer);
		buffer.clear();
				
		channel.position(savePosition);
		
		return entry;
	}
    
    private String[] recapture(int depth, long depthStartPosition)
    throws IOException
    {
        List pathlist = new ArrayList();
        String slash = "/";
        StringBuffer path = new StringBuffer();
        for (int i = 0; i < depth; i ++)
        {
          path.append("*");
          pathlist.add(path.toString());
          path.append(slash);
        }
          // A depth start position of 0 means reading from the first entry in the file.
          channel.position(depthStartPosition == 0 ? first : depthStartPosition);
  
          ListEntry listEntry = null;
          // getNextEntry is called until it returns null; entries without a relative path add
          // nothing.
          while ((listEntry = (ListEntry)getNextEntry()) != null)
          {
              RelativeUriPath relativeUriPath = listEntry.getRelativePath();
              if (relativeUriPath != null)
              {
                  pathlist.add(relativeUriPath.toString());
              }
          }
          close();
        return (String[])pathlist.toArray(new String[0]);
    }
}
