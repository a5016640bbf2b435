/* Stand-in for the maker's ncsa.tools.common library (not served by any registry). */
package ncsa.tools.common.eclipse.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Enumeration;
import java.util.Vector;
import java.util.jar.JarEntry;

/**
 * Resolves "resource://bundle/path" URIs through the thread's context class loader; outside
 * Eclipse the bundle id is not needed.
 */
public class PluginResourceUtils {

    /** Opens a bundleresource: URL through the context class loader. */
    private static final URLStreamHandler HANDLER = new URLStreamHandler() {
        protected URLConnection openConnection(URL u) throws IOException {
            return Thread.currentThread().getContextClassLoader().getResource(u.getPath().substring(1)).openConnection();
        }
    };

    public static boolean exists(URI resourceUri) {
        return Thread.currentThread().getContextClassLoader()
                .getResource(resourceUri.getPath().substring(1)) != null;
    }

    public static InputStream getResourceAsStream(String bundleId, String path) throws IOException {
        InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(path);
        if (in == null) {
            throw new FileNotFoundException(path);
        }
        return in;
    }

    /**
     * The URL of every file (not folder) at or under the URI's path: jar: URLs for entries of a
     * jar, bundleresource: URLs whose path is the resource path for files in folders on the class
     * path (as Eclipse gives), so that the callers' relative paths are resource paths.
     */
    public static Enumeration<URL> getResources(URI resourceUri) throws IOException, URISyntaxException {
        String path = resourceUri.getPath().substring(1);
        Vector<URL> found = new Vector<URL>();
        Enumeration<URL> roots = Thread.currentThread().getContextClassLoader().getResources(path);
        while (roots.hasMoreElements()) {
            URL url = roots.nextElement();
            if (!"jar".equals(url.getProtocol())) {
                addFiles(resourceUri.getHost(), path, new File(url.toURI()), found);
                continue;
            }
            JarURLConnection connection = (JarURLConnection) url.openConnection();
            String prefix = path.endsWith("/") ? path : path + "/";
            for (Enumeration<JarEntry> entries = connection.getJarFile().entries(); entries.hasMoreElements();) {
                String name = entries.nextElement().getName();
                if (!name.endsWith("/") && (name.equals(path) || name.startsWith(prefix))) {
                    found.add(new URL("jar:" + connection.getJarFileURL() + "!/" + name));
                }
            }
        }
        return found.elements();
    }

    private static void addFiles(String bundleId, String path, File file, Vector<URL> found) throws IOException {
        File[] children = file.listFiles();
        if (children == null) {
            found.add(new URL("bundleresource", bundleId, -1, "/" + path, HANDLER));
            return;
        }
        String prefix = path.endsWith("/") ? path : path + "/";
        for (int i = 0; i < children.length; i++) {
            addFiles(bundleId, prefix + children[i].getName(), children[i], found);
        }
    }
}
