/*
 * Runs operations built by OperationFactory and checks their results and cache headers. It covers
 * a two-file copy, storing a configuration, a touch that fails, and a touch halted as it starts.
 * setUp points the trebuchet.dir property at a fresh folder and creates a src folder holding the
 * empty files a and b. Every operation is created uninitialized and must get initialize with a
 * configuration before run.
 */
package ncsa.tools.trebuchet.core.util;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.concurrent.CountDownLatch;

import ncsa.tools.common.types.uri.UriPattern;
import ncsa.tools.trebuchet.core.cache.OperationCache;
import ncsa.tools.trebuchet.core.data.CacheHeader;
import ncsa.tools.trebuchet.core.data.Status;
import ncsa.tools.trebuchet.core.operations.CacheBasedOperation;
import ncsa.tools.trebuchet.core.operations.Copy;
import ncsa.tools.trebuchet.core.operations.LsTouch;
import ncsa.tools.trebuchet.core.operations.Touch;
import ncsa.tools.trebuchet.core.types.TrebuchetConfiguration;
import ncsa.tools.trebuchet.listeners.LoggingOperationListener;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OperationFactoryTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File src;

	@Before
	public void setUp()
		throws IOException
	{
		// Set before each test builds any operation, so each test starts with a new caches folder.
		System.setProperty("trebuchet.dir", tmp.newFolder("caches").getPath());
		src = tmp.newFolder("src");
		new File(src, "a").createNewFile();
		new File(src, "b").createNewFile();
	}

	/**
	 * Each call opens a read-only view of the cache, reads the header and closes it, so repeated
	 * calls read the header again each time.
	 */
	private static CacheHeader header(CacheBasedOperation op)
		throws IOException
	{
		OperationCache cache = op.getReadOnlyCacheInstance();
		cache.open();
		CacheHeader header = cache.getHeader();
		cache.close();
		return header;
	}

	@Test
	public void runStoreAndCleanup()
		throws Throwable
	{
		File tgt = tmp.newFolder("tgt");
		TrebuchetConfiguration conf = Copy.getDefaultConfiguration();
		OperationFactory factory = new OperationFactory(conf);
		Copy copy = factory.createUninitializedCopyOperation(
			new URI[] {new File(src, "a").toURI(), new File(src, "b").toURI()}, tgt.toURI(), "cp");
		copy.initialize(conf);
		copy.run();
		assertNull(copy.getOperationError());
		// Both source files arrived, and the header status is DONE only after a run that
		// succeeded.
		assertEquals(2, tgt.list().length);
		assertEquals(Status.DONE, header(copy).getStatus());
		// The file is taken before cleanup so its removal can still be checked afterwards.
		File file = copy.getCacheFile();
		copy.cleanup();
		assertFalse(file.exists());

		// a configuration is stored while the cache has no entries
		LsTouch touch = factory.createUninitializedTouchOperation(new UriPattern(src.toURI()));
		touch.initialize(LsTouch.getDefaultConfiguration());
		TrebuchetConfiguration other = new TrebuchetConfiguration();
		other.addBooleanProperty("touch-create", true);
		// The touch has not run, so its cache has no entries when the configuration is stored.
		touch.storeConfiguration(other);
		assertTrue(header(touch).getConfiguration().hasMatch("touch-create", "true", false));

		// a failure is told
		conf = Touch.getDefaultConfiguration();
		Touch bad = new OperationFactory(conf).createUninitializedTouchOperation(
			new URI[] {new File(src, "a/x").toURI()}, "bad");
		bad.initialize(conf);
		bad.run();
		assertNotNull(bad.getOperationError());
		// After the failure the status stays VALID, not DONE.
		assertEquals(Status.VALID, header(bad).getStatus());
	}

	/** Halted while it starts, the touch does nothing and leaves its cache for a restart. */
	@Test
	public void haltLeavesCache()
		throws Throwable
	{
		TrebuchetConfiguration conf = Touch.getDefaultConfiguration();
		final Touch touch = new OperationFactory(conf).createUninitializedTouchOperation(
			new URI[] {new File(src, "n1").toURI(), new File(src, "n2").toURI()}, "h");
		touch.initialize(conf);
		final CountDownLatch started = new CountDownLatch(1);
		final CountDownLatch halted = new CountDownLatch(1);
		// The listener holds the run thread inside operationStarted until halted opens, so halt
		// lands before any file is touched.
		touch.addListener(new LoggingOperationListener()
		{
			public void operationStarted(String cacheId)
			{
				started.countDown();
				try
				{
					halted.await();
				}
				catch (InterruptedException e)
				{
				}
			}
		});
		// run goes on its own thread because the listener blocks it, and the test thread must stay
		// free to call halt.
		Thread run = new Thread(touch::run);
		run.start();
		started.await();
		touch.halt();
		halted.countDown();
		run.join();

		// Neither file was created, yet the header is still VALID and holds both URIs as entries,
		// which is what a restart would need.
		assertFalse(new File(src, "n1").exists() || new File(src, "n2").exists());
		assertEquals(Status.VALID, header(touch).getStatus());
		assertEquals(2, header(touch).getCacheSize());
		touch.cleanup();
		assertFalse(touch.getCacheFile().exists());
	}
}
