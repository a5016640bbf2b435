/*
 * Drives TrebuchetRestart.main over operation caches that OperationFactory builds, then checks the
 * file system and the status in the cache header. setUp points trebuchet.dir at a fresh folder and
 * writes three small files under src. status opens a cache only long enough to read its header.
 * The tests restart plain touch, mkdir, delete and copy caches, restart scanned operations from
 * their list and copy caches, run a scan that fails partway, and check the error raised when no
 * cache is given.
 */
package ncsa.tools.trebuchet.core;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URI;

import ncsa.tools.common.types.uri.UriPattern;
import ncsa.tools.trebuchet.core.cache.OperationCache;
import ncsa.tools.trebuchet.core.data.Status;
import ncsa.tools.trebuchet.core.operations.Copy;
import ncsa.tools.trebuchet.core.operations.Ls;
import ncsa.tools.trebuchet.core.operations.LsCopy;
import ncsa.tools.trebuchet.core.operations.LsDelete;
import ncsa.tools.trebuchet.core.operations.LsTouch;
import ncsa.tools.trebuchet.core.operations.Mkdir;
import ncsa.tools.trebuchet.core.operations.ScannedInputOperation;
import ncsa.tools.trebuchet.core.operations.Touch;
import ncsa.tools.trebuchet.core.types.TrebuchetConfiguration;
import ncsa.tools.trebuchet.core.util.OperationFactory;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TrebuchetRestartTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Source folder holding a.txt, b.txt and sub/c.txt, each file containing its own relative path
	 * as text.
	 */
	private File src;

	@Before
	public void setUp()
		throws IOException
	{
		System.setProperty("trebuchet.dir", tmp.newFolder("caches").getPath());
		src = tmp.newFolder("src");
		write(src, "a.txt");
		write(src, "b.txt");
		write(src, "sub/c.txt");
	}

	private static void write(File dir, String path)
		throws IOException
	{
		File f = new File(dir, path);
		// Parent directories are made first so that nested paths such as sub/c.txt can be written.
		f.getParentFile().mkdirs();
		FileWriter w = new FileWriter(f);
		w.write(path);
		w.close();
	}

	private static URI uri(File dir, String path)
	{
		return new File(dir, path).toURI();
	}

	private static Status status(OperationCache cache)
		throws IOException
	{
		cache.open();
		Status status = cache.getHeader().getStatus();
		cache.close();
		return status;
	}

	private static void restart(String operation, String option, File cache)
		throws Throwable
	{
		// -o names the operation, and option is -l or -c, as each test passes it, followed by the
		// cache path.
		TrebuchetRestart.main(new String[] {"-o", operation, option, cache.getPath()});
	}

	@Test
	public void touchMkdirDelete()
		throws Throwable
	{
		TrebuchetConfiguration conf = Touch.getDefaultConfiguration();
		// n/n.txt and its parent n do not exist yet, so with the default configuration the restart
		// has to make both.
		Touch touch = new OperationFactory(conf).createUninitializedTouchOperation(
			new URI[] {uri(src, "n/n.txt"), uri(src, "a.txt")}, true, "t");
		restart("touch", "-l", touch.getCacheFile());
		assertTrue(new File(src, "n/n.txt").isFile());

		conf = Mkdir.getDefaultConfiguration();
		Mkdir mkdir = new OperationFactory(conf).createUninitializedMkdirOperation(
			new URI[] {uri(src, "m/n"), uri(src, "o")}, true, "m");
		restart("mkdir", "-l", mkdir.getCacheFile());
		assertTrue(new File(src, "m/n").isDirectory() && new File(src, "o").isDirectory());

		// from a copy cache, delete takes the sources, as a move does
		conf = Copy.getDefaultConfiguration();
		// With delete-only-non-dirs set, the delete restart removes the two listed sources, and
		// b.txt, which was not listed, remains.
		conf.addBooleanProperty("delete-only-non-dirs", true);
		Copy copy = new OperationFactory(conf).createUninitializedCopyOperation(
			new URI[] {uri(src, "a.txt"), uri(src, "sub/c.txt")}, tmp.getRoot().toURI(), "d");
		restart("delete", "-c", copy.getCacheFile());
		assertFalse(new File(src, "a.txt").exists() || new File(src, "sub/c.txt").exists());
		assertTrue(new File(src, "b.txt").exists());
	}

	@Test
	public void copyWithProgress()
		throws Throwable
	{
		File tgt = tmp.newFolder("tgt");
		Copy copy = new OperationFactory(Copy.getDefaultConfiguration()).createUninitializedCopyOperation(
			new URI[] {uri(src, "a.txt"), uri(src, "sub/c.txt")}, tgt.toURI(), "c");
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// stdout is captured so the -v output can be searched for operationFinished, and it is
		// restored before the assertions so a failure prints normally.
		System.setOut(new PrintStream(printed));
		TrebuchetRestart.main(new String[] {"-o", "copy", "-c", copy.getCacheFile().getPath(), "-r", "2", "-v"});
		System.setOut(out);
		assertTrue(printed.toString().contains("operationFinished"));
		// sub/c.txt arrives directly in tgt as c.txt, because copying a file into a directory
		// keeps only its name.
		assertTrue(new File(tgt, "a.txt").isFile() && new File(tgt, "c.txt").isFile());
		// A copy in which every entry finished leaves DONE in the cache header.
		assertEquals(Status.DONE, status(copy.getReadOnlyCacheInstance()));
	}

	/** A directory copy goes into target/<dir>, also when restarted before or after its scan. */
	@Test
	public void scannedCopy()
		throws Throwable
	{
		File tgt = tmp.newFolder("tgt");
		// b.txt already exists at the target and copy-overwrite is off, so the first run cannot
		// copy every entry.
		write(tgt, "src/b.txt");
		TrebuchetConfiguration conf = LsCopy.getDefaultConfiguration();
		conf.addBooleanProperty("copy-overwrite", false);
		ScannedInputOperation copy = new OperationFactory(conf).createUninitializedCopyOperation(
			new UriPattern(src.toURI()), tgt.toURI());
		copy.initialize(conf);
		// Both cache paths are read after initialize and are passed to the restart as -l and -c.
		String[] args = {"-o", "scanned-copy", "-l", copy.getListCache().getCacheFile().getPath(),
			"-c", copy.getCacheFile().getPath()};
		TrebuchetRestart.main(args);
		assertTrue(new File(tgt, "src/a.txt").isFile() && new File(tgt, "src/sub/c.txt").isFile());
		// One entry failed, so the header stays at VALID rather than DONE.
		assertEquals(Status.VALID, status(copy.getReadOnlyCacheInstance()));

		// the existing b.txt failed that copy; the complete scan is not listed again
		new File(tgt, "src/b.txt").delete();
		// With the old b.txt gone, the same arguments copy b.txt with content and bring the cache
		// to DONE.
		TrebuchetRestart.main(args);
		assertTrue(new File(tgt, "src/b.txt").length() > 0);
		assertEquals(Status.DONE, status(copy.getReadOnlyCacheInstance()));
	}

	@Test
	public void scannedTouchAndDelete()
		throws Throwable
	{
		// Sets an old timestamp so that the touch shows up as lastModified rising above it.
		new File(src, "a.txt").setLastModified(1000000L);
		TrebuchetConfiguration conf = LsTouch.getDefaultConfiguration();
		ScannedInputOperation touch = new OperationFactory(conf).createUninitializedTouchOperation(
			new UriPattern(src.toURI()));
		touch.initialize(conf);
		restart("scanned-touch", "-l", touch.getCacheFile());
		assertTrue(new File(src, "a.txt").lastModified() > 1000000L);

		conf = LsDelete.getDefaultConfiguration();
		ScannedInputOperation delete = new OperationFactory(conf).createUninitializedDeleteOperation(
			new UriPattern(src.toURI()));
		delete.initialize(conf);
		restart("scanned-delete", "-l", delete.getCacheFile());
		// The scanned delete removes everything below src, files and subdirectories alike, leaving
		// src empty.
		assertEquals(0, src.list().length);

		// a listed file that is already gone, as one deleted just before a halt, counts as deleted
		write(src, "a.txt");
		write(src, "sub/c.txt");
		// A plain list cache, built with the delete configuration, is used as the input of
		// scanned-delete.
		Ls ls = new OperationFactory(conf).createUninitializedListOperation(new UriPattern(src.toURI()));
		ls.initialize(conf);
		ls.run();
		// a.txt is removed after the scan has recorded it, so the restart meets an entry that is
		// listed but missing.
		new File(src, "a.txt").delete();
		restart("scanned-delete", "-l", ls.getReadOnlyCacheInstance().getCacheFile());
		assertEquals(0, src.list().length);
	}

	/** A scan that fails partway is not marked done, so a restart lists again. */
	@Test
	public void failedScanIsNotDone()
		throws Throwable
	{
		// ten directories are listed, then the first file fails
		File dirs = tmp.newFolder("dirs");
		for (int i = 0; i < 10; i++)
		{
			write(dirs, "d" + i + "/f");
		}
		UriPattern pattern = new UriPattern(dirs.toURI());
		// The "no time" value given to setBefore is what makes the file check fail, and the error
		// message quotes that text.
		pattern.setBefore("no time");
		TrebuchetConfiguration conf = LsTouch.getDefaultConfiguration();
		ScannedInputOperation touch = new OperationFactory(conf).createUninitializedTouchOperation(pattern);
		touch.initialize(conf);
		// run reports the failure through getOperationError instead of throwing, and the next
		// assertion reads it there.
		touch.run();
		assertTrue(touch.getOperationError().getMessage().contains("no time"));
		assertEquals(Status.VALID, status(touch.getReadOnlyCacheInstance()));
	}

	@Test
	public void noCache()
	{
		// Only -o is given, so main has no cache to take a configuration from and throws
		// IllegalStateException.
		assertEquals("no cache was set, cannot get configuration", assertThrows(IllegalStateException.class,
			() -> TrebuchetRestart.main(new String[] {"-o", "touch"})).getMessage());
	}
}
