/*
 * Tests how CopyClientPool picks its size and how halting ends a copy that is running. The pool
 * helper builds a pool whose two URIs are both the temporary folder and initializes it with the
 * given configuration. Each test closes every pool it makes. Pools share an executor that
 * subscribe hands out, and each subscribe here is balanced by an unsubscribe.
 */
package ncsa.tools.trebuchet.core.util;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import ncsa.tools.trebuchet.core.data.CopyEntry;
import ncsa.tools.trebuchet.core.data.ReverseLookupEntry;
import ncsa.tools.trebuchet.core.data.Status;
import ncsa.tools.trebuchet.core.monitors.BlockingMonitor;
import ncsa.tools.trebuchet.core.types.TrebuchetConfiguration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CopyClientPoolTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private CopyClientPool pool(TrebuchetConfiguration conf)
		throws Throwable
	{
		CopyClientPool pool = new CopyClientPool(tmp.getRoot().toURI(), tmp.getRoot().toURI());
		pool.initialize(conf);
		return pool;
	}

	@Test
	public void poolSize()
		throws Throwable
	{
		// an unset or non-positive size gives the default, written back into the configuration
		TrebuchetConfiguration conf = new TrebuchetConfiguration();
		// Trace: on the first pass the size is unset and reads back as 3, and the loop then stores
		// 0. On the second pass 0 again gives 3, and the loop stores 5. On the third pass 5 is
		// kept.
		for (int i = 0; i < 3; i++)
		{
			pool(conf).close();
			assertEquals(Integer.valueOf(i == 2 ? 5 : 3), conf.getActualValue("client-pool-size"));
			conf.addIntProperty("client-pool-size", i * 5);
		}

		// a running executor keeps its size
		CopyClientThreadPoolExecutor running = CopyClientThreadPoolExecutor.subscribe();
		int threads = running.getMaximumPoolSize();
		conf.addIntProperty("thread-pool-size", threads + 1);
		pool(conf).close();
		assertEquals(threads, running.getMaximumPoolSize());
		CopyClientThreadPoolExecutor.unsubscribe();
	}

	/** Halting interrupts the copy in progress; the close after it leaves the executor to other pools. */
	@Test(timeout = 10000)
	public void halt()
		throws Throwable
	{
		File src = tmp.newFile("a");
		FileWriter w = new FileWriter(src);
		w.write("abc");
		w.close();
		// started opens when the callback sees COPY_STARTED. finished opens on any later status,
		// which is the status that ends the halted copy.
		final CountDownLatch started = new CountDownLatch(1);
		final CountDownLatch finished = new CountDownLatch(1);
		final List<Status> statuses = new ArrayList<Status>();
		// This extra subscription keeps a holder on the shared executor, so the isShutdown check
		// at the end shows that closing this pool did not stop it.
		CopyClientThreadPoolExecutor other = CopyClientThreadPoolExecutor.subscribe();
		CopyClientPool pool = pool(new TrebuchetConfiguration());
		pool.setCallback(new BlockingMonitor()
		{
			public void update(ReverseLookupEntry entry)
			{
				statuses.add(entry.getStatus());
				// The worker thread blocks inside the COPY_STARTED callback, which keeps the copy
				// in progress until the halt arrives.
				if (Status.COPY_STARTED.equals(entry.getStatus()))
				{
					started.countDown();
					try
					{
						// the halt interrupts this wait
						new CountDownLatch(1).await();
					}
					catch (InterruptedException e)
					{
					}
				}
				else
				{
					finished.countDown();
				}
			}
		});
		CopyEntry entry = new CopyEntry();
		entry.setNormalizedSrcPath(src.getPath());
		entry.setNormalizedTgtPath(src.getPath() + ".copy");
		pool.submit(entry);
		// Halting only after the callback has blocked makes sure the halt hits a copy that is
		// already running.
		started.await();
		pool.halt();
		finished.await();
		pool.close();
		// Index 0 holds COPY_STARTED, so index 1 is the status reported after the interrupt.
		assertEquals(Status.COPY_INTERRUPTED, statuses.get(1));
		assertFalse(other.isShutdown());
		CopyClientThreadPoolExecutor.unsubscribe();
	}
}
