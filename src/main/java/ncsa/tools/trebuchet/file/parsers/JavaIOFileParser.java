/*
 * Turns a java.io.File into a ListEntry holding its name under a given relative directory, its
 * file or directory type, modification time, length and a nine-character permission string. The
 * public parse accepts any object but hands only File instances to the typed overload, which
 * applies the exclusion rules before building the entry.
 */
package ncsa.tools.trebuchet.file.parsers;

import java.io.File;

import ncsa.tools.common.data.resource.ParsedTimestamp;
import ncsa.tools.common.data.resource.Permissions;
import ncsa.tools.common.data.resource.RelativeUriPath;
import ncsa.tools.common.data.resource.ResourceType;
import ncsa.tools.common.exceptions.ParseException;
import ncsa.tools.trebuchet.core.IListParser;
import ncsa.tools.trebuchet.core.data.ListEntry;
import ncsa.tools.trebuchet.core.util.TrebuchetScanner;

public final class JavaIOFileParser implements IListParser {

    public ListEntry parse(RelativeUriPath relativeDir, Object data, boolean excludeHidden,
            boolean includeNavigators) throws ParseException {
        // Any other data type is rejected with an IllegalArgumentException rather than a
        // ParseException.
        if(data instanceof File) {
            return parse(relativeDir, (File)data, excludeHidden, includeNavigators);
        } else {
            throw new IllegalArgumentException(
                    this + " does not know how to handle data " + data);
        }
    }

    protected ListEntry parse(RelativeUriPath relativeDir, File f, boolean excludeHidden,
            boolean includeNavigators) {
        // Returns null for excluded names, and also for hidden files when excludeHidden is true, so
        // callers must skip null entries.
        if (TrebuchetScanner.shouldExclude(f.getName(), excludeHidden, includeNavigators)
                || (excludeHidden && f.isHidden()))
            return null;
        ListEntry le = new ListEntry();
        RelativeUriPath rup = new RelativeUriPath();
        // relativeDir must be non-null, since its string form is copied into the new path.
        rup.setRelativeDir(relativeDir.toString());
        rup.setName(f.getName());
        le.setRelativePath(rup);
        ResourceType type = new ResourceType();
        if(f.isDirectory()) {
            type.setDirectory();
        } else {
            type.setFile();
        }
        le.setType(type);
        le.setTimestamp(new ParsedTimestamp(f.lastModified()));
        le.setSize(f.length());
        // Only the first two positions are ever set, from canRead and canWrite; a readable but
        // unwritable file gives r--------, and the execute, group and other positions stay dashes.
        StringBuffer modeString = new StringBuffer("---------");
        if (f.canRead()) modeString.setCharAt(0, 'r');
        if (f.canWrite()) modeString.setCharAt(1, 'w');
        le.setMode(new Permissions(modeString.toString()));
        return le;
    }
}
