/*
 * Pairs a filter expression with an optional configuration, and tells whether a map of URI
 * properties satisfies that filter. The expression is compiled into a MatchFilter on the first
 * call to matches and kept. setFilter replaces the expression and discards the compiled filter, so
 * the next match rebuilds it. asElement writes the expression and configuration as child elements.
 * initializeFromElement reads a "filter" child and a "configuration" child back in.
 */
package ncsa.tools.trebuchet.core.types;

import java.util.Map;

import ncsa.tools.common.UserFacing;
import ncsa.tools.common.exceptions.FailedComparisonException;
import ncsa.tools.common.exceptions.ReflectionException;
import ncsa.tools.common.types.Configuration;
import ncsa.tools.common.types.filters.MatchFilter;
import ncsa.tools.common.util.FilterUtils;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class ClientOptimization implements UserFacing
{

    // ======================================================
    // Class variables.
    // ======================================================

    public static final String TAG_SELF = "client-optimization";
    /**
     * Name of the child element that carries the filter expression text, used both when writing
     * and when reading XML.
     */
    private static final String TAG_FILTER = "filter";

    // ======================================================
    // Instance variables.
    // ======================================================


    // the string that will be interpreted into a filter
    private String filterExpression;

    /**
     * Compiled form of filterExpression; null means it has not been built yet or setFilter has
     * discarded it.
     */
    private MatchFilter filter;

    /**
     * Optional; it stays null when never set or when the element read had no "configuration"
     * child, and then asElement writes no child for it.
     */
    private Configuration configuration;

    // ======================================================
    // Public methods.
    // ======================================================

    public boolean matches(Map uriProperties)
        throws ReflectionException,
               ClassNotFoundException,
               FailedComparisonException
    {
        // The filter is built from the expression on first use and kept until setFilter changes
        // the expression.
        if ( filter == null )
        {
            // If building throws, the exception reaches the caller and filter stays null, so the
            // next call tries to build it again.
            filter = FilterUtils.buildFilter(filterExpression);
        }
        return filter.matches(uriProperties);
    }

    public Configuration getConfiguration()
    {
        return configuration;
    }

    public void setConfiguration(Configuration configuration){
        this.configuration = configuration;
    }

    // ======================================================
    // Implementation of/overrides of:
    //     UserFacing.
    // ======================================================

    /**
     * @see ncsa.tools.common.UserFacing#getFilterExpression
     */
    public String getFilterExpression()
    {
        return filterExpression;
    }

    /**
     * @see ncsa.tools.common.UserFacing#setFilter
     */
    public void setFilter( String filterExpression )
    {
        this.filterExpression = filterExpression;
        // Clearing the cached filter makes matches rebuild it from the new expression on its next
        // call instead of using the old one.
        filter = null;
    }

    // ======================================================
    // Implementation of/overrides of:
    //     XmlAble.
    // ======================================================


    /**
     * @see ncsa.tools.common.interfaces.XmlAble#asElement()
     */
    public Element asElement()
    {
        Element self = DocumentHelper.createElement(TAG_SELF);

        if ( filterExpression != null )
        {
            // The text is written as is; initializeFromElement trims it when it reads it back.
            self.addElement(TAG_FILTER).addText(filterExpression);
        }

        if (configuration != null){
            // The configuration builds its own element, which is appended after the filter child.
            self.add(configuration.asElement());
        }

        return self;
    }

    /**
     * @see ncsa.tools.common.interfaces.XmlAble#initializeFromElement(Element)
     */
    public void initializeFromElement(Element element)
    {
        Element elt;
        
        elt = element.element( TAG_FILTER );
        if ( elt != null )
        {
            // Trimmed so that whitespace around the text in the XML does not become part of the
            // expression; with no filter child, the current expression is kept.
            filterExpression = elt.getText().trim();
        }
        // The child is looked up by its literal name; when it is absent, the current configuration
        // is left unchanged.
        elt = element.element( "configuration" );
        
        if (elt != null){
            // A fresh Configuration replaces any earlier one rather than being merged with it.
            configuration = new Configuration();
            configuration.initializeFromElement( elt );
        }
        
    }

}
