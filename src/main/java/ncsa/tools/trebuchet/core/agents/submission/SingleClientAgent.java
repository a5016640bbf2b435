package ncsa.tools.trebuchet.core.agents.submission;

import ncsa.tools.trebuchet.core.clients.SingleTargetClient;
import ncsa.tools.trebuchet.core.data.ReverseLookupEntry;
import ncsa.tools.trebuchet.core.exceptions.FatalErrorDuringOperationException;

/**
 * A parent for those agents that contain one client to supply actions. 
 * 
 */
public abstract class SingleClientAgent extends SubmissionAgent {

	protected SingleTargetClient client;
	
	/**
	 * The main entry point. submit is called with an entry, which is run through
	 * the client and its resulting status reported to the callback.
	 */
	public void submit(ReverseLookupEntry entry) throws FatalErrorDuringOperationException {
		
		// An entry that does not qualify runs no client and is reported done.
		try {
			if (!entryQualifies(entry)) {
				logger.debug("entry does not qualify: " + entry);
				callback.done(entry.getEntryId());
				return;
			}
			
			client.setEntry(entry);
			client.run();
			client.checkResult();
			logger.debug(client + ", success status = " + client.getSuccessStatus());
			// The success status is set only after checkResult has passed.
			entry.setStatus(client.getSuccessStatus());
			callback.update(entry);
			logger.debug("successfully processed: " + entry); 
			
		} catch (FatalErrorDuringOperationException e) {
			// The failure status is reported before rethrowing, so the monitor records the failure
			// even when the run stops.
			entry.setStatus(client.getFailureStatus());
			callback.update(entry);
			throw e;
		} catch (Throwable e) {
			entry.setStatus(client.getFailureStatus());
			callback.update(entry);
			if (continueOnError(e)) {
				logger.error("submit", e);
			} else {
				throw new FatalErrorDuringOperationException(e);
			}
		}
	}

	public void close() {
		// close and halt assume clientSetup has created the client.
		client.close();
	}
	
	public void halt() {
		logger.warn("halting client ... ");
		client.halt();
	}
	
	/**
	 * decides if submission continues after an error
	 * 
	 * @return true to continue, false to fail
	 */
	protected abstract boolean continueOnError(Throwable t);

}
