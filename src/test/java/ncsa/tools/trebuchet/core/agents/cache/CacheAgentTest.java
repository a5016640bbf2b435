/*
 * Exercises the two agents that feed cache entries to processing. StaticInputAgent reads a
 * prepared list or copy cache in order. ScannedInputAgent, driven through a BlockingMonitor,
 * continues a list cache whose scan was left unfinished. setUp points the trebuchet.dir system
 * property at a temporary folder, so every cache file is created there, and builds a small source
 * tree (a.txt, b.txt, sub/c.txt) for the scanning test to list. listCache writes entries straight
 * into a ListCache, so a test can stage a partial or completed scan before any agent opens it.
 */
package ncsa.tools.trebuchet.core.agents.cache;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ncsa.tools.common.data.resource.RelativeUriPath;
import ncsa.tools.common.data.resource.ResourceType;
import ncsa.tools.common.exceptions.InitializationException;
import ncsa.tools.common.types.uri.UriPattern;
import ncsa.tools.trebuchet.core.cache.ListCache;
import ncsa.tools.trebuchet.core.converters.UriToCacheEntryConverter;
import ncsa.tools.trebuchet.core.data.CacheHeader;
import ncsa.tools.trebuchet.core.data.CopyEntry;
import ncsa.tools.trebuchet.core.data.ListEntry;
import ncsa.tools.trebuchet.core.data.ReverseLookupEntry;
import ncsa.tools.trebuchet.core.exceptions.EndOfCacheException;
import ncsa.tools.trebuchet.core.monitors.BlockingMonitor;
import ncsa.tools.trebuchet.core.operations.LsTouch;
import ncsa.tools.trebuchet.core.types.TrebuchetConfiguration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CacheAgentTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private TrebuchetConfiguration conf = LsTouch.getDefaultConfiguration();

	private File src;

	@Before
	public void setUp()
		throws IOException
	{
		// The property is set before any cache is built, since the caches below are placed under
		// it; the rule supplies a fresh folder for each test.
		System.setProperty("trebuchet.dir", tmp.newFolder("caches").getPath());
		src = tmp.newFolder("src");
		new File(src, "a.txt").createNewFile();
		new File(src, "b.txt").createNewFile();
		new File(src, "sub").mkdir();
		new File(src, "sub/c.txt").createNewFile();
	}

	/** A list cache of src, as a scan cut short at depth 0 leaves it. */
	private ListCache listCache(boolean complete, String... paths)
		throws IOException
	{
		CacheHeader header = new CacheHeader();
		header.setTargetUri(src.toURI());
		header.setPattern(new UriPattern(src.toURI()));
		header.setConfiguration(conf);
		ListCache cache = new ListCache(header, "s");
		// Entries are appended after resetToEnd; the cache is closed before it is returned so that
		// an agent can reopen the file by its path.
		cache.open();
		cache.resetToEnd();
		for (int i = 0; i < paths.length; i++)
		{
			ListEntry e = new ListEntry();
			e.setRelativePath(new RelativeUriPath(paths[i]));
			// Only "sub" gets the directory type 'd', which matches the tree built in setUp.
			e.setType(new ResourceType(paths[i].equals("sub") ? 'd' : '-'));
			cache.addEntry(e);
		}
		// Without markScanCompleted the header leaves the scan unfinished, which ScannedInputAgent
		// continues instead of just replaying.
		if (complete)
		{
			cache.markScanCompleted();
		}
		cache.close();
		return cache;
	}

	@Test
	public void staticInput()
		throws Throwable
	{
		StaticInputAgent agent = new StaticInputAgent();
		// The static agent returns entries in insertion order and throws EndOfCacheException once
		// it is past the last one.
		agent.setListCacheFile(listCache(false, "a.txt", "sub").getCacheFile().getPath());
		agent.initialize(conf);
		agent.open();
		assertEquals("a.txt", ((ListEntry)agent.next()).getRelativePath().toString());
		assertEquals("sub", ((ListEntry)agent.next()).getRelativePath().toString());
		assertThrows(EndOfCacheException.class, agent::next);

		// A copy cache of one file, built by the converter with the temporary root as target,
		// yields CopyEntry objects rather than ListEntry objects.
		File copy = new UriToCacheEntryConverter(conf).createCache(
			new URI[] {new File(src, "a.txt").toURI()}, tmp.getRoot().toURI(), "c").getCacheFile();
		agent = new StaticInputAgent();
		agent.setCopyCacheFile(copy.getPath());
		agent.initialize(conf);
		agent.open();
		assertTrue(agent.next() instanceof CopyEntry);
		agent.close();

		// a done cache is refused unless successful entries are taken again
		ListCache done = listCache(false);
		done.open();
		// On an empty cache, markOperationDone sets the status to done at once, which initialize
		// then refuses with the message checked below.
		done.markOperationDone();
		done.close();
		StaticInputAgent refusing = new StaticInputAgent();
		refusing.setCache(done);
		assertTrue(assertThrows(InitializationException.class, () -> refusing.initialize(conf)).getMessage()
			.endsWith("operation already completed"));
		// With success status ignored, initialize accepts the done cache, and cleanup afterwards
		// deletes its file.
		refusing.setIgnoreSuccessStatus(true);
		refusing.initialize(conf);
		refusing.cleanup();
		assertFalse(done.getCacheFile().exists());
	}

	/**
	 * Runs a ScannedInputAgent over the cache and collects relative paths in the order the monitor
	 * hands them out. The agent is initialized before it is attached to the monitor, and scanning
	 * starts only after open. A processing error recorded by the agent fails the test.
	 */
	private List<String> scan(ListCache cache)
		throws Throwable
	{
		BlockingMonitor monitor = new BlockingMonitor();
		ScannedInputAgent agent = new ScannedInputAgent(monitor);
		agent.setListCacheFile(cache.getCacheFile().getPath());
		agent.initialize(conf);
		monitor.setAgent(agent);
		agent.open();
		agent.startScanning();
		List<String> paths = new ArrayList<String>();
		// done is the loop's update step, so every entry is acknowledged before the next one is
		// requested, and the loop ends when the monitor returns null.
		for (ReverseLookupEntry e; (e = monitor.next()) != null; monitor.done(e.getEntryId()))
		{
			paths.add(((ListEntry)e).getRelativePath().toString());
		}
		agent.close();
		assertNull(agent.getProcessingError());
		return paths;
	}

	@Test
	public void scannedInput()
		throws Throwable
	{
		// a complete scan is not listed again
		assertEquals(Arrays.asList("a.txt", "sub"), scan(listCache(true, "a.txt", "sub")));
		// a scan cut short goes on without adding captured paths twice
		assertEquals(Arrays.asList("a.txt", "sub", "b.txt", "sub/c.txt"), scan(listCache(false, "a.txt", "sub")));
	}
}
