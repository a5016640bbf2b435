package ncsa.tools.trebuchet.core.monitors;

import java.nio.channels.ClosedChannelException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import ncsa.tools.trebuchet.core.IOperationMonitor;
import ncsa.tools.trebuchet.core.agents.cache.CacheAgent;
import ncsa.tools.trebuchet.core.data.ReverseLookupEntry;
import ncsa.tools.trebuchet.core.exceptions.EndOfCacheException;
import ncsa.tools.trebuchet.core.exceptions.FatalErrorDuringOperationException;

/**
 * Hands the entries of its cache agent to the operation and keeps track of the entries handed out
 * until they are done. Operations synchronize on this object, so it is never held while waiting
 * on anything else.
 */
public class BlockingMonitor implements IOperationMonitor {

	/* milliseconds to wait before asking the agent again */
	private static final long WAIT = 50L;

	private CacheAgent agent;
	private Set outstanding = new HashSet();
	private LinkedList requeued = new LinkedList();
	private boolean halted;

	/**
	 * Returns a requeued entry first, else the agent's next entry. Returns null after halt, or
	 * once the agent's input has ended and no entry is outstanding or requeued. The end is asked
	 * for twice, because input may end just after the agent found no entry.
	 */
	public ReverseLookupEntry next() throws FatalErrorDuringOperationException, ClosedChannelException,
			InterruptedException {
		boolean ended = false;
		while (true) {
			Long id = null;
			synchronized (this) {
				if (halted) {
					return null;
				}
				if (!requeued.isEmpty()) {
					id = (Long) requeued.removeFirst();
				}
			}
			ReverseLookupEntry entry = null;
			try {
				entry = (id != null) ? agent.fetch(id.longValue()) : agent.next();
			} catch (EndOfCacheException e) {
				synchronized (this) {
					if (ended && outstanding.isEmpty() && requeued.isEmpty()) {
						return null;
					}
				}
				if (!ended) {
					ended = true;
					continue;
				}
			}
			synchronized (this) {
				if (entry != null) {
					outstanding.add(new Long(entry.getEntryId()));
					return entry;
				}
				if (!halted && requeued.isEmpty()) {
					wait(WAIT);
				}
			}
		}
	}

	public void update(ReverseLookupEntry entry) throws FatalErrorDuringOperationException {
		agent.update(entry);
	}

	public synchronized void requeue(long id) {
		outstanding.remove(new Long(id));
		requeued.add(new Long(id));
		notifyAll();
	}

	/**
	 * May come twice for one id.
	 */
	public synchronized void done(long id) {
		outstanding.remove(new Long(id));
		notifyAll();
	}

	public synchronized void halt() {
		halted = true;
		notifyAll();
	}

	public void setAgent(CacheAgent agent) {
		this.agent = agent;
	}
}
