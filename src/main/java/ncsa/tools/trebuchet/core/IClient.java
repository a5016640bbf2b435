/*
 * Configurable client whose only addition to initialize is close.
 */
package ncsa.tools.trebuchet.core;

public interface IClient extends IConfigurable {
	public void close();
}
