// Stand-in for the native calling engine behind com.beldanix.amsip.AmsipTask (the amsip/eXosip
// library loaded with System.loadLibrary): a Robolectric shadow whose SIP signalling is real, done
// with JAIN-SIP on 127.0.0.1. SDP is offered and answered, but no RTP media flows.
package com.solravan.stubs;

import com.beldanix.amsip.AmsipTask;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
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
import javax.sip.address.URI;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.Header;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ProxyAuthenticateHeader;
import javax.sip.header.ProxyAuthorizationHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.header.WWWAuthenticateHeader;
import javax.sip.message.Message;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(AmsipTask.class)
public class ShadowAmsipTask implements SipListener {

    private static final class Call {
        int cid, did, tid;
        boolean incoming, video, offerVideo, provisional, finalSent, answered, confirmed, ended, released;
        boolean cancelPending, authTried, muted, held, infoBusy;
        String callId, tag, user;
        Request invite;
        ClientTransaction ct;
        ServerTransaction st;
        Dialog dialog;
        final ArrayDeque<Character> dtmf = new ArrayDeque<>();
        int dtmfMs;
    }

    private static final class Reg {
        int rid, expire;
        long cseq;
        boolean authTried, stopping;
        String callId, tag, user;
        URI uri;
        Address aor;
        TimerTask refresh;
    }

    private static final class Ev {
        int type, cid, did, tid, rid, status;
        String reason;
        Request req;
        Response resp;
    }

    private static final Object L = new Object();
    private static final Random RND = new Random();
    private static final LinkedBlockingQueue<Long> queue = new LinkedBlockingQueue<>();
    private static final Map<Long, Ev> events = new ConcurrentHashMap<>();
    private static final Map<Integer, Call> calls = new HashMap<>();
    private static final Map<String, Call> callsById = new HashMap<>();
    private static final Map<Integer, Reg> regs = new HashMap<>();
    private static final Map<String, Reg> regsById = new HashMap<>();
    private static SipStack stack;
    private static SipProvider provider;
    private static AddressFactory af;
    private static HeaderFactory hf;
    private static MessageFactory mf;
    private static Timer timer;
    private static String transport = "udp", password, authUser;
    private static int port, cidSeq, didSeq, tidSeq, ridSeq;
    private static long evSeq, sdpVersion;

    // ---------------------------------------------------------------- lifecycle

    @Implementation
    protected int aminit(int mode) {
        synchronized (L) {
            if (stack != null) return 0;
            try {
                newStack();
                timer = new Timer("amsip-engine-timer", true);
                return 0;
            } catch (Exception e) {
                stack = null;
                return -1;
            }
        }
    }

    private static void newStack() throws Exception {
        SipFactory f = SipFactory.getInstance();
        f.setPathName("gov.nist");
        Properties p = new Properties();
        p.setProperty("javax.sip.STACK_NAME", "amsip-engine-" + System.nanoTime());
        p.setProperty("gov.nist.javax.sip.TRACE_LEVEL", "OFF");
        p.setProperty("gov.nist.javax.sip.THREAD_POOL_SIZE", "1"); // keeps responses in wire order
        stack = f.createSipStack(p);
        af = f.createAddressFactory();
        hf = f.createHeaderFactory();
        mf = f.createMessageFactory();
    }

    @Implementation
    protected int amquit() {
        quit();
        return 0;
    }

    @Resetter
    public static void reset() {
        quit();
        synchronized (L) {
            password = authUser = null;
            cidSeq = didSeq = tidSeq = ridSeq = 0;
            evSeq = sdpVersion = 0;
        }
    }

    private static void quit() {
        SipStack s;
        SipProvider p;
        Timer t;
        synchronized (L) {
            s = stack; p = provider; t = timer;
            stack = null; provider = null; timer = null;
            calls.clear(); callsById.clear(); regs.clear(); regsById.clear();
            queue.clear(); events.clear();
        }
        if (t != null) t.cancel();
        if (s == null) return;
        try {
            if (p != null) {
                ListeningPoint[] lps = p.getListeningPoints();
                s.deleteSipProvider(p);
                for (ListeningPoint lp : lps) s.deleteListeningPoint(lp);
            }
        } catch (Exception ignored) {
        }
        s.stop();
    }

    @Implementation
    protected int amnetworkstart(String tr, int localPort) {
        String t = tr == null ? "" : tr.trim().toLowerCase(Locale.ROOT);
        if (!t.equals("udp") && !t.equals("tcp")) return -1;
        synchronized (L) {
            if (stack == null || provider != null || !portFree(t, localPort)) return -1;
            try {
                ListeningPoint lp = stack.createListeningPoint("127.0.0.1", localPort, t);
                provider = stack.createSipProvider(lp);
                provider.addSipListener(this);
                stack.start();
                transport = t;
                port = lp.getPort();
                return 0;
            } catch (Exception e) {
                // a failed bind can leave a half-made listening point inside the stack: start afresh
                provider = null;
                try {
                    stack.stop();
                } catch (RuntimeException ignored) {
                }
                try {
                    newStack();
                } catch (Exception x) {
                    stack = null;
                }
                return -1;
            }
        }
    }

    private static boolean portFree(String t, int p) {
        try {
            if (t.equals("udp")) {
                new DatagramSocket(new InetSocketAddress("127.0.0.1", p)).close();
            } else {
                ServerSocket s = new ServerSocket();
                s.bind(new InetSocketAddress("127.0.0.1", p));
                s.close();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Implementation
    protected int amoptionsetpassword(String pass, String login, String userid) {
        synchronized (L) {
            password = pass;
            authUser = login != null && !login.isEmpty() ? login : userid;
        }
        return 0;
    }

    // ---------------------------------------------------------------- registration

    @Implementation
    protected int amregisterstart(String to, String from, String userid, int expire) {
        synchronized (L) {
            if (provider == null) return -1;
            Reg g = new Reg();
            try {
                g.uri = hop(parse(to).getURI());
                g.aor = parse(from);
            } catch (Exception e) {
                return -2;
            }
            g.rid = ++ridSeq;
            g.user = userid;
            g.expire = expire;
            g.callId = provider.getNewCallId().getCallId();
            g.tag = token();
            regs.put(g.rid, g);
            regsById.put(g.callId, g);
            register(g, expire);
            return g.rid;
        }
    }

    @Implementation
    protected int amregisterrefresh(int rid, int expire) {
        synchronized (L) {
            Reg g = regs.get(rid);
            if (g == null) return -6;
            if (expire > 0) g.expire = expire;
            register(g, g.expire);
            return 0;
        }
    }

    @Implementation
    protected int amregisterstop(int rid) {
        synchronized (L) {
            Reg g = regs.remove(rid);
            if (g == null) return -6;
            g.stopping = true;
            register(g, 0);
            return 0;
        }
    }

    private static void register(Reg g, int expire) {
        if (g.refresh != null) g.refresh.cancel();
        g.refresh = null;
        g.authTried = false;
        try {
            Request r = mf.createRequest((URI) g.uri.clone(), Request.REGISTER, hf.createCallIdHeader(g.callId),
                    hf.createCSeqHeader(++g.cseq, Request.REGISTER), hf.createFromHeader((Address) g.aor.clone(), g.tag),
                    hf.createToHeader((Address) g.aor.clone(), null), vias(), hf.createMaxForwardsHeader(70));
            r.addHeader(contact(g.user));
            r.addHeader(hf.createExpiresHeader(expire));
            provider.getNewClientTransaction(r).sendRequest();
        } catch (Exception e) {
            regFailed(g, null);
        }
    }

    private static void regResponse(final Reg g, ClientTransaction ct, Response resp) throws Exception {
        int sc = resp.getStatusCode();
        if (sc < 200 || ct == null) return;
        if ((sc == 401 || sc == 407) && !g.authTried) {
            Request r = authorized(ct.getRequest(), resp);
            if (r != null) {
                g.authTried = true;
                g.cseq = ((CSeqHeader) r.getHeader(CSeqHeader.NAME)).getSeqNumber();
                provider.getNewClientTransaction(r).sendRequest();
                return;
            }
        }
        if (g.stopping) {
            regsById.remove(g.callId);
            return;
        }
        if (regs.get(g.rid) != g) return;
        Ev e = new Ev();
        e.type = sc < 300 ? AmsipTask.EXOSIP_REGISTRATION_SUCCESS : AmsipTask.EXOSIP_REGISTRATION_FAILURE;
        e.rid = g.rid;
        e.req = ct.getRequest();
        e.resp = resp;
        put(e);
        if (sc >= 300) return;
        int granted = ((ExpiresHeader) ct.getRequest().getHeader(ExpiresHeader.NAME)).getExpires();
        if (resp.getExpires() != null) granted = resp.getExpires().getExpires();
        ContactHeader ch = (ContactHeader) resp.getHeader(ContactHeader.NAME);
        if (ch != null && ch.getExpires() >= 0) granted = ch.getExpires();
        if (granted <= 0) return;
        g.refresh = new TimerTask() {
            @Override
            public void run() {
                synchronized (L) {
                    if (regs.get(g.rid) == g && g.refresh == this) register(g, g.expire);
                }
            }
        };
        timer.schedule(g.refresh, Math.max(1000L, granted * 750L));
    }

    private static void regFailed(Reg g, Request req) {
        if (g.stopping) {
            regsById.remove(g.callId);
        } else if (regs.get(g.rid) == g) {
            Ev e = new Ev();
            e.type = AmsipTask.EXOSIP_REGISTRATION_FAILURE;
            e.rid = g.rid;
            e.status = 408;
            e.reason = "Request Timeout";
            e.req = req;
            put(e);
        }
    }

    // ---------------------------------------------------------------- calls

    @Implementation
    protected int amsessionstart(String to, String from, String subject, String route) { return startCall(to, from, subject, route, false); }

    @Implementation
    protected int amsessionstartwithvideo(String to, String from, String subject, String route) { return startCall(to, from, subject, route, true); }

    private static int startCall(String to, String from, String subject, String route, boolean video) {
        synchronized (L) {
            if (provider == null) return -1;
            Call c = new Call();
            try {
                Address toA = parse(to), fromA = parse(from);
                if (fromA.getURI() instanceof SipURI) {
                    SipURI u = (SipURI) fromA.getURI();
                    if (u.getUser() == null) { // "sip:guest": the text is the user, the host is ours
                        u.setUser(u.getHost());
                        u.setHost("127.0.0.1");
                        u.setPort(port);
                    }
                    c.user = u.getUser();
                }
                URI ruri = (URI) toA.getURI().clone();
                c.callId = provider.getNewCallId().getCallId();
                c.video = video;
                Request r = mf.createRequest(route == null || route.trim().isEmpty() ? hop(ruri) : ruri, Request.INVITE,
                        hf.createCallIdHeader(c.callId), hf.createCSeqHeader(1L, Request.INVITE),
                        hf.createFromHeader(fromA, token()), hf.createToHeader(toA, null), vias(), hf.createMaxForwardsHeader(70));
                if (route != null && !route.trim().isEmpty()) {
                    Address ra = parse(route);
                    if (ra.getURI() instanceof SipURI) ((SipURI) ra.getURI()).setLrParam();
                    hop(ra.getURI());
                    r.addHeader(hf.createRouteHeader(ra));
                }
                if (subject != null && !subject.isEmpty()) r.addHeader(hf.createSubjectHeader(subject));
                r.addHeader(contact(c.user));
                r.setContent(sdp(video, "sendrecv"), sdpType());
                c.invite = r;
            } catch (Exception e) {
                return -2;
            }
            c.cid = ++cidSeq;
            calls.put(c.cid, c);
            callsById.put(c.callId, c);
            try {
                sendInvite(c, c.invite);
            } catch (Exception e) {
                post(AmsipTask.EXOSIP_CALL_NOANSWER, c, c.invite, null);
                release(c);
            }
            return c.cid;
        }
    }

    private static void sendInvite(Call c, Request r) throws Exception {
        c.invite = r;
        c.ct = provider.getNewClientTransaction(r);
        c.dialog = c.ct.getDialog();
        c.ct.sendRequest();
    }

    @Implementation
    protected int amsessionstop(int cid, int localHold, int localTransfer) {
        synchronized (L) {
            Call c = calls.get(cid);
            if (c == null || c.ended) return -6;
            c.ended = true;
            try {
                if (c.answered) {
                    bye(c);
                } else if (c.incoming) {
                    c.finalSent = true;
                    c.st.sendResponse(reply(c, Response.DECLINE));
                    release(c);
                } else if (c.provisional) {
                    provider.getNewClientTransaction(c.ct.createCancel()).sendRequest();
                } else {
                    c.cancelPending = true;
                }
            } catch (Exception e) {
                release(c);
            }
            return 0;
        }
    }

    @Implementation
    protected int amsessionanswer(int tid, int did, int code, int videoDirection) {
        synchronized (L) {
            Call c = null;
            for (Call x : calls.values()) if (x.incoming && x.tid == tid) c = x;
            if (c == null || c.finalSent || c.ended) return -6;
            try {
                Response x = reply(c, code);
                if (code >= 200 && code < 300) {
                    c.video = videoDirection != 0 && c.offerVideo;
                    x.setContent(answer(body(c.invite), c.video), sdpType());
                }
                c.st.sendResponse(x);
                if (code >= 200) c.finalSent = true;
                if (code >= 300) {
                    c.ended = true;
                    release(c);
                } else if (code >= 200) {
                    c.answered = true;
                }
                return 0;
            } catch (Exception e) {
                return -1;
            }
        }
    }

    @Implementation
    protected int amsessionaddvideo(int did) {
        synchronized (L) {
            Call c = null;
            for (Call x : calls.values()) if (x.did == did && !x.ended) c = x;
            if (c == null) return -6;
            if (!c.confirmed) return -3;
            c.video = true;
            return reinvite(c);
        }
    }

    @Implementation
    protected int amsessionhold(int cid, String holdMusicFile) { return hold(cid, true); }

    @Implementation
    protected int amsessionoffhold(int cid) { return hold(cid, false); }

    private static int hold(int cid, boolean on) {
        synchronized (L) {
            Call c = calls.get(cid);
            if (c == null || c.ended) return -6;
            if (!c.confirmed) return -3;
            c.held = on;
            return reinvite(c);
        }
    }

    private static int reinvite(Call c) {
        try {
            Request r = c.dialog.createRequest(Request.INVITE);
            r.addHeader(contact(c.user));
            r.setContent(sdp(c.video, c.held ? "sendonly" : "sendrecv"), sdpType());
            c.dialog.sendRequest(provider.getNewClientTransaction(r));
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    @Implementation
    protected int amsessionmute(int cid) { return mute(cid, true); }

    @Implementation
    protected int amsessionunmute(int cid) { return mute(cid, false); }

    /**
     * Muting only sets a flag that nothing else in the stub reads. No message is sent and no audio
     * is silenced, since none flows here; in the native engine, muting acts on the call's outgoing
     * audio.
     */
    private static int mute(int cid, boolean on) {
        synchronized (L) {
            Call c = calls.get(cid);
            if (c == null || c.ended) return -6;
            c.muted = on;
            return 0;
        }
    }

    @Implementation
    protected int amsessionsenddtmfwithduration(int cid, String dtmfs, int duration) {
        synchronized (L) {
            Call c = calls.get(cid);
            if (c == null || c.ended) return -6;
            if (!c.confirmed) return -3;
            for (char d : (dtmfs == null ? "" : dtmfs).toCharArray()) c.dtmf.add(d);
            c.dtmfMs = duration;
            if (!c.infoBusy) nextInfo(c);
            return 0;
        }
    }

    /** One INFO at a time per dialog, so the digits arrive in order. */
    private static void nextInfo(Call c) {
        Character d = c.ended ? null : c.dtmf.poll();
        c.infoBusy = d != null;
        if (d == null) return;
        try {
            Request r = c.dialog.createRequest(Request.INFO);
            r.setContent("Signal=" + d + "\r\nDuration=" + c.dtmfMs + "\r\n", hf.createContentTypeHeader("application", "dtmf-relay"));
            c.dialog.sendRequest(provider.getNewClientTransaction(r));
        } catch (Exception e) {
            c.dtmf.clear();
            c.infoBusy = false;
        }
    }

    @Implementation
    protected int amconnectdetect() {
        synchronized (L) {
            for (Call c : calls.values()) if (c.confirmed && !c.ended) return 0;
            return -1;
        }
    }

    /**
     * The stub ignores did and always returns 0, because no RTP flows here; the native engine
     * reports figures measured on the call's audio stream. The two methods below behave the same
     * way.
     */
    @Implementation
    protected float amsessiongetaudiouploadbandwidth(int did) { return 0f; }

    @Implementation
    protected float amsessiongetaudiodownloadbandwidth(int did) { return 0f; }

    @Implementation
    protected float amsessiongetaudiopacketloss(int did) { return 0f; }

    /**
     * The display object is ignored and 0 is returned. No video is ever decoded or drawn here,
     * even on a call whose SDP includes video.
     */
    @Implementation
    protected int setvideodisplay(Object display) { return 0; }

    @Implementation
    protected void setsourcesizeconverter(int mode) { }

    /**
     * The frame rate is ignored and 0 is returned, because the stub has no video encoder for it to
     * set.
     */
    @Implementation
    protected int setencfps(float fps) { return 0; }

    private static void bye(Call c) throws Exception {
        Request r = c.dialog.createRequest(Request.BYE);
        c.dialog.sendRequest(provider.getNewClientTransaction(r));
    }

    private static void release(Call c) {
        if (c.released) return;
        c.released = true;
        c.dtmf.clear();
        calls.remove(c.cid);
        callsById.remove(c.callId);
        post(AmsipTask.EXOSIP_CALL_RELEASED, c, null, null);
    }

    // ---------------------------------------------------------------- SipListener

    @Override
    public void processRequest(RequestEvent ev) {
        synchronized (L) {
            if (provider == null || ev.getSource() != provider) return;
            try {
                onRequest(ev);
            } catch (Exception ignored) {
            }
        }
    }

    private static void onRequest(RequestEvent ev) throws Exception {
        Request r = ev.getRequest();
        String m = r.getMethod(), id = callId(r);
        Call c = callsById.get(id);
        boolean inDialog = ((ToHeader) r.getHeader(ToHeader.NAME)).getTag() != null;
        if (m.equals(Request.ACK)) {
            if (c != null && c.incoming && c.answered && !c.confirmed) {
                c.confirmed = true;
                if (!c.ended) post(AmsipTask.EXOSIP_CALL_ACK, c, r, null);
            }
            return;
        }
        ServerTransaction st = ev.getServerTransaction();
        if (st == null) st = provider.getNewServerTransaction(r);
        if (m.equals(Request.CANCEL)) {
            if (c == null || !c.incoming) {
                st.sendResponse(mf.createResponse(Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST, r));
                return;
            }
            st.sendResponse(mf.createResponse(Response.OK, r));
            if (!c.finalSent) {
                c.finalSent = true;
                Response x = reply(c, Response.REQUEST_TERMINATED);
                c.st.sendResponse(x);
                if (!c.ended) {
                    c.ended = true;
                    post(AmsipTask.EXOSIP_CALL_CANCELLED, c, c.invite, x);
                }
                release(c);
            }
            return;
        }
        if (!inDialog) {
            if (m.equals(Request.INVITE) && c == null) incoming(r, st, id);
            else if (m.equals(Request.INVITE)) st.sendResponse(mf.createResponse(Response.LOOP_DETECTED, r));
            else if (m.equals(Request.OPTIONS) || m.equals(Request.MESSAGE)) st.sendResponse(tagged(Response.OK, r));
            else st.sendResponse(tagged(Response.NOT_IMPLEMENTED, r));
            return;
        }
        if (c == null) {
            st.sendResponse(mf.createResponse(Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST, r));
            return;
        }
        st.sendResponse(okWithSdp(c, r));
        if (m.equals(Request.BYE)) {
            if (!c.ended) {
                c.ended = true;
                post(AmsipTask.EXOSIP_CALL_CLOSED, c, r, null);
            }
            release(c);
        }
    }

    private static Response okWithSdp(Call c, Request r) throws Exception {
        Response ok = mf.createResponse(Response.OK, r);
        String offer = body(r);
        if (r.getMethod().equals(Request.INVITE) || (offer != null && r.getMethod().equals(Request.UPDATE))) {
            ok.addHeader(contact(c.user));
            ok.setContent(offer != null ? answer(offer, true) : sdp(c.video, c.held ? "sendonly" : "sendrecv"), sdpType());
        }
        return ok;
    }

    private static void incoming(Request r, ServerTransaction st, String id) {
        Call c = new Call();
        c.incoming = true;
        c.cid = ++cidSeq;
        c.tid = ++tidSeq;
        c.did = ++didSeq;
        c.st = st;
        c.dialog = st.getDialog();
        c.invite = r;
        c.callId = id;
        c.tag = token();
        c.user = r.getRequestURI() instanceof SipURI ? ((SipURI) r.getRequestURI()).getUser() : null;
        String offer = body(r);
        c.offerVideo = offer != null && offer.contains("m=video");
        calls.put(c.cid, c);
        callsById.put(id, c);
        post(AmsipTask.EXOSIP_CALL_INVITE, c, r, null);
    }

    @Override
    public void processResponse(ResponseEvent ev) {
        synchronized (L) {
            if (provider == null || ev.getSource() != provider) return;
            try {
                onResponse(ev);
            } catch (Exception ignored) {
            }
        }
    }

    private static void onResponse(ResponseEvent ev) throws Exception {
        Response resp = ev.getResponse();
        CSeqHeader cs = (CSeqHeader) resp.getHeader(CSeqHeader.NAME);
        String m = cs.getMethod(), id = callId(resp);
        int sc = resp.getStatusCode();
        ClientTransaction ct = ev.getClientTransaction();
        if (m.equals(Request.REGISTER)) {
            Reg g = regsById.get(id);
            if (g != null) regResponse(g, ct, resp);
            return;
        }
        Call c = callsById.get(id);
        if (c == null || ct == null) return;
        if (m.equals(Request.INVITE) && ct == c.ct && !c.incoming) {
            inviteResponse(c, ev, resp);
        } else if (m.equals(Request.INVITE) && sc / 100 == 2 && ev.getDialog() != null) { // our re-INVITE
            ev.getDialog().sendAck(ev.getDialog().createAck(cs.getSeqNumber()));
        } else if (m.equals(Request.BYE) && sc >= 200 && c.ended) {
            release(c);
        } else if (m.equals(Request.INFO) && sc >= 200) {
            nextInfo(c);
        }
    }

    private static void inviteResponse(Call c, ResponseEvent ev, Response resp) throws Exception {
        int sc = resp.getStatusCode();
        if (c.answered) return;
        if (((ToHeader) resp.getHeader(ToHeader.NAME)).getTag() != null && c.did == 0) c.did = ++didSeq;
        if (ev.getDialog() != null) c.dialog = ev.getDialog();
        if (sc < 200) {
            c.provisional = true;
            if (c.cancelPending) {
                c.cancelPending = false;
                provider.getNewClientTransaction(c.ct.createCancel()).sendRequest();
            } else if (!c.ended) {
                post(sc == 100 ? AmsipTask.EXOSIP_CALL_PROCEEDING : AmsipTask.EXOSIP_CALL_RINGING, c, c.invite, resp);
            }
            return;
        }
        if (sc < 300) {
            c.answered = c.confirmed = true;
            c.dialog.sendAck(c.dialog.createAck(((CSeqHeader) resp.getHeader(CSeqHeader.NAME)).getSeqNumber()));
            if (!c.ended) {
                post(AmsipTask.EXOSIP_CALL_ANSWERED, c, c.invite, resp);
                return;
            }
            try {
                bye(c); // ended by the app before the answer: hang up at once
            } catch (Exception e) {
                release(c);
            }
            return;
        }
        if ((sc == 401 || sc == 407) && !c.authTried && !c.ended) {
            Request r = authorized(c.invite, resp);
            if (r != null) {
                c.authTried = true;
                c.provisional = false;
                sendInvite(c, r);
                return;
            }
        }
        if (!c.ended) {
            int type = sc < 400 ? AmsipTask.EXOSIP_CALL_REDIRECTED : sc < 500 ? AmsipTask.EXOSIP_CALL_REQUESTFAILURE
                    : sc < 600 ? AmsipTask.EXOSIP_CALL_SERVERFAILURE : AmsipTask.EXOSIP_CALL_GLOBALFAILURE;
            c.ended = true;
            post(type, c, c.invite, resp);
        }
        release(c);
    }

    @Override
    public void processTimeout(TimeoutEvent ev) {
        synchronized (L) {
            if (provider == null || ev.getSource() != provider || ev.isServerTransaction()) return;
            ClientTransaction t = ev.getClientTransaction();
            Request r = t.getRequest();
            String m = r.getMethod(), id = callId(r);
            if (m.equals(Request.REGISTER)) {
                Reg g = regsById.get(id);
                if (g != null) regFailed(g, r);
                return;
            }
            Call c = callsById.get(id);
            if (c == null) return;
            if (m.equals(Request.INVITE) && t == c.ct && !c.answered) {
                if (!c.ended) {
                    c.ended = true;
                    post(AmsipTask.EXOSIP_CALL_NOANSWER, c, c.invite, null);
                }
                release(c);
            } else if (m.equals(Request.BYE) && c.ended) {
                release(c);
            } else if (m.equals(Request.INFO)) {
                nextInfo(c);
            }
        }
    }

    @Override
    public void processIOException(IOExceptionEvent ev) { }

    @Override
    public void processTransactionTerminated(TransactionTerminatedEvent ev) { }

    @Override
    public void processDialogTerminated(DialogTerminatedEvent ev) { }

    // ---------------------------------------------------------------- events

    @Implementation
    protected long ameventwait(int sel, int timeoutMs) {
        try {
            Long h = queue.poll(Math.max(0, timeoutMs), TimeUnit.MILLISECONDS);
            return h == null ? 0 : h;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return 0;
        }
    }

    @Implementation
    protected long ameventget() {
        Long h = queue.poll();
        return h == null ? 0 : h;
    }

    @Implementation
    protected int ameventgettype(long evt) { Ev e = events.get(evt); return e == null ? 0 : e.type; }

    @Implementation
    protected int ameventgetcid(long evt) { Ev e = events.get(evt); return e == null ? 0 : e.cid; }

    @Implementation
    protected int ameventgetdid(long evt) { Ev e = events.get(evt); return e == null ? 0 : e.did; }

    @Implementation
    protected int ameventgettid(long evt) { Ev e = events.get(evt); return e == null ? 0 : e.tid; }

    @Implementation
    protected int ameventgetrid(long evt) { Ev e = events.get(evt); return e == null ? 0 : e.rid; }

    @Implementation
    protected int ameventgetstatuscode(long evt) { Ev e = events.get(evt); return e == null ? 0 : e.resp != null ? e.resp.getStatusCode() : e.status; }

    @Implementation
    protected String ameventgetreason(long evt) { Ev e = events.get(evt); return e == null ? null : e.resp != null ? e.resp.getReasonPhrase() : e.reason; }

    @Implementation
    protected String ameventgetmethod(long evt) { Ev e = events.get(evt); return e == null || e.req == null ? null : e.req.getMethod(); }

    @Implementation
    protected String ameventgetrequestheader(long evt, String hname, int position) { Ev e = events.get(evt); return e == null ? null : header(e.req, hname, position); }

    @Implementation
    protected String ameventgetresponseheader(long evt, String hname, int position) { Ev e = events.get(evt); return e == null ? null : header(e.resp, hname, position); }

    @Implementation
    protected void ameventrelease(long evt) { events.remove(evt); }

    private static void post(int type, Call c, Request req, Response resp) {
        Ev e = new Ev();
        e.type = type;
        e.cid = c.cid;
        e.did = c.did;
        e.tid = c.tid;
        e.req = req;
        e.resp = resp;
        put(e);
    }

    private static void put(Ev e) {
        long h = ++evSeq;
        events.put(h, e);
        queue.add(h);
    }

    private static String header(Message m, String name, int pos) {
        if (m == null || name == null || pos < 0) return null;
        ListIterator<?> it = m.getHeaders(name);
        for (int i = 0; it != null && it.hasNext(); i++) {
            Header h = (Header) it.next();
            if (i == pos) {
                String s = h.toString();
                return s.substring(s.indexOf(':') + 1).trim();
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- URIs

    @Implementation
    protected String amurigetusername(String uri) {
        URI u = uriOf(uri);
        return u instanceof SipURI ? ((SipURI) u).getUser() : null;
    }

    @Implementation
    protected String amurigetdisplayname(String uri) {
        try {
            return parse(uri).getDisplayName();
        } catch (Exception e) {
            return null;
        }
    }

    @Implementation
    protected String amurigetdomain(String uri) {
        URI u = uriOf(uri);
        return u instanceof SipURI ? ((SipURI) u).getHost() : null;
    }

    private static URI uriOf(String s) {
        try {
            return parse(s).getURI();
        } catch (Exception e) {
            return null;
        }
    }

    /** Parses "sip:u@h", "&lt;sip:u@h&gt;" or "\"Name\" &lt;sip:u@h&gt;;tag=x" (header parameters dropped). */
    private static Address parse(String s) throws Exception {
        AddressFactory f = af != null ? af : SipFactory.getInstance().createAddressFactory();
        String t = s.trim();
        int gt = t.lastIndexOf('>');
        return f.createAddress(gt >= 0 ? t.substring(0, gt + 1) : t);
    }

    // ---------------------------------------------------------------- message helpers

    /** With only a TCP listening point the next hop must say so, or JAIN-SIP would pick UDP. */
    private static URI hop(URI u) throws Exception {
        if (u instanceof SipURI && ((SipURI) u).getTransportParam() == null && !transport.equals("udp"))
            ((SipURI) u).setTransportParam(transport);
        return u;
    }

    private static List<ViaHeader> vias() throws Exception {
        List<ViaHeader> l = new ArrayList<>();
        l.add(hf.createViaHeader("127.0.0.1", port, transport.toUpperCase(Locale.ROOT), "z9hG4bK" + token()));
        return l;
    }

    private static ContactHeader contact(String user) throws Exception {
        SipURI u = af.createSipURI(user, "127.0.0.1");
        u.setPort(port);
        u.setTransportParam(transport);
        return hf.createContactHeader(af.createAddress(u));
    }

    private static Response reply(Call c, int code) throws Exception {
        Response x = mf.createResponse(code, c.invite);
        if (code > 100) ((ToHeader) x.getHeader(ToHeader.NAME)).setTag(c.tag);
        if (code > 100 && code < 300) x.addHeader(contact(c.user));
        return x;
    }

    private static Response tagged(int code, Request r) throws Exception {
        Response x = mf.createResponse(code, r);
        ((ToHeader) x.getHeader(ToHeader.NAME)).setTag(token());
        return x;
    }

    private static String callId(Message m) {
        return ((CallIdHeader) m.getHeader(CallIdHeader.NAME)).getCallId();
    }

    private static String body(Message m) {
        byte[] b = m.getRawContent();
        return b == null || b.length == 0 ? null : new String(b, StandardCharsets.UTF_8);
    }

    private static ContentTypeHeader sdpType() throws Exception {
        return hf.createContentTypeHeader("application", "sdp");
    }

    private static String sdp(boolean video, String dir) {
        long v = ++sdpVersion;
        StringBuilder b = new StringBuilder("v=0\r\no=amsip ").append(v).append(' ').append(v)
                .append(" IN IP4 127.0.0.1\r\ns=amsip\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n")
                .append("m=audio 16000 RTP/AVP 0 8 101\r\na=rtpmap:0 PCMU/8000\r\na=rtpmap:8 PCMA/8000\r\n")
                .append("a=rtpmap:101 telephone-event/8000\r\na=").append(dir).append("\r\n");
        if (video) b.append("m=video 16002 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\na=").append(dir).append("\r\n");
        return b.toString();
    }

    private static String answer(String offer, boolean allowVideo) {
        if (offer == null) return sdp(allowVideo, "sendrecv");
        String dir = offer.contains("a=sendonly") ? "recvonly" : offer.contains("a=recvonly") ? "sendonly"
                : offer.contains("a=inactive") ? "inactive" : "sendrecv";
        return sdp(allowVideo && offer.contains("m=video"), dir);
    }

    /** The request again (CSeq+1, new branch) with digest credentials for the challenge in resp, or null. */
    private static Request authorized(Request orig, Response resp) throws Exception {
        boolean proxy = resp.getStatusCode() == 407;
        WWWAuthenticateHeader ch = (WWWAuthenticateHeader) resp.getHeader(proxy ? ProxyAuthenticateHeader.NAME : WWWAuthenticateHeader.NAME);
        if (password == null || authUser == null || ch == null || !"Digest".equalsIgnoreCase(ch.getScheme())) return null;
        if (ch.getAlgorithm() != null && !ch.getAlgorithm().equalsIgnoreCase("MD5")) return null;
        Request r = (Request) orig.clone();
        r.removeHeader(AuthorizationHeader.NAME);
        r.removeHeader(ProxyAuthorizationHeader.NAME);
        r.removeHeader(ViaHeader.NAME);
        r.addHeader(vias().get(0));
        CSeqHeader cs = (CSeqHeader) r.getHeader(CSeqHeader.NAME);
        cs.setSeqNumber(cs.getSeqNumber() + 1);
        String realm = ch.getRealm(), nonce = ch.getNonce(), qop = ch.getQop();
        String ha1 = md5(authUser + ":" + realm + ":" + password), ha2 = md5(r.getMethod() + ":" + r.getRequestURI());
        AuthorizationHeader a = proxy ? hf.createProxyAuthorizationHeader("Digest") : hf.createAuthorizationHeader("Digest");
        a.setUsername(authUser);
        a.setRealm(realm);
        a.setNonce(nonce);
        a.setURI(r.getRequestURI());
        a.setAlgorithm("MD5");
        if (ch.getOpaque() != null) a.setOpaque(ch.getOpaque());
        if (qop != null && Arrays.asList(qop.toLowerCase(Locale.ROOT).split("\\s*,\\s*")).contains("auth")) {
            String cnonce = token();
            a.setQop("auth");
            a.setNonceCount(1);
            a.setCNonce(cnonce);
            a.setResponse(md5(ha1 + ":" + nonce + ":00000001:" + cnonce + ":auth:" + ha2));
        } else {
            a.setResponse(md5(ha1 + ":" + nonce + ":" + ha2));
        }
        r.addHeader(a);
        return r;
    }

    private static String md5(String s) throws Exception {
        StringBuilder b = new StringBuilder();
        for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
            b.append(String.format("%02x", x & 0xff));
        return b.toString();
    }

    private static String token() {
        return Long.toHexString(RND.nextLong() & Long.MAX_VALUE);
    }
}
