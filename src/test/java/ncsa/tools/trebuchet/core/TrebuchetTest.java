/*
 * Exercises the static Trebuchet calls (list, touch, mkdir, delete, copy, move, maybeTransfer and
 * supports) on a small tree in a temporary folder. Results are checked by walking the file system
 * with tree and by reading list caches with entries. setUp writes src with a hidden file, two
 * top-level files, nested d0/d00 and an empty d1. It also points trebuchet.dir at a cache folder
 * and attaches an appender to the LoggingOperationListener logger, so that logged can count log
 * lines. assertNoCache checks that a job left no cache file behind, and leftStatuses reads and
 * deletes the single cache that a failed job leaves.
 */
package ncsa.tools.trebuchet.core;

import static ncsa.tools.trebuchet.core.Trebuchet.*;
import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ncsa.tools.common.types.uri.UriPattern;
import ncsa.tools.common.util.XmlUtils;
import ncsa.tools.trebuchet.core.cache.ListCache;
import ncsa.tools.trebuchet.core.data.ListEntry;
import ncsa.tools.trebuchet.core.data.ReverseLookupEntry;
import ncsa.tools.trebuchet.core.operations.Copy;
import ncsa.tools.trebuchet.core.operations.Ls;
import ncsa.tools.trebuchet.core.operations.LsCopy;
import ncsa.tools.trebuchet.core.operations.LsDelete;
import ncsa.tools.trebuchet.core.operations.LsTouch;
import ncsa.tools.trebuchet.core.operations.Touch;
import ncsa.tools.trebuchet.core.types.TrebuchetConfiguration;
import ncsa.tools.trebuchet.listeners.LoggingOperationListener;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TrebuchetTest
{
	/**
	 * Sorted tree of src as setUp builds it; copying src as a whole must reproduce exactly this
	 * tree.
	 */
	private static final String SRC = "[.h, a.txt, b.dat, d0, d0/c.txt, d0/d00, d0/d00/e.txt, d1]";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File root;
	private File cacheDir;
	/**
	 * Collects log output one message per line for logged to count, and tearDown detaches the
	 * appender again.
	 */
	private final StringWriter log = new StringWriter();
	private final WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), log);

	@Before
	public void setUp()
		throws IOException
	{
		cacheDir = tmp.newFolder("cache");
		System.setProperty("trebuchet.dir", cacheDir.getPath());
		root = tmp.getRoot();
		write("src/a.txt", "a");
		write("src/b.dat", "bb");
		write("src/.h", "h");
		write("src/d0/c.txt", "ccc");
		write("src/d0/d00/e.txt", "eeee");
		file("src/d1").mkdir();
		Logger.getLogger(LoggingOperationListener.class).addAppender(appender);
	}

	@After
	public void tearDown()
	{
		Logger.getLogger(LoggingOperationListener.class).removeAppender(appender);
	}

	private File file(String path)
	{
		return new File(root, path);
	}

	private URI uri(String path)
	{
		return file(path).toURI();
	}

	private void write(String path, String text)
		throws IOException
	{
		file(path).getParentFile().mkdirs();
		Files.write(file(path).toPath(), text.getBytes());
	}

	private String read(String path)
		throws IOException
	{
		return new String(Files.readAllBytes(file(path).toPath()));
	}

	private String tree(String dir)
	{
		List paths = new ArrayList();
		collect(file(dir), "", paths);
		// Sorting makes the result independent of the order in which File.list returns names.
		Collections.sort(paths);
		return paths.toString();
	}

	/**
	 * Walks the tree depth first and adds each name prefixed with its parent's path, so e.txt
	 * becomes d0/d00/e.txt for tree("src").
	 */
	private static void collect(File dir, String prefix, List paths)
	{
		String[] names = dir.list();
		for (int i = 0; i < names.length; i++)
		{
			paths.add(prefix + names[i]);
			if (new File(dir, names[i]).isDirectory())
				collect(new File(dir, names[i]), prefix + names[i] + "/", paths);
		}
	}

	private static String entries(ListCache cache, boolean statuses)
		throws IOException
	{
		List entries = new ArrayList();
		cache.open();
		ReverseLookupEntry entry;
		while ((entry = cache.getNextEntry()) != null)
			entries.add(statuses ? (Object)entry.getStatus() : ((ListEntry)entry).getRelativePath());
		cache.close();
		return entries.toString();
	}

	private String leftStatuses()
		throws IOException
	{
		File[] left = cacheDir.listFiles();
		// A failed job leaves exactly one cache, which is read for its statuses and then deleted
		// so the next round again starts with none.
		assertEquals(1, left.length);
		String statuses = entries(new ListCache(left[0], true), true);
		left[0].delete();
		return statuses;
	}

	private void assertNoCache()
	{
		assertEquals(0, cacheDir.list().length);
	}

	private int logged(String first, String second)
	{
		// Counts the lines that contain both strings; an empty second string matches every line,
		// so logged("ADDED: ", "") counts every ADDED line.
		String[] lines = log.toString().split("\n");
		int count = 0;
		for (int i = 0; i < lines.length; i++)
			count += lines[i].indexOf(first) >= 0 && lines[i].indexOf(second) >= 0 ? 1 : 0;
		return count;
	}

	private UriPattern pattern(String include, String exclude)
	{
		UriPattern pattern = new UriPattern(uri("src"));
		pattern.setIncludes(new String[] {include});
		pattern.setExcludes(exclude == null ? null : new String[] {exclude});
		return pattern;
	}

	private static TrebuchetConfiguration with(TrebuchetConfiguration config, String name, boolean value)
	{
		config.addBooleanProperty(name, value);
		return config;
	}

	private static TrebuchetConfiguration withTime(TrebuchetConfiguration config, long time)
		throws Exception
	{
		// Sets touch-timestamp as a Long property by deserializing a one-property XML bean into
		// config; a time of 2000000000 then becomes the touched file's lastModified.
		XmlUtils.deserializeUserFacingBean("<c><property name='touch-timestamp' type='Long'>" + time
			+ "</property></c>", config);
		return config;
	}

	@Test
	public void listJob()
		throws Throwable
	{
		// A non-recursive list gives only the top level, with hidden .h included by default, and
		// the recursive list appends the deeper entries after it.
		assertEquals("[.h, a.txt, b.dat, d0, d1]", entries(list(uri("src")), false));
		assertEquals("[.h, a.txt, b.dat, d0, d1, d0/c.txt, d0/d00, d0/d00/e.txt]",
			entries(listRecursive(uri("src")), false));
		UriPattern txt = pattern("**/*.txt", "d0/d00/**");
		// Directories pass the include glob anyway, so d0 and d1 appear while b.dat and .h do not;
		// d0/d00 falls under the exclude and is dropped together with its contents.
		assertEquals("[a.txt, d0, d1]", entries(list(txt), false));
		assertEquals("[a.txt, d0, d1, d0/c.txt]", entries(listRecursive(txt), false));
		// constraints bound the sizes of files only
		UriPattern sized = new UriPattern(uri("src"));
		sized.setGreaterThan(Long.valueOf(1L));
		sized.setLessThan(Long.valueOf(4L));
		// The bounds are strict. With a.txt and .h at 1 byte, b.dat at 2, c.txt at 3 and e.txt at
		// 4, only b.dat and c.txt pass, while every directory stays.
		assertEquals("[b.dat, d0, d1, d0/c.txt, d0/d00]", entries(listRecursive(sized), false));
		// so do owners, read from the UNIX listing
		UriPattern owned = new UriPattern(uri("src"));
		owned.setUser(System.getProperty("user.name"));
		assertEquals("[.h, a.txt, b.dat, d0, d1, d0/c.txt, d0/d00, d0/d00/e.txt]", entries(listRecursive(owned), false));
		owned.setUser("nobody-here");
		// An owner who matches nothing leaves only the directories, the same set the size filter
		// kept.
		assertEquals("[d0, d1, d0/d00]", entries(listRecursive(owned), false));

		TrebuchetConfiguration config = with(Ls.getDefaultConfiguration(), "list-include-self", true);
		// list-include-self adds the base itself, as ".", in front of the other entries.
		assertEquals("[., .h, a.txt, b.dat, d0, d1]", entries(list(uri("src"), config, false), false));
		config = with(Ls.getDefaultConfiguration(), "list-exclude-hidden", true);
		assertEquals("[a.txt, b.dat, d0, d1]", entries(list(uri("src"), config, false), false));
	}

	@Test
	public void touchJob()
		throws Throwable
	{
		file("src/a.txt").setLastModified(1000000000L);
		// One existing file and one whose parents new/x are missing; the default touch makes the
		// parents and the file.
		touch(new URI[] {uri("src/a.txt"), uri("new/x/n")});
		assertTrue(file("new/x/n").isFile());
		assertTrue(file("src/a.txt").lastModified() > 1000000000L);
		// With touch-timestamp set, the file's time becomes exactly the given value instead of the
		// current time.
		touch(uri("src/b.dat"), withTime(Touch.getDefaultConfiguration(), 2000000000L), false);
		assertEquals(2000000000L, file("src/b.dat").lastModified());
		// the pattern form touches the existing matches only
		touch(pattern("**/*.txt", "d0/d00/**"), withTime(LsTouch.getDefaultConfiguration(), 3000000000L), false);
		assertEquals(3000000000L, file("src/d0/c.txt").lastModified());
		assertEquals(2000000000L, file("src/b.dat").lastModified());
		assertNoCache();

		// without touch-make-parent a missing parent fails; touch-create picks the statuses
		TrebuchetConfiguration config = with(Touch.getDefaultConfiguration(), "touch-make-parent", false);
		for (int i = 0; i < 2; i++)
		{
			try
			{
				// a.txt succeeds and none/n fails, and the failure reaches the caller wrapped,
				// with an IOException as its cause.
				touch(new URI[] {uri("src/a.txt"), uri("none/n")}, with(config, "touch-create", i == 1), false);
				fail();
			}
			catch (Throwable t)
			{
				assertTrue(t.getCause() instanceof IOException);
			}
			// Round 0 reports update statuses; round 1, with touch-create, reports create
			// statuses, including the one for the failed entry.
			assertEquals(i == 0 ? "[UPDATED, UPDATE_FAILED]" : "[CREATED, CREATE_FAILED]", leftStatuses());
		}
		assertFalse(file("none").exists());
	}

	@Test
	public void mkdirJob()
		throws Throwable
	{
		mkdirs(uri("m/x/y"));
		mkdir(new URI[] {uri("m/a"), uri("m/b")});
		mkdirs(new URI[] {uri("m/c/d"), uri("m/e")});
		// m/x already exists from the first mkdirs call, and an existing directory does not make
		// mkdir fail.
		mkdir(uri("m/x"));
		assertEquals("[a, b, c, c/d, e, x, x/y]", tree("m"));
		assertNoCache();
	}

	@Test
	public void deleteJob()
		throws Throwable
	{
		// Only a.txt and d0/c.txt are deleted, because e.txt is covered by the exclude and no
		// directory is removed.
		delete(pattern("**/*.txt", "d0/d00/**"));
		assertEquals("[.h, b.dat, d0, d0/d00, d0/d00/e.txt, d1]", tree("src"));
		// A plain delete of a URI list also removes the empty directory d1.
		delete(new URI[] {uri("src/b.dat"), uri("src/d1")});
		assertEquals("[.h, d0, d0/d00, d0/d00/e.txt]", tree("src"));
		// deleteDir empties d0 but keeps d0 itself; in the next call list-include-self puts d0
		// into its own listing, so d0 goes too.
		deleteDir(uri("src/d0"));
		assertEquals("[.h, d0]", tree("src"));
		deleteDir(uri("src/d0"), with(LsDelete.getDefaultConfiguration(), "list-include-self", true), false);
		assertEquals("[.h]", tree("src"));
		// matching directories go after the files, bottom-up
		write("src/d2/d3/f", "f");
		delete(pattern("**", null));
		// src ends up empty, including the nested d2/d3 written just before and the remaining .h.
		assertEquals("[]", tree("src"));
		assertNoCache();
	}

	@Test
	public void copyJob()
		throws Throwable
	{
		// Copying to a missing path creates the file under that new name and makes the parent
		// out/x.
		copy(uri("src/a.txt"), uri("out/x/a"));
		// Into an existing directory each source keeps its own name, so c.txt lands directly in
		// out.
		copy(new URI[] {uri("src/a.txt"), uri("src/d0/c.txt")}, uri("out"));
		// Paired arrays send each source to its own target.
		copy(new URI[] {uri("src/b.dat"), uri("src/d0/c.txt")}, new URI[] {uri("out/p/b"), uri("out/q/c")});
		assertEquals("[a.txt, c.txt, p, p/b, q, q/c, x, x/a]", tree("out"));
		// The first time dir is missing, so the contents of src become dir; the second time dir
		// exists, so src is nested inside it as dir/src.
		copyDir(uri("src"), uri("dir"));
		assertEquals(SRC, tree("dir"));
		copyDir(uri("src"), uri("dir"));
		assertEquals(SRC, tree("dir/src"));
		// names are stored by their bytes
		write("\u00e9/d/\u00e9.txt", "c");
		// The directory and file names with non-ASCII characters come through the copy unchanged.
		copyDir(uri("\u00e9"), uri("\u00e7"));
		assertEquals("[d, d/\u00e9.txt]", tree("\u00e7"));
		assertNoCache();
	}

	@Test
	public void copyOptions()
		throws Throwable
	{
		file("flat").mkdir();
		// copy-flatten drops the source directories and puts all three .txt files straight into
		// flat.
		copy(pattern("**/*.txt", null), uri("flat"), with(LsCopy.getDefaultConfiguration(), "copy-flatten", true), false);
		assertEquals("[a.txt, c.txt, e.txt]", tree("flat"));
		// copy-skip-empty-dirs leaves out d1, the only empty directory; d0/d00 stays because it
		// holds e.txt.
		copyDir(uri("src"), uri("skip"), with(LsCopy.getDefaultConfiguration(), "copy-skip-empty-dirs", true), false);
		assertEquals("[.h, a.txt, b.dat, d0, d0/c.txt, d0/d00, d0/d00/e.txt]", tree("skip"));

		write("out/a.txt", "old");
		TrebuchetConfiguration config = with(Copy.getDefaultConfiguration(), "copy-overwrite", false);
		copy(uri("src/a.txt"), uri("out/a.txt"), config, false);
		// With copy-overwrite off, the existing target keeps its old content.
		assertEquals("old", read("out/a.txt"));
		copy(uri("src/a.txt"), uri("out/a.txt"), with(config, "copy-sequential-duplicates", true), false);
		// With copy-sequential-duplicates the copy goes to a new name that has _0 before the
		// extension.
		assertEquals("a", read("out/a_0.txt"));

		write("out/b.dat", "new");
		// The target is made newer than the source, so copy-only-more-recent leaves the target's
		// new content in place.
		file("out/b.dat").setLastModified(System.currentTimeMillis() + 100000L);
		config = with(Copy.getDefaultConfiguration(), "copy-only-more-recent", true);
		copy(new URI[] {uri("src/b.dat"), uri("src/.h")}, uri("out"), with(config, "copy-validate-sizes", true), false);
		assertEquals("new", read("out/b.dat"));

		config = with(Copy.getDefaultConfiguration(), "copy-make-parent", false);
		copy(new URI[] {uri("src/a.txt")}, new URI[] {uri("np/a")}, config, false);
		// Without copy-make-parent the missing np is never made.
		assertFalse(file("np").exists());
		// a failed copy is tried copy-retry more times
		config = Copy.getDefaultConfiguration();
		config.addIntProperty("copy-retry", 2);
		// src/none does not exist, so one try plus two retries give three COPY_STARTED lines,
		// while a.txt is still copied once.
		copy(new URI[] {uri("src/none"), uri("src/a.txt")}, uri("out"), config, true);
		assertEquals(3, logged("COPY_STARTED", "src/none"));
		assertEquals(1, logged("UPDATED: COPY_COMPLETED", "src/a.txt"));
		assertNoCache();
	}

	@Test
	public void moveJob()
		throws Throwable
	{
		move(uri("src/a.txt"), uri("mv/x/a"));
		move(new URI[] {uri("src/b.dat")}, uri("mv"));
		// mv/b.dat is the file that the previous call moved, so moves can chain; the content bb
		// shows that it is b.dat.
		move(new URI[] {uri("src/.h"), uri("mv/b.dat")}, new URI[] {uri("mv/h"), uri("mv/y/b")});
		assertEquals("[h, x, x/a, y, y/b]", tree("mv"));
		assertEquals("bb", read("mv/y/b"));
		file("pat").mkdir();
		move(pattern("**/*.txt", null), uri("pat"));
		// Matched files move along with their relative directories; the directories, d1 included,
		// are created in pat but also stay in src.
		assertEquals("[d0, d0/c.txt, d0/d00, d0/d00/e.txt, d1]", tree("pat"));
		assertEquals("[d0, d0/d00, d1]", tree("src"));
		moveDir(uri("src"), uri("dir"));
		// moveDir removes src itself once its contents are in dir.
		assertFalse(file("src").exists());
		assertEquals("[d0, d0/d00, d1]", tree("dir"));
		assertNoCache();
	}

	@Test
	public void maybeTransferJob()
		throws Throwable
	{
		File folder = tmp.newFolder("bin");
		// A file URI is copied into the folder under its own name, and with true the copy is made
		// executable.
		File copied = maybeTransfer(uri("src/a.txt").toString(), folder, true);
		assertEquals(new File(folder, "a.txt"), copied);
		assertEquals("a", read("bin/a.txt"));
		assertTrue(copied.canExecute());
		// A plain path comes back as the same file, without a copy, and it stays non-executable.
		File plain = maybeTransfer(file("src/b.dat").getPath(), folder, true);
		assertEquals(file("src/b.dat"), plain);
		assertFalse(plain.canExecute());
	}

	@Test
	public void supportsJob()
		throws Throwable
	{
		URI resource = URI.create("resource://bundle/x");
		// File URIs allow scanned-copy but not move, and resource URIs allow copy but not delete;
		// the executed override holds only for the file delete among these checks.
		assertTrue(supports(uri("x"), "scanned-copy") && supports(resource, "copy"));
		assertFalse(supports(uri("x"), "move") || supports(resource, "delete"));
		assertTrue(supportsExecutedOverride(uri("x"), "delete"));
		assertFalse(supportsExecutedOverride(uri("x"), "scanned-delete") || supportsExecutedOverride(resource, "delete"));
	}

	@Test
	public void logging()
		throws Throwable
	{
		ListCache cache = list(uri("src"), Ls.getDefaultConfiguration(), true);
		assertEquals(1, logged("operationStarted: ", cache.getCacheFile().getPath()));
		// src holds five top-level entries, which gives five ADDED lines and "total entries 5" in
		// the finish line.
		assertEquals(5, logged("ADDED: ", ""));
		assertEquals(1, logged("operationFinished: ", "total entries 5"));
	}

	@Test
	public void errors()
		throws Throwable
	{
		// The same text is expected from both maybeTransfer failures, the one given a path and the
		// one given a URI.
		String missing = "The file " + file("src/none") + " does not exist.";
		String[] messages = {"problem creating list client", "no base uri set on pattern", "could not make " + file("m/x"),
			"faulty uri array", "could not delete " + file("src/d0"), "could not list " + file("none"), "dir was null",
			"array sizes do not match: files 1, to 2", "cannot create cache: no source uris",
			"trying to copy a directory to a file", "is file, cannot overwrite or duplicate",
			"copy of pattern to a non-existent target; more than one source file",
			missing, "could not list " + file("none"), missing};
		// Each case must throw, and its message must contain the text at the same index in
		// messages.
		for (int i = 0; i < messages.length; i++)
		{
			try
			{
				switch (i)
				{
					case 0: list(URI.create("http://host/x")); break;
					case 1: list((URI)null); break;
					// m does not exist, so mkdir without parents fails on m/x.
					case 2: mkdir(uri("m/x")); break;
					case 3: mkdir(new URI[0]); break;
					// d0 still holds files, so a plain delete of it fails.
					case 4: delete(uri("src/d0")); break;
					case 5: deleteDir(uri("none")); break;
					case 6: deleteDir(null); break;
					case 7: copy(new URI[] {uri("src/a.txt")}, new URI[] {uri("p"), uri("q")}); break;
					case 8: copy(new URI[0], uri("out")); break;
					case 9: copyDir(uri("src"), uri("src/a.txt")); break;
					case 10: copyDir(uri("src"), uri("src/a.txt"), with(LsCopy.getDefaultConfiguration(), "copy-overwrite", false), false); break;
					case 11: copy(pattern("**/*.txt", null), uri("none")); break;
					case 12: maybeTransfer(file("src/none").getPath(), file("src"), false); break;
					case 13: list(uri("none")); break;
					default: maybeTransfer(uri("src/none").toString(), file("src"), false);
				}
				fail();
			}
			catch (Throwable t)
			{
				// String.valueOf turns a null message into "null", so the containment check runs
				// even when an exception carries no message.
				assertTrue(t.toString(), String.valueOf(t.getMessage()).indexOf(messages[i]) >= 0);
			}
		}
		// without delete-fail-on-error a failure is only logged
		delete(new URI[] {uri("src/d0")}, new TrebuchetConfiguration(), false);
		// The failed delete of the non-empty d0 leaves the tree exactly as setUp built it.
		assertEquals(SRC, tree("src"));
	}
}
