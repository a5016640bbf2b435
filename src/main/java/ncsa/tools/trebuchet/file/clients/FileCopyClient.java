/*
 * Copies one local file per entry, from the stage paths that CopyClient.run sets up, or links a
 * symlink again. Options are read once in initializeInternal. copy changes result only for a
 * timestamp skip or a failed source delete, so run's completed status stands otherwise. The stream
 * loop checks running under the client's lock before each write, so a copy stops between 8192-byte
 * blocks once running is false.
 */
package ncsa.tools.trebuchet.file.clients;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import ncsa.tools.common.exceptions.InitializationException;
import ncsa.tools.trebuchet.core.clients.CopyClient;
import ncsa.tools.trebuchet.core.data.CopyEntry;
import ncsa.tools.trebuchet.core.data.Status;
import ncsa.tools.trebuchet.core.types.TrebuchetConfiguration;

/**
 * Copies local files from paths[0] to paths[1].
 */
public class FileCopyClient extends CopyClient {

    protected boolean deleteSrc;
    protected boolean markFailedDeletes;
    protected boolean copyOnlyMoreRecent;
    protected boolean validateSizes;

    private boolean relinkSymlinks;

    protected void initializeInternal(TrebuchetConfiguration config) throws InitializationException {
        deleteSrc = config.hasMatch("copy-delete-src", "true", false);
        markFailedDeletes = config.hasMatch("copy-mark-failed-deletes", "true", false);
        copyOnlyMoreRecent = config.hasMatch("copy-only-more-recent", "true", false);
        validateSizes = config.hasMatch("copy-validate-sizes", "true", false);
        relinkSymlinks = config.hasMatch("copy-relink-symlinks", "true", false);
    }

    /**
     * A target not older than its source is left with only-more-recent. A symlink is linked again
     * with copy-relink-symlinks, else its content is copied. The source is deleted after a good
     * copy with delete-src; one that cannot be deleted marks the entry with mark-failed-deletes.
     */
    protected void copy() throws Throwable {
        File from = new File(paths[0]);
        File to = new File(paths[1]);
        // The test is >=, so a target with the same timestamp as its source is also left as it is.
        if(copyOnlyMoreRecent && to.exists() && to.lastModified() >= from.lastModified()) {
            result = Status.COPY_TIMESTAMP_ABORT;
            return;
        }
        if(relinkSymlinks && entry.getType().isSymlink()) {
            // The old target is removed first because createSymbolicLink fails on an existing
            // path; the delete result is ignored, so a missing target is fine.
            to.delete();
            Files.createSymbolicLink(to.toPath(), Paths.get(((CopyEntry)entry).getNormalizedSymlink()));
        } else {
            FileInputStream in = new FileInputStream(from);
            // out starts null so that finally closes only a stream that was opened; in is still
            // closed if opening the target fails.
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(to);
                byteStreamTransfer(in, out, from.length());
            } finally {
                in.close();
                if(out != null) {
                    out.close();
                }
            }
        }
        // Runs before the source delete, so a size mismatch throws and the source is kept.
        if(validateSizes && to.length() != from.length()) {
            throw new IOException("size of " + to + " differs from " + from);
        }
        // A failed delete does not throw: the copy still counts, and only mark-failed-deletes
        // turns result into DELETE_FAILED.
        if(deleteSrc && !from.delete()) {
            logger.warn("could not delete " + from);
            if(markFailedDeletes) {
                result = Status.DELETE_FAILED;
            }
        }
    }

    /**
     * Stops with an InterruptedIOException on halt. The bytes written are kept as the size of the
     * current stage, and reported every copy-update-chunk-size bytes.
     */
    protected void byteStreamTransfer(InputStream in, OutputStream out, long size) throws Throwable {
        CopyEntry ce = (CopyEntry)entry;
        byte[] buf = new byte[8192];
        long total = 0;
        long reported = 0;
        int n;
        while((n = in.read(buf)) != -1) {
            synchronized(this) {
                // Uses the same lock as run, so once running is false the block just read is
                // dropped and the copy ends with an InterruptedIOException.
                if(!running) {
                    throw new InterruptedIOException("halted: " + paths[0]);
                }
            }
            out.write(buf, 0, n);
            total += n;
            // tmp picks the size field that records progress: the tmp size in the first of two
            // stages, else the target size.
            if(tmp) {
                ce.setTmpSize(total);
            } else {
                ce.setTargetSize(total);
            }
            // A chunkSize of 0 turns progress updates off. Example: with chunkSize 10000 and full
            // 8192-byte reads, updates go out at 16384 and again at 32768, because reported jumps
            // to total each time.
            if(chunkSize > 0 && total - reported >= chunkSize) {
                reported = total;
                callback.update(ce);
            }
        }
    }

    protected boolean exists(String path) {
        return new File(path).exists();
    }

    protected boolean isDirectory(String path) {
        return new File(path).isDirectory();
    }
}
