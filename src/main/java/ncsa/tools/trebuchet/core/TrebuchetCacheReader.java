/*
 * Command-line reader that opens a list cache (-l) or copy cache (-c) and prints its id, its
 * header and every entry. Output goes to standard output, or to the file named by -f. The -v flag
 * switches headers and entries from their short strings to their full strings.
 */
package ncsa.tools.trebuchet.core;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

import ncsa.tools.trebuchet.core.cache.CopyCache;
import ncsa.tools.trebuchet.core.cache.ListCache;
import ncsa.tools.trebuchet.core.cache.OperationCache;
import ncsa.tools.trebuchet.core.data.CacheHeader;
import ncsa.tools.trebuchet.core.data.ReverseLookupEntry;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

public class TrebuchetCacheReader {
	public final static String OPTION_COPY = "c";
	public final static String OPTION_LIST = "l";
	public final static String OPTION_VERBOSE = "v";
	public final static String OPTION_FILE = "f";
	
	public static void main(String[] args) throws Throwable {
		
		CommandLine cl = TrebuchetCacheReader.parse(args);
		OperationCache cache = null;
		boolean verbose = false;
		String outputFile = null;
		
		// The list option is tested first, so when both -l and -c are given the list cache is used
		// and -c is ignored.
		if(cl.hasOption(TrebuchetCacheReader.OPTION_LIST)){
			cache = new ListCache(new File(
					cl.getOptionValue(TrebuchetCacheReader.OPTION_LIST)), true);
		}
		else if(cl.hasOption(TrebuchetCacheReader.OPTION_COPY)){
			cache = new CopyCache(new File(
					cl.getOptionValue(TrebuchetCacheReader.OPTION_COPY)), true);
		}
		if(cl.hasOption(TrebuchetCacheReader.OPTION_VERBOSE))
			verbose = true;

		if(cl.hasOption(TrebuchetCacheReader.OPTION_FILE)){
			outputFile = cl.getOptionValue(TrebuchetCacheReader.OPTION_FILE);
		}		
		
		// This check runs after -v and -f are read, so a command line with only those flags still
		// fails here.
		if(cache == null)
			throw new IllegalStateException("no cache was set");
		
		// Without -f, only the id is printed here and the rest of the output is left to the
		// cache's own print method.
		if(outputFile == null){
			System.out.println(cache.getCacheId());
			cache.print(true, verbose);
		}
		else{
			writeToFile(cache, outputFile, verbose);
		}
		
	}

    /**
     * Each option uses its own letter as its description. Only -v takes no argument. Passing false
     * for stopAtNonOption makes commons-cli reject options it does not know.
     */
    private static CommandLine parse(String[] args) throws Throwable {
        Options options = new Options();
        options.addOption(new Option(OPTION_LIST, true, OPTION_LIST));
        options.addOption(new Option(OPTION_COPY, true, OPTION_COPY));
        options.addOption(new Option(OPTION_VERBOSE, false, OPTION_VERBOSE));
        options.addOption(new Option(OPTION_FILE, true, OPTION_FILE));

        CommandLineParser parser = new BasicParser();
        return parser.parse(options, args, false);
    }
    
    /*
     * Writes the cache id, the header and then each entry, one at a time, to the given file.
     */
    public static void writeToFile(OperationCache cache, String outFile, boolean verbose) throws Throwable{
    	// The writer is created with append set to false, so an existing file is truncated. It is
    	// created before the try block, so if it fails the cache is never opened or closed.
    	PrintWriter pw = new PrintWriter(new FileWriter(new File(outFile), false));
    	try{
    		// Opening inside the try block means the finally block closes both the writer and the
    		// cache even when open fails.
    		cache.open();
    		pw.println(cache.getCacheId());
    		CacheHeader ch = cache.getHeader();
    		// A missing header is written as a marker line, and the entries are still read and
    		// written after it.
    		if(ch == null){
    			pw.println("no header");
    		}
    		else if(verbose){
    			pw.println(ch.toString());
    		}
    		else{
    			pw.println(ch.toShortString());
    		}
    		ReverseLookupEntry entry = null;
    		// The entries are read in cache order until getNextEntry returns null, which is the
    		// only way this loop exits normally.
    		while(true){
    			entry = cache.getNextEntry();
    			if(entry == null)
    				break;
    			if(verbose){		
    				pw.println(entry.toString());
    			}
    			else{
    				pw.println(entry.toShortString());
    			}
    		}
    		pw.flush();
    	}
    	finally{
    		pw.close();
    		cache.close();
    	}
    }
}
