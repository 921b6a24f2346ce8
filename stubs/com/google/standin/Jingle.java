// Stand-in for Google Talk's voice calls: google:jingleinfo (STUN and a relay on this machine whose create_session
// answers the token it gave), session IQs between friends, and Google Voice's gateway for calls to numbers.
package com.google.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.apache.vysper.xml.fragment.XMLElement;
import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.modules.DefaultModule;
import org.apache.vysper.xmpp.modules.core.base.handler.DefaultIQHandler;
import org.apache.vysper.xmpp.modules.core.base.handler.RelayingIQHandler;
import org.apache.vysper.xmpp.modules.core.im.handler.PresenceHandler;
import org.apache.vysper.xmpp.protocol.HandlerDictionary;
import org.apache.vysper.xmpp.protocol.NamespaceHandlerDictionary;
import org.apache.vysper.xmpp.protocol.NamespaceURIs;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.stanza.IQStanza;
import org.apache.vysper.xmpp.stanza.IQStanzaType;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;
import org.apache.vysper.xmpp.stanza.XMPPCoreStanza;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Jingle extends DefaultModule {
	static final String SESSION = "http://www.google.com/session", PHONE = "http://www.google.com/session/phone";
	private final HttpServer relay;
	private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
	/** The numbers called through Google Voice, the types of the candidates their calls sent, and the calls they
	 * ended (session ids), in order. */
	public final List<String> voiceCalls = new CopyOnWriteArrayList<String>(), voiceCandidates = new CopyOnWriteArrayList<String>(),
			voiceEnded = new CopyOnWriteArrayList<String>();

	Jingle() throws IOException {
		relay = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		relay.createContext("/create_session", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String account = tokens.get(String.valueOf(exchange.getRequestHeaders().getFirst("X-Talk-Google-Relay-Auth")));
				byte[] body = (account == null ? "" : "username=" + account.split("@")[0] + "\npassword="
						+ Integer.toHexString(account.hashCode()) + "\nrelay.ip=127.0.0.1\n").getBytes("UTF-8");
				exchange.sendResponseHeaders(account == null ? 403 : 200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		relay.start();
	}

	void stop() {
		relay.stop(0);
	}

	public String getName() {
		return "google-jingle";
	}

	public String getVersion() {
		return "1";
	}

	@Override
	public List<HandlerDictionary> getHandlerDictionaries() {
		return Arrays.<HandlerDictionary> asList(new NamespaceHandlerDictionary("google:jingleinfo", new JingleInfo()),
				new NamespaceHandlerDictionary(SESSION, new Sessions()),
				new NamespaceHandlerDictionary(NamespaceURIs.JABBER_CLIENT, new Probes()));
	}

	private static Entity from(IQStanza stanza, SessionContext session) {
		return stanza.getFrom() != null ? stanza.getFrom() : session.getInitiatingEntity();
	}

	/** The account's STUN server and a relay token for it (the relay is reached over HTTP as host:port). */
	private class JingleInfo extends DefaultIQHandler {
		@Override
		protected boolean verifyNamespace(Stanza stanza) {
			return true;
		}

		@Override
		protected Stanza handleGet(IQStanza stanza, ServerRuntimeContext context, SessionContext session) {
			Entity user = from(stanza, session);
			String token = UUID.randomUUID().toString();
			tokens.put(token, user.getBareJID().getFullQualifiedName());
			String port = String.valueOf(relay.getAddress().getPort());
			return StanzaBuilder.createIQStanza(null, user, IQStanzaType.RESULT, stanza.getID())
					.startInnerElement("query", "google:jingleinfo").startInnerElement("stun", "google:jingleinfo")
					.startInnerElement("server", "google:jingleinfo").addAttribute("host", "127.0.0.1").addAttribute("udp", port)
					.endInnerElement().endInnerElement().startInnerElement("relay", "google:jingleinfo")
					.startInnerElement("token", "google:jingleinfo").addText(token).endInnerElement()
					.startInnerElement("server", "google:jingleinfo").addAttribute("host", "127.0.0.1:" + port)
					.addAttribute("udp", port).endInnerElement().endInnerElement().endInnerElement().build();
		}
	}

	/** Session IQs go on to the friend they name; those to a number go to Google Voice's gateway. */
	private class Sessions extends RelayingIQHandler {
		@Override
		protected Stanza executeIQLogic(IQStanza stanza, ServerRuntimeContext context, boolean outbound, SessionContext session) {
			Entity to = stanza.getTo();
			if (!outbound || to == null || !"voice.google.com".equals(to.getDomain()))
				return super.executeIQLogic(stanza, context, outbound, session);
			return voice(stanza, from(stanza, session), session);
		}
	}

	/** A presence probe is answered from each of the contact's clients, by its full address as on Google Talk (Vysper
	 * answers from the bare one), so that calls reach the client. */
	private static class Probes extends PresenceHandler {
		@Override
		public boolean verify(Stanza stanza) {
			return super.verify(stanza) && "probe".equals(stanza.getAttributeValue("type"));
		}

		@Override
		protected Stanza executeCore(XMPPCoreStanza stanza, ServerRuntimeContext context, boolean outbound, SessionContext session) {
			Entity to = stanza.getTo();
			if (!outbound && to != null && !to.isResourceSet())
				stanza = XMPPCoreStanza.getWrapper(StanzaBuilder.createForward(stanza, null,
						new EntityImpl(to, context.getResourceRegistry().getUniqueResourceForSession(session))).build());
			return super.executeCore(stanza, context, outbound, session);
		}
	}

	/** Google Voice: a call to a bare number is redirected to the gateway's own address for it (a number that is no
	 * phone number is not found); there the number picks up at once (its candidate, then its accept of the first
	 * payload offered). */
	private Stanza voice(IQStanza stanza, Entity caller, SessionContext session) {
		Entity phone = stanza.getTo();
		XMLElement call = stanza.getFirstInnerElement();
		String type = call.getAttributeValue("type");
		if (!phone.isResourceSet()) {
			if (!phone.getNode().matches("\\+\\d{8,15}"))
				return StanzaBuilder.createIQStanza(phone, caller, IQStanzaType.ERROR, stanza.getID())
						.startInnerElement("error", NamespaceURIs.JABBER_CLIENT).addAttribute("code", "404")
						.addAttribute("type", "cancel").startInnerElement("item-not-found",
								NamespaceURIs.URN_IETF_PARAMS_XML_NS_XMPP_STANZAS).endInnerElement().endInnerElement().build();
			voiceCalls.add(phone.getNode());
			String target = "xmpp:" + phone.getFullQualifiedName() + "/srvres-" + voiceCalls.size();
			return session(phone, caller, IQStanzaType.ERROR, stanza.getID(), call, type).endInnerElement()
					.startInnerElement("error", NamespaceURIs.JABBER_CLIENT).addAttribute("code", "302")
					.addAttribute("type", "modify").startInnerElement("redirect", NamespaceURIs.URN_IETF_PARAMS_XML_NS_XMPP_STANZAS)
					.addText(target).endInnerElement().startInnerElement("redirect", SESSION).addText(target)
					.endInnerElement().endInnerElement().build();
		}
		session.getResponseWriter().write(StanzaBuilder.createIQStanza(phone, caller, IQStanzaType.RESULT, stanza.getID()).build());
		if ("candidates".equals(type)) {
			voiceCandidates.add(call.getFirstInnerElement().getAttributeValue("type"));
		} else if ("terminate".equals(type) || "reject".equals(type)) {
			voiceEnded.add(call.getAttributeValue("id"));
		} else if ("initiate".equals(type)) {
			XMLElement payload = call.getFirstInnerElement().getFirstInnerElement();
			String id = UUID.randomUUID().toString();
			session.getResponseWriter().write(session(phone, caller, IQStanzaType.SET, id, call, "candidates")
					.startInnerElement("candidate", SESSION).addAttribute("address", "127.0.0.1").addAttribute("port", "5004")
					.addAttribute("name", "rtp").addAttribute("username", "gv").addAttribute("password", phone.getNode())
					.addAttribute("preference", "1.0").addAttribute("protocol", "udp").addAttribute("generation", "0")
					.addAttribute("network", "en0").addAttribute("type", "local").endInnerElement().build());
			session.getResponseWriter().write(session(phone, caller, IQStanzaType.SET, id + "-accept", call, "accept")
					.startInnerElement("description", PHONE).startInnerElement("payload-type", PHONE)
					.addAttribute("id", payload.getAttributeValue("id")).addAttribute("name", payload.getAttributeValue("name"))
					.addAttribute("clockrate", payload.getAttributeValue("clockrate")).endInnerElement().endInnerElement().build());
		}
		return null;
	}

	private static StanzaBuilder session(Entity phone, Entity caller, IQStanzaType iq, String id, XMLElement call, String type) {
		return StanzaBuilder.createIQStanza(phone, caller, iq, id)
				.startInnerElement("session", SESSION).addAttribute("type", type).addAttribute("id", call.getAttributeValue("id"))
				.addAttribute("initiator", call.getAttributeValue("initiator"));
	}
}
