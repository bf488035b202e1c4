package archive;

import java.io.File;

// ---------------------------------------------------------------------------------/
// CLASS: KeyStoreSpec
// ---------------------------------------------------------------------------------/
public class KeyStoreSpec
{
	final String name;
	final File file;
	final PasswordSource passwordSource;

	public String getName()
	{
		return name;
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
		this(null, file, passwordSource);
	}

	public KeyStoreSpec(final String name, final File file, final PasswordSource passwordSource)
	{
		this.name = name;
		this.file = file;
		this.passwordSource = passwordSource;
	}

}
