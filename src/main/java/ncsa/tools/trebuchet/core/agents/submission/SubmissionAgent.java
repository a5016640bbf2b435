package ncsa.tools.trebuchet.core.agents.submission;

import ncsa.tools.common.exceptions.InitializationException;
import ncsa.tools.trebuchet.core.IOperationMonitor;
import ncsa.tools.trebuchet.core.ISubmissionAgent;
import ncsa.tools.trebuchet.core.data.CacheHeader;
import ncsa.tools.trebuchet.core.data.ReverseLookupEntry;
import ncsa.tools.trebuchet.core.types.TrebuchetConfiguration;

import org.apache.log4j.Logger;

/**
 * <p>
 * Parent class for all submission agents.  A submission agent
 * is a class that carries out an operation, i.e. delete, copy, mkdir, etc...
 * on the entries submitted to it.
 * </p>
 * 
 * @see MkDirAgent
 */
public abstract class SubmissionAgent implements ISubmissionAgent {

	/**
	 * A single logger named for SubmissionAgent is shared by every subclass.
	 */
	protected static final Logger logger = Logger.getLogger(SubmissionAgent.class);

	/* configuration info */
	protected TrebuchetConfiguration configuration;

	/* for reporting success / failures */
	protected IOperationMonitor callback;
	
	/* header info needed to initialize agent */
	protected CacheHeader header;
	
	/* fail on first error */
	protected boolean failOnError;

	/** 
	 * store the configuration and set up the client
	 */
	public void initialize(TrebuchetConfiguration configuration) throws InitializationException {
		// The configuration must be stored before clientSetup, which reads it. setCallback and
		// setHeader must already have been called, because every setup passes callback to its
		// clients and reads header.
		this.configuration = configuration;
		clientSetup();
	}
	
	/** 
	 * initialize a client to perform operations in submit
	 */
	protected abstract void clientSetup() throws InitializationException;

	/**
	 * override if you have rules to determine if an entry can be submitted 
	 * to the agent's client.
	 * 
	 * @param entry the entry to check
	 * @return true if the entry can be submitted
	 */
	protected boolean entryQualifies(ReverseLookupEntry entry) throws Throwable {
		// By default every entry qualifies.
		return true;
	}
	
	/**
	 * allow callback to be set
	 */
	public void setCallback(IOperationMonitor callback) {
		this.callback = callback;
	}
	
	/**
	 * the header provides the base uris, pattern, etc...
	 */
	public void setHeader(CacheHeader header) {
		this.header = header;
	}

}
