/*
 * Runs TrebuchetCacheReader.main on a real list cache and a real copy cache and checks the lines
 * it prints. read swaps System.out for a buffer, and tearDown restores the saved stream after each
 * test. printsCaches lists a two-file directory through Trebuchet.list, then compares the short
 * output, the -v output and the -f file output. failsWithoutCache checks that main throws when its
 * arguments name no cache with -l or -c.
 */
package ncsa.tools.trebuchet.core;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URI;
import java.nio.file.Files;

import ncsa.tools.trebuchet.core.converters.UriToCacheEntryConverter;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TrebuchetCacheReaderTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Saved so tearDown can put the real stdout back after read has redirected it.
	 */
	private final PrintStream stdout = System.out;
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	@After
	public void tearDown()
	{
		System.setOut(stdout);
	}

	/** The lines main printed. */
	private String[] read(String[] args)
		throws Throwable
	{
		// Resetting drops output from an earlier call in the same test, and autoflush pushes each
		// printed line into the buffer before it is split.
		out.reset();
		System.setOut(new PrintStream(out, true));
		TrebuchetCacheReader.main(args);
		return out.toString().split("\n");
	}

	@Test
	public void printsCaches()
		throws Throwable
	{
		// Caches are written under trebuchet.dir, so the test points it at its own temporary
		// folder.
		System.setProperty("trebuchet.dir", tmp.newFolder("cache").getPath());
		File dir = tmp.newFolder("dir");
		URI[] files = {new File(dir, "a").toURI(), new File(dir, "b").toURI()};
		new File(files[0]).createNewFile();
		new File(files[1]).createNewFile();
		String list = Trebuchet.list(dir.toURI()).getCacheFile().getPath();
		String[] lines = read(new String[] {"-l", list});
		// The four lines are a header naming the cache file, a status line ending in the counts 2
		// 0 0, and one line for each entry, with b last.
		assertEquals(4, lines.length);
		assertTrue(lines[0], lines[0].startsWith("(ListCache@") && lines[0].endsWith("(" + list + ")"));
		assertTrue(lines[1], lines[1].startsWith("SCAN_COMPLETE ") && lines[1].endsWith(" 2 0 0"));
		assertTrue(lines[3], lines[3].startsWith("-") && lines[3].endsWith(" b"));
		String[] full = read(new String[] {"-l", list, "-v"});
		assertTrue(full[1], full[1].startsWith("(status, SCAN_COMPLETE)") && full[1].indexOf("(target, " + dir.toURI()) > 0);
		assertTrue(full[3], full[3].endsWith("(b)"));
		// -f writes the same to the file instead
		File file = new File(tmp.getRoot(), "out.txt");
		// With -f nothing reaches stdout, and splitting the empty output gives a single empty
		// string.
		assertEquals("", read(new String[] {"-v", "-f", file.getPath(), "-l", list})[0]);
		String[] written = new String(Files.readAllBytes(file.toPath())).split("\n");
		assertTrue(written[0].endsWith("(" + list + ")"));
		// The file holds the same three -v lines that stdout showed; they are joined here so one
		// assertion compares them.
		assertEquals(full[1] + full[2] + full[3], written[1] + written[2] + written[3]);
		assertEquals(4, written.length);

		// Builds a copy cache for both files into a new "to" folder, and its entries are still
		// UNPROCESSED when the cache is read.
		String copy = new UriToCacheEntryConverter().createCache(files, tmp.newFolder("to").toURI(), "r").getCacheFile().getPath();
		lines = read(new String[] {"-c", copy});
		assertEquals(4, lines.length);
		assertTrue(lines[0], lines[0].startsWith("(CopyCache@"));
		assertTrue(lines[3], lines[3].startsWith("UNPROCESSED ") && lines[3].endsWith("dir/b 0) (" + tmp.getRoot() + "/to/b 0)"));
		lines = read(new String[] {"-c", copy, "-v"});
		assertTrue(lines[2], lines[2].endsWith("(normalizedTgtPath, " + tmp.getRoot() + "/to/a)"));
	}

	@Test
	public void failsWithoutCache()
		throws Throwable
	{
		// Neither an empty argument list nor -v with -f names a cache, so each call must throw.
		String[][] args = {{}, {"-v", "-f", new File(tmp.getRoot(), "x").getPath()}};
		for (int i = 0; i < args.length; i++)
		{
			try
			{
				read(args[i]);
				fail();
			}
			catch (IllegalStateException e)
			{
				assertEquals("no cache was set", e.getMessage());
			}
		}
	}
}
