package ncsa.tools.trebuchet.file.clients;

import java.io.File;
import java.io.IOException;

import ncsa.tools.trebuchet.core.clients.TouchClient;

/**
 * A missing entry is created (its parents with touch-make-parent). A file then gets the
 * touch-timestamp or the current time; a directory is otherwise left alone.
 */
public class FileTouchClient extends TouchClient {

    protected void create(String path) throws Throwable {
        touch(path);
    }

    protected void touch(String path) throws Throwable {
        File f = new File(path);
        boolean dir = entry.getType().isDirectory();
        if(!f.exists()) {
            if(createParent) {
                f.getParentFile().mkdirs();
            }
            if(dir ? !f.mkdir() : !f.createNewFile()) {
                throw new IOException("could not create " + f);
            }
        }
        if(!dir && !f.setLastModified(timestamp == null ? System.currentTimeMillis() : timestamp.longValue())) {
            throw new IOException("could not touch " + f);
        }
    }
}
