/*
 * Drives a single SIP call on the transactions SipEngine owns. call() or onInvite() opens the call
 * and sets activeCall, SipEngine feeds INVITE responses, timeouts, CANCEL and BYE back in, and
 * end() tears everything down and wakes awaitEnd(). Almost every method is synchronized on the
 * agent, so the stack's callback thread and the UI thread never change the fields at the same
 * time. Media starts only after offer and answer: sdp() advertises GenericAudio's local port, and
 * startMedia() reads the peer's address and port from its SDP. Progress is reported to the UI as
 * integer status broadcasts.
 */
package com.selsafen.sip;

import com.selsafen.sip.media.AudioControl;
import com.selsafen.sip.media.GenericAudio;
import com.selsafen.ui2.SettingsPreferenceActivity;

import java.util.Random;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.RequestEvent;
import javax.sip.ServerTransaction;
import javax.sip.address.SipURI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.ToHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

/** One call at a time, placed or received: its signalling and its media. */
public class CallAgent {

    /**
     * Static, so screens can read the caller's user part without a reference to the agent. It is
     * set on each incoming INVITE and end() does not clear it.
     */
    public static String incomming_Call_No;

    private final SipEngine engine;
    private final Random random = new Random();
    private ClientTransaction inviteTransaction;
    private ServerTransaction incomingTransaction;
    private Dialog dialog;
    private String toTag;
    private GenericAudio audio;
    /**
     * volatile because isActiveCall reads it without taking the lock.
     */
    private volatile boolean activeCall = false;
    private boolean answered = false;
    private boolean incomingShown = false;
    /**
     * Shared by placed INVITEs and their authenticated retries, and also used as the SDP session
     * id and version.
     */
    private long cseq = 0;

    CallAgent(SipEngine engine) {
        this.engine = engine;
    }

    /** True from the INVITE until the call ends. */
    public boolean isActiveCall() {
        return activeCall;
    }

    /** Returns once no call is active. */
    synchronized void awaitEnd() {
        // This is a loop rather than a single wait because end() calls notifyAll on every teardown
        // and wakeups can be spurious. An interrupt returns early even if the call still stands.
        while (activeCall) {
            try {
                wait();
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public synchronized void call(String number) {
        try {
            audio = new GenericAudio(engine);
            // The request user and the To user are both the dialled number. The pre-increment
            // gives the first INVITE CSeq 1.
            Request invite = engine.newServerRequest(Request.INVITE, number, number, null, ++cseq);
            // sdp() reads the audio object's local port, so the GenericAudio must be created
            // before this line.
            invite.setContent(sdp(), engine.headerFactory.createContentTypeHeader("application", "sdp"));
            // The flags are set before sending, so a response arriving on the stack thread finds
            // the call active once it gets this lock.
            activeCall = true;
            answered = false;
            GenericAudio.isMute = false;
            AudioControl.startCallAudio();
            inviteTransaction = engine.send(invite);
            engine.broadcast(2001);
        } catch (Exception e) {
            e.printStackTrace();
            // activeCall may already be true here, so end() stops the audio object already created
            // and restores the audio state.
            end();
            engine.broadcast(2005);
        }
    }

    /** Sends CANCEL before the answer and BYE after it. */
    public synchronized void hangup() {
        if (!activeCall) {
            return;
        }
        try {
            if (answered) {
                // After a 2xx a dialog exists and BYE is sent inside it. Before the answer only
                // the INVITE transaction exists, and the CANCEL is built from it.
                ClientTransaction bye = engine.sipProvider.getNewClientTransaction(dialog.createRequest(Request.BYE));
                dialog.sendRequest(bye);
            } else if (inviteTransaction != null) {
                engine.sipProvider.getNewClientTransaction(inviteTransaction.createCancel()).sendRequest();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs even if sending failed, so the local side always leaves the call.
        end();
    }

    public synchronized void sendDTMF(String digit) {
        try {
            // Sent inside the dialog as an INFO with a dtmf-relay body; digit "5" gives Signal=5
            // and Duration=160. Any failure is only printed.
            Request info = dialog.createRequest(Request.INFO);
            info.setContent("Signal=" + digit + "\r\nDuration=160\r\n",
                    engine.headerFactory.createContentTypeHeader("application", "dtmf-relay"));
            dialog.sendRequest(engine.sipProvider.getNewClientTransaction(info));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    synchronized void onResponse(ClientTransaction transaction, Response response) {
        int status = response.getStatusCode();
        // Responses to a transaction that is no longer current, such as one replaced by an
        // authenticated retry, are dropped, as is any response after the call ended.
        if (transaction != inviteTransaction || !activeCall) {
            return;
        }
        try {
            if (status == Response.TRYING) {
                engine.broadcast(2009);
            } else if (status == Response.RINGING || status == Response.SESSION_PROGRESS) {
                engine.broadcast(2011);
            } else if (status < 300 && status >= 200) {
                dialog = transaction.getDialog();
                answered = true;
                // The ACK must carry the INVITE's CSeq number, so it is taken from the response
                // rather than from the agent's counter.
                dialog.sendAck(dialog.createAck(((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getSeqNumber()));
                startMedia(new String(response.getRawContent(), "UTF-8"));
                engine.broadcast(2008);
            } else if (status == Response.UNAUTHORIZED
                    && (inviteTransaction = engine.authenticate(transaction, response, ++cseq)) != null) {
                return;
            } else {
                end();
                engine.broadcast(failure(status));
            }
        } catch (Exception e) {
            e.printStackTrace();
            end();
            engine.broadcast(2005);
        }
    }

    /**
     * Maps a final failure status to a broadcast code. 486 and 600 give 2004, 404 and 480 give
     * 2007, 402 gives 2017, and any other status, 401 included, gives 2005.
     */
    private static int failure(int status) {
        switch (status) {
            case Response.BUSY_HERE:
            case Response.BUSY_EVERYWHERE:
                return 2004;
            case Response.NOT_FOUND:
            case Response.TEMPORARILY_UNAVAILABLE:
                return 2007;
            case Response.PAYMENT_REQUIRED:
                return 2017;
            default:
                return 2005;
        }
    }

    synchronized void onTimeout(ClientTransaction transaction) {
        // Only an INVITE still waiting for an answer counts. A timeout after the answer, or on a
        // replaced transaction, is ignored.
        if (transaction == inviteTransaction && activeCall && !answered) {
            end();
            engine.broadcast(2007);
        }
    }

    /** An incoming INVITE: ring and tell the dialer, or answer busy during another call. */
    synchronized void onInvite(RequestEvent event) {
        // A second INVITE during any call gets 486 and leaves the current call's fields untouched.
        if (activeCall) {
            engine.respond(event, Response.BUSY_HERE);
            return;
        }
        try {
            // Uses the server transaction the stack already made, and otherwise creates one.
            incomingTransaction = event.getServerTransaction() != null ? event.getServerTransaction()
                    : engine.sipProvider.getNewServerTransaction(event.getRequest());
            // One random To tag serves the whole incoming call, so the 180, 200, 603 and 487
            // responses all carry the same tag.
            toTag = Long.toHexString(random.nextLong());
            audio = new GenericAudio(engine);
            activeCall = true;
            answered = false;
            incomingShown = false;
            GenericAudio.isMute = false;
            // The casts expect a SIP URI in the From header. Anything else throws, and the catch
            // ends the call.
            incomming_Call_No = ((SipURI) ((FromHeader) event.getRequest().getHeader(FromHeader.NAME))
                    .getAddress().getURI()).getUser();
            incomingTransaction.sendResponse(response(Response.RINGING));
            SettingsPreferenceActivity.getAudioControl().startRinging();
            engine.broadcast(2010);
        } catch (Exception e) {
            e.printStackTrace();
            end();
        }
    }

    /** True once for each incoming call, so that its screen opens once. */
    public synchronized boolean takeIncoming() {
        // incomingShown is set on every call, so a second call returns false for the same ringing
        // call. Only onInvite resets it.
        boolean show = activeCall && incomingTransaction != null && !answered && !incomingShown;
        incomingShown = true;
        return show;
    }

    public synchronized void acceptIncoming() {
        try {
            Response ok = response(Response.OK);
            ok.setContent(sdp(), engine.headerFactory.createContentTypeHeader("application", "sdp"));
            // The Contact tells the caller where to send in-dialog requests such as ACK and BYE.
            SipURI contact = engine.addressFactory.createSipURI(null, engine.localIp);
            contact.setPort(engine.localPort);
            ok.addHeader(engine.headerFactory.createContactHeader(engine.addressFactory.createAddress(contact)));
            AudioControl.startCallAudio();
            incomingTransaction.sendResponse(ok);
            dialog = incomingTransaction.getDialog();
            answered = true;
            // The far end's offer is the body of the original INVITE, so the media target comes
            // from the request and not from the ACK.
            startMedia(new String(incomingTransaction.getRequest().getRawContent(), "UTF-8"));
            engine.broadcast(2008);
        } catch (Exception e) {
            e.printStackTrace();
            end();
            engine.broadcast(2005);
        }
    }

    public synchronized void rejectIncoming() {
        try {
            incomingTransaction.sendResponse(response(Response.DECLINE));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // end() runs even if the decline could not be sent.
        end();
    }

    synchronized void onCancel() {
        // A CANCEL that arrives after the answer changes nothing here. SipEngine has already sent
        // the 200 for the CANCEL itself.
        if (incomingTransaction != null && !answered) {
            try {
                // The 487 answers the original INVITE and carries the same To tag as the 180.
                incomingTransaction.sendResponse(response(Response.REQUEST_TERMINATED));
            } catch (Exception e) {
                e.printStackTrace();
            }
            SettingsPreferenceActivity.getAudioControl().stopRinging();
            end();
            engine.broadcast(2006);
        }
    }

    synchronized void onBye() {
        if (activeCall) {
            end();
            engine.broadcast(2003);
        }
    }

    private Response response(int status) throws Exception {
        // Each response copies the INVITE's headers and gets this call's To tag, so an incoming
        // transaction must exist.
        Response response = engine.messageFactory.createResponse(status, incomingTransaction.getRequest());
        ((ToHeader) response.getHeader(ToHeader.NAME)).setTag(toTag);
        return response;
    }

    private String sdp() {
        String ip = engine.localIp;
        // Offers only PCMU, payload 0, at 8000 Hz. With cseq 1 the origin line starts "o=- 1 1 IN
        // IP4".
        return "v=0\r\no=- " + cseq + " " + cseq + " IN IP4 " + ip + "\r\ns=call\r\nc=IN IP4 " + ip
                + "\r\nt=0 0\r\nm=audio " + audio.getLocalPort() + " RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\n";
    }

    /** Sends the media to the address and port of the far end's SDP. */
    private void startMedia(String remoteSdp) {
        String host = null;
        int port = 0;
        // Later c= and m=audio lines overwrite earlier ones. For "m=audio 40000 RTP/AVP 0" the
        // second field gives port 40000. Only IPv4 connection lines are read.
        for (String line : remoteSdp.split("\r?\n")) {
            if (line.startsWith("c=IN IP4 ")) {
                host = line.substring(9).trim();
            } else if (line.startsWith("m=audio ")) {
                port = Integer.parseInt(line.split(" ")[1]);
            }
        }
        audio.start(host, port);
    }

    synchronized void end() {
        // The audio state is restored once per call. Later end() calls, such as the one from
        // halt(), find activeCall already false.
        boolean wasActive = activeCall;
        activeCall = false;
        answered = false;
        inviteTransaction = null;
        incomingTransaction = null;
        if (audio != null) {
            audio.stop();
            audio = null;
        }
        if (wasActive) {
            AudioControl.restoreAudioState();
        }
        // Wakes threads blocked in awaitEnd, such as the one SipEngine.init starts.
        notifyAll();
    }
}
