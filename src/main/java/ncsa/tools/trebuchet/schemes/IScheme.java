package ncsa.tools.trebuchet.schemes;

/**
 * Declares the operations a scheme may support.
 */
public interface IScheme {
  // Common trebuchet operations
  /**
   * Operation that tests if a target exists.
   */
  public static final String EXISTS = "exists";
  /**
   * Operation that tests if a target is a file.
   */
  public static final String IS_FILE = "is-file";
  /**
   * Operation that tests if a target is a directory.
   */
  public static final String IS_DIR = "is-dir";
  /**
   * Operation that lists the files of a target.
   */
  public static final String LIST = "list";
  /**
   * Operation that touches a target.
   */
  public static final String TOUCH = "touch";
  /**
   * Operation that touches scanned targets.
   */
  public static final String SCANNED_TOUCH = "scanned-touch";
  /**
   * Operation that creates a directory.
   */
  public static final String MKDIR = "mkdir";
  /**
   * Operation that deletes a target.
   */
  public static final String DELETE = "delete";
  /**
   * Operation that deletes scanned targets.
   */
  public static final String SCANNED_DELETE = "scanned-delete";
  /**
   * Operation that copies a target.
   */
  public static final String COPY = "copy";
  /**
   * Operation that copies scanned targets.
   */
  public static final String SCANNED_COPY = "scanned-copy";

  /**
   * Method used to indicate if the named operation is supported by this scheme.
   * 
   * @return true if the scheme supports the named operation, false otherwise.
   */
  public boolean supports(String name);
  
  /**
   * Method used to indicate if the named operation is supported as an executed override.
   * 
   * @return true if the scheme supports the named operation as an executed override, false otherwise.
   */
  public boolean supportsExecutedOverride(String name);

}
