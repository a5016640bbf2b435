/*
 * Extends the generic Configuration with a user name, a GSS credential, a credential file path and
 * a list of ClientOptimization entries. The XML form reuses the superclass element, renames it,
 * and appends one child per optimization. Reading parses each "client-optimization" child back
 * into a ClientOptimization. The user, credential and credential file are not written by asElement
 * here. mergeWith combines two configurations field by field: a non-null value on this instance
 * wins, and the addition fills the gaps.
 */
package ncsa.tools.trebuchet.core.types;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ncsa.tools.common.types.Configuration;

import org.dom4j.Element;
import org.ietf.jgss.GSSCredential;

/**
 * This is a class that holds general configuration information
 * needed by Trebuchet Client.
 * 
 */
public class TrebuchetConfiguration extends Configuration
{

	// ======================================================
	// Class variables.
	// ======================================================

	public static final String TAG_SELF = "trebuchet-configuration";

	// ======================================================
	// Instance variables.
	// ======================================================
	// (see superclass Configuration for common properties)

	private String user;


	/**
	 * Kept only in memory; neither asElement nor initializeFromElement touches it.
	 */
	private GSSCredential credential;

	/**
	 * Raw list expected to hold ClientOptimization objects; null means there are none, and
	 * initializeFromElement sets null rather than an empty list.
	 */
	private List optimizations;

	/*
	 * The path to the credential file, kept in place of the credential
	 * itself.
	 */
	private String credentialFile;


	// ======================================================
	// Implementation of/overrides of:
	// Configuration.
	// ======================================================

	@Override
	public Element asElement()
	{
	    // The superclass builds the element with the common properties; only its name is changed,
	    // so that content is tagged TAG_SELF.
	    Element retval = super.asElement();
	    retval.setName( TAG_SELF );
	    
	    if ( optimizations != null )
	    {
	        for( Iterator iter = optimizations.iterator(); iter.hasNext(); )
	        {
	            // The cast assumes every element is a ClientOptimization; anything else added
	            // through setOptimizations fails here with ClassCastException.
	            ClientOptimization co = (ClientOptimization)iter.next();
	            Element child = co.asElement();
	            retval.add( child );
	        }
	    }
		return retval;
	}

	public String toString()
	{
		String tail = ")";
		if ( optimizations != null )
		{
			// Example: with optimizations [a] and credentialFile "/c", the result is
			// "(trebuchet-configuration " + properties + "/c [a] )".
			tail = optimizations + " " + tail;
		}

		if ( credentialFile != null )
		{
			tail = credentialFile + " " + tail;
		}
		return "(" + TAG_SELF + " " + properties + tail;
	}

	public void initializeFromElement(Element element)
	{
		super.initializeFromElement(element); // gets all of the basic
												// properties.

		List opts = element.elements( ClientOptimization.TAG_SELF );
		// Replaces any list held before; an element with no client-optimization children clears
		// optimizations to null.
		if ( !opts.isEmpty() )
		{
			optimizations = new ArrayList();
			for ( Iterator iter = opts.iterator(); iter.hasNext(); )
			{
				Element elt = (Element)iter.next();
				// Each child gets its own ClientOptimization, which reads that child's filter text
				// and nested configuration.
				ClientOptimization co = new ClientOptimization();
				co.initializeFromElement( elt );
				optimizations.add( co );
			}
		}
		else
		{
			optimizations = null;
		}

	}

	public Configuration mergeWith(Configuration addition)
	{
		// The fields below are assigned on this new instance rather than on this or on addition.
		TrebuchetConfiguration retval = new TrebuchetConfiguration();

		mergeProperties( retval, addition, this );

		if ( addition instanceof TrebuchetConfiguration )
		{
			TrebuchetConfiguration tc = (TrebuchetConfiguration)addition;
			// Example: this has user null and credentialFile "/a", and addition has user "u" and
			// credentialFile "/b"; the result has user "u" and credentialFile "/a".
			if ( user == null )
			{
				retval.user = tc.user;
			}
			else
			{
				retval.user = user;
			}

			if ( credential == null )
			{
				retval.credential = tc.credential;
			}
			else
			{
				retval.credential = credential;
			}

			if ( credentialFile == null )
			{
				retval.credentialFile = tc.credentialFile;
			}
			else
			{
				retval.credentialFile = credentialFile;
			}

			if ( optimizations == null )
			{
				// The list is shared by reference, not copied, so adding to the merged result's
				// list also changes the list of the instance it came from.
				retval.optimizations = tc.optimizations;
			}
			else
			{
				retval.optimizations = optimizations;
			}
		}
		else
		{
			// A plain Configuration has none of these fields, so this instance's values carry over
			// as they are, null or not.
			retval.user = user;
			retval.credential = credential;
			retval.credentialFile = credentialFile;
			retval.optimizations = optimizations;
		}
		return retval;
	}

	// ======================================================
	// Public methods.
	// ======================================================

	public String getUser()
	{
		return user;
	}

	public void setUser(String user)
	{
		this.user = user;
	}

	public GSSCredential getGSSCredential()
	{
		return credential;
	}

	public void setGSSCredential(GSSCredential credential)
	{
		this.credential = credential;
	}

	public List getOptimizations()
	{
		return optimizations;
	}

	public void setOptimizations(List optimizations)
	{
		this.optimizations = optimizations;
	}

	/**
	 * Sets the path to the credential file.
	 * 
	 * @param fileName
	 *            the full pathname to the credential file
	 */
	public void setCredentialFile(String fileName)
	{
		this.credentialFile = fileName;
	}

	/**
	 * @return the full pathname to the credential file
	 */
	public String getCredentialFile()
	{
		return credentialFile;
	}

	public void addOptimization(ncsa.tools.trebuchet.core.types.ClientOptimization optimization){
		if ( optimizations == null )
        {
            // The list is created on the first add, so getOptimizations returns null until then
            // unless it was set directly or read from XML.
            optimizations = new ArrayList();
        }

		optimizations.add( optimization );
	}
}
