/*
 * Stoppable, runnable client that reports to the IOperationMonitor given through setCallback.
 */
package ncsa.tools.trebuchet.core;

import ncsa.tools.common.Stoppable;

/**
 * IRunnableClient
 * 
 *
 * $Id$
 */

public interface IRunnableClient extends IClient, Runnable, Stoppable {
	public void setCallback(IOperationMonitor callback);
}
