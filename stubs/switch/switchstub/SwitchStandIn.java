/*
 * Switch stand-in: a stand-in for the operator's provisioning server (OPTIONS), registrar,
 * far end of calls and balance server (HTTP), used in-process by the tests and the start example.
 * Data comes from operators.txt, accounts.txt and numbers.txt beside this class.
 * Uses only javax.sip.* interfaces (no gov.nist classes).
 */
package switchstub;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import javax.sip.*;
import javax.sip.address.*;
import javax.sip.header.*;
import javax.sip.message.*;

public class SwitchStandIn implements SipListener {
    public static final int SIP_PORT = 15060;
    static final String REALM = "switch", CONTACT = "<sip:switch@127.0.0.1:" + SIP_PORT + ">";

    public volatile boolean silent;
    private final Map<String, String[]> ops = load("operators.txt"), accts = load("accounts.txt"), nums = load("numbers.txt");
    private final Map<String, String> bindings = new ConcurrentHashMap<>(); // user -> "ip:port" the REGISTER came from
    private final List<Integer> responses = new CopyOnWriteArrayList<>();
    private final List<byte[]> rtp = new CopyOnWriteArrayList<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final StringBuffer digits = new StringBuffer();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    private final Random rnd = new Random();
    private SipStack stack;
    private SipProvider provider;
    private AddressFactory af;
    private HeaderFactory hf;
    private MessageFactory mf;
    private HttpServer http;
    private volatile Dialog dialog;
    private volatile String route;
    private volatile DatagramSocket echo;
    private volatile ClientTransaction outCt;
    private ServerTransaction pendingSt;
    private Future<?> pending200;

    public static SwitchStandIn start() throws Exception {
        SwitchStandIn s = new SwitchStandIn();
        SipFactory f = SipFactory.getInstance();
        f.setPathName("gov.nist");
        Properties p = new Properties();
        p.setProperty("javax.sip.STACK_NAME", "switch" + System.nanoTime());
        p.setProperty("gov.nist.javax.sip.THREAD_POOL_SIZE", "1"); // handle messages in arrival order
        s.stack = f.createSipStack(p);
        s.af = f.createAddressFactory();
        s.hf = f.createHeaderFactory();
        s.mf = f.createMessageFactory();
        s.provider = s.stack.createSipProvider(s.stack.createListeningPoint("127.0.0.1", SIP_PORT, "udp"));
        s.provider.addSipListener(s);
        s.stack.start();
        java.net.URI bal = java.net.URI.create(s.ops.values().iterator().next()[2]);
        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", bal.getPort()), 0);
        s.http.createContext(bal.getPath(), s::balance);
        s.http.start();
        return s;
    }

    public void stop() {
        timer.shutdownNow();
        closeEcho();
        http.stop(0);
        try {
            stack.stop();
        } catch (RuntimeException e) { // stack race when stopped right after start: its socket is closed, finish the rest
            stack.stop();
        }
        for (int i = 0; i < 100; i++) { // the stack's socket is only released once its receiver thread has left
            try (DatagramSocket d = new DatagramSocket(SIP_PORT, InetAddress.getByName("127.0.0.1"))) {
                return;
            } catch (IOException e) {
                try { Thread.sleep(20); } catch (InterruptedException x) { return; }
            }
        }
    }

    public boolean isRegistered(String user) { return bindings.containsKey(user); }
    public List<Integer> responses() { return responses; }
    public String digits() { return digits.toString(); }
    public List<byte[]> rtpReceived() { return rtp; }
    public List<String> requests() { return requests; }

    public void call(String fromNumber, String toUser) throws Exception {
        String src = bindings.get(toUser);
        if (src == null) throw new IllegalStateException(toUser + " is not registered");
        responses.clear();
        openEcho();
        String tag = Long.toHexString(rnd.nextLong());
        Request r = mf.createRequest(af.createURI("sip:" + toUser + "@127.0.0.1"), Request.INVITE,
                provider.getNewCallId(), hf.createCSeqHeader(1L, Request.INVITE),
                hf.createFromHeader(af.createAddress("sip:" + fromNumber + "@127.0.0.1:" + SIP_PORT), tag),
                hf.createToHeader(af.createAddress("sip:" + toUser + "@127.0.0.1"), null),
                new ArrayList<>(List.of(hf.createViaHeader("127.0.0.1", SIP_PORT, "udp", "z9hG4bK" + tag))),
                hf.createMaxForwardsHeader(70), hf.createContentTypeHeader("application", "sdp"), sdp(echo.getLocalPort()));
        r.addHeader(hf.createContactHeader(af.createAddress(CONTACT)));
        r.addHeader(routeTo(src));
        route = src;
        ClientTransaction ct = provider.getNewClientTransaction(r);
        outCt = ct;
        ct.sendRequest();
    }

    public void cancel() throws Exception {
        provider.getNewClientTransaction(outCt.createCancel()).sendRequest();
    }

    public void hangup() throws Exception {
        Dialog d = dialog;
        if (d == null) return;
        Request bye = d.createRequest(Request.BYE);
        bye.addHeader(routeTo(route));
        d.sendRequest(provider.getNewClientTransaction(bye));
        dialog = null;
        closeEcho();
    }

    public void processRequest(RequestEvent ev) {
        if (silent) return;
        Request req = ev.getRequest();
        requests.add(req.getMethod());
        try {
            switch (req.getMethod()) {
                case Request.OPTIONS -> options(ev);
                case Request.REGISTER -> register(ev);
                case Request.INVITE -> invite(ev);
                case Request.ACK -> { }
                case Request.INFO -> {
                    byte[] b = req.getRawContent();
                    Matcher m = Pattern.compile("Signal=\\s*(\\S+)").matcher(b == null ? "" : new String(b, StandardCharsets.UTF_8));
                    if (m.find()) digits.append(m.group(1));
                    send(st(ev), 200);
                }
                case Request.BYE -> {
                    dialog = null;
                    closeEcho();
                    send(st(ev), 200);
                }
                case Request.CANCEL -> {
                    send(st(ev), 200);
                    synchronized (this) {
                        if (pending200 != null) pending200.cancel(false);
                        if (pendingSt != null) send(pendingSt, 487);
                        pendingSt = null;
                    }
                }
                default -> send(st(ev), 501);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void options(RequestEvent ev) throws Exception {
        String[] o = ops.get(String.valueOf(((SipURI) ev.getRequest().getRequestURI()).getUser()));
        if (o == null) { send(st(ev), 404); return; }
        String[] names = {"si", "out", "bal", "hd", "ft"};
        Header[] hs = new Header[names.length];
        for (int i = 0; i < hs.length; i++) hs[i] = hf.createHeader(names[i], o[i]);
        send(st(ev), 200, hs);
    }

    private void register(RequestEvent ev) throws Exception {
        Request req = ev.getRequest();
        String user = fromUser(req);
        String[] a = accts.get(user);
        ServerTransaction st = st(ev);
        if (a == null) { send(st, 403); return; }
        if (!authorized(st, user, a[0])) return;
        if (a[2].equals("expired")) send(st, 402);
        else if (a[2].equals("moved")) send(st, 301, hf.createContactHeader(af.createAddress(CONTACT)));
        else {
            ExpiresHeader e = req.getExpires();
            ContactHeader c = (ContactHeader) req.getHeader(ContactHeader.NAME);
            int exp = e != null ? e.getExpires() : c != null && c.getExpires() >= 0 ? c.getExpires() : 3600;
            List<Header> hs = new ArrayList<>();
            if (e != null) hs.add(e);
            if (exp == 0) bindings.remove(user);
            else {
                // Bindings never lapse here: one stays until a REGISTER with expiry zero removes
                // it, whereas an RFC 3261 registrar drops a binding once its expiry interval has
                // passed.
                bindings.put(user, source(req));
                if (c != null) hs.add(c);
            }
            send(st, 200, hs.toArray(new Header[0]));
        }
    }

    private void invite(RequestEvent ev) throws Exception {
        Request req = ev.getRequest();
        String user = fromUser(req);
        String[] a = accts.get(user);
        ServerTransaction st = st(ev);
        if (a == null || !bindings.containsKey(user)) { send(st, 403); return; }
        if (!authorized(st, user, a[0])) return;
        if (Double.parseDouble(a[1]) == 0) { send(st, 402); return; }
        String[] n = nums.get(String.valueOf(((SipURI) req.getRequestURI()).getUser()));
        if (n == null) { send(st, 404); return; }
        if (n[0].equals("busy")) { send(st, 486); return; }
        if (n[0].equals("reject")) { send(st, 603); return; }
        send(st, 100);
        send(st, 180);
        route = bindings.get(user);
        synchronized (this) {
            pendingSt = st;
            // Every listed number that is not marked busy or reject answers after a fixed 300 ms,
            // rather than when someone at the far end picks up.
            pending200 = timer.schedule(() -> answer(st), 300, TimeUnit.MILLISECONDS);
        }
    }

    private synchronized void answer(ServerTransaction st) {
        if (pendingSt != st) return;
        pendingSt = null;
        try {
            openEcho();
            Response r = response(st, 200);
            r.addHeader(hf.createContactHeader(af.createAddress(CONTACT)));
            r.setContent(sdp(echo.getLocalPort()), hf.createContentTypeHeader("application", "sdp"));
            dialog = st.getDialog();
            st.sendResponse(r);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean authorized(ServerTransaction st, String user, String pass) throws Exception {
        Request req = st.getRequest();
        AuthorizationHeader a = (AuthorizationHeader) req.getHeader(AuthorizationHeader.NAME);
        if (a == null) {
            WWWAuthenticateHeader w = hf.createWWWAuthenticateHeader("Digest");
            w.setRealm(REALM);
            w.setNonce(Long.toHexString(rnd.nextLong()));
            w.setAlgorithm("MD5");
            send(st, 401, w);
            return false;
        }
        String ha1 = md5(user + ":" + REALM + ":" + pass), ha2 = md5(req.getMethod() + ":" + a.getURI());
        if (md5(ha1 + ":" + a.getNonce() + ":" + ha2).equalsIgnoreCase(a.getResponse())) return true;
        send(st, 403);
        return false;
    }

    public void processResponse(ResponseEvent ev) {
        Response r = ev.getResponse();
        if (ev.getClientTransaction() == null || ev.getClientTransaction() != outCt) return;
        responses.add(r.getStatusCode());
        if (r.getStatusCode() / 100 != 2) return;
        try {
            Dialog d = ev.getDialog();
            dialog = d;
            Request ack = d.createAck(((CSeqHeader) r.getHeader(CSeqHeader.NAME)).getSeqNumber());
            ack.addHeader(routeTo(route));
            d.sendAck(ack);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void processTimeout(TimeoutEvent ev) { }
    public void processIOException(IOExceptionEvent ev) { }
    public void processTransactionTerminated(TransactionTerminatedEvent ev) { }
    public void processDialogTerminated(DialogTerminatedEvent ev) { }

    private void balance(HttpExchange x) throws IOException {
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        if (body.startsWith("key=")) body = body.substring(4);
        body = URLDecoder.decode(body, StandardCharsets.UTF_8);
        String bal = null;
        try {
            String t = new String(Base64.getMimeDecoder().decode(body), StandardCharsets.UTF_8);
            Map<String, String> f = new HashMap<>();
            Matcher m = Pattern.compile("[\"']?(\\w+)[\"']?\\s*:\\s*[\"']?([^\"',}]*)").matcher(t);
            while (m.find()) f.put(m.group(1), m.group(2).trim());
            String[] a = accts.get(f.get("pin"));
            if (ops.containsKey(f.get("code")) && a != null && a[0].equals(f.get("password"))) bal = a[1];
        } catch (IllegalArgumentException e) {
            // not Base64: refused below
        }
        byte[] out = bal == null ? new byte[0] : (Base64.getEncoder().encodeToString(bal.getBytes(StandardCharsets.UTF_8)) + "\n").getBytes(StandardCharsets.UTF_8);
        x.sendResponseHeaders(bal == null ? 403 : 200, out.length == 0 ? -1 : out.length);
        x.getResponseBody().write(out);
        x.close();
    }

    private synchronized void openEcho() throws IOException {
        closeEcho();
        DatagramSocket s = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        echo = s;
        // As the far end, this thread sends each RTP packet back to its sender and records the
        // payload past the 12-byte fixed RTP header, rather than producing audio of its own.
        Thread t = new Thread(() -> {
            byte[] buf = new byte[2048];
            try {
                while (true) {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    s.receive(p);
                    if (p.getLength() >= 12) rtp.add(Arrays.copyOfRange(buf, 12, p.getLength()));
                    s.send(p); // symmetric RTP: back to the packet's source
                }
            } catch (IOException e) {
                // socket closed
            }
        }, "switch-echo");
        t.setDaemon(true);
        t.start();
    }

    private void closeEcho() {
        DatagramSocket s = echo;
        if (s != null) s.close();
    }

    private ServerTransaction st(RequestEvent ev) throws Exception {
        ServerTransaction st = ev.getServerTransaction();
        return st != null ? st : provider.getNewServerTransaction(ev.getRequest());
    }

    private Response response(ServerTransaction st, int code) throws Exception {
        Response r = mf.createResponse(code, st.getRequest());
        ToHeader to = (ToHeader) r.getHeader(ToHeader.NAME);
        if (code > 100 && to.getTag() == null)
            to.setTag("sw" + Integer.toHexString(((CallIdHeader) r.getHeader(CallIdHeader.NAME)).getCallId().hashCode()));
        return r;
    }

    private void send(ServerTransaction st, int code, Header... hs) throws Exception {
        Response r = response(st, code);
        for (Header h : hs) r.addHeader(h);
        st.sendResponse(r);
    }

    private RouteHeader routeTo(String src) throws Exception {
        return hf.createRouteHeader(af.createAddress(af.createURI("sip:" + src + ";lr")));
    }

    // where the request really came from: Via received/rport as filled in by the stack
    private static String source(Request req) {
        ViaHeader v = (ViaHeader) req.getHeader(ViaHeader.NAME);
        String ip = v.getReceived() != null ? v.getReceived() : v.getHost();
        int port = v.getRPort() > 0 ? v.getRPort() : v.getPort();
        return ip + ":" + (port > 0 ? port : 5060);
    }

    private static String fromUser(Request req) {
        return ((SipURI) ((FromHeader) req.getHeader(FromHeader.NAME)).getAddress().getURI()).getUser();
    }

    private static String sdp(int port) {
        return "v=0\r\no=switch 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
                + "m=audio " + port + " RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\n";
    }

    private static String md5(String s) throws Exception {
        StringBuilder b = new StringBuilder();
        for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02x", x));
        return b.toString();
    }

    private static Map<String, String[]> load(String name) {
        Map<String, String[]> m = new LinkedHashMap<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(SwitchStandIn.class.getResourceAsStream(name), StandardCharsets.UTF_8))) {
            for (String l; (l = r.readLine()) != null; ) {
                l = l.replaceAll("#.*", "").trim();
                if (!l.isEmpty()) {
                    String[] t = l.split("\\s+");
                    m.put(t[0], Arrays.copyOfRange(t, 1, t.length));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return m;
    }
}
