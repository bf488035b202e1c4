/*
 * Loads the client's connection settings, either from a key=value file or from individual mf.*
 * system properties, and checks that required keys are present. It also reads a cached session id
 * from a file when that file is recent enough. The fields are package-private and are read by
 * Execute when it connects.
 */
package arc.mf.command;

import archive.Credentials;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

//---------------------------------------------------------------------------------------------------
public final class Configuration
{
	//--------------------------------------------------------------------------------
	String host;
	int port;
	Transport transport;
	String proxyHost;
	/**
	 * -1 means no proxy port was given.
	 */
	int proxyPort;
	String proxyUser;
	String proxyPassword;
	String sidFilePath;
	/**
	 * Null unless domain, user and password were all given.
	 */
	final Credentials credentials;

	//--------------------------------------------------------------------------------
	private Configuration(String host,Transport transport,int port,String domain,String user,String password,
		String proxyHost,int proxyPort,String proxyUser,String proxyPassword,String sidFilePath)
	{
		this.host=host;
		this.port=port;
		this.transport=transport;
		this.proxyHost=proxyHost;
		this.proxyPort=proxyPort;
		this.proxyUser=proxyUser;
		this.proxyPassword=proxyPassword;
		
		// Only a leading "~" expands to the user.home property, so "~/.sid" becomes the home
		// directory followed by "/.sid".
		this.sidFilePath=(sidFilePath!=null ? (sidFilePath.startsWith("~") ? System.getProperty("user.home")+sidFilePath.substring(1) : sidFilePath) : null);

		if(domain!=null && user!=null && password!=null) this.credentials=new Credentials(domain,user,password);
		else this.credentials=null;
	}

	//--------------------------------------------------------------------------------
	public final String readCachedSession()
	{
		if(sidFilePath==null) return null;
		File file=new File(sidFilePath);
		if(file.exists()==false) return null;
		// A file last modified more than 20 minutes (1200000 ms) ago counts as stale, so no
		// session is returned.
		if(System.currentTimeMillis()-file.lastModified() > (20 * 60 * 1000)) return null;

		try
		{
			DataInputStream in=new DataInputStream(new FileInputStream(file));
			try
			{
				// Expects the format written by DataOutputStream.writeUTF, as Execute.connect
				// writes it.
				return in.readUTF();
			}
			finally
			{
				in.close();
			}
		}
		catch(Throwable exception)
		{
			// Any read failure is treated as having no cached session.
			return null;
		}
	}
	
	//--------------------------------------------------------------------------------
	public enum Transport 
	{
		TCPIP,HTTP,HTTPS;
	}

	//--------------------------------------------------------------------------------
	public static Configuration load(String configPath)
	{
		try
		{
			// configPath, or else the mf.cfg system property, names a configuration file. Without
			// either, the individual mf.* properties are read instead.
			String path=(configPath!=null ? configPath : System.getProperty("mf.cfg"));
			
			// If a config file was provided then parse it
			if(path!=null)
			{
				File file=new File(path);
				if(file.exists()==false) throw new Exception("Configuration error: file not found: "+ file.getAbsolutePath());
				// Starts at 1 and advances in the loop update, so messages give 1-based line
				// numbers.
				int line=1;

				String host=null;
				Transport transport=null;
				// -1 marks a port not yet set; the checks after parsing rely on it.
				int port=-1;
				String domain=null;
				String user=null;
				String password=null;
				String proxyHost=null;
				int proxyPort=-1;
				String proxyUser=null;
				String proxyPassword=null;
				String sidFilePath=null;

				BufferedReader reader=new BufferedReader(new InputStreamReader(new FileInputStream(file)));
				try
				{
					for(String text=reader.readLine();text!=null;text=reader.readLine(),line++)
					{
						// Only lines starting with "#" at the first column are comments; a line of
						// spaces has no '=' and fails below.
						if(text.startsWith("#")) continue;
						if(text.length()==0) continue;
	
						int offset=text.indexOf('=');
						// Splits at the first '=', so "password=a=b" gives name "password" and
						// value "a=b".
						if(offset==-1) throw new Exception("Configuration error: line "+ line +": parse error: expected [host|port|transport|domain|user|password]=<value>, found: "+ text);
	
						String name=text.substring(0,offset).trim();
						// The name is trimmed but the value is not, so "port=8080 " fails to
						// parse.
						String value=text.substring(offset + 1);
						
						// A repeated key keeps the value from its last line.
						if(name.equals("host")) host=value;
						else if(name.equals("transport"))
						{
							if(value.equalsIgnoreCase("http")) transport=Transport.HTTP;
							else if(value.equalsIgnoreCase("https")) transport=Transport.HTTPS;
							else if(value.equalsIgnoreCase("tcpip")) transport=Transport.TCPIP;
							else throw new Exception("Configuration error: line "+ line +": invalid transport: expected one of [http,https,tcpip], found: "+ value);
						}
						else if(name.equals("port"))
						{
							try
							{
								port=Integer.parseInt(value);
							}
							catch(Throwable exception)
							{
								// Replaces the parse exception with one that names the line.
								throw new Exception("Configuration error: line "+ line +": invalid port number: "+ value);
							}
						}
						else if(name.equals("domain")) domain=value;
						else if(name.equals("user")) user=value;
						else if(name.equals("password")) password=value;
						else if(name.equals("proxy.host")) proxyHost=value;
						else if(name.equals("proxy.port"))
						{
							try
							{
								proxyPort=Integer.parseInt(value);
							}
							catch(Throwable exception)
							{
								throw new Exception("Configuration error: line "+ line +": invalid proxy port number: "+ value);
							}
						}
						else if(name.equals("proxy.user")) proxyUser=value;
						else if(name.equals("proxy.password")) proxyPassword=value;
						else if(name.equals("sid.file.path")) sidFilePath=value;
						else throw new Exception("Configuration error: line "+ line +": unexpected keyword: "+ name);
					}
				}
				finally
				{
					reader.close();
				}
	
				// Checks run in this order and only the first missing key is reported. The proxy
				// port is required only with a proxy host, and the proxy password only with a
				// proxy user.
				if(host==null) throw new Exception("Configuration error: missing 'host'");
				else if(port==-1) throw new Exception("Configuration error: missing 'port'");
				else if(transport==null) throw new Exception("Configuration error: missing 'transport'");
				else if(domain==null) throw new Exception("Configuration error: missing 'domain'");
				else if(user==null) throw new Exception("Configuration error: missing 'user'");
				else if(password==null) throw new Exception("Configuration error: missing 'password'");
				else if(proxyHost!=null && proxyPort==-1) throw new Exception("Configuration error: missing 'proxy.port'");
				else if(proxyUser!=null && proxyPassword==null) throw new Exception("Configuration error: missing 'proxy.password'");

				return new Configuration(host,transport,port,domain,user,password,proxyHost,proxyPort,proxyUser,proxyPassword,sidFilePath);
			}
			// Otherwise use the individual system properties
			else
			{
				// This path sets no proxy and no session file; domain, user and password may be
				// absent, leaving credentials null.
				String host=System.getProperty("mf.host");
				if(host==null) throw new Exception("Cannot find system property 'mf.host'");

				String port=System.getProperty("mf.port");
				if(port==null) throw new Exception("Cannot find system property 'mf.port'");

				// A non-numeric mf.port throws NumberFormatException, passed on through rethrow.
				int portNum=Integer.parseInt(port);

				String transport=System.getProperty("mf.transport");

				// Default the transport from the port number
				if(transport==null)
				{
					// With no mf.transport, port 80 gives HTTP, 443 gives HTTPS, and 8443 falls to
					// TCPIP.
					if(portNum==80) transport="HTTP";
					else if(portNum==443) transport="HTTPS";
					else transport="TCPIP";
				}

				Transport type;

				if(transport.equalsIgnoreCase("TCPIP")) type=Transport.TCPIP;
				else if(transport.equalsIgnoreCase("HTTP")) type=Transport.HTTP;
				else if(transport.equalsIgnoreCase("HTTPS")) type=Transport.HTTPS;
				else throw new Exception("Unexpected transport: expected one of [tcpip,http,https]: found "+ transport);

				String domain=System.getProperty("mf.domain");
				String user=System.getProperty("mf.user");
				String password=System.getProperty("mf.password");

				return new Configuration(host,type,portNum,domain,user,password,null,-1,null,null,null);
			}
		}
		catch(Throwable exception)
		{
			// Sends every failure, checked or not, to the caller undeclared.
			throw rethrow(exception);
		}
	}

	//--------------------------------------------------------------------------------
	// Throws any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T)thrown;
	}

	//---------------------------------------------------------------------------------------------------
}

//---------------------------------------------------------------------------------------------------
