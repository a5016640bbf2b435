/*
 * Round-trips cache records through ByteBuffer: Status values, CacheHeader, CopyEntry and
 * ListEntry. write serializes into a 4096-byte buffer and checks that toBuffer leaves it at
 * position 0 with its limit equal to length(), so length() must count every written byte. Each
 * test compares the toString of the original with that of the read-back copy, which covers fields
 * not asserted one by one. A non-ASCII character in a string field exercises its encoding.
 */
package ncsa.tools.trebuchet.core.data;

import static org.junit.Assert.*;

import java.net.URI;
import java.nio.ByteBuffer;

import ncsa.tools.common.data.resource.ParsedTimestamp;
import ncsa.tools.common.data.resource.Permissions;
import ncsa.tools.common.data.resource.RelativeUriPath;
import ncsa.tools.common.data.resource.ResourceType;
import ncsa.tools.common.types.uri.UriPattern;
import ncsa.tools.trebuchet.core.types.TrebuchetConfiguration;

import org.junit.Test;

public class SerializationTest
{
	/** Writes the entry, checks that length() counts every byte, and reads it back. */
	private static ByteBuffer write(CacheEntry entry)
	{
		// Every entry written here must fit in 4096 bytes.
		ByteBuffer buffer = ByteBuffer.allocate(4096);
		entry.toBuffer(buffer);
		assertEquals(0, buffer.position());
		assertEquals(entry.length(), buffer.limit());
		return buffer;
	}

	@Test
	public void status()
	{
		// Statuses compare by value, so one built from a byte equals the matching constant.
		// PROCESSED counts as successful, while UNPROCESSED and VALID do not. TMP_COPY_STARTED
		// reports isTmpStatus, while COPY_STARTED does not.
		assertEquals(Status.COPY_COMPLETED, new Status((byte)0x0C));
		assertFalse(Status.UNPROCESSED.isSuccessful());
		assertFalse(Status.VALID.isSuccessful());
		assertTrue(Status.PROCESSED.isSuccessful());
		assertTrue(Status.TMP_COPY_STARTED.isTmpStatus());
		assertFalse(Status.COPY_STARTED.isTmpStatus());
		assertEquals("UNPROCESSED", new Status((byte)0x7F).toString());
	}

	@Test
	public void cacheHeaderRoundTrip()
		throws Exception
	{
		// A default header round-trips with a null target and a null configuration.
		CacheHeader read = new CacheHeader(write(new CacheHeader()));
		assertNull(read.getTargetUri());
		assertNull(read.getConfiguration());

		CacheHeader header = new CacheHeader();
		header.setStatus(Status.SCAN_COMPLETE);
		header.setEntryId(77L);
		header.setCacheSize(3);
		header.setCurrentDepth(2);
		// A position beyond the int range checks that the field keeps all of its long value.
		header.setDepthStartPosition(1234567890123L);
		header.setTargetUri(new URI("file:/t/\u00e9/"));
		header.setSourceBaseUri(new URI("file:/s/"));
		header.setTmpDir(new URI("file:/tmp/x/"));
		UriPattern pattern = new UriPattern(new URI("file:/s/"));
		pattern.setIncludes(new String[] {"**/*.txt"});
		header.setPattern(pattern);
		TrebuchetConfiguration config = new TrebuchetConfiguration();
		config.addIntProperty("copy-retry", 3);
		header.setConfiguration(config);

		// a new header is sized by length() for the no-argument toBuffer
		read = new CacheHeader(header.toBuffer());
		assertEquals(new Integer(3), read.getConfiguration().getActualValue("copy-retry"));
		// the configuration's own round trip is TrebuchetConfigurationTest's
		read.setConfiguration(config);
		// With the configuration restored, toString and length() match the original.
		assertEquals(header.toString(), read.toString());
		assertEquals(header.length(), read.length());
	}

	@Test
	public void copyEntryRoundTrip()
	{
		CopyEntry entry = new CopyEntry();
		entry.setStatus(Status.COPY_COMPLETED);
		entry.setEntryId(10L);
		entry.setPreviousId(5L);
		entry.setType(new ResourceType('d'));
		entry.setFirstUpdated(1L);
		entry.setLastUpdated(2L);
		entry.setAttempts(3);
		entry.setDuplicateTag(0);
		entry.setSourceSize(5L);
		entry.setTmpSize(6L);
		entry.setTargetSize(7L);
		entry.setModified(new Long(8L));
		entry.setNormalizedSrcPath("a/b\u00e9.txt");
		entry.setNormalizedTmpPath("tmp/b.txt");
		entry.setNormalizedTgtPath("c/b.txt");

		CopyEntry read = new CopyEntry(write(entry));
		assertEquals(entry.toString(), read.toString());
		// the duplicate tag renames the target on read only
		assertEquals("c/b_0.txt", read.getNormalizedTgtPath());
		// A tag of -1 leaves the name unchanged.
		read.setDuplicateTag(-1);
		assertEquals("c/b.txt", read.getNormalizedTgtPath());
		// an empty path reads back as null
		entry.setNormalizedSymlink("");
		assertNull(new CopyEntry(entry.toBuffer()).getNormalizedSymlink());
	}

	@Test
	public void listEntryRoundTrip()
	{
		ListEntry entry = new ListEntry();
		entry.setStatus(Status.PROCESSED);
		entry.setEntryId(10L);
		entry.setPreviousId(5L);
		entry.setType(new ResourceType('l'));
		entry.setMode(new Permissions("rwxr-x--x"));
		entry.setLinks(2);
		entry.setSize(99L);
		entry.setTimestamp(new ParsedTimestamp(123456789L));
		entry.getOwner().setUser("us\u00e9r");
		entry.getOwner().setGroup("grp");
		RelativeUriPath path = new RelativeUriPath("a/b/c");
		path.setResolvedPath("/real/c");
		// The resolved path and the symlink-parent flag are set so that the round trip covers
		// them.
		path.setSymlinkParent();
		entry.setRelativePath(path);
		entry.setPropertyNames(new String[] {"a", "bb"});
		entry.setPropertyValues(new String[] {"xy", "z"});
		// Depth counts separators, so a/b/c has depth 2.
		assertEquals(new Integer(2), entry.getDepth());

		ListEntry read = new ListEntry(write(entry));
		assertEquals(entry.toString(), read.toString());
		// an empty entry reads back with an owner and no properties
		ListEntry bare = new ListEntry();
		bare.setRelativePath(new RelativeUriPath());
		read = new ListEntry(write(bare));
		assertNull(read.getOwner().getUser());
		assertNull(read.getPropertyNames());
	}
}
