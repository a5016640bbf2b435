package ncsa.tools.trebuchet.file.clients;

import java.io.File;
import java.io.IOException;

import ncsa.tools.trebuchet.core.clients.MkDirClient;
import ncsa.tools.trebuchet.core.data.CopyEntry;

/**
 * Makes one local directory; an existing directory is fine. A copy's directory is made with its
 * parents, as skip-empty-dirs makes only the direct parent of a file.
 */
public class FileMkDirClient extends MkDirClient {

    protected void makeEntryDir(String path) throws Throwable {
        File f = new File(path);
        if(!(entry instanceof CopyEntry ? f.mkdirs() : f.mkdir()) && !f.isDirectory()) {
            throw new IOException("could not make " + f);
        }
    }
}
