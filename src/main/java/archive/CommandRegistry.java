/*
 * Builds the shell's table of named commands. registerBuiltins fills the shared CommandSet with
 * local XML and utility commands, then with commands bound to the request factory, logon service,
 * probe runner, namespace selector, identity repository or trust repository given to the
 * constructor. loadServer then adds one ServerEntry per service a RemoteServer reports, under the
 * service's own name. Both methods return this, so a caller can chain them after construction.
 */
package archive;

import arc.mf.client.RemoteServer;
import arc.network.secure.TrustRepository;
import arc.shell.ExecCmd;

import java.util.Collection;
import java.util.HashMap;

public final class CommandRegistry {

  private final RequestFactory server;

  private final LogonService session;

  private final ProbeRunner probeRunner;



  private final NamespaceSelector directory;

  private final IdentityRepository identities;

  private final TrustRepository trustRepository;



  /**
   * Public and shared: HelpCommand receives this same set, and loadServer adds to it after the
   * built-ins.
   */
  public final CommandSet commands = new CommandSet();

  public CommandRegistry(final RequestFactory server, final LogonService session,
      final ProbeRunner probeRunner, final NamespaceSelector directory, final IdentityRepository identities,
      final TrustRepository trustRepository) {
    super();
    this.server = server;
    this.session = session;
    this.probeRunner = probeRunner;
    this.directory = directory;
    this.identities = identities;
    this.trustRepository = trustRepository;
  }

  /**
   * The XML and misc commands need no collaborator, so they are gathered in a plain map and handed
   * over in one registerAll call; each later command is registered one by one because it is built
   * around one of the injected services.
   */
  public final CommandRegistry registerBuiltins() {

    //
    // built-in xml - commands
    //
    final HashMap builtins = new HashMap();
    
    // xml commands
    builtins.put("xnew", new XmlNewCommand());

    builtins.put("xvalue", new XmlValueCommand());
    builtins.put("xvalues", new XmlValuesCommand());
    builtins.put("xelement", new XmlElementCommand());
    builtins.put("xelements", new XmlElementsCommand());
    builtins.put("xcount", new XmlCountCommand());
    builtins.put("xexists", new XmlExistsCommand());

    builtins.put("xadd", new XmlAddCommand());
    builtins.put("xremove", new XmlRemoveCommand());
    builtins.put("xset", new XmlSetCommand());
    builtins.put("xmerge", new XmlMergeCommand());

    builtins.put("xmin", new XmlMinCommand());
    builtins.put("xmax", new XmlMaxCommand());

    builtins.put("xsafe", new XmlSafeCommand());

    builtins.put("xwrite", new XmlWriteCommand());
    builtins.put("xdisplay", new XmlDisplayCommand());

    // misc commands
    builtins.put("ssafe", new SafeStringCommand());
    builtins.put("exec", new ExecCmd());
    builtins.put("export", new ExportCommand());
    builtins.put("source", new SourceCommand());
    builtins.put("xslt", new XsltCommand());
    builtins.put("sleep", new SleepCommand());

    builtins.put("varsub", new VarSubCommand());
    builtins.put("try", new TryCommand());

    // register builtin commands
    this.commands.registerAll(builtins);

    //
    // built-in commands
    //

    // cd, cwd, ls, pwd, mkns
    this.commands.register("cd", new CdCommand(this.directory));
    this.commands.register("cwd", new CurrentDirectoryCommand(this.directory));
    this.commands.register("ls", new ListCommand(this.directory));
    this.commands.register("pwd", new PrintWorkingDirectoryCommand(this.directory));
    this.commands.register("mkns", new MakeNamespaceCommand(this.directory));

    // open, cat, xcat, ping, logon, logoff
    this.commands.register("cat", new CatCommand(this.server));
    this.commands.register("xcat", new XcatCommand(this.server));
    // ping, import and network all use the ProbeRunner.
    this.commands.register("ping", new PingCommand(this.probeRunner));

    this.commands.register("open", new OpenCommand(this.server));
    this.commands.register("logon", new LogonCommand(this.session));
    this.commands.register("logoff", new LogoffCommand(this.session));
    this.commands.register("reconnect", new ReconnectCommand(this.session));
    
    this.commands.register("peer", new PeerCommand(this.server));
    this.commands.register("import", new ImportCommand(this.probeRunner));
    this.commands.register("network", new NetworkCommand(this.probeRunner));

    // Help is given the CommandSet object itself rather than a copy of its contents.
    this.commands.register("help", new HelpCommand(this.commands));
    
    
    
    //
    // identity commands
    //
    this.commands.register("identity-list", new IdentityListCommand(this.identities));
    this.commands.register("identity-describe", new IdentityDescribeCommand(this.identities));
    this.commands.register("identity-import", new IdentityImportCommand(this.identities));
    
    this.commands.register("identity-remove", new IdentityRemoveCommand(this.identities));
    // The only identity command that also needs the request factory, alongside the identity
    // repository.
    this.commands.register("identity-trust-in-server", new IdentityTrustCommand(this.identities, this.server));
    
    //    
    // trust repository commands
    //
    this.commands.register("trust-list", new TrustListCommand(this.trustRepository));
    this.commands.register("trust-describe", new TrustDescribeCommand(this.trustRepository));
    this.commands.register("trust-import", new TrustImportCommand(this.trustRepository));
    this.commands.register("trust-remove", new TrustRemoveCommand(this.trustRepository));
    // Like identity-trust-in-server, this pairs its repository with the request factory.
    this.commands.register("trust-server", new TrustServerCommand(this.trustRepository, this.server));



    //
    // result
    //
    return this;
  }

  /**
   * Registers one command per service of info; when context is given, the service list is reloaded
   * from it first, otherwise the services info already holds are used.
   */
  public final CommandRegistry loadServer(final RemoteServer info, final AbstractServerSession context) {

    // The loading flag is static on RemoteServer and is cleared in the finally block, so it is
    // reset whether registration succeeds or throws.
    RemoteServer.setLoading(true);

    try {

      //
      // re-initialize the services 
      //
      if (context != null) {
        info.loadServices(context, false);
      }

      // register the services from this server
      for (ServerServiceInfo s : (Collection<ServerServiceInfo>) info.getServices()) {

        // register the command
        ServerEntry entry = new ServerEntry(this.server, s);
        // Each service becomes a ServerEntry that pairs the request factory with the service
        // description, keyed by s.name.
        this.commands.register(s.name, entry);

      }

      return this;

    } catch (Throwable th) {
      // Any failure, including Errors and checked exceptions, is passed to Errors.wrap and
      // rethrown; the loading flag is still cleared on the way out.
      throw Errors.wrap(th);
    } finally {
      RemoteServer.setLoading(false);
    }

  }

}
