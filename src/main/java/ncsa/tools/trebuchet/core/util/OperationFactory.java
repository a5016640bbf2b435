/*
 * Builds operation objects in an uninitialized state, each set up only with its targets. Targets
 * come in four forms: URI arrays that the converter turns into a cache, a cache object passed as
 * is, the id of a stored list, copy or scan cache, or a UriPattern. For touch, mkdir and delete on
 * URIs, Trebuchet.supportsExecutedOverride on the first URI decides whether the raw URIs become
 * override targets instead of a cache. The converter is the only state, and only the constructor
 * that takes a configuration passes one to it.
 */
package ncsa.tools.trebuchet.core.util;

import java.net.URI;

import ncsa.tools.common.types.uri.UriPattern;
import ncsa.tools.trebuchet.core.Trebuchet;
import ncsa.tools.trebuchet.core.cache.CopyCache;
import ncsa.tools.trebuchet.core.cache.ListCache;
import ncsa.tools.trebuchet.core.cache.OperationCache;
import ncsa.tools.trebuchet.core.converters.UriToCacheEntryConverter;
import ncsa.tools.trebuchet.core.operations.Copy;
import ncsa.tools.trebuchet.core.operations.Delete;
import ncsa.tools.trebuchet.core.operations.Ls;
import ncsa.tools.trebuchet.core.operations.LsCopy;
import ncsa.tools.trebuchet.core.operations.LsDelete;
import ncsa.tools.trebuchet.core.operations.LsTouch;
import ncsa.tools.trebuchet.core.operations.Mkdir;
import ncsa.tools.trebuchet.core.operations.Touch;
import ncsa.tools.trebuchet.core.types.TrebuchetConfiguration;

/**
 * A convenience class for getting all ops into cache.
 *
 *
 */
public final class 
    OperationFactory
{
    // ======================================================
    // Instance variables.
    // ======================================================
    
    private UriToCacheEntryConverter converter;

    // ======================================================
    // Constructors.
    // ======================================================

    public OperationFactory()
    {
        converter = new UriToCacheEntryConverter();
    }

    /**
     * The two constructors differ only in the converter: this one hands it the configuration, and
     * every cache later built from URI arrays is created by that converter.
     */
    public OperationFactory(TrebuchetConfiguration configuration)
    {
        converter = new UriToCacheEntryConverter(configuration);
    }

    // ======================================================
    // Public methods.
    // ======================================================

    public Ls createUninitializedListOperation(URI dir)
    {
        // Only the directory URI is set on a fresh Ls; no converter or cache is involved.
        Ls ls = new Ls();
        ls.setURI(dir);
        return ls;
    }

    /**
     * Same as the URI form, except that the Ls is given a pattern instead of a single directory.
     */
    public Ls createUninitializedListOperation(UriPattern pattern)
    {
        Ls ls = new Ls();
        ls.setPattern(pattern);
        return ls;
    }

    /**
     * A null or empty array throws IllegalArgumentException before any operation is created;
     * exceptions from the converter propagate, hence the throws Throwable.
     */
    public Touch createUninitializedTouchOperation( URI[] targetUris, String scannerId)
        throws Throwable
    {
        if ( targetUris == null || targetUris.length == 0 )
        {
            throw new IllegalArgumentException(
                "createUninitializedTouchOperation, faulty uri array");
        }

        Touch retval = new Touch();

        // Only the first URI is checked. If targetUris[0] supports an executed "touch", all of the
        // URIs become override targets and no cache is built, whatever the other URIs are.
        if( Trebuchet.supportsExecutedOverride(targetUris[0], "touch" ))
        {
            retval.setOverrideTargets(targetUris);
        }
        else
        {
            // Otherwise the converter builds the cache from the URIs and scannerId, and the Touch
            // holds that cache instead of the URIs.
            retval.setCache(converter.createCache(targetUris, scannerId));
        }

        return retval;
    }

    /**
     * Same as the two-argument touch factory, except that the recursive flag goes to the
     * converter; the flag is ignored when the override path is taken.
     */
    public Touch createUninitializedTouchOperation( URI[] targetUris, boolean recursive, String scannerId)
        throws Throwable
    {
        if ( targetUris == null || targetUris.length == 0 )
        {
            throw new IllegalArgumentException(
                "createUninitializedTouchOperation, faulty uri array");
        }

        Touch retval = new Touch();

        if( Trebuchet.supportsExecutedOverride(targetUris[0], "touch" ))
        {
            retval.setOverrideTargets(targetUris);
        }
        else
        {
            retval.setCache(converter.createCache(targetUris, recursive, scannerId));
        }
        
        return retval;
    }

    /**
     * The cache is set as given; no null or emptiness check is made here.
     */
    public Touch createUninitializedTouchOperation(OperationCache targets)
    {
        Touch retval = new Touch();
        retval.setCache(targets);
        return retval;
    }

    /**
     * Only the id of a stored list cache is recorded; the cache itself is not looked up here, so
     * an unknown id is not detected at this point.
     */
    public Touch createUninitializedTouchOperationFromListCache(String listCacheId)
    {
        Touch retval = new Touch();
        retval.setListCache(listCacheId);
        return retval;
    }

    public Touch createUninitializedTouchOperationFromCopyCache(String copyCacheId)
    {
        Touch retval = new Touch();
        retval.setCopyCache(copyCacheId);
        return retval;
    }

    /**
     * A pattern yields an LsTouch rather than a Touch, and no override check is made; nothing in
     * the body throws despite the throws clause.
     */
    public LsTouch createUninitializedTouchOperation(UriPattern pattern)
        throws Throwable
    {
        LsTouch lstouch = new LsTouch();
        lstouch.setPattern(pattern);
        return lstouch;
    }

    /**
     * The id is set through setCacheForScan, not setListCache as in the Touch variants.
     */
    public LsTouch createUninitializedTouchOperationFromPartial(String scanCacheId)
    {
        LsTouch lst = new LsTouch();
        lst.setCacheForScan(scanCacheId);
        return lst;
    }

    /**
     * Rejects a null or empty array like the touch factories, but the cache comes from
     * createCacheOfDirs, and there is no form without the recursive flag.
     */
    public Mkdir createUninitializedMkdirOperation( URI[] targetUris, boolean recursive, String scannerId )
    throws Throwable
    {
        if ( targetUris == null || targetUris.length == 0 )
        {
            throw new IllegalArgumentException(
                "createUninitializedMkdirOperation, faulty uri array");
        }

        Mkdir mkdir = new Mkdir();

        // The override key is "mkdir", again checked only on the first URI.
        if( Trebuchet.supportsExecutedOverride( targetUris[0], "mkdir"))
        {
            // allow overriding of targets for executed uris
            mkdir.setOverrideTargets(targetUris);
        }
        else
        {
            mkdir.setCache(converter.createCacheOfDirs(targetUris, recursive, scannerId));
        }

        return mkdir;
    }

    public Mkdir createUninitializedMkdirOperation(OperationCache targets)
    {
        Mkdir mk = new Mkdir();
        mk.setCache(targets);
        return mk;
    }

    public Mkdir createUninitializedMkdirOperationFromListCache(String listCacheId)
    {
        Mkdir mk = new Mkdir();
        mk.setListCache(listCacheId);
        return mk;
    }

    public Mkdir createUninitializedMkdirOperationFromCopyCache(String copyCacheId)
    {
        Mkdir mk = new Mkdir();
        mk.setCopyCache(copyCacheId);
        return mk;
    }

    /**
     * Same checks as the touch factory, with override key "delete"; the recursive variant below
     * differs only in the flag passed to the converter.
     */
    public Delete createUninitializedDeleteOperation( URI[] targetUris, String scannerId)
    throws Throwable
    {
        if ( targetUris == null || targetUris.length == 0 )
        {
            throw new IllegalArgumentException(
                "createUninitializedDeleteOperation, faulty uri array");
        }

        Delete delete = new Delete();

        if( Trebuchet.supportsExecutedOverride( targetUris[0], "delete" ))
        {
            delete.setOverrideTargets(targetUris);
        }
        else
        {
            delete.setCache( converter.createCache(targetUris, scannerId));
        }

        return delete;
    }

    public Delete createUninitializedDeleteOperation( URI[] targetUris, boolean recursive, String scannerId)
    throws Throwable
    {
        if ( targetUris == null || targetUris.length == 0 )
        {
            throw new IllegalArgumentException(
                "createUninitializedDeleteOperation, faulty uri array");
        }

        Delete delete = new Delete();

        if( Trebuchet.supportsExecutedOverride( targetUris[0], "delete" ))
        {
            delete.setOverrideTargets(targetUris);
        }
        else
        {
            delete.setCache( converter.createCache(targetUris, recursive, scannerId));
        }

        return delete;
    }

    public Delete createUninitializedDeleteOperation(OperationCache targets)
    {
        Delete delete = new Delete();
        delete.setCache(targets);
        return delete;
    }

    public Delete createUninitializedDeleteOperationFromListCache(String listCacheId)
    {
        Delete delete = new Delete();
        delete.setListCache(listCacheId);
        return delete;
    }

    public Delete createUninitializedDeleteOperationFromCopyCache(String copyCacheId)
    {
        Delete delete = new Delete();
        delete.setCopyCache(copyCacheId);
        return delete;
    }

    /**
     * Deleting a whole directory yields an LsDelete, and its override key is "scanned-delete", not
     * "delete".
     */
    public LsDelete createUninitializedDeleteDirOperation(URI dir)
    throws Throwable
    {
        // Only a null dir is rejected, since a single URI is taken rather than an array.
        if ( dir == null )
        {
            throw new IllegalArgumentException(
                "createUninitializedDeleteDirOperation, dir was null");
        }

        LsDelete lsd = new LsDelete();

        if( Trebuchet.supportsExecutedOverride(dir, "scanned-delete" ))
        {
            // The directory is wrapped in a one-element array so that it uses the same
            // override-target setter as the array-based factories.
            lsd.setOverrideTargets(new URI[]{dir});
        }
        else
        {
            lsd.setDir( dir );
        }

        return lsd;
    }

    /**
     * A pattern also yields an LsDelete, but no override check is made and the pattern is set as
     * given.
     */
    public LsDelete createUninitializedDeleteOperation(UriPattern pattern)
    {
        LsDelete lsd = new LsDelete();
        lsd.setPattern(pattern);
        return lsd;
    }

    public LsDelete createUninitializedDeleteOperationFromPartial(String scanCacheId)
    {
        LsDelete ld = new LsDelete();
        ld.setCacheForScan(scanCacheId);
        
        return ld;
    }

    /**
     * None of the Copy factories checks its arguments or calls supportsExecutedOverride; sources,
     * destination and scannerId go straight to the converter, whose exceptions propagate.
     */
    public Copy createUninitializedCopyOperation(URI[] sources, URI destination,
    	String scannerId)
    throws Throwable
    {
        Copy copy = new Copy();
        copy.setCache( converter.createCache(sources, destination, scannerId) );
        return copy;
    }

    /**
     * Takes an array of destinations rather than one shared destination; how the two arrays are
     * paired is decided by the converter.
     */
    public Copy createUninitializedCopyOperation(URI[] sources, URI[] destinations,
        String scannerId)
    throws Throwable
    {
        Copy copy = new Copy();
        copy.setCache( converter.createCache(sources, destinations, scannerId) );
        return copy;
    }

    /**
     * Same as the array-to-array form, with the recursive flag also passed to the converter.
     */
    public Copy createUninitializedCopyOperation(URI[] sources, URI[] destinations,
    	boolean recursive, String scannerId)
    throws Throwable
    {
        Copy copy = new Copy();
        copy.setCache( converter.createCache(sources, destinations, recursive, scannerId) );
        return copy;
    }

    public Copy createUninitializedCopyOperation(CopyCache copyTargets)
    {
        Copy copy = new Copy();
        copy.setCache( copyTargets );
        return copy;
    }

    /**
     * The source directory and target are set separately; no pattern or cache is involved.
     */
    public LsCopy createUninitializedCopyDirOperation(URI sourceDir, URI targetDir)
    {
        LsCopy copy = new LsCopy();
        copy.setSourceDir( sourceDir );
        copy.setTarget( targetDir );
        return copy;
    }

    /**
     * Both createUninitializedCopyOperations helpers below build their LsCopy objects through this
     * method, wrapping each source URI in a UriPattern.
     */
    public LsCopy createUninitializedCopyOperation(UriPattern scanTarget, URI destination)
    {
        LsCopy copy = new LsCopy();
        copy.setPattern( scanTarget );
        copy.setTarget( destination );
        return copy;
    }

    /**
     * Takes the ListCache object itself, while the FromListCache variant takes only its id; both
     * go through setCacheForScan.
     */
    public LsCopy createUninitializedCopyOperation(ListCache cache, URI destination)
    {
        LsCopy copy = new LsCopy();
        copy.setCacheForScan( cache );
        copy.setTarget( destination);
        return copy;
    }

    public LsCopy createUninitializedCopyOperationFromListCache(String scanCacheId, URI destination)
    {
        LsCopy copy = new LsCopy();
        copy.setCacheForScan( scanCacheId );
        copy.setTarget( destination);
        return copy;
    }

    public LsCopy[] createUninitializedCopyOperations(URI[] sourceDirs, URI[] targetDirs )
    {
        // Pairs are matched by index, so the lengths must agree: 3 sources and 2 targets throw
        // before any LsCopy is built, and a null array throws NullPointerException here.
        if ( sourceDirs.length != targetDirs.length )
        {
            throw new IllegalArgumentException(
                "source and target arrays are not same length: " + sourceDirs.length +
                ", " + targetDirs.length );
        }
        LsCopy[] retval = new LsCopy[ sourceDirs.length ];
        for ( int i = 0; i < retval.length; ++i )
        {
            // Each source becomes its own UriPattern; sources {a, b} with targets {x, y} give one
            // LsCopy from a to x and one from b to y, and empty arrays give an empty result.
            retval[i] = createUninitializedCopyOperation(
                new UriPattern( sourceDirs[i] ), targetDirs[i] );
        }
        return retval;
    }

    public LsCopy[] createUninitializedCopyOperations(URI[] sourceDirs, URI targetDir )
    {
        // Every source shares the one target directory; an empty sourceDirs yields an empty array,
        // and a null one throws NullPointerException.
        LsCopy[] retval = new LsCopy[ sourceDirs.length ];
        for ( int i = 0; i < retval.length; ++i )
        {
            retval[i] = createUninitializedCopyOperation(
                new UriPattern( sourceDirs[i] ), targetDir );
        }
        return retval;
    }

    /**
     * Only the copy cache id is stored; nothing in the body throws despite the throws clause.
     */
    public Copy createUninitializedCopyOperation(String cacheId)
        throws Throwable
    {
        Copy c = new Copy();
        c.setCopyCache(cacheId);
        return c;
    }

    /**
     * Both inputs are cache ids, one set through setCacheForScan and one through setCopyCache;
     * unlike the other LsCopy factories, no destination URI is set.
     */
    public LsCopy createUninitializedCopyOperation(String scanCacheId, String targetCacheId)
        throws Throwable
    {
        LsCopy cp = new LsCopy();
        cp.setCacheForScan(scanCacheId);
        cp.setCopyCache(targetCacheId);
        return cp;
    }
}
