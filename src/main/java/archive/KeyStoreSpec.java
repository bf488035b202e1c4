/*
 * Value object that bundles a keystore type, file and PasswordSource, each readable through a
 * getter.
 */
package archive;

import java.io.File;

// ---------------------------------------------------------------------------------/
// CLASS: KeyStoreSpec
// ---------------------------------------------------------------------------------/
public class KeyStoreSpec
{
	final String type;
	final File file;
	final PasswordSource passwordSource;

	public String getType()
	{
		return type;
	}

	public File getFile()
	{
		return file;
	}

	public PasswordSource getPasswordSource()
	{
		return passwordSource;
	}

	public KeyStoreSpec(final File file, final PasswordSource passwordSource)
	{
		// Delegates with type null, so getType returns null for specs built this way.
		this(null, file, passwordSource);
	}

	public KeyStoreSpec(final String type, final File file, final PasswordSource passwordSource)
	{
		this.type = type;
		this.file = file;
		this.passwordSource = passwordSource;
	}

}
