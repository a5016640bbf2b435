package ncsa.tools.trebuchet.resource;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import ncsa.tools.trebuchet.core.Trebuchet;
import ncsa.tools.trebuchet.core.cache.ListCache;
import ncsa.tools.trebuchet.core.data.ListEntry;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * resource: URIs through Trebuchet, out of a jar (j/x.txt, j/sub/y.sh) and a class-path folder
 * (f/a.txt, f/sub/b.sh) on the context class loader. Each file holds its resource path.
 */
public class ResourceSchemeTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private ClassLoader saved;
	private URLClassLoader loader;
	private File out;

	@Before
	public void setUp()
		throws IOException
	{
		System.setProperty("trebuchet.dir", tmp.newFolder("cache").getPath());
		File jar = new File(tmp.getRoot(), "r.jar");
		JarOutputStream jos = new JarOutputStream(new FileOutputStream(jar));
		String[] names = {"j/", "j/x.txt", "j/sub/", "j/sub/y.sh"};
		for (int i = 0; i < names.length; i++)
		{
			jos.putNextEntry(new JarEntry(names[i]));
			if (!names[i].endsWith("/"))
			{
				jos.write(names[i].getBytes());
			}
			jos.closeEntry();
		}
		jos.close();
		File folder = tmp.newFolder("cp");
		write(folder, "f/a.txt");
		write(folder, "f/sub/b.sh");
		out = tmp.newFolder("out");
		saved = Thread.currentThread().getContextClassLoader();
		loader = new URLClassLoader(new URL[] {jar.toURI().toURL(), folder.toURI().toURL()}, saved);
		Thread.currentThread().setContextClassLoader(loader);
	}

	@After
	public void tearDown()
		throws IOException
	{
		Thread.currentThread().setContextClassLoader(saved);
		loader.close();
	}

	private static void write(File dir, String path)
		throws IOException
	{
		File f = new File(dir, path);
		f.getParentFile().mkdirs();
		FileWriter w = new FileWriter(f);
		w.write(path);
		w.close();
	}

	private static URI res(String path)
	{
		return URI.create("resource://b/" + path);
	}

	/** Type character and relative path of each entry, in cache order. */
	private static List entries(ListCache cache)
		throws IOException
	{
		List l = new ArrayList();
		cache.open();
		for (ListEntry e; (e = (ListEntry)cache.getNextEntry()) != null;)
		{
			l.add(e.getType().getUnixChar() + e.getRelativePath().toString());
		}
		cache.close();
		return l;
	}

	private String read(String path)
		throws IOException
	{
		return new String(Files.readAllBytes(new File(out, path).toPath()));
	}

	/**
	 * Relative paths are resource paths; each resource comes after its ancestor directories: jar
	 * entries as jar files (f), class-path files as bundle resources (r).
	 */
	@Test
	public void list()
		throws Throwable
	{
		assertEquals(Arrays.asList(new String[] {"dj", "fj/x.txt", "dj", "dj/sub", "fj/sub/y.sh"}),
			entries(Trebuchet.list(res("j"))));
		assertEquals(new TreeSet(Arrays.asList(new String[] {"df", "rf/a.txt", "df/sub", "rf/sub/b.sh"})),
			new TreeSet(entries(Trebuchet.list(res("f")))));
	}

	/** A resource folder and a single resource keep their resource paths under the target folder. */
	@Test
	public void copy()
		throws Throwable
	{
		Trebuchet.copy(new URI[] {res("j"), res("f/a.txt")}, out.toURI());
		assertEquals("j/x.txt", read("j/x.txt"));
		assertEquals("j/sub/y.sh", read("j/sub/y.sh"));
		assertEquals("f/a.txt", read("f/a.txt"));
		assertFalse(new File(out, "f/sub").exists());
	}

	/**
	 * A resource is copied in and made executable; a plain path is taken as it is and never made
	 * executable; a missing result is a FileNotFoundException.
	 */
	@Test
	public void maybeTransfer()
		throws Throwable
	{
		File f = Trebuchet.maybeTransfer("resource://b/f/sub/b.sh", out, true);
		assertEquals(new File(out, "f/sub/b.sh"), f);
		assertEquals("f/sub/b.sh", read("f/sub/b.sh"));
		assertTrue(f.canExecute());
		File plain = tmp.newFile("plain.sh");
		assertEquals(plain, Trebuchet.maybeTransfer(plain.getPath(), out, true));
		assertFalse(plain.canExecute());
		try
		{
			Trebuchet.maybeTransfer("resource://b/j/none.sh", out, true);
			fail();
		}
		catch (FileNotFoundException e)
		{
			assertEquals("The file " + new File(out, "j/none.sh") + " does not exist.", e.getMessage());
		}
	}
}
