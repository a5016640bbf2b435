package ncsa.tools.trebuchet.file.clients;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import ncsa.tools.common.exceptions.InitializationException;
import ncsa.tools.trebuchet.core.ISupportsExecutedOverride;
import ncsa.tools.trebuchet.core.clients.DeleteClient;
import ncsa.tools.trebuchet.core.types.TrebuchetConfiguration;

/**
 * Deletes one local file or empty directory.
 */
public class FileDeleteClient extends DeleteClient implements ISupportsExecutedOverride {

    private boolean failOnError;

    protected void initializeInternal(TrebuchetConfiguration configuration) throws InitializationException {
        super.initializeInternal(configuration);
        failOnError = configuration.hasMatch("delete-fail-on-error", "true", false);
    }

    /**
     * Deletes each uri; the first failure is thrown with delete-fail-on-error, and the failures
     * are logged otherwise.
     */
    public void executeOverride(URI[] executionUris) throws Throwable {
        for(int i = 0; i < executionUris.length; i++) {
            try {
                delete(executionUris[i].getPath());
            } catch(Throwable t) {
                if(failOnError) {
                    throw t;
                }
                logger.error("could not delete " + executionUris[i], t);
            }
        }
    }

    /**
     * A path that no longer exists counts as deleted, as it does for an entry offered again on restart.
     */
    protected void delete(String path) throws Throwable {
        File f = new File(path);
        if(!f.delete() && f.exists()) {
            throw new IOException("could not delete " + f);
        }
    }
}
