/* Stand-in for the maker's ncsa.tools.common library (not served by any registry); the setters let callers build a pattern. */
package ncsa.tools.common.types.uri;

import java.io.File;
import java.net.URI;
import java.util.List;

import ncsa.tools.common.UserFacing;
import ncsa.tools.common.types.Configuration;

import org.dom4j.Element;

/**
 * A base URI with Ant-style includes and excludes and owner, size and time constraints. Null
 * fields are unset.
 */
public class UriPattern implements UserFacing {

    private URI base;
    private String[] includes;
    private String[] excludes;
    private Boolean caseSensitive;
    private Boolean defaultexcludes;
    private String user;
    private String group;
    private Long greaterThan;
    private Long lessThan;
    private String before;
    private String after;

    public UriPattern() {
    }

    public UriPattern(URI base) {
        this.base = base;
    }

    /**
     * True without includes and excludes when the base is an existing file: URI file.
     */
    public boolean patternIsFile() {
        return includes == null && excludes == null && "file".equals(base.getScheme())
                && new File(base).isFile();
    }

    /**
     * True without includes and excludes when the base is an existing file: URI directory.
     */
    public boolean patternIsDirectory() {
        return includes == null && excludes == null && "file".equals(base.getScheme())
                && new File(base).isDirectory();
    }

    /**
     * Set fields become attributes; includes and excludes become include and exclude children
     * of includes and excludes elements.
     */
    public Element asElement() {
        // Configuration's element writes its XML as ASCII, as the cache header requires.
        Element self = new Configuration().asElement();
        self.setName("uri-pattern");
        String[] names = {"base", "caseSensitive", "defaultexcludes", "user", "group",
                "greaterThan", "lessThan", "before", "after"};
        Object[] values = {base, caseSensitive, defaultexcludes, user, group, greaterThan,
                lessThan, before, after};
        for (int i = 0; i < names.length; i++) {
            if (values[i] != null) {
                self.addAttribute(names[i], values[i].toString());
            }
        }
        addPatterns(self, "include", includes);
        addPatterns(self, "exclude", excludes);
        return self;
    }

    public void initializeFromElement(Element element) {
        String value = element.attributeValue("base");
        base = value == null ? null : URI.create(value);
        value = element.attributeValue("caseSensitive");
        caseSensitive = value == null ? null : Boolean.valueOf(value);
        value = element.attributeValue("defaultexcludes");
        defaultexcludes = value == null ? null : Boolean.valueOf(value);
        user = element.attributeValue("user");
        group = element.attributeValue("group");
        value = element.attributeValue("greaterThan");
        greaterThan = value == null ? null : Long.valueOf(value);
        value = element.attributeValue("lessThan");
        lessThan = value == null ? null : Long.valueOf(value);
        before = element.attributeValue("before");
        after = element.attributeValue("after");
        includes = getPatterns(element, "include");
        excludes = getPatterns(element, "exclude");
    }

    public String toString() {
        return asElement().asXML();
    }

    public URI getBase() {
        return base;
    }

    public String[] getIncludes() {
        return includes;
    }

    public String[] getExcludes() {
        return excludes;
    }

    public Boolean getCaseSensitive() {
        return caseSensitive;
    }

    public Boolean getDefaultexcludes() {
        return defaultexcludes;
    }

    public String getUser() {
        return user;
    }

    public String getGroup() {
        return group;
    }

    public Long getGreaterThan() {
        return greaterThan;
    }

    public Long getLessThan() {
        return lessThan;
    }

    public String getBefore() {
        return before;
    }

    public String getAfter() {
        return after;
    }

    public void setBase(URI base) { this.base = base; }
    public void setIncludes(String[] includes) { this.includes = includes; }
    public void setExcludes(String[] excludes) { this.excludes = excludes; }
    public void setCaseSensitive(Boolean caseSensitive) { this.caseSensitive = caseSensitive; }
    public void setDefaultexcludes(Boolean defaultexcludes) { this.defaultexcludes = defaultexcludes; }
    public void setUser(String user) { this.user = user; }
    public void setGroup(String group) { this.group = group; }
    public void setGreaterThan(Long greaterThan) { this.greaterThan = greaterThan; }
    public void setLessThan(Long lessThan) { this.lessThan = lessThan; }
    public void setBefore(String before) { this.before = before; }
    public void setAfter(String after) { this.after = after; }

    private static void addPatterns(Element self, String tag, String[] patterns) {
        if (patterns != null) {
            Element holder = self.addElement(tag + "s");
            for (int i = 0; i < patterns.length; i++) {
                holder.addElement(tag).addText(patterns[i]);
            }
        }
    }

    private static String[] getPatterns(Element self, String tag) {
        Element holder = self.element(tag + "s");
        if (holder == null) {
            return null;
        }
        List patterns = holder.elements(tag);
        String[] retval = new String[patterns.size()];
        for (int i = 0; i < retval.length; i++) {
            retval[i] = ((Element) patterns.get(i)).getText();
        }
        return retval;
    }
}
