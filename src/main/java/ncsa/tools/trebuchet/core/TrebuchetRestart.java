/*
 * Restarts an operation from its cache file. The configuration stored in the header of the list or
 * copy cache is read first. OperationFactory then builds an uninitialized operation chosen by
 * name, and the operation is initialized with that same configuration, given listeners and run.
 * main maps the command-line options onto the setters and then calls restart, so the setters must
 * be called before restart or getInitializedOperation.
 */
package ncsa.tools.trebuchet.core;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ncsa.tools.trebuchet.core.cache.CopyCache;
import ncsa.tools.trebuchet.core.cache.ListCache;
import ncsa.tools.trebuchet.core.cache.OperationCache;
import ncsa.tools.trebuchet.core.data.CacheHeader;
import ncsa.tools.trebuchet.core.operations.CacheBasedOperation;
import ncsa.tools.trebuchet.core.types.TrebuchetConfiguration;
import ncsa.tools.trebuchet.core.util.OperationFactory;
import ncsa.tools.trebuchet.listeners.LoggingOperationListener;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

public class TrebuchetRestart {
	public final static String OPTION_LIST_CACHE = "l";
    public final static String OPTION_COPY_CACHE = "c";
    public final static String OPTION_OPERATION = "o";
    public final static String OPTION_VERBOSE = "v";
    public final static String OPTION_RETRIES = "r";
	
	private String listCache = null;
	private String copyCache = null;
	private String iSchemeOperation = null;
	private boolean verbose = false;
	/**
	 * This value is used only when the cache's configuration has no "copy-retry" property.
	 */
	private int retries = 1;
	
    /**
     * This is a raw list of IOperationListener. It is created lazily by addListener, and null
     * means no extra listeners.
     */
    private List listeners;
    
    
    public TrebuchetRestart(){
    	
    }
    
    
	public static void main(String[] args) throws Throwable {
		CommandLine cl = TrebuchetRestart.parse(args);
    	TrebuchetRestart tr = new TrebuchetRestart();
    	if(cl.hasOption(TrebuchetRestart.OPTION_OPERATION))
    		tr.setISchemeOperation(cl.getOptionValue(TrebuchetRestart.OPTION_OPERATION));
    	if(cl.hasOption(TrebuchetRestart.OPTION_LIST_CACHE))
    		tr.setListCache(cl.getOptionValue(TrebuchetRestart.OPTION_LIST_CACHE));
    	if(cl.hasOption(TrebuchetRestart.OPTION_COPY_CACHE))
    		tr.setCopyCache(cl.getOptionValue(TrebuchetRestart.OPTION_COPY_CACHE));
    	if(cl.hasOption(TrebuchetRestart.OPTION_RETRIES))
    		tr.setRetries(Integer.parseInt(cl.getOptionValue(TrebuchetRestart.OPTION_RETRIES)));
    	if(cl.hasOption(TrebuchetRestart.OPTION_VERBOSE))
    		tr.setVerbose(true);
    	tr.restart();
	}


    private static CommandLine parse(String[] args) throws Throwable {
        Options options = new Options();
        options.addOption(new Option(OPTION_OPERATION, true, OPTION_OPERATION));
        options.addOption(new Option(OPTION_LIST_CACHE, true, OPTION_LIST_CACHE));
        options.addOption(new Option(OPTION_COPY_CACHE, true, OPTION_COPY_CACHE));
        options.addOption(new Option(OPTION_VERBOSE, false, OPTION_VERBOSE));
        options.addOption(new Option(OPTION_RETRIES, true, OPTION_RETRIES));

        CommandLineParser parser = new BasicParser();
        return parser.parse(options, args, false);
    }
	
    /**
     * The console listener for verbose mode is attached before any listeners added through
     * addListener. The operation is returned once run returns.
     */
    public CacheBasedOperation restart() throws Throwable {
    	CacheBasedOperation restartedOperation = getInitializedOperation();
    	if(verbose) {
    		LoggingOperationListener listener = new LoggingOperationListener();
    		listener.setStdout(true);
    		listener.setPrintFull(false);
    		restartedOperation.addListener(listener);
    	}
    	if(listeners != null){
    		Iterator it = listeners.iterator();
    		while(it.hasNext()){
    			restartedOperation.addListener((IOperationListener)it.next());
    		}
    	}
    	restartedOperation.run();
    	return restartedOperation;
	}
    
	public CacheBasedOperation getInitializedOperation() throws Throwable {
		CacheBasedOperation op = null;
		// The configuration is read first because the factory is constructed with it, and the same
		// object is later passed to initialize.
		TrebuchetConfiguration configuration = getConfigurationFromCache();
		OperationFactory opf = new OperationFactory(configuration);
		// The retry count from the command line only fills a gap and never overrides the cache's
		// value. For example, if the cache holds copy-retry 3 and -r 5 is given, 3 is kept. If the
		// cache has no copy-retry, 5 is added.
		if((Integer) configuration.getActualValue("copy-retry") == null){
			configuration.addIntProperty("copy-retry", retries);
		}
		// For touch, mkdir and delete, the list cache is used when it is set and the copy cache
		// otherwise. The scanned-touch and scanned-delete operations read only the list cache,
		// copy reads only the copy cache, and scanned-copy reads both.
		if("touch".equals(iSchemeOperation)){
			if(listCache != null){
				op = opf.createUninitializedTouchOperationFromListCache(listCache);
			}
			else{
				op = opf.createUninitializedTouchOperationFromCopyCache(copyCache);
			}
		}
		else if("mkdir".equals(iSchemeOperation)){
			if(listCache != null){
				op = opf.createUninitializedMkdirOperationFromListCache(listCache);
			}
			else{
				op = opf.createUninitializedMkdirOperationFromCopyCache(copyCache);
			}
		}
		else if("delete".equals(iSchemeOperation)){
			if(listCache != null){
				op = opf.createUninitializedDeleteOperationFromListCache(listCache);
			}
			else{
				op = opf.createUninitializedDeleteOperationFromCopyCache(copyCache);
			}
		}
		else if("scanned-touch".equals(iSchemeOperation)){
			op = opf.createUninitializedTouchOperationFromPartial(listCache);
		}
		else if("scanned-delete".equals(iSchemeOperation)){
			op = opf.createUninitializedDeleteOperationFromPartial(listCache);
		}
		else if("copy".equals(iSchemeOperation)){
			op = opf.createUninitializedCopyOperation(copyCache);
		}
		else if("scanned-copy".equals(iSchemeOperation)){
			op = opf.createUninitializedCopyOperation(listCache, copyCache);
		}
		// An unknown name, or no -o at all, lands here, because each equals call is made on the
		// literal and so a null name matches nothing.
		if(op == null){
			throw new IllegalArgumentException("unknown operation: " + iSchemeOperation);
		}
		op.initialize(configuration);
		return op;
	}
	
	/**
	 * The list cache is preferred here too, so when both paths are set the configuration comes
	 * from the list cache. The cache is opened only long enough to read its header and is closed
	 * in the finally block even if reading fails.
	 */
	private TrebuchetConfiguration getConfigurationFromCache() throws Throwable {
        OperationCache cache = null;
        if (listCache != null) {
            cache = new ListCache(new File(listCache), true);
        } else if(copyCache != null){
            cache = new CopyCache(new File(copyCache), true);
        }
        if (cache == null) {
            throw new IllegalStateException("no cache was set, cannot get configuration");
        }
        CacheHeader ch;
        try {
            cache.open();
            ch = cache.getHeader();
        } finally {
            cache.close();
        }
        return ch.getConfiguration();
	}

	public void addListener(IOperationListener listener) {
		if (listeners == null) {
			listeners = new ArrayList();
		}
		listeners.add(listener);
	}
	
    public void setISchemeOperation(String iSchemeOperation) {
		this.iSchemeOperation = iSchemeOperation;
	}

	public void setCopyCache(String copyCache) {
		this.copyCache = copyCache;
	}

	public void setListCache(String listCache) {
		this.listCache = listCache;
	}
	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}
	public void setRetries(int retries) {
		this.retries = retries;
	}
}
