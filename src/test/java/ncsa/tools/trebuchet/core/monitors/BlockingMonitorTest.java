/*
 * Checks that BlockingMonitor hands out entries from a StaticInputAgent over a two-URI cache and
 * waits at the end while any entry is still outstanding. One entry is acknowledged twice, and a
 * next call on another thread waits until the other entry is requeued and then receives it.
 * Resetting the agent lets entries be handed out again, and halt makes next return null.
 */
package ncsa.tools.trebuchet.core.monitors;

import static org.junit.Assert.*;

import java.net.URI;
import java.util.concurrent.FutureTask;

import ncsa.tools.trebuchet.core.agents.cache.StaticInputAgent;
import ncsa.tools.trebuchet.core.converters.UriToCacheEntryConverter;
import ncsa.tools.trebuchet.core.data.ReverseLookupEntry;
import ncsa.tools.trebuchet.core.types.TrebuchetConfiguration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BlockingMonitorTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The timeout ends the test if a blocking next call never returns.
	 */
	@Test(timeout = 10000)
	public void handsOutAndWaits()
		throws Throwable
	{
		System.setProperty("trebuchet.dir", tmp.getRoot().getPath());
		StaticInputAgent agent = new StaticInputAgent();
		agent.setCache(new UriToCacheEntryConverter().createCache(
			new URI[] {URI.create("file:/a"), URI.create("file:/b")}, "m"));
		agent.initialize(new TrebuchetConfiguration());
		agent.open();
		final BlockingMonitor monitor = new BlockingMonitor();
		monitor.setAgent(agent);

		long a = monitor.next().getEntryId();
		long b = monitor.next().getEntryId();
		monitor.done(a);
		// A second done for the same id is accepted.
		monitor.done(a);
		// the end waits while b is outstanding; requeued, b is handed out again
		FutureTask<ReverseLookupEntry> last = new FutureTask<ReverseLookupEntry>(monitor::next);
		new Thread(last).start();
		// The 100 ms sleep gives the background next call time to reach its wait before isDone is
		// checked.
		Thread.sleep(100);
		assertFalse(last.isDone());
		monitor.requeue(b);
		assertEquals(b, last.get().getEntryId());
		monitor.done(b);
		assertNull(monitor.next());

		// no end state is kept, but a halted monitor hands out nothing
		agent.reset();
		assertEquals(a, monitor.next().getEntryId());
		monitor.halt();
		assertNull(monitor.next());
	}
}
