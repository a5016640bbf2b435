package ncsa.tools.trebuchet.schemes;

/**
 * Constants used throughout all schemes.
 */
public interface ANY {
  // List parameters
  
  /**
   * Boolean parameter that if true will cause a Trebuchet LIST method call to 
   * fail if any problem is encountered while scanning for or reading a directory or file.
   */
  public static final String LIST_FAILONERROR = "list-fail-on-error";
  /**
   * Boolean parameter that directs the LIST method to scan recursively through subfolders 
   * and include those files and folders in its file list result. 
   */
  public static final String LIST_RECURSIVE = "list-recursive";
  /**
   * Boolean parameter that directs the LIST method to exclude hidden files and folders
   * from its file list result.
   */
  public static final String LIST_EXCLUDE_HIDDEN = "list-exclude-hidden";
  /**
   * Boolean parameter that directs the LIST method to include the top directory itself in its
   * file list result.
   */
  public static final String LIST_INCLUDE_SELF = "list-include-self";
  /**
   * Boolean parameter that directs the LIST method to process symlinks when scanning for files
   * and folders.
   */
  public static final String LIST_PROCESS_SYMLINKS = "list-process-symlinks";
  /**
   * Boolean parameter that directs the LIST method to stage the url before listing it.
   */
  public static final String LIST_STAGE = "list-stage";
  /**
   * Parameter that specifies the timeout of the LIST method.
   */
  public static final String LIST_TIMEOUT = "list-timeout";
  /**
   * Parameter that specifies the latency of the LIST method between polls of a staging host.
   */
  public static final String LIST_STAGE_LATENCY = "list-stage-latency";
  /**
   * Parameter that specifies the maximum time the LIST method waits for staging.
   */
  public static final String LIST_STAGE_MAX_TIME = "list-stage-max-time";
  /**
   * Parameter that specifies the polling used by the LIST method while staging.
   */
  public static final String LIST_STAGE_POLLING = "list-stage-polling";

  // Touch parameters
  
  /**
   * Boolean parameter that directs the TOUCH method to throw an error if the touch fails.
   */
  public static final String TOUCH_FAILONERROR = "touch-fail-on-error";
  /**
   * Boolean parameter that directs the TOUCH method to create the parent directory if it does not exist.
   */
  public static final String TOUCH_MAKE_PARENT = "touch-make-parent";
  /**
   * Boolean parameter that directs the TOUCH method to create the touch target file if it does not exist.
   */
  public static final String TOUCH_CREATE = "touch-create";
  /**
   * Parameter that specifies a timestamp to apply to a touch target.
   */
  public static final String TOUCH_TIMESTAMP = "touch-timestamp";
  /**
   * Parameter that indicates the source whose timestamp is applied to a touch target.
   */
  public static final String TOUCH_SOURCE = "touch-source";
  /**
   * Parameter that indicates the target for touch is temporary.
   */
  public static final String TOUCH_TMP = "touch-tmp";
  
  // Mkdir parameters
  
  /**
   * Boolean parameter that directs the MKDIR method to throw an error if the operation fails.
   */
  public static final String MKDIR_FAILONERROR = "mkdir-fail-on-error";
  /**
   * Parameter that indicates the directory to MKDIR is temporary.
   */
  public static final String MKDIR_TMP = "mkdir-tmp";

  // Delete parameters
  
  /**
   * Boolean parameter that directs the DELETE method to throw an error if a file fails to be deleted.
   */
  public static final String DELETE_FAILONERROR = "delete-fail-on-error";
  /**
   * Boolean parameter that directs the DELETE method to delete all empty directories.
   */
  public static final String DELETE_ALL_EMPTY_DIRS = "delete-all-empty-dirs";
  /**
   * Boolean parameter that directs the DELETE method to delete only non-directory files.
   */
  public static final String DELETE_ONLY_NON_DIRS = "delete-only-non-dirs";
  /**
   * Boolean parameter that directs the DELETE method to delete only directories.
   */
  public static final String DELETE_ONLY_DIRS = "delete-only-dirs";
  /**
   * Parameter that indicates the target of the delete is temporary.
   */
  public static final String DELETE_TMP = "delete-tmp";
  
  // Copy parameters
  
  /**
   * Boolean parameter that directs the COPY method to scan the source fully before copying any files.
   */
  public static final String COPY_SCAN_ALL_BEFORE = "copy-scan-all-before";
  /**
   * Boolean parameter that directs the COPY method to skip empty folders.
   */
  public static final String COPY_SKIP_EMPTY_DIRS = "copy-skip-empty-dirs";
  /**
   * Boolean parameter that directs the COPY method to flatten the source folder hierarchy
   * at the destination.
   */
  public static final String COPY_FLATTEN = "copy-flatten";
  /**
   * Boolean parameter that directs the COPY operation to delete the source file after copying.
   */
  public static final String COPY_DELETE_SRC = "copy-delete-src";
  /**
   * Boolean parameter that directs the COPY operation to create the parent directory of a
   * destination if it does not already exist.
   */
  public static final String COPY_MAKE_PARENT = "copy-make-parent";
  /**
   * Boolean parameter that directs the COPY operation to overwrite existing files.
   */
  public static final String COPY_OVERWRITE = "copy-overwrite";
  /**
   * Boolean parameter that directs a COPY operation to resolve duplicate target names randomly.
   */
  public static final String COPY_RANDOM_DUPLICATES = "copy-random-duplicates";
  /**
   * Boolean parameter that directs a COPY operation to resolve duplicate target names sequentially.
   */
  public static final String COPY_SEQUENTIAL_DUPLICATES = "copy-sequential-duplicates";
  /**
   * Boolean parameter that directs the COPY operation to mark files that fail to be deleted.
   */
  public static final String COPY_MARK_FAILED_DELETES = "copy-mark-failed-deletes";
  /**
   * Boolean parameter that directs the COPY method to copy only sources more recent than
   * their destination.
   */
  public static final String COPY_ONLY_MORE_RECENT = "copy-only-more-recent";
  /**
   * Parameter that directs the COPY method to retry failed copies.
   */
  public static final String COPY_RETRY = "copy-retry";
  /**
   * Boolean parameter that directs the COPY method to validate the sizes of copied files.
   */
  public static final String COPY_VALIDATE_SIZES = "copy-validate-sizes";
  /**
   * Parameter that specifies the chunk size for COPY progress updates.
   */
  public static final String COPY_UPDATE_CHUNK_SIZE = "copy-update-chunk-size";
  /**
   * Parameter that specifies the size of the copy source in megabytes.
   */
  public static final String COPY_SRC_SIZE_IN_MB = "copy-source-size-MBytes";
  /**
   * Boolean parameter that directs the COPY operation to optimize.
   */
  public static final String COPY_OPTIMIZE = "copy-optimize";
  /**
   * Parameter that directs the COPY operation to force updates.
   */
  public static final String COPY_FORCE_UPDATES = "copy-force-updates";
  /**
   * String parameter that indicates the host the copy source is on.
   */
  public static final String COPY_SOURCE_HOST = "copy-source-host";
  /**
   * String parameter that indicates the host the copy target is on.
   */
  public static final String COPY_TARGET_HOST = "copy-target-host";

  // General parameters
  
  /**
   * String parameter that identifies the current operation.
   */
  public static final String OPERATION_ID = "operation-id";
  /**
   * String parameter that specifies the trebuchet directory.
   */
  public static final String TREBUCHET_DIR = "trebuchet.dir";
  /**
   * Parameter that directs trebuchet to ignore the success status of operations.
   */
  public static final String IGNORE_SUCCESS_STATUS = "ignore-success-status";
  /**
   * Integer parameter that specifies the size of the client pool.
   */
  public static final String CLIENT_POOL_SIZE = "client-pool-size";
  /**
   * Integer parameter that specifies the size of the thread pool.
   */
  public static final String THREAD_POOL_SIZE = "thread-pool-size";
}
