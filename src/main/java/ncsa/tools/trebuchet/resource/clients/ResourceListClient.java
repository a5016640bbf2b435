/*
 * Lists resources named by resource-scheme URIs: every URL the plugin utilities resolve for the
 * URI is turned into a base URI, and that URI plus each of its ancestor directories is parsed by
 * ResourceURLParser into a ListEntry. shallowList drives the work through addEntries and maybeAdd,
 * which mark each entry unprocessed, store it in the cache and pass it to the converter if one is
 * set. There is no recursion or work queue; the ancestor walk stands in for it.
 */
package ncsa.tools.trebuchet.resource.clients;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;

import ncsa.tools.common.data.resource.RelativeUriPath;
import ncsa.tools.common.eclipse.util.PluginResourceUtils;
import ncsa.tools.common.exceptions.InitializationException;
import ncsa.tools.common.exceptions.ParseException;
import ncsa.tools.common.util.PathUtils;
import ncsa.tools.common.util.StringUtils;
import ncsa.tools.common.util.UriUtils;
import ncsa.tools.trebuchet.core.cache.ListCache;
import ncsa.tools.trebuchet.core.clients.ListClient;
import ncsa.tools.trebuchet.core.data.ListEntry;
import ncsa.tools.trebuchet.core.data.Status;
import ncsa.tools.trebuchet.core.types.TrebuchetConfiguration;
import ncsa.tools.trebuchet.resource.parsers.ResourceURLParser;

public class ResourceListClient extends ListClient {
    
    public ListEntry[] getListEntries(URI u) throws Throwable {
        List<ListEntry> l = new ArrayList<ListEntry>();
        Enumeration<URL> urls = PluginResourceUtils.getResources(u);
        if(urls != null) {
            while(urls.hasMoreElements()) {
                URL url = urls.nextElement();
                URI base = null;
                // Jar URLs become jarfile URIs whose path is the jar entry name with a leading
                // slash; other URLs are converted directly.
                if(url.getProtocol().startsWith("jar")) {
                    base = extractFromJar(url);
                } else {
                    base = UriUtils.getUri(url);
                }
                URI[] ancestors = enumerateAncestors(base);
                for(int i = 0; i < ancestors.length; i++) {
                    // Ancestors shared by several URLs are parsed and added again for each URL; a
                    // null relativeDir is passed because this parser ignores it.
                    l.add(parser.parse(null, ancestors[i], false, false));
                }
            }
        }
        return l.toArray(new ListEntry[0]);
    }
    
    public void close() {
        //nothing to do...
    }
    
    protected void postProcessPotentialSymlink(URI u, ListEntry le)throws Throwable {
        //nothing to do...
    }

    /**
     * Initialize the client.
     * @param config - the trebuchet configuration object
     */
    protected void initializeInternal(TrebuchetConfiguration config) throws InitializationException {
        recursive = false;
    }
    
    protected void setParser() throws InitializationException {
        parser = new ResourceURLParser();
    }
    
    /**
     * Validates that the uri passed in uses the "resource" scheme.
     * 
     * @param uri
     * @return true if the uri is valid
     */
    protected boolean validate(URI uri) {
        // Null URIs are rejected as well.
        return (uri == null || !"resource".equals(uri.getScheme())) ? false : true;
    }
    
    /**
     * There is no work queue for resources; always returns null.
     * 
     * @param cache 
     * @return null
     */
    protected ListEntry getNext(ListCache cache) throws IOException {
        return null;
    }
    
    /**
     * Get the list of directories and files given a URI, and add the ListEntries to the cache.
     * 
     * Shallow means non-recursive
     * 
     * @param uri
     * @param relativeDir
     * @param cache
     */
    protected void shallowList(URI uri, RelativeUriPath relativeDir, ListCache cache) throws ParseException, IOException {
        try {
            addEntries(uri, cache);
        } catch(Throwable t) {
            // Any failure, including runtime errors, is rethrown as an IOException carrying the
            // full stack trace as text.
            throw new IOException("could not add entries: " + StringUtils.getStackTrace(t));
        }
    }
    
    protected void maybeAdd(ListEntry le, ListCache cache) throws Throwable {
        if(le != null) {
            // The status is set before the entry is stored, so both the cache and the converter
            // get it as unprocessed.
            le.setStatus(Status.UNPROCESSED);
            cache.addEntry(le);
            if(converter != null) {
                converter.processCopyCacheEntry(le, cache);
            }
        }
    }
    
    private void addEntries(URI u, ListCache cache) throws Throwable {
        ListEntry[] entries = getListEntries(u);
        for(int i = 0; i < entries.length; i++) {
            maybeAdd(entries[i], cache);
        }
    }
    
    private static URI extractFromJar(URL url) throws IOException, URISyntaxException {
      JarURLConnection connection = 
          (JarURLConnection) url.openConnection();

        JarEntry jarEntry = connection.getJarEntry();
        return UriUtils.getUri("jarfile", null, -1, "/" + jarEntry.getName());
    }
    
    /**
     * Returns the outermost ancestor first and u itself last: each parent is inserted at the
     * front, and the walk stops once the parent path is the root, which is left out. For
     * /a/b/c.txt whose parents are /a/b, /a and /, the result is /a, /a/b, /a/b/c.txt.
     */
    private static URI[] enumerateAncestors(URI u) throws URISyntaxException {
        List<URI> l = new ArrayList<URI>();
        l.add(u);
        URI current = UriUtils.getUri("dir", u);
        while(true) {
            URI parent = PathUtils.getParent(current);
            if("/".equals(parent.getPath())) {
                break;
            }
            l.add(0, parent);
            current = parent;
        }
        return l.toArray(new URI[0]);
    }
}
