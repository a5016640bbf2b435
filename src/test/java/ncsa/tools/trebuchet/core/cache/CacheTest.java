/*
 * Checks the on-disk caches directly. It covers ListCache cursor movement and header bookkeeping,
 * how markOperationDone rolls entry statuses up into the header, recapture exclude patterns, how
 * IndexedListCache replaces a re-added path, and how CopyCache updates status and timestamps.
 * setUp points trebuchet.dir at the temporary root, so each cache created by type name lands
 * there. filled builds the shared four-entry list cache and records each entry id in ids, which
 * later assertions use to address entries directly.
 */
package ncsa.tools.trebuchet.core.cache;

import static org.junit.Assert.*;

import java.io.IOException;
import java.net.URI;
import java.util.Arrays;

import ncsa.tools.common.data.resource.ParsedTimestamp;
import ncsa.tools.common.data.resource.RelativeUriPath;
import ncsa.tools.common.types.uri.UriPattern;
import ncsa.tools.trebuchet.core.data.CacheHeader;
import ncsa.tools.trebuchet.core.data.CopyEntry;
import ncsa.tools.trebuchet.core.data.ListEntry;
import ncsa.tools.trebuchet.core.data.Status;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CacheTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Ids returned by addEntry in filled, in insertion order; the first id equals the header's
	 * length, so entries start right after the header.
	 */
	private long[] ids = new long[4];

	@Before
	public void setUp()
	{
		System.setProperty("trebuchet.dir", tmp.getRoot().getPath());
	}

	/** A header without any uri, pattern or configuration reads back as missing. */
	private static CacheHeader header()
	{
		CacheHeader header = new CacheHeader();
		header.setTargetUri(URI.create("file:/t/"));
		return header;
	}

	private static ListEntry entry(String path, long time, long size)
	{
		ListEntry e = new ListEntry();
		e.setRelativePath(new RelativeUriPath(path));
		e.setTimestamp(new ParsedTimestamp(time));
		e.setSize(size);
		e.setPropertyNames(new String[] {"a", "bb"});
		e.setPropertyValues(new String[] {"ccc", "dddd"});
		return e;
	}

	private static String path(Object e)
	{
		// A null entry passes through as null, so a test can assert that a walk ran off the end.
		return e == null ? null : ((ListEntry)e).getRelativePath().toString();
	}

	/** An open list cache holding a, a/b, a/b/c and a/b/d at ids. */
	private ListCache filled(String type)
		throws IOException
	{
		// Depths are 0 for a, 1 for a/b and 2 for both a/b/c and a/b/d.
		String[] paths = {"a", "a/b", "a/b/c", "a/b/d"};
		ListCache cache = new ListCache(header(), type);
		cache.open();
		cache.resetToEnd();
		for (int i = 0; i < paths.length; i++)
		{
			ids[i] = cache.addEntry(entry(paths[i], 1000L, 1L));
		}
		return cache;
	}

	@Test
	public void listCacheWalks()
		throws IOException
	{
		ListCache cache = filled("list");
		assertEquals(tmp.getRoot(), cache.getCacheFile().getParentFile());
		CacheHeader header = cache.getHeader();
		// After four adds the size is 4, the last entry id is ids[3], and the deepest level, 2,
		// began at ids[2], the first depth-2 entry a/b/c.
		assertEquals(4, header.getCacheSize());
		assertEquals(ids[3], header.getEntryId());
		assertEquals(2, header.getCurrentDepth());
		assertEquals(ids[2], header.getDepthStartPosition());
		assertEquals(header.length(), ids[0]);
		// An id past the last entry returns null rather than throwing.
		assertNull(cache.getEntry(ids[3] + 1));

		// Walking backwards from the last entry yields ids[3] down to ids[0], and then null.
		cache.resetToLastEntry();
		for (int i = 3; i >= 0; i--)
		{
			assertEquals(ids[i], cache.getPreviousEntry().getEntryId());
		}
		assertNull(cache.getPreviousEntry());
		// the cursor stays on the entry returned last
		assertEquals("a", path(cache.getNextEntry()));

		// n=3 yields the third entry a/b/c, n=0 yields the first entry a, and n=9, past the four
		// entries, yields null.
		cache.resetToNthEntry(3);
		assertEquals("a/b/c", path(cache.getNextEntry()));
		cache.resetToNthEntry(0);
		assertEquals("a", path(cache.getNextEntry()));
		cache.resetToNthEntry(9);
		assertNull(cache.getNextEntry());
	}

	@Test
	public void markOperationDone()
		throws IOException
	{
		// An empty cache has no unfinished entries, so marking it done sets DONE immediately.
		ListCache empty = new ListCache(header(), "empty");
		empty.open();
		empty.markOperationDone();
		assertEquals(Status.DONE, empty.getHeader().getStatus());

		ListCache cache = filled("list");
		for (int i = 0; i < 4; i++)
		{
			// Ids 0 to 2 become PROCESSED and the last becomes COPY_FAILED.
			cache.update(ids[i], i < 3 ? Status.PROCESSED : Status.COPY_FAILED);
		}
		// One failed entry keeps the header at VALID; once that entry is COPY_COMPLETED, the same
		// call sets DONE.
		cache.markOperationDone();
		assertEquals(Status.VALID, cache.getHeader().getStatus());
		cache.update(ids[3], Status.COPY_COMPLETED);
		cache.markOperationDone();
		assertEquals(Status.DONE, cache.getHeader().getStatus());
		// Updating an id past the end throws IOException.
		assertThrows(IOException.class, () -> cache.update(ids[3] + 1, Status.PROCESSED));
	}

	@Test
	public void recaptureExcludes()
		throws IOException
	{
		assertEquals(Arrays.asList(new String[] {"*", "*/*", "a/b/c", "a/b/d"}),
			Arrays.asList(filled("list").getRecaptureExcludes()));
		// A cache over a new, empty file has no excludes.
		assertEquals(0, new ListCache(tmp.newFile(), false).getRecaptureExcludes().length);
	}

	@Test
	public void indexedCacheRewritesReaddedPath()
		throws IOException
	{
		IndexedListCache cache = new IndexedListCache(header(), "list");
		cache.open();
		cache.resetToEnd();
		long a = cache.addEntry(entry("d/a", 1000L, 1L));
		long b = cache.addEntry(entry("d/b", 1000L, 1L));
		// older: ignored; equal time, other size: rewritten; newer: rewritten
		assertEquals(a, cache.addEntry(entry("d/a", 500L, 7L)));
		// An older timestamp (500 < 1000) leaves the stored size at 1 and returns the existing id
		// a.
		assertEquals(1L, ((ListEntry)cache.getEntry(a)).getSize());
		// The same time, 1000, with a different size (2) overwrites the entry at a in place.
		cache.addEntry(entry("d/a", 1000L, 2L));
		assertEquals(2L, ((ListEntry)cache.getEntry(a)).getSize());
		cache.addEntry(entry("d/a", 2000L, 3L));
		assertEquals(3L, ((ListEntry)cache.getEntry(a)).getSize());
		// A rewritten entry is marked UPDATED, and the cache still holds only 2 entries, so no
		// duplicate was appended.
		assertEquals(Status.UPDATED, cache.getEntry(a).getStatus());
		assertEquals("d/b", path(cache.getEntry(b)));
		assertEquals(2, cache.getHeader().getCacheSize());
	}

	private static CopyEntry copyEntry(String src, long firstUpdated)
	{
		CopyEntry e = new CopyEntry();
		e.setNormalizedSrcPath(src);
		e.setNormalizedTgtPath(src);
		// A firstUpdated of 0 is replaced by the current time on update; a nonzero value such as 5
		// is kept.
		e.setFirstUpdated(firstUpdated);
		return e;
	}

	@Test
	public void copyCacheUpdate()
		throws IOException
	{
		CopyCache cache = new CopyCache(header(), "copy");
		cache.open();
		cache.resetToEnd();
		long fresh = cache.addEntry(copyEntry("a", 0L));
		long old = cache.addEntry(copyEntry("b", 5L));
		long before = System.currentTimeMillis();

		// For the entry with firstUpdated 0, update sets first and last updated to the same
		// current time.
		cache.update(fresh, Status.COPY_COMPLETED);
		CopyEntry e = (CopyEntry)cache.getEntry(fresh);
		assertEquals(Status.COPY_COMPLETED, e.getStatus());
		assertTrue(e.getFirstUpdated() >= before);
		assertEquals(e.getFirstUpdated(), e.getLastUpdated());

		// A null status leaves UNPROCESSED stored, keeps firstUpdated at 5 and refreshes only
		// lastUpdated.
		cache.update(old, null);
		CopyEntry stored = (CopyEntry)cache.getEntry(old);
		assertEquals(Status.UNPROCESSED, stored.getStatus());
		assertEquals(5L, stored.getFirstUpdated());
		assertTrue(stored.getLastUpdated() >= before);

		// A null entry is accepted without an exception. An entry whose source path changed from b
		// to bb is rejected with IOException, and the stored path stays b.
		cache.update((CopyEntry)null);
		stored.setNormalizedSrcPath("bb");
		assertThrows(IOException.class, () -> cache.update(stored));
		assertEquals("b", ((CopyEntry)cache.getEntry(old)).getNormalizedSrcPath());
		// An id past the last entry is rejected in the same way.
		assertThrows(IOException.class, () -> cache.update(old + 1, null));
	}

	/** Source base: the pattern's base, else the list's target, else its source base. */
	@Test
	public void copyCacheFromListCache()
		throws Throwable
	{
		URI target = new URI("file:/target/");
		URI[] expected = {new URI("file:/p/"), new URI("file:/t/"), new URI("file:/s/")};
		// i=0 sets a pattern, so its base p wins; i=1 has no pattern, so the target t is used; i=2
		// has neither, so the source base s is used.
		for (int i = 0; i < expected.length; i++)
		{
			CacheHeader header = new CacheHeader();
			header.setPattern(i == 0 ? new UriPattern(expected[0]) : null);
			header.setTargetUri(i < 2 ? expected[1] : null);
			header.setSourceBaseUri(expected[2]);
			ListCache list = new ListCache(header, "x" + i);
			// The copy cache takes its file name from the list's, with ListCache replaced by
			// CopyCache, and its target is the URI given here; open reads the derived header back.
			CopyCache copy = new CopyCache(list, target);
			assertEquals(list.getCacheFile().getName().replaceFirst("ListCache", "CopyCache"),
				copy.getCacheFile().getName());
			copy.open();
			CacheHeader copyHeader = copy.getHeader();
			assertEquals(expected[i], copyHeader.getSourceBaseUri());
			assertEquals(target, copyHeader.getTargetUri());
		}
	}
}
