/*
 * Checks the static lookups of TrebuchetExtensionFactory, which map a URI scheme to extension
 * classes. Copy clients and pooled-client generators take a second, target scheme as well. The
 * tests compare the classes for the file and resource schemes by simple name, check the local-hop
 * decisions, and capture the printed mapping table. They also pin the exact message thrown for
 * each mapping that is missing.
 */
package ncsa.tools.trebuchet.core.util;

import static ncsa.tools.trebuchet.core.util.TrebuchetExtensionFactory.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;

import org.junit.Test;

public class TrebuchetExtensionFactoryTest
{
	private static final URI FILE = URI.create("file:/x");
	private static final URI RESOURCE = URI.create("resource://bundle/x");

	/**
	 * The trailing space lets a chain of lookups be compared against one space-separated string.
	 */
	private static String name(Object extension)
	{
		return extension.getClass().getSimpleName() + " ";
	}

	@Test
	public void mapsPluginXml()
		throws Throwable
	{
		// The file scheme has all nine lookups mapped, including copy and generator with file as
		// the target.
		assertEquals("FILE FileListClient FileCopyClient FileDeleteClient FileMkDirClient FileTouchClient "
			+ "FileVerifyClient ListToCopyConverter DefaultPooledClientGenerator ",
			name(createSchemeDefinition(FILE)) + name(createListClient(FILE)) + name(createCopyClient(FILE, FILE))
			+ name(createDeleteClient(FILE)) + name(createMkDirClient(FILE)) + name(createTouchClient(FILE))
			+ name(createVerifyingClient(FILE)) + name(createConverter(FILE)) + name(createPooledClientGenerator(FILE, FILE)));
		// The resource scheme has no delete, mkdir or touch mapping; case 3 of
		// failsForUnmappedSchemes shows the delete lookup failing.
		assertEquals("RESOURCE ResourceListClient ResourceCopyClient ResourceVerifyClient ListToCopyConverter "
			+ "DefaultPooledClientGenerator ",
			name(createSchemeDefinition(RESOURCE)) + name(createListClient(RESOURCE)) + name(createCopyClient(RESOURCE, FILE))
			+ name(createVerifyingClient(RESOURCE)) + name(createConverter(RESOURCE))
			+ name(createPooledClientGenerator(RESOURCE, FILE)));
	}

	@Test
	public void localHop()
		throws Throwable
	{
		assertTrue(isDualSchemeExtension(COPY_TAG) && isDualSchemeExtension(GENERATOR_TAG));
		// A null tag gives false rather than an exception.
		assertFalse(isDualSchemeExtension(LIST_TAG) || isDualSchemeExtension(null));
		// A single-scheme tag needs no hop whatever schemes it gets. Copies from file or resource
		// into file need none either.
		assertFalse(requiresLocalHop(LIST_TAG, "resource", "none"));
		assertFalse(requiresLocalHop(COPY_TAG, "file", "file"));
		assertFalse(requiresLocalHop(COPY_TAG, "resource", "file"));
	}

	@Test
	public void print()
	{
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Output is captured by swapping System.out and is restored before the assertion runs.
		System.setOut(new PrintStream(out, true));
		TrebuchetExtensionFactory.print();
		System.setOut(stdout);
		// The expected layout is the label, then the source scheme indented four spaces, then the
		// target scheme indented eight with the class name.
		assertTrue(out.toString(), out.toString().indexOf("copyClientType:\n    file:\n        file = ncsa.tools.trebuchet.file.clients.FileCopyClient\n") >= 0);
	}

	@Test
	public void failsForUnmappedSchemes()
	{
		// messages[i] is the expected message for case i below; the default branch is index 6.
		String[] messages = {"no mapping for file to resource", "label iSchemeType, scheme http has no mappings",
			"label copyClientType, scheme http has no mappings", "label deleteClientType, scheme resource has no mappings",
			"label unknownType has no mappings", "scheme resource has no mapping for type copyClientType, scheme1 file",
			"cannot access null scheme[2]"};
		for (int i = 0; i < messages.length; i++)
		{
			try
			{
				switch (i)
				{
					case 0: requiresLocalHop(COPY_TAG, "file", "resource"); break;
					case 1: createSchemeDefinition(URI.create("http://host/x")); break;
					case 2: requiresLocalHop(COPY_TAG, "http", "file"); break;
					case 3: createDeleteClient(RESOURCE); break;
					case 4: createSingleSchemeExtension("unknownType", FILE); break;
					case 5: createCopyClient(FILE, RESOURCE); break;
					// URI "x" has no scheme, so the second scheme passed to the lookup is null.
					default: createDualSchemeExtension(COPY_TAG, FILE, URI.create("x"));
				}
				// fail() throws an AssertionError with no message. The catch receives it, and
				// comparing its null message with messages[i] fails the test.
				fail();
			}
			catch (Throwable t)
			{
				assertEquals(messages[i], t.getMessage());
			}
		}
	}
}
