// Stand-in for Google Talk: an XMPP server (Apache Vysper) for the stand-in's accounts, their rosters and vCards,
// over TLS with the stand-in's certificate, on 127.0.0.1 and a port the system picks.
package com.google.standin;

import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.apache.vysper.xml.fragment.XMLElement;
import org.apache.vysper.mina.StanzaLoggingFilter;
import org.apache.vysper.mina.XmppIoHandlerAdapter;
import org.apache.vysper.mina.codec.XMPPProtocolCodecFactory;
import org.apache.vysper.storage.OpenStorageProviderRegistry;
import org.apache.vysper.storage.StorageProvider;
import org.apache.vysper.storage.StorageProviderRegistry;
import org.apache.vysper.storage.inmemory.MemoryStorageProviderRegistry;
import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.authorization.AccountManagement;
import org.apache.vysper.xmpp.delivery.LocalDeliveryUtils;
import org.apache.vysper.xmpp.delivery.failure.IgnoreFailureStrategy;
import org.apache.vysper.xmpp.modules.core.im.handler.PresenceHandler;
import org.apache.vysper.xmpp.modules.extension.xep0054_vcardtemp.VcardTempIQHandler;
import org.apache.vysper.xmpp.modules.extension.xep0054_vcardtemp.VcardTempModule;
import org.apache.vysper.xmpp.modules.extension.xep0119_xmppping.XmppPingModule;
import org.apache.vysper.xmpp.modules.roster.RosterItem;
import org.apache.vysper.xmpp.modules.roster.SubscriptionType;
import org.apache.vysper.xmpp.modules.roster.persistence.MemoryRosterManager;
import org.apache.vysper.xmpp.modules.roster.persistence.RosterManager;
import org.apache.vysper.xmpp.modules.roster.RosterStanzaUtils;
import org.apache.vysper.xmpp.stanza.IQStanza;
import org.apache.vysper.xmpp.stanza.IQStanzaType;
import org.apache.vysper.xmpp.stanza.PresenceStanzaType;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;
import org.apache.vysper.xmpp.state.resourcebinding.ResourceRegistry;
import org.apache.vysper.xmpp.protocol.NamespaceHandlerDictionary;
import org.apache.vysper.xmpp.protocol.NamespaceURIs;
import org.apache.vysper.xmpp.protocol.HandlerDictionary;
import org.apache.vysper.xmpp.protocol.ProtocolWorker;
import org.apache.vysper.xmpp.protocol.QueuedStanzaProcessor;
import org.apache.vysper.xmpp.server.DefaultServerRuntimeContext;
import org.apache.vysper.xmpp.server.Endpoint;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.server.XMPPServer;
import org.apache.vysper.xmpp.stanza.PresenceStanza;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.XMPPCoreStanza;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class TalkServer {
	private final XMPPServer server = new XMPPServer("gmail.com");
	private final StorageProviderRegistry storage = new MemoryStorageProviderRegistry();
	private final NioSocketAcceptor acceptor = new NioSocketAcceptor();
	/** Voice calls: jingleinfo with its relay, session IQs, Google Voice's gateway. */
	public final Jingle jingle = new Jingle();

	TalkServer(Google google) throws Exception {
		((OpenStorageProviderRegistry) storage).setEntries(Collections
				.<Class<? extends StorageProvider>, StorageProvider> singletonMap(RosterManager.class, new Rosters()));
		server.setStorageProviderRegistry(storage);
		server.setTLSCertificateInfo(new FileInputStream(Google.keystore()), Google.KEY_PASSWORD);
		server.addEndpoint(new Endpoint() {
			public void setServerRuntimeContext(ServerRuntimeContext context) {
				inOrder(context);
				DefaultIoFilterChainBuilder filters = new DefaultIoFilterChainBuilder();
				filters.addLast("xmppCodec", new ProtocolCodecFilter(new XMPPProtocolCodecFactory()));
				filters.addLast("loggingFilter", new StanzaLoggingFilter());
				acceptor.setFilterChainBuilder(filters);
				XmppIoHandlerAdapter handler = new XmppIoHandlerAdapter();
				handler.setServerRuntimeContext(context);
				acceptor.setHandler(handler);
			}

			public void start() throws IOException {
				acceptor.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
			}

			public void stop() {
				acceptor.unbind();
				acceptor.dispose();
			}
		});
		server.start();
		server.addModule(new VcardTempModule() {
			@Override
			protected void addHandlerDictionaries(List<HandlerDictionary> dictionaries) {
				dictionaries.add(new NamespaceHandlerDictionary("vcard-temp", new Vcards()));
			}
		});
		server.addModule(jingle);
		server.addModule(new XmppPingModule());
		((DefaultServerRuntimeContext) server.getServerRuntimeContext()).addDictionary(new NamespaceHandlerDictionary(
				NamespaceURIs.JABBER_CLIENT, new Answers()));
	}

	/**
	 * Vysper 0.7 hands a session's stanzas to a pool of ten threads, so a reply can overtake the one before it, or race
	 * the stream's restart and go out with a second XML declaration, which the client cannot parse: one thread takes
	 * them in the order they came, as one connection to Google did.
	 */
	private static void inOrder(ServerRuntimeContext context) {
		try {
			Field processor = DefaultServerRuntimeContext.class.getDeclaredField("stanzaProcessor");
			processor.setAccessible(true);
			processor.set(context, new QueuedStanzaProcessor(new ProtocolWorker()) {
				{
					executor.shutdown();
					executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
						public Thread newThread(Runnable work) {
							Thread thread = new Thread(work, "Talk stand-in stanzas");
							thread.setDaemon(true);
							return thread;
						}
					});
				}
			});
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	public String host() {
		return "localhost";
	}

	public int port() {
		return acceptor.getLocalAddress().getPort();
	}

	void addUser(String email, String password) throws Exception {
		((AccountManagement) storage.retrieve(AccountManagement.class)).addUser(EntityImpl.parse(email), password);
	}

	/** Makes two accounts friends: each is on the other's roster with a subscription both ways. */
	public void befriend(String a, String b) throws Exception {
		RosterManager rosters = (RosterManager) storage.retrieve(RosterManager.class);
		Entity one = EntityImpl.parse(a), other = EntityImpl.parse(b);
		rosters.addContact(one, new RosterItem(other, b.split("@")[0], SubscriptionType.BOTH, null));
		rosters.addContact(other, new RosterItem(one, a.split("@")[0], SubscriptionType.BOTH, null));
	}

	/** The contact's entry on the account's roster (subscription, request awaiting an answer), or null. */
	public RosterItem contact(String owner, String contact) throws Exception {
		return ((RosterManager) storage.retrieve(RosterManager.class)).getContact(EntityImpl.parse(owner),
				EntityImpl.parse(contact));
	}

	/** The contact accepts the account's friend request on Google Talk: they become friends both ways, and the
	 * account's clients get the roster change and the acceptance. */
	public void accept(String contact, String account) throws Exception {
		befriend(account, contact);
		Entity user = EntityImpl.parse(account);
		ResourceRegistry registry = server.getServerRuntimeContext().getResourceRegistry();
		for (String resource : registry.getInterestedResources(user)) {
			LocalDeliveryUtils.relayToResourceDirectly(registry, resource, RosterStanzaUtils.createRosterItemPushIQ(
					new EntityImpl(user, resource), "push-" + contact, contact(account, contact)));
			LocalDeliveryUtils.relayToResourceDirectly(registry, resource, StanzaBuilder.createPresenceStanza(
					EntityImpl.parse(contact), user, null, PresenceStanzaType.SUBSCRIBED, null, null).build());
		}
	}

	/** Gmail's new-mail notice, which also tells of a new Voice SMS, to the account's signed-in clients. */
	void newMail(String email) throws Exception {
		Entity user = EntityImpl.parse(email);
		ResourceRegistry registry = server.getServerRuntimeContext().getResourceRegistry();
		for (String resource : registry.getInterestedResources(user))
			LocalDeliveryUtils.relayToResourceDirectly(registry, resource, StanzaBuilder.createIQStanza(user,
					new EntityImpl(user, resource), IQStanzaType.SET, "mail-" + System.nanoTime())
					.startInnerElement("new-mail", "google:mail:notify").endInnerElement().build());
	}

	/** Whether a client of this account is signed in and available. */
	public boolean isOnline(String email) throws Exception {
		return !server.getServerRuntimeContext().getResourceRegistry().getAvailableResources(EntityImpl.parse(email))
				.isEmpty();
	}

	/** The show of the account's latest presence (dnd when busy, away...), null when plainly available or never seen. */
	public String show(String email) throws Exception {
		PresenceStanza presence = server.getServerRuntimeContext().getPresenceCache().getForBareJID(EntityImpl.parse(email));
		return presence == null ? null : presence.getShow();
	}

	void stop() {
		server.stop();
		jingle.stop();
	}

	/**
	 * A user's answer to a friend request, after Vysper's own handling: the requester hears it (Vysper tells him
	 * neither answer), and an approval makes them friends both ways, as accept() does: each one's clients get the
	 * roster change, and the requester's presence reaches the user.
	 */
	private class Answers extends PresenceHandler {
		@Override
		public boolean verify(Stanza stanza) {
			return super.verify(stanza) && String.valueOf(stanza.getAttributeValue("type")).endsWith("subscribed");
		}

		@Override
		protected Stanza executeCore(XMPPCoreStanza stanza, ServerRuntimeContext context, boolean outbound, SessionContext session) {
			Stanza answer = super.executeCore(stanza, context, outbound, session);
			if (!outbound) {
				session.getResponseWriter().write(stanza);
			} else if ("subscribed".equals(stanza.getAttributeValue("type"))) {
				ResourceRegistry registry = context.getResourceRegistry();
				Entity user = new EntityImpl(session.getInitiatingEntity(), registry.getUniqueResourceForSession(session));
				Entity[] friends = { user.getBareJID(), stanza.getTo().getBareJID() };
				try {
					befriend(friends[0].getFullQualifiedName(), friends[1].getFullQualifiedName());
					for (int i = 0; i < 2; i++) {
						for (String resource : registry.getInterestedResources(friends[i]))
							LocalDeliveryUtils.relayToResourceDirectly(registry, resource, RosterStanzaUtils.createRosterItemPushIQ(
									new EntityImpl(friends[i], resource), "push-" + friends[1 - i], contact(
											friends[i].getFullQualifiedName(), friends[1 - i].getFullQualifiedName())));
					}
					context.getStanzaRelay().relay(friends[1], StanzaBuilder.createPresenceStanza(user, friends[1], null,
							PresenceStanzaType.PROBE, null, null).build(), new IgnoreFailureStrategy());
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
			return answer;
		}
	}

	/** Each account's vCard, as Google Talk kept it: its own client sets it, anyone's client gets it (Vysper 0.7 keeps
	 * none in memory, and would answer a kept one as text). */
	private static class Vcards extends VcardTempIQHandler {
		private final Map<Entity, XMLElement> cards = new ConcurrentHashMap<Entity, XMLElement>();

		@Override
		protected Stanza handleSet(IQStanza stanza, ServerRuntimeContext server, SessionContext session) {
			cards.put(session.getInitiatingEntity().getBareJID(), stanza.getFirstInnerElement());
			return StanzaBuilder.createIQStanza(null, stanza.getFrom(), IQStanzaType.RESULT, stanza.getID()).build();
		}

		@Override
		protected Stanza handleGet(IQStanza stanza, ServerRuntimeContext server, SessionContext session) {
			XMLElement card = cards.get((stanza.getTo() != null ? stanza.getTo() : session.getInitiatingEntity()).getBareJID());
			StanzaBuilder answer = StanzaBuilder.createIQStanza(stanza.getTo(), stanza.getFrom(), IQStanzaType.RESULT,
					stanza.getID());
			return (card == null ? answer.startInnerElement("vCard", "vcard-temp").endInnerElement()
					: answer.addPreparedElement(card)).build();
		}
	}

	/** Vysper's rosters in memory, except that removing a contact takes him off, as on Google Talk. */
	private static class Rosters extends MemoryRosterManager {
		@Override
		public void removeContact(Entity user, Entity contact) {
			for (Iterator<RosterItem> items = retrieve(user).iterator(); items.hasNext();) {
				if (items.next().getJid().getBareJID().equals(contact.getBareJID()))
					items.remove();
			}
		}
	}
}
