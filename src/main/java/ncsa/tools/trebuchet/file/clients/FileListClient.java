package ncsa.tools.trebuchet.file.clients;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ncsa.tools.common.data.resource.RelativeUriPath;
import ncsa.tools.common.data.resource.ResourceType;
import ncsa.tools.common.exceptions.InitializationException;
import ncsa.tools.common.exceptions.ParseException;
import ncsa.tools.trebuchet.core.cache.ListCache;
import ncsa.tools.trebuchet.core.clients.ListClient;
import ncsa.tools.trebuchet.core.data.ListEntry;
import ncsa.tools.trebuchet.core.parsers.StandardUNIXListParser;
import ncsa.tools.trebuchet.core.types.TrebuchetConfiguration;
import ncsa.tools.trebuchet.file.parsers.JavaIOFileParser;

/**
 * Lists "file" URIs with "ls -la" when list-unix-scan is true, and with java.io.File otherwise.
 */
public class FileListClient extends ListClient {

    private boolean unixScan;

    protected void initializeInternal(TrebuchetConfiguration config) throws InitializationException {
        unixScan = config.hasMatch("list-unix-scan", "true", false);
        if(unixScan) {
            parser = new StandardUNIXListParser();
        }
    }

    protected void setParser() throws InitializationException {
        parser = new JavaIOFileParser();
    }

    protected boolean validate(URI uri) {
        return uri != null && "file".equals(uri.getScheme());
    }

    /**
     * Children are added in name order. The root listing (a path without a name) first offers the
     * base itself as ".", which the parser keeps only with list-include-self. A directory that
     * cannot be read fails with list-fail-on-error and is logged otherwise; any other failure is
     * rethrown as an IOException with its message, as this signature requires.
     */
    protected void shallowList(URI uri, RelativeUriPath dir, ListCache cache) throws ParseException, IOException {
        File d = new File(uri.getPath());
        Object[] files = unixScan ? longList(d) : d.listFiles();
        if(files == null) {
            if(failOnError) {
                throw new IOException("could not list " + d);
            }
            logger.error("could not list " + d);
            return;
        }
        try {
            if(!unixScan) {
                Arrays.sort(files);
                if(dir.getName() == null) {
                    add(dir, d, new File(d, "."), cache);
                }
            }
            for(int i = 0; i < files.length && !halted; i++) {
                add(dir, d, files[i], cache);
            }
        } catch(Throwable t) {
            throw new IOException(t.getMessage(), t);
        }
    }

    /**
     * A symbolic link gets its target as resolved path, and type "l" unless
     * list-process-symlinks, when it takes its target's type and a linked directory is listed through.
     */
    protected void postProcessPotentialSymlink(URI u, ListEntry le) throws Throwable {
        Path p = Paths.get(u);
        if(Files.isSymbolicLink(p)) {
            le.getRelativePath().setResolvedPath(Files.readSymbolicLink(p).toString());
            le.setType(new ResourceType(!processSymlinks ? 'l' : Files.isDirectory(p) ? 'd' : '-'));
        }
    }

    private void add(RelativeUriPath dir, File d, Object item, ListCache cache) throws Throwable {
        ListEntry le = parser.parse(dir, item, excludeHidden, includeSelf && dir.getName() == null);
        if(le != null) {
            postProcessPotentialSymlink(new File(d, le.getRelativePath().getName()).toURI(), le);
        }
        maybeAdd(le, cache);
    }

    /**
     * The lines of "ls -la" on d in the C locale, whose month names the parser reads; null when
     * ls exits 2, as for a path that is no readable directory. An entry that vanished while it
     * was listed gives exit 1 and '?' in place of its mode, and is left out.
     */
    private String[] longList(File d) throws IOException {
        ProcessBuilder pb = new ProcessBuilder(new String[] {"ls", "-la", d.getPath() + "/"});
        pb.environment().put("LC_ALL", "C");
        pb.redirectError(ProcessBuilder.Redirect.DISCARD);
        Process p = pb.start();
        List lines = new ArrayList();
        BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
        try {
            String line;
            while((line = in.readLine()) != null) {
                if(line.indexOf('?') != 1) {
                    lines.add(line);
                }
            }
            if(p.waitFor() > 1) {
                return null;
            }
        } catch(InterruptedException e) {
            throw new IOException("interrupted listing " + d, e);
        } finally {
            in.close();
        }
        return (String[])lines.toArray(new String[0]);
    }
}
