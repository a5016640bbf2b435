package ncsa.tools.trebuchet.schemes;

/**
 * Scheme declaring the operations supported for resource urls.
 */
public class RESOURCE implements IScheme {
  
  public RESOURCE() {}
  
  /**
   * Touch, mkdir and delete operations, scanned or not, return false, as does a null name.
   */
  public boolean supports(String name) {
    // Resource urls support only query, list and copy operations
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
    if (COPY.equals(name)) {
      return true;
    }
    if (SCANNED_COPY.equals(name)) {
      return true;
    }
    return false;
  }
  
  /**
   * Returns false for every name, null included.
   */
  public boolean supportsExecutedOverride(String name) {
    // No executed overrides are supported for resources
    return false;
  }

}
