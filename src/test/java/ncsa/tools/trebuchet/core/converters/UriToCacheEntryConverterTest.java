/*
 * Checks the argument validation of UriToCacheEntryConverter. Each case index in the switch makes
 * one bad call, and the exception message must equal the entry at the same index in messages. The
 * cases cover empty or null source and target arrays, mismatched array sizes, resource URIs that
 * would need scanning, sources or targets on different connections, null caches, and a list cache
 * whose header has no connection info. Two final calls show that null input adds nothing.
 */
package ncsa.tools.trebuchet.core.converters;

import static org.junit.Assert.*;

import java.net.URI;

import ncsa.tools.trebuchet.core.cache.CopyCache;
import ncsa.tools.trebuchet.core.cache.ListCache;
import ncsa.tools.trebuchet.core.data.CacheHeader;
import ncsa.tools.trebuchet.core.types.TrebuchetConfiguration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UriToCacheEntryConverterTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void checksArguments()
		throws Throwable
	{
		System.setProperty("trebuchet.dir", tmp.getRoot().getPath());
		UriToCacheEntryConverter converter = new UriToCacheEntryConverter();
		URI[] one = {URI.create("file:/s/a")};
		URI[] two = {one[0], URI.create("file:/s/b")};
		URI dir = URI.create("file:/t/");
		// A file URI with the host "host" counts as a different connection from the host-less
		// file:/ URIs.
		URI other = URI.create("file://host/b");
		URI resource = URI.create("resource://bundle/a");
		CacheHeader header = new CacheHeader();
		header.setConfiguration(new TrebuchetConfiguration());
		// The header has a configuration but no target URI or pattern, which the default case
		// reports as missing connection info.
		ListCache bare = new ListCache(header, "bare");
		bare.open();
		String[] messages = {"cannot create cache: no uris", "cannot create cache: no source uris",
			"cannot create cache: no target uri", "cannot create cache: no target uris",
			"array sizes do not match: files 2, to 1", resource + ": cannot convert resource uri to entry without scanning",
			resource + ": cannot convert resource uri to entry without scanning",
			"different src connections: " + other + ", file:/", "different src connections: " + other + ", file:/",
			"cache was null", "cache was null", bare.getCacheId() + " has no connection info"};
		// messages and the switch cases are paired by index, so both must change together; fail()
		// runs only if the call did not throw.
		for (int i = 0; i < messages.length; i++)
		{
			try
			{
				switch (i)
				{
					case 0: converter.createCache(new URI[0], "t"); break;
					case 1: converter.createCache(null, dir, "t"); break;
					case 2: converter.createCache(one, (URI)null, "t"); break;
					case 3: converter.createCache(one, (URI[])null, "t"); break;
					case 4: converter.createCache(two, new URI[] {dir}, "t"); break;
					case 5: converter.createCache(new URI[] {resource}, "t"); break;
					case 6: converter.createCache(new URI[] {one[0], resource}, dir, "t"); break;
					case 7: converter.createCache(new URI[] {one[0], other}, dir, "t"); break;
					case 8: converter.createCache(two, new URI[] {dir, other}, "t"); break;
					case 9: converter.addEntry(one[0], (ListCache)null, false); break;
					case 10: converter.addEntry(one[0], dir, (CopyCache)null, new int[1]); break;
					default: converter.addEntry(one[0], bare, false);
				}
				fail();
			}
			catch (Throwable t)
			{
				assertEquals(messages[i], t.getMessage());
			}
		}
		// null uris are skipped
		converter.addEntry(null, bare, false);
		converter.addEntries(null, bare, true);
		// The cache size stays 0.
		assertEquals(0, bare.getHeader().getCacheSize());
		bare.close();
	}
}
