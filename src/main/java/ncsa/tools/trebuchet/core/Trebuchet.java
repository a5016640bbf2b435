package ncsa.tools.trebuchet.core;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Random;

import ncsa.tools.common.types.uri.UriPattern;
import ncsa.tools.common.util.PathUtils;
import ncsa.tools.common.util.SystemUtils;
import ncsa.tools.common.util.UriUtils;
import ncsa.tools.trebuchet.core.cache.ListCache;
import ncsa.tools.trebuchet.core.operations.CacheBasedOperation;
import ncsa.tools.trebuchet.core.operations.Copy;
import ncsa.tools.trebuchet.core.operations.Delete;
import ncsa.tools.trebuchet.core.operations.Ls;
import ncsa.tools.trebuchet.core.operations.LsCopy;
import ncsa.tools.trebuchet.core.operations.LsDelete;
import ncsa.tools.trebuchet.core.operations.LsTouch;
import ncsa.tools.trebuchet.core.operations.Mkdir;
import ncsa.tools.trebuchet.core.operations.Touch;
import ncsa.tools.trebuchet.core.types.TrebuchetConfiguration;
import ncsa.tools.trebuchet.core.util.OperationFactory;
import ncsa.tools.trebuchet.core.util.TrebuchetExtensionFactory;
import ncsa.tools.trebuchet.listeners.LoggingOperationListener;
import ncsa.tools.trebuchet.schemes.IScheme;

public final class Trebuchet {
	/**
	 * Public and shared by all callers; java.util.Random instances are thread-safe.
	 */
	public static final Random random = new Random();  
	/**
	 * One factory serves every static entry point and is built once, when the class loads.
	 */
	private static final OperationFactory factory;
	
	static {
		factory = new OperationFactory();
	}
	
	/**
	 * Static helpers only; never instantiated.
	 */
	private Trebuchet() { }
	
	/**
	 * Trebuchet implementation of the list operation.
	 * 
	 * @param uri
	 * @return
	 * @throws Throwable
	 */
	public static ListCache list(URI uri) throws Throwable {
		return list(uri, null, false);
	}
	
	/**
	 * Trebuchet implementation of the list operation, but recursive
	 * 
	 * @param uri
	 * @return
	 * @throws Throwable
	 */
	public static ListCache listRecursive(URI uri) throws Throwable {
		// Starts from the Ls defaults so the recursive flag is the only change.
		TrebuchetConfiguration configuration = Ls.getDefaultConfiguration();
		configuration.addBooleanProperty("list-recursive", true);
		return list(uri, configuration, false);
	}
	
	/**
	 * list: trebuchet implementation of the list operation, using the given configuration and wrapping an execution in a logging listener if the logging flag is set
	 * 
	 * @param uri
	 * @param configuration
	 * @param isLogging
	 * @return
	 * @throws Throwable
	 */
	public static ListCache list(URI uri, TrebuchetConfiguration configuration, boolean isLogging) throws Throwable {
		return list(factory.createUninitializedListOperation(uri), configuration, isLogging);
	}
	
	/**
	 * list: trebuchet implementation of the list operation
	 * 
	 * @param pattern
	 * @return
	 * @throws Throwable
	 */
	public static ListCache list(UriPattern pattern) throws Throwable {
		return list(pattern, null, false);
	}
	
	/**
	 * list: trebuchet implementation of the list operation, with a recursive flag
	 * 
	 * @param pattern
	 * @return
	 * @throws Throwable
	 */
	public static ListCache listRecursive(UriPattern pattern) throws Throwable {
		TrebuchetConfiguration configuration = Ls.getDefaultConfiguration();
		configuration.addBooleanProperty("list-recursive", true);
		return list(pattern, configuration, false);
	}
	
	/**
	 * list: caches listing based on the given configuration
	 * 
	 * @param pattern
	 * @param configuration
	 * @param isLogging
	 * @return
	 * @throws Throwable
	 */
	public static ListCache list(UriPattern pattern, TrebuchetConfiguration configuration, boolean isLogging) throws Throwable {
		return list(factory.createUninitializedListOperation(pattern), configuration, isLogging);
	}

	/**
	 * Shared by both list forms. With no configuration the Ls defaults are used, and the operation
	 * runs on the calling thread. Unlike runOperation, cleanup is not called here;
	 * IOperation.cleanup may remove the cache, and the returned instance still reads it. A stored
	 * failure is rethrown, as in runOperation.
	 */
	private static ListCache list(Ls ls, TrebuchetConfiguration configuration, boolean isLogging) throws Throwable {
		if(configuration == null) {
			ls.initialize(Ls.getDefaultConfiguration());
		} else {
			ls.initialize(configuration);
		}
		
		LoggingOperationListener logger = null;
		if(isLogging) {
			logger = new LoggingOperationListener();
			ls.addListener(logger);
		}
		ls.run();
		
		if(isLogging) {
			ls.removeListener(logger);
		}
		
		Throwable error = ls.getOperationError();
		if(error != null) {
			throw error;
		}
		return (ListCache)ls.getReadOnlyCacheInstance();
	}
	
	/**
	 * touch creates the requested uri
	 * 
	 * @param uri
	 * @throws Throwable
	 */
	public static void touch(URI uri) throws Throwable {
		touch(new URI[] {uri});
	}

	/**
	 * touch regular operation
	 * 
	 * @param uri
	 * @param configuration
	 * @param isLogging
	 * @throws Throwable
	 */
	public static void touch(URI uri, TrebuchetConfiguration configuration, boolean isLogging) throws Throwable {
		touch(new URI[] {uri}, configuration, isLogging);
	}
	
	public static void touch(URI[] uris) throws Throwable {
		touch(uris, null, false);
	}
	
	/**
	 * With no configuration, the Touch defaults are used with parent creation turned on. With a
	 * configuration, parents are made only if touch-make-parent matches true. So touch(uris)
	 * creates missing parents, but touch(uris, config, false) does not unless the config asks for
	 * it.
	 */
	public static void touch(URI[] uris, TrebuchetConfiguration configuration, boolean isLogging) throws Throwable {
		boolean createParents = false;
		if(configuration == null) {
			configuration = Touch.getDefaultConfiguration();
			configuration.addBooleanProperty("touch-make-parent", true);
			createParents = true;
		} else {
			createParents = configuration.hasMatch("touch-make-parent", "true", true);
		}
		
		String operationId = (String) configuration.getActualValue("operation-id");
		Touch touch = factory.createUninitializedTouchOperation(uris, createParents, operationId);
		
		touch(touch, configuration, isLogging);
	}
	
	public static void touch(UriPattern pattern) throws Throwable { 
		touch(pattern, null, false);
	}
	
	/**
	 * The pattern form goes through LsTouch and does not read touch-make-parent here.
	 */
	public static void touch(UriPattern pattern, TrebuchetConfiguration configuration, boolean isLogging) throws Throwable {
		LsTouch touch = factory.createUninitializedTouchOperation(pattern);
		if(configuration == null) {
			configuration = LsTouch.getDefaultConfiguration();
		}
		runOperation(touch, configuration, isLogging);
	}
	
	/**
	 * touch regular operation
	 * 
	 * @param touch
	 * @param configuration
	 * @param isLogging
	 * @throws Throwable
	 */
	private static void touch(Touch touch, TrebuchetConfiguration configuration, boolean isLogging) throws Throwable {
		if(configuration == null) {
			configuration = Touch.getDefaultConfiguration();
		}
		
		runOperation(touch, configuration, isLogging);
	}
	
	/**
	 * mkdir creates one directory
	 * 
	 * @param uri
	 * @throws Throwable 
	 */
	public static void mkdir(URI uri) throws Throwable {
		mkdir(uri, null, false);
	}
	
	/**
	 * mkdirs creates the parents of the current directory
	 * 
	 * @param uri
	 * @throws Throwable
	 */
	public static void mkdirs(URI uri) throws Throwable {
		mkdirs(uri, null, false);
	}
	
	/**
	 * mkdir creates the directory given by the uri
	 * 
	 * @param uri
	 * @param configuration
	 * @throws Throwable
	 */
	public static void mkdir(URI uri, TrebuchetConfiguration configuration, boolean isLogging) throws Throwable {
		// Parent creation comes only from the chosen method, mkdir or mkdirs, never from the
		// configuration.
		mkdir(new URI[] {uri}, configuration, false, isLogging);
	}
	
	/**
	 * mkdirs creates the parents of the directory given by the uri
	 * 
	 * @param uri
	 * @param configuration
	 * @throws Throwable
	 */
	public static void mkdirs(URI uri, TrebuchetConfiguration configuration, boolean isLogging) throws Throwable {
		mkdir(new URI[] {uri}, configuration, true, isLogging);
	}
	
	public static void mkdir(URI[] uris) throws Throwable {
		mkdir(uris, null, false, false);
	}
	
	public static void mkdirs(URI[] uris) throws Throwable {
		mkdir(uris, null, true, false);
	}
	
	public static void mkdir(URI[] uris, TrebuchetConfiguration configuration, boolean makeParents, boolean isLogging) throws Throwable {
		// The operation id passed here is always null; unlike touch, delete and copy, it is not
		// read from operation-id.
		Mkdir mkdir = factory.createUninitializedMkdirOperation(uris, makeParents, null);
		
		if(configuration == null) {
			configuration = Mkdir.getDefaultConfiguration();
		}
		runOperation(mkdir, configuration, isLogging);
	}
	
	/*
	 * delete
	 */
	
	public static void delete(URI uri) throws Throwable {
		delete(uri, null, false);
	}
	
	public static void delete(URI uri, TrebuchetConfiguration configuration, boolean isLogging) throws Throwable {
		delete(new URI[] {uri}, configuration, isLogging);
	}
	
	public static void delete(URI[] uris) throws Throwable {
		delete(uris, null, false);
	}
	
	/**
	 * The flag below is added after the null check, so it is also written into a caller's own
	 * configuration object.
	 */
	public static void delete(URI[] uris, TrebuchetConfiguration configuration, boolean isLogging) throws Throwable {
		// delete supports a non recursive implementation
		if(configuration == null) {
			configuration = Delete.getDefaultConfiguration();
		}
		configuration.addBooleanProperty("delete-only-non-dirs", true);
		
		String operationId = (String) configuration.getActualValue("operation-id");
		Delete delete = factory.createUninitializedDeleteOperation(uris, operationId);
		
		runOperation(delete, configuration, isLogging);
	}
	
	/**
	 * allows deletion of the directory using the lower commands
	 * 
	 * @param uri
	 * @throws Throwable
	 */
	public static void deleteDir(URI uri) throws Throwable {
		deleteDir(uri, null, false);
	}
	
	/**
	 * Directories go through LsDelete defaults rather than the Delete ones used for URI arrays.
	 */
	public static void deleteDir(URI uri, TrebuchetConfiguration configuration, boolean isLogging) throws Throwable {
		if(configuration == null) {
			configuration = LsDelete.getDefaultConfiguration();
		}
		
		runOperation(factory.createUninitializedDeleteDirOperation(uri), configuration, isLogging);
	}
	
	public static void delete(UriPattern pattern) throws Throwable {
		delete(pattern, null, false);
	}
	
	public static void delete(UriPattern pattern, TrebuchetConfiguration configuration, boolean isLogging) throws Throwable {
		if(configuration == null) {
			configuration = LsDelete.getDefaultConfiguration();
		}
		runOperation(factory.createUninitializedDeleteOperation(pattern), configuration, isLogging);
	}
	
	/*
	 * copy functions 
	 */
	
	public static void copy(URI src, URI dest) throws Throwable {
		copy(src, dest, null, false);
	}
	
	public static void copy(URI src, URI dest, TrebuchetConfiguration configuration, boolean isLogging) throws Throwable {
		copy(new URI[] {src}, new URI[] {dest}, configuration, isLogging);
	}
	
	public static void copy(URI[] uris, URI destination) throws Throwable {
		copy(uris, destination, null, false);
	}
	
	public static void copy(URI[] uris, URI destination, TrebuchetConfiguration configuration, boolean isLogging) throws Throwable {
		copy(uris, destination, configuration, isLogging, false);
	}
	
	public static void copy(URI[] sources, URI[] targets) throws Throwable {
		copy(sources, targets, null, false);
	}
	
	public static void copy(URI[] sources, URI[] targets, TrebuchetConfiguration configuration, boolean isLogging) throws Throwable {
		copy(sources, targets, configuration, isLogging, false);
	}
	
	public static void copyDir(URI src, URI dest) throws Throwable {
		copyDir(src, dest, null, false);
	}
	
	public static void copyDir(URI src, URI dest, TrebuchetConfiguration configuration, boolean isLogging) throws Throwable {
		copyDir(src, dest, configuration, isLogging, false);
	}
	
	public static void copy(UriPattern pattern, URI destination) throws Throwable {
		copy(pattern, destination, null, false);
	}
	
	public static void copy(UriPattern pattern, URI destination, TrebuchetConfiguration configuration, boolean isLogging) throws Throwable {
		copy(pattern, destination, configuration, isLogging, false);
	}

	/*
	 * move functions
	 */
	public static void move(URI src, URI dest) throws Throwable {
		TrebuchetConfiguration configuration = Copy.getDefaultConfiguration();
		configuration.addBooleanProperty("delete-only-non-dirs", true);
		move(src, dest, configuration, false);
	}
	
	/**
	 * Unlike the other move overloads, configuration must not be null here, since it is used
	 * before any null check.
	 */
	public static void move(URI src, URI dest, TrebuchetConfiguration configuration, boolean isLogging) throws Throwable {
		configuration.addBooleanProperty("delete-only-non-dirs", true);
		move(new URI[] {src}, new URI[] {dest}, configuration, isLogging);
	}
	
	public static void move(URI[] uris, URI destination) throws Throwable {
		move(uris, destination, null, false);
	}
	
	/**
	 * A move is a copy run with copy-delete-src, which runCopyOperation adds; delete-only-non-dirs
	 * is added as well.
	 */
	public static void move(URI[] uris, URI destination, TrebuchetConfiguration configuration, boolean isLogging) throws Throwable {
		if(configuration == null) {
			configuration = Copy.getDefaultConfiguration();
		}
		configuration.addBooleanProperty("delete-only-non-dirs", true);
		copy(uris, destination, configuration, isLogging, true);
	}
	
	public static void move(URI[] sources, URI[] targets) throws Throwable {
		move(sources, targets, null, false);
	}
	
	public static void move(URI[] sources, URI[] targets, TrebuchetConfiguration configuration, boolean isLogging) throws Throwable {
		if(configuration == null) {
			configuration = Copy.getDefaultConfiguration();
		}
		configuration.addBooleanProperty("delete-only-non-dirs", true);
		copy(sources, targets, configuration, isLogging, true);
	}
	
	public static void moveDir(URI src, URI dest) throws Throwable {
		moveDir(src, dest, null, false);
	}
	
	/**
	 * Goes through LsCopy like copyDir with copy-delete-src set; delete-only-non-dirs is not added
	 * on this path, nor in the pattern move.
	 */
	public static void moveDir(URI src, URI dest, TrebuchetConfiguration configuration, boolean isLogging) throws Throwable {
		copyDir(src, dest, configuration, isLogging, true);
	}
	
	public static void move(UriPattern pattern, URI destination) throws Throwable {
		move(pattern, destination, null, false);
	}
	
	public static void move(UriPattern pattern, URI destination, TrebuchetConfiguration configuration, boolean isLogging) throws Throwable {
		copy(pattern, destination, configuration, isLogging, true);
	}

	public static File maybeTransfer(String src, File destinationFolder, boolean makeExecutable) throws Throwable {
		return maybeTransfer(src, destinationFolder, makeExecutable, Copy.getDefaultConfiguration());
	}
	
	/**
	 * If src parses as a URI it is copied into destinationFolder; otherwise it is taken as a local
	 * path. Returns the resulting file, or throws FileNotFoundException when that file does not
	 * exist. Only copied files are made executable.
	 */
	public static File maybeTransfer(String src, File destinationFolder, boolean makeExecutable, TrebuchetConfiguration configuration) throws Throwable {
		URI srcUri = null;
		File file = null;
		if(UriUtils.isUri(src)) {
			URI destinationUri = null;
			
			try {
				srcUri = new URI(src);
				destinationUri = destinationFolder.toURI();
				copy(srcUri, destinationUri, configuration, false);
			} catch (URISyntaxException e) {
				// A URISyntaxException thrown by the copy itself also lands here and is reported
				// against src; the original exception is not chained.
				throw new URISyntaxException(src, "cannot be converted to a URI");
			} catch (Throwable e) {
				// destinationUri is still null in this message if toURI was not reached.
				throw new Throwable("Failed to transfer " + srcUri + " to " + destinationUri, e);
			}
			// An existing file as destination is taken to be the copy target itself; otherwise the
			// result is the name PathUtils.getName takes from srcUri inside the folder, or for a
			// resource its path in the bundle, which its copy keeps.
			if(destinationFolder.isFile()) {
				file = destinationFolder;
			} else {
				file = new File(destinationFolder, UriUtils.isResource(srcUri) ? srcUri.getPath() : PathUtils.getName(srcUri));
			}
		} else {
			file = new File(src);
			// only transferred files are made executable
			makeExecutable = false;
		}
		// Checked after the copy, so a transfer that reports no error but leaves no file still
		// fails here.
		if(file == null || !file.exists()) {
			throw new FileNotFoundException("The file " + file + " does not exist.");
		}
		
		if(makeExecutable) {
			SystemUtils.makeExecutable(file);
		}
		
		return file;
	}
	
	/**
	 * supports - returns true if the scheme of the given uri supports the given operation id
	 * 
	 * @param uri
	 * @param operationId
	 * @return
	 * @throws Throwable
	 */
	public static boolean supports(URI uri, String operationId) throws Throwable {
		// A URI whose scheme has no definition is reported as unsupported rather than raising.
		IScheme scheme = TrebuchetExtensionFactory.createSchemeDefinition(uri);
		if(scheme == null) {
			return false;
		} else {
			return scheme.supports(operationId);
		}
	}
	
	/**
	 * Support for executed override 
	 * 
	 * @param uri
	 * @param operationId
	 * @return
	 * @throws Throwable
	 */
	public static boolean supportsExecutedOverride(URI uri, String operationId) throws Throwable {
		IScheme scheme = TrebuchetExtensionFactory.createSchemeDefinition(uri);
		if(scheme == null) {
			return false;
		} else {
			return scheme.supportsExecutedOverride(operationId);
		}
	}
	
	/**
	 * 
	 * Interface to the copy and delete operations 
	 * 
	 * 
	 * @param source
	 * @param destination
	 * @param configuration
	 * @param isLogging
	 * @param delete
	 * @throws Throwable
	 */
	private static void copy(URI[] source, URI destination, TrebuchetConfiguration configuration, boolean isLogging, boolean delete) throws Throwable {
		// Only the first source's scheme is checked. A resource first URI sends the whole array
		// down the resource path, which may yield several operations. Anything else becomes one
		// Copy, and an empty array takes that path too.
		CacheBasedOperation[] operations = null;
		
		if(source.length > 0 && "resource".equals(source[0].getScheme())) {
			if(configuration == null) {
				configuration = Copy.getDefaultConfigurationForResource();
			}
			operations = factory.createUninitializedCopyOperations(source, destination);
		} else {
			if(configuration == null) {
				configuration = Copy.getDefaultConfiguration();
			}
			String operationId = (String) configuration.getActualValue("operation-id");
			operations = new CacheBasedOperation[] {factory.createUninitializedCopyOperation(source, destination, operationId)};
		}
		
		for(int i = 0; i < operations.length; i++) {
			runCopyOperation(operations[i], configuration, isLogging, delete);
		}
	}

	/**
	 * Same split as above. Only the non-resource path reads copy-make-parent, which is turned on
	 * when no configuration is given.
	 */
	private static void copy(URI[] sources, URI[] targets, TrebuchetConfiguration configuration, boolean isLogging, boolean deleteSource) throws Throwable {
		CacheBasedOperation[] operations = null;
		
		if(sources.length > 0 && "resource".equals(sources[0].getScheme())) {
			if(configuration == null) {
				configuration = Copy.getDefaultConfigurationForResource();
			}
			
			operations = factory.createUninitializedCopyOperations(sources, targets);
		} else {
			boolean makeParents = false;
			if(configuration == null) {
				configuration = Copy.getDefaultConfiguration();
				configuration.addBooleanProperty("copy-make-parent", true);
				makeParents = true;
			} else {
				makeParents = configuration.hasMatch("copy-make-parent", "true", true);
			}
			String operationId = (String) configuration.getActualValue("operation-id");
			
			operations = new CacheBasedOperation[] {factory.createUninitializedCopyOperation(sources, targets, makeParents, operationId)};
		}
		
		for(int i = 0; i < operations.length; i++) {
			runCopyOperation(operations[i], configuration, isLogging, deleteSource);
		}
	}
	
	private static void copyDir(URI src, URI dest, TrebuchetConfiguration configuration, boolean isLogging, boolean deleteSource) throws Throwable {
		if(configuration == null) {
			configuration = LsCopy.getDefaultConfiguration();
		}
		
		LsCopy lsCopy = factory.createUninitializedCopyDirOperation(src, dest);
		
		runCopyOperation(lsCopy, configuration, isLogging, deleteSource);
	}
	
	private static void copy(UriPattern pattern, URI destination, TrebuchetConfiguration configuration, boolean isLogging, boolean deleteSource) throws Throwable {
		if(configuration == null) {
			configuration = LsCopy.getDefaultConfiguration();
		}
		LsCopy cpOperation = factory.createUninitializedCopyOperation(pattern, destination);
		
		runCopyOperation(cpOperation, configuration, isLogging, deleteSource);
	}
	
	/**
	 * copy-delete-src is added to the configuration object itself. In copy() that object is shared
	 * by every operation in the array, so all of them get it.
	 */
	private static void runCopyOperation(CacheBasedOperation operation, TrebuchetConfiguration configuration, boolean isLogging, boolean deleteSource) throws Throwable {
		if(deleteSource) {
			configuration.addBooleanProperty("copy-delete-src", true);
		}
		
		runOperation(operation, configuration, isLogging);
	}
	
	/**
	 * Order matters: initialize comes before listeners and run. run cannot throw checked
	 * exceptions, so a failure is read back from getOperationError and rethrown. cleanup runs only
	 * after a success, so a failed operation leaves its cache and temporary files in place.
	 */
	private static void runOperation(CacheBasedOperation operation, TrebuchetConfiguration configuration, boolean isLogging) throws Throwable {
		operation.initialize(configuration);
		
		LoggingOperationListener logger = null;
		if(isLogging) {
			logger = new LoggingOperationListener();
			operation.addListener(logger);
		}
		
		operation.run();
		
		if(isLogging) {
			operation.removeListener(logger);
		}
		
		// rethrow the error if there was an error during the operation
		Throwable error = operation.getOperationError();
		if(error != null) {
			throw error;
		}
		operation.cleanup();
	}
}
