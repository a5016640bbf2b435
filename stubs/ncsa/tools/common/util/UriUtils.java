/* Stand-in for the maker's ncsa.tools.common library (not served by any registry). */
package ncsa.tools.common.util;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Objects;

/**
 * Builds and tests URIs.
 */
public class UriUtils {

    /**
     * True when the string parses as an absolute URI (one with a scheme).
     */
    public static boolean isUri(String s) {
        try {
            return new URI(s).getScheme() != null;
        } catch (URISyntaxException e) {
            return false;
        }
    }

    public static boolean isResource(URI uri) {
        return "resource".equals(uri.getScheme());
    }

    /**
     * True when both URIs have the same scheme and authority.
     */
    public static boolean haveSameConnection(URI uri1, URI uri2) {
        return Objects.equals(uri1.getScheme(), uri2.getScheme())
                && Objects.equals(uri1.getAuthority(), uri2.getAuthority());
    }

    /**
     * The connection's scheme, host and port with the given path, or with "/" for a null path.
     */
    public static URI getUri(URI connection, String path) throws URISyntaxException {
        return getUri(connection.getScheme(), connection.getHost(), connection.getPort(),
                path == null ? "/" : path);
    }

    /**
     * The same URI with the scheme replaced.
     */
    public static URI getUri(String scheme, URI uri) throws URISyntaxException {
        return new URI(scheme, uri.getUserInfo(), uri.getHost(), uri.getPort(), uri.getPath(),
                uri.getQuery(), uri.getFragment());
    }

    public static URI getUri(URL url) throws URISyntaxException {
        return url.toURI();
    }

    /**
     * The host may be null, the port -1 and the path null.
     */
    public static URI getUri(String scheme, String host, int port, String path)
            throws URISyntaxException {
        return new URI(scheme, null, host, port, path, null, null);
    }
}
