/*
 * Tests the TrebuchetScanner filters. matches decides whether a relative path passes a
 * UriPattern's includes, excludes and default excludes. Its boolean argument marks the path as a
 * directory, and an optional fourth argument makes directory matching strict. matchesConstraints
 * checks a ListEntry's owner, size and timestamp against the pattern's bounds.
 */
package ncsa.tools.trebuchet.core.util;

import static org.junit.Assert.*;

import ncsa.tools.common.data.resource.ParsedTimestamp;
import ncsa.tools.common.types.uri.UriPattern;
import ncsa.tools.trebuchet.core.data.ListEntry;

import org.junit.Test;

import static ncsa.tools.trebuchet.core.util.TrebuchetScanner.matches;
import static ncsa.tools.trebuchet.core.util.TrebuchetScanner.matchesConstraints;

public class TrebuchetScannerTest
{
	private static UriPattern pattern(String[] includes, String[] excludes)
	{
		UriPattern pattern = new UriPattern();
		pattern.setIncludes(includes);
		pattern.setExcludes(excludes);
		return pattern;
	}

	@Test
	public void includesAndExcludes()
	{
		// A null pattern accepts anything, even a CVS path that an empty pattern rejects through
		// its default excludes.
		assertTrue(matches("x/CVS", false, null));
		assertTrue(matches("a/b.dat", false, new UriPattern()));

		// Includes .txt files at any depth under a, and excludes any path whose last segment
		// starts with skip.
		UriPattern txt = pattern(new String[] {"a/**/*.txt"}, new String[] {"**/skip*"});
		assertTrue(matches("a/b/c.txt", false, txt));
		assertFalse(matches("a/b/c.dat", false, txt));
		assertFalse(matches("a/b/skip.txt", false, txt));
		// Matching is case sensitive until setCaseSensitive turns it off.
		assertFalse(matches("A/B/C.TXT", false, txt));
		txt.setCaseSensitive(Boolean.FALSE);
		assertTrue(matches("A/B/C.TXT", false, txt));
		// a directory that could hold included paths matches, unless strict
		assertTrue(matches("a", true, txt));
		assertFalse(matches("a", false, txt));
		assertFalse(matches("c", true, txt));
		assertFalse(matches("a", true, txt, true));
		// strict applies to directories only
		assertTrue(matches("a/b/c.txt", false, txt, true));
		// The exclude wins over the include, even for a directory under a.
		assertFalse(matches("a/skipdir", true, txt));
	}

	@Test
	public void strictDirectories()
	{
		assertTrue(matches("x/y", true, pattern(new String[] {"**"}, null), true));
		UriPattern under = pattern(new String[] {"a/*.txt", "a/b/**"}, null);
		assertTrue(matches("a/b/c", true, under, true));
		assertFalse(matches("a", true, under, true));
		assertTrue(matches("a", true, under, false));
		// An empty pattern accepts a directory even in strict mode.
		assertTrue(matches("x", true, new UriPattern(), true));
	}

	@Test
	public void defaultExcludes()
	{
		UriPattern pattern = new UriPattern();
		// Both paths fall under default excludes: a name ending in '~' and a file under a CVS
		// folder.
		String[] excluded = {"a/b~", "a/CVS/Entries"};
		for (int i = 0; i < excluded.length; i++)
		{
			assertFalse(excluded[i], matches(excluded[i], false, pattern));
		}
		pattern.setDefaultexcludes(Boolean.FALSE);
		for (int i = 0; i < excluded.length; i++)
		{
			assertTrue(excluded[i], matches(excluded[i], false, pattern));
		}
	}

	/** Each bound is exclusive: the entry (u, g, size 100, time 5000) fails each at its value. */
	@Test
	public void constraints()
	{
		ListEntry entry = new ListEntry();
		entry.getOwner().setUser("u");
		entry.getOwner().setGroup("g");
		entry.setSize(100L);
		entry.setTimestamp(new ParsedTimestamp(5000L));
		UriPattern p = new UriPattern();
		assertTrue(matchesConstraints(entry, p));
		p.setUser("u");
		p.setGroup("g");
		// Every bound straddles the entry's value by one (99 < 100 < 101 and 4999 < 5000 < 5001),
		// so all six pass together.
		p.setGreaterThan(new Long(99L));
		p.setLessThan(new Long(101L));
		p.setAfter("4999");
		p.setBefore("5001");
		assertTrue(matchesConstraints(entry, p));
		// Each check clears the constraint tested before it to null, so exactly one constraint
		// fails at a time and null means no constraint.
		p.setUser("x");
		assertFalse(matchesConstraints(entry, p));
		p.setUser(null);
		p.setGroup("x");
		assertFalse(matchesConstraints(entry, p));
		p.setGroup(null);
		// A bound equal to the size of 100 rejects the entry, so greaterThan and lessThan are
		// strict.
		p.setGreaterThan(new Long(100L));
		assertFalse(matchesConstraints(entry, p));
		p.setGreaterThan(null);
		p.setLessThan(new Long(100L));
		assertFalse(matchesConstraints(entry, p));
		p.setLessThan(null);
		// The after and before strings compare directly with the timestamp's 5000 milliseconds, so
		// "5000" equals the value and fails.
		p.setAfter("5000");
		assertFalse(matchesConstraints(entry, p));
		p.setAfter(null);
		p.setBefore("5000");
		assertFalse(matchesConstraints(entry, p));
	}
}
