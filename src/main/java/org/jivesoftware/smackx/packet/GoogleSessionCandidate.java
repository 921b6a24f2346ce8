/*
 * Describes one transport candidate (address, port, credentials, preference, protocol, network and
 * kind) and serializes it as a self-closing ses:candidate element. Setters return the same object
 * so a candidate can be built in one chained expression. Assign copies every field from another
 * candidate. The element declares no namespace of its own. The ses prefix is bound by the session
 * element that GoogleSession writes when the candidate is one of its extensions.
 */
package org.jivesoftware.smackx.packet;

import org.jivesoftware.smack.packet.PacketExtension;

public class GoogleSessionCandidate
    implements PacketExtension
{

    /**
     * Public, static and not final, so reassigning it changes the element name for every instance,
     * both in getElementName and in toXML.
     */
    public static String ELEMENTNAME = "candidate";
    public static String NAMESPACE = "";
    private String address;
    private int generation;
    private String name;
    private String network;
    private String password;
    private int port;
    /**
     * Written with Java float formatting, so a preference of 1 appears as 1.0.
     */
    private float preference;
    private String protocol;
    /**
     * The constants are lowercase, so toString gives the attribute value directly, for example
     * relay.
     */
    private Type type;
    private String username;

    public GoogleSessionCandidate()
    {
    }

    /**
     * Copies all ten fields from the argument. Strings and the enum are shared by reference, which
     * is harmless since both are immutable. A null argument throws NullPointerException.
     */
    public void Assign(GoogleSessionCandidate googlesessioncandidate)
    {
        address = googlesessioncandidate.address;
        port = googlesessioncandidate.port;
        name = googlesessioncandidate.name;
        username = googlesessioncandidate.username;
        password = googlesessioncandidate.password;
        preference = googlesessioncandidate.preference;
        protocol = googlesessioncandidate.protocol;
        generation = googlesessioncandidate.generation;
        network = googlesessioncandidate.network;
        type = googlesessioncandidate.type;
    }

    public String getAddress()
    {
        return address;
    }

    public String getElementName()
    {
        return ELEMENTNAME;
    }

    public int getGeneration()
    {
        return generation;
    }

    public String getName()
    {
        return name;
    }

    public String getNamespace()
    {
        return NAMESPACE;
    }

    public String getNetwork()
    {
        return network;
    }

    public String getPassword()
    {
        return password;
    }

    public int getPort()
    {
        return port;
    }

    public float getPreference()
    {
        return preference;
    }

    public String getProtocol()
    {
        return protocol;
    }

    public Type getType()
    {
        return type;
    }

    public String getUsername()
    {
        return username;
    }

    /**
     * Each setter returns this so calls chain, for example new
     * GoogleSessionCandidate().setAddress(a).setPort(p).
     */
    public GoogleSessionCandidate setAddress(String address)
    {
        this.address = address;
        return this;
    }

    public GoogleSessionCandidate setGeneration(int generation)
    {
        this.generation = generation;
        return this;
    }

    public GoogleSessionCandidate setName(String name)
    {
        this.name = name;
        return this;
    }

    public GoogleSessionCandidate setNetwork(String network)
    {
        this.network = network;
        return this;
    }

    public GoogleSessionCandidate setPassword(String password)
    {
        this.password = password;
        return this;
    }

    public GoogleSessionCandidate setPort(int port)
    {
        this.port = port;
        return this;
    }

    public GoogleSessionCandidate setPreference(float preference)
    {
        this.preference = preference;
        return this;
    }

    public GoogleSessionCandidate setProtocol(String protocol)
    {
        this.protocol = protocol;
        return this;
    }

    public GoogleSessionCandidate setType(Type googlesessioncandidatetype)
    {
        type = googlesessioncandidatetype;
        return this;
    }

    public GoogleSessionCandidate setUsername(String username)
    {
        this.username = username;
        return this;
    }

    /**
     * Null string fields and a zero port are omitted, while preference and generation are always
     * written, even when zero. For example, address h with every other field unset gives
     * <ses:candidate address="h" preference="0.0" generation="0"/>.
     */
    public String toXML()
    {
        StringBuilder stringbuilder = new StringBuilder();
        stringbuilder.append("<ses:").append(ELEMENTNAME);
        if (address != null)
        {
            stringbuilder.append(" address=\"").append(address).append("\"");
        }
        if (getPort() != 0)
        {
            stringbuilder.append(" port=\"").append(port).append("\"");
        }
        if (name != null)
        {
            stringbuilder.append(" name=\"").append(name).append("\"");
        }
        if (username != null)
        {
            stringbuilder.append(" username=\"").append(username).append("\"");
        }
        if (password != null)
        {
            stringbuilder.append(" password=\"").append(password).append("\"");
        }
        stringbuilder.append(" preference=\"").append(preference).append("\"");
        if (protocol != null)
        {
            stringbuilder.append(" protocol=\"").append(protocol).append("\"");
        }
        stringbuilder.append(" generation=\"").append(generation).append("\"");
        if (network != null)
        {
            stringbuilder.append(" network=\"").append(network).append("\"");
        }
        if (type != null)
        {
            stringbuilder.append(" type=\"").append(type.toString()).append("\"");
        }
        stringbuilder.append("/>");
        return stringbuilder.toString();
    }

    public static enum Type
    {
        local,
        stun,
        relay
    }
}
