/*
 * Runs one JAIN-SIP stack, the gov.nist implementation, as a process-wide singleton and routes its
 * callbacks by method. INVITE, BYE and CANCEL go to CallAgent, REGISTER responses go to
 * RegisterAgent, and OPTIONS exchanges for provisioning go straight to StartActivity's transaction
 * callbacks. The agents build their messages through newServerRequest and newRequest, which read
 * the account, server and outbound proxy settings from the default SharedPreferences, and they
 * retry 401 challenges through authenticate. All Context access goes through
 * StartActivity.startActivity, so that activity must exist before the engine is used. halt() drops
 * the singleton, and the next getInstance() builds a new stack on a new port.
 */
package com.selsafen.sip;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.ringcallvoip.R;
import com.selsafen.ui2.SettingsActivity;
import com.selsafen.ui2.SettingsPreferenceActivity;
import com.selsafen.ui2.StartActivity;
import com.selsafen.utils.Helper;

import org.zoolu.sip.message.Message;
import org.zoolu.sip.transaction.TransactionClient;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Properties;
import java.util.Random;

import javax.sip.ClientTransaction;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.InvalidArgumentException;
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
import javax.sip.header.HeaderFactory;
import javax.sip.header.ViaHeader;
import javax.sip.header.WWWAuthenticateHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * The app's SIP engine on a JAIN-SIP stack. getInstance() works at once, with or without the
 * service's onCreate; the service only keeps the process alive.
 */
public class SipEngine extends Service implements SipListener {

    private static final int NOTIFY_ID = 1;
    /**
     * Read and written under the class lock, both in getInstance and in halt.
     */
    private static SipEngine instance;

    AddressFactory addressFactory;
    MessageFactory messageFactory;
    HeaderFactory headerFactory;
    SipProvider sipProvider;
    String localIp;
    int localPort;
    private SipStack sipStack;
    /**
     * Source of the random From tags.
     */
    private final Random random = new Random();
    private RegisterAgent registerAgent;
    private CallAgent callAgent;

    public static synchronized SipEngine getInstance() {
        if (instance == null) {
            instance = new SipEngine();
            // start() runs inside the class lock, so two threads racing here cannot build two
            // stacks.
            instance.start();
        }
        return instance;
    }

    private void start() {
        try {
            SipFactory factory = SipFactory.getInstance();
            factory.setPathName("gov.nist");
            Properties properties = new Properties();
            // nanoTime gives each stack a unique name, because halt() followed by getInstance()
            // creates a second stack in the same process.
            properties.setProperty("javax.sip.STACK_NAME", "dialer" + System.nanoTime());
            // One thread hands the responses on in the order they came, so the statuses keep it.
            properties.setProperty("gov.nist.javax.sip.THREAD_POOL_SIZE", "1");
            sipStack = factory.createSipStack(properties);
            addressFactory = factory.createAddressFactory();
            messageFactory = factory.createMessageFactory();
            headerFactory = factory.createHeaderFactory();
            localIp = Helper.getLocalIPAddress1();
            ListeningPoint listeningPoint = null;
            // Tries random ports until one binds. A taken port shows up as
            // InvalidArgumentException and leads to another try; any other exception goes to the
            // outer catch.
            while (listeningPoint == null) {
                try {
                    localPort = Helper.getRandomPortNumber();
                    // Listens on all interfaces, while the Via and Contact headers carry localIp.
                    listeningPoint = sipStack.createListeningPoint("0.0.0.0", localPort, "udp");
                } catch (InvalidArgumentException portTaken) {
                }
            }
            sipProvider = sipStack.createSipProvider(listeningPoint);
            sipProvider.addSipListener(this);
            sipStack.start();
            registerAgent = new RegisterAgent(this);
            callAgent = new CallAgent(this);
        } catch (Exception e) {
            // Wrapped as unchecked because getInstance declares no exceptions.
            throw new IllegalStateException(e);
        }
    }

    static Context context() {
        // getInstance builds the engine with new, so the Service has no Context of its own. The
        // Context comes from this static field instead.
        return StartActivity.startActivity;
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context());
    }

    public RegisterAgent getRegisterAgent() {
        return registerAgent;
    }

    public CallAgent getCallAgent() {
        return callAgent;
    }

    /**
     * Registers the stored account, or, when it is registered already, announces that. A call the
     * user ends hangs up on a worker thread, and the dialer ignores "Registered" while the call
     * stands: then the announcement waits for the call's end.
     */
    public void init() {
        if (!RegisterAgent.registrationStatus) {
            registerAgent.register();
        } else if (!callAgent.isActiveCall()) {
            broadcast(200);
        } else {
            new Thread() {
                @Override
                public void run() {
                    callAgent.awaitEnd();
                    if (RegisterAgent.registrationStatus) {
                        broadcast(200);
                    }
                }
            }.start();
        }
    }

    /** Asks the provisioning server for the operator's settings; StartActivity gets the outcome. */
    public void fetchOpcode(String opcode) {
        try {
            // The resource is split at ':'. Index 0 is the host and index 1 the port, and a value
            // without a colon throws into the catch.
            String[] server = context().getString(R.string.provisioning_server).split(":");
            // The opcode becomes the request user, so the server reads it from the Request-URI.
            // The route points at the same server, and CSeq is always 1.
            SipURI uri = addressFactory.createSipURI(opcode, server[0]);
            uri.setPort(Integer.parseInt(server[1]));
            send(newRequest(Request.OPTIONS, uri, addressFactory.createAddress(uri), null, 1, server[0], server[1]));
        } catch (Exception e) {
            // Any failure while building or sending is reported to StartActivity as a timeout with
            // no transaction.
            StartActivity.thisStartActivity.onTransTimeout(null);
        }
    }

    public void broadcast(int status) {
        Context context = context();
        // setPackage limits the broadcast to this app. Receivers read the code from the "status"
        // extra.
        context.sendBroadcast(new Intent(SettingsPreferenceActivity.MAIN_ACTIVITY_BRECEIVER)
                .putExtra("status", status).setPackage(context.getPackageName()));
    }

    void showNotify() {
        Context context = context();
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Creating a channel that already exists does not duplicate it, so this can run on every
        // successful registration.
        manager.createNotificationChannel(new NotificationChannel("sip", "SIP", NotificationManager.IMPORTANCE_LOW));
        // The same NOTIFY_ID is used each time, so each refresh replaces the notification instead
        // of adding one. clearNotify removes it by that id.
        manager.notify(NOTIFY_ID, new Notification.Builder(context, "sip").setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(SettingsPreferenceActivity.getMsg(200)).setOngoing(true).build());
    }

    public void clearNotify() {
        context().getSystemService(NotificationManager.class).cancel(NOTIFY_ID);
    }

    /** Stops the stack and its threads; the next getInstance() gives a fresh engine. */
    public void halt() {
        synchronized (SipEngine.class) {
            // Clears the singleton only while it still points to this engine, so halting an older
            // engine leaves a newer one in place.
            if (instance == this) {
                instance = null;
            }
        }
        registerAgent.stopRefresh();
        // Ends any call and restores the audio state before the stack stops.
        callAgent.end();
        sipStack.stop();
    }

    /**
     * A request to the stored server host and port for requestUser (null for the server itself),
     * addressed to toUser there and sent through the stored outbound host and port.
     */
    Request newServerRequest(String method, String requestUser, String toUser, CallIdHeader callId, long cseq)
            throws Exception {
        SharedPreferences prefs = prefs();
        String host = prefs.getString(SettingsActivity.PREF_HOST, "");
        // The port defaults to 5060. The outbound host and port default to the server's own, so
        // without stored proxy settings the first hop is the server itself.
        String port = prefs.getString(StartActivity.PREF_PORT, "5060");
        SipURI uri = addressFactory.createSipURI(requestUser, host);
        uri.setPort(Integer.parseInt(port));
        // The Request-URI carries the port, while the To URI carries only user and host.
        return newRequest(method, uri, addressFactory.createAddress(addressFactory.createSipURI(toUser, host)), callId,
                cseq, prefs.getString(StartActivity.OUTBOUND_HOST, host), prefs.getString(StartActivity.OUTBOUND_PORT, port));
    }

    /** A request from the stored account, sent to the given host and port as its first hop. */
    Request newRequest(String method, SipURI requestUri, Address to, CallIdHeader callId, long cseq,
                       String routeHost, String routePort) throws Exception {
        SharedPreferences prefs = prefs();
        SipURI fromUri = addressFactory.createSipURI(prefs.getString(SettingsActivity.PREF_USERNAME, ""),
                prefs.getString(SettingsActivity.PREF_HOST, requestUri.getHost()));
        Address from = addressFactory.createAddress(fromUri);
        from.setDisplayName(prefs.getString(SettingsActivity.PREF_DISP_NAME, null));
        // A new Call-ID is made unless one is passed in, as RegisterAgent does to keep its
        // binding. Every request, retries included, gets a fresh random From tag.
        Request request = messageFactory.createRequest(requestUri, method,
                callId != null ? callId : sipProvider.getNewCallId(),
                headerFactory.createCSeqHeader(cseq, method),
                headerFactory.createFromHeader(from, Long.toHexString(random.nextLong())),
                headerFactory.createToHeader(to, null),
                Collections.singletonList(via()), headerFactory.createMaxForwardsHeader(70));
        SipURI contact = addressFactory.createSipURI(fromUri.getUser(), localIp);
        contact.setPort(localPort);
        request.addHeader(headerFactory.createContactHeader(addressFactory.createAddress(contact)));
        SipURI route = addressFactory.createSipURI(null, routeHost);
        route.setPort(Integer.parseInt(routePort));
        // The lr parameter marks a loose-routing hop, so the Request-URI stays the final target
        // while the packet goes to this Route's host and port.
        route.setLrParam();
        request.addHeader(headerFactory.createRouteHeader(addressFactory.createAddress(route)));
        return request;
    }

    private ViaHeader via() throws Exception {
        ViaHeader via = headerFactory.createViaHeader(localIp, localPort, "udp", null);
        // rport asks the server to reply to the source port it actually sees.
        via.setRPort();
        return via;
    }

    ClientTransaction send(Request request) throws Exception {
        // Each request gets its own client transaction. The response callbacks carry this same
        // object, which is how the agents match them.
        ClientTransaction transaction = sipProvider.getNewClientTransaction(request);
        transaction.sendRequest();
        return transaction;
    }

    /**
     * Sends the challenged request again with the digest response, computed here. False when the
     * request already carried credentials, so the server refused them.
     */
    ClientTransaction authenticate(ClientTransaction transaction, Response challenge, long cseq) throws Exception {
        Request request = transaction.getRequest();
        // A request that already carried Authorization was refused with those credentials, so
        // returning null ends the retry chain.
        if (request.getHeader(AuthorizationHeader.NAME) != null) {
            return null;
        }
        WWWAuthenticateHeader www = (WWWAuthenticateHeader) challenge.getHeader(WWWAuthenticateHeader.NAME);
        SharedPreferences prefs = prefs();
        String user = prefs.getString(SettingsActivity.PREF_USERNAME, "");
        String uri = request.getRequestURI().toString();
        // Digest without qop: response = MD5(HA1:nonce:HA2), where HA1 = MD5(user:realm:password)
        // and HA2 = MD5(method:uri). uri is the same Request-URI that is put into the header.
        String response = md5(md5(user + ":" + www.getRealm() + ":" + prefs.getString(SettingsActivity.PREF_PASSWORD, ""))
                + ":" + www.getNonce() + ":" + md5(request.getMethod() + ":" + uri));
        AuthorizationHeader authorization = headerFactory.createAuthorizationHeader("Digest");
        authorization.setUsername(user);
        authorization.setRealm(www.getRealm());
        authorization.setNonce(www.getNonce());
        authorization.setURI(request.getRequestURI());
        authorization.setAlgorithm("MD5");
        authorization.setResponse(response);
        // The clone keeps the Call-ID, From tag and body. Only Via, CSeq and Authorization change.
        Request again = (Request) request.clone();
        // The new Via has no branch, so the stack assigns a fresh one and the retry becomes a
        // separate transaction.
        again.removeHeader(ViaHeader.NAME);
        again.addHeader(via());
        ((CSeqHeader) again.getHeader(CSeqHeader.NAME)).setSeqNumber(cseq);
        again.addHeader(authorization);
        return send(again);
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
        // BigInteger drops leading zeros, and %032x pads them back, so the result is always 32 hex
        // digits.
        return String.format("%032x", new BigInteger(1, digest));
    }

    void respond(RequestEvent event, int status) {
        try {
            ServerTransaction transaction = event.getServerTransaction();
            if (transaction == null) {
                transaction = sipProvider.getNewServerTransaction(event.getRequest());
            }
            transaction.sendResponse(messageFactory.createResponse(status, event.getRequest()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void processRequest(RequestEvent event) {
        String method = event.getRequest().getMethod();
        if (method.equals(Request.INVITE)) {
            // CallAgent sends its own responses to an INVITE: 180, 200, 486 or a decline.
            callAgent.onInvite(event);
        } else if (method.equals(Request.BYE)) {
            // The 200 goes out before the agent reacts, so the far end is answered even when no
            // call matches.
            respond(event, Response.OK);
            callAgent.onBye();
        } else if (method.equals(Request.CANCEL)) {
            respond(event, Response.OK);
            callAgent.onCancel();
        } else if (!method.equals(Request.ACK)) {
            respond(event, Response.OK);
        }
    }

    @Override
    public void processResponse(ResponseEvent event) {
        Response response = event.getResponse();
        ClientTransaction transaction = event.getClientTransaction();
        // Stray responses that match no client transaction are ignored.
        if (transaction == null) {
            return;
        }
        // Routed by the CSeq method, which names the request this response answers.
        String method = ((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getMethod();
        if (method.equals(Request.OPTIONS)) {
            int status = response.getStatusCode();
            // Wrapped in the types that StartActivity's transaction callbacks take.
            TransactionClient client = new TransactionClient(transaction);
            if (status < 200) {
                StartActivity.thisStartActivity.onTransProvisionalResponse(client, new Message(response));
            } else if (status < 300) {
                StartActivity.thisStartActivity.onTransSuccessResponse(client, new Message(response));
            } else {
                StartActivity.thisStartActivity.onTransFailureResponse(client, new Message(response));
            }
        } else if (method.equals(Request.REGISTER)) {
            registerAgent.onResponse(transaction, response);
        } else if (method.equals(Request.INVITE)) {
            callAgent.onResponse(transaction, response);
        }
    }

    @Override
    public void processTimeout(TimeoutEvent event) {
        if (event.isServerTransaction()) {
            // Timeouts on server transactions get no handling.
            return;
        }
        ClientTransaction transaction = event.getClientTransaction();
        String method = transaction.getRequest().getMethod();
        if (method.equals(Request.OPTIONS)) {
            StartActivity.thisStartActivity.onTransTimeout(new TransactionClient(transaction));
        } else if (method.equals(Request.REGISTER)) {
            registerAgent.onTimeout();
        } else if (method.equals(Request.INVITE)) {
            callAgent.onTimeout(transaction);
        }
    }

    @Override
    public void processIOException(IOExceptionEvent event) {
    }

    @Override
    public void processTransactionTerminated(TransactionTerminatedEvent event) {
    }

    @Override
    public void processDialogTerminated(DialogTerminatedEvent event) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; callers reach the engine through getInstance.
        return null;
    }
}
