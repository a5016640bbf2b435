package ncsa.tools.trebuchet.schemes;

/**
 * Scheme declaring the operations supported for file urls.
 */
public class FILE implements IScheme {
  // File parameters
  /**
   * Parameter that may be used to declare if a scanned directory is a unix directory.
   */
  public static final String LIST_UNIX_SCAN = "list-unix-scan";
  /**
   * Parameter that may be sent to the COPY method to declare the operating system to be unix.
   */
  public static final String COPY_OS_IS_UNIX = "copy-os-is-unix";
  /**
   * Parameter that may be used to declare that symlinks should be re-linked at the destination of
   * the copy.
   */
  public static final String COPY_RELINK_SYMLINKS = "copy-relink-symlinks";

  
  public FILE() {}
  
  /**
   * Each check calls equals on the constant, so a null name returns false instead of throwing, and
   * matching is exact and case-sensitive. An operation added to IScheme stays unsupported here
   * until it gets its own check.
   */
  public boolean supports(String name) {
    // FILE URLs support all operations
    if (EXISTS.equals(name)) {
      return true;
    }
    if (IS_FILE.equals(name)) {
      return true;
    }
    if (IS_DIR.equals(name)) {
      return true;
    }
    if (LIST.equals(name)) {
      return true;
    }
    if (TOUCH.equals(name)) {
      return true;
    }
    if (SCANNED_TOUCH.equals(name)) {
      return true;
    }
    if (MKDIR.equals(name)) {
      return true;
    }
    if (DELETE.equals(name)) {
      return true;
    }
    if (SCANNED_DELETE.equals(name)) {
      return true;
    }
    if (COPY.equals(name)) {
      return true;
    }
    if (SCANNED_COPY.equals(name)) {
      return true;
    }
    return false;
  }
  
  /**
   * SCANNED_DELETE returns false here, although supports accepts it.
   */
  public boolean supportsExecutedOverride(String name) {
    // Only delete supports an executed override
    if (DELETE.equals(name)) {
      return true;
    }
    return false;
  }

}
