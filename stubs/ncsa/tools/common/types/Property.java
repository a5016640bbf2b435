/* Stand-in for the maker's ncsa.tools.common library (not served by any registry). */
package ncsa.tools.common.types;

/**
 * A named string value.
 */
public class Property {

    private String name;
    private String value;

    public Property(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
