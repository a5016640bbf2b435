import java.io.File;
import java.net.URI;

import ncsa.tools.trebuchet.core.Trebuchet;
import ncsa.tools.trebuchet.core.cache.ListCache;

/**
 * Lists a folder, copies it, and prints the list cache file that TrebuchetCacheReader and
 * TrebuchetRestart can read.
 */
public class Example {
	public static void main(String[] args) throws Throwable {
		URI src = new File(args[0]).getAbsoluteFile().toURI();
		URI dest = new File(args[1]).getAbsoluteFile().toURI();
		ListCache listing = Trebuchet.listRecursive(src);
		listing.print(true, false);
		Trebuchet.copyDir(src, dest);
		System.out.println("copied " + src + " to " + dest);
		System.out.println("list cache: " + listing.getCacheFile());
	}
}
