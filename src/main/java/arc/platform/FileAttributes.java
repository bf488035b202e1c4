/*
 * Carries a file's create, modify and access times and its group and user identifiers, filled in
 * by a native lookup on the file's absolute path.
 */
package arc.platform;

import arc.utils.DateTime;
import archive.NativeLoader;

import java.io.File;

import lombok.SneakyThrows;

public class FileAttributes
{
	private DateTime createTime;
	private DateTime modifyTime;
	private DateTime accessTime;

	private Object groupId;
	private Object userId;

	public FileAttributes(
		DateTime createTime,
		DateTime modifyTime,
		DateTime accessTime,
		Object groupId,
		Object userId
	)
	{
		this.createTime = createTime;
		this.modifyTime = modifyTime;
		this.accessTime = accessTime;
		this.groupId = groupId;
		this.userId = userId;
	}
	
	public DateTime createTime()
	{
		return createTime;
	}
	
	public DateTime modifyTime()
	{
		return modifyTime;
	}
	
	public DateTime accessTime()
	{
		return accessTime;
	}
	
	public Object groupId()
	{
		return groupId;
	}
	
	public Object userId()
	{
		return userId;
	}
	
	@SneakyThrows
	static public FileAttributes attributes(File file)
	{
		// Called outside the try, so a failure to load the library propagates unchanged rather
		// than being wrapped.
		NativeLoader.loadNativeLibrary();
		
		try
		{
			return getFileAttributes(file.getAbsolutePath());
		}
		catch (Throwable e)
		{
			// Any Throwable from the native call becomes a checked Exception naming the path,
			// class and message; @SneakyThrows lets it escape without a throws clause.
			throw new Exception("Failed to get attributes for file '" + file.getAbsolutePath() + "': " + e.getClass() + ": " + e.getMessage());
		}
	}
	
	private static native FileAttributes getFileAttributes(String absolutePath);
}
