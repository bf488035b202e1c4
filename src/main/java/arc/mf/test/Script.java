/*
 * Runs one script file as a load scenario against a remote server from the command line. The first
 * argument is the script path and up to three option=value pairs follow; these fill a Scenario
 * that is registered with a ScenarioRunner. Host, port, transport, domain and credentials come
 * from system properties and are turned into a RemoteServer that configures the runner. Only after
 * that does the runner run. Any bad argument, missing file or configuration failure prints a
 * message and exits with status 1, so run is reached only with a configured runner.
 */
package arc.mf.test;

import archive.ConnectionBuilder;
import archive.Scenario;
import archive.ScenarioRunner;
import archive.ServerAddress;
import arc.mf.aterm.aterm;
import arc.mf.client.RemoteServer;
import arc.mf.client.TransportType;

import java.io.File;
import java.net.InetAddress;

public class Script {
    public static void main(String[] args) {
        // The archive formats unpack service outputs (:out ... -decompress true), as in the GUI.
        aterm.registerArchives();
        // Accepts one to four arguments, the script path plus at most three options; an empty
        // argument list also ends here.
        if (args.length <= 0 || args.length > 4) {
            System.out.println("Error: unexpected arguments (too many)");
            showUsage();
            System.exit(1);
        }
        String scriptPath = args[0];
        int threadCount = 1;
        int cycles = 1;
        boolean verbose = false;
        // Options start at index 1 because index 0 is the script path. Each option is split at its
        // first '=', so "a=b=c" gives name "a" and value "b=c". Names match case-insensitively,
        // and a repeated option simply overwrites the earlier value.
        for (int i = 1; i < args.length; i++) {
            String arg = args[i];
            int delim = arg.indexOf("=");
            if (delim == -1) {
                System.out.println("Error: invalid option '" + arg + "': expected option of the form option=value");
                showUsage();
                System.exit(1);
            }
            String name = arg.substring(0, delim);
            String value = arg.substring(delim + 1);
            if (name.equalsIgnoreCase("thread.count")) {
                try {
                    // Any value Integer.parseInt accepts is stored as is, including zero or
                    // negative numbers; only text it rejects leads to the usage exit.
                    threadCount = Integer.parseInt(value);
                } catch (Throwable e) {
                    System.out.println("Error: thread.count=" + value + " is invalid.");
                    showUsage();
                    System.exit(1);
                }
            } else if (name.equalsIgnoreCase("cycles")) {
                try {
                    cycles = Integer.parseInt(value);
                } catch (Throwable e) {
                    System.out.println("Error: cycles=" + value + " is invalid.");
                    showUsage();
                    System.exit(1);
                }
            } else if (name.equalsIgnoreCase("verbose")) {
                // Only "yes" or "no", in any letter case, are accepted.
                if (value.equalsIgnoreCase("yes")) {
                    verbose = true;
                } else if (value.equalsIgnoreCase("no")) {
                    verbose = false;
                } else {
                    System.out.println("Error: verbose=" + value + " is invalid.");
                    showUsage();
                    System.exit(1);
                }
            } else {
                System.out.println("Error: invalid argument " + name);
                showUsage();
                System.exit(1);
            }
        }
        File scriptFile = new File(scriptPath);
        if (!scriptFile.exists()) {
            System.out.println("arc.mf.test.Script: Cannot find input script file '" + scriptPath + "'");
            System.exit(1);
        }
        // The scenario is named after the file name alone, without its directory.
        String scenarioName = scriptFile.getName();
        ScenarioRunner runner = new ScenarioRunner();
        Scenario scenario = new Scenario();
        scenario.name = scenarioName;
        scenario.file = scriptFile;
        scenario.threads = threadCount;
        scenario.cycles = cycles;
        scenario.verbose = verbose;
        runner.addScenario(scenario);
        try {
            String hostname;
            // Without mf.host, the local machine's own host name is used.
            if ((hostname = System.getProperty("mf.host")) == null) {
                hostname = InetAddress.getLocalHost().getHostName();
            }
            String sPort = System.getProperty("mf.port");
            // -1 means "no port given", so the branches below can choose a default port.
            int port = -1;
            if (sPort != null) {
                port = Integer.parseInt(sPort);
            }
            String transportType;
            // With no transport property, the port decides the transport: no port or 80 gives
            // HTTP, 443 gives HTTPS, any other port gives TCPIP. For example, mf.port=1967 selects
            // TCPIP.
            if ((transportType = System.getProperty("mf.transport")) == null) {
                if (port == -1) {
                    port = 80;
                }
                if (port == 80) {
                    transportType = "HTTP";
                } else if (port == 443) {
                    transportType = "HTTPS";
                } else {
                    transportType = "TCPIP";
                }
            } else {
                // With a transport property but no port, the port defaults by transport: http 80,
                // https 443, tcpip 1967. An explicit port is kept whatever the transport, so an
                // unknown transport name is rejected here only when no port was given.
                if (port == -1) {
                    if (transportType.equalsIgnoreCase("http")) {
                        port = 80;
                    } else if (transportType.equalsIgnoreCase("https")) {
                        port = 443;
                    } else if (transportType.equalsIgnoreCase("tcpip")) {
                        port = 1967;
                    } else {
                        throw new Exception("Invalid transport '" + transportType + "': expected one of [http,https,tcpip]");
                    }
                }
            }
            TransportType transport;
            // Maps the name to the enum case-insensitively. This also rejects an unknown transport
            // that skipped the earlier check because a port was set.
            if (transportType.equalsIgnoreCase("TCPIP")) {
                transport = TransportType.TCPIP;
            } else if (transportType.equalsIgnoreCase("HTTP")) {
                transport = TransportType.HTTP;
            } else if (transportType.equalsIgnoreCase("HTTPS")) {
                transport = TransportType.HTTPS;
            } else {
                throw new Exception("Unexpected transport: expected one of [tcpip,http,https]");
            }
            String domain;
            // Domain, user and password have no defaults. A missing one throws into the catch
            // below, which prints the stack trace and exits.
            if ((domain = System.getProperty("mf.domain")) == null) {
                throw new Exception("Cannot find system property 'mf.domain'");
            }
            String user;
            if ((user = System.getProperty("mf.user")) == null) {
                throw new Exception("Cannot find system property 'mf.user'");
            }
            String password;
            if ((password = System.getProperty("mf.password")) == null) {
                throw new Exception("Cannot find system property 'mf.password'");
            }
            ServerAddress address = new ConnectionBuilder().setHostname(hostname).setPort(port).setTransportType(transport).build();
            RemoteServer server = new RemoteServer(address);
            runner.configure(server, domain, user, password);
        } catch (Throwable e) {
            e.printStackTrace();
            System.exit(1);
        }
        runner.run();
    }

    private static void showUsage() {
        System.out.println("Usage: arc.mf.test.Script [-Dmf.host=<host>] [-Dmf.port=<port>] [-Dmf.transport=<transport>] -Dmf.domain=<domain> -Dmf.user=<user> -Dmf.password=<password> <script> [thread.count=<count>] [cycles=<number>] [verbose=yes|no]");
    }
}
