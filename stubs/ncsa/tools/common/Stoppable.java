/* Stand-in for the maker's ncsa.tools.common library (not served by any registry). */
package ncsa.tools.common;

/**
 * Something whose work in progress can be stopped.
 */
public interface Stoppable {

    void halt();

    /**
     * Rethrows what the work captured; by default there is nothing to rethrow.
     */
    default void checkResult() throws Throwable {
    }
}
