/*
 * Checks existence of resource-scheme URIs through the plugin utilities; any error during the
 * check is logged and reported as not existing, and no URI is ever reported as a file or a
 * directory.
 */
package ncsa.tools.trebuchet.resource.clients;

import java.net.URI;

import ncsa.tools.common.eclipse.util.PluginResourceUtils;
import ncsa.tools.trebuchet.core.clients.VerifyClient;

import org.apache.log4j.Logger;

public class ResourceVerifyClient extends VerifyClient {
    private static final Logger logger = Logger.getLogger(ResourceVerifyClient.class);
    protected boolean validate(URI u) {
        return "resource".equals(u.getScheme());
    }

    public boolean exists(URI u) {
        boolean ret = false;
        try {
            ret = PluginResourceUtils.exists(u);
        } catch (Throwable t) {
            logger.error(t);
        }
        
        return ret;
    }
    
    public boolean isDirectory(URI u) {
        return false;
    }


    public boolean isFile(URI u) {
        return false;
    }
}
