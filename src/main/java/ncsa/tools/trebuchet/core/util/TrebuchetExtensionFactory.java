/*
 * Builds Trebuchet operation objects (scheme definitions, verify, list, touch, mkdir and delete
 * clients, converters, copy clients and pooled client generators) for a URI's scheme or for a
 * source/target scheme pair. It finds a mapping entry keyed by label, then scheme, and
 * instantiates the class that entry names. The static initializer picks the source of entries:
 * with an Eclipse extension registry, getMapping fills entries lazily from the label and
 * client-type extension points and caches them. Without one, every entry is read once from
 * classpath plugin descriptors. getExtension turns an entry into an instance, and the public
 * create methods then set the connection URIs on it.
 */
package ncsa.tools.trebuchet.core.util;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import ncsa.tools.common.eclipse.descriptors.exceptions.UnknownExtensionException;
import ncsa.tools.common.eclipse.util.SingleClasspathPluginParser;
import ncsa.tools.common.exceptions.NoSuchElementException;
import ncsa.tools.common.util.SystemUtils;
import ncsa.tools.trebuchet.core.clients.CopyClient;
import ncsa.tools.trebuchet.core.clients.DeleteClient;
import ncsa.tools.trebuchet.core.clients.ListClient;
import ncsa.tools.trebuchet.core.clients.MkDirClient;
import ncsa.tools.trebuchet.core.clients.TouchClient;
import ncsa.tools.trebuchet.core.clients.VerifyClient;
import ncsa.tools.trebuchet.core.converters.ListToCopyConverter;
import ncsa.tools.trebuchet.resource.clients.ResourceCopyClient;
import ncsa.tools.trebuchet.schemes.IScheme;

import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Element;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

/**
 * Constructs subclasess for types of Trebuchet
 * operations.  It is capable of obtaining extensions
 * inside or outside of an Eclipse environment.  However,
 * when outside of an Eclipse environment it cannot
 * distinguish between extensions having the same label.
 */
public final class TrebuchetExtensionFactory {

	private static Logger logger = Logger.getLogger(TrebuchetExtensionFactory.class);

	// extension names
	public static final String CLIENT_TYPE_LABEL_TAG = "ncsa.tools.trebuchet.core.clientTypeLabels";
	/**
	 * Extension point whose elements are client type declarations; the element name is the client
	 * type id, and it carries the class and scheme attributes.
	 */
	public static final String CLIENT_TYPE_TAG = "ncsa.tools.trebuchet.core.clientTypes";

	/**
	 * Attribute on a label element naming which client type elements, by element name, belong to
	 * that label.
	 */
	public static final String CLIENT_TYPE_ID_TAG = "clientTypeId";

	/**
	 * Dual-scheme entries carry source and target attributes; single-scheme entries carry only the
	 * scheme attribute, and classpath parsing tells the two apart by that attribute.
	 */
	public static final String SOURCE_SCHEME_TAG = "sourceScheme";
	public static final String TARGET_SCHEME_TAG = "targetScheme";
	public static final String SCHEME_TAG = "scheme";
	
	// ISCHEME
	public static final String ISCHEME_TAG = "iSchemeType";
	
	// CLIENTS
	public static final String COPY_TAG = "copyClientType";
	public static final String DELETE_TAG = "deleteClientType";
	public static final String MKDIR_TAG = "mkdirClientType";
	public static final String TOUCH_TAG = "touchClientType";
	public static final String LIST_TAG = "listClientType";
	public static final String VERIFY_TAG = "verifyClientType";

	// MISC
	public static final String CONVERTER_TAG = "listToCopyConverterType";
	/**
	 * Along with COPY_TAG, this is one of the two labels registered in dualSchema, so its entries
	 * are nested by source and then target scheme.
	 */
	public static final String GENERATOR_TAG = "pooledClientGenerator";
	
	// GENERIC
	public static final String TAG_CLASS = "class";
	/**
	 * Attribute of a label element that is compared with the requested label string.
	 */
	public static final String TAG_ID = "id";
	
	/**
	 * Null outside a running Eclipse platform; getMapping then treats a missing entry as an error
	 * instead of searching the registry.
	 */
	private static IExtensionRegistry registry;
	
	//Map<labelID, Map<scheme,values>
	/**
	 * Container for type and scheme mappings.
	 * Provides the following levels:<p>
	 * 0:  label mapped to map of info
	 * 1:  scheme mapped to extension info; for dual scheme maps,
	 *     source scheme mapped to a map of target schemes
	 * 2:  for dual scheme maps, target scheme mapped to extension info
	 */
	private static Map map;
	/**
	 * Per client type, maps each class name to the list of schemes, or source/target pairs, that
	 * register it; filled only from classpath resources and read only by print.
	 */
	private static Map reverseMap;
	/**
	 * Used as a set: only the keys matter and every value is null.
	 */
	private static Map dualSchema;

	static {
		try {
			dualSchema = new HashMap();
			dualSchema.put(COPY_TAG, null);
			dualSchema.put(GENERATOR_TAG, null);
			
			map = new HashMap();
			reverseMap = new HashMap();
			
			// When there is no registry, the whole map is built now from classpath resources;
			// otherwise it stays empty and fills on demand.
			registry = Platform.getExtensionRegistry();
			if (registry == null) {
				initializeFromClassLoaderResources();
			}
		}
		catch (Throwable e) {
			// Any failure here, including a descriptor parse error, leaves the class unusable for
			// the rest of the run.
			throw new ExceptionInInitializerError(e);
		}
	}
	
	private TrebuchetExtensionFactory() {
	}
	
	public static IScheme createSchemeDefinition(URI connection) throws Throwable {
		// A URI without a scheme gives a null scheme, which getMapping rejects with
		// NoSuchElementException.
		return (IScheme) getSingleSchemeExtension(ISCHEME_TAG, connection.getScheme());
	}
	
	public static VerifyClient createVerifyingClient(URI connection) throws Throwable {
		// The cast fails with ClassCastException if the mapped class is not a VerifyClient; the
		// same holds for the other typed create methods.
		VerifyClient c = (VerifyClient) getSingleSchemeExtension(VERIFY_TAG, connection.getScheme());
		c.setConnection(connection);
		return c;
	}

	public static ListClient createListClient(URI connection) throws Throwable {
		ListClient c = (ListClient) getSingleSchemeExtension(LIST_TAG, connection.getScheme());
		c.setConnection(connection);
		return c;
	}
		
	public static TouchClient createTouchClient(URI connection) throws Throwable {
		TouchClient c = (TouchClient) getSingleSchemeExtension(TOUCH_TAG, connection.getScheme());
		c.setConnection(connection);
		return c;
	}

	public static MkDirClient createMkDirClient(URI connection) throws Throwable {
		MkDirClient c = (MkDirClient) getSingleSchemeExtension(MKDIR_TAG, connection.getScheme());
		c.setConnection(connection);
		return c;
	}
	
	public static DeleteClient createDeleteClient(URI connection) throws Throwable {
		DeleteClient c = (DeleteClient) getSingleSchemeExtension(DELETE_TAG, connection.getScheme());
		c.setConnection(connection);
		return c;
	}
	
	public static ListToCopyConverter createConverter(URI connection) throws Throwable {
		// Unlike the client methods, the converter receives no connection.
		return (ListToCopyConverter) getSingleSchemeExtension(CONVERTER_TAG, connection.getScheme());
	}

	public static CopyClient createCopyClient(URI source, URI target) throws Throwable {
		// The source scheme selects a nested map and the target scheme selects the entry within
		// it.
		CopyClient c = (CopyClient) getDualSchemeExtension(COPY_TAG, source.getScheme(), target.getScheme());
		// For a ResourceCopyClient, the source URI's host is passed as the bundle id before the
		// connections are set.
		if (c instanceof ResourceCopyClient) {
			logger.debug("resource copy client, bundleId: " + source.getHost());
			((ResourceCopyClient) c).setBundleId(source.getHost());
		}
		c.setSourceConnection(source);
		c.setTargetConnection(target);
		return c;
	}

	public static PooledClientGenerator createPooledClientGenerator(URI source, URI target) throws Throwable {
		PooledClientGenerator g = (PooledClientGenerator)
			getDualSchemeExtension(GENERATOR_TAG, source.getScheme(), target.getScheme());
		logger.debug("setting source " + source + ", target " + target);
		g.setSource(source);
		g.setTarget(target);
		return g;
	}
	
	// generic methods:
	
	public static Object createSingleSchemeExtension(String type, URI connection) throws Throwable {
		return getSingleSchemeExtension(type, connection.getScheme());
	}
	
	/**
	 * @throws Throwable		subclass may be thrown for specific operations
	 */
	public static Object createDualSchemeExtension(String type, URI source, URI target) throws Throwable {
		return getDualSchemeExtension(type, source.getScheme(), target.getScheme());
	}

	/**
	 * Only membership counts; a null type returns false rather than throwing.
	 */
	public static boolean isDualSchemeExtension(String type) {
		if (type == null || !dualSchema.containsKey(type)) {
			return false;
		}
		return true;
	}

	/**
	 * Decides whether a dual-scheme transfer must pass through a local file. With source x and
	 * target y, a direct x->y mapping returns false; otherwise x->file plus file->y returns true;
	 * any other case throws. Non-dual types always return false.
	 */
	public static boolean requiresLocalHop(String type, String s1, String s2)
		throws Throwable
	{
		if (!isDualSchemeExtension(type)) {
			return false;
		}

		// For a dual label this is the target map for s1; in registry mode it may be empty, but it
		// is not null.
		Map sourceMap = (Map) getMapping(type, s1);
		
		if (sourceMap == null) {
			throw new NoSuchElementException("no source scheme " + s1 + " mapped for COPY");
		}
		else {
			if (sourceMap.get(s2) != null) {
				return false;
			}
			else if (sourceMap.get("file") == null) {
				throw new NoSuchElementException("no mapping for " + s1 + " to file");
			}
			else {
				// Second leg of the hop: the target map registered under the "file" source scheme.
				Map fileMap = (Map) getMapping(type, "file");
				if (fileMap.get(s2) != null) {
					return true;
				}
				else {
					throw new NoSuchElementException("no mapping for file to " + s2);
				}
			}
		}
	}
	
	/**
	 * Dumps both lookup tables to standard output; in registry mode reverseMap is always empty and
	 * map holds only entries looked up so far.
	 */
	public static void print() {
		SystemUtils.print(map, false);
		System.out.println();
		SystemUtils.print(reverseMap, false);
	}
	
	// private methods
	
	private static Object getDualSchemeExtension(String type, String s1, String s2) throws Throwable {
		// s1 is not checked here because getMapping rejects a null scheme itself.
		if (s2 == null) {
			throw new IllegalArgumentException("cannot access null scheme[2]");
		}
			
		Object oScheme1 = getMapping(type, s1);
		if (oScheme1 == null) {
			// Thrown as a plain Throwable, so a caller that catches only NoSuchElementException
			// will not catch it, unlike the branch below.
			throw new Throwable("scheme " + s1 + " has no mapping for type " + type);
		}
		else if (oScheme1 instanceof Map) {
			Object scheme2 = ((Map) oScheme1).get(s2);
			if (scheme2 == null) {
				throw new Throwable("scheme " + s2 + " has no mapping for type " + type + ", scheme1 " + s1);
			}
			return getExtension(scheme2);
		}
		else {
			// Reached when s1 maps to a single entry, such as when a single-scheme label is asked
			// for a dual lookup.
			throw new NoSuchElementException("scheme " + s1 + " is not " +
				"mapped to a Map for type " + type);
		}
	}
	
	private static Object getSingleSchemeExtension(String type, String s) throws NoSuchElementException {
		Object oScheme = getMapping(type, s);
		if (oScheme == null) {
			throw new NoSuchElementException("scheme " + s + " has no mapping for type " + type);
		}
		return getExtension(oScheme);
	}
	
	/**
	 * @throws NoSuchElementException	if mapping cannot be parsed to access
	 *                                   object or if loading object has exception
	 */
	private static Object getExtension(Object scheme) throws NoSuchElementException {
		// String entries come from classpath parsing and IConfigurationElement entries from the
		// registry. An Integer stored by mapProperty for a numeric class value falls through to
		// the exception.
		if (scheme instanceof String) {
			return getExtensionFromClassLoader((String) scheme);
		}
		else if (scheme instanceof IConfigurationElement) {
			return getExtensionFromIConfigurationElement((IConfigurationElement) scheme);
		}
		else {
			throw new NoSuchElementException("type mapped object " + scheme + " cannot be handled");
		}
	}

	/**
	 * @return	Object		null if no mapping exists
	 */
	private static Object getMapping(String label, String scheme) throws NoSuchElementException {
		// The single lookup used by every create path; it returns the raw entry, which is a
		// String, a configuration element, a nested Map or an Integer.
		if (label == null) {
			throw new NoSuchElementException("cannot access null label");
		}
		if (scheme == null) {
			throw new NoSuchElementException("cannot access null scheme");
		}
		Map labelInfo = (Map) map.get(label);
		if (labelInfo == null) {
			// In registry mode an unknown label gets an empty map created and cached, so later
			// schemes for it are filled one by one.
			if (registry != null) {
				labelInfo = new HashMap();
				map.put(label, labelInfo);
			}
			else {
				throw new NoSuchElementException("label " + label + " has no mappings");
			}
		}

		// A null registry result is stored under the scheme but still reads back as null, so the
		// next request searches the registry again.
		Object eclipseObject = labelInfo.get(scheme);
		if (eclipseObject == null) {
			if (registry != null) {
				eclipseObject = initializeEntryFromEclipseRegistry(label, scheme);
				labelInfo.put(scheme, eclipseObject);
			}
			else {
				// In classpath mode every entry exists from startup, so a miss here is final.
				throw new NoSuchElementException("label " + label + ", " +
						"scheme " + scheme + " has no mappings");
			}
		}

		return eclipseObject;
	}

	/**
	 * Two-step registry search: find the label element whose id equals the label and read its
	 * clientTypeId. Then collect every client type element whose element name equals that id, and
	 * choose among those by scheme.
	 */
	private static Object initializeEntryFromEclipseRegistry(String label, String scheme)
		throws NoSuchElementException {
		Object eclipseObject = null;

		IExtensionPoint pmLabel =
			Platform.getExtensionRegistry().getExtensionPoint(CLIENT_TYPE_LABEL_TAG);
		if (pmLabel == null) {
			throw new NoSuchElementException("Failed to find extension point: " + CLIENT_TYPE_LABEL_TAG);
		}

		IExtensionPoint pmType =
			Platform.getExtensionRegistry().getExtensionPoint(CLIENT_TYPE_TAG);
		if (pmType == null) {
			throw new NoSuchElementException("Failed to find extension point: " + CLIENT_TYPE_TAG);
		}

		IExtension[] aLabelHolder = pmLabel.getExtensions();
		if (aLabelHolder == null) {
			throw new NoSuchElementException("Failed to find extensions for : " + CLIENT_TYPE_LABEL_TAG);
		}

		IConfigurationElement[] aConfig = null;
		IConfigurationElement icFinal = null;
		// The first label element with a matching id wins, and the outer break stops the search
		// over the remaining extensions.
		for (int i = 0; i < aLabelHolder.length; i++) {
			aConfig = aLabelHolder[i].getConfigurationElements();
			for (int j = 0; j < aConfig.length; j++) {
				if (label.equals(aConfig[j].getAttribute(TAG_ID))) {
					icFinal = aConfig[j];
					break;
				}
			}
			if (icFinal != null) {
				break;
			}
		}

		if (icFinal == null) {
			throw new NoSuchElementException("Failed to find configuration element for : " + label);
		}

		String clientTypeId = icFinal.getAttribute(CLIENT_TYPE_ID_TAG);

		IExtension[] aTypeHolder = pmType.getExtensions();
		List pmListFinal = new LinkedList();
		for (int i = 0; i < aTypeHolder.length; i++) {
			aConfig = aTypeHolder[i].getConfigurationElements();
			for (int j = 0; j < aConfig.length; j++) {
				if (clientTypeId.equals(aConfig[j].getName())) {
					pmListFinal.add(aConfig[j]);
				}
			}
		}
		IConfigurationElement[] aFinal =
			(IConfigurationElement[])
			pmListFinal.toArray(new IConfigurationElement[pmListFinal.size()]);

		if (aTypeHolder == null) {
			throw new NoSuchElementException("Failed to find type extension for : " + clientTypeId);
		}

		// For a dual label, every element with a matching source scheme is keyed by its target
		// scheme. When nothing matches, the result is an empty map, so the later target lookup
		// fails instead of this one.
		if (isDualSchemeExtension(label)) {
			eclipseObject = new HashMap();
			for (int i = 0; i < aFinal.length; i++) {
				if (scheme.equals(aFinal[i].getAttribute(SOURCE_SCHEME_TAG))) {
					((Map) eclipseObject).put(aFinal[i].getAttribute(TARGET_SCHEME_TAG), aFinal[i]);
				}
			}
		}
		else {
			// For a single label, the first element with a matching scheme attribute wins, and the
			// result is null if none match.
			for (int i = 0; i < aFinal.length; i++) {
				if (scheme.equals(aFinal[i].getAttribute(SCHEME_TAG))) {
					eclipseObject = aFinal[i];
					break;
				}
			}
		}

		return eclipseObject;
	}
	
	// Triplets for dual copy scheme extension
	private static void initializeFromClassLoaderResources() throws Throwable {
		// Here the map key is the element name, while getMapping looks up by the label passed to
		// the create methods, so descriptor element names must equal those tag strings.
		Element[] pmHolder = SingleClasspathPluginParser.getExtensions(CLIENT_TYPE_TAG);
		String clientType = null;
		String scheme = null, source = null, target = null;
		Attribute attr = null;
		for (int i = 0; i < pmHolder.length; i++) {
			clientType = pmHolder[i].getName();
			String className = pmHolder[i].attribute(TAG_CLASS).getValue();
			attr = pmHolder[i].attribute(SCHEME_TAG);
			// An element that has a scheme attribute is treated as single-scheme, and any other
			// element as dual-scheme.
			if (attr != null) {
				scheme = attr.getValue();
				mapProperty(clientType, scheme, className);
				indexProperty(clientType, scheme, className);
			}
			else {
				attr = pmHolder[i].attribute(SOURCE_SCHEME_TAG);
				if (attr != null) {
					source = attr.getValue();
				}
				attr = pmHolder[i].attribute(TARGET_SCHEME_TAG);
				if (attr != null) {
					target = attr.getValue();
				}
				mapProperty(clientType, source, target, className);
				indexProperty(clientType, source, target, className);
			}
		}
	}
	
	/**
	 * Builds the client type -> source -> target -> class name nesting; a repeated source/target
	 * pair overwrites the earlier class name.
	 */
	private static void mapProperty(String clientType, String source, String target, String className) {
		Map sourceMap = (Map) map.get(clientType);
		if (sourceMap == null) {
			sourceMap = new HashMap();
			map.put(clientType, sourceMap);
		}
		Map targetMap = (Map) sourceMap.get(source);
		if (targetMap == null) {
			targetMap = new HashMap();
			sourceMap.put(source, targetMap);
		}
		targetMap.put(target, className);
	}

	/**
	 * A class value that parses as an integer, such as "5", is stored as Integer 5, which
	 * getExtension cannot instantiate. A repeated scheme overwrites the earlier value.
	 */
	private static void mapProperty(String clientType, String scheme, String className) {
		Map sourceMap = (Map) map.get(clientType);
		if (sourceMap == null) {
			sourceMap = new HashMap();
			map.put(clientType, sourceMap);
		}
		try {
			int priority = Integer.valueOf(className);
			sourceMap.put(scheme, priority);
		}
		catch (NumberFormatException e) {
			sourceMap.put(scheme, className);
		}
	}
	
	/**
	 * Appends the pair without checking for duplicates, so a repeated registration shows up twice.
	 */
	private static void indexProperty(String clientType, String source, String target, String className) {
		Map classMap = (Map) reverseMap.get(clientType);
		if (classMap == null) {
			classMap = new HashMap();
			reverseMap.put(clientType, classMap);
		}
		List elementList = (List) classMap.get(className);
		if (elementList == null) {
			elementList = new ArrayList();
			classMap.put(className, elementList);
		}
		elementList.add(new String[] {source, target});
	}
	
	private static void indexProperty(String clientType, String scheme, String className) {
		Map classMap = (Map) reverseMap.get(clientType);
		if (classMap == null) {
			classMap = new HashMap();
			reverseMap.put(clientType, classMap);
		}
		List elementList = (List) classMap.get(className);
		if (elementList == null) {
			elementList = new ArrayList();
			classMap.put(className, elementList);
		}
		elementList.add(scheme);
	}
	
	/**
	 * A null class name yields a null instance rather than an exception. Otherwise the class must
	 * have an accessible no-argument constructor for newInstance.
	 */
	private static Object getExtensionFromClassLoader(String className) throws NoSuchElementException {
		if (className == null) {
			return null;
		}
		
		Class c = null;
		try {
			// Loading with this class's loader and initialize set to true runs the extension's
			// static initializers, and the class must be visible to that loader.
			c = Class.forName(className, true, TrebuchetExtensionFactory.class.getClassLoader());
		}
		catch (Throwable t) {
			throw new NoSuchElementException("could not load class " + className, t);
		}
		
		try {
			return c.newInstance();
		}
		catch (Throwable t) {
			throw new NoSuchElementException("could not construct instance of " + c, t);
		}
	}
	
	private static Object getExtensionFromIConfigurationElement(IConfigurationElement ic)
		throws NoSuchElementException {
		// Instantiate the client handler.
		try {
			// Eclipse instantiates the class named by the element's class attribute on behalf of
			// the contributing plugin.
			return ic.createExecutableExtension(TAG_CLASS);
		}
		catch (CoreException e) {
			// The CoreException is reported as an UnknownExtensionException wrapped in
			// NoSuchElementException, matching the exception type of the class-loader path.
			throw new NoSuchElementException(
				new UnknownExtensionException("Failed to instantiate from " + ic));
		}
	}
}
