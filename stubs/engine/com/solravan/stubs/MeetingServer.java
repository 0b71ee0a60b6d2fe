// Stand-in for the meeting server the app signs in to and calls: a small SIP registrar (digest
// auth) and call endpoint on JAIN-SIP, listening on 127.0.0.1 over UDP and TCP. Its users and server
// IDs come from a file such as stubs/meeting-users.txt. SDP is answered, but no RTP media flows.
package com.solravan.stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;
import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.header.WWWAuthenticateHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

public class MeetingServer implements SipListener {
    public static final String REALM = "meeting";
    /** How long an incoming call rings (after 100 and 180) before the 200 OK. */
    public static final long ANSWER_DELAY_MS = 200;

    private static final class Call {
        boolean outgoing, provisional, answered, cancelled, cancelPending, ended;
        String tag;
        Request invite;
        ServerTransaction st;
        ClientTransaction ct;
        Dialog dialog;
    }

    private static final class Binding {
        Address contact, aor;
        long until;
    }

    private final int port;
    private final Map<String, String> users;
    private final List<String> serverIds;
    private final Random rnd = new Random();
    private final Map<String, Binding> bindings = new HashMap<>();
    private final Set<String> nonces = new HashSet<>();
    private final Map<String, Call> calls = new HashMap<>();
    private final StringBuilder dtmf = new StringBuilder();
    private Call out;
    private int answered, acks, byes, finalStatus;
    private SipStack stack;
    private SipProvider provider;
    private AddressFactory af;
    private HeaderFactory hf;
    private MessageFactory mf;
    private Timer timer;

    /** Server on 127.0.0.1:port with the users ("user NAME PASSWORD") and IDs ("serverid ID") of usersFile. */
    public MeetingServer(int port, String usersFile) throws IOException {
        this.port = port;
        this.users = new LinkedHashMap<>();
        this.serverIds = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(usersFile), StandardCharsets.UTF_8)) {
            String[] f = line.trim().split("\\s+");
            if (f[0].isEmpty() || f[0].startsWith("#")) continue;
            if (f[0].equals("user") && f.length == 3) users.put(f[1], f[2]);
            else if (f[0].equals("serverid") && f.length == 2) serverIds.add(f[1]);
            else throw new IOException(usersFile + ": bad line: " + line);
        }
        if (serverIds.isEmpty()) throw new IOException(usersFile + ": no serverid line");
    }

    /** Server on 127.0.0.1:port with the given users (name to password) and server IDs (at least one). */
    public MeetingServer(int port, Map<String, String> users, List<String> serverIds) {
        this.port = port;
        this.users = new LinkedHashMap<>(users);
        this.serverIds = new ArrayList<>(serverIds);
    }

    public int getPort() {
        return port;
    }

    public List<String> getServerIds() {
        return Collections.unmodifiableList(serverIds);
    }

    /** Binds UDP and TCP on 127.0.0.1:port; throws if either cannot be bound. */
    public synchronized void start() throws Exception {
        SipFactory f = SipFactory.getInstance();
        f.setPathName("gov.nist");
        Properties p = new Properties();
        p.setProperty("javax.sip.STACK_NAME", "meeting-server-" + port + "-" + System.nanoTime());
        p.setProperty("gov.nist.javax.sip.TRACE_LEVEL", "OFF");
        p.setProperty("gov.nist.javax.sip.THREAD_POOL_SIZE", "1");
        stack = f.createSipStack(p);
        af = f.createAddressFactory();
        hf = f.createHeaderFactory();
        mf = f.createMessageFactory();
        try {
            ListeningPoint udp = stack.createListeningPoint("127.0.0.1", port, "udp");
            ListeningPoint tcp = stack.createListeningPoint("127.0.0.1", port, "tcp");
            provider = stack.createSipProvider(udp);
            provider.addListeningPoint(tcp);
            provider.addSipListener(this);
            stack.start();
        } catch (Exception e) {
            stack.stop();
            stack = null;
            throw e;
        }
        timer = new Timer("meeting-server-timer", true);
    }

    public void stop() {
        SipStack s;
        SipProvider p;
        synchronized (this) {
            s = stack; p = provider;
            stack = null; provider = null;
            if (timer != null) timer.cancel();
            notifyAll();
        }
        if (s == null) return;
        try {
            ListeningPoint[] lps = p.getListeningPoints();
            s.deleteSipProvider(p);
            for (ListeningPoint lp : lps) s.deleteListeningPoint(lp);
        } catch (Exception ignored) {
        }
        s.stop();
    }

    // ---------------------------------------------------------------- test API

    public synchronized boolean isRegistered(String user) {
        Binding b = bindings.get(user);
        return b != null && b.until > System.currentTimeMillis();
    }

    public boolean awaitRegistered(String user, long ms) {
        return await(() -> isRegistered(user), ms);
    }

    /** Calls the registered user's contact from the first server ID; throws if the user is not registered. */
    public void callUser(String user) throws Exception {
        ClientTransaction ct;
        synchronized (this) {
            if (!isRegistered(user)) throw new IllegalStateException(user + " is not registered");
            Binding b = bindings.get(user);
            SipURI target = (SipURI) b.contact.getURI().clone();
            String tr = target.getTransportParam() == null ? "udp" : target.getTransportParam().toLowerCase();
            String id = serverIds.get(0);
            Request r = mf.createRequest(target, Request.INVITE, provider.getNewCallId(), hf.createCSeqHeader(1L, Request.INVITE),
                    hf.createFromHeader(af.createAddress("<sip:" + id + "@127.0.0.1:" + port + ">"), token()),
                    hf.createToHeader((Address) b.aor.clone(), null), vias(tr), hf.createMaxForwardsHeader(70));
            r.addHeader(contact(id, tr));
            r.setContent(sdp(false, "sendrecv"), hf.createContentTypeHeader("application", "sdp"));
            Call c = new Call();
            c.outgoing = true;
            c.invite = r;
            c.ct = ct = provider.getNewClientTransaction(r);
            c.dialog = ct.getDialog();
            out = c;
            finalStatus = 0;
            calls.put(callId(r), c);
        }
        ct.sendRequest();
    }

    /** Cancels the server's own call if not answered yet (deferred until a provisional response arrives). */
    public synchronized boolean cancelCall() throws Exception {
        if (out == null || out.answered || finalStatus != 0 || out.cancelled) return false;
        out.cancelled = true;
        if (out.provisional) provider.getNewClientTransaction(out.ct.createCancel()).sendRequest();
        else out.cancelPending = true;
        return true;
    }

    /** Ends the server's own answered call with BYE. */
    public synchronized boolean hangUpCall() throws Exception {
        if (out == null || !out.answered || out.ended) return false;
        bye(out);
        return true;
    }

    /** The far side hangs up: BYE on every call this server answered and that is still up; returns how many. */
    public synchronized int hangUpAnsweredCalls() throws Exception {
        int n = 0;
        for (Call c : new ArrayList<>(calls.values())) {
            if (!c.outgoing && c.answered && !c.ended) {
                bye(c);
                n++;
            }
        }
        return n;
    }

    /** Final status of the server's own call (200, 487, 603, 408 for a timeout, ...), 0 if none within ms. */
    public int awaitFinalStatus(long ms) {
        await(() -> finalStatus != 0, ms);
        return finalStatusCode();
    }

    public synchronized int finalStatusCode() {
        return finalStatus;
    }

    /** Calls this server has answered with 200 OK. */
    public synchronized int answeredCalls() {
        return answered;
    }

    /** ACK requests received for its calls (2xx and re-INVITE ACKs). */
    public synchronized int acksReceived() {
        return acks;
    }

    /** BYE requests received (for any of its calls). */
    public synchronized int byesReceived() {
        return byes;
    }

    public boolean awaitByes(int n, long ms) {
        return await(() -> byes >= n, ms);
    }

    /** DTMF digits received in INFO requests, in order. */
    public synchronized String dtmfDigits() {
        return dtmf.toString();
    }

    public String awaitDtmf(int count, long ms) {
        await(() -> dtmf.length() >= count, ms);
        return dtmfDigits();
    }

    private synchronized boolean await(BooleanSupplier cond, long ms) {
        long end = System.currentTimeMillis() + ms;
        try {
            for (long left = ms; !cond.getAsBoolean() && left > 0; left = end - System.currentTimeMillis()) wait(left);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return cond.getAsBoolean();
    }

    // ---------------------------------------------------------------- SipListener

    @Override
    public synchronized void processRequest(RequestEvent ev) {
        if (provider == null) return;
        try {
            onRequest(ev);
        } catch (Exception ignored) {
        }
        notifyAll();
    }

    private void onRequest(RequestEvent ev) throws Exception {
        Request r = ev.getRequest();
        String m = r.getMethod();
        Call c = calls.get(callId(r));
        if (m.equals(Request.ACK)) {
            if (c != null) acks++;
            return;
        }
        ServerTransaction st = ev.getServerTransaction();
        if (st == null) st = provider.getNewServerTransaction(r);
        boolean inDialog = ((ToHeader) r.getHeader(ToHeader.NAME)).getTag() != null;
        if (m.equals(Request.REGISTER)) {
            register(r, st);
        } else if (m.equals(Request.INVITE) && !inDialog) {
            invite(r, st);
        } else if (m.equals(Request.CANCEL)) {
            if (c == null || c.outgoing) {
                st.sendResponse(mf.createResponse(Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST, r));
                return;
            }
            st.sendResponse(mf.createResponse(Response.OK, r));
            if (c.answered || c.cancelled) return; // too late: the CANCEL has no effect
            c.cancelled = c.ended = true;
            c.st.sendResponse(reply(c, Response.REQUEST_TERMINATED));
        } else if (c == null || !inDialog) {
            st.sendResponse(mf.createResponse(c == null && inDialog ? Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST
                    : Response.METHOD_NOT_ALLOWED, r));
        } else if (m.equals(Request.BYE)) {
            st.sendResponse(mf.createResponse(Response.OK, r));
            byes++;
            c.ended = true;
        } else if (m.equals(Request.INVITE)) {
            Response ok = mf.createResponse(Response.OK, r);
            ok.addHeader(contact(null, transportOf(r)));
            ok.setContent(answer(body(r)), hf.createContentTypeHeader("application", "sdp"));
            st.sendResponse(ok);
        } else if (m.equals(Request.INFO)) {
            String b = body(r);
            int i = b == null ? -1 : b.indexOf("Signal=");
            if (i >= 0 && i + 7 < b.length()) dtmf.append(b.charAt(i + 7));
            st.sendResponse(mf.createResponse(Response.OK, r));
        } else {
            st.sendResponse(mf.createResponse(Response.METHOD_NOT_ALLOWED, r));
        }
    }

    private void register(Request r, ServerTransaction st) throws Exception {
        AuthorizationHeader a = (AuthorizationHeader) r.getHeader(AuthorizationHeader.NAME);
        if (a == null || !nonces.contains(a.getNonce()) || !REALM.equals(a.getRealm())) {
            String nonce = token() + token();
            nonces.add(nonce);
            Response x = tagged(mf.createResponse(Response.UNAUTHORIZED, r));
            WWWAuthenticateHeader w = hf.createWWWAuthenticateHeader("Digest");
            w.setRealm(REALM);
            w.setNonce(nonce);
            w.setAlgorithm("MD5");
            w.setQop("auth");
            x.addHeader(w);
            st.sendResponse(x);
            return;
        }
        String user = a.getUsername(), pass = users.get(user);
        if (pass == null || !digestOk(a, pass, r.getMethod())) {
            st.sendResponse(tagged(mf.createResponse(Response.FORBIDDEN, r)));
            return;
        }
        Response ok = tagged(mf.createResponse(Response.OK, r));
        ContactHeader ch = (ContactHeader) r.getHeader(ContactHeader.NAME);
        if (ch != null) {
            int exp = ch.getExpires() >= 0 ? ch.getExpires() : r.getExpires() != null ? r.getExpires().getExpires() : 3600;
            if (exp == 0 || ch.isWildCard()) {
                bindings.remove(user);
            } else {
                Binding b = new Binding();
                b.contact = (Address) ch.getAddress().clone();
                b.aor = (Address) ((ToHeader) r.getHeader(ToHeader.NAME)).getAddress().clone();
                b.until = System.currentTimeMillis() + exp * 1000L;
                bindings.put(user, b);
            }
            ok.addHeader((ContactHeader) ch.clone());
            ok.addHeader(hf.createExpiresHeader(exp));
        }
        st.sendResponse(ok);
    }

    private boolean digestOk(AuthorizationHeader a, String pass, String method) throws Exception {
        String uri = unquote(a.getParameter("uri")), nc = unquote(a.getParameter("nc")), qop = a.getQop();
        if (uri == null && a.getURI() != null) uri = a.getURI().toString();
        if (nc == null) nc = String.format("%08x", a.getNonceCount());
        String ha1 = md5(a.getUsername() + ":" + REALM + ":" + pass), ha2 = md5(method + ":" + uri);
        String want = qop == null ? md5(ha1 + ":" + a.getNonce() + ":" + ha2)
                : md5(ha1 + ":" + a.getNonce() + ":" + nc + ":" + a.getCNonce() + ":" + qop + ":" + ha2);
        return want.equalsIgnoreCase(a.getResponse());
    }

    private void invite(Request r, final ServerTransaction st) throws Exception {
        String user = r.getRequestURI() instanceof SipURI ? ((SipURI) r.getRequestURI()).getUser() : "";
        if (user != null && !serverIds.contains(user)) {
            st.sendResponse(tagged(mf.createResponse(Response.NOT_FOUND, r)));
            return;
        }
        final Call c = new Call();
        c.invite = r;
        c.st = st;
        c.dialog = st.getDialog();
        c.tag = token();
        calls.put(callId(r), c);
        st.sendResponse(mf.createResponse(Response.TRYING, r));
        st.sendResponse(reply(c, Response.RINGING));
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (MeetingServer.this) {
                    if (c.cancelled || provider == null) return;
                    try {
                        Response ok = reply(c, Response.OK);
                        ok.setContent(answer(body(c.invite)), hf.createContentTypeHeader("application", "sdp"));
                        st.sendResponse(ok);
                        c.answered = true;
                        answered++;
                    } catch (Exception ignored) {
                    }
                    MeetingServer.this.notifyAll();
                }
            }
        }, ANSWER_DELAY_MS);
    }

    @Override
    public synchronized void processResponse(ResponseEvent ev) {
        Response x = ev.getResponse();
        CSeqHeader cs = (CSeqHeader) x.getHeader(CSeqHeader.NAME);
        Call c = calls.get(callId(x));
        if (provider == null || c == null || c != out || !cs.getMethod().equals(Request.INVITE)) return;
        int sc = x.getStatusCode();
        try {
            if (sc < 200) {
                c.provisional = true;
                if (c.cancelPending) {
                    c.cancelPending = false;
                    provider.getNewClientTransaction(c.ct.createCancel()).sendRequest();
                }
            } else if (ev.getClientTransaction() == c.ct && finalStatus == 0) {
                finalStatus = sc;
                if (sc < 300) {
                    c.dialog = ev.getDialog();
                    c.dialog.sendAck(c.dialog.createAck(cs.getSeqNumber()));
                    c.answered = true;
                    if (c.cancelled) bye(c); // answered despite the CANCEL
                } else {
                    c.ended = true;
                }
            }
        } catch (Exception ignored) {
        }
        notifyAll();
    }

    @Override
    public synchronized void processTimeout(TimeoutEvent ev) {
        if (ev.isServerTransaction() || out == null || ev.getClientTransaction() != out.ct) return;
        if (finalStatus == 0) finalStatus = Response.REQUEST_TIMEOUT;
        out.ended = true;
        notifyAll();
    }

    @Override
    public void processIOException(IOExceptionEvent ev) { }

    @Override
    public void processTransactionTerminated(TransactionTerminatedEvent ev) { }

    @Override
    public void processDialogTerminated(DialogTerminatedEvent ev) { }

    // ---------------------------------------------------------------- helpers

    private void bye(Call c) throws Exception {
        c.ended = true;
        c.dialog.sendRequest(provider.getNewClientTransaction(c.dialog.createRequest(Request.BYE)));
    }

    private Response reply(Call c, int code) throws Exception {
        Response x = mf.createResponse(code, c.invite);
        ((ToHeader) x.getHeader(ToHeader.NAME)).setTag(c.tag);
        x.addHeader(contact(null, transportOf(c.invite)));
        return x;
    }

    private Response tagged(Response x) throws Exception {
        ToHeader to = (ToHeader) x.getHeader(ToHeader.NAME);
        if (to.getTag() == null) to.setTag(token());
        return x;
    }

    private static String transportOf(Request r) {
        return ((ViaHeader) r.getHeader(ViaHeader.NAME)).getTransport().toLowerCase();
    }

    private List<ViaHeader> vias(String tr) throws Exception {
        List<ViaHeader> l = new ArrayList<>();
        l.add(hf.createViaHeader("127.0.0.1", port, tr.toUpperCase(), "z9hG4bK" + token()));
        return l;
    }

    private ContactHeader contact(String user, String tr) throws Exception {
        SipURI u = af.createSipURI(user, "127.0.0.1");
        u.setPort(port);
        u.setTransportParam(tr);
        return hf.createContactHeader(af.createAddress(u));
    }

    private static String callId(javax.sip.message.Message m) {
        return ((CallIdHeader) m.getHeader(CallIdHeader.NAME)).getCallId();
    }

    private static String body(javax.sip.message.Message m) {
        byte[] b = m.getRawContent();
        return b == null || b.length == 0 ? null : new String(b, StandardCharsets.UTF_8);
    }

    private static String unquote(String s) {
        return s == null ? null : s.replaceAll("^\"|\"$", "");
    }

    private static String sdp(boolean video, String dir) {
        String s = "v=0\r\no=meeting 1 1 IN IP4 127.0.0.1\r\ns=meeting\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
                + "m=audio 20000 RTP/AVP 0 101\r\na=rtpmap:0 PCMU/8000\r\na=rtpmap:101 telephone-event/8000\r\na=" + dir + "\r\n";
        return video ? s + "m=video 20002 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\na=" + dir + "\r\n" : s;
    }

    private static String answer(String offer) {
        if (offer == null) return sdp(false, "sendrecv");
        String dir = offer.contains("a=sendonly") ? "recvonly" : offer.contains("a=recvonly") ? "sendonly"
                : offer.contains("a=inactive") ? "inactive" : "sendrecv";
        return sdp(offer.contains("m=video"), dir);
    }

    private static String md5(String s) throws Exception {
        StringBuilder b = new StringBuilder();
        for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
            b.append(String.format("%02x", x & 0xff));
        return b.toString();
    }

    private String token() {
        return Long.toHexString(rnd.nextLong() & Long.MAX_VALUE);
    }

    /** Usage: MeetingServer PORT USERS_FILE — listens on 127.0.0.1:PORT (UDP and TCP) until killed. */
    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: MeetingServer <port> <users-file>");
            System.exit(2);
        }
        final MeetingServer s = new MeetingServer(Integer.parseInt(args[0]), args[1]);
        s.start();
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("MeetingServer listening on sip:127.0.0.1:" + s.port + " (UDP and TCP), server IDs "
                + s.serverIds + ", users " + s.users.keySet());
        Thread.currentThread().join();
    }
}
