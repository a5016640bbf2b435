package ncsa.tools.trebuchet.core.data;

import java.io.File;
import java.net.URI;
import java.nio.ByteBuffer;

import ncsa.tools.common.types.uri.UriPattern;
import ncsa.tools.common.util.XmlUtils;
import ncsa.tools.trebuchet.core.Trebuchet;
import ncsa.tools.trebuchet.core.types.TrebuchetConfiguration;
import ncsa.tools.trebuchet.core.util.TrebuchetExtensionFactory;

/**
 * Layout: the 9 bytes of CacheEntry, cacheSize (4), currentDepth (4), depthStartPosition (8), then
 * five 4-byte lengths, then the variable strings in the same order as those lengths.
 */
public class CacheHeader extends CacheEntry {
    /** Length of the fixed-size part of the header */
    public static final int HEADER_LENGTH = 45;     
    /** For assistance in quickly parsing the header buffer */
    public static final int[] FIXED_LENGTH_BYTES = new int[] { 25, 29, 33, 37, 41 };
    
    /** size of cache, in entries */
    private int cacheSize = 0;
    /** current depth */
    private int currentDepth = 0;
    /** start position for this depth */
    private long depthStartPosition = 0;
    /** source base uri (for copy operations) */
    private URI sourceBaseUri = null;
    /** target uri OR collection-base uri that is being collected */
    private URI targetUri = null;
    /** if set, the tmp directory */
    private URI tmpDir;
    /** iff used for a collection, defines the pattern tracked */
    private UriPattern pattern = null;
    /** configuration information for a collection */
    private TrebuchetConfiguration configuration;
    /** length of the pattern */
    private int plen = 0;
    /** length of the configuration */
    private int clen = 0;

    /**
     * Default constructor
     */
    public CacheHeader() {
    }

    /**
     * Constructor from buffer
     */
    public CacheHeader(ByteBuffer buffer) {
        this();
        initialize(buffer);
    }

    /**
     * Serializes this header to the buffer
     * @param buffer Target buffer.
     */
    public void toBuffer(ByteBuffer buffer) {
        super.toBuffer(buffer);
        buffer.putInt( cacheSize );
        buffer.putInt( currentDepth );
        buffer.putLong( depthStartPosition );
        String targetString = (targetUri == null ? "" : targetUri.toString());
        String sourceString = (sourceBaseUri == null ? "" : sourceBaseUri.toString());
        String tmpString = (tmpDir == null ? "" : tmpDir.toString());
        String patternString = (pattern == null ? "" : pattern.asElement().asXML());
        String configString = (configuration == null ? "" : configuration.asElement().asXML());
        // plen and clen are recorded before the length ints are written, so the values length()
        // uses match what is written.
        plen = patternString.getBytes().length;
        clen = configString.getBytes().length;
        buffer.putInt( targetString.getBytes().length );
        buffer.putInt( sourceString.getBytes().length );
        buffer.putInt( tmpString.getBytes().length );
        buffer.putInt( plen );
        buffer.putInt( clen );
        // A null field is written as length 0 with no bytes. On read, a length of 0 leaves the
        // field null.
        if (!"".equals(targetString)) {
            buffer.put( targetString.getBytes() );
        }
        if (!"".equals(sourceString)) {
            buffer.put( sourceString.getBytes() );
        }
        if (!"".equals(tmpString)) {
            buffer.put( tmpString.getBytes() );
        }
        if (!"".equals(patternString)) {
            buffer.put( patternString.getBytes() );
        }
        if (!"".equals(configString)) {
            buffer.put( configString.getBytes() );
        }
        // Flipped so the caller can read or write out the serialized bytes directly.
        buffer.flip();
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer( super.toString() );
        buffer.append( "(cacheSize, " ).append( cacheSize ).append( ")" );
        buffer.append( "(currentDepth, " ).append( currentDepth ).append( ")" );
        buffer.append( "(depthStartPos, " ).append( depthStartPosition ).append( ")" );
        if (sourceBaseUri != null) {
            buffer.append( "(source, " ).append( sourceBaseUri ).append( ")" );
        }
        if (targetUri != null) {
            buffer.append( "(target, " ).append( targetUri ).append( ")" );
        }
        if (tmpDir != null) {
            buffer.append( "(tmp, " ).append( tmpDir ).append( ")" );
        }
        if (pattern != null) {
            buffer.append( "(" ).append( pattern ).append( ")" );
        }
        if (configuration != null) {
            buffer.append( "(" ).append( configuration ).append( ")" );
        }
        return (buffer.toString());
    }

    public String toShortString() {
        StringBuffer buffer = new StringBuffer( super.toShortString() );
        buffer.append( cacheSize ).append( " " );
        buffer.append( currentDepth ).append( " " );
        buffer.append( depthStartPosition );
        return (buffer.toString());
    }

    /**
     * Returns the length of this header
     *
     * @return Length
     */
    public int length() {
        // Fixed 45 bytes plus each string's length, counted in bytes; plen and clen are taken
        // from their last computed values, or computed here when a set pattern or configuration
        // has none yet.
        if (plen == 0 && pattern != null) plen = pattern.asElement().asXML().getBytes().length;
        if (clen == 0 && configuration != null) clen = configuration.asElement().asXML().getBytes().length;
        return (
                HEADER_LENGTH +
                (sourceBaseUri == null ? 0 : sourceBaseUri.toString().getBytes().length) +
                (targetUri == null ? 0 : targetUri.toString().getBytes().length) +
                (tmpDir == null ? 0 : tmpDir.toString().getBytes().length) +
                plen + clen
        );
    }

    /**
     * Iff defined, returns the depth of this entry
     */
    public Integer getDepth() {
        // The header sits at no depth, so it always reports null.
        return (null);
    }

    /**
     * Examines the source and targetUri uris, and if the copy between their schemes requires
     * a local hop, creates (using the local filesystem) a temporary directory/URI for
     * processing copy operations.
     * @throws Throwable if an error occurs.
     */
    public void maybeGenerateTemporaryTarget() throws Throwable {
        if ((sourceBaseUri == null) || (targetUri == null)) {
            return;
        }
        // A temporary directory is made only when the copy client for this scheme pair needs a
        // local hop; otherwise tmpDir is left as it was.
        if (TrebuchetExtensionFactory.requiresLocalHop("copyClientType", sourceBaseUri.getScheme(), targetUri.getScheme())) {
            File base = new File(System.getProperty("java.io.tmpdir"), "trebuchet");
            // The random suffix gives each cache its own directory under java.io.tmpdir/trebuchet.
            File dir = new File(base, new StringBuilder("tmp_").append(Math.abs(Trebuchet.random.nextInt())).toString());
            dir.mkdirs();
            tmpDir = dir.toURI();
        }
    }
    
    /**
     * Used by constructors
     *
     * @param buffer Initialize from buffer
     */
    protected void initialize(ByteBuffer buffer) {
        super.initialize(buffer);
        byte[] bytes = null;
        cacheSize = buffer.getInt();
        currentDepth = buffer.getInt();
        depthStartPosition = buffer.getLong();
        // All five lengths are read before any string, matching the write order, and the strings
        // follow in the same order: target, source, tmp, pattern, configuration.
        int targetLen = buffer.getInt();
        int sourceLen = buffer.getInt();
        int tmpLen = buffer.getInt();
        plen = buffer.getInt();
        clen = buffer.getInt();
        if (targetLen > 0) {
            bytes = new byte[targetLen];
            buffer.get(bytes);
            try {
                // A malformed stored uri or XML is rethrown unchecked, since initialize declares
                // no checked exceptions.
                targetUri = new URI(new String(bytes));
            } catch (Throwable t) {
                throw new RuntimeException(t);
            }
        }
        if (sourceLen > 0) {
            bytes = new byte[sourceLen];
            buffer.get(bytes);
            try {
                sourceBaseUri = new URI(new String(bytes));
            } catch (Throwable t) {
                throw new RuntimeException(t);
            }
        }
        if (tmpLen > 0) {
            bytes = new byte[tmpLen];
            buffer.get(bytes);
            try {
                tmpDir = new URI(new String(bytes));
            } catch (Throwable t) {
                throw new RuntimeException(t);
            }
        }
        if (plen > 0) {
            bytes = new byte[plen];
            buffer.get(bytes);
            try {
                // The pattern and configuration are rebuilt from the XML that toBuffer wrote with
                // asElement().asXML().
                pattern = new UriPattern();
                XmlUtils.deserializeUserFacingBean(new String(bytes), pattern);
            } catch (Throwable t) {
                throw new RuntimeException(t);
            }
        }
        if (clen > 0) {
            bytes = new byte[clen];
            buffer.get(bytes);
            try {
                configuration = new TrebuchetConfiguration();
                XmlUtils.deserializeUserFacingBean(new String(bytes), configuration);
            } catch (Throwable t) {
                throw new RuntimeException(t);
            }
        }
    }

    public URI getSourceBaseUri() {
        return sourceBaseUri;
    }

    /**
     * Source base uri
     *
     * @param sourceBaseUri Source base uri
     */
    public void setSourceBaseUri(URI sourceBaseUri) {
        this.sourceBaseUri = sourceBaseUri;
    }

    public URI getTargetUri() {
        return targetUri;
    }

    /**
     * Target uri, or base uri for a collection
     *
     * @param targetUri Target uri
     */
    public void setTargetUri(URI targetUri) {
        this.targetUri = targetUri;
    }

    public URI getTmpDir() {
        return tmpDir;
    }

    /**
     * Designates a temporary directory/URI for copy operations performed using
     * a local "hop".
     *
     * @param tmpDir Temporary location
     */
    public void setTmpDir(URI tmpDir) {
        this.tmpDir = tmpDir;
    }

    public int getCacheSize() {
        return cacheSize;
    }

    /**
     * Cache size (in entries)
     *
     * @param cacheSize Cache size
     */
    public void setCacheSize(int cacheSize) {
        this.cacheSize = cacheSize;
    }

    public int getCurrentDepth() {
        return currentDepth;
    }

    /**
     * Current depth being scanned (for a collection cache)
     *
     * @param currentDepth Current depth
     */
    public void setCurrentDepth(int currentDepth) {
        this.currentDepth = currentDepth;
    }

    public long getDepthStartPosition() {
        return depthStartPosition;
    }

    /**
     * Offset position for the entry to begin the search for a depth
     * @param depthStartPosition Offset position
     */
    public void setDepthStartPosition(long depthStartPosition) {
        this.depthStartPosition = depthStartPosition;
    }

    public UriPattern getPattern() {
        return pattern;
    }

    /**
     * Collection pattern, iff this is a collection cache
     *
     * @param pattern Collection pattern
     */
    public void setPattern(UriPattern pattern) {
        this.pattern = pattern;
    }

    /**
     * Returns the configuration for this request
     */
    public TrebuchetConfiguration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(TrebuchetConfiguration configuration) {
        this.configuration = configuration;
    }
}
