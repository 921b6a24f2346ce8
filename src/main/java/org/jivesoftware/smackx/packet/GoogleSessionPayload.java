/*
 * Holds one codec entry (numeric id, name and clock rate) and renders it as a pho:payload-type
 * element. It is not itself an extension; GoogleSessionDescription writes it inside its own
 * element, which declares the pho prefix.
 */
package org.jivesoftware.smackx.packet;

public class GoogleSessionPayload
{

    public static String ELEMENTNAME = "payload-type";
    private int audioID;
    private int clockrate;
    private String name;

    public GoogleSessionPayload()
    {
    }

    public int getAudioID()
    {
        return audioID;
    }

    public int getClockrate()
    {
        return clockrate;
    }

    public String getName()
    {
        return name;
    }

    public GoogleSessionPayload setAudioID(int audioID)
    {
        this.audioID = audioID;
        return this;
    }

    public GoogleSessionPayload setClockrate(int clockrate)
    {
        this.clockrate = clockrate;
        return this;
    }

    public GoogleSessionPayload setName(String name)
    {
        this.name = name;
        return this;
    }

    public String toXML()
    {
        StringBuilder stringbuilder = new StringBuilder();
        stringbuilder.append("<pho:").append(ELEMENTNAME);
        // id is always written, so a payload whose id was never set reports id="0".
        stringbuilder.append(" id=\"").append(audioID).append("\"");
        if (name != null)
        {
            stringbuilder.append(" name=\"").append(name).append("\"");
        }
        stringbuilder.append(" clockrate=\"");
        // Non-positive rates fall back to 8000: a clockrate of 0 or -1 writes clockrate="8000",
        // while 16000 is written as is.
        if (clockrate <= 0)
        {
            stringbuilder.append("8000");
        } else
        {
            stringbuilder.append(clockrate);
        }
        stringbuilder.append("\"");
        stringbuilder.append("/>");
        return stringbuilder.toString();
    }
}
