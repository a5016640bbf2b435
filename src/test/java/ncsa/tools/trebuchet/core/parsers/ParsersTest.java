/*
 * Tests three list parsers behind IListParser: StandardUNIXListParser on ls -l text lines,
 * JavaIOFileParser on java.io.File objects, and ResourceURLParser on URIs. Each parse call takes a
 * parent relative path (here d), the item and two flags. The tests show that the first flag drops
 * dot files and the second lets the "." entry through. The UNIX and java.io parsers both reject an
 * item of the wrong kind with IllegalArgumentException.
 */
package ncsa.tools.trebuchet.core.parsers;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.net.URI;

import ncsa.tools.common.data.resource.RelativeUriPath;
import ncsa.tools.common.exceptions.ParseException;
import ncsa.tools.trebuchet.core.IListParser;
import ncsa.tools.trebuchet.core.data.ListEntry;
import ncsa.tools.trebuchet.file.parsers.JavaIOFileParser;
import ncsa.tools.trebuchet.resource.parsers.ResourceURLParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** StandardUNIXListParser, JavaIOFileParser and ResourceURLParser. */
public class ParsersTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final IListParser unix = new StandardUNIXListParser();
	private final RelativeUriPath dir = new RelativeUriPath("d");

	/**
	 * Parses with both flags false.
	 */
	private ListEntry unix(String line)
		throws ParseException
	{
		return unix.parse(dir, line, false, false);
	}

	/** Each layout the parser names, as {line, the entry in ls -l form}. */
	@Test
	public void unixLayouts()
		throws ParseException
	{
		// Covers month-day-year, day-month-year and ISO date forms, each with and without an owner
		// column; a missing owner prints as null and a date without a time prints as 00:00. The
		// cases also cover a link count run into the mode, a trailing @ after the mode, runs of
		// spaces in names collapsed to one, and a symlink target after "->".
		String[][] cases = {
			{"-rw-r--r--  1 usr grp  12 Jan 15  2007 my   file", "-rw-r--r--  1 usr grp  12 2007-01-15 00:00 d/my file"},
			{"-rw-r--r-- 1 grp 12 Jan 15 2007 f", "-rw-r--r--  1 null grp  12 2007-01-15 00:00 d/f"},
			{"-rw-r--r-- 1 usr grp 12 15 Jan 2007 f", "-rw-r--r--  1 usr grp  12 2007-01-15 00:00 d/f"},
			{"-rw-r--r-- 1 grp 12 15 Jan 2007 f", "-rw-r--r--  1 null grp  12 2007-01-15 00:00 d/f"},
			{"-rw-r--r-- 1 usr grp 12 2007-01-15 10:30 f", "-rw-r--r--  1 usr grp  12 2007-01-15 10:30 d/f"},
			{"-rw-r--r-- 1 grp 12 2007-01-15 10:30 f", "-rw-r--r--  1 null grp  12 2007-01-15 10:30 d/f"},
			{"drwxr-xr-x12 usr grp 12 Jan 15 2007 f", "drwxr-xr-x  12 usr grp  12 2007-01-15 00:00 d/f"},
			{"-rw-r--r--@ 1 usr grp 12 Jan 15 2007 f", "-rw-r--r--  1 usr grp  12 2007-01-15 00:00 d/f"},
			{"lrwxrwxrwx 1 usr grp 12 Jan 15 2007 my link -> /x/my  dir", "lrwxrwxrwx  1 usr grp  12 2007-01-15 00:00 d/my link -> /x/my dir"},
		};
		for (int i = 0; i < cases.length; i++)
		{
			assertEquals(cases[i][1], unix(cases[i][0]).toUnixLSL());
		}
	}

	@Test
	public void unixSkippedLinesAndErrors()
		throws ParseException
	{
		// Blank lines, totals, ls error lines, directory headers ending in ":" and the "." and
		// ".." entries all yield null.
		String[] skipped = {"", "total 48", "ls: x: No such file or directory", "/a/b:",
			"ls: /a: Permission denied", "drwxr-xr-x 1 u g 1 Jan 15 2007 ..", "drwxr-xr-x 1 u g 1 Jan 15 2007 ."};
		for (int i = 0; i < skipped.length; i++)
		{
			assertNull(skipped[i], unix(skipped[i]));
		}
		assertNull(unix.parse(dir, "-rw-r--r-- 1 u g 1 Jan 15 2007 .hidden", true, true));
		assertNotNull(unix.parse(dir, "drwxr-xr-x 1 u g 1 Jan 15 2007 .", false, true));
		assertNotNull(unix("-rw-r--r-- 1 u g 1 Jan 15 2007 .hidden"));
		// A line too short for any layout throws ParseException, and a non-String item throws
		// IllegalArgumentException.
		assertThrows(ParseException.class, () -> unix("-rw-r--r-- 1 u 1 Jan 15"));
		assertThrows(IllegalArgumentException.class, () -> unix.parse(dir, new Object(), false, false));
	}

	@Test
	public void javaIOFile()
		throws Exception
	{
		IListParser parser = new JavaIOFileParser();
		File file = tmp.newFile("f.txt");
		FileWriter w = new FileWriter(file);
		w.write("abc");
		w.close();
		file.setExecutable(true);
		file.setLastModified(1000000L);
		ListEntry e = parser.parse(dir, file, true, false);
		assertEquals("d/f.txt", e.getRelativePath().toString());
		assertTrue(e.getType().isFile());
		assertEquals(3L, e.getSize());
		// The timestamp is the file's modification time in milliseconds, 1000000.
		assertEquals(new Long(1000000L), e.getTimestamp().getTimestamp());
		assertEquals("rw-------", e.getMode().getACL9());

		assertTrue(parser.parse(dir, tmp.newFolder("sub"), true, false).getType().isDirectory());
		File hidden = tmp.newFile(".h");
		// With the first flag true the dot file .h is dropped, and with it false the file is kept;
		// a URI instead of a File is refused.
		assertNull(parser.parse(dir, hidden, true, false));
		assertNotNull(parser.parse(dir, hidden, false, false));
		assertThrows(IllegalArgumentException.class, () -> parser.parse(dir, file.toURI(), false, false));
	}

	@Test
	public void resourceURL()
		throws Exception
	{
		IListParser parser = new ResourceURLParser();
		String[] schemes = {"file", "dir", "jar", "jarfile", "bundleresource", "other"};
		// Each scheme maps to a type character: file to '-', dir to 'd', jar to 'j', jarfile to
		// 'f', bundleresource to 'r', and any other scheme to 0. With a null parent, the path's
		// leading slash is dropped.
		char[] types = {'-', 'd', 'j', 'f', 'r', (char)0};
		for (int i = 0; i < schemes.length; i++)
		{
			ListEntry e = parser.parse(null, new URI(schemes[i], null, "/a/b.txt", null), false, false);
			assertEquals(schemes[i], types[i], e.getType().getUnixChar());
			assertEquals("a/b.txt", e.getRelativePath().toString());
		}
	}
}
