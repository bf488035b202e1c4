// A stand-in for the data-management server, written for this project's tests (not the real server).
package stub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import stub.StandInServer.Part;
import stub.Store.Asset;
import stub.Store.Version;

/**
 * The services of the stand-in, the sessions and the upload tickets. A request is
 * {@code <request><service name session seq data-out-min data-out-max [emode|target]><args>..</args>
 * [<attachment><size/>[<source/>]</attachment>]*</service></request>} with its attachments as the
 * following parts; the reply is {@code <response><reply type="result"><result>..</result></reply></response>}
 * with the outputs as the following parts, or {@code <reply type="error"><error>CLASS</error><sclass>..<message>..<stack>..[<cause>..]}.
 */
final class Services {

    /** Error classes that the client turns into its own exceptions. */
    static final String SESSION_INVALID = "arc.mf.server.Session$ExSessionInvalid";
    static final String AUTHENTICATION_FAILURE = "arc.mf.authentication.Authentication$ExFailure";
    static final String NOT_AUTHORIZED = "arc.mf.server.Actor$ExNotAuthorized";

    /** Arguments that several services read. */
    private static final String ID = element("id", "string", 1, 1, "The asset id, or path=/namespace/name.");
    private static final String META = element("meta", "document", 0, 1, "The metadata of the asset, replacing the last.");
    private static final String LCTYPE = element("lctype", "string", 0, 1, "The logical content type.");
    private static final String CTYPE = element("ctype", "string", 0, 1, "The MIME type of the content.");

    /** A service failure with the error class that the reply names. */
    static final class Fault extends Exception {
        private static final long serialVersionUID = 1L;
        final String errorClass;

        Fault(String errorClass, String message) {
            super(message);
            this.errorClass = errorClass;
        }

        Fault(String message) {
            this(Fault.class.getName(), message);
        }
    }

    static final class Session {
        final long id;
        final String sid;
        final String domain;
        final String user;
        long lastUsed = System.currentTimeMillis();

        Session(long id, String sid, String domain, String user) {
            this.id = id;
            this.sid = sid;
            this.domain = domain;
            this.user = user;
        }
    }

    /** One call of a service: its arguments and inputs, and what it gives back. */
    static final class Call {
        final Element args;
        final List<Part> in;
        final int outMax;
        final Session session;
        final StringBuilder result = new StringBuilder();
        final List<Part> out = new ArrayList<>();

        Call(Element args, List<Part> in, int outMax, Session session) {
            this.args = args;
            this.in = in;
            this.outMax = outMax;
            this.session = session;
        }

        String arg(String name) {
            return Xml.value(args, name);
        }
    }

    interface Handler {
        void run(Call c) throws Exception;
    }

    record Service(String description, int inMin, int inMax, int outMin, int outMax, Handler handler, String definition) {
    }

    /** An upload ticket: chunks by offset until it is finished, then the whole data. */
    static final class Job {
        String type;
        String ext;
        final TreeMap<Long, byte[]> chunks = new TreeMap<>();
        byte[] data;
    }

    private final Map<String, Service> services = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<Long, Job> jobs = new HashMap<>();
    private final Map<String, String> users;
    private final Store store;
    private final File dir;
    private final long timeoutSeconds;
    private final String uuid;
    private final String identity;
    private final X509Certificate certificate;
    private final boolean verbose;
    private final SecureRandom random = new SecureRandom();
    private long nextSessionId = 1;
    private long nextTicket = 1;

    Services(Map<String, String> users, Store store, File dir, long timeoutSeconds, String uuid, String identity,
             X509Certificate certificate, boolean verbose) {
        this.users = users;
        this.store = store;
        this.dir = dir;
        this.timeoutSeconds = timeoutSeconds;
        this.uuid = uuid;
        this.identity = identity;
        this.certificate = certificate;
        this.verbose = verbose;
        add("system.logon", "Logs on with domain, user and password; returns the session.", 0, 0, 0, 0, this::logon,
                element("domain", "string", 1, 1, "The authentication domain."), element("user", "string", 1, 1, "The user."),
                element("password", "string", 1, 1, "The user's password."),
                element("sid", "string", 0, 1, "A session of the same user to go on with, when it is still valid."));
        add("system.logoff", "Ends the session.", 0, 0, 0, 0, c -> sessions.remove(c.session.sid));
        add("system.service.describe", "Describes each service: description, data in/out counts and arguments.", 0, 0, 0, 0, this::describe);
        add("server.ping", "Answers with the size of the data it received.", 0, 1, 0, 0, this::ping);
        add("server.io.job.create", "Makes an upload ticket for data of the given type and extension.", 0, 0, 0, 0, this::jobCreate,
                element("store", "string", 0, 1, "The store the data goes to, as asset:STORE."),
                element("type", "string", 0, 1, "The MIME type of the data."), element("ext", "string", 0, 1, "The file extension of the data."));
        add("server.io.write", "Writes one chunk of data to a ticket at an offset.", 1, 1, 0, 0, this::write,
                element("ticket", "long", 1, 1, "The upload ticket."), element("offset", "long", 1, 1, "The offset of the chunk in the data."));
        add("server.io.write.finish", "Finishes the upload of a ticket and checks its size.", 0, 0, 0, 0, this::writeFinish,
                element("ticket", "long", 1, 1, "The upload ticket."), element("size", "long", 1, 1, "The size of the whole data."));
        add("service.execute", "Runs a service with the data of uploaded tickets as its inputs.", 0, 0, 0, Integer.MAX_VALUE, this::execute,
                element("service", "document", 1, 1, "The arguments of the service to run.",
                        attribute("name", "string", 1, "The service to run."), attribute("outputs", "int", 0, "The number of outputs wanted.")),
                element("input-ticket", "long", 0, Integer.MAX_VALUE, "A finished upload ticket, an input of the service."));
        add("asset.namespace.exists", "Tells whether a namespace exists.", 0, 0, 0, 0, this::namespaceExists,
                element("namespace", "string", 1, 1, "The namespace path."));
        add("asset.namespace.list", "Lists the namespaces and assets in a namespace.", 0, 0, 0, 0, this::namespaceList,
                element("namespace", "string", 0, 1, "The namespace path; / when absent."),
                element("assets", "boolean", 0, 1, "Whether to list the assets too; true when absent."),
                element("idx", "long", 0, 1, "The position of the first asset listed, from 1."),
                element("size", "int", 0, 1, "The number of assets listed at most; 100 when absent."));
        add("asset.namespace.create", "Creates a namespace and its missing parents.", 0, 0, 0, 0, this::namespaceCreate,
                element("namespace", "string", 1, 1, "The namespace path."));
        add("asset.namespace.store.name", "The store of a namespace (of its nearest existing parent).", 0, 0, 0, 0, this::storeName,
                element("namespace", "string", 0, 1, "The namespace path; / when absent."));
        add("asset.create", "Creates an asset: namespace, name, meta, lctype, ctype, content.", 0, 1, 0, 0, this::assetCreate,
                element("namespace", "string", 0, 1, "The namespace of the asset; / when absent.",
                        attribute("create", "boolean", 0, "Whether to create the namespace when it does not exist.")),
                element("name", "string", 0, 1, "The name of the asset in its namespace."), META, LCTYPE, CTYPE);
        add("asset.set", "Makes a new version of an asset: meta, lctype, ctype, content.", 0, 1, 0, 0, this::assetSet, ID, META, LCTYPE, CTYPE);
        add("asset.get", "Describes an asset (a version of it); the content is the output.", 0, 0, 0, 1, this::assetGet,
                element("id", "string", 1, 1, "The asset id, or path=/namespace/name.",
                        attribute("version", "int", 0, "The version; 0 or absent is the latest.")));
        add("server.certificate.identity.list", "Lists the server's TLS identities.", 0, 0, 0, 0, this::identityList);
        add("server.certificate.identity.get", "The certificate of a TLS identity, as PEM.", 0, 0, 0, 0, this::identityGet,
                element("id", "string", 1, 1, "The identity."));
        add("server.certificate.trust.import", "Trusts the PEM certificates given as input (domain system only).", 1, 1, 0, 0, this::trustImport,
                element("validate", "boolean", 0, 1, "Whether to refuse certificates out of their validity; true when absent."),
                element("replacement", "boolean", 0, 1, "Whether to replace a trusted certificate of the same subject; false when absent."));
        add("server.certificate.trust.list", "Lists the trusted certificates.", 0, 0, 0, 0, this::trustList);
    }

    /** An argument element of a service's definition, in the form that the client's help prints. */
    private static String element(String name, String type, int min, int max, String description, String... attributes) {
        return "<element name=\"" + name + "\" type=\"" + type + "\" min-occurs=\"" + min + "\" max-occurs=\""
                + (max == Integer.MAX_VALUE ? "infinity" : max) + "\">" + Xml.el("description", description) + String.join("", attributes) + "</element>";
    }

    private static String attribute(String name, String type, int min, String description) {
        return "<attribute name=\"" + name + "\" type=\"" + type + "\" min-occurs=\"" + min + "\">"
                + Xml.el("description", description) + "</attribute>";
    }

    private void add(String name, String description, int inMin, int inMax, int outMin, int outMax, Handler h, String... definition) {
        services.put(name, new Service(description, inMin, inMax, outMin, outMax, h, String.join("", definition)));
    }

    /** Answers one request; the first part is the request XML, the others its attachments. */
    List<Part> handle(List<Part> request) {
        List<Part> reply = new ArrayList<>();
        String name = null;
        try {
            Element svc = Xml.child(Xml.parse(request.get(0).data()), "service");
            if (svc == null) {
                throw new Fault("the request has no service element");
            }
            name = Xml.attr(svc, "name");
            String target = Xml.attr(svc, "target");
            if (target != null && !target.equals(uuid)) {
                throw new Fault("no peer is reachable by the route '" + target + "'; this server's route is '" + uuid + "'");
            }
            // the attachment elements name the source of each attachment part
            List<Part> in = new ArrayList<>();
            List<Element> described = Xml.children(svc, "attachment");
            for (int i = 1; i < request.size(); i++) {
                Part p = request.get(i);
                in.add(new Part(p.type(), p.data(), i <= described.size() ? Xml.value(described.get(i - 1), "source") : null));
            }
            String max = Xml.attr(svc, "data-out-max");
            Call c;
            synchronized (this) {
                c = new Call(Xml.child(svc, "args"), in, max == null ? 0 : Integer.parseInt(max),
                        "system.logon".equals(name) ? null : session(Xml.attr(svc, "session")));
                run(name, c);
            }
            reply.add(new Part("text/xml", ("<response><reply type=\"result\"><result>" + c.result
                    + "</result></reply></response>").getBytes(StandardCharsets.UTF_8), null));
            reply.addAll(c.out);
            log(name, "ok");
        } catch (Exception e) {
            reply.clear();
            reply.add(new Part("text/xml", ("<response><reply type=\"error\">" + error(e)
                    + "</reply></response>").getBytes(StandardCharsets.UTF_8), null));
            log(name, errorClass(e) + ": " + e.getMessage());
        }
        return reply;
    }

    private static String errorClass(Throwable e) {
        return e instanceof Fault ? ((Fault) e).errorClass : e.getClass().getName();
    }

    /** The error class, its super classes (sclass), message, stack trace and cause of a fault, as the client reads them. */
    private static String error(Throwable e) {
        String cls = errorClass(e);
        StringBuilder b = new StringBuilder(Xml.el("error", cls));
        for (Class<?> c = e.getClass(); c != Object.class; c = c.getSuperclass()) {
            if (!c.getName().equals(cls)) {
                b.append(Xml.el("sclass", c.getName()));
            }
        }
        StringBuilder stack = new StringBuilder(cls + ": " + e.getMessage());
        for (StackTraceElement f : e.getStackTrace()) {
            stack.append("\n\tat ").append(f);
        }
        b.append(Xml.el("message", e.getMessage())).append(Xml.el("stack", stack));
        return e.getCause() == null ? b.toString() : b.append("<cause>").append(error(e.getCause())).append("</cause>").toString();
    }

    private void log(String service, String outcome) {
        if (verbose) {
            System.err.println("[stand-in] " + service + " -> " + outcome);
        }
    }

    private void run(String name, Call c) throws Exception {
        Service s = name == null ? null : services.get(name);
        if (s == null) {
            throw new Fault("no such service: " + name);
        }
        if (c.in.size() < s.inMin() || c.in.size() > s.inMax()) {
            throw new Fault(name + " takes " + s.inMin() + " to " + s.inMax() + " inputs, not " + c.in.size());
        }
        s.handler().run(c);
    }

    /** The live session with that id; an unknown, ended or timed-out one is refused. */
    private Session session(String sid) throws Fault {
        Session s = sid == null ? null : sessions.get(sid);
        long now = System.currentTimeMillis();
        if (s != null && now - s.lastUsed > timeoutSeconds * 1000) {
            sessions.remove(sid);
            s = null;
        }
        if (s == null) {
            throw new Fault(SESSION_INVALID, "the session is not valid (unknown, ended or timed out)");
        }
        s.lastUsed = now;
        return s;
    }

    private void logon(Call c) throws Fault {
        String domain = c.arg("domain");
        String user = c.arg("user");
        String password = c.arg("password");
        if (password == null || !password.equals(users.get(domain + ":" + user))) {
            throw new Fault(AUTHENTICATION_FAILURE, "authentication failure for " + domain + ":" + user);
        }
        Session s = null;
        String sid = c.arg("sid");
        if (sid != null && sessions.containsKey(sid)) {
            try {
                s = session(sid);
            } catch (Fault timedOut) {
                s = null;
            }
        }
        if (s == null || !s.domain.equals(domain) || !s.user.equals(user)) {
            byte[] b = new byte[16];
            random.nextBytes(b);
            StringBuilder hex = new StringBuilder();
            for (byte x : b) {
                hex.append(String.format("%02x", x));
            }
            s = new Session(nextSessionId++, hex.toString(), domain, user);
            sessions.put(s.sid, s);
        }
        c.result.append("<session id=\"").append(s.id).append("\" timeout=\"").append(timeoutSeconds).append("\">")
                .append(s.sid).append("</session>");
    }

    private void describe(Call c) {
        services.forEach((name, s) -> c.result.append("<service name=\"").append(Xml.esc(name)).append("\">")
                .append(Xml.el("description", s.description())).append("<data>").append(Xml.el("in-min", s.inMin()))
                .append(Xml.el("in-max", s.inMax())).append(Xml.el("out-min", s.outMin())).append(Xml.el("out-max", s.outMax()))
                .append("</data>").append(s.definition().isEmpty() ? "" : "<definition>" + s.definition() + "</definition>")
                .append("</service>"));
    }

    private void ping(Call c) {
        long size = 0;
        for (Part p : c.in) {
            size += p.data().length;
        }
        c.result.append(Xml.el("size", size));
    }

    // ---- upload tickets

    private void jobCreate(Call c) throws Fault {
        String st = c.arg("store");
        if (st != null && !(st.startsWith("asset:") && store.namespaces.containsValue(st.substring(6)))) {
            throw new Fault("no such store: " + st);
        }
        Job j = new Job();
        j.type = c.arg("type");
        j.ext = c.arg("ext");
        long ticket = nextTicket++;
        jobs.put(ticket, j);
        c.result.append(Xml.el("ticket", ticket));
    }

    private Job job(Call c) throws Fault {
        String t = c.arg("ticket");
        Job j = t == null ? null : jobs.get(Long.parseLong(t));
        if (j == null) {
            throw new Fault("no such ticket: " + t);
        }
        return j;
    }

    private void write(Call c) throws Fault {
        Job j = job(c);
        if (j.data != null) {
            throw new Fault("the upload of ticket " + c.arg("ticket") + " is finished");
        }
        j.chunks.put(Long.parseLong(c.arg("offset")), c.in.get(0).data());
    }

    private void writeFinish(Call c) throws Fault {
        Job j = job(c);
        long size = Long.parseLong(c.arg("size"));
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (Map.Entry<Long, byte[]> e : j.chunks.entrySet()) {
            if (e.getKey() != all.size()) {
                throw new Fault("ticket " + c.arg("ticket") + ": the data has a gap or overlap at offset " + e.getKey());
            }
            all.write(e.getValue(), 0, e.getValue().length);
        }
        if (all.size() != size) {
            throw new Fault("ticket " + c.arg("ticket") + ": received " + all.size() + " bytes, expected " + size);
        }
        j.data = all.toByteArray();
        j.chunks.clear();
    }

    /** {@code <service name outputs>ARGS</service><input-ticket>T</input-ticket>*} */
    private void execute(Call c) throws Exception {
        Element inner = Xml.child(c.args, "service");
        if (inner == null) {
            throw new Fault("service.execute: missing service element");
        }
        List<Part> in = new ArrayList<>();
        for (Element t : Xml.children(c.args, "input-ticket")) {
            Job j = jobs.remove(Long.parseLong(t.getTextContent().trim()));
            if (j == null || j.data == null) {
                throw new Fault("no finished upload for ticket " + t.getTextContent().trim());
            }
            in.add(new Part(j.type, j.data, j.ext == null ? null : "input." + j.ext));
        }
        String outputs = Xml.attr(inner, "outputs");
        Call ic = new Call(inner, in, Math.min(c.outMax, outputs == null ? 0 : Integer.parseInt(outputs)), c.session);
        run(Xml.attr(inner, "name"), ic);
        c.result.append("<reply service=\"").append(Xml.esc(Xml.attr(inner, "name"))).append("\"><response>")
                .append(ic.result).append("</response></reply>");
        c.out.addAll(ic.out);
    }

    // ---- namespaces

    /** "a//b/" gives "/a/b"; null gives null. */
    private static String path(String ns) {
        if (ns == null) {
            return null;
        }
        String p = ("/" + ns).replaceAll("/+", "/");
        return p.length() > 1 && p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
    }

    private static String parent(String ns) {
        int i = ns.lastIndexOf('/');
        return i <= 0 ? "/" : ns.substring(0, i);
    }

    private String existing(String ns) throws Fault {
        String p = path(ns == null ? "/" : ns);
        if (!store.namespaces.containsKey(p)) {
            throw new Fault("the namespace '" + p + "' does not exist");
        }
        return p;
    }

    private void namespaceExists(Call c) {
        String p = path(c.arg("namespace"));
        c.result.append("<exists namespace=\"").append(Xml.esc(p)).append("\">")
                .append(p != null && store.namespaces.containsKey(p)).append("</exists>");
    }

    private void namespaceList(Call c) throws Fault {
        String ns = existing(c.arg("namespace"));
        c.result.append("<namespace path=\"").append(Xml.esc(ns)).append("\">");
        for (String p : store.namespaces.keySet()) {
            if (!p.equals("/") && parent(p).equals(ns)) {
                c.result.append(Xml.el("namespace", p.substring(p.lastIndexOf('/') + 1)));
            }
        }
        String assets = c.arg("assets");
        if (assets == null || assets.equals("yes") || assets.equals("true")) {
            List<Asset> in = new ArrayList<>();
            for (Asset a : store.assets.values()) {
                if (a.namespace.equals(ns)) {
                    in.add(a);
                }
            }
            int idx = c.arg("idx") == null ? 1 : Integer.parseInt(c.arg("idx"));
            int size = c.arg("size") == null ? 100 : Integer.parseInt(c.arg("size"));
            int from = Math.min(Math.max(idx, 1) - 1, in.size());
            int to = Math.min(from + size, in.size());
            for (Asset a : in.subList(from, to)) {
                c.result.append("<asset id=\"").append(a.id).append("\" version=\"").append(a.latest().version).append("\">")
                        .append(Xml.esc(a.name == null ? "" : a.name)).append("</asset>");
            }
            c.result.append("<cursor>").append(Xml.el("from", from + 1)).append(Xml.el("to", to))
                    .append(Xml.el("total", in.size())).append(Xml.el("remaining", in.size() - to)).append("</cursor>");
        }
        c.result.append("</namespace>");
    }

    /** Creates ns and its missing parents, each with the store of its parent. */
    private void mkdirs(String ns) {
        if (!store.namespaces.containsKey(ns)) {
            mkdirs(parent(ns));
            store.namespaces.put(ns, store.namespaces.get(parent(ns)));
        }
    }

    private void namespaceCreate(Call c) throws Exception {
        String p = path(c.arg("namespace"));
        if (p == null) {
            throw new Fault("asset.namespace.create: missing namespace");
        }
        if (store.namespaces.containsKey(p)) {
            throw new Fault("the namespace '" + p + "' already exists");
        }
        mkdirs(p);
        store.save(dir);
    }

    private void storeName(Call c) {
        String p = path(c.arg("namespace") == null ? "/" : c.arg("namespace"));
        while (!store.namespaces.containsKey(p)) {
            p = parent(p);
        }
        c.result.append(Xml.el("store", store.namespaces.get(p)));
    }

    // ---- assets

    /** By id, or by "path=/namespace/name". */
    private Asset asset(String id) throws Fault {
        if (id != null && id.startsWith("path=")) {
            String p = path(id.substring(5));
            for (Asset a : store.assets.values()) {
                if (a.namespace.equals(parent(p)) && p.substring(p.lastIndexOf('/') + 1).equals(a.name)) {
                    return a;
                }
            }
        } else if (id != null && id.matches("\\d+") && store.assets.containsKey(Long.parseLong(id))) {
            return store.assets.get(Long.parseLong(id));
        }
        throw new Fault("the asset '" + id + "' does not exist");
    }

    /** Adds a version made of the last one with the changes the call gives. */
    private void newVersion(Asset a, Call c) {
        Version last = a.versions.isEmpty() ? null : a.latest();
        Version v = new Version();
        v.version = a.versions.size() + 1;
        v.mtime = System.currentTimeMillis();
        if (last != null) {
            v.lctype = last.lctype;
            v.ctype = last.ctype;
            v.ext = last.ext;
            v.meta = last.meta;
            v.content = last.content;
        }
        Element meta = Xml.child(c.args, "meta");
        if (meta != null) {
            StringBuilder b = new StringBuilder();
            for (Node n = meta.getFirstChild(); n != null; n = n.getNextSibling()) {
                Xml.write(n, b);
            }
            v.meta = b.toString();
        }
        if (c.arg("lctype") != null) {
            v.lctype = c.arg("lctype");
        }
        if (!c.in.isEmpty()) {
            Part p = c.in.get(0);
            v.content = p.data();
            if (p.type() != null && !p.type().equals("content/unknown")) {
                v.ctype = p.type();
            }
            String source = p.source() != null ? p.source() : a.name;
            int dot = source == null ? -1 : source.lastIndexOf('.');
            v.ext = dot < 0 || dot == source.length() - 1 || source.indexOf('/', dot) >= 0 ? null : source.substring(dot + 1);
        }
        if (c.arg("ctype") != null) {
            v.ctype = c.arg("ctype");
        }
        if (v.content != null && v.ctype == null) {
            v.ctype = "application/octet-stream";
        }
        a.versions.add(v);
    }

    private void assetCreate(Call c) throws Exception {
        Element nse = Xml.child(c.args, "namespace");
        String ns = path(nse == null ? "/" : nse.getTextContent().trim());
        if (!store.namespaces.containsKey(ns)) {
            if (!"true".equals(Xml.attr(nse, "create"))) {
                throw new Fault("the namespace '" + ns + "' does not exist");
            }
            mkdirs(ns);
        }
        String name = c.arg("name");
        for (Asset a : store.assets.values()) {
            if (name != null && a.namespace.equals(ns) && name.equals(a.name)) {
                throw new Fault("an asset named '" + name + "' already exists in '" + ns + "' (id " + a.id + ")");
            }
        }
        Asset a = new Asset();
        a.id = store.nextAssetId++;
        a.namespace = ns;
        a.name = name;
        newVersion(a, c);
        store.assets.put(a.id, a);
        store.save(dir);
        c.result.append("<id version=\"1\">").append(a.id).append("</id>");
    }

    private void assetSet(Call c) throws Exception {
        Asset a = asset(c.arg("id"));
        newVersion(a, c);
        store.save(dir);
        c.result.append("<id version=\"").append(a.latest().version).append("\">").append(a.id).append("</id>");
    }

    /** {@code <id [version="v"]>}; version 0 or none is the latest. */
    private void assetGet(Call c) throws Fault {
        Asset a = asset(c.arg("id"));
        String ver = Xml.attr(Xml.child(c.args, "id"), "version");
        int n = ver == null || ver.equals("0") ? a.versions.size() : Integer.parseInt(ver);
        if (n < 1 || n > a.versions.size()) {
            throw new Fault("the asset " + a.id + " has no version " + ver);
        }
        Version v = a.versions.get(n - 1);
        c.result.append("<asset id=\"").append(a.id).append("\" version=\"").append(v.version).append("\">")
                .append(Xml.el("namespace", a.namespace)).append(a.name == null ? "" : Xml.el("name", a.name))
                .append(Xml.el("path", (a.namespace.equals("/") ? "" : a.namespace) + "/" + (a.name == null ? "" : a.name)))
                .append(Xml.el("versions", a.versions.size())).append(Xml.el("mtime", new java.util.Date(v.mtime)))
                .append(v.lctype == null ? "" : Xml.el("type", v.lctype))
                .append(v.meta == null ? "" : "<meta>" + v.meta + "</meta>");
        if (v.content != null) {
            c.result.append("<content><type").append(v.ext == null ? "" : " ext=\"" + Xml.esc(v.ext) + "\"").append(">")
                    .append(Xml.esc(v.ctype)).append("</type>").append(Xml.el("size", v.content.length)).append("</content>");
        }
        c.result.append("</asset>");
        if (c.outMax >= 1) {
            if (v.content == null) {
                throw new Fault("the asset " + a.id + " has no content");
            }
            c.out.add(new Part(v.ctype, v.content, null));
        }
    }

    // ---- certificates

    private static String pem(Certificate cert) throws Exception {
        return "-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(cert.getEncoded())
                + "\n-----END CERTIFICATE-----\n";
    }

    private void identityList(Call c) {
        c.result.append("<identity id=\"").append(Xml.esc(identity)).append("\">")
                .append(Xml.el("subject", certificate.getSubjectX500Principal().getName()))
                .append(Xml.el("not-after", certificate.getNotAfter())).append("</identity>");
    }

    private void identityGet(Call c) throws Exception {
        if (!identity.equals(c.arg("id"))) {
            throw new Fault("no identity '" + c.arg("id") + "'; the server's identity is '" + identity + "'");
        }
        c.result.append("<certificate id=\"").append(Xml.esc(identity)).append("\">").append(pem(certificate)).append("</certificate>");
    }

    private void describe(StringBuilder out, int index, X509Certificate x) {
        out.append("<certificate id=\"").append(index).append("\">").append(Xml.el("subject", x.getSubjectX500Principal().getName()))
                .append(Xml.el("issuer", x.getIssuerX500Principal().getName())).append(Xml.el("not-after", x.getNotAfter()))
                .append("</certificate>");
    }

    private static X509Certificate parse(String pem) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)));
    }

    /** args {@code <validate>} (default true), {@code <replacement>} (default false); input: PEM. */
    private void trustImport(Call c) throws Exception {
        if (!"system".equals(c.session.domain)) {
            throw new Fault(NOT_AUTHORIZED, "only users of domain 'system' may import trusted certificates");
        }
        boolean validate = !"false".equals(c.arg("validate"));
        boolean replacement = "true".equals(c.arg("replacement"));
        List<X509Certificate> certs = new ArrayList<>();
        for (Certificate x : CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(c.in.get(0).data()))) {
            certs.add((X509Certificate) x);
        }
        if (certs.isEmpty()) {
            throw new Fault("the input holds no certificate");
        }
        for (X509Certificate x : certs) {
            if (validate) {
                x.checkValidity();
            }
            int same = -1;
            for (int i = 0; i < store.trusted.size(); i++) {
                if (parse(store.trusted.get(i)).getSubjectX500Principal().equals(x.getSubjectX500Principal())) {
                    same = i;
                }
            }
            if (same >= 0 && !replacement) {
                throw new Fault("a certificate for '" + x.getSubjectX500Principal().getName() + "' is already trusted");
            }
            if (same >= 0) {
                store.trusted.set(same, pem(x));
            } else {
                store.trusted.add(pem(x));
                same = store.trusted.size() - 1;
            }
            describe(c.result, same + 1, x);
        }
        store.save(dir);
    }

    private void trustList(Call c) throws Exception {
        for (int i = 0; i < store.trusted.size(); i++) {
            describe(c.result, i + 1, parse(store.trusted.get(i)));
        }
    }
}
