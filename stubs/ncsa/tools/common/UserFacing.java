/* Stand-in for the maker's ncsa.tools.common library (not served by any registry). */
package ncsa.tools.common;

import org.dom4j.Element;

/**
 * A bean that is written to and read from an XML element.
 */
public interface UserFacing {

    Element asElement();

    void initializeFromElement(Element element);
}
