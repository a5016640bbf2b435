package ncsa.tools.trebuchet.core.util;

import ncsa.tools.common.types.uri.UriPattern;
import ncsa.tools.common.util.SelectorUtils;
import ncsa.tools.common.util.SystemUtils;
import ncsa.tools.trebuchet.core.data.ListEntry;

import org.apache.log4j.Logger;

/**
 * This class matches paths against a UriPattern's include and exclude patterns with SelectorUtils.
 */
public final class TrebuchetScanner {

	private static final Logger logger = Logger.getLogger(TrebuchetScanner.class);

	/**
	 * These patterns apply unless the pattern sets defaultexcludes to false.
	 */
	private static final String[] DEFAULTEXCLUDES = {
		"**/*~",
		"**/#*#",
		"**/.#*",
		"**/%*%",
		"**/._*",
		"**/CVS",
		"**/CVS/**",
		"**/.cvsignore",
		"**/SCCS",
		"**/SCCS/**",
		"**/vssver.scc",
		"**/.svn",
		"**/.svn/**",
		"**/.DS_Store"
	};

	public static boolean matches(String raw, boolean directory, UriPattern pattern) {
		return matches(raw, directory, pattern, false);
	}

	public static boolean matches(String raw, boolean directory, UriPattern pattern, boolean strict) {
		if (pattern == null) {
			return true;
		}
		String[] includes = pattern.getIncludes();
		String[] excludes = pattern.getExcludes();

		// "directory" trumps "strict"
		if (!directory)	{
			strict = false;
		}

		// An unset case sensitivity or defaultexcludes counts as true.
		boolean caseSensitive =
			pattern.getCaseSensitive() == null ||
			pattern.getCaseSensitive().booleanValue();
		boolean useDefaultExcludes =
			pattern.getDefaultexcludes() == null ||
			pattern.getDefaultexcludes().booleanValue();

		// check if the path is included
		boolean resultInclusion =
			strict ?
			isStrictlyIncluded(includes, raw, caseSensitive) :
			isIncluded(includes, raw, caseSensitive);

		// check if we are a directory that could contain included entries
		boolean resultDirectory =
			strict ?
			false :
			directory && couldHoldIncluded(includes, raw, caseSensitive);

		// check if the path is excluded
		boolean resultExclusion =
			isExcluded(excludes, raw, caseSensitive) ||
			(useDefaultExcludes && isExcluded(DEFAULTEXCLUDES, raw, caseSensitive));

		boolean result = (resultInclusion || resultDirectory) && !resultExclusion;

		logger.debug(raw +
			", " + resultInclusion +
			", " + resultDirectory +
			", " + resultExclusion +
			(strict ? "; STRICTLY MATCHES = " : "; MATCHES = ") + result);

		return result;
	}

	/**
	 * ".." is always excluded. excludeHidden also drops "." even when includeNavigators is true,
	 * because "." starts with a dot.
	 */
	public static boolean shouldExclude(String name, boolean excludeHidden, boolean includeNavigators) {
		if (name.equals("..")
			|| (!includeNavigators && name.equals("."))
			|| (excludeHidden && name.startsWith("."))) {
			return true;
		}
		return false;
	}

	/**
	 * The pattern must not be null here, unlike in matches. All bounds are exclusive: with
	 * greaterThan set to 100, a size of 100 fails. Time must lie strictly between after and
	 * before. Owner fields are read only when a user or group is set.
	 */
	public static boolean matchesConstraints(ListEntry entry, UriPattern pattern) {
		// check owner
		if (pattern.getUser() != null
			|| pattern.getGroup() != null) {
			String user = entry.getOwner().getUser();
			String group = entry.getOwner().getGroup();
			String patternUser = pattern.getUser();
			String patternGroup = pattern.getGroup();
			if (patternUser != null) {
				if (!user.equals(patternUser)) {
					return false;
				}
			}
			if (patternGroup != null) {
				if (!group.equals(patternGroup)) {
					return false;
				}
			}
		}
		// check size
		if (pattern.getGreaterThan() != null
			|| pattern.getLessThan() != null) {
			long size = entry.getSize();
			Long greaterThan = pattern.getGreaterThan();
			Long lessThan = pattern.getLessThan();
			if (greaterThan != null && size <= greaterThan) {
				return false;
			}
			if (lessThan != null && size >= lessThan) {
				return false;
			}
		}
		// check time
		if (pattern.getBefore() != null
			|| pattern.getAfter() != null) {
			long time = entry.getTimestamp().getTimestamp();
			String before = pattern.getBefore();
			if (before != null) {
				// before and after are parsed again on every call.
				if (time >= SystemUtils.getTimeInMillis(before)) {
					return false;
				}
			}
			String after = pattern.getAfter();
			if (after != null) {
				if (time <= SystemUtils.getTimeInMillis(after)) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Tests if a string could lead to a matching path.
	 *
	 * @param includes The patterns to be matched.
	 * @param path The name of the path to be tested.
	 * @param isMatchedCaseSensitive Whether matching should be done in case-sensitive manner.
	 *
	 * @return <code>true</code> if there might be a possibility that further
	 * 		traversal will find patterns which match <code>path</code>.
	 */
	private static boolean couldHoldIncluded(String[] includes, String path, boolean isMatchedCaseSensitive) {
		// null for includes is OK
		if (includes == null) {
			return true;
		}
		for(int i = 0; i < includes.length; i++) {
			if (SelectorUtils.matchPatternStart(
				includes[i], path, isMatchedCaseSensitive)
			) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Tests if a string matches patterns.
	 *
	 * @param patterns The patterns to be matched.
	 * @param path The name of the path to be tested.
	 * @param isMatchedCaseSensitive Whether matching should be done case-sensitive manner.
	 *
	 * @return <code>true</code> if path matches patterns.
	 */
	private static boolean isIncluded(String[] patterns, String path, boolean isMatchedCaseSensitive) {
		// null for patterns is OK
		if (patterns == null) {
			return true;
		}
		for(int i = 0; i < patterns.length; i++) {
			if (SelectorUtils.matchPath(
				patterns[i], path, isMatchedCaseSensitive)
			) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Tests if a string matches patterns.
	 *
	 * @param patterns The patterns to be matched.
	 * @param path The name of the path to be tested.
	 * @param isMatchedCaseSensitive Whether matching should be done case-sensitive manner.
	 *
	 * @return <code>true</code> if path matches patterns.
	 */
   private static boolean isStrictlyIncluded(String[] patterns, String path, boolean isMatchedCaseSensitive) {
	  // null for patterns is OK
	  if (patterns == null) {
		 return true;
	  }
	  for(int i = 0; i < patterns.length; i++) {
		 if (patterns[i].equals("**")) {
			return true;
		 }
		 if (patterns[i].endsWith("/**") &&
			SelectorUtils.matchPath(
				patterns[i], path, isMatchedCaseSensitive)
		 ) {
			return true;
		 }
	  }
	  return false;
   }

	private static boolean isExcluded(String[] patterns, String path, boolean isMatchedCaseSensitive) {
		// Null excludes exclude nothing, whereas null includes include everything.
		if (patterns == null) {
			return false;
		}
		for (int i = 0; i < patterns.length; i++) {
			if (SelectorUtils.matchPath(patterns[i], path, isMatchedCaseSensitive)) {
				return true;
			}
		}
		return false;
	}
}
