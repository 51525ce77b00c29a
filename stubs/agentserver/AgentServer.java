/*
 * Runs an in-memory imitation of a messaging server on three adjacent ports, each listener served
 * by a daemon thread, with one more daemon thread for each binary connection. A Conn thread reads
 * a 44-byte header, takes the sequence number, type and length from offsets 8, 12 and 16, reads
 * that much data and calls handle while holding the AgentServer lock, so users, pending
 * acknowledgements and connections all change under one monitor; send itself is synchronized per
 * connection. A message to an online user is forwarded with a fresh id, and the sender's
 * connection and sequence wait in pending until the receiver's 1011 arrives, which gives the
 * sender its 1012. A non-typing message to a known offline user is kept and answered at once.
 * Logins, status changes and disconnects call presence, which pushes the visible status to online
 * users who hold an authorized entry for that user.
 */
package agentserver;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the messaging service's server that the client agent.AgentSocket talks to.
 * It keeps everything in memory: the users read from a tab-separated file, their contact lists
 * (which start empty), their status and the messages kept for them while they are offline.
 *
 * Port PORT (line mode) answers each connection with one line "ADDRESS:PORT+1" and closes it.
 * Port PORT+1 (binary mode) speaks packets: a 44-byte little-endian header, then the data.
 * It answers 1001 HELLO, 1038 LOGIN, 1022 CHANGE_STATUS, 1008 MESSAGE, 1011 MESSAGE_RECV,
 * 101E DELETE_OFFLINE_MESSAGE, 1019 ADD_CONTACT, 101B MODIFY_CONTACT, 1020 AUTHORIZE, 1039 SMS
 * and 1029 WP_REQUEST (search); it ignores 1006 PING and anything else. It sends 1002, 1004,
 * 1005, 1009, 100F, 1012, 1015, 101A, 101C, 101D, 1033, 1037 and 103A. A message from a sender
 * whom the receiver's list flags as ignored is neither delivered nor kept.
 *
 * Port PORT+2 stands in for the avatar pictures' web server, as the HTTP proxy that the emulator
 * is pointed at (-Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT+2): a GET of
 * /DOMAIN/USER/_mrimavatar, on any host, answers a blank PNG picture for a user of the file, and
 * 404 for any other.
 *
 * Start: java -cp target/classes agentserver.AgentServer PORT stubs/agentserver/users.tsv
 */
public class AgentServer {
    static final int NOT_AUTHORIZED = 1, IGNORED = 16, INVISIBLE = 0x80000000, PHONE_CONTACT = 0x100000;
    static final String[] COLUMNS = {"Username", "Domain", "Nickname", "FirstName", "LastName",
            "Sex", "Birthday", "Phone", "Location"};

    static class User {
        final String[] f; // e-mail, password, nickname, first name, last name, sex, birthday, phone, location
        final List<Entry> list = new ArrayList<>();
        final List<Kept> kept = new ArrayList<>();
        Conn conn;
        int status;
        User(String[] f) { this.f = f; }
        String email() { return f[0]; }
    }

    static class Entry {
        int flags, group, serverFlags;
        String address, name, phones;
        Entry(int group, String address, String name, String phones, int serverFlags) {
            this.group = group; this.address = address; this.name = name; this.phones = phones;
            this.serverFlags = serverFlags;
        }
    }

    static class Kept {
        final int id, flags;
        final String from, text;
        final Date time = new Date();
        Kept(int id, String from, int flags, String text) {
            this.id = id; this.from = from; this.flags = flags; this.text = text;
        }
    }

    static class Pending {
        final Conn conn;
        final int seq;
        Pending(Conn conn, int seq) { this.conn = conn; this.seq = seq; }
    }

    /** Packet data being written: little-endian ints and one-byte-a-character strings. */
    static class Out extends ByteArrayOutputStream {
        Out i(int v) {
            for (int k = 0; k < 32; k += 8) write(v >>> k);
            return this;
        }
        Out s(String t) {
            i(t.length());
            for (char c : t.toCharArray()) write(c >= 0x410 && c <= 0x44F ? c - 848 : c);
            return this;
        }
    }

    /** Packet data being read. */
    static class In {
        final byte[] d;
        int p;
        In(byte[] d) { this.d = d; }
        boolean more() { return p < d.length; }
        int i() { p += 4; return le(d, p - 4); }
        byte[] raw() {
            int n = i();
            if (n < 0 || n > d.length - p) throw new IllegalArgumentException("bad string length " + n);
            p += n;
            return Arrays.copyOfRange(d, p - n, p);
        }
        String s() {
            StringBuilder b = new StringBuilder();
            for (byte x : raw()) b.append((char) ((x & 0xFF) >= 0xC0 ? (x & 0xFF) + 848 : x & 0xFF));
            return b.toString();
        }
    }

    /** One binary-mode connection, served by its own thread. */
    class Conn implements Runnable {
        final Socket socket;
        final OutputStream out;
        User user;

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            out = socket.getOutputStream();
        }

        public void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                byte[] head = new byte[44];
                while (true) {
                    in.readFully(head);
                    int seq = le(head, 8), type = le(head, 12), len = le(head, 16);
                    if (len < 0 || len > 1 << 20) break;
                    byte[] data = new byte[len];
                    in.readFully(data);
                    synchronized (AgentServer.this) {
                        try {
                            handle(this, type, seq, new In(data));
                        } catch (RuntimeException e) {
                            System.out.println("bad packet: " + e);
                        }
                        System.out.printf("received %X from %s%n", type, user == null ? "-" : user.email());
                    }
                }
            } catch (IOException e) {
                // closed
            }
            synchronized (AgentServer.this) {
                disconnect(this);
            }
            close();
        }

        synchronized void send(int type, int seq, Out data) {
            Out p = new Out().i(0xDEADBEEF).i(0x10009).i(seq).i(type).i(data.size());
            p.write(new byte[24], 0, 24);
            p.write(data.toByteArray(), 0, data.size());
            try {
                out.write(p.toByteArray());
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() { closeQuietly(socket); }
    }

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<Integer, Pending> pending = new HashMap<>();
    private final Set<Conn> conns = new HashSet<>();
    private ServerSocket lineServer, binaryServer;
    private HttpServer avatars;
    private int nextMessage, nextKept;

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        start(port, args[1]);
        System.out.println("listening on " + port + " (line mode) and " + (port + 1) + " (binary mode) and "
                + (port + 2) + " (avatars, as an HTTP proxy)");
        Thread.currentThread().join();
    }

    /** Returns once the three ports listen; the serving goes on in daemon threads. */
    public static AgentServer start(int port, String usersFile) throws IOException {
        AgentServer s = new AgentServer();
        s.load(usersFile);
        s.lineServer = new ServerSocket(port);
        s.binaryServer = new ServerSocket(port + 1);
        daemon(s::serveLines);
        daemon(s::serveBinary);
        s.avatars = HttpServer.create(new InetSocketAddress(port + 2), 0);
        s.avatars.createContext("/", s::avatar);
        s.avatars.start();
        return s;
    }

    /** Closes the listeners and every connection. */
    public void stop() {
        closeQuietly(lineServer);
        closeQuietly(binaryServer);
        if (avatars != null) avatars.stop(0);
        synchronized (this) {
            for (Conn c : new ArrayList<>(conns)) c.close();
        }
    }

    private void load(String file) throws IOException {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                if (line.trim().isEmpty() || line.startsWith("#")) continue;
                String[] f = Arrays.copyOf(line.split("\t", -1), 9);
                for (int k = 0; k < f.length; k++) if (f[k] == null) f[k] = "";
                users.put(f[0].toLowerCase(), new User(f));
            }
        }
    }

    private void serveLines() {
        while (!lineServer.isClosed()) {
            try (Socket s = lineServer.accept()) {
                String line = s.getLocalAddress().getHostAddress() + ":" + (lineServer.getLocalPort() + 1) + "\n";
                s.getOutputStream().write(line.getBytes(StandardCharsets.US_ASCII));
                s.getOutputStream().flush();
            } catch (IOException e) {
                // the listener was closed, or this client went away
            }
        }
    }

    private void serveBinary() {
        while (!binaryServer.isClosed()) {
            try {
                Conn c = new Conn(binaryServer.accept());
                synchronized (this) {
                    conns.add(c);
                }
                daemon(c);
            } catch (IOException e) {
                // the listener was closed
            }
        }
    }

    /** The answer to an avatar's request: a blank picture for a user of the file, else 404. */
    private void avatar(HttpExchange x) throws IOException {
        String[] p = x.getRequestURI().getPath().split("/");
        boolean known = false;
        if (p.length == 4 && p[3].equals("_mrimavatar"))
            for (String email : users.keySet()) known |= email.startsWith((p[2] + "@" + p[1] + ".").toLowerCase());
        if (known) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB), "png", png);
            x.sendResponseHeaders(200, png.size());
            png.writeTo(x.getResponseBody());
        } else {
            x.sendResponseHeaders(404, -1);
        }
        x.close();
    }

    private void handle(Conn c, int type, int seq, In in) {
        User u = c.user;
        if (type == 0x1001) c.send(0x1002, seq, new Out().i(30));
        else if (type == 0x1038) login(c, seq, in);
        if (type == 0x1001 || type == 0x1038 || u == null) return;
        switch (type) {
            case 0x1022: u.status = in.i(); presence(u); break;
            case 0x1008: message(u, c, seq, in); break;
            case 0x1011: {
                in.s();
                Pending p = pending.remove(in.i());
                if (p != null) p.conn.send(0x1012, p.seq, new Out().i(0));
                break;
            }
            case 0x101E: {
                int id = in.i();
                u.kept.removeIf(k -> k.id == id);
                break;
            }
            case 0x1019: addContact(u, c, seq, in); break;
            case 0x101B: modifyContact(u, c, seq, in); break;
            case 0x1020: authorize(u, in.s()); break;
            case 0x1039: sms(c, seq, in); break;
            case 0x1029: search(c, seq, in); break;
            default: // 1006 PING and anything else
        }
    }

    private void login(Conn c, int seq, In in) {
        User u = user(in.s());
        String password = in.s();
        int status = in.i();
        if (u == null || !u.f[1].equals(password)) {
            c.send(0x1005, seq, new Out().s("Invalid login"));
            return;
        }
        if (u.conn != null && u.conn != c) u.conn.close();
        u.conn = c;
        u.status = status;
        c.user = u;
        c.send(0x1004, seq, new Out());
        c.send(0x1015, seq, new Out().s("MRIM.NICKNAME").s(u.f[2]));
        c.send(0x1037, seq, contactList(u));
        for (Kept k : u.kept) c.send(0x101D, seq, offline(k));
        presence(u);
    }

    private void disconnect(Conn c) {
        conns.remove(c);
        pending.values().removeIf(p -> p.conn == c);
        User u = c.user;
        if (u != null && u.conn == c) {
            u.conn = null;
            u.status = 0;
            presence(u);
        }
    }

    private void message(User u, Conn c, int seq, In in) {
        int flags = in.i();
        User r = user(in.s());
        String text = in.s();
        boolean typing = (flags & 0x400) != 0;
        Entry sender = r == null ? null : find(r, u.email());
        if (sender != null && (sender.flags & IGNORED) != 0) {
            // neither delivered nor kept; the sender is answered as if it had been
            if (!typing && (flags & 4) == 0) c.send(0x1012, seq, new Out().i(0));
        } else if (r == null) {
            if (!typing) c.send(0x1012, seq, new Out().i(0x8001));
        } else if (online(r)) {
            int m = deliver(u, r, flags, text);
            if (!typing && (flags & 4) == 0) pending.put(m, new Pending(c, seq));
        } else if (!typing) {
            r.kept.add(new Kept(++nextKept, u.email(), flags, text));
            c.send(0x1012, seq, new Out().i(0x8006));
        }
    }

    /** Sends a message to an online user and returns the id it was given. */
    private int deliver(User from, User to, int flags, String text) {
        to.conn.send(0x1009, 0, new Out().i(++nextMessage).i(flags).s(from.email()).s(text).s(" "));
        return nextMessage;
    }

    private void addContact(User u, Conn c, int seq, In in) {
        int flags = in.i(), group = in.i();
        String email = in.s(), name = in.s(), phones = in.s();
        byte[] auth = in.raw();
        boolean phone = (flags & PHONE_CONTACT) != 0;
        User t = user(email);
        int status = 0;
        if (phone) u.list.add(new Entry(group, "phone", name, phones, 0));
        else if (t == null) status = 3;
        else if (find(u, t.email()) != null) status = 5;
        else u.list.add(new Entry(group, t.email(), name, phones, NOT_AUTHORIZED));
        c.send(0x101A, seq, new Out().i(status).i(status == 0 ? 20 + u.list.size() - 1 : 0));
        // The client makes no phone contact of its own from the answer: the list brings it.
        if (phone) c.send(0x1037, 0, contactList(u));
        if (phone || status != 0) return;
        // The auth blob: int 2, nickname, greeting.
        In blob = new In(auth);
        blob.i();
        blob.s();
        String greeting = blob.s();
        if (online(t)) deliver(u, t, 8, greeting);
        else t.kept.add(new Kept(++nextKept, u.email(), 8, greeting));
    }

    private void modifyContact(User u, Conn c, int seq, In in) {
        int i = in.i() - 20, flags = in.i(), group = in.i();
        String email = in.s(), name = in.s();
        Entry e = i >= 0 && i < u.list.size() && u.list.get(i).address.equalsIgnoreCase(email)
                ? u.list.get(i) : email.equals("phone") ? null : find(u, email);
        if (e == null) {
            c.send(0x101C, seq, new Out().i(3));
            return;
        }
        if ((flags & 1) != 0) {
            u.list.remove(e);
        } else {
            e.flags = flags;
            e.group = group;
            e.name = name;
        }
        c.send(0x101C, seq, new Out().i(0));
    }

    private void authorize(User u, String email) {
        User a = user(email);
        Entry e = a == null ? null : find(a, u.email());
        if (e == null) return;
        e.serverFlags &= ~NOT_AUTHORIZED;
        if (online(a)) a.conn.send(0x1037, 0, contactList(a));
    }

    private void sms(Conn c, int seq, In in) {
        in.i();
        if (in.s().matches("\\+\\d{10,15}")) {
            c.send(0x103A, seq, new Out().i(1));
            c.send(0x103A, seq, new Out().i(0));
        } else {
            c.send(0x103A, seq, new Out().i(0x4000));
        }
    }

    private void search(Conn c, int seq, In in) {
        Map<Integer, String> q = new HashMap<>();
        while (in.more()) {
            int field = in.i();
            q.put(field, in.s());
        }
        List<User> found = new ArrayList<>();
        for (User u : users.values()) if (found.size() < 50 && matches(u, q)) found.add(u);
        Out o = new Out().i(found.isEmpty() ? 0 : 1).i(9).i(50).i((int) (System.currentTimeMillis() / 1000));
        if (!found.isEmpty()) {
            for (String column : COLUMNS) o.s(column);
            for (User u : found) {
                String[] at = u.email().split("@", 2);
                o.s(at[0]).s(at.length > 1 ? at[1] : "");
                for (int k = 2; k < 9; k++) o.s(u.f[k]);
            }
        }
        c.send(0x1033, seq, o);
    }

    private boolean matches(User u, Map<Integer, String> q) {
        String[] at = u.email().split("@", 2);
        int age;
        try {
            age = Period.between(LocalDate.parse(u.f[6]), LocalDate.now()).getYears();
        } catch (RuntimeException e) {
            age = -1;
        }
        for (Map.Entry<Integer, String> e : q.entrySet()) {
            int field = e.getKey();
            String v = e.getValue();
            boolean ok = true;
            if (field == 0) ok = v.equalsIgnoreCase(at[0]);
            else if (field == 1) ok = at.length > 1 && v.equalsIgnoreCase(at[1]);
            else if (field >= 2 && field <= 4) ok = u.f[field].toLowerCase().contains(v.toLowerCase());
            else if (field == 5) ok = v.equals(u.f[5]);
            else if (field == 7 || field == 8) {
                try {
                    int n = Integer.parseInt(v.trim());
                    ok = field == 7 ? age >= n : age <= n;
                } catch (NumberFormatException x) {
                    // not a number: ignored
                }
            } else if (field == 9) ok = !v.equals("1") || seen(u) != 0;
            if (!ok) return false;
        }
        return true;
    }

    private Out contactList(User u) {
        Out o = new Out().i(0).i(1).s("us").s("uussuus").i(0).s("Контакты");
        for (Entry e : u.list) {
            User c = user(e.address);
            int status = c == null || (e.serverFlags & NOT_AUTHORIZED) != 0 ? 0 : seen(c);
            o.i(e.flags).i(e.group).s(e.address).s(e.name).i(e.serverFlags).i(status).s(e.phones);
        }
        return o;
    }

    private Out offline(Kept k) {
        String b = "kept-" + k.id;
        String text = "From: " + k.from + "\n"
                + "Date: " + new SimpleDateFormat("dd.MM.yyyy HH:mm").format(k.time) + "\n"
                + "X-MRIM-Flags: " + String.format("%08x", k.flags) + "\n"
                + "Boundary: " + b + "\n"
                + "\n"
                + k.text + "\n"
                + "--" + b + "--\n";
        return new Out().i(k.id).i(0).s(text);
    }

    /** Tells every online user who has u in an authorized entry what u's status now looks like. */
    private void presence(User u) {
        for (User w : users.values()) {
            if (w == u || !online(w)) continue;
            for (Entry e : w.list) {
                if ((e.serverFlags & NOT_AUTHORIZED) == 0 && e.address.equalsIgnoreCase(u.email())) {
                    w.conn.send(0x100F, 0, new Out().i(seen(u)).s(u.email()));
                    break;
                }
            }
        }
    }

    private User user(String email) { return users.get(email.toLowerCase()); }

    private static boolean online(User u) { return u.conn != null && u.status != 0; }

    /** The status others may see: 0 when offline or invisible. */
    private static int seen(User u) { return online(u) && (u.status & INVISIBLE) == 0 ? u.status : 0; }

    private static Entry find(User u, String address) {
        for (Entry e : u.list) if (e.address.equalsIgnoreCase(address)) return e;
        return null;
    }

    static int le(byte[] b, int o) {
        return (b[o] & 0xFF) | (b[o + 1] & 0xFF) << 8 | (b[o + 2] & 0xFF) << 16 | b[o + 3] << 24;
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    private static void closeQuietly(Closeable c) {
        try {
            if (c != null) c.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
