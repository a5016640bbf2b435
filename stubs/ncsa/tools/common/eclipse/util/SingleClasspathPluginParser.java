/* Stand-in for the maker's ncsa.tools.common library (not served by any registry). */
package ncsa.tools.common.eclipse.util;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Reads extensions from the plugin.xml descriptors on the class path, without Eclipse.
 */
public class SingleClasspathPluginParser {

    /**
     * The child elements of every &lt;extension point="extensionPointId"&gt; element in every
     * plugin.xml on the context class loader's class path; empty when there are none.
     */
    public static Element[] getExtensions(String extensionPointId) throws IOException, DocumentException {
        List result = new ArrayList();
        Enumeration descriptors = Thread.currentThread().getContextClassLoader().getResources("plugin.xml");
        while (descriptors.hasMoreElements()) {
            Element plugin = new SAXReader().read((URL) descriptors.nextElement()).getRootElement();
            for (Iterator iter = plugin.elements("extension").iterator(); iter.hasNext();) {
                Element extension = (Element) iter.next();
                if (extensionPointId.equals(extension.attributeValue("point"))) {
                    result.addAll(extension.elements());
                }
            }
        }
        return (Element[]) result.toArray(new Element[result.size()]);
    }
}
