/*
 * Copies entries listed from plugin resources: plain files go through the inherited file copy,
 * while bundle resources and jar files are read as a stream from the bundle named by bundleId and
 * written to the target path. Entries of any other type, such as directories, are passed over
 * without copying.
 */
package ncsa.tools.trebuchet.resource.clients;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import ncsa.tools.common.data.resource.ResourceType;
import ncsa.tools.common.eclipse.util.PluginResourceUtils;
import ncsa.tools.common.exceptions.InitializationException;
import ncsa.tools.trebuchet.core.exceptions.FatalErrorDuringOperationException;
import ncsa.tools.trebuchet.core.types.TrebuchetConfiguration;
import ncsa.tools.trebuchet.file.clients.FileCopyClient;

public class ResourceCopyClient extends FileCopyClient {
    
    private String bundleId;

    protected void initializeInternal(TrebuchetConfiguration config) throws InitializationException {
        // Source deletion, failed-delete marking, newer-only copying and size checks are all
        // turned off for this client.
        deleteSrc = false;
        markFailedDeletes = false;
        copyOnlyMoreRecent = false;
        validateSizes = false;
    }
    
    protected void copy() throws Throwable{
        ResourceType type = entry.getType();
        if(type.isFile()) {
            super.copy();
        } else if(type.isBundleResource() || type.isJarFile()){
            copyFromResourceStream();
        }
    }
    
    private void copyFromResourceStream() throws Throwable {
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            is = PluginResourceUtils.getResourceAsStream(bundleId, paths[0].substring(1));
            fos = new FileOutputStream(new File(paths[1]));
        } catch(IOException ioe) {
            if(is != null) {
                is.close();
            }
            throw new FatalErrorDuringOperationException(ioe);
        }
        try {
            byteStreamTransfer(is, fos, -1L);
        } finally {
            try{
                fos.close();
                is.close();
            } catch(IOException ioe) {
                //ignore
            }
        }
    }

    /**
     * Sets the bundle id to use when retrieving resources from the bundle.
     * @param bundleId The bundle id to set.
     */
    public void setBundleId(String bundleId) {
        this.bundleId = bundleId;
    }
}
