package ncsa.tools.trebuchet.file.clients;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import ncsa.tools.common.data.resource.RelativeUriPath;
import ncsa.tools.common.data.resource.ResourceType;
import ncsa.tools.common.exceptions.InitializationException;
import ncsa.tools.common.exceptions.ParseException;
import ncsa.tools.trebuchet.core.cache.ListCache;
import ncsa.tools.trebuchet.core.clients.ListClient;
import ncsa.tools.trebuchet.core.data.ListEntry;
import ncsa.tools.trebuchet.core.types.TrebuchetConfiguration;
import ncsa.tools.trebuchet.file.parsers.JavaIOFileParser;

/**
 * Lists "file" URIs with java.io.File.
 */
public class FileListClient extends ListClient {

    protected void initializeInternal(TrebuchetConfiguration config) throws InitializationException {
    }

    protected void setParser() throws InitializationException {
        parser = new JavaIOFileParser();
    }

    protected boolean validate(URI key) {
        return key != null && "file".equals(key.getScheme());
    }

    /**
     * Children are added in name order. The root listing (a path without a name) first offers the
     * base itself as ".", which the parser keeps only with list-include-self. A directory that
     * cannot be read fails with list-fail-on-error and is logged otherwise; any other failure is
     * rethrown as an IOException with its message, as this signature requires.
     */
    protected void shallowList(URI uri, RelativeUriPath dir, ListCache cache) throws ParseException, IOException {
        File d = new File(uri.getPath());
        File[] files = d.listFiles();
        if(files == null) {
            if(failOnError) {
                throw new IOException("could not list " + d);
            }
            logger.error("could not list " + d);
            return;
        }
        Arrays.sort(files);
        try {
            if(dir.getName() == null) {
                add(dir, new File(d, "."), cache);
            }
            for(int i = 0; i < files.length && !halted; i++) {
                add(dir, files[i], cache);
            }
        } catch(Throwable t) {
            throw new IOException(t.getMessage(), t);
        }
    }

    /**
     * A symbolic link gets its target as resolved path, and type "l" unless
     * list-process-symlinks, when a linked directory is listed through.
     */
    protected void postProcessPotentialSymlink(URI u, ListEntry le) throws Throwable {
        Path p = Paths.get(u);
        if(Files.isSymbolicLink(p)) {
            le.getRelativePath().setResolvedPath(Files.readSymbolicLink(p).toString());
            if(!processSymlinks) {
                le.setType(new ResourceType('l'));
            }
        }
    }

    private void add(RelativeUriPath dir, File f, ListCache cache) throws Throwable {
        ListEntry le = parser.parse(dir, f, excludeHidden, includeSelf);
        if(le != null) {
            postProcessPotentialSymlink(f.toURI(), le);
        }
        maybeAdd(le, cache);
    }
}
