/*
 * Runs one audio call with a single peer JID, turning XMPP GoogleSession packets into calls on the
 * NgnEngine media service and turning the media side's SDP text back into packets. start() creates
 * the media session, asks for the local offer and blocks while it queries the server for STUN and
 * relay data. After that, the on... methods and the handle... methods for incoming packets move
 * the call along: the outgoing side sends initiate and then candidates, and the incoming side
 * waits for userAccept and then sends accept. Readiness flags, counters of candidates already
 * passed on, and a list of reply collectors are shared across these calls. Replies are awaited by
 * blocking with a timeout; a timeout ends the call through XMPPSessionManager, and stop() cancels
 * every wait.
 */
package com.tellenix;

import android.os.SystemClock;
import android.text.TextUtils;

import com.tormerio.chatlib.Data;
import com.tormerio.chatlib.Data.Global;
import com.tormerio.chatlib.util.BroadcastManager;
import com.tormerio.chatlib.util.Debugger;
import com.tormerio.chatlib.util.ThreadPoolManager;

import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.media.NgnMediaType;
import org.fenvavia.ngn.model.MsNatContext;
import org.fenvavia.ngn.services.INgnMediaService;
import org.fenvavia.ngn.services.INgnNetworkService;
import org.fenvavia.ngn.utils.MediaDebug;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.IQTypeFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smackx.packet.GoogleJingleInfo;
import org.jivesoftware.smackx.packet.GoogleSession;
import org.jivesoftware.smackx.packet.GoogleSessionCandidate;
import org.jivesoftware.smackx.packet.GoogleSessionDescription;
import org.jivesoftware.smackx.packet.GoogleSessionPayload;
import org.jivesoftware.smackx.packet.MoVersion;
import org.jivesoftware.smackx.packet.RedirectJid;

public class XMPPSession {
	/**
	 * These markers are matched by parseNATType as substrings of the NAT info text. The
	 * surrounding spaces make them match whole words only, not parts of longer words.
	 */
	private static final String Direct = " direct ";
	private static final String Peer = " peer ";
	private static final String Relay = " relay ";
	
	private static final String Stun = " stun ";
	/**
	 * Current state of the media session
	 */
	public static enum SessionState{
	//If this session is created by incoming call	
	ReceivedInitiate,	
	/**
	 * Set by userAccept. sendAccept sends only while the state is this value, and then moves it to
	 * SentAccept.
	 */
	UserAccept,
	SentAccept,
	ReceivedAccept,
	Terminated,
	
	//If this session is started by user.
	Init,
	SentInitiate,
	
	InitiatorSentCandidate,
	RecipientSentCandidate,
	
	/**
	 * Set by startTalk once media is ready and the accept has been either sent or received.
	 */
	Inprogress,
	
	/**
	 * Set by the constructor and by stop(). start() proceeds only from this state.
	 */
	DeInit;
	}
	
	/**
	 * Local RTP/AVP payload described in SDP.
	 */
	@SuppressWarnings("rawtypes")
	private List localPayloads;
	
	/**
	 * Local candidates information
	 */
	@SuppressWarnings("rawtypes")
	private List localCandidates;
	/**
	 * Remote candidates information
	 */
	@SuppressWarnings("rawtypes")
	private List remoteCandidates;
	/**
	 * Remote RTP/AVP payload described in SDP.
	 */
	@SuppressWarnings("rawtypes")
	private List remotePayloads;
	
	/**
	 * Filled from the SDP given to onRemotePayloadsMatched. Its first entry is recorded as the
	 * final codec, and the whole list goes out in the accept packet.
	 */
	@SuppressWarnings("rawtypes")
	private List matchedPayloads;

	
	/**
	 * Media session ID
	 */
	long mediaSessionID = -1;
	
	/**
	 * Holds the local user's JID for outgoing calls and the peer's JID for incoming ones. Every
	 * session packet sent carries it as the initiator.
	 */
	private String sessionInitator;
	
	/**
	 * Communication session ID
	 */
	private String			sessionID;
	
	/**
	 * NAT protocol data structure
	 */
	MsNatContext			natContext;
	
	/**
	 * Friend's JID
	 */
	private String 			remoteJID;
	
	/**
	 * peerMediaVersion becomes the "v=" line of the remote SDP when both ends are Monkey users.
	 * meMediaVersion comes from the local SDP's a=cver line and is sent in initiate and accept.
	 */
	private String peerMediaVersion;
	private String peerProtocalVersion;
	private String meMediaVersion;

	
	
	/**
	 * startTransport needs both candidate flags set. isStartDevice makes startMediaDevice run only
	 * once, and isMediaReady gates startTalk.
	 */
	private boolean isLocalCandidatesReady = false;
	private boolean isRemoteCanidatesReady = false;
	private boolean isTransportStarted = false;
	private boolean isMediaReady = false;
	private boolean isStartDevice = false;
	/**
	 * Decides which side sends initiate (outgoing) and which side sends accept (incoming).
	 */
	private boolean isOutgoing = true;
	

	private XMPPSession.SessionState state;

	private XMPPConnection connection;	
	
	/**
	 * Keeps sendInitiate to a single initiate. redirectSession clears it so the initiate can be
	 * sent again to the new JID.
	 */
	private AtomicBoolean isInitSent = new AtomicBoolean(false);
	
	/**
	 * Each counter is the index of the first candidate not yet passed on. For example, after three
	 * remote candidates have gone to the transport the value is 3, so the next batch starts at
	 * index 3.
	 */
	private AtomicInteger handledRemoteCandidate = new AtomicInteger(0);
	private AtomicInteger handledLocalCandidate = new AtomicInteger(0);

	
	/**
	 * Set once the initiate has drawn a RESULT reply. From then on, sendCandidate waits for an
	 * acknowledgement of each batch.
	 */
	private AtomicBoolean isValidInitiateSent = new AtomicBoolean(false);
	
	/**
	 * Holds every open reply collector, so that stop() can cancel them and release any thread
	 * blocked on nextResult.
	 */
	private Vector packetCollectors = new Vector();
	
	@SuppressWarnings("unchecked")
	public XMPPSession(XMPPConnection connection, boolean isOutgoing, String remoteJid){
		this.connection = connection;
		this.isOutgoing = isOutgoing;
		this.remoteJID = remoteJid;
		
		this.localPayloads = null;
		this.matchedPayloads = null;
		
		this.remotePayloads = new Vector();
		this.localCandidates = new Vector();
		this.remoteCandidates = new Vector();
		
		sessionID = UUID.randomUUID().toString();
		sessionInitator = isOutgoing? this.connection.getUser() : this.remoteJID;
		
		mediaSessionID = -1;
		
		setState(SessionState.DeInit);
	}
	
	public void setRemoteJID(String remote){
		remoteJID = remote;
	}
	
	/**
	 * Records the time and the NAT type at which the transport first became usable.
	 */
	public void OnTransportReady(String natInfo) {
		Data.Flurry.GotFirstICETime =  SystemClock.elapsedRealtime();
		Data.Flurry.ICE_NAT_TYPE = parseNATType(natInfo);
	}

	public long getMediaSessionID(){
		return mediaSessionID;
	}
	
	public MsNatContext getNatContext(){
		return natContext;
	}
	
	public String getRemoteJID(){
		return remoteJID;
	}
	
	
	public XMPPSession.SessionState getState(){
		return state;
	}
	
	/**
	 * This runs on the outgoing side. It sets ReceivedAccept, the state that a later onMediaReady
	 * needs before talk can start. It takes the peer's payloads and versions, starts the device,
	 * and feeds the rebuilt remote SDP to the media service. The cast assumes the packet carries a
	 * session description extension.
	 */
	public void handleAccept(GoogleSession session){
		setState(SessionState.ReceivedAccept);
		MediaDebug.Log("----handleAccept----");
		GoogleSessionDescription media = (GoogleSessionDescription)session.getExtension(GoogleSessionDescription.ELEMENTNAME, GoogleSessionDescription.NAMESPACE);
		this.peerMediaVersion = media.getMediaVersion();
		this.remotePayloads = media.getPayloads();
		
		MoVersion moVersion = session.getMoVersion();
		if(moVersion != null)
			this.peerProtocalVersion = moVersion.getProtocalVersion();
		
		startMediaDevice();
		
		processRemoteOffer();
		
	}
	
	
	/**
	 * This runs on the incoming side. It adopts the peer's session ID so that every later packet
	 * carries it. No media work happens here; userAccept does that.
	 */
	public void handleInitiate(GoogleSession session){
		MediaDebug.Log("----handleInitiate----");
		
		GoogleSessionDescription media = (GoogleSessionDescription)session.getExtension(GoogleSessionDescription.ELEMENTNAME, GoogleSessionDescription.NAMESPACE);

		MoVersion moVersion = session.getMoVersion();
		if(moVersion != null)
			this.peerProtocalVersion = moVersion.getProtocalVersion(); 
		
		
		peerMediaVersion = media.getMediaVersion();
		sessionID = session.getSessionId();
		remotePayloads = media.getPayloads();
				
	}
	
	/**
	 * Replaces the remote payload list wholesale with the given vector.
	 */
	public void handleRemotePayloadReady(Vector localPayloads){
		MediaDebug.Log("----handleRemotePayloadReady----");
		this.remotePayloads = localPayloads;
	}
	
	/**
	 * True for an incoming call from a voice.google.com JID. In that case startTalk also sends the
	 * answering DTMF digit.
	 */
	private boolean isCalledAsGVoiceClient(){
		return !isOutgoing && isPeerGoogleVoice(); 
	}
	
	
	public boolean isInitSent(){
		return isInitSent.get();
	}
	
	
	@SuppressWarnings("unchecked")
	public void onLocalCandidateReady(String sdp){
		MediaDebug.Log("----onLocalCandidateReady----");
		isLocalCandidatesReady = true;
		
		String[] lines = sdp.split("\r\n");
		for (int i = 0; i < lines.length; i++) {

			// a=candidate:<id> <component> <protocol> <priority> <address> <port> typ <type> <username> <password>
			if (lines[i].indexOf("a=candidate:") == 0) {
				String[] payloadl = lines[i].substring(12).split(" ");
				if (payloadl.length != 10) {
					MediaDebug.Log("Error: Invalid SIP candicate format.");
				} else {

					String address = payloadl[4];
					String username = payloadl[8];
					String password = payloadl[9];
					// A port that is not a number makes parseInt throw, ending the whole parse.
					int port = Integer.parseInt(payloadl[5]);

					// Mapping of type to preference: stun or srflx gives stun 0.9, relay gives
					// 0.5, and host or local gives local 1.0. Any other type keeps local with 0.3.
					float preference = 0.3f;
					GoogleSessionCandidate.Type ctype = GoogleSessionCandidate.Type.local;

					if (payloadl[7].equals("stun")
							|| payloadl[7].equals("srflx")) {
						ctype = GoogleSessionCandidate.Type.stun;
						preference = 0.9f;
					} else if (payloadl[7].equals("relay")) {
						ctype = GoogleSessionCandidate.Type.relay;
						preference = 0.5f;
					} else if (payloadl[7].equals("local")
							|| payloadl[7].equals("host")) {
						ctype = GoogleSessionCandidate.Type.local;
						preference = 1.0f;
					}

					GoogleSessionCandidate candidate = new GoogleSessionCandidate();
					candidate.setAddress(address).setPort(port)
							.setName("rtp").setUsername(username)
							.setPassword(password).setPreference(preference)
							.setProtocol("udp").setGeneration(0)
							.setNetwork("en0").setType(ctype);

					localCandidates.add(candidate);

				}
			}
		}
		// The ready flag is already set even if no line matched. sendCandidate still holds the
		// candidates back while the state is Init.
		sendCandidate();
	}

	public void onLocalPayloadReady(String sdp){
		MediaDebug.Log("----onLocalPayloadReady----");
		// A fresh list is made on every call. parseSdp also picks up meMediaVersion from the same
		// SDP.
		this.localPayloads = new Vector();
		
		parseSdp(localPayloads, sdp);
		
		if (isOutgoing) {
			sendInitiate(); // send "session-initiate" information
		}
		
	}
	
	@SuppressWarnings("unchecked")
	public void onMediaReady(String natInfo){
		MediaDebug.Log("----onMediaReady----");
		isMediaReady = true;
		startTalk();
		Data.Flurry.MediaReady_NAT_TYPE = parseNATType(natInfo);
	}
	
	@SuppressWarnings("unchecked")
	public void onRemoteCandidateReady(GoogleSessionCandidate remoteCandidate){
		MediaDebug.Log("----onRemoteCandidateReady----");
		isRemoteCanidatesReady = true;
		//keep only UDP remote candidates.
		if(remoteCandidate.getProtocol().equals("udp"))
			remoteCandidates.add(remoteCandidate);
		
		if (!isTransportStarted)
			startTransport();
		else {
			String candSdp = getRemoteCandidatesSDP(handledRemoteCandidate.get());
			// The text is empty when the new candidate was dropped as non-UDP, so nothing is sent.
			if (candSdp.length() > 0)
				NgnEngine.getInstance().getMediaService().addRemoteCandidatesWithSessionId(this.mediaSessionID, candSdp);
			handledRemoteCandidate.set(remoteCandidates.size());
		}
	}
	
	@SuppressWarnings("unchecked")
	public void onRemotePayloadsMatched(String sdp){
		MediaDebug.Log("----onRemotePayloadsMatched----");
		matchedPayloads = new Vector();
		
		parseSdp(matchedPayloads, sdp);
		
		GoogleSessionPayload matchedPayload = matchedPayloads.isEmpty() ? null : (GoogleSessionPayload)matchedPayloads.get(0);
		if(matchedPayload != null)
			Data.Flurry.Final_Codec = matchedPayload.getName();
		if (!isOutgoing)
			sendAccept(); // send "session-accept" information
	}	
	
	@SuppressWarnings("unchecked")
	public void sendInitiate(){
		if (!isOutgoing || this.localPayloads == null || isInitSent.get())
			return;
		
		if(this.localPayloads.isEmpty()){
			MediaDebug.Log("----!!!onLocalPayloadReady But Empty!!!----");
		}else{
			// Resets the counter so that every local candidate is sent again after this initiate,
			// including after a redirect to a new JID.
			handledLocalCandidate.set(0);
			isInitSent.set(true);
			setState(SessionState.SentInitiate);
			
			GoogleSession session = new GoogleSession();
			
			// A fixed packet ID is used so that redirectSession and sendValidInitiate can pick out
			// the reply to the initiate by ID.
			session.setPacketID(Data.GoogleSession.InitiateID);
			session.setFrom(connection.getUser());
			session.setTo(remoteJID);
			session.setSessionId(sessionID);
			session.setInitiator(sessionInitator);
			session.setSessionType(GoogleSession.Type.INITIATE);
			
			GoogleSessionDescription description = new GoogleSessionDescription();
			description.addPayLoad(localPayloads);
			
			session.addExtension(description);
			
			MediaDebug.Log("meMediaVersion:" + meMediaVersion);

			// The version extension goes out only when both ends are Monkey users and a local
			// version was parsed.
			if(isBothMonkeyUser() && !TextUtils.isEmpty(meMediaVersion)){
				description.setMediaVersion(meMediaVersion);
				MoVersion version = new MoVersion();
				version.setProtocalVersion(Global.protocalVersion);
				session.addExtension(version);
			}
			
			// A voice.google.com peer addressed without a "/resource" gets the redirect path.
			// split with limit 2 yields one part only when the JID has no slash.
			if(isPeerGoogleVoice() && remoteJID.split("\\/", 2).length == 1)
			{
				redirectSession(session);
			}
			else {
				sendValidInitiate(session);
			}
		}
	}
	
	private void redirectSession(GoogleSession session){
		// Only ERROR replies to the initiate's ID are collected here. The collector is created
		// before sending so that a fast reply is not missed.
		AndFilter andFilter = new AndFilter(new PacketIDFilter(Data.GoogleSession.InitiateID), new IQTypeFilter(IQ.Type.ERROR));
			
		PacketCollector collector = connection.createPacketCollector(andFilter);
					
		packetCollectors.add(collector);
		
		Data.safetySendPacket(session);
		// The state is SentInitiate by now, so candidates go out right away if the local
		// candidates are ready.
		sendCandidate();
		
		long timeout = XMPPSessionManager.instance.getReplyTimeout();					 
					
		Packet result = collector.nextResult(timeout);
		
		if(result == null)
		{
			MediaDebug.Log("=====sendInitiate(" 
							+ Data.GoogleSession.InitiateID 
							+ "):" + timeout + "ms " 
							+ "1th branch timeout=====");
			
			timedOut();				
		}else if(result instanceof GoogleSession ){
						
			packetCollectors.remove(collector);
			
			GoogleSession googleResult = (GoogleSession)result;
			
			XMPPError error = googleResult.getError();
			
			// A 302 modify error names the JID to call instead. The initiate is then re-sent there
			// and normally takes the sendValidInitiate path. A 302 without that extension leaves
			// the call as it is.
			if(error.getCode() == 302 && error.getType() == XMPPError.Type.MODIFY)
			{
				
				RedirectJid redirectJid = (RedirectJid)error.getExtension(RedirectJid.ELEMENTNAME, RedirectJid.NAMESPACE);
				
				if(redirectJid != null){	
					this.setRemoteJID(redirectJid.getRedirectJid());
					this.isInitSent.set(false);
					
					sendInitiate();
				}					
			}
			else
			{
				XMPPSessionManager.instance.Hangup();
				BroadcastManager.sendRedirectError();
				
				MediaDebug.Log("Redirect Error:" + result.toXML());		
			}
		}
		else
		{
			XMPPSessionManager.instance.Hangup();
			BroadcastManager.sendRedirectError();
			
			MediaDebug.Log("Redirect Error:" + result.toXML());
		}
	}
	
	/** A reply this session waited for did not come: it hangs up, unless it was hung up meanwhile (its collectors
	 * were cancelled, and a later call may be under way). */
	private void timedOut() {
		if (XMPPSessionManager.instance.getCurrentSession() == this) {
			XMPPSessionManager.instance.Hangup();
			BroadcastManager.sendMediaPacketTimeOut();
		}
	}

	private boolean checkConnection()
	{
		if(connection == null || !connection.isConnected())
		{
			MediaDebug.Log("@@@@@ connection error @@@@@");
			return false;
		}
		else
			return true;
	}
	
	/**
	 * The method skips while the state is Init (no initiate sent yet) or before local candidates
	 * have been parsed. It sends only candidates from handledLocalCandidate onward. Only the last
	 * packet carries the generated ID, so one reply acknowledges the batch: with count 4 and 1
	 * handled, indexes 1 to 3 are sent and only index 3 has the ID.
	 */
	final void sendCandidate(){
		if ((getState() == SessionState.Init) || !isLocalCandidatesReady)
			return;

		MediaDebug.Log("----sendCandidate----");
		
		if(checkConnection())
		{
			int i;
			int count = localCandidates.size();
				
			String packetID = UUID.randomUUID().toString();
								
			PacketIDFilter idFilter = new PacketIDFilter(packetID);
				
			PacketCollector idCollector = connection.createPacketCollector(idFilter);
			
			packetCollectors.add(idCollector);
			
			for(i = handledLocalCandidate.get(); i < count; i++){
				GoogleSession session = new GoogleSession();
			
				if(i == count - 1)
					session.setPacketID(packetID);
				
				session.setFrom(connection.getUser());
				session.setTo(this.remoteJID);
				session.setSessionId(sessionID);
				session.setInitiator(sessionInitator);
				session.setSessionType(GoogleSession.Type.CANDIDATES);
				
				session.addExtension((PacketExtension)localCandidates.get(i));
				
				Data.safetySendPacket(session);
			}		
			
			handledLocalCandidate.set(localCandidates.size());
			
			// Sending candidates may be the moment both sides are ready, so the transport start is
			// retried here.
			startTransport();
			
			// Waits for the batch acknowledgement only after the initiate was acknowledged. A
			// timeout ends the call through timedOut.
			if(isValidInitiateSent.get())
			{
				long timeout = XMPPSessionManager.instance.getReplyTimeout();
						
				IQ result = (IQ) idCollector.nextResult(timeout);
				
				idCollector.cancel();
						
				packetCollectors.remove(idCollector);
				
				if(result == null)
				{
					MediaDebug.Log("=====sendCandidate(" + packetID + "):" + timeout + "ms timeout=====");
							
					timedOut();
					return;
				}
			}
				
		}
		
	}
	
	private void sendDtmfForAccept()
	{
		MediaDebug.Log("----sendDtmfForAccept----");
		// Sends the configured answering digit on the media session, so the voice peer treats the
		// call as answered.
		NgnEngine.getInstance().getMediaService().sendDTMFWithSessionId(mediaSessionID, Global.dataManager.getNumberPressedForAnsweringGoogleVoice());
		MediaDebug.Log("----the key you sent for accept is:" + Global.dataManager.getNumberPressedForAnsweringGoogleVoice() + "----");
	}
	
	/**
	 * This runs from start() and blocks it until the info reply arrives or the timeout passes. The
	 * user JID is expected to contain "/"; the part before it is the query target. A timeout hangs
	 * up through timedOut, an error reply hangs up and broadcasts, and a good reply goes to
	 * handleJingleInfo.
	 */
	private void sendQueryInfo(){
		MediaDebug.Log("----sendQueryInfo----");
		
		if(checkConnection())
		{
		   IQ query = new JingleInfoQuery(this);
		   query.setType(IQ.Type.GET);
		   String user = connection.getUser();
		   int resourceSymbolIndex = user.indexOf("/");
		   String to = user.substring(0,resourceSymbolIndex);
		   query.setFrom(user);
		   query.setTo(to);
		   
		   query.setPacketID("kGetGoogleRelayToken");
		   
		   PacketTypeFilter jingleFilter = new PacketTypeFilter(GoogleJingleInfo.class);		   
		   
		   PacketCollector collector = connection.createPacketCollector(jingleFilter);
		   
		   packetCollectors.add(collector);
		   
		   Data.safetySendPacket(query);
		   
		   long timeout = XMPPSessionManager.instance.getReplyTimeout();
				   
		   GoogleJingleInfo result = (GoogleJingleInfo) collector.nextResult(timeout);
			
			collector.cancel();
			
			packetCollectors.remove(collector);
		   
		   if(result == null)
		   {	   
			   timedOut();				   
		   }
		   else if(result.getType() == IQ.Type.ERROR )
		   {
			   XMPPSessionManager.instance.Hangup();
			   
			   BroadcastManager.sendMediaPacketError();				   
		   }else{
			   handleJingleInfo(result);
		   }
		}

	}
	
	private void addUpdateRelayContextWithSessionId(GoogleJingleInfo info) {
		// The relay context update runs as a thread-pool task rather than on the calling thread.
		ThreadPoolManager.getInstance().addTask(new RelayContextUpdater(this, info));
	}
	
	@SuppressWarnings("unchecked")
	private void handleJingleInfo(GoogleJingleInfo info){
		MediaDebug.Log("----handleJingleInfo----");
		if(natContext == null) {
			MediaDebug.Log("----NATCONTEXT NULL----");
		} else {
			natContext.setSTUNServer(info.getStunIP(), info.getStunPort());
			
			NgnEngine.getInstance().getMediaService().gatherLocalTransportWithSessionId(mediaSessionID, natContext);		
			startMediaDevice();
			
			addUpdateRelayContextWithSessionId(info);
		}
	}
	
	private void sendValidInitiate(GoogleSession session)
	{
		// Only a RESULT reply to the initiate's ID is collected. The collector is registered
		// before sending so that a quick reply is caught.
		AndFilter idFilterAndResult = new AndFilter(new PacketIDFilter(Data.GoogleSession.InitiateID), new IQTypeFilter(IQ.Type.RESULT));
		
		org.jivesoftware.smack.PacketCollector collector = connection.createPacketCollector(idFilterAndResult);
		
		packetCollectors.add(collector);		
		
		Data.safetySendPacket(session);
		
		// Candidates are sent by a CandidateSender task on the thread pool while this thread
		// blocks on the reply.
		ThreadPoolManager.getInstance().addTask(new CandidateSender(this));
				
		long timeout = XMPPSessionManager.instance.getReplyTimeout();
				
		IQ result = (IQ) collector.nextResult(timeout);
				
		collector.cancel();
				
		packetCollectors.remove(collector);
				
		if(result == null)
		{
			MediaDebug.Log("=====sendInitiate(" + Data.GoogleSession.InitiateID + "):" + timeout + "ms " + "2th branch timeout=====");
			timedOut();
		}
		else
			isValidInitiateSent.set(true);
	}
	
	
	private void sendAccept(){
		
		// Only incoming calls send accept, and only after local payloads were parsed and the user
		// accepted.
		if (isOutgoing || this.localPayloads == null) {
			return;
		}
		
		if(getState() == SessionState.UserAccept ){
			
			// The state moves to SentAccept before startTalk, so startTalk can reach Inprogress
			// here if media is already ready.
			setState(SessionState.SentAccept);
			MediaDebug.Log("----sendAccept----");
			
			
			// A random ID lets the collector match only the reply to this accept.
			String packeIDString = UUID.randomUUID().toString();
			GoogleSession session = new GoogleSession();
			session.setPacketID(packeIDString);
			session.setFrom(connection.getUser());
			session.setTo(remoteJID);
			session.setSessionId(sessionID);		
			session.setInitiator(sessionInitator);
			session.setSessionType(GoogleSession.Type.ACCEPT);
			GoogleSessionDescription description = new GoogleSessionDescription();
			
			description.addPayLoad(matchedPayloads);
			
			session.addExtension(description);		
			
			MediaDebug.Log("meMediaVersion:" + meMediaVersion);
	
			if(isBothMonkeyUser() && !TextUtils.isEmpty(meMediaVersion)){
				description.setMediaVersion(meMediaVersion);
				MoVersion version = new MoVersion();
				version.setProtocalVersion(Global.protocalVersion);
				session.addExtension(version);
			}
			
			PacketIDFilter idFilter = new PacketIDFilter(packeIDString);
			
			
			PacketCollector collector = connection.createPacketCollector(idFilter);
			
			packetCollectors.add(collector);
			
			Data.safetySendPacket(session);
			
			startTalk();
			
			long timeout = XMPPSessionManager.instance.getReplyTimeout();
					
			IQ result = (IQ) collector.nextResult(timeout);
					
			collector.cancel();
					
			packetCollectors.remove(collector);
			
			if(result == null)
			{
				MediaDebug.Log("=====sendAccept(" + packeIDString + "):" + timeout + "ms timeout=====");
				
				timedOut();
			}
		}
	}
		
	private boolean isBothMonkeyUser()
	{
		// Requires ClientTag to occur in the remote JID after index 0; a match at index 0 does not
		// count.
		boolean bothMonkeyUser = remoteJID.indexOf(Global.ClientTag) > 0;
		MediaDebug.Log("isBothMonkeyUser:" + bothMonkeyUser);
		return bothMonkeyUser;
	}
	
	/**
	 * Sends a terminate without changing state and without waiting for a reply.
	 */
	public void sendTerminate() {
		MediaDebug.Log("----sendTerminate----");
		
		if(checkConnection())
		{
			GoogleSession session = new GoogleSession();
						
			session.setFrom(connection.getUser());
			session.setTo(remoteJID);
			session.setSessionId(sessionID);
			session.setInitiator(sessionInitator);
			session.setSessionType(GoogleSession.Type.TERMINATE);
									
			Data.safetySendPacket(session);
		}
	}
	
	public void setInitSent(boolean flag){
		isInitSent.set(flag);
	}
	
	public void setState(XMPPSession.SessionState newState){
		MediaDebug.Log("===setState: " + newState.toString());
		state = newState;
	}
	
	/**
	 * Only a session in DeInit can start, so a second call just logs. Outgoing calls enter Init
	 * and incoming calls enter ReceivedInitiate. The media session is created with the local IP,
	 * the call direction and the voice-peer flag, and its ID is kept for all later media calls.
	 */
	public void start(){
		
		if (getState() != SessionState.DeInit) {
			MediaDebug.Log("##### Current media session has been started.");
			return;
		}
		
		MediaDebug.Log("----start----");
		Data.Flurry.SessionStartTime = SystemClock.elapsedRealtime();
		
		
		setState(isOutgoing? SessionState.Init : SessionState.ReceivedInitiate);
		
		natContext = new MsNatContext();

		
		INgnMediaService mediaService = NgnEngine.getInstance().getMediaService();	
		INgnNetworkService networkService = NgnEngine.getInstance().getNetworkService();
		mediaSessionID = mediaService.createMediaSessionWithMediaType(NgnMediaType.Audio, networkService.getLocalIP(false), isOutgoing,false, isPeerGoogleVoice());		
		mediaService.fetchLocalOfferWithSessionId(mediaSessionID);
		
		sendQueryInfo(); //get stun or relay info
		
	}
	
	/**
	 * Sets DeInit first, then cancels collectors so blocked waits return. natContext becomes null
	 * so a late jingle reply is ignored. The media session is torn down only if one was created,
	 * and resetting the ID to -1 makes a second stop skip that step.
	 */
	public void stop(){
		MediaDebug.Log("----stop----");
		
		setState(SessionState.DeInit);
	
		
		clearpacketCollectors();
		
		natContext = null;
		if (mediaSessionID >= 0) {

			INgnMediaService mediaService = NgnEngine.getInstance()
					.getMediaService();

			mediaService.stopTransportWithSessionId(mediaSessionID);
			mediaService.stopMediaSession(mediaSessionID);
			
			mediaService.destroyMediaSession(mediaSessionID);
			mediaSessionID = -1;
		}
		
	}
	
	/**
	 * For incoming calls only: sets UserAccept and feeds the remote offer to the media service.
	 * The accept packet itself goes out from sendAccept.
	 */
	public void userAccept(){
		if (!isOutgoing) {
			setState(SessionState.UserAccept);
			MediaDebug.Log("----userAccept----");
			processRemoteOffer();
		}
	}

	
	/**
	 * Sends a reject without checking the connection and without changing state.
	 */
	public void userReject() {
		MediaDebug.Log("----userReject----");
		
		GoogleSession session = new GoogleSession();

		session.setFrom(connection.getUser());
		session.setTo(remoteJID);
		session.setSessionId(sessionID);
		session.setInitiator(sessionInitator);
		session.setSessionType(GoogleSession.Type.REJECT);
		
		Data.safetySendPacket(session);
	}


	private void clearpacketCollectors(){
		// Cancelling each collector releases any thread blocked in nextResult on it.
		for (Iterator it = packetCollectors.iterator(); it.hasNext();) {
			org.jivesoftware.smack.PacketCollector collector = (org.jivesoftware.smack.PacketCollector) it.next();
			if (collector != null)
				collector.cancel();
		}

		packetCollectors.clear();
	}
	
	
	private void startMediaDevice()
	{
		// The device starts once per session with the fixed arguments shown. Both handleAccept and
		// handleJingleInfo call this.
		if(!isStartDevice)
		{
			Debugger.Log("startMediaDeviceResult:" + NgnEngine.getInstance().getMediaService().startMediaDevice(mediaSessionID, 8000f, 1));
			isStartDevice = true;
		}
	}

	private void startTalk(){
		// Talk starts only when media is ready and accept has been exchanged, moving the state to
		// Inprogress.
		if (isMediaReady && (getState() == SessionState.ReceivedAccept || getState() == SessionState.SentAccept)) {
			MediaDebug.Log("----startTalk----");
			setState(SessionState.Inprogress);
			if(isCalledAsGVoiceClient()){
				sendDtmfForAccept();
			}
		}
	}

	private void startTransport(){
		// Starts once, after both candidate flags are set. It passes remote candidates from the
		// counter onward, then moves the counter to the list size so that onRemoteCandidateReady
		// sends only later ones.
		if (!isTransportStarted && isRemoteCanidatesReady
				&& isLocalCandidatesReady) {
			isTransportStarted = true;
			NgnEngine
					.getInstance()
					.getMediaService()
					.startTransportWithSessionId(mediaSessionID,
							getRemoteCandidatesSDP(handledRemoteCandidate.get()));
			handledRemoteCandidate.set(remoteCandidates.size());
		}
	}
	
	// parse service information
	@SuppressWarnings("unchecked")
	private void parseSdp(List localPayloads, String sdp){
		String[] lines = sdp.split("\r\n");
		for (int i = 0; i < lines.length; ++i) {
			if(lines[i].indexOf("a=rtpmap:") == 0)
			{
				String[] payloads = lines[i].substring(9).split(" ");
				if(payloads.length != 2) {
					StringBuilder sb = new StringBuilder();
					sb.append("Error: Invalid SIP payload format.");
					if(payloads.length == 1)
						sb.append(payloads[0]);
					MediaDebug.Log(sb.toString());
					continue;
				}
				String[] info = payloads[1].split("/");
				GoogleSessionPayload payload = new GoogleSessionPayload();
				int id = Integer.parseInt(payloads[0]);
				String name = info[0];
				int clockrate = Integer.parseInt(info[1]);
				payload.setAudioID(id)
					.setName(name).setClockrate(clockrate);
				
				localPayloads.add(payload);
			}else if(lines[i].indexOf("a=cver:") == 0){
				// "a=cver:X" splits into exactly two parts and X becomes meMediaVersion. This
				// happens even when parsing matched payloads.
				String[] infos = lines[i].split("\\:");
				
				if(infos.length != 2){
					MediaDebug.Log("Error: Invalid Version format.");
					continue;
				}
				
				this.meMediaVersion = infos[1];
			}	
		}
	}
	
	// process the response of remote party
	private int processRemoteOffer() {
		MediaDebug.Log("----processRemoteOffer----");
		INgnMediaService mediaService = NgnEngine.getInstance()
				.getMediaService();
		String sdp = getRemoteSDP();	
		
		int result = mediaService.processRemoteOfferWithSessionId(
				mediaSessionID, sdp);
		mediaService.startMediaSession(mediaSessionID);
		
		return result;
	}
	
	private boolean isPeerGoogleVoice(){
		// Requires "@voice.google.com" after index 0 of the remote JID.
		return remoteJID.indexOf("@voice.google.com") > 0;
	}
	
	/**
	 * Rebuilds the peer's offer as SDP text. Each payload ID is appended to the m=audio line, so
	 * payloads 0 and 8 give "m=audio 0 RTP/AVP 0 8". Remote candidates become a=alt lines numbered
	 * from 1, followed by one a=rtpmap line for each payload.
	 */
	private String getRemoteSDP(){
		StringBuilder sb = new StringBuilder();
		int i;
		
		if(isBothMonkeyUser())
			sb.append("v=" + this.peerMediaVersion + "\r\n");
		else
			sb.append("v=0\r\n");
		
		sb.append("o=initiator ").append(this.mediaSessionID).append(" 2890842807 IN IP4 ").append("192.168.0.0").append("\r\n");
		sb.append("s=-\r\n");
		sb.append("c=IN IP4 ").append("192.168.0.0").append("\r\n");
		sb.append("t=0 0\r\n");
		sb.append("m=audio ").append(0);
		sb.append(" ").append("RTP/AVP");
		for(i = 0; i < remotePayloads.size(); ++i){
			GoogleSessionPayload p = (GoogleSessionPayload)remotePayloads.get(i);
			sb.append(" ").append(p.getAudioID());
		}
		sb.append("\r\n");
		sb.append("c=IN IP4 ").append("192.168.0.0").append("\r\n");
		for(i = 0; i < remoteCandidates.size(); ++i){
			GoogleSessionCandidate c = (GoogleSessionCandidate)remoteCandidates.get(i);
			sb.append("a=alt:").append(i+1).append(" ").append(c.getPreference());
			sb.append(" : ").append(c.getUsername()).append(" ").append(c.getPassword());
			sb.append(" ").append(c.getAddress()).append(" ").append(c.getPort());
			sb.append("\r\n");
		}
		sb.append("a=ptime:20\r\n");
		
		for(i = 0; i < remotePayloads.size(); ++i){
			GoogleSessionPayload p = (GoogleSessionPayload)remotePayloads.get(i);	
			
			sb.append("a=rtpmap:").append(p.getAudioID()).append(" ")
				.append(p.getName()).append("/").append(p.getClockrate()).append("\r\n");
		}
		return sb.toString();
	}
	
	/**
	 * Lists candidates from offset to the end. The list index serves as the candidate ID, so
	 * numbering stays unique across batches: with offset 2 and 3 candidates, one line
	 * "a=candidate:2 1 UDP ..." is produced. The result is empty when offset is at or past the
	 * size.
	 */
	private String getRemoteCandidatesSDP(int offset){
		int i;
		StringBuilder sb = new StringBuilder();
		for(i = offset; i < remoteCandidates.size(); ++i){
			GoogleSessionCandidate c = (GoogleSessionCandidate)remoteCandidates.get(i);
			sb.append("a=candidate:").append(i).append(" 1 UDP ");
			sb.append(c.getPreference()).append(" ");
			sb.append(c.getAddress()).append(" ");
			sb.append(c.getPort()).append(" ").append("typ").append(" ");
			sb.append(c.getType()).append(" ").append(c.getUsername()).append(" ");
			sb.append(c.getPassword()).append("\r\n");
		}
		
		return sb.toString();
	}

	/**
	 * Checks in priority order relay, then stun, then peer, with Direct as the default. Text
	 * containing both " stun " and " relay " yields "Relay".
	 */
	private String parseNATType(String info) {
		String natName;
		if (info.contains(Relay))
			natName = "Relay";
		else {
			if (info.contains(Stun))
				natName = "Stun";
			else {
				if (info.contains(Peer))
					natName = "Peer";
				else
					natName = "Direct";
			}
		}

		return natName;

	}

}
