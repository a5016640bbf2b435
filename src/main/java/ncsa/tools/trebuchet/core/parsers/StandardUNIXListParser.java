/*
 * Turns one line of a UNIX long listing into a ListEntry, or returns null for lines that carry no
 * entry. The public parse checks that the input is a String and drops permission-denied lines. The
 * private parse then tokenizes on whitespace and splits a mode string that runs into the link
 * count. It finds where the date begins, which fixes the owner columns and the date format, and
 * rebuilds the file name and any link target from the remaining tokens. Paths under a directory
 * reached through a symlink get resolved paths built from the parent's.
 */
package ncsa.tools.trebuchet.core.parsers;

import java.util.StringTokenizer;

import ncsa.tools.common.data.resource.Owner;
import ncsa.tools.common.data.resource.ParsedTimestamp;
import ncsa.tools.common.data.resource.Permissions;
import ncsa.tools.common.data.resource.RelativeUriPath;
import ncsa.tools.common.data.resource.ResourceType;
import ncsa.tools.common.exceptions.ParseException;
import ncsa.tools.trebuchet.core.IListParser;
import ncsa.tools.trebuchet.core.data.ListEntry;
import ncsa.tools.trebuchet.core.util.TrebuchetScanner;

import org.apache.log4j.Logger;

public final class StandardUNIXListParser implements IListParser
	{


	protected static final Logger logger
			= Logger.getLogger(StandardUNIXListParser.class);


	public ListEntry parse(RelativeUriPath relativeDir, Object data,
	                       boolean excludeHidden, boolean includeNavigators)
			throws ParseException
		{
		if (!(data instanceof String))
			throw new IllegalArgumentException(this + " does not know how to handle data "
			                                       + data);

		String line = (String)data;

		// The test is indexOf > 0, so the phrase counts only when it does not open the line.
		if (line.indexOf("Permission denied") > 0)
			{
			logger.warn("problem with permissions on list");
			return null;
			}

		return parse(relativeDir, line, excludeHidden, includeNavigators);
		}


	private ListEntry parse(RelativeUriPath relativeDir, String line,
	                        boolean excludeHidden, boolean includeNavigators)
			throws ParseException
		{
		int  stampStart  = 0;
		int  dayFirst    = 0;
		int  singleDate  = 0;
		int  checkIndex  = 0;

		line = line.trim();

		logger.debug("parsing UNIX LINE: " + line + ", relative dir: " + relativeDir);

		if ((line == null) || (line.length() == 0))
			return null;

		if (line.startsWith("total"))
			return null;

		if (line.indexOf("o such file or directory") >= 0)
			return null;

		// Lines ending in a colon are the directory headers of a recursive listing, such as
		// "sub/dir:".
		if (line.endsWith(":"))
			return null;

		StringTokenizer tokenizer = new StringTokenizer(line);
		int             numTokens = tokenizer.countTokens();
		String[]        tokens    = new String[numTokens];

		for (int i = 0; i < numTokens; i++)
			tokens[i] = tokenizer.nextToken();

		// We have to handle columns running together without a space separation
		// (mode string directly followed by the link count).

		if (tokens[0] != null)
			{
			int modeLength = tokens[0].length();

			// A mode string is ten characters long. An eleventh '@' or '+' is an
			// extended-attribute or ACL marker and is dropped. Anything else is the start of the
			// link count, which becomes its own token: "drwxr-xr-x12" splits into "drwxr-xr-x" and
			// "12", shifting every later token one place right.
			if (modeLength > 10)
				{
				char interloper = tokens[0].charAt(10);
				if ((interloper == '@') || (interloper == '+'))
					tokens[0] = tokens[0].substring(0, 10);
				else
					{
					String[] originalTokens = tokens;

					numTokens++;
					tokens    = new String[numTokens];
					tokens[0] = originalTokens[0].substring(0, 10);
					tokens[1] = originalTokens[0].substring(10, modeLength);

					for (int i = 2; i < tokens.length; i++)
						tokens[i] = originalTokens[i - 1];
					}
				}
			}

		// Fewer than seven tokens cannot hold a mode, a link count, an owner, a size, a date and a
		// name.
		if (numTokens < 7)
			throw new ParseException("invalid list line: " + line
			                       + ", number of tokens: " + numTokens);

		// The date starts at the first non-numeric token from index 4 on.

		for (int i = 4; i < 7; i++)
			{
			try
				{
				new Long(tokens[i]);
				}
			catch (NumberFormatException e)
				{
				checkIndex = i;
				break;
				}
			}

		// checkIndex is the first non-numeric token among indices 4 to 6. A token longer than
		// three characters is a one-piece date followed by a time. For example, "-rw-r--r-- 1 u g
		// 100 2020-01-05 10:30 f" gives checkIndex 5, so stampStart is 1, the name is at index 7,
		// and the timestamp uses tokens 5 and 6.
		if (tokens[checkIndex].length() > 3)
			{
			stampStart = checkIndex % 4;
			checkIndex = checkIndex + 2;
			singleDate = 1;
			}
		else if (tokens[checkIndex + 1].length() > 2)
			{
			// A short token followed by a longer one means the day came first, as numbers. For
			// example, "... 100 5 Jan 10:30 f" gives checkIndex 6, so stampStart is 6 % 5 = 1 and
			// the name is at index 8. The timestamp is built as month, day, time from tokens 6, 5
			// and 7.
			stampStart = checkIndex % 5;
			checkIndex = checkIndex + 2;
			dayFirst   = 1;
			}
		else
			{
			// Month first. For example, "... u g 100 Jan 5 10:30 f" gives checkIndex 5, so
			// stampStart is 1 and the name is at index 8. Without a group column, as in "... u 100
			// Jan 5 10:30 f", checkIndex is 4 and stampStart is 0.
			stampStart = checkIndex % 4;
			checkIndex = checkIndex + 3;
			}

		// Any spaces in the remaining tokens are just part of a filename.

		StringBuffer fileBuf = new StringBuffer(tokens[checkIndex]);
		int          i;

		// The name runs until a "->" token. Afterwards i points at the first token of the link
		// target, or equals numTokens when there is no target.
		for (i = checkIndex + 1; i < numTokens; i++)
			{
			if ("->".equals(tokens[i]))
				{
				i++;
				break;
				}

			fileBuf.append(" ").append(tokens[i]);
			}

		// Exclusion depends only on the name, so hidden or navigator entries are dropped before
		// any entry is built.
		if (TrebuchetScanner.shouldExclude(fileBuf.toString(), excludeHidden, includeNavigators))
			return null;

		StringBuffer linkDestination = null;
		if (i < numTokens)
			{
			linkDestination = new StringBuffer();
			linkDestination.append(tokens[i]);

			for (int j = i + 1; j < numTokens; j++)
				linkDestination.append(" ").append(tokens[j]);
			}

		ListEntry      entry  = new ListEntry();
		RelativeUriPath relPath = new RelativeUriPath();

		relPath.setRelativeDir(relativeDir.toString());

		// Entries under a directory reached through a symlink are marked. Unless they are links
		// themselves, their resolved path is the parent's resolved path plus "/" and the name.
		if (relativeDir.getResolvedPath() != null)
			relPath.setSymlinkParent();

		relPath.setName(fileBuf.toString());

		if (linkDestination != null)
			relPath.setResolvedPath(linkDestination.toString());
		else if (relativeDir.getResolvedPath() != null)
			{
			StringBuffer path = new StringBuffer(relativeDir.getResolvedPath());
			path.append("/").append(fileBuf.toString());
			relPath.setResolvedPath(path.toString());
			}

		entry.setRelativePath(relPath);
		entry.setType(new ResourceType(tokens[0].charAt(0)));
		entry.setMode(new Permissions(tokens[0].substring(1)));
		entry.setLinks(Integer.parseInt(tokens[1]));

		Owner owner = new Owner();

		// A stampStart of 0 means the date began at index 4, which leaves room for only one owner
		// column, and that column is stored as the group. With a stampStart of 1, tokens 2 and 3
		// are the user and the group.
		if (stampStart > 0)
			owner.setUser(tokens[2]);

		owner.setGroup(tokens[stampStart + 2]);
		entry.setOwner(owner);
		entry.setSize(Long.parseLong(tokens[stampStart + 3]));

		entry.setTimestamp(null);

		if (singleDate != 0)
			entry.setTimestamp(new ParsedTimestamp(tokens[checkIndex - 2],
			                                       tokens[checkIndex - 1]));
		else if (dayFirst != 0)
			entry.setTimestamp(new ParsedTimestamp(tokens[stampStart + 5],
			                                       tokens[stampStart + 4],
			                                       tokens[stampStart + 6]));
		else
			entry.setTimestamp(new ParsedTimestamp(tokens[stampStart + 4],
			                                       tokens[stampStart + 5],
			                                       tokens[stampStart + 6]));

		return entry;
		}

	}
