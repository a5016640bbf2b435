package ncsa.tools.trebuchet.core.data;

/**
 * Three independent flags, all false until set. Nothing keeps them consistent with each other, so
 * parentExists can be true while exists is false.
 */
public class TargetData {

    private boolean exists;
    private boolean directory;
    private boolean parentExists;

    /**
     * Simple method to tell if some resource exists.
     */
    public boolean getExists() {
        return exists;
    }

    /**
     * Simple method to tell if some resource exists.
     */
    public void setExists(boolean exists) {
        this.exists = exists;
    }

    /**
     * Simple method to tell if some resource's parent exists (regardless if the resource exists).
     */
    public boolean getParentExists() {
        return parentExists;
    }

    /**
     * Simple method to tell if some resource's parent exists (regardless if the resource exists).
     */
    public void setParentExists(boolean parentExists) {
        this.parentExists = parentExists;
    }

    /**
     * Simple method to tell if some resource is a directory.
     */
    public boolean getDirectory() {
        return directory;
    }

    /**
     * Simple method to tell if some resource is a directory.
     */
    public void setDirectory(boolean directory) {
        this.directory = directory;
    }
}
