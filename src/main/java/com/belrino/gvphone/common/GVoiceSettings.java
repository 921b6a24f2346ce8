/*
 * Holds process-wide state as public static fields: call and connection flags, UI selections,
 * counters, notification switches, drawable id tables and three contact lists. It also holds one
 * GtalkVoice and one GVoice client, both created when the class is first loaded. There is no
 * instance state and nothing guards access, so every class that reads or writes a field shares the
 * same value. Only the loading flag has an atomic type, and this class never assigns it. The one
 * method rearranges a fixed literal into a new string.
 */
package com.belrino.gvphone.common;

import android.support.v4.util.LruCache;

import com.tormerio.chatlib.GtalkVoice;
import com.tormerio.gvoice.GVoice;
import com.belrino.gvphone.R;
import com.belrino.gvphone.model.ActivityName;

import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

public class GVoiceSettings {
    static public AtomicBoolean loadingFlag;

    static public int pendingIndex = 0;

    static public boolean muted = false;
    static public boolean autoAnswer = false;
    static public float dimensionScale;

    static public float offsetScale;

    /**
     * Created once during class initialization, so every caller that uses this field talks to the
     * same client object.
     */
    static public GtalkVoice gtalkVoice = new GtalkVoice();

    /**
     * Same as the chat client above: one shared instance, built when the class loads.
     */
    static public com.tormerio.gvoice.GVoice gvoice = new GVoice();

    static public String currentAccount ;

    static public String selfJid;
    static public String selectedContactId;

    /** Whether call is currently ringing. */
    static public boolean callRinging;

    /** Whether in a call. */
    static public boolean inCall;

    static public String statusText;

    static public String pendingText;

    static public String searchKeyword;

    static public boolean favoritesAvatarOption = true;

    static public ActivityName activeCall;

    static public boolean keypadVisible;

    static public boolean vibrateOnMessage;

    static public boolean gtalkConnected;

    static public boolean initialized;

    static public int callState;

    static public int unreadCount = 0;

    static public int sortMode = 0;

    static public int selectedTab = 0;

    static public int filterMode = 0;

    static public int contactCount = 0;

    /** The list of known contact categories. */
    static public String contactFilterLabels[] = {
            "All Contacts",
            "GTalk Contacts",
            "Phone Contacts"
    };

    /** The selectable presence states. */
    static public String presenceLabels[] = { "Available", "Busy", "Offline" };
    static public int selectedPresence = 0;

    static public int retryCount = 0;
    static public int lastStatus = 0;

    /**
     * These constants hold enum ordinals rather than the enum values, so they depend on the
     * declaration order in GVoice.GVOICE_ACCOUNT_LEVEL. They let an int level be compared
     * directly, for example against levelPrimary.
     */
    static public final int levelUnknown = GVoice.GVOICE_ACCOUNT_LEVEL.UNKNOWN
            .ordinal();
    static public final int levelPrimary = GVoice.GVOICE_ACCOUNT_LEVEL.PRIMARY
            .ordinal();
    static public final int levelIntermediate = GVoice.GVOICE_ACCOUNT_LEVEL.INTERMEDIATE
            .ordinal();
    static public final int levelAdvanced = GVoice.GVOICE_ACCOUNT_LEVEL.ADVANCED
            .ordinal();

    /**
     * Raw-typed and never created here, so it stays null until some other class assigns a cache.
     */
    static public LruCache imageCache;

    /**
     * Four drawable ids at indexes 0 to 3, so an index used here must stay within that range.
     */
    static public int[] messageIcons = {
            R.drawable.monkey_android_freemessage_1,
            R.drawable.monkey_android_freemessage_2,
            R.drawable.monkey_android_freemessage_3,
            R.drawable.monkey_android_freemessage_4
    };

    static public int[] callIcons = {
            R.drawable.monkey_android_freecall_1,
            R.drawable.monkey_android_freecall_2,
            R.drawable.monkey_android_freecall_3,
            R.drawable.monkey_android_freecall_4
    };

    /** Builds a string by swapping the 4-character segments of a fixed text. */
    @SuppressWarnings("static-access")
    static public String joinSegments() {
        String temp = "Iu[KTZp]pri/i}96";
        // The segments are taken as characters 4-7, 0-3, 12-15 and 8-11. The result holds the same
        // 16 characters, with each neighbouring pair of 4-character blocks swapped.
        return new StringBuffer().append(temp.subSequence(4, 8)).
                append(temp.subSequence(0, 4)).
                append(temp.subSequence(12, 16)).
                append(temp.subSequence(8, 12)).
                toString();
    }

    static public int[] contactTypeIcons = {
            R.drawable.monkey_contact_incoming_icon,
            R.drawable.monkey_contact_outgoing_icon,
            R.drawable.monkey_contact_misscalling_icon
    };

    /**
     * This table and onlineStatusNoCallIcons each have four entries and share the same drawable at
     * index 0. A single status index therefore picks the matching icon from either table.
     */
    static public int[] onlineStatusIcons = {
            R.drawable.monkey_android_main_status_call_offline,
            R.drawable.monkey_android_main_status_call_donotdisturb,
            R.drawable.monkey_android_main_away,
            R.drawable.monkey_android_main_status_call_online
    };

    static public int[] onlineStatusNoCallIcons = {
            R.drawable.monkey_android_main_status_call_offline,
            R.drawable.monkey_android_main_busy_nocall,
            R.drawable.monkey_android_main_away_nocall,
            R.drawable.monkey_android_main_online_nocall
    };

    static public int lastNotifyId = 0;
    static public float fadeAlpha = 0;

    public static String displayName;

    static public String callingOutReceiverAction = "com.tormerio.belrino.service.CallingOutReceiver";

    public static int messageCount = 0;

    public static String nameKey = "name";

    public static boolean showNotifications = true;
    public static boolean vibrateEnabled = true;
    public static boolean playSounds = true;
    public static boolean showMissedCalls = true;
    public static boolean showMessagePreview = true;
    public static int retryDelay = 0;
    public static String directLabel = "Direct";
    public static String otherLabel = "Other";
    public static int dialMode = 0;


    public static boolean pendingSync = false;
    public static boolean syncRunning = false;
    public static boolean enableCache = true;

    public static int maxEntries = 0;


    /**
     * These are raw Vectors, so the element type is not checked. Vector synchronizes each single
     * call, but not a sequence of calls.
     */
    public static Vector gtalkContacts = new Vector();
    public static Vector gvoiceContacts = new Vector();
    public static Vector phoneContacts = new Vector();

}
