/*
 * Checks that a Trebuchet configuration keeps its typed properties and client optimizations
 * through an XML round trip, and checks which side wins when two configurations are merged.
 * xmlRoundTrip reads a fixed document into one configuration and writes it back with
 * asElement().asXML(). It then reads that output into a second configuration, so the checks see
 * only what the configuration writes about itself. mergeWith builds a preferred and an addition
 * configuration and checks the result of merging them field by field.
 */
package ncsa.tools.trebuchet.core.types;

import static org.junit.Assert.*;

import java.util.List;

import ncsa.tools.common.types.Configuration;
import ncsa.tools.common.util.XmlUtils;

import org.dom4j.DocumentHelper;
import org.junit.Test;

/** TrebuchetConfiguration and ClientOptimization. */
public class TrebuchetConfigurationTest
{
	/**
	 * Four typed properties, then two client-optimization elements. The first has a filter whose
	 * text is padded with a newline and spaces and holds an escaped '>', plus a nested
	 * configuration. The second is empty, so it shows the null fields an empty element gives.
	 */
	private static final String XML =
		"<trebuchet-configuration>"
		+ "<property name=\"b\" type=\"Boolean\">true</property>"
		+ "<property name=\"i\" type=\"Integer\">3</property>"
		+ "<property name=\"l\" type=\"Long\">4</property>"
		+ "<property name=\"s\" type=\"String\">x</property>"
		+ "<client-optimization><filter>\n  size &gt; 3\n</filter>"
		+ "<configuration><property name=\"i\" type=\"Integer\">7</property></configuration>"
		+ "</client-optimization>"
		+ "<client-optimization/>"
		+ "</trebuchet-configuration>";

	@Test
	public void xmlRoundTrip()
		throws Exception
	{
		TrebuchetConfiguration first = new TrebuchetConfiguration();
		XmlUtils.deserializeUserFacingBean(XML, first);
		// The root element written out is named by TAG_SELF, which is also the root tag of the
		// fixed document.
		assertEquals(TrebuchetConfiguration.TAG_SELF, first.asElement().getName());
		TrebuchetConfiguration config = new TrebuchetConfiguration();
		XmlUtils.deserializeUserFacingBean(first.asElement().asXML(), config);
		// a second read replaces the optimizations
		XmlUtils.deserializeUserFacingBean(first.asElement().asXML(), config);

		assertEquals(Boolean.TRUE, config.getActualValue("b"));
		assertEquals(new Integer(3), config.getActualValue("i"));
		assertEquals(new Long(4L), config.getActualValue("l"));
		assertEquals("x", config.getActualValue("s"));
		List opts = config.getOptimizations();
		// Two, not four: both reads of the same output ran on config, and the list still matches
		// the two elements written.
		assertEquals(2, opts.size());
		ClientOptimization co = (ClientOptimization)opts.get(0);
		// The assertion expects the filter text trimmed of its padding, with the escaped '>' read
		// back as a plain character.
		assertEquals("size > 3", co.getFilterExpression());
		assertEquals(new Integer(7), co.getConfiguration().getActualValue("i"));
		co = (ClientOptimization)opts.get(1);
		// The empty element sets neither field, so both read as null rather than as empty values.
		assertNull(co.getFilterExpression());
		assertNull(co.getConfiguration());

		// without a configuration child the one held is kept
		Configuration held = new Configuration();
		co.setConfiguration(held);
		// The bare element has no configuration child, so the configuration set just before must
		// survive initialization.
		co.initializeFromElement(DocumentHelper.createElement(ClientOptimization.TAG_SELF));
		assertSame(held, co.getConfiguration());
		// no optimization elements read give no list
		config = new TrebuchetConfiguration();
		// A new configuration writes no optimization elements, and reading its own output leaves
		// the list null rather than empty.
		XmlUtils.deserializeUserFacingBean(config.asElement().asXML(), config);
		assertNull(config.getOptimizations());
	}

	@Test
	public void mergeWith()
	{
		TrebuchetConfiguration preferred = new TrebuchetConfiguration();
		preferred.addIntProperty("n", 1);
		preferred.setUser("up");
		TrebuchetConfiguration addition = new TrebuchetConfiguration();
		addition.addIntProperty("n", 2);
		addition.addIntProperty("a", 5);
		addition.setUser("ua");
		addition.setCredentialFile("/ca");
		addition.addOptimization(new ClientOptimization());

		// The trace: n is 1 in preferred and 2 in addition, and preferred's 1 wins; a exists only
		// in addition and is carried over. The user comes from preferred, and the credential file
		// comes from addition because preferred has none.
		TrebuchetConfiguration merged = (TrebuchetConfiguration)preferred.mergeWith(addition);
		assertEquals(new Integer(1), merged.getActualValue("n"));
		assertEquals(new Integer(5), merged.getActualValue("a"));
		assertEquals("up", merged.getUser());
		assertEquals("/ca", merged.getCredentialFile());
		// Preferred has no optimizations, so the merged result holds addition's own list instance,
		// not a copy.
		assertSame(addition.getOptimizations(), merged.getOptimizations());

		// with a plain Configuration only this object's fields are carried
		merged = (TrebuchetConfiguration)addition.mergeWith(new Configuration());
		assertEquals("ua", merged.getUser());
		assertSame(addition.getOptimizations(), merged.getOptimizations());
	}
}
