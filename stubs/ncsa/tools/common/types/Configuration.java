/* Stand-in for the maker's ncsa.tools.common library (not served by any registry). */
package ncsa.tools.common.types;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import ncsa.tools.common.UserFacing;

import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.dom4j.tree.DefaultElement;

/**
 * Named values of type Boolean, Integer, Long or String. The XML form records each value's type,
 * e.g. &lt;property name="copy-retry" type="Integer"&gt;3&lt;/property&gt;, so it survives a
 * round trip.
 */
public class Configuration implements UserFacing {

    protected Map properties = new LinkedHashMap();

    /**
     * Adds the value, or overwrites the one held under the name.
     */
    public void addBooleanProperty(String name, boolean value) {
        properties.put(name, Boolean.valueOf(value));
    }

    public void addIntProperty(String name, int value) {
        properties.put(name, Integer.valueOf(value));
    }

    /**
     * @return the value as stored, or null when the property is absent
     */
    public Object getActualValue(String name) {
        return properties.get(name);
    }

    /**
     * Compares the string form of the value; an absent property gives valueIfAbsent.
     */
    public boolean hasMatch(String name, String value, boolean valueIfAbsent) {
        Object actual = properties.get(name);
        return actual == null ? valueIfAbsent : actual.toString().equals(value);
    }

    public void removeProperty(String name) {
        properties.remove(name);
    }

    /**
     * Puts the properties of addition (which may be null), then those of preferred, into target.
     */
    protected static void mergeProperties(Configuration target, Configuration addition,
            Configuration preferred) {
        if (addition != null) {
            target.properties.putAll(addition.properties);
        }
        target.properties.putAll(preferred.properties);
    }

    /**
     * The element's asXML() escapes every non-ASCII character, so its length in characters is its
     * length in bytes.
     */
    public Element asElement() {
        Element self = new DefaultElement("configuration") {
            public String asXML() {
                StringWriter out = new StringWriter();
                OutputFormat format = new OutputFormat();
                format.setEncoding("US-ASCII");
                try {
                    new XMLWriter(out, format).write(this);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                return out.toString();
            }
        };
        for (Iterator iter = properties.entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry) iter.next();
            self.addElement("property").addAttribute("name", (String) entry.getKey())
                    .addAttribute("type", entry.getValue().getClass().getSimpleName())
                    .addText(entry.getValue().toString());
        }
        return self;
    }

    /**
     * Reads the property children only; other children (e.g. client-optimization) are left to
     * subclasses.
     */
    public void initializeFromElement(Element element) {
        for (Iterator iter = element.elements("property").iterator(); iter.hasNext();) {
            Element property = (Element) iter.next();
            String type = property.attributeValue("type");
            String text = property.getText();
            Object value = text;
            if ("Boolean".equals(type)) {
                value = Boolean.valueOf(text);
            } else if ("Integer".equals(type)) {
                value = Integer.valueOf(text);
            } else if ("Long".equals(type)) {
                value = Long.valueOf(text);
            }
            properties.put(property.attributeValue("name"), value);
        }
    }
}
