/*
 * Drives ListToCopyConverter from small list caches to copy caches and reads the result back as
 * text. list writes a fixed three-entry list (a.txt, the directory d0, and d0/c.txt) rooted at a
 * chosen base, with an optional include pattern. converter builds a CopyCache targeting t from
 * that list and stores it in copy, which entries then reopens and renders as "type src > tgt"
 * relative to the temporary root. Each call to list uses a new id, so every scenario gets its own
 * cache files. The cases cover file and directory bases, include patterns, flattening, an existing
 * file target, and resuming an interrupted conversion.
 */
package ncsa.tools.trebuchet.core.converters;

import static org.junit.Assert.*;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import ncsa.tools.common.data.resource.ParsedTimestamp;
import ncsa.tools.common.data.resource.RelativeUriPath;
import ncsa.tools.common.data.resource.ResourceType;
import ncsa.tools.common.types.uri.UriPattern;
import ncsa.tools.trebuchet.core.cache.CopyCache;
import ncsa.tools.trebuchet.core.cache.ListCache;
import ncsa.tools.trebuchet.core.data.CacheHeader;
import ncsa.tools.trebuchet.core.data.CopyEntry;
import ncsa.tools.trebuchet.core.data.ListEntry;
import ncsa.tools.trebuchet.core.data.Status;
import ncsa.tools.trebuchet.core.types.TrebuchetConfiguration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ListToCopyConverterTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Copy cache from the latest converter call; entries reads it, so each call to entries checks
	 * the most recent conversion.
	 */
	private CopyCache copy;

	/** A list cache named id of a.txt, d0 and d0/c.txt under base. */
	private ListCache list(String base, String include, String id)
		throws Exception
	{
		System.setProperty("trebuchet.dir", tmp.getRoot().getPath());
		// The tree is made before toURI so that the base s gets a trailing slash, which File.toURI
		// adds only for an existing directory.
		new File(tmp.getRoot(), "s/d0").mkdirs();
		new File(tmp.getRoot(), "s/a.txt").createNewFile();
		UriPattern pattern = new UriPattern(new File(tmp.getRoot(), base).toURI());
		// A null include leaves the pattern with no includes.
		pattern.setIncludes(include == null ? null : new String[] {include});
		CacheHeader header = new CacheHeader();
		header.setTargetUri(pattern.getBase());
		header.setPattern(pattern);
		ListCache cache = new ListCache(header, id);
		cache.open();
		cache.resetToEnd();
		String[] paths = {"a.txt", "d0", "d0/c.txt"};
		for (int i = 0; i < paths.length; i++)
		{
			ListEntry entry = new ListEntry();
			// Only d0, at index 1, is a directory.
			entry.setType(new ResourceType(i == 1 ? 'd' : '-'));
			entry.setRelativePath(new RelativeUriPath(paths[i]));
			entry.setTimestamp(new ParsedTimestamp(1000L));
			cache.addEntry(entry);
		}
		cache.close();
		return cache;
	}

	private ListToCopyConverter converter(ListCache list, boolean tgtIsDir)
		throws Throwable
	{
		// t does not exist, so its URI has no trailing slash; whether it counts as a directory
		// comes from setTgtIsDir.
		copy = new CopyCache(list, new File(tmp.getRoot(), "t").toURI());
		ListToCopyConverter converter = new ListToCopyConverter();
		converter.setCopyCache(copy);
		converter.initialize(new TrebuchetConfiguration());
		converter.setTgtIsDir(tgtIsDir);
		return converter;
	}

	private String entries()
		throws Exception
	{
		List entries = new ArrayList();
		// Adding one drops the separator after the root, leaving paths such as s/a.txt.
		int root = tmp.getRoot().getPath().length() + 1;
		copy.open();
		CopyEntry e;
		while ((e = (CopyEntry)copy.getNextEntry()) != null)
			entries.add(e.getType() + " " + e.getNormalizedSrcPath().substring(root) + " > " + e.getNormalizedTgtPath().substring(root));
		copy.close();
		return entries.toString();
	}

	@Test
	public void fileAndDirectoryBases()
		throws Throwable
	{
		// With the file base a.txt, a directory target keeps the name (t/a.txt), while a
		// non-directory target becomes t itself.
		ListCache list = list("s/a.txt", null, "f1");
		converter(list, true).convert(list);
		assertEquals("[- s/a.txt > t/a.txt]", entries());
		list = list("s/a.txt", null, "f2");
		converter(list, false).convert(list);
		assertEquals("[- s/a.txt > t]", entries());

		// A directory base s copied into a directory target nests as t/s and gets an entry of its
		// own; into a non-directory target its contents map straight under t.
		list = list("s", null, "d1");
		converter(list, true).convert(list);
		assertEquals("[d s > t/s, - s/a.txt > t/s/a.txt, d s/d0 > t/s/d0, - s/d0/c.txt > t/s/d0/c.txt]", entries());
		list.open();
		// The converted list entries are marked PROCESSED.
		assertEquals(Status.PROCESSED, list.getNextEntry().getStatus());
		list.close();
		list = list("s", null, "d2");
		converter(list, false).convert(list);
		assertEquals("[d s > t, - s/a.txt > t/a.txt, d s/d0 > t/d0, - s/d0/c.txt > t/d0/c.txt]", entries());
		list = list("s", null, "d3");
		ListToCopyConverter converter = converter(list, true);
		// Flattening drops the d0 directory entry and puts c.txt directly under t/s.
		converter.setFlatten(true);
		converter.convert(list);
		assertEquals("[d s > t/s, - s/a.txt > t/s/a.txt, - s/d0/c.txt > t/s/c.txt]", entries());
		list = list("s", null, "d4");
		converter = converter(list, false);
		// A directory source copied onto an existing target that is not a directory is refused.
		converter.setTgtExists(true);
		try
		{
			converter.convert(list);
			fail();
		}
		catch (Throwable t)
		{
			assertTrue(t.getMessage(), t.getMessage().startsWith("trying to copy a directory to a file: "));
		}
	}

	@Test
	public void patternBase()
		throws Throwable
	{
		ListCache list = list("s", "**/*.txt", "p1");
		// With an include pattern the base s gets no entry of its own and paths map relative to
		// it, so a.txt goes to t/a.txt.
		converter(list, true).convert(list);
		assertEquals("[- s/a.txt > t/a.txt, d s/d0 > t/d0, - s/d0/c.txt > t/d0/c.txt]", entries());
		// to a target that is no directory: one file, no directories
		list = list("s", "**/*.txt", "p2");
		try
		{
			converter(list, false).convert(list);
			fail();
		}
		catch (Throwable t)
		{
			assertEquals("copy of pattern to a non-existent target; more than one source file: d0/c.txt to "
				+ new File(tmp.getRoot(), "t").toURI(), t.getMessage());
		}
		// The entry written before the error stays in the copy cache.
		assertEquals("[- s/a.txt > t]", entries());
		list = list("s", "**/*.txt", "p3");
		ListToCopyConverter converter = converter(list, false);
		// With duplicates allowed, both files map onto t.
		converter.setAllowPatternDuplicates(true);
		converter.convert(list);
		assertEquals("[- s/a.txt > t, - s/d0/c.txt > t]", entries());
	}

	@Test
	public void synchronizeCaches()
		throws Throwable
	{
		ListCache list = list("s", "**/*.txt", "s1");
		ListToCopyConverter converter = converter(list, true);
		converter.synchronizeCaches(null);
		// the first list entry was converted before an interruption; the rest follow
		list.open();
		// The base is processed before the first list entry is converted by hand.
		converter.processBase(list.getHeader().getPattern());
		converter.processCopyCacheEntry((ListEntry)list.getNextEntry(), list);
		list.close();
		// A new converter reopens the same copy cache file, as a restarted run would;
		// synchronizing against the list then yields each path once.
		converter = new ListToCopyConverter();
		copy = new CopyCache(copy.getCacheFile(), false);
		converter.setCopyCache(copy);
		converter.initialize(new TrebuchetConfiguration());
		converter.setTgtIsDir(true);
		converter.synchronizeCaches(list);
		assertEquals("[- s/a.txt > t/a.txt, d s/d0 > t/d0, - s/d0/c.txt > t/d0/c.txt]", entries());

		copy.open();
		copy.resetToEnd();
		// An extra blank entry makes the copy cache disagree with the list for case 2.
		copy.addEntry(new CopyEntry());
		copy.close();
		String[] messages = {"no copy cache set", "cannot synchronize caches: tags do not match",
			"caches cannot be synchronized: "};
		// Case 0 has no copy cache set; case 1 passes a list with another id, whose tags do not
		// match; case 2 passes the original list, which no longer matches the padded copy cache.
		for (int i = 0; i < 3; i++)
		{
			try
			{
				if (i == 0)
					new ListToCopyConverter().synchronizeCaches(list);
				else
					converter.synchronizeCaches(i == 1 ? list("s", "**/*.txt", "s2") : list);
				fail();
			}
			catch (IllegalStateException e)
			{
				assertTrue(e.getMessage(), e.getMessage().startsWith(messages[i]));
			}
		}
	}
}
