/*
 * Describes an account or group found by native lookup on an identifier, with its domain, name and
 * a status code from the STATUS_ constants.
 */
package arc.platform;

import archive.NativeLoader;

public class SystemAccount
{
	
	/**
	 * Status codes: 1 active, 2 disabled, 3 deleted; the constructor does not check that status is
	 * one of them.
	 */
	public static final int STATUS_ACTIVE = 1;
	public static final int STATUS_DISABLED	= 2;
	public static final int STATUS_DELETED = 3;
	
	private Object id;
	private String domainName;
	private String accountName;
	
	private int status;

	public SystemAccount(final Object id, String domainName, String name, int status)
	{
		this.id = id;
		this.domainName = domainName;
		this.accountName = name;
		this.status = status;
	}
	
	public Object id()
	{
		return id;
	}
	
	public String domainName()
	{
		return domainName;
	}
	
	public String accountName()
	{
		return accountName;
	}
	
	public int status()
	{
		return status;
	}
	
	/**
	 * Both lookups load the native library before the native call so that the native method is
	 * linked when it is invoked; the result is whatever the native code returns.
	 */
	public static SystemAccount account(final Object id)
	{
		NativeLoader.loadNativeLibrary();
		
		return lookupAccountById(id);
	}

	public static SystemAccount group(final Object id)
	{
		NativeLoader.loadNativeLibrary();
		
		return lookupGroupById(id);
	}
	
	private static native SystemAccount lookupAccountById(final Object id);

	private static native SystemAccount lookupGroupById(final Object id);
}
