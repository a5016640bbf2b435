/* Stand-in for the maker's ncsa.tools.common library (not served by any registry). */
package ncsa.tools.common.util;

import ncsa.tools.common.UserFacing;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

public class XmlUtils {

    /**
     * Initializes the bean from the root element of the XML.
     */
    public static void deserializeUserFacingBean(String xml, UserFacing bean) throws DocumentException {
        bean.initializeFromElement(DocumentHelper.parseText(xml).getRootElement());
    }
}
