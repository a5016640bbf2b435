package ncsa.tools.trebuchet.core.converters;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import ncsa.tools.common.data.resource.RelativeUriPath;
import ncsa.tools.common.data.resource.ResourceType;
import ncsa.tools.common.util.PathUtils;
import ncsa.tools.common.util.UriUtils;
import ncsa.tools.trebuchet.core.cache.CopyCache;
import ncsa.tools.trebuchet.core.cache.ListCache;
import ncsa.tools.trebuchet.core.data.CacheHeader;
import ncsa.tools.trebuchet.core.data.CopyEntry;
import ncsa.tools.trebuchet.core.data.ListEntry;
import ncsa.tools.trebuchet.core.types.TrebuchetConfiguration;

/**
 * Convenience methods for converting from a "list" of file uris to a cache
 *
 */

public final class UriToCacheEntryConverter {
    private TrebuchetConfiguration configuration;
    /**
     * Default constructor
     */
    public UriToCacheEntryConverter() {
    }
    
    public UriToCacheEntryConverter(TrebuchetConfiguration configuration) {
        this.configuration = configuration;
    }
    
    /**
     * Creates a list cache for a list of uris, not collecting directories.
     *
     * @param uris Uris to collect
     * @param cacheId Cache identifier
     * @return Cache
     */
    public ListCache createCache(URI[] uris, String cacheId)
        throws Throwable {
        return (createCache(uris, false, cacheId));
    }
    
    /**
     * Creates a list cache for a list of uris, collecting only directories, optionally
     * collecting all ancestors.
     *
     * @param uris Uris to collect
     * @param includeAncestors If true, ancestors of each uri will also be added
     * @param cacheId Cache identifier
     * @return Cache
     */
    public ListCache createCacheOfDirs(URI[] uris, boolean includeAncestors, String cacheId) throws Throwable {
        return (createCache(uris, includeAncestors, true, cacheId));
    }
    
    /**
     * Creates a list cache for a list of uris, optionally collecting all ancestors.
     *
     * @param uris Uris to collect
     * @param includeAncestors If true, ancestors of each uri will also be added
     * @param cacheId Cache identifier
     * @return List cache
     */
    public ListCache createCache(URI[] uris, boolean includeAncestors, String cacheId)
        throws Throwable {
        return (createCache(uris, includeAncestors, false, cacheId));
    }
    
    /**
     * Creates a list cache for a list of uris, optionally collecting all ancestors.
     *
     * @param uris Uris to collect
     * @param includeAncestors If true, ancestors of each uri will also be added
     * @param directories If true, only directories will be collected.
     * @param cacheId Cache identifier
     * @return List cache
     */
    public ListCache createCache(URI[] uris,
                                 boolean includeAncestors,
                                 boolean directories,
                                 String cacheId)
        throws Throwable {
        // Every later step reads uris[0], so a null or empty array is rejected here rather than
        // failing on the index.
        if ((uris == null) || (uris.length == 0)) {
            throw new IllegalArgumentException("cannot create cache: no uris");
        }
        CacheHeader header = new CacheHeader();
        header.setConfiguration(configuration);
        // The target uri, derived from the first uri, is also the base for relative paths, because
        // addEntry falls back to it when no source base is set.
        header.setTargetUri(UriUtils.getUri(uris[0], null));
        ListCache cache = new ListCache(header, cacheId);
        // Entries are added only between open and close; the cache is closed before it is
        // returned.
        cache.open();
        addEntries(uris, cache, includeAncestors, directories);
        cache.close();
        return (cache);
    }

    /**
     * Creates a cache for a list of source files - target directory pairs.  No ancestors are included.
     *
     * @param uris Uris to collect
     * @param targetDir Directory for storing them.
     * @param cacheId Cache identifier
     * @return CopyCache
     */
    public CopyCache createCache(URI[] uris,
                                 URI targetDir,
                                 String cacheId)
        throws Throwable {
        if ((uris == null) || (uris.length == 0)) {
            throw new IllegalArgumentException("cannot create cache: no source uris");
        }
        if (targetDir == null) {
            throw new IllegalArgumentException("cannot create cache: no target uri");
        }
        CacheHeader header = new CacheHeader();
        header.setConfiguration(configuration);
        // The source base is derived from the first source; every later source must share its
        // connection or addEntry rejects it.
        header.setSourceBaseUri(UriUtils.getUri(uris[0], null));
        header.setTargetUri(targetDir);
        // Must run after both source and target are set, since it returns early if either is null,
        // and before any entry is added, because addEntry reads the tmp dir to build temporary
        // paths.
        header.maybeGenerateTemporaryTarget();
        CopyCache cache = new CopyCache(header, cacheId);
        cache.open();
        addEntries(uris, targetDir, cache);
        cache.close();
        return (cache);
    }

    /**
     * Creates a cache for a list of source files.  No ancestors are included.
     *
     * @param uris Uris to collect
     * @param targetUris targetUris for storing them.
     * @param cacheId Cache identifier
     * @return CopyCache
     */
    public CopyCache createCache(URI[] uris,
                                 URI[] targetUris,
                                 String cacheId)
        throws Throwable {
        return (createCache(uris, targetUris, false, cacheId));
    }
    
    /**
     * Creates a cache for a list of source files.  Directory entries for the ancestors
     * of each target uri may also optionally be added.
     * 
     * @param uris Uris to collect
     * @param targetUris targetUris for storing them.
     * @param includeAncestors If true, ancestors will be added. 
     * @param cacheId Cache identifier
     * @return CopyCache
     */
    public CopyCache createCache(URI[] uris,
                                 URI[] targetUris,
                                 boolean includeAncestors,
                                 String cacheId)
        throws Throwable {
        if ((uris == null) || (uris.length == 0)) {
            throw new IllegalArgumentException("cannot create cache: no source uris");
        }
        if (targetUris == null) {
            throw new IllegalArgumentException("cannot create cache: no target uris");
        }
        CacheHeader header = new CacheHeader();
        header.setConfiguration(configuration);
        URI sourceBase = UriUtils.getUri(uris[0], null);
        // Both bases come from element 0, so each pair must share a connection with the first
        // pair.
        URI targetBase = UriUtils.getUri(targetUris[0], null);
        header.setSourceBaseUri(sourceBase);
        header.setTargetUri(targetBase);
        // Same ordering rule as the single-target variant: tmp dir first, entries after.
        header.maybeGenerateTemporaryTarget();
        CopyCache cache = new CopyCache(header, cacheId);
        cache.open();
        addEntries(uris, targetUris, cache, includeAncestors);
        cache.close();
        return (cache);
    }

    /**
     * Adds non-directory entries for each uri in the array, optionally adding ancestors.
     *
     * @param uris Uris to collect
     * @param cache List cache being constructed
     * @param includeAncestors If true, ancestors are added
     */
    public void addEntries(URI[] uris, ListCache cache, boolean includeAncestors)
        throws Throwable {
        addEntries(uris, cache, includeAncestors, false);
    }

    /**
     * Adds entries for each uri in the array.
     *
     * @param uris Uris to collect
     * @param cache List cache being constructed
     * @param includeAncestors If true, ancestors are added
     * @param directories If true, directories are added (rather than files).
     */
    public void addEntries(URI[] uris, ListCache cache, boolean includeAncestors, boolean directories)
        throws Throwable {
        if (uris == null) {
            return;
        }
        // The map is created only when ancestors are wanted and is only read under the same flag.
        Map map = null;
        if (includeAncestors) {
            map = new HashMap();
        }
        for (int i = 0; i < uris.length; i++) {
            if (includeAncestors) {
                // Ancestors are added before the uri itself, so a directory entry always precedes
                // its contents. The map keeps a directory shared by several uris from being added
                // twice; e.g. a/b/x and a/b/y add a and a/b once each.
                URI[] ancestors = PathUtils.enumerateAncestorsExcludeSelf(uris[i]);
                for (int j = 0; j < ancestors.length; j++) {
                    if (!map.containsKey(ancestors[j])) {
                        addEntry(ancestors[j], cache, true);
                        map.put(ancestors[j], null);
                    }
                }
            }
            // Only the uri itself follows the directories flag; ancestors are always added as
            // directories.
            addEntry(uris[i], cache, directories);
        }
    }
    
    /**
     * Adds an entry to the cache.
     *
     * @param uri The uri to add
     * @param cache Cache being constructed
     * @param directory If true, a directory will be added.
     */
    public void addEntry(URI uri, ListCache cache, boolean directory)
        throws Throwable {
        // A null uri is skipped silently rather than rejected.
        if (uri == null) {
            return;
        }
        // A resource uri stands for a set of files, so it cannot map to a single entry.
        if (
            ("resource".equals(uri.getScheme()))) {
            throw new IllegalArgumentException(uri + ": cannot convert resource uri to entry without scanning");
        }
        if (cache == null) {
            throw new IOException("cache was null");
        }
        CacheHeader header = cache.getHeader();
        URI sourceBaseUri = header.getSourceBaseUri();
        // A list cache built by createCache has only a target uri, which then serves as the base
        // for relative paths.
        if (sourceBaseUri == null) {
            sourceBaseUri = header.getTargetUri();
        }
        if (sourceBaseUri == null) {
            throw new IOException(cache.getCacheId() + " has no connection info");
        }
        // The path is stored relative to the base, so only uris under that base give meaningful
        // paths.
        RelativeUriPath path = new RelativeUriPath(sourceBaseUri, uri, true);
        ListEntry entry = new ListEntry();
        entry.setRelativePath(path);
        if (directory) {
            entry.setType( new ResourceType('d'));
        } else {
            entry.setType( new ResourceType('-'));
        }
        cache.addEntry(entry);
    }
    
    /**
     * Adds an array of file uris to a copy cache.  The source uris and target uris must match
     * element-wise (e.g. uris[0], copied to targetUris[0]).
     *
     * @param uris Source uris
     * @param targetUris Target uris
     * @param cache Cache being constructed
     * @param includeAncestors If true, targetUri directories associated with each targetUri file will be created.
     */
    public void addEntries(URI[] uris, URI[] targetUris, CopyCache cache, boolean includeAncestors)
        throws Throwable {
        // A null array on either side adds nothing and does not fail.
        if ((uris == null) || (targetUris == null)) {
            return;
        }
        // Sources and targets pair by index, so both arrays must have the same length.
        if (uris.length != targetUris.length) {
            throw new IllegalArgumentException(
                "array sizes do not match: files " + uris.length + ", to " + targetUris.length);
        }
        Map map = null;
        if (includeAncestors) {
            map = new HashMap();
        }
        // A one-element array lets the called method advance a counter shared by every entry of
        // this call.
        int[] duplicateCounter = new int[1];
        for (int i = 0; i < uris.length; i++) {
            if (includeAncestors) {
                // Ancestors come from the target side, because they are directories to create at
                // the destination; each is added once, with no source.
                URI[] ancestors = PathUtils.enumerateAncestorsExcludeSelf(targetUris[i]);
                for (int j = 0; j < ancestors.length; j++) {
                    if (!map.containsKey(ancestors[j])) {
                        addEntry(null, ancestors[j], cache, duplicateCounter);
                        map.put(ancestors[j], null);
                    }
                }
            }
            addEntry(uris[i], targetUris[i], cache, duplicateCounter);
        }
    }
    
    /**
     * Adds source uris to a copy cache.  Target uris are created from the source uris and
     * the target directory.
     *
     * @param uris Source uris.
     * @param targetDir Target directory
     * @param cache Copy cache being constructed
     */
    public void addEntries(URI[] uris, URI targetDir, CopyCache cache)
        throws Throwable {
        if ((uris == null) || (targetDir == null)) {
            return;
        }
        int[] duplicateCounter = new int[1];
        for (int i = 0; i < uris.length; i++) {
            // Null sources are skipped instead of failing the whole batch.
            if (uris[i] == null) continue;
            // The target keeps the source's file name, e.g. source .../data/a.txt with targetDir
            // .../out gives .../out/a.txt; two sources with the same name get the same target.
            URI targetPath = PathUtils.concatenate(targetDir, PathUtils.getName(uris[i]));
            addEntry(uris[i], targetPath, cache, duplicateCounter);
        }
    }
    
    /**
     * Adds an entry to a copy cache.  The source uri is optional, for a target directory
     *
     * @param entrySourceUri Source uri (optional)
     * @param entryTargetUri Target uri
     * @param cache Copy cache being constructed
     * @param duplicateCounter Counter used to give each temporary file a distinct name;
     * incremented for every source entry placed in the temporary directory
     */
    public void addEntry(URI entrySourceUri,
                         URI entryTargetUri,
                         CopyCache cache,
                         int[] duplicateCounter)
        throws Throwable {
        // A null target adds nothing. A null source is allowed and marks a directory entry.
        if (entryTargetUri == null) {
            return;
        }
        if (entrySourceUri != null) {
            if ("resource".equals(entrySourceUri.getScheme())) {
                throw new IllegalArgumentException(entrySourceUri + ": cannot convert resource uri to entry without scanning");
            }
        }
        if (cache == null) {
            throw new IOException("cache was null");
        }
        CacheHeader header = cache.getHeader();
        URI sourceBaseUri = header.getSourceBaseUri();
        URI tmpDir = header.getTmpDir();
        URI targetUri = header.getTargetUri();
        if (entrySourceUri != null) {
            // Every source must share a connection with the header's source base, and every target
            // with its target uri, so one cache covers a single source-to-target connection pair.
            if (!UriUtils.haveSameConnection(entrySourceUri, sourceBaseUri)) {
                throw new IllegalArgumentException("different src connections: " + entrySourceUri + ", " + sourceBaseUri);
            }
        }
        if (!UriUtils.haveSameConnection(entryTargetUri, targetUri)) {
            throw new IllegalArgumentException("different src connections: " + entryTargetUri + ", " + targetUri);
        }
        CopyEntry entry = new CopyEntry();
        // Whether a source is present decides the entry type: present gives a file, absent gives a
        // directory.
        if (entrySourceUri != null) {
            entry.setType( new ResourceType('-'));
            entry.setNormalizedSrcPath(PathUtils.getNormalizedPath(entrySourceUri));
        } else {
            entry.setType( new ResourceType('d'));
        }
        entry.setNormalizedTgtPath(PathUtils.getNormalizedPath(entryTargetUri));
        // A temporary path is set only for files, and only when the header has a tmp dir. The
        // counter value is read, then incremented, so the first such entry gets 0 and the next 1,
        // keeping equal source names apart in the one tmp dir.
        if ((entrySourceUri != null) && (tmpDir != null)) {
            entry.setNormalizedTmpPath(PathUtils.getNormalizedPath(PathUtils.concatenate(tmpDir, PathUtils.getURIName(PathUtils.duplicateName(entrySourceUri.getPath(),
                                                                                                                       duplicateCounter[0]++)))));
        }
        cache.addEntry(entry);
    }
}
