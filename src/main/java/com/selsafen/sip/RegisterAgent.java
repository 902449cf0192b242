/*
 * Handles REGISTER for the stored username. register() sends with a 3600-second Expires, each 2xx
 * schedules a resend at nine tenths of that time, and unRegister() sends Expires 0. All REGISTERs
 * share one Call-ID and a rising CSeq, so every refresh belongs to the same binding sequence.
 * Outcomes reach the UI as status broadcasts, and registrationStatus is the static flag that
 * SipEngine.init checks.
 */
package com.selsafen.sip;

import com.selsafen.ui2.SettingsActivity;

import java.util.Timer;
import java.util.TimerTask;

import javax.sip.ClientTransaction;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

/** Registers the stored account with the switch and keeps the binding fresh. */
public class RegisterAgent {

    private static final int EXPIRES = 3600;

    /**
     * Static, so it outlives an engine that is halted and rebuilt. Only a 2xx to a non-zero
     * Expires sets it; unRegister and a timeout clear it.
     */
    public static boolean registrationStatus = false;

    private final SipEngine engine;
    private CallIdHeader callId;
    /**
     * Incremented for every REGISTER, authenticated retries included, because authenticate
     * receives ++cseq.
     */
    private long cseq = 0;
    private Timer refresh;

    RegisterAgent(SipEngine engine) {
        this.engine = engine;
    }

    /** Says "Registering..." before sending, so the switch's answer cannot arrive ahead of it. */
    void register() {
        engine.broadcast(1000);
        send(EXPIRES);
    }

    /** Sends REGISTER with Expires 0, so the switch drops the binding. */
    public void unRegister() {
        registrationStatus = false;
        stopRefresh();
        send(0);
    }

    private synchronized void send(int expires) {
        try {
            // Created lazily, and only once, and then reused by every later REGISTER.
            if (callId == null) {
                callId = engine.sipProvider.getNewCallId();
            }
            Request request = engine.newServerRequest(Request.REGISTER, null,
                    SipEngine.prefs().getString(SettingsActivity.PREF_USERNAME, ""), callId, ++cseq);
            request.addHeader(engine.headerFactory.createExpiresHeader(expires));
            engine.send(request);
        } catch (Exception e) {
            e.printStackTrace();
            engine.broadcast(1001);
        }
    }

    synchronized void onResponse(ClientTransaction transaction, Response response) {
        int status = response.getStatusCode();
        // Taken from the request that was sent, not from the response, so a 2xx to an Expires 0
        // request is treated as deregistration.
        boolean unregistering = ((ExpiresHeader) transaction.getRequest().getHeader(ExpiresHeader.NAME)).getExpires() == 0;
        try {
            // Provisional responses such as 100 change nothing. The final response follows on the
            // same transaction.
            if (status < 200) {
                return;
            } else if (status < 300) {
                if (unregistering) {
                    engine.broadcast(1001);
                } else {
                    registrationStatus = true;
                    engine.showNotify();
                    engine.broadcast(200);
                    scheduleRefresh();
                }
            } else if (status == Response.UNAUTHORIZED) {
                // authenticate returns null when the request already carried credentials, so a
                // second 401 is reported as 403 and is not retried again.
                if (engine.authenticate(transaction, response, ++cseq) == null) {
                    engine.broadcast(403);
                }
            } else if (status == Response.FORBIDDEN) {
                engine.broadcast(403);
            } else if (status == Response.PAYMENT_REQUIRED) {
                engine.broadcast(2016);
            } else if (status == Response.MOVED_PERMANENTLY || status == Response.MOVED_TEMPORARILY) {
                engine.broadcast(2018);
            } else {
                engine.broadcast(1001);
            }
        } catch (Exception e) {
            e.printStackTrace();
            engine.broadcast(1001);
        }
    }

    void onTimeout() {
        registrationStatus = false;
        engine.broadcast(2019);
    }

    private void scheduleRefresh() {
        stopRefresh();
        // A daemon timer, so it does not keep the process alive on its own.
        refresh = new Timer(true);
        refresh.schedule(new TimerTask() {
            @Override
            public void run() {
                send(EXPIRES);
            }
        }, EXPIRES * 900L);
    }

    synchronized void stopRefresh() {
        // Does nothing when no refresh is pending. cancel stops future runs, not a run already in
        // progress.
        if (refresh != null) {
            refresh.cancel();
            refresh = null;
        }
    }
}
