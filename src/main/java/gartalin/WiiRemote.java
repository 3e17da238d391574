package gartalin;

import java.awt.GraphicsDevice;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Rectangle;
import java.awt.Robot;
import java.io.IOException;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;

import javax.bluetooth.L2CAPConnection;
import javax.microedition.io.Connector;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

import gartalin.event.WRAccelerationEvent;
import gartalin.event.WRButtonEvent;
import gartalin.event.WRClassicControllerExtensionEvent;
import gartalin.event.WRCombinedEvent;
import gartalin.event.WRDataEvent;
import gartalin.event.WRDrumExtensionEvent;
import gartalin.event.WRExtensionEvent;
import gartalin.event.WRGuitarExtensionEvent;
import gartalin.event.WRIREvent;
import gartalin.event.WRNunchukExtensionEvent;
import gartalin.event.WRStatusEvent;
import gartalin.event.WiiRemoteListener;

/**
 * The class for a generic Nintendo WiiRemote - the controller used on the Nintendo console. All
 * communication with a WiiRemote is done using this class through the connections opened on the
 * URL given to this classes constructor.
 * <br><br>
 * To find the current extension, call getExtension(). If a null object is returned, no extension
 * is attached. Any number of extensions (and types) may be disconnected and reconnected to one
 * WiiRemote over its lifetime.
 */
public class WiiRemote implements WiiDevice {

    /**
     * The socket for sending packets to the WiiRemote.
     */
    private L2CAPConnection sendCon;
    /**
     * The socket for receiving packets from the WiiRemote.
     */
    private L2CAPConnection receiveCon;
    /**
     * The WiiRemote's bluetooth address.
     */
    private String btAddress;
    /**
     * Whether the WiiRemote is connected yet.
     */
    private boolean connected;
    /**
     * Thread that listens for packets from the
     * WiiRemote and passes them off to eventThread for processing.
     */
    private Thread commandListener;
    /**
     * Thread that processes the listeners that have been added and given off
     * commandListener
     */
    private Thread eventThread;
    /**
     * The list of listeners for WiiRemote events.
     */
    private CopyOnWriteArrayList<WiiRemoteListener> listeners;
    /**
     * The queue of button packets used for synchronization between the two threads
     */
    private BlockingQueue<byte[]> eventQueue;
    /**
     * This object is needed to keep the magic from happening when reading data from the
     * memory of the WiiRemote.
     */
    private Object dataReadSync;
    /**
     * This object is needed to keep the magic from happening when writing data to the
     * memory of the WiiRemote.
     */
    private Object dataWriteSync;
    /**
     * This object is needed to keep the magic from happening when creating button events.
     */
    private Object buttonInputSync;
    /**
     * This object is needed to keep the magic from happening when messing with the
     * memory of the WiiRemote.
     */
    private Object memorySync;
    /**
     * This object is needed to keep the magic from happening when enabling/disabling
     * aspects of the WiiRemote.
     */
    private Object enableSync;
    /**
     * This object is needed to keep the magic from happening when passing through.
     */
    private Object passthroughSync;
    /**
     * WiiRemote mouse
     * <u>Not API!</u>
     * @see WiiRemoteMouse
     */
    private WiiRemoteMouse mouse;
    /**
     * The current illumination status of the four LED lights on the WiiRemote.
     */
    private boolean[] LEDLights;
    /**
     * The last WRButtonEvent that this WiiRemote processed.
     */
    private WRButtonEvent lastButtonEvent;
    /**
     * Whether accelerometer is being reported.
     */
    private boolean isAccelerometerEnabled;
    /**
     * Whether IR sensor is being reported.
     */
    private boolean isIRSensorEnabled;
    /**
     * The mode of the IR sensor. Can be {@link WRIREvent#BASIC}, {@link WRIREvent#EXTENDED}, or {@link WRIREvent#FULL}.
     */
    private int IRMode;
    /**
     * Whether the extension is enabled.
     */
    private boolean isExtensionEnabled;
    /**
     * Whether an extension is connected to the WiiRemote.
     */
    private boolean isExtensionConnected;
    /**
     * Set when the extension was disconnected and the listeners have not been told yet.
     */
    private boolean wasExtensionConnected;
    /**
     * Whether the passthrough extension is enabled.
     */
    private boolean isPassthroughExtensionEnabled;
    /**
     * Is a passthrough-able extension connected?
     */
    private boolean isPassthroughExtensionConnected;
    /**
     * Set when the passthrough extension was disconnected and the listeners have not been told yet.
     */
    private boolean wasPassthroughExtensionConnected;
    /**
     * If checking passthrough extensions.
     */
    private boolean isCheckingPassthrough;
    /**
     * Thread used to make periodic passthrough extension checks.
     */
    private Timer passthroughChecker;
    /**
     * The task that calls the passthrough check.
     */
    private TimerTask passthroughCheckerTask;
    /**
     * Factory used to create WiiRemoteExtensions.
     */
    private WiiRemoteExtensionFactory extensionFactory;
    /**
     * Current calibration data for the accelerometers.
     */
    private AccelerationConstants accelConstants;
    /**
     * Is the speaker enabled?
     */
    private boolean isSpeakerEnabled;
    /**
     * Is the speaker muted?
     */
    private boolean isSpeakerMuted;
    /**
     * Is the speaker playing sound?
     */
    private boolean isPlayingSound;
    /**
     * The format of the sound data.
     */
    private byte speakerFormat;
    /**
     * The volume of the speaker. 0 is mute, 1.0 is full volume.
     */
    private double speakerVolume;
    /**
     * Sample rate divisor (48000 divided by the sample rate).
     */
    private byte speakerSampleRate;
    /**
     * Timer used for playing sounds.
     */
    private Timer speakerTimer;
    /**
     * The thread for reading playing sound data.
     */
    private Thread readSoundDataThread;
    /**
     * Buffer for sound data.
     */
    private byte[][] soundData;
    /**
     * Reports sent by the speaker timer, and reports read into soundData by the reader thread, in
     * playSound.
     */
    private int reportsSent;
    private int reportsProcessed;
    /**
     * Number of slots in the playSound ring buffer; each slot is a 23-byte report.
     */
    private static final int SOUND_DATA_BUFFER = 100000;
    /**
     * The format for sound data of signed 8-bit PCM.
     */
    public static final byte SF_PCM8S = 0x40;
    /**
     * The format for sound data of 4-bit ADPCM sound.
     */
    public static final byte SF_ADPCM4U = 0x00;
    /**
     * Is the WiiRemote currently vibrating?
     */
    private boolean isVibrating;
    /**
     * Is the WiiRemote currently modulated vibrating?
     */
    private boolean isModVibrating;
    /**
     * Is the WiiRemote currently reading data?
     */
    private boolean isReadingData;
    /**
     * Is the WiiRemote currently writing data?
     *
     * @see #isReadingData
     */
    private boolean isWritingData;
    /**
     * The data collected from a data read request.
     */
    private byte[] dataRead;
    /**
     * The amount of data collected from a data read request. This is only used internally and is
     * not reliable.
     */
    private int dataReadSoFar;
    /**
     * The error that occurred while reading data. This value is only temporarily set while reading.
     */
    private int dataReadError;
    /**
     * The index at which to start reading.
     */
    private int dataReadStart;
    /**
     * The number of bytes the current data read request asked for.
     */
    private int dataReadSize;
    /**
     * Whether the WiiRemote is using a mouse.
     */
    private boolean useMouse;
    /**
     * This object is used by GartaLin to push awesomeness onto you.
     */
    private Robot mapRobot;
    /**
     * Vector of maps to run:
     */
    private volatile Vector<ButtonMap> buttonMaps;
    /**
     * A vector containing the ButtonMaps being pushed down.
     */
    private Vector<ButtonMap> buttonMapsP;
    /**
     * Timer for turning the mouse wheel at intervals.
     */
    private Timer mouseWheelTimer;
    /**
     * Is continuous reporting on?
     */
    private boolean isContinuousEnabled;
    /**
     * The last set input report. Used for determining whether and how to set reports. See constants
     * prefixed by "I_" for possible values.
     */
    private byte inputReport;
    //Interleaved packets (accelerometer and IR)
    private byte[] interleavedPacket1;
    /**
     * The current extension plugged into the wiiremote.
     */
    private WiiRemoteExtension extension;
    /**
     * The current passthrough-able extension plugged into the base.
     */
    private WiiRemotePassthroughExtension passthroughExtension;
    /*
     * CONSTANTS:
     */
    //Output channels:
    private static final String O_CHANNEL = "11";
    //Input channels:
    private static final String I_CHANNEL = "13";
    //Output identifiers:
    private static final byte O_LED_LIGHTS = 0x11;
    private static final byte O_SET_REPORT = 0x12;
    /**
     * Output report ids go in packet[1] of outgoing commands; sendCommand fills packet[0].
     */
    private static final byte O_ENABLE_IR1 = 0x13;
    private static final byte O_ENABLE_SPEAKER = 0x14;
    private static final byte O_CONTROLLER_STATUS = 0x15;
    private static final byte O_WRITE_DATA = 0x16;
    private static final byte O_READ_DATA = 0x17;
    private static final byte O_SPEAKER_DATA = 0x18;
    private static final byte O_MUTE_SPEAKER = 0x19;
    private static final byte O_ENABLE_IR2 = 0x1A;
    //Input identifiers:
    private static final byte I_CONTROLLER_STATUS = 0x20;
    private static final byte I_READ_DATA = 0x21;
    private static final byte I_WRITE_DATA = 0x22;
    /**
     * Input report ids arrive in packet[1]. The event code compares them by range (>= I_BUTTONS, and
     * I_EXTENSION2 through I_EXTENSION3) and by their low bits, so their values and order must
     * stay as they are.
     */
    public static final byte I_BUTTONS = 0x30;
    public static final byte I_ACCELEROMETER = 0x31;
    public static final byte I_EXTENSION = 0x32;
    public static final byte I_ACCELEROMETER_IR = 0x33;
    public static final byte I_EXTENSION2 = 0x34;
    public static final byte I_ACCELEROMETER_EXTENSION = 0x35;
    public static final byte I_IR_EXTENSION = 0x36;
    public static final byte I_ACCELEROMETER_IR_EXTENSION = 0x37;
    public static final byte I_EXTENSION3 = 0x3D;
    public static final byte I_INTERLEAVED_ACCELEROMETER_IR1 = 0x3E;
    public static final byte I_INTERLEAVED_ACCELEROMETER_IR2 = 0x3F;

    WiiRemote(String url) throws IOException {
        this.useMouse = true;
        construct(url);
    }

    WiiRemote(String url, boolean useMouse) throws IOException {
        this.useMouse = useMouse;
        construct(url);
    }

    /**
     * Creates an unconnected WiiRemote that uses the given acceleration constants.
     */
    public WiiRemote(AccelerationConstants aC) {
        // Builds an unconnected remote. No channels, threads, listeners or sync objects are
        // created; only the constants and a starting button event are set.
        this.accelConstants = aC;
        this.lastButtonEvent = new WRButtonEvent(this, new byte[4], null);
    }

    /**
     * Connects to the WiiRemote and starts the commandListener, which watches the incoming
     * packets, and the eventThread, which reports them to the rest of the program.
     * This method should not be called from any other constructor!
     *
     * @param url the Bluetooth URL of the device
     */
    private void construct(final String url) throws IOException {
        // Everything after "://" is kept as the address; the channel numbers are appended to url
        // separately below. If url contains no "://", indexOf gives -1 and only the first two
        // characters are dropped.
        this.btAddress = url.substring(url.indexOf("://") + 3);
        final WiiRemote remote = this; //Needed to allow inner access to the object
        //Initialize class variables
        this.listeners = new CopyOnWriteArrayList<WiiRemoteListener>();
        this.eventQueue = new LinkedBlockingQueue<byte[]>();
        // A blank starting event gives createButtonEvent a previous event to compare the first
        // report against.
        this.lastButtonEvent = new WRButtonEvent(this, new byte[4], null);
        this.dataReadSync = new Object();
        this.dataWriteSync = new Object();
        this.buttonInputSync = new Object();
        this.memorySync = new Object();
        this.enableSync = new Object();
        this.passthroughSync = new Object();
        this.isAccelerometerEnabled = false;
        this.isIRSensorEnabled = false;
        this.isVibrating = false;
        this.accelConstants = null;
        this.isExtensionConnected = false;
        this.wasExtensionConnected = false;
        this.isExtensionConnecting = false;
        this.isPassthroughExtensionConnected = false;
        this.wasPassthroughExtensionConnected = false;
        this.isPassthroughExtensionConnecting = false;
        this.isExtensionEnabled = false;
        this.isPassthroughExtensionEnabled = false;
        this.passthroughMode = WiiRemotePassthroughExtension.PASSTHROUGH_DISABLED_MODE;
        this.isCheckingPassthrough = false;
        // new Timer starts a non-daemon thread that keeps running until it is cancelled in
        // disconnectCommon.
        this.passthroughChecker = new Timer();
        this.passthroughCheckerTask = null;
        this.extensionFactory = WiiRemoteExtensionFactory.getDefault();
        this.isSpeakerEnabled = false;
        this.isSpeakerMuted = false;
        this.isPlayingSound = false;
        this.speakerFormat = SF_PCM8S;
        this.speakerVolume = 0.2;
        this.speakerSampleRate = 0;
        this.reportsSent = 0;
        this.reportsProcessed = 0;
        this.isReadingData = false;
        this.isWritingData = false;
        this.LEDLights = new boolean[4];
        //Create the robot and lists for button/mouse mapping
        try {
            // The Robot is created first, so if it throws, the lists and the wheel timer are never
            // created. Both catch paths leave them null, and getButtonMaps then returns null.
            this.mapRobot = new Robot();
            this.buttonMaps = new Vector<ButtonMap>();
            this.buttonMapsP = new Vector<ButtonMap>();
            this.mouseWheelTimer = new Timer();
        } catch (SecurityException e) {
            this.buttonMaps = null;
            this.buttonMapsP = null;
        } catch (Exception e) {
        }
        //Begin socket connection
        try {
            GartaLin.LOGGER.info(url);
            //Open the output and input channels
            this.sendCon = (L2CAPConnection) Connector.open(url + ":" + O_CHANNEL, Connector.WRITE);
            this.receiveCon = (L2CAPConnection) Connector.open(url + ":" + I_CHANNEL, Connector.READ);
            this.connected = true;
            GartaLin.LOGGER.finer("Initial connection complete.");
        } catch (IOException e) { //Throw a more comprehensible error, excluding a bit of data
            // Not connected yet, so disconnected() would do nothing: the send channel, if it
            // opened, and the timers are let go here.
            if (this.sendCon != null) {
                this.sendCon.close();
            }
            disconnectCommon();
            IOException ioe = new IOException("WiiRemote failed to connect!");
            ioe.initCause(e);
            throw ioe;
        }
        //Determine how to decide which events to fire via a wrapped thread
        this.commandListener = new Thread(new Runnable() {
            @Override
            public void run() {
                //As long as we're connected..
                while (connected) {
                    // Each pass gets a fresh 32-byte array, because the packet itself is queued to
                    // the event thread and must not be overwritten by the next receive.
                    try {
                        //Create a new packet array
                        byte[] packet = new byte[32];
                        //Wait until we get a packet, and then get the event packet
                        int ret = receiveCon.receive(packet);
                        //If we weren't disconnected while waiting for a receive (messy)
                        if (connected) {
                            //If there was an error getting the receive data, or it wasn't completely read
                            if (ret == -1) {
                                //Error happened
                            } else { //Event was received successfully. Byte 1 specifies what kind of event happened
                                //If it's a status report
                                if (packet[1] == I_CONTROLLER_STATUS) {
                                    //Reset the input report
                                    setInputReport(inputReport);
                                    // Bit 0x02 of this status byte is taken as "something is
                                    // plugged into the extension port".
                                    boolean extBit = GartaLin.areBitsOn(packet[4], 0x02);
                                    // Extension handling waits until calibrateAccelerometer has
                                    // set accelConstants, and the constructor sends its first
                                    // status request only after that. If calibration fails with a
                                    // non-IO error, accelConstants stays null and status reports
                                    // never start extension detection.
                                    if (accelConstants != null) {
                                        // With passthrough enabled, a cleared bit means the
                                        // passthrough extension is gone, and any extension behind
                                        // it goes with it. An inner extension being attached is
                                        // detected from the data packets further down instead.
                                        if (isPassthroughExtensionEnabled) {
                                            if (!extBit && isPassthroughExtensionConnected) {
                                                disconnectPassthroughExtension();
                                                if (isExtensionConnected) {
                                                    disconnectExtension();
                                                }
                                            }
                                            
                                        } else {
                                            if (extBit && !isExtensionConnected) {
                                                // connectToExtension calls readData, which waits for
                                                // a reply that only this listener thread can
                                                // deliver. Running it here instead of on a new
                                                // thread would block the receive loop for good.
                                                new Thread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        connectToExtension();
                                                    }
                                                }).start();
                                            } else if (!extBit && isExtensionConnected) {
                                                disconnectExtension();
                                            }
                                            // checkForPassthrough also reads device memory and
                                            // waits on replies from this thread, so it must run on
                                            // its own thread as well.
                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    checkForPassthrough();
                                                }
                                            }).start();
                                        }
                                    }
                                    // Status packets go to the event thread for statusReported. The
                                    // continue skips the general enqueue at the bottom of the
                                    // loop.
                                    eventQueue.put(packet);
                                    continue;
                                } else if (packet[1] == I_READ_DATA) {
                                    // Read replies also carry button state, so they are queued for
                                    // the event thread before the data is handled here.
                                    eventQueue.put(packet);
                                    if (isReadingData) {
                                        WRDataEvent wrde = new WRDataEvent(remote, packet);
                                        if (wrde.getErrorCode() == 0) {
                                            for (int i = 0; i < wrde.getData().length; i++) {
                                                // The destination index is the offset given to
                                                // readData plus the bytes already received. For
                                                // example, offset 2, 16 bytes so far and i = 3 give
                                                // index 21. Bytes that would land past the end of
                                                // the array are dropped.
                                                int ind = dataReadStart + i + dataReadSoFar;
                                                if (ind < dataRead.length) {
                                                    dataRead[ind] = wrde.getData()[i];
                                                } else {
                                                    break;
                                                }
                                            }
                                            // The count takes the whole reply, even when some of
                                            // its bytes were dropped above.
                                            dataReadSoFar += wrde.getData().length;
                                        }
                                        // A read longer than one reply arrives over several
                                        // I_READ_DATA packets. Waiting goes on until the count
                                        // reaches the size asked for. A nonzero error code in any
                                        // reply ends the read at once, with the bytes gathered so
                                        // far.
                                        if (dataReadSoFar < dataReadSize
                                                && wrde.getErrorCode() == 0) {
                                            continue; //Wait for the rest of the data
                                        }
                                        // Completion is published under dataReadSync, so the
                                        // waiting readData thread wakes with isReadingData false
                                        // and the error code already set.
                                        synchronized (dataReadSync) {
                                            isReadingData = false;
                                            dataReadError = wrde.getErrorCode();
                                            dataReadSync.notifyAll();
                                        }
                                    }
                                    continue;
                                } else if (packet[1] == I_WRITE_DATA) {
                                    // This is the write acknowledgement that wakes writeData. It
                                    // is consumed here and never reaches the listeners.
                                    synchronized (dataWriteSync) {
                                        isWritingData = false;
                                        GartaLin.LOGGER.finest("Data write finished.");
                                        dataWriteSync.notifyAll();
                                    }
                                    continue;
                                } else if (isPassthroughExtensionEnabled) {
                                    // In passthrough mode, bit 0x01 of the fifth byte after the
                                    // extension offset reports whether an extension is attached
                                    // behind the passthrough extension.
                                    boolean extBit = GartaLin.areBitsOn(packet[getExtensionOffset() + 4], 0x01);
                                    if (extBit && !isExtensionConnected && !isExtensionConnecting) {
                                        GartaLin.LOGGER.finest("Passthrough reports extension connected.");
                                        // Detection waits on replies this thread delivers, as with
                                        // status reports. The isExtensionConnecting check keeps
                                        // repeated packets from starting a second detection while
                                        // one is still running.
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                connectToExtension();
                                            }
                                        }).start();
                                    } else if (!extBit && isExtensionConnected) {
                                        GartaLin.LOGGER.finest("Passthrough reports extension disconnected.");
                                        disconnectExtension();
                                    }
                                }
                                eventQueue.put(packet);
                            }
                        } else {
                            // connected went false while this thread was blocked in receive. The
                            // packet is discarded and the thread ends.
                            return;
                        }
                    } catch (IOException e) {
                        // A closed connection, or any IO error after disconnecting has started,
                        // ends this thread. Other IO errors are logged and the loop goes on with
                        // the next receive.
                        if ("Connection closed".equals(e.getMessage()) || !connected) {
                            GartaLin.LOGGER.fine("Wii Remote disconnected.");
                            disconnected();
                            return;
                        } else {
                            GartaLin.LOGGER.log(Level.WARNING, "Error, unexpected IO error.", e);
                            continue;
                        }
                    } catch (Exception e) {
                        GartaLin.LOGGER.log(Level.WARNING, "General error.", e);
                    }
                }
            }
        });
        // The listener must run before the commands below, because their replies and all later
        // memory reads are delivered by it.
        this.commandListener.start();
        //Set to report button packets and LEDs
        try {
            // Button-only reporting is set first. This also stores inputReport, which each status
            // report later resends.
            setInputReport(I_BUTTONS);
            setLEDLights(this.LEDLights);
        } catch (IOException e) {
            disconnected();
            throw e;
        }
        //Run the thread that processes the data from commandListener
        this.eventThread = new Thread(new Runnable() {
            // The event thread takes queued packets in arrival order and turns them into listener
            // callbacks, button-map actions and mouse moves. User code therefore never runs on the
            // receive thread.
            @Override
            public void run() {
                //As long as we're connected
                while (connected) {
                    try {
                        //Get the head packet
                        byte[] packet = eventQueue.take();
                        // Extension removals flagged by the listener thread are announced here,
                        // before the next packet, so listeners hear of them in order with the data.
                        // The extension objects stay until every listener has been told and are
                        // cleared right after.
                        for (WiiRemoteListener l : listeners) {
                            if (wasExtensionConnected) {
                                l.extensionDisconnected(extension);
                            }
                            if (wasPassthroughExtensionConnected) {
                                l.extensionDisconnected(passthroughExtension);
                            }
                        }
                        if (wasExtensionConnected) {
                            wasExtensionConnected = false;
                            extension = null;
                        }
                        if (wasPassthroughExtensionConnected) {
                            wasPassthroughExtensionConnected = false;
                            passthroughExtension = null;
                        }
                        // Status and read replies are handled on their own. A status packet only
                        // yields statusReported, and a read reply only a button event, because its
                        // data was already consumed on the listener thread.
                        if (packet[1] == I_CONTROLLER_STATUS) { //Status report
                            //Fire a status reported event after creating a WRStatusEvent
                            WRStatusEvent wrse = new WRStatusEvent(remote, packet);
                            //Fires a new status reported event with the new WRStatusEvent just created
                            for (Iterator<WiiRemoteListener> i = listeners.iterator(); i.hasNext();) {
                                WiiRemoteListener l = i.next();
                                l.statusReported(wrse);
                            }
                            continue; //Start from the top
                        } else if (packet[1] == I_READ_DATA) { //Data read
                            //Fire a button event after creating a WRButtonEvent
                            WRButtonEvent wrbe = createButtonEvent(packet);
                            //Fires a new button event with the new WRButtonEvent just created
                            for (Iterator<WiiRemoteListener> i = listeners.iterator(); i.hasNext();) {
                                WiiRemoteListener l = i.next();
                                l.buttonInputReceived(wrbe);
                            }
                            processButtonMapEvents(wrbe, null);
                            continue; //Start from the top
                        }
                        /*
                         * These objects store the next event to be fired. The reason they're in so many
                         * ugly statements is because errors can occur in any of them, and we don't want
                         * to lose the entire packet if that happens
                         */
                        WRButtonEvent bEvent = null;
                        WRAccelerationEvent aEvent = null;
                        WRIREvent irEvent = null;
                        WRExtensionEvent eEvent = null;
                        //Get various packets if needed
                        if (packet[1] >= I_BUTTONS && packet[1] != I_EXTENSION3) {
                            // Every data report from 0x30 upward carries button bytes except 0x3D,
                            // which is all extension data.
                            bEvent = createButtonEvent(packet);
                        }
                        // An interleaved pair is split over two packets. 0x3E is held until the next
                        // 0x3F arrives, and only then are acceleration and IR events built from
                        // both. A 0x3F with no stored 0x3E yields neither. Each new 0x3E replaces
                        // the stored half, and disabling IR clears it.
                        if (packet[1] == I_INTERLEAVED_ACCELEROMETER_IR1) {
                            interleavedPacket1 = packet;
                        } else if (packet[1] == I_INTERLEAVED_ACCELEROMETER_IR2) {
                            if (interleavedPacket1 != null) {
                                if (isAccelerometerEnabled) {
                                    aEvent = new WRAccelerationEvent(remote, interleavedPacket1, packet);
                                }
                                if (isIRSensorEnabled) {
                                    irEvent = new WRIREvent(remote, IRMode, interleavedPacket1, packet);
                                }
                            }
                        } else {
                            // Odd report ids carry accelerometer bytes. 0x3D is odd too, but
                            // findInputReport only picks it with the accelerometer off, so the
                            // enabled check keeps it out.
                            if (GartaLin.areBitsOn(packet[1], 0x01)
                                    && isAccelerometerEnabled) {
                                aEvent = new WRAccelerationEvent(remote, packet);
                            }
                            if (GartaLin.areBitsOn(packet[1], 0x06)
                                    && isIRSensorEnabled) {
                                // IR bytes follow the buttons at index 4 in 0x36, and follow the
                                // three accelerometer bytes at index 7 in 0x37 and 0x33.
                                int IRData = (packet[1] == I_IR_EXTENSION ? 4 : 7);
                                irEvent = new WRIREvent(remote, IRMode, packet, IRData);
                            } else if (packet[1] == I_ACCELEROMETER_IR && isIRSensorEnabled) {
                                irEvent = new WRIREvent(remote, IRMode, packet, 7);
                            }
                            //If an extension is plugged in
                            if ((packet[1] == I_EXTENSION || (packet[1] >= I_EXTENSION2 && packet[1] <= I_EXTENSION3))
                                    && (isExtensionEnabled || isPassthroughExtensionEnabled)) {
                                //We don't have to be checking for the report being on here, because that's been done
                                int extStart = getExtensionOffset();
                                //Support passthrough if necessary:
                                if (isPassthroughExtensionEnabled) {
                                    // Byte extStart + 5 decides whose data this packet holds. A
                                    // match hands it to the passthrough extension; otherwise it
                                    // belongs to the extension plugged in behind it.
                                    if (GartaLin.areBitsVal(packet[extStart + 5], 0x03, 0x02)) {
                                        eEvent = passthroughExtension.createWRExtensionEvent(remote, packet, extStart);
                                    } else {
                                        //Modify packet if needed
                                        if (passthroughMode == WiiRemotePassthroughExtension.PASSTHROUGH_NUNCHUCK_MODE) {
                                            // Mode 0x05 moves the inner extension's bits back into
                                            // place. Bit 0x80 of byte 5 goes to bit 0x01 of byte
                                            // 4. Within byte 5, 0x04 goes to 0x01, 0x08 to 0x02
                                            // and 0x10 to 0x08, and then 0x10 and 0x04 are
                                            // cleared. The order matters: 0x08 is copied to 0x02
                                            // before 0x08 is overwritten from 0x10, and 0x04 and
                                            // 0x10 are cleared only after they have been copied.
                                            packet[extStart + 4] = GartaLin.setBits(packet[extStart + 4], (byte) 0x01,
                                                    GartaLin.areBitsOn(packet[extStart + 5], 0x80));
                                            packet[extStart + 5] = GartaLin.setBits(packet[extStart + 5], (byte) 0x01,
                                                    GartaLin.areBitsOn(packet[extStart + 5], 0x04));
                                            packet[extStart + 5] = GartaLin.setBits(packet[extStart + 5], (byte) 0x02,
                                                    GartaLin.areBitsOn(packet[extStart + 5], 0x08));
                                            packet[extStart + 5] = GartaLin.setBits(packet[extStart + 5], (byte) 0x08,
                                                    GartaLin.areBitsOn(packet[extStart + 5], 0x10));
                                            packet[extStart + 5] = GartaLin.setBits(packet[extStart + 5], (byte) 0x10,
                                                    false);
                                            packet[extStart + 5] = GartaLin.setBits(packet[extStart + 5], (byte) 0x04,
                                                    false);
                                        } else if (passthroughMode
                                                == WiiRemotePassthroughExtension.PASSTHROUGH_CLASSIC_CONTROLLER_MODE) {
                                            // Mode 0x07 moves bit 0x01 of bytes 0 and 1 into bits
                                            // 0x01 and 0x02 of byte 5. Each bit is copied before
                                            // it is cleared.
                                            packet[extStart + 5] = GartaLin.setBits(packet[extStart + 5], (byte) 0x01,
                                                    GartaLin.areBitsOn(packet[extStart + 0], 0x01));
                                            packet[extStart + 5] = GartaLin.setBits(packet[extStart + 5], (byte) 0x02,
                                                    GartaLin.areBitsOn(packet[extStart + 1], 0x01));
                                            packet[extStart + 0] = GartaLin.setBits(packet[extStart + 0], (byte) 0x01,
                                                    false);
                                            packet[extStart + 1] = GartaLin.setBits(packet[extStart + 1], (byte) 0x01,
                                                    false);
                                        }
                                        // The packet was changed in place. The button event was
                                        // already built from it above, and only the extension
                                        // bytes were touched.
                                        eEvent = extension.createWRExtensionEvent(remote, packet, extStart);
                                    }
                                //If the extension is instead directly plugged in
                                } else if (isExtensionEnabled) {
                                    eEvent = extension.createWRExtensionEvent(remote, packet, extStart);
                                }
                            }
                        }
                        // The combined event is built even when every part is null, so
                        // combinedInputReceived fires for every data packet.
                        WRCombinedEvent cEvent = new WRCombinedEvent(remote, bEvent, aEvent, irEvent, eEvent);
                        // Each listener gets its specific events and then the combined one before
                        // the next listener is called. An exception from any listener disconnects
                        // the remote.
                        try {
                            //Fire events
                            for (int i = 0; i < listeners.size(); i++) {
                                //For every listener..
                                //Don't fire an event if the event wasn't really triggered
                                if (bEvent != null) {
                                    listeners.get(i).buttonInputReceived(bEvent);
                                }
                                if (aEvent != null) {
                                    listeners.get(i).accelerationInputReceived(aEvent);
                                }
                                if (irEvent != null) {
                                    listeners.get(i).IRInputReceived(irEvent);
                                }
                                if (eEvent != null) {
                                    listeners.get(i).extensionInputReceived(eEvent);
                                }
                                listeners.get(i).combinedInputReceived(cEvent);
                            }
                        } catch (Exception e) {
                            GartaLin.LOGGER.log(Level.SEVERE, "Exception in user listeners.", e);
                            disconnected();
                        }
                        // Button maps and the mouse run after all listeners, on this thread.
                        // bEvent is null for 0x3D, and eEvent is null when no extension data came.
                        processButtonMapEvents(bEvent, eEvent);
                        processMouseEvents(cEvent);
                    } catch (InterruptedException ie) {
                        //Do nothing
                    } catch (NullPointerException npe) { //Null pointers caused by the cleanup on disconnect
                        // disconnectCommon nulls eventQueue and listeners. The
                        // NullPointerException that follows is how this thread notices and exits.
                        GartaLin.LOGGER.log(Level.FINE, "Listeners null, disconnecting.", npe);
                        return;
                    } catch (Exception e) {
                        GartaLin.LOGGER.log(Level.SEVERE, "Unexpected exception!", e);
                        disconnected();
                    }
                }
            }
        });
        //Start the event thread
        eventThread.start();
        //Attempt to calibrate the accelerometer on the Wii Remote
        try {
            // Calibration uses readData, so both threads must already be running. It runs before
            // requestStatus, so accelConstants is set by the time a status reply can start
            // extension detection.
            calibrateAccelerometer();
        } catch (IOException e) {
            GartaLin.LOGGER.log(Level.WARNING, "Error calibrating accelerometer.", e);
            this.disconnected();
            throw e;
        }
        //Get the initial status packets
        try {
            requestStatus();
        } catch (IOException e) {
            GartaLin.LOGGER.log(Level.WARNING, "Error getting status.", e);
            disconnected();
            throw e;
        }
        GartaLin.LOGGER.finer("Initialization complete.");
    }

    /**
     * Sends one output report. Index 0 is always overwritten with the 0x52 header, so callers
     * leave it free, and the array must be at least three bytes long. The array is changed in
     * place.
     */
    private void sendCommand(byte[] data) throws IOException {
        data[0] = 0x52;
        try {
            // Every output report carries the rumble flag in bit 0x01 of byte 2, so while
            // vibrating it is ORed into whatever is sent. That is why startVibrating and
            // stopVibrating only resend the input report.
            if (this.isVibrating) {
                data[2] |= 1;
            }
            this.sendCon.send(data);
        } catch (IOException e) {
            IOException ioe = new IOException("Error sending data!");
            ioe.initCause(e);
            throw ioe;
        }
    }

    /**
     * Finds the input report to use given existing settings.
     * @return the input report, or -1 if none is available
     */
    private byte findInputReport() {
        // extension is true when either extension is enabled. extPay is the larger of their
        // payloads, that is, the number of extension bytes the report must carry.
        boolean extension = false;
        int extPay = 0;
        if (this.isPassthroughExtensionEnabled || this.isExtensionEnabled) {
            extension = true;
        }
        if (this.isPassthroughExtensionEnabled) {
            extPay = this.passthroughExtension.getPayload();
        }
        if (this.isExtensionEnabled) {
            extPay = Math.max(extPay, this.extension.getPayload());
        }
        byte ret = I_BUTTONS;
        //IR Sensor is in FULL mode
        if (this.IRMode == WRIREvent.FULL) {
            //Full enabled, only other possible mode is extension
            if (!this.isExtensionEnabled) {
                // Full IR needs the interleaved pair 0x3E/0x3F, which has no room for a regular
                // extension.
                return I_INTERLEAVED_ACCELEROMETER_IR1;
            } else {
                return -1;
            }
        } else {
            if (this.isAccelerometerEnabled) {
                // Report ids are built from bits: 0x30 as the base, 0x01 for the accelerometer and
                // 0x06 for basic IR. For example, accelerometer plus basic IR with no extension
                // gives 0x30 | 0x01 | 0x06 = 0x37.
                ret |= 0x01;
            }
            //IR Sensor is in BASIC or EXTENDED mode
            if (this.isIRSensorEnabled) {
                //Basic
                if (this.IRMode == WRIREvent.BASIC) {
                    //If no extension is enabled
                    if (!extension) {
                        ret |= 0x06;
                    //If not, there's an extension enabled
                    } else if (extPay <= 9) { //Can be 0x36 or 0x37
                        // Basic IR with an extension allows a payload of up to 9 without the
                        // accelerometer (0x36), but only up to 6 with it (0x37). A payload of 8
                        // with the accelerometer on therefore gives -1.
                        if (extPay <= 6 || !this.isAccelerometerEnabled) {
                            ret |= 0x06;
                        //Can't be anything :(
                        } else {
                            ret = -1;
                        }
                    } else { //Can't be anything
                        ret = -1;
                    }
                //Extended
                } else if (this.IRMode == WRIREvent.EXTENDED) {
                    //The only possible option if no extension is enabled
                    if (!this.isExtensionEnabled && !this.isPassthroughExtensionEnabled) {
                        // Extended IR fits only 0x33, which includes accelerometer bytes whether
                        // or not the accelerometer is enabled.
                        ret = I_ACCELEROMETER_IR;
                    //If not, can't be anything
                    } else {
                        ret = -1;
                    }
                }
            //IR Disabled
            } else {
                if (extension) {
                    if (this.isAccelerometerEnabled) {
                        // With IR off and the accelerometer on, only 0x35 fits (up to 16 extension
                        // bytes). Without the accelerometer, the smallest report that fits is
                        // used: 0x32 (up to 8), 0x34 (up to 19) or 0x3D (up to 21).
                        if (extPay <= 16) { //Only 0x35 works
                            ret = I_ACCELEROMETER_EXTENSION;
                        } else {
                            ret = -1;
                        }
                    } else {
                        if (extPay <= 8) { //Only 0x32 works
                            ret = I_EXTENSION;
                        } else if (extPay <= 19) { //Only 0x34 works
                            ret = I_EXTENSION2;
                        } else if (extPay <= 21) { //Only 0x3D works
                            ret = I_EXTENSION3;
                        } else {
                            ret = -1;
                        }
                    }
                }
            }
        }
        if (ret > I_EXTENSION3) {
            ret = -1;
        }
        return ret;
    }

    /**
     * Creates the button event based on the given button packet, and stores the current
     * button event as the last button event.
     * @param packet the button packet
     * @return the new button event
     */
    private WRButtonEvent createButtonEvent(byte[] packet) {
        // Each button event is built against the previous one, which is how wasPressed detects new
        // presses. The lock keeps lastButtonEvent and that chain consistent.
        synchronized (this.buttonInputSync) {
            WRButtonEvent wrbe = new WRButtonEvent(this, packet, this.lastButtonEvent);
            lastButtonEvent = wrbe;
            return wrbe;
        }
    }

    /**
     * Looks into the button mappings and does whatever needs to map up,
     * given the last WRButtonEvent and the last WRExtensionEvent.
     * @param wrbe the last button event
     * @param wree the last extension event
     */
    private void processButtonMapEvents(WRButtonEvent wrbe, WRExtensionEvent wree) {
        // Moves the pointer to where it already is, using a Robot bound to the screen under it.
        // That Robot works in the device's own coordinates, hence the bounds offset. For example,
        // a pointer at x 2000 on a screen whose bounds start at 1920 is moved to 80.
        if (this.useMouse) {
            try {
                //First, get screen information
                PointerInfo pInfo = MouseInfo.getPointerInfo();
                GraphicsDevice device = pInfo.getDevice();
                Point location = pInfo.getLocation();
                //Get the screen device the mouse is on
                try {
                    // mapRobot is replaced on every event. If no Robot can be made for this
                    // device, the button maps are skipped for this event as well.
                    this.mapRobot = new Robot(device);
                } catch (Exception e) {
                    return;
                }
                //Set x and y coordinates accordingly
                //This avoids having to create a special MouseSurface and all that
                Rectangle bounds = device.getDefaultConfiguration().getBounds();
                //Move the mice
                this.mapRobot.mouseMove(
                        location.x - bounds.x, location.y - bounds.y);
            } catch (Exception e) {
                GartaLin.LOGGER.log(Level.WARNING, "Error moving mice.", e);
            }
        }
        // Without a Robot the lists were never made, and there is nothing to press or release.
        if (this.buttonMaps == null) {
            return;
        }
        //For every mapping...
        for (ButtonMap m : this.buttonMaps) {
            //If there are no extension buttons for this map
            if (m.getExtensionButtons() == 0) {
                //See if any were just pressed
                if (wrbe != null && wrbe.wasPressed(m.getWiiRemoteButtons())) {
                    // A map without extension buttons fires on the event where all of its remote
                    // buttons become pressed.
                    doMapPressed(m);
                }
            //Else, there are extension buttons being checked
            } else {
                //If there are no Wii Remote buttons, only extension buttons
                if (m.getWiiRemoteButtons() == 0) {
                    //If it is for nunchuk
                    if (m.getExtension() == 0 && wree instanceof WRNunchukExtensionEvent) {
                        // m.getExtension() selects the extension type: 0 nunchuk, 1 classic
                        // controller, 2 guitar, 3 drums. The map reacts only to an extension event
                        // of that type.
                        WRNunchukExtensionEvent nEvent = (WRNunchukExtensionEvent) wree;
                            //Check for all buttons just pressed
                            if (nEvent.wasPressed(m.getExtensionButtons())) {
                                doMapPressed(m);
                            }
                        //Check for Classic Controller
                    } else if (m.getExtension() == 1 && (wree instanceof WRClassicControllerExtensionEvent)) {
                        WRClassicControllerExtensionEvent ccEvent = (WRClassicControllerExtensionEvent) wree;
                            //Check for all buttons just pressed
                            if (ccEvent.wasPressed(m.getExtensionButtons())) {
                                doMapPressed(m);
                            }
                    } else if (m.getExtension() == 2 && wree instanceof WRGuitarExtensionEvent) {
                        WRGuitarExtensionEvent ggEvent = (WRGuitarExtensionEvent) wree;
                        if (ggEvent.wasPressed(m.getExtensionButtons())) {
                                doMapPressed(m);
                            }
                    } else if (m.getExtension() == 3 && wree instanceof WRDrumExtensionEvent) {
                        WRDrumExtensionEvent dbEvent = (WRDrumExtensionEvent) wree;
                            //Check for all buttons just pressed
                            if (dbEvent.wasPressed(m.getExtensionButtons())) {
                                doMapPressed(m);
                            }
                    }
                //Both Wii Remote buttons and extension buttons are being checked
                } else {
                    //Check to see that the Wii Remote buttons are being pressed
                    if (wrbe != null && wrbe.isPressed(m.getWiiRemoteButtons())) {
                        //If it is for nunchuk
                        if (m.getExtension() == 0 && wree instanceof WRNunchukExtensionEvent) {
                            // With both kinds of buttons, all remote and all extension buttons
                            // must be held, and at least one side must have just been pressed.
                            // Holding everything down therefore fires only once.
                            WRNunchukExtensionEvent nEvent = (WRNunchukExtensionEvent) wree;
                                //Check for all buttons pressed
                                //And at least one of them just pressed
                                if (nEvent.isPressed(m.getExtensionButtons())
                                    && (nEvent.wasPressed(m.getExtensionButtons())
                                        || wrbe.wasPressed(m.getWiiRemoteButtons()))) {
                                    doMapPressed(m);
                                }
                            //Check for Classic Controller
                        } else if (m.getExtension() == 1 && (wree instanceof WRClassicControllerExtensionEvent)) {
                            WRClassicControllerExtensionEvent ccEvent = (WRClassicControllerExtensionEvent) wree;
                                //Check for all buttons pressed
                                //And at least one of them just pressed
                                if (ccEvent.isPressed(m.getExtensionButtons())
                                    && (ccEvent.wasPressed(m.getExtensionButtons())
                                        || wrbe.wasPressed(m.getWiiRemoteButtons()))) {
                                    doMapPressed(m);
                                }
                        } else if (m.getExtension() == 2 && wree instanceof WRGuitarExtensionEvent) {
                            WRGuitarExtensionEvent ggEvent = (WRGuitarExtensionEvent) wree;
                                //Check for all pressed
                                //And at least one of them just pressed
                                if (ggEvent.isPressed(m.getExtensionButtons())
                                    && (ggEvent.wasPressed(m.getExtensionButtons())
                                        || wrbe.wasPressed(m.getWiiRemoteButtons()))) {
                                    doMapPressed(m);
                                }
                        } else if (m.getExtension() == 3 && wree instanceof WRDrumExtensionEvent) {
                            WRDrumExtensionEvent dbEvent = (WRDrumExtensionEvent) wree;
                                //Check for all buttons pressed
                                //And at least one of them just pressed
                                if (dbEvent.isPressed(m.getExtensionButtons())
                                    && (dbEvent.wasPressed(m.getExtensionButtons())
                                        || wrbe.wasPressed(m.getWiiRemoteButtons()))) {
                                    doMapPressed(m);
                                }
                        }
                    }
                }
            }
        }
        //For any maps that are no longer detected...
        for (int i = this.buttonMapsP.size() - 1; i >= 0; i--) {
            //Get that map
            ButtonMap m = this.buttonMapsP.get(i);
            //Determine if it is still being pressed based on the data and settings:
            //No Wii Remote buttons, or Wii Remote buttons no longer pressed
            if (m.getWiiRemoteButtons() == 0
                    || (wrbe != null
                        && !wrbe.isPressed(m.getWiiRemoteButtons()))) {
                //If there are no extension buttons
                if (m.getExtensionButtons() == 0) {
                    //If there were no extension buttons, this means we didn't get to any extension
                    //data so we must release it
                    doMapReleased(m);
                } else {
                    //If it is for nunchuk
                    if (m.getExtension() == 0 && wree instanceof WRNunchukExtensionEvent) {
                        // A held map is released once its remote buttons are no longer all pressed
                        // (or it has none), and an extension event of the matching type shows its
                        // extension buttons not all pressed. With no button event, or no extension
                        // event of that type, nothing is released this time.
                        WRNunchukExtensionEvent nEvent = (WRNunchukExtensionEvent) wree;
                            //Check for all buttons pressed (and thus if any are being pressed)
                            if (!nEvent.isPressed(m.getExtensionButtons())) {
                                doMapReleased(m);
                            }
                        //Check for Classic Controller
                    } else if (m.getExtension() == 1 && (wree instanceof WRClassicControllerExtensionEvent)) {
                        WRClassicControllerExtensionEvent ccEvent = (WRClassicControllerExtensionEvent) wree;
                            //Check to see if any are being pressed (and thus all)
                            if (!ccEvent.isPressed(m.getExtensionButtons())) {
                                doMapReleased(m);
                            }

                    } else if (m.getExtension() == 2 && wree instanceof WRGuitarExtensionEvent) {
                        WRGuitarExtensionEvent ggEvent = (WRGuitarExtensionEvent) wree;
                            //Check to see if any are being pressed (and thus all)
                            if (!ggEvent.isPressed(m.getExtensionButtons())) {
                                doMapReleased(m);
                            }

                    } else if (m.getExtension() == 3 && wree instanceof WRDrumExtensionEvent) {
                        WRDrumExtensionEvent dbEvent = (WRDrumExtensionEvent) wree;
                            //Check to see if any are being pressed (and thus all)
                            if (!dbEvent.isPressed(m.getExtensionButtons())) {
                                doMapReleased(m);
                            }

                    }
                }
            }
        }
    }

    /**
     * Performs actions associated with button map pressed
     * @param m the button map
     */
    private void doMapPressed(ButtonMap m) {
        // The map is recorded as held before any action runs, so a release still happens even if
        // an action below throws.
        buttonMapsP.add(m);
        try {
            //Set up keys if needed
            if (m.getKeys() != null) {
                for (int k : m.getKeys()) {
                    this.mapRobot.keyPress(k);
                }
            }
            if (m.getMouseButton() != -1) {
                this.mapRobot.mousePress(m.getMouseButton());
            }
        //Turn the mouse wheel if necessary
            if (m.getScrollAmount() != 0) {
                // Interval -1 means one wheel turn per press. Any other value repeats the turn
                // every interval ms from now until release, using the task stored on the map. A
                // period of 0 or less other than -1 makes scheduleAtFixedRate throw, and that is
                // logged.
                if (m.getScrollInterval() == -1) {
                    this.mapRobot.mouseWheel(m.getScrollAmount());
                } else {
                    m.scrollTask = new TimerTask() {
                        @Override
                        public void run() {
                            mapRobot.mouseWheel(m.getScrollAmount());
                        }
                    };
                    this.mouseWheelTimer.scheduleAtFixedRate(m.scrollTask, 0, m.getScrollInterval());
                }
            }
        } catch (Exception e) {
            GartaLin.LOGGER.log(Level.WARNING, "Error doing button map action (press).", e);
        }
    }

    /**
     * Performs actions associated with button map released
     * @param m the button map
     */
    private void doMapReleased(ButtonMap m) {
        try {
            // Mirrors doMapPressed: the repeating wheel task is stopped, then the mouse button and
            // keys are let go.
            if (m.getScrollInterval() != -1) {
                m.scrollTask.cancel();
                m.scrollTask = null;
            }
            if (m.getMouseButton() != -1) {
                this.mapRobot.mouseRelease(m.getMouseButton());
            }
            if (m.getKeys() != null) {
                for (int k : m.getKeys()) {
                    this.mapRobot.keyRelease(k);
                }
            }
        } catch (Exception e) {
            GartaLin.LOGGER.log(Level.WARNING, "Error doing button map action (release).", e);
        }
        // The removal sits outside the try, so a failing release still drops the map from the held
        // list.
        this.buttonMapsP.remove(m);
    }

    /**
     * Processes mouse events, moving the mouse and clicking if possible
     * @param wrce the combined event
     */
    private void processMouseEvents(WRCombinedEvent wrce) {
        if (this.useMouse && this.mouse != null) {
            this.mouse.processMouseEvent(wrce);
        }
    }

    /**
     * Sets an input report.
     * @param input the report to use (see "Constants", prefixed by "I_", above for possible values)
     * @param temp if true, the report is sent without being stored as the current input report
     * @throws IOException if there is an error sending the data
     */
    private void setInputReport(byte input, boolean temp) throws IOException, IllegalArgumentException {
        // -1 is findInputReport's value for "no report available".
        if (input == -1) {
            throw new IllegalArgumentException("Bad report value: " + input + ".");
        }
        // A temporary report is sent without replacing inputReport, so later resends go back to
        // the stored one.
        if (!temp) {
            this.inputReport = input;
        }
        byte[] packet = new byte[4];
        packet[1] = O_SET_REPORT;
        // Bit 0x04 of byte 2 asks for continuous reporting, and sendCommand may add rumble bit
        // 0x01. For example, continuous on, vibrating, report 0x37 gives {0x52, 0x12, 0x05, 0x37}.
        if (this.isContinuousEnabled) {
            packet[2] |= 0x04;
        }
        packet[3] = input;
        sendCommand(packet);
    }

    /**
     * Sets an input report.
     * @param input the report to use (see "Constants", prefixed by "I_", above for possible values)
     * @throws IOException if there is an error sending the data
     */
    private void setInputReport(byte input) throws IOException {
        setInputReport(input, false);
    }

    /**
     * Requests a status packet.
     * @throws IOException if there is an error during transmission
     */
    public void requestStatus() throws IOException {
        // The reply is a 0x20 status packet, handled first on the listener thread.
        sendCommand(new byte[]{0, O_CONTROLLER_STATUS, 0});
    }

    /**
     * Sets the illumination of a certain LED light on the WiiRemote.
     * @param light the integer corresponding to the light to illuminate (0-3, inclusive)
     * @param on whether to turn the given light on or not
     * @throws java.lang.IllegalArgumentException if the given light is not in the range (0-3)
     * @throws IOException if there is an error during data transfer
     */
    public void setLEDIlluminated(int light, boolean on) throws IllegalArgumentException, IOException {
        if (light < 0 || light > 3) {
            throw new IllegalArgumentException("Valid light entries are 0, 1, 2, and 3.");
        } else {
            // Changes the stored array in place and resends all four lights.
            this.LEDLights[light] = on;
            setLEDLights(this.LEDLights);
        }
    }

    /**
     * Sets the illumination status of the LED lights on the WiiRemote.
     * @param LEDs an array of length four, with each entry representing the on/off state of a corresponding LED light
     * on the WiiRemote
     * @throws IllegalArgumentException if the given array's length isn't four entries long
     * @throws IOException if there is an error during data transfer
     */
    public void setLEDLights(boolean[] LEDs) throws IllegalArgumentException, IOException {
        if (LEDs.length != 4) {
            throw new IllegalArgumentException("Status array must contain exactly four entries.");
        } else {
            // The caller's array becomes the stored state with no copy, so later changes to it
            // show in getLEDLights without being sent.
            this.LEDLights = LEDs;
            byte[] data = new byte[3];
            data[1] = O_LED_LIGHTS;
            // One bit per light in the high nibble. Lights 0 and 3 on gives 0x10 | 0x80 = 0x90.
            if (this.LEDLights[0]) {
                data[2] |= 0x10;
            }
            if (this.LEDLights[1]) {
                data[2] |= 0x20;
            }
            if (this.LEDLights[2]) {
                data[2] |= 0x40;
            }
            if (this.LEDLights[3]) {
                data[2] |= (byte) 0x80;
            }
            sendCommand(data);
        }
    }

    /**
     * Encodes the stream into ready-to-send 4-bit ADPCM speaker reports. Each 23-byte report has
     * the id at index 1, the length shifted left by 3 at index 2, and up to 20 data bytes from
     * index 3; sendCommand fills index 0. The report count is amountLeft / 20 + 1, so 45 bytes
     * give 3 reports. The stream is closed at the end.
     */
    public static PrebufferedSound bufferADPCMSound(AudioInputStream as) throws IOException {
        //Values that will be used to encode the sound data
        int[] delta = new int[]{1, 3, 5, 7, 9, 11, 13, 15, -1, -3, -5, -7, -9, -11, -13, -15};
        int[] step = new int[]{230, 230, 230, 230, 307, 409, 512, 614, 230, 230, 230, 230, 307, 409, 512, 614};
        //Get the format
        AudioFormat f = as.getFormat();
        //Get the total amount of data that can be expected
        int amountLeft = (int) (as.getFrameLength() * f.getFrameSize());
        //Will store the values to send
        byte[][] data = new byte[amountLeft / 20 + 1][23];
        //Create sound data:
        //These variables will store sound data as well
        int smpl = 0, stp = 127, index;
        byte[] thisPacket;
        //For each report needed...
        for (int i = 0; i < data.length; i++) {
            //Set the data report identifier
            data[i][1] = O_SPEAKER_DATA;

            //Will store how many bytes to read
            int len = 20;
            // A fresh zeroed array for each report, so bytes the stream did not supply stay zero.
            thisPacket = new byte[20];
            //Store the data
            for (int j = 0; j < 20;) {
                // read may return fewer bytes than asked for, so this loops until 20 are in or the
                // stream ends.
                int r = as.read(thisPacket, j, 20 - j);
                if (r == -1) {
                    break;
                } else {
                    j += r;
                }
            }
            //Copy the bytes into the report
            for (int z = 0; z < 20; z++) {
                if (i * 20 + z >= amountLeft) {
                    len = z;
                    break;
                } else {
                    data[i][3 + z] = thisPacket[z];
                }
            }
            //Create the packet
            data[i][2] = (byte) (len << 3);
            //For every byte of this packet (three byte offset because of the packet's id and other data)
            for (int j = 3; j < len + 3; j++) {
                //Convert to 16 bit from 8 bit & subtract accumulator
                int dprime = (short) (data[i][j] << 8) - smpl;
                // Each sample is scaled to 16 bits and coded as the difference from the running
                // prediction smpl. Bit 3 holds the sign and bits 0 to 2 the size in quarter steps,
                // capped at 7. For example, a difference of 1000 with a step of 1000 gives 4.
                char s = 0;
                if (dprime < 0) {
                    s = 8;
                    dprime = -dprime;
                }
                //Get the index for "delta" etc
                index = ((dprime << 2) / stp);
                //Make sure the value won't go over 7
                if (index > 7) {
                    index = 7;
                }
                //Create this data sample
                s = (char) (s | index);
                //Encode
                smpl += stp * delta[s] / 8;
                //Saturate according to rules:
                //If it exceeds INT16_MAX
                if (smpl > Short.MAX_VALUE) {
                    // The prediction is clamped to the 16-bit range and the step to 127 through
                    // 24567, so neither runs away on loud or silent input.
                    smpl = Short.MAX_VALUE;
                }
                //If it exceeds INT16_MIN
                if (smpl < Short.MIN_VALUE) {
                    smpl = Short.MIN_VALUE;
                }
                stp = (stp * step[s]) >> 8;
                //If it's less than INT_STEP_MIN
                if (stp < 127) {
                    stp = 127;
                }
                //If it's greater than INT_STEP_MAX
                if (stp > 24567) {
                    stp = 24567;
                }
                //Set the upper or lower bits depending on if j is odd or even
                if ((j & 1) == 0) {
                    data[i][3 + (j >> 1)] |= s;
                } else {
                    data[i][3 + (j >> 1)] |= s << 4;
                }
            }
        }
        // The sample rate is doubled and the sample size given as 4 bits, which
        // playPrebufferedSound uses for pacing at 40 samples per report. For example, 3000 Hz
        // input is stored as 6000, giving 1000 * 40 / 6000, about 7 ms between reports, and a rate
        // divisor of 48000 / 6000 = 8.
        as.close();
        //Store data for later playback
        return new PrebufferedSound(data, (int) f.getSampleRate() * 2, 4);
    }

    /**
     * Buffers sound data that is to be played later.
     * @param as an AudioInputStream of type signed 8-bit linear PCM and 1 channel
     * @return an object that contains data to send immediately before playing a sound
     * @throws IOException if there is an error reading the given AudioInputStream
     */
    public static PrebufferedSound bufferSound(AudioInputStream as) throws IOException {
        //Get the format
        AudioFormat f = as.getFormat();
        //Get the total amount of data that can be expected
        int amountLeft = (int) (as.getFrameLength() * f.getFrameSize());
        //Will store the values to send
        byte[][] data = new byte[amountLeft / 20 + 1][23];
        //Create sound data:
        byte[] thisPacket;
        //For each report needed...
        for (int i = 0; i < data.length; i++) {
            //Set the data report identifier
            data[i][1] = O_SPEAKER_DATA;

            //Will store how many bytes to read
            int len = 20;
            thisPacket = new byte[20];
            //Store the data
            for (int j = 0; j < 20;) {
                int r = as.read(thisPacket, j, 20 - j);
                if (r == -1) {
                    break;
                } else {
                    j += r;
                }
            }
            //Copy the bytes into the report
            for (int z = 0; z < 20; z++) {
                // Copying stops at the end of the stream, and the shorter length is recorded for
                // the last report.
                if (i * 20 + z >= amountLeft) {
                    len = z;
                    break;
                } else {
                    data[i][3 + z] = thisPacket[z];
                }
            }
            //Create the packet
            data[i][2] = (byte) (len << 3);
        }
        // Stored with the stream's own rate and sample size. For 8-bit data at 4000 Hz,
        // playPrebufferedSound sends a report every 1000 * 20 / 4000 = 5 ms.
        as.close();
        //Store data for later playback
        return new PrebufferedSound(data, (int) f.getSampleRate(), f.getSampleSizeInBits());
    }

    /**
     * Plays reports made by bufferSound or bufferADPCMSound, one per timer tick. The format given
     * here sets the volume scale and is written to the speaker; it is not checked against how the
     * sound was buffered.
     */
    public synchronized void playPrebufferedSound(final PrebufferedSound sound, byte format) throws IOException,
            IllegalStateException, IllegalArgumentException {
        //Make sure the speaker is enabled
        if (!this.isSpeakerEnabled) {
            throw new IllegalStateException("The speaker must be enabled to play sounds!");
        }
        //Make sure there isn't currently a sound playing
        if (this.isPlayingSound) {
            throw new IllegalStateException("The speaker is already playing sound!");
        }
        int max;
        if (format == SF_PCM8S) {
            this.speakerFormat = SF_PCM8S;
            max = 255;
        } else if (format == SF_ADPCM4U) {
            this.speakerFormat = SF_ADPCM4U;
            max = 64;
        } else {
            throw new IllegalArgumentException("Unknown format. Please choose from one of the format"
                    + " Constant Field Values prefaced by SF_.");
        }
        //Send data
        this.speakerSampleRate = (byte) (48000 / sound.getSampleRate());
        // The divisor is 48000 divided by the sound's rate, so 6000 Hz gives 8. Rates under 188 Hz
        // give a quotient above 255 that wraps in the byte cast, and a rate of 0 throws
        // ArithmeticException.
        GartaLin.LOGGER.info("Sample rate: 0x" + Integer.toHexString(this.speakerSampleRate));
        try {
            // The volume byte is speakerVolume times the format's maximum: 0.2 * 255 = 51 for PCM,
            // 0.2 * 64 = 12 for ADPCM.
            this.writeData(GartaLin.intToBytes(0x4a20001), new byte[]{(byte) 0x00, this.speakerFormat,
                        (byte) 0x00, this.speakerSampleRate, (byte) (speakerVolume * max), (byte) 0x00, (byte) 0x00});
        } catch (InterruptedException ie) {
            GartaLin.LOGGER.log(Level.WARNING, "Unexpected interruption", ie);
        }
        //Calculate time between data send (in milliseconds, 10^-3)
        final int timeSep = (int) Math.round(1000 * (20 / (sound.getSampleSize() / 8.00)) / sound.getSampleRate());
        // timeSep is the playing time of one report, since 20 bytes hold 20 / (sampleSize / 8)
        // samples. A value that rounds to 0 makes scheduleAtFixedRate throw
        // IllegalArgumentException.
        GartaLin.LOGGER.finest("Time between reports: " + timeSep);
        //The timer that will be used soon to send data
        this.speakerTimer = new Timer();
        //Create a new TimerTask
        TimerTask sendSoundDataTask = new TimerTask() {
            //Index to send
            int i = 0;

            @Override
            public void run() {
                try {
                    //If there's more sound to send
                    if (i < sound.numReports()) {
                        //Send it
                        sendCommand(sound.getReport(i++).clone());
                    } else { //Otherwise there's no sound left to send
                        // Once all reports are sent, the task stops its own timer through
                        // stopSound.
                        stopSound();
                    }
                } catch (IOException ioe) {
                    stopSound();
                } catch (Exception e) {
                    GartaLin.LOGGER.log(Level.WARNING, "Error stopping sound.", e);
                }
            }
        };
        //Playing sound.. cue dramatic music
        this.isPlayingSound = true;
        //Schedule the task to run repeatedly
        GartaLin.LOGGER.finest("Scheduling task on timer.");
        this.speakerTimer.scheduleAtFixedRate(sendSoundDataTask, 0, timeSep);
        GartaLin.LOGGER.finest("Task scheduled.");
    }

    /**
     * Play sound using the speaker of the WiiRemote. This thread is protected by a synchronization;
     * only play one sound at a time!
     * @param as the sound to play, of type signed 8-bit linear PCM with 1 channel
     * @param format the sound format, one of the constants prefixed by SF_
     * @throws IOException if there is an error playing a sound
     * @throws java.lang.IllegalArgumentException if the given format is unknown
     * @throws java.lang.IllegalStateException if the speaker isn't enabled, or the
     * speaker is already playing sound.
     */
    public synchronized void playSound(final AudioInputStream as, byte format) throws IOException,
            IllegalStateException, IllegalArgumentException {
        //Make sure the speaker is enabled
        if (!this.isSpeakerEnabled) {
            throw new IllegalStateException("The speaker must be enabled to play sounds!");
        }
        //Make sure there isn't currently a sound playing
        if (this.isPlayingSound) {
            throw new IllegalStateException("The speaker is already playing sound!");
        }
        int max;
        if (format == SF_PCM8S) {
            this.speakerFormat = SF_PCM8S;
            max = 255;
        } else if (format == SF_ADPCM4U) {
            this.speakerFormat = SF_ADPCM4U;
            max = 64;
        } else {
            throw new IllegalArgumentException("Unknown format. Please choose from one of the format"
                    + " Constant Field Values prefaced by SF_.");
        }
        //Get the format
        AudioFormat f = as.getFormat();
        //Sample rate needed:
        this.speakerSampleRate = (byte) (48000f / f.getSampleRate());
        GartaLin.LOGGER.info("Sample rate: 0x" + Integer.toHexString(this.speakerSampleRate));
        //Send data
        try {
            this.writeData(GartaLin.intToBytes(0x4a20001), new byte[]{(byte) 0x00, this.speakerFormat,
                        (byte) 0x00, this.speakerSampleRate, (byte) (speakerVolume * max), (byte) 0x00, (byte) 0x00});
        } catch (InterruptedException ie) {
            GartaLin.LOGGER.log(Level.WARNING, "Unexpected interruption", ie);
        }
        //Calculate time between data send (in milliseconds, 10^-3)
        final int timeSep = (int) Math.round(1000 * (20 / (f.getSampleSizeInBits() / 8.00)) / f.getSampleRate());
        GartaLin.LOGGER.finest("Time sep: " + timeSep);
        //Will store the values to send
        this.reportsSent = 0;
        this.reportsProcessed = 0;
        // Ring buffer of 100000 reports, about 2.3 MB. Slot n % SOUND_DATA_BUFFER holds report n;
        // the reader thread fills slots ahead and the timer sends them.
        this.soundData = new byte[SOUND_DATA_BUFFER][23];
        //Create a new runnable to read the sound data, just in case reading is too slow for the timer
        this.readSoundDataThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The reader fills report reportsProcessed while the timer sends report
                    // reportsSent; the difference between the two is how far reading is ahead.
                    int r = 0;
                    int ind = 0;
                    soundData[0] = new byte[23];
                    // When the reader is a full buffer ahead, it sleeps for half the buffer's
                    // playing time. At 5 ms per report that is 250000 ms, the time the sender
                    // needs to drain 50000 slots.
                    GartaLin.LOGGER.finest("Reading data");
                    //While we're still connected, still playing, and still reading
                    //This controls the amount of data we keep in memory at one time
                    while (connected && isPlayingSound && (r = as.read(soundData[ind], 3, 20)) != -1) {
                        //If reports sent + buffer <= reports processed + 1, that is, we have our buffer filled
                        if (reportsSent + SOUND_DATA_BUFFER <= reportsProcessed + 1) {
                            //Wait for the buffer to decrease
                            Thread.sleep(timeSep * SOUND_DATA_BUFFER / 2);
                        }
                        //Set the data report identifier
                        soundData[ind][1] = O_SPEAKER_DATA;
                        //Create the packet
                        soundData[ind][2] = (byte) (r << 3);
                        //Increment our reports processed
                        reportsProcessed++;
                        //Point at the next array within the buffer
                        ind = reportsProcessed % SOUND_DATA_BUFFER;
                        //Create a blank array there
                        soundData[ind] = new byte[23];
                    }
                    as.close();
                    // At end of stream, the next empty slot gets id 0xFF, so the sender knows the
                    // sound is over rather than starved.
                    if (r == -1) {
                        soundData[ind][1] = (byte) 0xFF;
                    }
                } catch (InterruptedException ie) {
                    // stopSound interrupts this thread; the stream is closed and the thread ends
                    // quietly.
                    try {
                        as.close();
                    } catch (Exception e) {
                    }
                } catch (Exception e) {
                    GartaLin.LOGGER.log(Level.WARNING, "Error reading sound data.", e);
                    stopSound();
                    try {
                        as.close();
                    } catch (Exception exc) {
                    }
                }
            }
        });
        //The timer that will be used soon to send data
        this.speakerTimer = new Timer();
        //Create a new TimerTask
        TimerTask sendSoundDataTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    // The id byte of a slot is the handshake between the threads. 0xFF marks the
                    // end, and 0x00 marks a slot not yet filled or already sent, since the id is
                    // reset after sending.
                    int i2 = reportsSent % SOUND_DATA_BUFFER;
                    //If the report id is 0xFF, the end of the stream was reached (see above)
                    if (soundData[i2][1] == (byte) 0xFF) { //Last packet
                        stopSound();
                        return;
                    }
                    //If there isn't anymore data, the reading thread isn't being fast enough
                    if (soundData[i2][1] == (byte) 0x00) { //No more left in queue
                        GartaLin.LOGGER.warning("Error. Sound data not being read fast enough.");
                        stopSound();
                        return;
                    }
                    sendCommand(soundData[i2]);
                    soundData[i2][1] = (byte) 0x00;//Mark as used
                    reportsSent++;
                } catch (IOException ioe) {
                    stopSound();
                } catch (Exception e) {
                    GartaLin.LOGGER.log(Level.WARNING, "Error stopping sound.", e);
                }
            }
        };
        //Playing sound.. cue dramatic music
        this.isPlayingSound = true;
        //Start the read sound data thread
        this.readSoundDataThread.start();
        //Schedule the task to run repeatedly, starting a small distance from now to give
        //the read thread a head start
        GartaLin.LOGGER.finest("Scheduling task on timer.");
        // The first send waits ten report periods, so the reader can get ahead.
        this.speakerTimer.scheduleAtFixedRate(sendSoundDataTask, timeSep * 10, timeSep);
        GartaLin.LOGGER.finest("Task scheduled.");

    }

    /**
     * Stop sound if it is currently being played.
     * @throws java.lang.IllegalStateException if the speaker isn't enabled
     */
    public synchronized void stopSound() throws IllegalStateException {
        //Make sure the speaker is enabled
        if (!this.isSpeakerEnabled) {
            throw new IllegalStateException("The speaker must be enabled to stop sounds!");
        }
        //Only stop if a sound is currently playing
        if (this.speakerTimer != null) {
            // speakerTimer is the only marker of a playing sound, so a second call does nothing.
            // This is also called from the timer's own task; cancelling a Timer from inside its
            // task is allowed.
            this.speakerTimer.cancel();
            this.speakerTimer = null;
            this.isPlayingSound = false;
            //Terminate the read sound data thread if it's running:
            if (this.readSoundDataThread != null) {
                // The interrupt ends the reader's sleep, and its loop also stops once
                // isPlayingSound is false.
                this.readSoundDataThread.interrupt();
                this.readSoundDataThread = null;
            }
            GartaLin.LOGGER.fine("Sound stopped.");
        }
    }

    /**
     * Writes some data to the WiiRemote.
     * @param address the four-byte address at which to write the data
     * @param data the data to write. Maximum length is 16
     * @throws java.io.IOException if there's an error writing the data
     * @throws java.lang.IllegalArgumentException if any of the arguments were bad
     * @throws InterruptedException if another thread interrupts this one
     */
    public void writeData(byte[] address, byte[] data) throws IOException, IllegalArgumentException, InterruptedException {
        if (address.length != 4) {
            throw new IllegalArgumentException("The address array must be exactly 4 bytes long.");
        }
        if (data.length < 1 || data.length > 16) {
            throw new IllegalArgumentException("Data must be between 1 and 16 bytes!");
        }
        // memorySync serialises every read and write of device memory. Only one request is
        // outstanding at a time, and the shared dataRead and isWritingData state belongs to that
        // request. The lock is reentrant, so callers that already hold it (IR and speaker setup)
        // can call writeData inside it. Never call this on the commandListener thread, because
        // that thread delivers the acknowledgement being waited for.
        synchronized (memorySync) {
            try {
                // Layout: id at 1, address at 2 to 5, length at 6 and data at 7 to 22. The report
                // is always 23 bytes, whatever the data length.
                byte[] packet = new byte[23];
                packet[1] = O_WRITE_DATA;
                for (int i = 0; i < address.length; i++) {
                    packet[2 + i] = address[i];
                }
                packet[6] = (byte) data.length;
                for (int i = 0; i < data.length; i++) {
                    packet[7 + i] = data[i];
                }
                // The flag is set before the command goes out, so an acknowledgement that arrives
                // at once still finds it to clear. The wait loop below then sees false and does
                // not wait.
                this.isWritingData = true;
                sendCommand(packet);
                synchronized (this.dataWriteSync) {
                    while (this.isWritingData) {
                        this.dataWriteSync.wait();
                    }
                }
            } catch (InterruptedException ie) {
                this.isWritingData = false;
                throw ie;
            }
        }
    }

    /**
     * Waits for the currently running data read operation to complete. This method does nothing
     * now; it's for backwards compatibility.
     * @throws InterruptedException if the data read thread gets interrupted
     */
    @Deprecated
    public void waitForDataReadCompletion() throws InterruptedException {
    }

    /**
     * Reads data from the WiiRemote.
     *
     * @param address the address at which to start reading
     * @param size the number of bytes to read
     * @return the data read
     * @throws java.io.IOException if there was a problem reading the data
     * @throws InterruptedException if another thread interrupts this one
     * @throws java.lang.IllegalArgumentException if the given address array is of the wrong
     * format or if the given size is < 1 or > 65535
     */
    public byte[] readData(byte[] address, int size) throws IOException, IllegalArgumentException, IllegalStateException, InterruptedException {
        byte[] data = new byte[size];
        readData(address, data, 0, size);
        return data;
    }

    /**
     * Reads data from the WiiRemote. This method is thread-safe; if it is called simultaneously from
     * multiple threads, when one returns the data read will be the data for that method call.
     * @param address the address at which to start reading
     * @param dataStore the array to put the data in
     * @param offset the index within the given array where the data should be put from
     * @param size the number of bytes to read
     * @return the number of bytes read
     * @throws java.io.IOException if there was a problem reading the data
     * @throws InterruptedException if another thread interrupts this one
     * @throws java.lang.IllegalArgumentException if the given address array is of the wrong
     * format or if the given size would not store an amount of data from the given first index,
     * or if the given size is < 1 or > 65535
     */
    public int readData(byte[] address, byte[] dataStore, int offset, int size) throws IOException,
            IllegalArgumentException, IllegalStateException, InterruptedException {
        if (address.length != 4) {
            throw new IllegalArgumentException("The address array must be exactly 4 bytes long.");
        }
        // The size goes out in two bytes, hence the limit of 65535.
        if (size < 1 || size > 65535) {
            throw new IllegalArgumentException("The number of bytes to read must be at least 1, "
                    + "but no more than 65535 (0xFFFF).");
        }
        // The store must hold size bytes starting at offset. For example, length 16, offset 10 and
        // size 8 give -2 and are rejected.
        if (dataStore.length - offset - size < 0) {
            throw new IllegalArgumentException("The given array will not hold that many "
                    + "bytes from that first index.");
        }
        synchronized (this.memorySync) {
            try {
                //Create two bytes for the size
                byte[] sizes = GartaLin.intToBytes(size);
                //Set our temporary class size array in case of interruptions and magic stuff
                this.dataReadStart = offset;
                this.dataReadSize = size;
                this.dataRead = dataStore;
                this.dataReadError = 0;
                this.dataReadSoFar = 0;
                //Create the packet
                byte[] packet = new byte[8];
                packet[1] = O_READ_DATA;
                for (int i = 0; i < 4; i++) {
                    packet[2 + i] = address[i];
                }
                // Only the last two of intToBytes' four bytes are sent; the range check above
                // keeps size within them.
                packet[6] = sizes[2];
                packet[7] = sizes[3];
                //Send the packet and mark that we're reading
                synchronized (this.dataReadSync) {
                    this.isReadingData = true;
                    sendCommand(packet);
                    //While we're still reading...
                    while (this.isReadingData) {
                        //Sleep the thread until we're done
                        this.dataReadSync.wait();
                    }
                }
            } catch (InterruptedException ie) {
                //Interrupted, we need to signal that we're done reading
                //so that the synchronized thread at the top can be interrupted properly
                this.isReadingData = false;
                // isReadingData was cleared just above, so later replies for this request are no
                // longer copied into dataStore.
                throw ie;
            }
            //If there was an error reading the data, throw the proper error
            if (this.dataReadError != 0) {
                // An error code in any reply ends the read; the message reports how many bytes
                // came before it.
                throw new IOException("Error reading data. Read " + this.dataReadSoFar + " bytes before error: " + this.dataReadError);
            }
            //Return how many were read
            return this.dataReadSoFar;
        }
    }

    /**
     * Calibrates the accelerometer on the wii remote and stores the result in accelConstants
     */
    private void calibrateAccelerometer() throws IOException {
        try {
            GartaLin.LOGGER.finer("Calibrating accelerometer...");
            // Eight bytes from address 0x16 hold two sets of three axis values. Each value is 10
            // bits: the top eight come from one byte, and the low two from byte 3 (first set) or
            // byte 7 (second set), two bits per axis. For example, data[0] = 0x80 and data[3] =
            // 0x02 give (0x80 << 2) + 2 = 514.
            byte[] data = readData(new byte[]{0, 0, 0, 0x16}, 8);
            this.accelConstants = new AccelerationConstants((
                    (((data[0] & 255)) << 2) + (data[3] & 3)),
                    (((data[1] & 255) << 2) + ((data[3] & 0x0C) >> 2)),
                    (((data[2] & 255) << 2) + ((data[3] & 0x30) >> 4)),
                    (((data[4] & 255) << 2) + (data[7] & 3)),
                    (((data[5] & 255) << 2) + ((data[7] & 0x0C) >> 2)),
                    (((data[6] & 255) << 2) + ((data[7] & 0x30) >> 4)));
            GartaLin.LOGGER.finer("Accelerometer successfully calibrated");
        } catch (IOException e) {
            GartaLin.LOGGER.warning("Unable to calibrate accelerometer!");
            throw e;
        } catch (Exception e) {
            // Only IO errors abort the connection. Any other failure is logged and leaves
            // accelConstants null, which stops the listener thread from acting on the extension
            // bit of status reports.
            GartaLin.LOGGER.log(Level.WARNING, "Unable to calibrate accelerometer!", e);
        }
    }

    /**
     * Gets the data offset based on the current packet input report
     */
    public int getExtensionOffset() {
        // Index in the packet where extension bytes start, counting index 0 and the report id. 0x32
        // and 0x34 give 4 (after two button bytes). 0x35 adds three accelerometer bytes for 7.
        // 0x36 adds ten IR bytes for 14, and 0x37 has both for 17. 0x3D has no buttons and gives
        // 2. Any other report gives 0.
        int extStart = 0;
        if (this.inputReport == I_EXTENSION || this.inputReport == I_EXTENSION2) {
            extStart = 4;
        } else if (this.inputReport == I_ACCELEROMETER_EXTENSION) {
            extStart = 7;
        } else if (this.inputReport == I_IR_EXTENSION) {
            extStart = 14;
        } else if (this.inputReport == I_ACCELEROMETER_IR_EXTENSION) {
            extStart = 17;
        } else if (this.inputReport == I_EXTENSION3) {
            extStart = 2;
        }
        return extStart;
    }

    /**
     * Signals that the extension is gone gracefully.
     */
    private void disconnectExtension() {
        // Runs on the listener thread and only sets flags. eventThread tells the listeners and
        // drops the extension object, keeping that notice in order with the data events.
        this.isExtensionEnabled = false;
        this.isExtensionConnected = false;
        this.wasExtensionConnected = true;
    }

    /**
     * Signals that the passthrough extension is gone gracefully.
     */
    private void disconnectPassthroughExtension() {
        this.isPassthroughExtensionEnabled = false;
        this.isPassthroughExtensionConnected = false;
        this.wasPassthroughExtensionConnected = true;
        // Only the stored mode is reset; nothing is written to the device.
        this.passthroughMode = WiiRemotePassthroughExtension.PASSTHROUGH_DISABLED_MODE;
    }

    /**
     * The last mode written by setPassthroughMode; 0 means passthrough is off.
     */
    private byte passthroughMode;
    private boolean isPassthroughExtensionConnecting;
    /**
     * Guards that stop a second detection thread while one is running.
     */
    private boolean isExtensionConnecting;

    /**
     * Attempts to connect to an attached extension.
     */
    private void connectToExtension() {
        //Quit if we're already connecting
        if (this.isExtensionConnecting) {
            return;
        } else {
            this.isExtensionConnecting = true;
        }
        //If it seems an extension is connected...
        try {
            GartaLin.LOGGER.finer("Detecting extension...");
            byte[] resp = null;
            try {
                //Get memory access to read extension code
                synchronized (this.memorySync) {
                    //Initiate the extension:
                    enableRegExt();
                    // memorySync is held across the init writes, this pause and the code read, so
                    // no memory access from another thread comes in between.
                    Thread.sleep(100);
                    //Attempt to read the 6 bytes of the extension code
                    resp = readData(GartaLin.intToBytes(WiiRemoteExtension.CODE_REGISTER), WiiRemoteExtension.CODE_LENGTH);
                }
            } catch (Exception e) {
                GartaLin.LOGGER.warning("Error reading extension type.");
                throw e;
            }
            // A nonzero passthrough mode is written again after the init writes above.
            if (this.passthroughMode != WiiRemotePassthroughExtension.PASSTHROUGH_DISABLED_MODE) {
                setPassthroughMode(this.passthroughMode);
            }
            //Convert that to a more useful format
            long code = GartaLin.bytesToLong(resp);
            // Padded to twelve hex digits (six bytes) for the log, so 0x1234 becomes 000000001234.
            String codeStr = Long.toHexString(code);
            while (codeStr.length() < 12) {
                codeStr = "0" + codeStr;
            }
            GartaLin.LOGGER.finer("Extension code: 0x" + codeStr);
            // A zero code means nothing is attached, and no listener is told. A code of all ones
            // is reported to listeners as a partial insert.
            if (code == WiiRemoteExtension.NOTHING_INSERTED) { //No extension, ignore
                this.isExtensionConnecting = false;
                return;
            } else if (code == WiiRemoteExtension.PARTIALLY_INSERTED) { //Partial insert
                for (WiiRemoteListener l : this.listeners) {
                    l.extensionPartiallyInserted();
                }
            } else { //Some extension was plugged in
                //Create that extension
                this.extension = this.extensionFactory.createWiiRemoteExtension(code, this);
                // A null from the factory means the code is not known. Listeners get
                // extensionUnknown, and isExtensionConnected stays false.
                if (this.extension != null) {
                    GartaLin.LOGGER.finer("Got an extension!");
                    //Calibrate nunchuk
                    if (this.extension instanceof NunchukExtension) {
                        // Each calibration waits a second first, so connecting takes over a
                        // second. A failure there lands in the catch below, and the extension is
                        // dropped.
                        calibrateNunchuk();
                        //Calibrate classic controller
                    } else if (this.extension instanceof ClassicControllerExtension) {
                        calibrateClassicController();
                    } else if (this.extension instanceof GuitarExtension) {
                        calibrateGuitar();
                    } else if (this.extension instanceof DrumExtension) {
                        calibrateDrums();
                    }
                    // Set only after calibration, so setExtensionEnabled accepts the extension
                    // only once it has calibration data.
                    this.isExtensionConnected = true;
                    GartaLin.LOGGER.fine("Extension connected!");
                    //Signal all the listeners
                    for (WiiRemoteListener l : this.listeners) {
                        l.extensionConnected(this.extension);
                    }
                } else {
                    //No known extension found
                    for (WiiRemoteListener l : this.listeners) {
                        l.extensionUnknown();
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including a failed read, is reported to listeners as a partial insert.
            GartaLin.LOGGER.log(Level.WARNING, "Unable to connect to extension!", e);
            this.extension = null;
            this.isExtensionConnected = false;
            for (WiiRemoteListener l : this.listeners) {
                l.extensionPartiallyInserted();
            }
        }
        // Reached on every path except the zero code, which clears the flag itself before
        // returning.
        this.isExtensionConnecting = false;
    }

    /**
     * Two-step extension init with 100 ms between the writes. setPassthroughMode also uses it for
     * mode 0.
     */
    private void enableRegExt() throws IOException, InterruptedException {
        //Write 0x55 to 0x4A400F0
        writeData(GartaLin.intToBytes(WiiRemoteExtension.INIT_REGISTER_1), new byte[]{WiiRemoteExtension.INITIALIZE1});
        Thread.sleep(100);
        //Write 0x00 to 0x4A400FB
        writeData(GartaLin.intToBytes(WiiRemoteExtension.INIT_REGISTER_2), new byte[]{WiiRemoteExtension.INITIALIZE2});
    }

    /**
     * Attempts to connect to an attached passthrough extension.
     */
    private void connectToPassthroughExtension(long code) {
        //Quit if we're already connecting
        if (this.isPassthroughExtensionConnecting) {
            return;
        } else {
            this.isPassthroughExtensionConnecting = true;
        }
        //If it seems an extension is connected...
        try {

            String codeStr = Long.toHexString(code);
            while (codeStr.length() < 12) {
                codeStr = "0" + codeStr;
            }
            GartaLin.LOGGER.finer("Extension code: 0x" + codeStr);
            //Unlock for non encrypted extensions using passthrough
            writeData(GartaLin.intToBytes(WiiRemotePassthroughExtension.PASSTHROUGH_INIT_REGISTER),
                    new byte[]{WiiRemotePassthroughExtension.PASSTHROUGH_INITIALIZE});
            //Create that extension
            WiiRemoteExtension wre = this.extensionFactory.createWiiRemoteExtension(code, this);
            // Only WiiRemotePassthroughExtension objects are accepted. Anything else, null
            // included, is reported as unknown.
            if (wre instanceof WiiRemotePassthroughExtension) {
                this.passthroughExtension = (WiiRemotePassthroughExtension) wre;
                GartaLin.LOGGER.finer("Got an extension!");
                //Calibrate Wii Motion Plus
                if (this.passthroughExtension instanceof WiiMotionPlusExtension) {
                    calibrateWiiMotionPlus();
                }
                this.isPassthroughExtensionConnected = true;
                GartaLin.LOGGER.fine("Passthroughable extension connected!");
                //Signal all the listeners
                for (WiiRemoteListener l : this.listeners) {
                    l.extensionConnected(this.passthroughExtension);
                }
            } else {
                //No known extension found
                for (WiiRemoteListener l : this.listeners) {
                    l.extensionUnknown();
                }
            }
        } catch (Exception e) {
            GartaLin.LOGGER.log(Level.WARNING, "Unable to connect to passthrough extension!", e);
            this.passthroughExtension = null;
            this.isPassthroughExtensionConnected = false;
            for (WiiRemoteListener l : this.listeners) {
                l.extensionPartiallyInserted();
            }
        }
        this.isPassthroughExtensionConnecting = false;
    }

    /**
     * Calibrate the nunchuk.
     */
    private void calibrateNunchuk() throws Exception {
        try {
            // Waits a second, then reads 14 bytes at 0x04A40020. Bytes 0 to 2 and 4 to 6 are
            // shifted left by 2 (0x80 gives 512), bytes 8 to 13 are used as they are, and bytes 3
            // and 7 are not used.
            GartaLin.LOGGER.finer("Calibrating Nunchuk...");
            //Wait before reading the calibration data
            Thread.sleep(1000);
            //Read the registry
            byte[] registry = readData(new byte[]{0x04, (byte) 0xA4, 0x00, 0x20}, 14);
            //Create the object
            ((NunchukExtension) this.extension).setCalibrationData(new NunchukCalibrationData(
                    (registry[0] & 255) << 2,
                    (registry[1] & 255) << 2,
                    (registry[2] & 255) << 2,
                    (registry[4] & 255) << 2,
                    (registry[5] & 255) << 2,
                    (registry[6] & 255) << 2,
                    (registry[8] & 255),
                    (registry[9] & 255),
                    (registry[10] & 255),
                    (registry[11] & 255),
                    (registry[12] & 255),
                    (registry[13] & 255)));
            GartaLin.LOGGER.finer("Calibration complete");
        } catch (Exception e) {
            GartaLin.LOGGER.warning("Unable to calibrate Nunchuk!");
            throw e;
        }
    }

    /**
     * Calibrate the classic controller.
     */
    private void calibrateClassicController() throws Exception {
        try {
            // Reads the same 14 bytes as for the nunchuk, but shifts them right. Bytes 0 to 5 are
            // shifted by 2 (0xFC gives 63) and bytes 6 to 11 by 3 (0xF8 gives 31); bytes 12 and 13
            // are not used.
            GartaLin.LOGGER.finer("Calibrating Classic Controller...");
            //Wait before reading the calibration data
            Thread.sleep(1000);
            //Read the registry
            byte[] registry = readData(new byte[]{0x04, (byte) 0xA4, 0x00, 0x20}, 14);
            //Create the object
            ((ClassicControllerExtension) this.extension).setCalibrationData(new ClassicControllerCalibrationData(
                    (registry[0] & 255) >> 2,
                    (registry[1] & 255) >> 2,
                    (registry[2] & 255) >> 2,
                    (registry[3] & 255) >> 2,
                    (registry[4] & 255) >> 2,
                    (registry[5] & 255) >> 2,
                    (registry[6] & 255) >> 3,
                    (registry[7] & 255) >> 3,
                    (registry[8] & 255) >> 3,
                    (registry[9] & 255) >> 3,
                    (registry[10] & 255) >> 3,
                    (registry[11] & 255) >> 3));
            GartaLin.LOGGER.finer("Calibration complete");
        } catch (Exception e) {
            GartaLin.LOGGER.warning("Unable to calibrate Classic Controller!");
            throw e;
        }
    }

    private void calibrateGuitar() throws Exception {
        try {
            // Nothing is read: fixed values are used, after the same one-second wait as the other
            // extensions.
            GartaLin.LOGGER.finer("Calibrating Guitar...");
            Thread.sleep(1000);

            //Create the object with fixed calibration values
            ((GuitarExtension) this.extension).setCalibrationData(new GuitarCalibrationData(
                    62,
                    2,
                    33,
                    59,
                    3,
                    32));
            GartaLin.LOGGER.finer("Calibration complete");
        } catch (Exception e) {
            GartaLin.LOGGER.warning("Unable to calibrate Guitar!");
            throw e;
        }
    }

    private void calibrateDrums() throws Exception {
        try {
            // Fixed values as for the guitar.
            GartaLin.LOGGER.finer("Calibrating Drums...");
            Thread.sleep(1000);
            ((DrumExtension) this.extension).setCalibrationData(new DrumCalibrationData(
                    62,
                    2,
                    33,
                    59,
                    3,
                    32));
            GartaLin.LOGGER.finer("Calibration complete");
        } catch (Exception e) {
            GartaLin.LOGGER.warning("Unable to calibrate Drums!");
            throw e;
        }
    }

    private void calibrateWiiMotionPlus() throws Exception {
        try {
            // Fixed values, nothing read, for the passthrough extension.
            GartaLin.LOGGER.finer("Calibrating Wii Motion Plus...");
            Thread.sleep(1000);
            ((WiiMotionPlusExtension) this.passthroughExtension).setCalibrationData(new WiiMotionPlusCalibrationData(
                    8063,
                    8063,
                    8063,
                    20,
                    20,
                    20,
                    8063,
                    8063,
                    8063,
                    4,
                    4,
                    4));
            GartaLin.LOGGER.finer("Calibration complete");
        } catch (Exception e) {
            GartaLin.LOGGER.warning("Unable to calibrate Wii Motion Plus!");
            throw e;
        }
    }

    /**
     * Enables continuous reporting.
     * @throws java.io.IOException if there's an error sending the data.
     */
    public void enableContinuous() throws IOException {
        // If continuous reporting is already on, nothing is sent. Otherwise the current report is
        // resent with the continuous bit set.
        if (this.isContinuousEnabled) {
            return;
        }
        this.isContinuousEnabled = true;
        setInputReport(this.inputReport);
    }

    /**
     * Sets whether the accelerometer is enabled and returned. Note that this call might take several
     * seconds, especially if the IR sensors are currently enabled and returning data.
     * @param enabled whether the accelerometer is enabled and returned.
     * @throws java.io.IOException if there is a problem communicating with the WiiRemote
     * @throws java.lang.IllegalStateException if there is no input report available for the current settings
     */
    public void setAccelerometerEnabled(boolean enabled) throws IOException, IllegalStateException {
        // enableSync makes the flag change, report search and resend a single step, so concurrent
        // settings changes cannot pick reports from half-updated flags.
        synchronized (this.enableSync) {
            //Slight difference in setIRSensorEnabled(): We set isXEnabled to whether the host program
            //wants the event to be fired + the host program already wants it disabled, this event shouldn't
            //be fired.
            this.isAccelerometerEnabled = enabled;
            //Find an available report
            byte report = findInputReport();
            if (report == -1) { //No report is available
                // On failure the flag ends up false whatever was asked, and the old report stays
                // in place.
                this.isAccelerometerEnabled = false;
                throw new IllegalStateException("No available reports!");
            }
            setInputReport(report);
        }
    }

    /**
     * Sets whether the IR sensor is enabled and returned at the normal sensitivity setting.
     * Note that this call might take several
     * seconds, especially if the accelerometer is currently returning data.
     * @param enabled whether the IR Sensor is enabled and returned.
     * @param IRMode the IR mode (in WRIREvent)
     * @throws java.io.IOException if there is a problem communicating with the WiiRemote
     * @throws java.lang.IllegalArgumentException if the given IR mode isn't
     * recognized (in WRIREvent)
     * @throws java.lang.IllegalStateException if there is no input report available for the current settings
     */
    public void setIRSensorEnabled(boolean enabled, int IRMode) throws IOException, IllegalArgumentException,
            IllegalStateException {
        this.setIRSensorEnabled(enabled, IRMode, IRSensitivitySettings.WII_LEVEL_3);
    }

    /**
     * Sets whether the IR sensor is enabled and returned using the given IR sensitivity settings.
     * Note that this call might take several
     * seconds, especially if the accelerometer is currently returning data.
     * @param enabled whether the IR Sensor is enabled and returned.
     * @param IRMode the IR mode (in WRIREvent)
     * @param settings the IR sensitivity settings
     * @throws java.io.IOException if there is a problem communicating with the WiiRemote
     * @throws java.lang.IllegalArgumentException if the given IR mode isn't
     * recognized (in WRIREvent)
     * @throws java.lang.IllegalStateException if there is no input report available for the current settings
     */
    public void setIRSensorEnabled(boolean enabled, int IRMode, IRSensitivitySettings settings) throws IOException,
            IllegalArgumentException, IllegalStateException {
        if (enabled) {
            this.setIRSensorEnabled(enabled, IRMode, settings.getSensitivity1(), settings.getSensitivity2());
        } else {
            // Disabling needs no sensitivity blocks, because they are written only when enabling.
            this.setIRSensorEnabled(enabled, IRMode, null, null);
        }
    }

    /**
     * Sets whether the IR sensor is enabled and returned using the given IR sensitivity blocks.
     * Note that this call might take several
     * seconds, especially if the accelerometer is currently returning data.
     * @param enabled whether the IR Sensor is enabled and returned.
     * @throws java.io.IOException if there is a problem communicating with the WiiRemote
     * @throws java.lang.IllegalArgumentException if the given IR mode isn't
     * recognized (in WRIREvent)
     * @throws java.lang.IllegalStateException if there is no input report available for the current settings
     */
    private void setIRSensorEnabled(boolean enabled, int IRMode, byte[] sens1, byte[] sens2) throws IOException,
            IllegalArgumentException, IllegalStateException {
        byte mode = 0x00;
        if (enabled) {
            if (IRMode != WRIREvent.BASIC && IRMode != WRIREvent.EXTENDED && IRMode != WRIREvent.FULL) {
                throw new IllegalArgumentException("Mode not recognized!");
            }
            // Continuous reporting is switched on for IR and stays on even if no report fits. The
            // flags are set before findInputReport, which reads them, and rolled back on failure.
            synchronized (this.enableSync) {
                //Get a report
                //Slight difference in setAccelerometerEnabled(): See that function for more details
                //Continuous reporting is turned on for the IR sensor
                this.isContinuousEnabled = true;
                this.isIRSensorEnabled = true;
                this.IRMode = IRMode;
                byte report = findInputReport();
                if (report == -1) { //No report is available
                    this.isIRSensorEnabled = false;
                    this.IRMode = -1;
                    this.interleavedPacket1 = null;
                    throw new IllegalStateException("No available reports!");
                }
                setInputReport(report);
            }
            //Initialize the camera
            try {
                // Camera start-up: both enable commands, then the register writes, 50 ms apart and
                // all under memorySync, so no other memory access interleaves. sens1 and sens2
                // must each be 1 to 16 bytes long, or writeData throws.
                synchronized (this.memorySync) {
                    sendCommand(new byte[]{0x00, O_ENABLE_IR1, 0x06});
                    Thread.sleep(50);
                    sendCommand(new byte[]{0x00, O_ENABLE_IR2, 0x06});
                    Thread.sleep(50);
                    writeData(GartaLin.intToBytes(0x4b00030), new byte[]{0x01});
                    Thread.sleep(50);
                    writeData(GartaLin.intToBytes(0x4b00000), sens1);
                    Thread.sleep(50);
                    writeData(GartaLin.intToBytes(0x4b0001a), sens2);
                    Thread.sleep(50);
                    // The mode register takes the WRIREvent constant exactly as it is.
                    writeData(GartaLin.intToBytes(0x4b00033), new byte[]{(byte) IRMode});
                    Thread.sleep(50);
                    writeData(GartaLin.intToBytes(0x4b00030), new byte[]{0x08});
                }
            } catch (InterruptedException ie) {
                // An interruption abandons the remaining steps but leaves IR marked enabled with
                // its report set.
                GartaLin.LOGGER.log(Level.WARNING, "Unexpected interruption", ie);
            }
        } else {
            //Couldn't be easier
            this.isIRSensorEnabled = false;
            this.interleavedPacket1 = null;
            this.IRMode = -1;
            mode = findInputReport();
            if (mode == -1) {
                throw new IllegalStateException("Unexpected exception. No available reports!");
            } else {
                setInputReport(mode);
            }
        }
    }

    /**
     * Sets whether the speaker of the WiiRemote is enabled.
     * The speaker will be muted and not playing by default.
     * @param enabled whether the speaker is enabled
     * @throws java.io.IOException if there is an error communicating with the device
     */
    public void setSpeakerEnabled(boolean enabled) throws IOException {
        byte[] packet = new byte[3];
        packet[1] = O_ENABLE_SPEAKER;
        //We're enabling the speaker
        if (enabled) {
            packet[2] |= 0x04; //Don't know what this does, but the packet is always 0x14 7 0x04
            //Enable the speaker
            sendCommand(packet);
            //Hold the speaker so we can init it
            muteSpeaker();
            //Initialize the speaker quickly
            try {
                // Init runs muted: speaker on, mute, configuration writes under memorySync, then
                // unmute. The configuration uses the current format and rate with a fixed volume
                // byte of 0x40; speakerVolume is applied when a sound plays or the volume is set.
                synchronized (this.memorySync) {
                    writeData(GartaLin.intToBytes(0x4a20009), new byte[]{(byte) 0x01});
                    writeData(GartaLin.intToBytes(0x4a20001), new byte[]{(byte) 0x08});
                    writeData(GartaLin.intToBytes(0x4a20001), new byte[]{(byte) 0x00, this.speakerFormat,
                                (byte) 0x00, this.speakerSampleRate, (byte) 0x40, (byte) 0x00, (byte) 0x00});
                    writeData(GartaLin.intToBytes(0x4a20008), new byte[]{(byte) 0x01});
                }
            } catch (InterruptedException ie) {
                GartaLin.LOGGER.log(Level.WARNING, "Unexpected interruption", ie);
            }
            //Permit the speaker to play
            unmuteSpeaker();
        //Disabling the speaker is as easy as passing in 0x00 in the packet
        } else {
            //Mute the speaker
            muteSpeaker();
            //Stop any sound that the speaker is playing
            if (this.isSpeakerEnabled) {
                // stopSound throws while the speaker is off, so it is called only while the
                // speaker is still marked enabled.
                stopSound();
            }
            //Disable the speaker, still need to set packet ID and last byte of 0x00
            sendCommand(packet);
        }
        // Not reached if a command throws, so a failed call leaves the flag as it was.
        this.isSpeakerEnabled = enabled;
    }

    /**
     * Mutes the speaker. Does not disable its functionality,
     * just silences it.
     * @throws java.io.IOException if there is an error sending data to the WiiRemote
     */
    public void muteSpeaker() throws IOException {
        byte[] packet = new byte[3];
        packet[1] = O_MUTE_SPEAKER;
        //Set the mute bit
        packet[2] |= 0x04;
        //Mute the speaker
        sendCommand(packet);
        this.isSpeakerMuted = true;
    }

    /**
     * Unmutes the speaker.
     * @throws java.io.IOException if there's an error sending data to the WiiRemote
     */
    public void unmuteSpeaker() throws IOException {
        byte[] packet = new byte[3];
        // Byte 2 is left at 0: the same report as muteSpeaker, but without bit 0x04.
        packet[1] = O_MUTE_SPEAKER;
        //Disable mute
        sendCommand(packet);
        this.isSpeakerMuted = false;
    }

    /**
     * Enables the extension, if it is connected. There must be an input report available for
     * the current settings in order for the extension to be enabled.
     * @param enabled whether the extension is to be enabled
     * @throws java.io.IOException if there is an error communicating with the device
     * @throws java.lang.IllegalStateException if there is no extension connected, the extension does
     * not support passthrough while a passthrough extension is enabled, or no report is available
     */
    public void setExtensionEnabled(boolean enabled) throws IOException, IllegalStateException {
        synchronized (this.enableSync) {
            //Enable the extension
            if (enabled) {
                if (this.isExtensionConnected) {
                    //If the extension is a passthrough
                    if (this.isPassthroughExtensionEnabled) {
                        //If the extension isn't suitable for passthrough
                        if (!(this.extension instanceof Passthroughable)) {
                            // With a passthrough extension enabled, the regular extension must be
                            // Passthroughable, and its own mode is written before the report
                            // search.
                            throw new IllegalStateException("Extension does not support passthrough mode!");
                        } else { //It is, so pass it through with the defined mode
                            setPassthroughMode(((Passthroughable) this.extension).getPassthroughMode());
                        }
                    }
                    this.isExtensionEnabled = true;
                    //Find an available report
                    byte report = findInputReport();
                    if (report == -1) { //No report is available
                        this.isExtensionEnabled = false;
                        if (this.isPassthroughExtensionEnabled) {
                            // Falls back to passthrough mode 0x04, the mode
                            // setPassthroughExtensionEnabled uses when no regular extension is
                            // enabled.
                            setPassthroughMode(WiiRemotePassthroughExtension.PASSTHROUGH_MAIN_MODE);
                        }
                        throw new IllegalStateException("No available reports!");
                    }
                    setInputReport(report);
                    GartaLin.LOGGER.finest("Extension enabled, report: 0x" + Integer.toHexString(this.inputReport));
                } else {
                    throw new IllegalStateException("Extension not connected!");
                }
            //Disable the extension
            } else {
                //If the extension is a passthrough and we're disabling a passthrough
                if (this.isExtensionEnabled && this.isPassthroughExtensionEnabled) {
                    // Turning the regular extension off returns passthrough to mode 0x04. The
                    // input report is not changed here.
                    setPassthroughMode(WiiRemotePassthroughExtension.PASSTHROUGH_MAIN_MODE);
                }
                this.isExtensionEnabled = false;
            }
        }
    }

    /**
     * Enables the passthrough extension, if it is connected. There must be an input report available
     * for the current settings in order for the extension to be enabled.
     * You can use passthrough extensions with Passthroughable extensions using this passthrough enabler.
     * @param enabled whether the extension is to be enabled
     * @throws java.io.IOException if there is an error communicating with the device
     * @throws java.lang.IllegalStateException if there is no passthrough extension connected, the regular
     * extension does not support passthrough, or no report is available
     */
    public void setPassthroughExtensionEnabled(boolean enabled) throws IOException, IllegalStateException {
        synchronized (this.enableSync) {
            //Enable the extension
            if (enabled) {
                if (this.isPassthroughExtensionConnected) {
                    //If the main extension is the passthrough
                    if (this.isExtensionEnabled) {
                        //If the extension isn't suitable for passthrough
                        if (!(this.extension instanceof Passthroughable)) {
                            throw new IllegalStateException("Regular extension does not support passthrough mode!");
                        } else { //It is, so pass it through with the mode it defines
                            setPassthroughMode(((Passthroughable) this.extension).getPassthroughMode());
                        }
                    } else { //Not already a controller, so just set the default passthrough mode
                        // Without a regular extension, the passthrough runs in mode 0x04.
                        setPassthroughMode(WiiRemotePassthroughExtension.PASSTHROUGH_MAIN_MODE);
                    }
                    this.isPassthroughExtensionEnabled = true;
                    //Find an available report
                    byte report = findInputReport();
                    if (report == -1) { //No report is available
                        this.isPassthroughExtensionEnabled = false;
                        // Mode 0 goes through enableRegExt instead of a mode write.
                        setPassthroughMode(WiiRemotePassthroughExtension.PASSTHROUGH_DISABLED_MODE);
                        throw new IllegalStateException("No available reports!");
                    }
                    setInputReport(report);
                    GartaLin.LOGGER.finest("Passthrough extension enabled, report: 0x" + Integer.toHexString(this.inputReport));
                } else {
                    throw new IllegalStateException("Passthrough extension not connected!");
                }
            //Disable the extension
            } else {
                //If the extension is a passthrough and we're disabling a passthrough
                if (this.isPassthroughExtensionEnabled) {
                    // The input report is not changed when disabling.
                    setPassthroughMode(WiiRemotePassthroughExtension.PASSTHROUGH_DISABLED_MODE);
                }
                this.isPassthroughExtensionEnabled = false;
            }
        }
    }

    /**
     * Sets a WiiRemoteExtensions's payload.
     * @param payload the payload value to set
     * @throws java.io.IOException if there is an error sending setting the reporting mode
     * @throws IllegalStateException if there was a problem changing the payload
     * @throws IllegalArgumentException if the payload was invalid for the controller's
     */
    public void setExtensionPayload(int payload) throws IOException, IllegalStateException, IllegalArgumentException {
        if (!(this.isExtensionEnabled)) {
            throw new IllegalStateException("Extension not not enabled.");
        }
        if (!this.extension.isPayloadValid(payload)) {
            throw new IllegalArgumentException("Payload invalid for given extension!");
        }
        int oldPayload = this.extension.getPayload();
        synchronized (this.enableSync) {
            this.extension.setPayload(payload);
            //Find an available report
            byte report = findInputReport();
            if (report == -1) { //No report is available
                // The old payload is restored so the extension matches the report still in use.
                this.extension.setPayload(oldPayload);
                throw new IllegalStateException("No available reports!");
            }
            setInputReport(report);
        }
    }

    /**
     * Sets a WiiRemotePassthroughExtensions's payload. This changes the payload of
     * the extension after any passed-through controllers, whereas setExtensionPayload() changes
     * the payload <b>before</b> any passed-through controllers.
     * @param payload the payload value to set
     * @throws java.io.IOException if there is an error sending setting the reporting mode
     * @throws IllegalStateException if there was a problem changing the payload
     * @throws IllegalArgumentException if the payload was invalid for the controller's
     */
    public void setPassthroughExtensionPayload(int payload) throws IOException, IllegalStateException, IllegalArgumentException {
        if (!(this.isPassthroughExtensionEnabled)) {
            throw new IllegalStateException("Passthrough extension not not enabled.");
        }
        if (!this.passthroughExtension.isPayloadValid(payload)) {
            throw new IllegalArgumentException("Payload invalid for given passthrough extension!");
        }
        int oldPayload = this.passthroughExtension.getPayload();
        synchronized (this.enableSync) {
            this.passthroughExtension.setPayload(payload);
            //Find an available report
            byte report = findInputReport();
            if (report == -1) { //No report is available
                this.passthroughExtension.setPayload(oldPayload);
                throw new IllegalStateException("No available reports!");
            }
            setInputReport(report);
        }
    }

    /**
     * Starts vibrating the WiiRemote. This method is not modulated; the vibration is constant until
     * stop vibrating (or modulated vibrating) is called. This will emit a lower tone sound as well,
     * and is somewhat noticeable.
     * @throws java.io.IOException if there is an error sending data to the WiiRemote
     */
    public void startVibrating() throws IOException {
        this.isVibrating = true;
        // The rumble bit rides on every output report (see sendCommand), so resending the current
        // report is enough to apply it.
        setInputReport(this.inputReport);
    }

    /**
     * Starts vibrating the WiiRemote in a modulated fashion.
     * This will emit a lower tone sound, and can be somewhat
     * distracting.
     * @param interval the interval, in milliseconds, to modulate vibrating
     */
    public void startModulatedVibrating(final long interval) {
        // Each pass starts vibrateFor(interval) and then sleeps through the on and the off phase,
        // 2 * interval ms. The loop ends when stopModulatedVibrating clears the flag or the remote
        // disconnects.
        this.isModVibrating = true;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (connected && isModVibrating) {
                        vibrateFor(interval);
                        Thread.sleep(2 * interval);
                    }
                } catch (Exception e) {
                    GartaLin.LOGGER.log(Level.WARNING, "Error with modulated vibrating!", e);
                }
            }
        });
        t.start();
    }

    /**
     * Stops vibrating.
     * @throws java.io.IOException if there is an error sending data to the WiiRemote
     */
    public void stopVibrating() throws IOException {
        this.isVibrating = false;
        setInputReport(this.inputReport);
    }

    /**
     * Stops modulated vibrating.
     * @throws java.io.IOException if there is an error sending data to the WiiRemote
     */
    public void stopModulatedVibrating() throws IOException {
        this.isModVibrating = false;
        stopVibrating();
    }

    /**
     * Vibrates in a modulated fashion for the given number of milliseconds, and then turns off
     * vibrating. Both the vibration and turning off is handled by a
     * new thread, so this method will return immediately.
     * This has a high possibility of skipping, as this method by nature must
     * send a lot of packets to the WiiRemote. This will emit a lower tone sound,
     * and can be somewhat distracting.
     * @param time the amount of time in milliseconds to rumble for
     * @param interval the interval, in milliseconds, to modulate vibrating
     * @throws java.lang.IllegalArgumentException if interval is greater than time
     */
    public void modulatedVibrateFor(final long time, final long interval)
            throws IllegalArgumentException {
        if (interval > time) {
            throw new IllegalArgumentException("Interval of vibration "
                    + "must not exceed time.");
        }
        // This thread sleeps time ms and then ends modulated vibrating; the modulated loop starts
        // right away below.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(time);
                    stopModulatedVibrating();
                } catch (Exception e) {
                    GartaLin.LOGGER.log(Level.WARNING, "Error with modulated vibrating!", e);
                }
            }

        });
        startModulatedVibrating(interval);
        t.start();
    }

    /**
     * Vibrates for the given number of milliseconds, and then turns off
     * vibrating. Turning off is handled by a
     * new thread, so this method will return immediately.
     * This will emit a lower tone sound,
     * and can be somewhat distracting.
     * @param time the number of milliseconds to vibrate for
     * @throws java.io.IOException if there is an error sending data to the WiiRemote
     */
    public void vibrateFor(final long time)
            throws IOException {
        // The stop thread starts only after startVibrating succeeds. If that throws, no stop is
        // scheduled.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(time);
                    stopVibrating();
                } catch (Exception e) {
                    GartaLin.LOGGER.log(Level.WARNING, "Error vibrating!", e);
                }
            }
        });
        startVibrating();
        t.start();
    }

    /**
     * Disconnects from the WiiRemote that was disconnected involuntarily.
     */
    private void disconnected() {
        // connected is the once-only guard: whichever of disconnected or disconnect runs first
        // does the cleanup.
        if (!this.connected) {
            return;
        }
        try {
            this.connected = false;
            // Only this involuntary path tells listeners; disconnect() does not.
            for (WiiRemoteListener l : this.listeners) {
                l.disconnected();
            }
            // Neither thread interrupts itself. Both leave their loops because connected is now
            // false.
            if (Thread.currentThread() != this.commandListener) {
                this.commandListener.interrupt();
            }
            if (Thread.currentThread() != this.eventThread) {
                this.eventThread.interrupt();
            }
            if (this.receiveCon != null) {
                this.receiveCon.close();
            }
            if (this.sendCon != null) {
                this.sendCon.close();
            }
            disconnectCommon();
        } catch (Exception e) {
            GartaLin.LOGGER.log(Level.WARNING, "Error disconnecting!", e);
        }
    }

    /**
     * Disconnects and cleans up the connection to the WiiRemote.
     */
    public void disconnect() {
        if (!this.connected) {
            return;
        }
        try {
            GartaLin.LOGGER.fine("Disconnect requested");
            this.connected = false;
            if (Thread.currentThread() != this.commandListener) {
                this.commandListener.interrupt();
            }
            if (Thread.currentThread() != this.eventThread) {
                this.eventThread.interrupt();
            }
            this.receiveCon.close();
            this.sendCon.close();
            disconnectCommon();
        } catch (Exception e) {
            GartaLin.LOGGER.log(Level.WARNING, "Error disconnecting!", e);
        }
    }

    /**
     * Standard disconnection instructions.
     * Must be run both during a controlled and uncontrolled disconnect
     */
    private void disconnectCommon() {
        // After this nearly every field is null and the object cannot reconnect. Methods that use
        // listeners, sync objects or timers throw NullPointerException, and eventThread relies on
        // that to exit.
        if (this.speakerTimer != null) {
            this.speakerTimer.cancel();
        }
        this.speakerTimer = null;
        if (this.mouseWheelTimer != null) {
            this.mouseWheelTimer.cancel();
        }
        this.mouseWheelTimer = null;
        this.sendCon = null;
        this.receiveCon = null;
        this.commandListener = null;
        this.eventThread = null;
        this.eventQueue = null;
        this.listeners = null;
        this.dataReadSync = null;
        this.dataWriteSync = null;
        this.buttonInputSync = null;
        this.memorySync = null;
        this.enableSync = null;
        this.passthroughSync = null;
        this.mouse = null;
        this.LEDLights = null;
        this.lastButtonEvent = null;
        this.accelConstants = null;
        this.interleavedPacket1 = null;
        this.extension = null;
        this.passthroughExtension = null;
        this.passthroughChecker.cancel();
        this.passthroughChecker = null;
        this.passthroughCheckerTask = null;
        this.extensionFactory = null;
        this.readSoundDataThread = null;
        this.soundData = null;
        this.dataRead = null;
        // Held button maps are released, on either kind of disconnect, so no key or mouse button
        // is left down by the Robot.
        if (this.buttonMapsP != null) {
            for (int i = this.buttonMapsP.size() - 1; i >= 0; i--) {
                doMapReleased(this.buttonMapsP.get(i));
            }
        }
        this.mapRobot = null;
        this.buttonMaps = null;
        this.buttonMapsP = null;
        // This is only a request to the JVM.
        Runtime.getRuntime().gc();
        GartaLin.LOGGER.fine("Disconnected");
    }

    /**
     * Returns whether the WiiRemote is currently connected.
     * @return true if the WiiRemote is currently connected, otherwise false
     */
    public boolean isConnected() {
        return this.connected;
    }

    public boolean isContinuousEnabled() {
        return this.isContinuousEnabled;
    }

    /**
     * Returns whether the accelerometer is currently enabled.
     * @return true if the accelerometer is currently enabled, otherwise false
     */
    public boolean isAccelerometerEnabled() {
        return this.isAccelerometerEnabled;
    }

    /**
     * Returns whether the IR sensor is currently enabled.
     * @return true if the IR is currently enabled, otherwise false
     */
    public boolean isIRSensorEnabled() {
        return this.isIRSensorEnabled;
    }

    /**
     * Returns whether the WiiRemote is currently vibrating.
     * @return true if the WiiRemote is currently vibrating, otherwise false
     */
    public boolean isVibrating() {
        return this.isVibrating;
    }

    /**
     * Returns whether the WiiRemote is currently modulated vibrating.
     * @return true if the WiiRemote is currently modulated vibrating, otherwise false
     */
    public boolean isModulatedVibrating() {
        return this.isModVibrating;
    }

    /**
     * Returns whether an extension is currently connected to the WiiRemote.
     * @return true if an extension is currently connected to the WiiRemote, otherwise false
     */
    public boolean isExtensionConnected() {
        return this.isExtensionConnected;
    }

    public boolean isExtensionEnabled() {
        return this.isExtensionEnabled;
    }

    /**
     * Returns whether the speaker is currently enabled.
     * @return true if the speaker is currently enabled, otherwise false
     */
    public boolean isSpeakerEnabled() {
        return this.isSpeakerEnabled;
    }

    /**
     * Returns whether the speaker is currently muted.
     * @return true if the speaker is currently muted, otherwise false
     */
    public boolean isSpeakerMuted() {
        return this.isSpeakerMuted;
    }

    /**
     * Returns whether the WiiRemote is currently playing sound
     * @return true if the the WiiRemote is currently playing sound, otherwise false
     */
    public boolean isPlayingSound() {
        return this.isPlayingSound;
    }

    /**
     * Returns whether the WiiRemote is currently reading data.
     * @return true if the WiiRemote is currently reading data, otherwise false
     */
    public boolean isReadingData() {
        return this.isReadingData;
    }

    /**
     * Returns whether the WiiRemote is currently writing data.
     * @return true if the WiiRemote is currently writing data, otherwise false
     */
    public boolean isWritingData() {
        return this.isWritingData;
    }

    /**
     * Returns an array describing the current illumination state of the LED lights on the wii remote.
     * @return an array of length four (4) with each entry describing the on/off state of a certain LED
     */
    public boolean[] getLEDLights() {
        // Returns the stored array itself. Changing it sends nothing until the next
        // setLEDIlluminated resends the whole array.
        return this.LEDLights;
    }

    /**
     * Returns whether the LED light with the given number is currently illuminated.
     * @return true if the given LED light is currently illuminated, otherwise false
     * @throws java.lang.IllegalArgumentException if the given light is not in the range (0-3)
     */
    public boolean isLEDIlluminated(int light) {
        if (light < 0 || light > 3) {
            throw new IllegalArgumentException("Valid light entries are 0, 1, 2, and 3.");
        } else {
            return this.LEDLights[light];
        }
    }

    /**
     * Gets the speaker's volume.
     * @return the speaker volume
     */
    public double getSpeakerVolume() {
        return this.speakerVolume;
    }

    /**
     * Sets the speaker's volume.
     * @param volume the volume. 0 is mute, 1 is full
     * @throws java.io.IOException if there is a problem setting data
     * @throws java.lang.IllegalArgumentException if the volume is outside the range 0 - 1
     */
    public void setSpeakerVolume(double volume) throws IOException, IllegalArgumentException {
        if (volume < 0 || volume > 1) {
            throw new IllegalArgumentException("Volume must be between 0 and 1.");
        }
        this.speakerVolume = volume;
        int maxVol = 0;
        // The volume byte's scale depends on the format last chosen: 0.5 gives 32 for ADPCM and
        // 127 for PCM. The value is written at once, whether or not the speaker is enabled.
        if (this.speakerFormat == SF_ADPCM4U) {
            maxVol = 64;
        } else { //SF_PCM8S
            maxVol = 255;
        }
        try {
            this.writeData(GartaLin.intToBytes(0x4a20001), new byte[]{(byte) 0x00, this.speakerFormat,
                        (byte) 0x00, this.speakerSampleRate, (byte) (speakerVolume * maxVol), (byte) 0x00, (byte) 0x00});
        } catch (InterruptedException ie) {
            GartaLin.LOGGER.log(Level.WARNING, "Unexpected interruption", ie);
        }
    }

    /**
     * Gets the IR sensor mode. If the IR sensor is not enabled, this method will return
     * -1, an invalid IR sensitivity mode.
     * @return the current IR sensitivity mode
     */
    public int getIRMode() {
        return this.IRMode;
    }

    /**
     * Gets the extension, if it is currently connected.
     * @return the extension connected to the Wiimote, or null if none is
     */
    public WiiRemoteExtension getExtension() {
        return this.extension;
    }

    /**
     * Gets the passthrough extension, if it is currently connected.
     * @return the extension connected to the Wii Remote, or null if none is
     */
    public WiiRemotePassthroughExtension getPassthroughExtension() {
        return this.passthroughExtension;
    }

    /**
     * Gets the extension factory that the WiiRemote is using.
     * @return the WiiRemoteExtensionFactory
     */
    public WiiRemoteExtensionFactory getExtensionFactory() {
        return this.extensionFactory;
    }

    /**
     * Manually checks for a passthrough extension while a primary extension is attached.
     */
    public void checkForPassthrough() {
        // The flag check and set happen together under passthroughSync. Concurrent callers (the
        // timer, status reports) return at once while a check runs, and the flag is cleared in
        // finally.
        synchronized (this.passthroughSync) {
            if (this.isCheckingPassthrough) {
                return;
            } else {
                this.isCheckingPassthrough = true;
            }
        }
        GartaLin.LOGGER.finer("Detecting passthrough extension...");
        try {
            //Get memory access to read extension code
            byte[] resp = readData(GartaLin.intToBytes(WiiRemotePassthroughExtension.PASSTHROUGH_CODE_REGISTER),
                    WiiRemoteExtension.CODE_LENGTH);

            //Convert that to a more useful format, masking out the second-to-last byte
            long code = GartaLin.bytesToLong(resp) & WiiRemotePassthroughExtension.PASSTHROUGH_CODE_MASK;

            //If a passthroughExtension is not currently plugged in or the passthrough extension just plugged in is different
            if (!this.isPassthroughExtensionConnected || (this.isPassthroughExtensionConnected
                    && code != this.passthroughExtension.getPassthroughCode())) {
                // The code is compared with its second-to-last byte masked out, so 0x123456789ABC
                // becomes 0x1234567800BC. A different code replaces the current passthrough
                // extension.
                connectToPassthroughExtension(code);
            } else {
                GartaLin.LOGGER.finest("Passthrough extension already connected.");
            }
        } catch (Exception e) {
            //The code could not be read
            if (this.isPassthroughExtensionConnected) {
                // A failed read is taken to mean that nothing is attached.
                disconnectPassthroughExtension();
            }
            GartaLin.LOGGER.log(Level.FINE, "Passthrough extension not found.", e);
        } finally {
            this.isCheckingPassthrough = false;
        }
    }

    /**
     * Checks periodically to see if there is a passthrough extension connected.
     * @param ms the milliseconds between checks. If it is 0 or less, the task will be canceled.
     */
    public void checkForPassthrough(int ms) {
        // Any earlier periodic task is cancelled first, so at most one runs. An ms of 0 or less
        // only cancels.
        if (this.passthroughCheckerTask != null) {
            this.passthroughCheckerTask.cancel();
        }
        if (ms > 0) {
            this.passthroughCheckerTask = new TimerTask() {
                @Override
                public void run() {
                    checkForPassthrough();
                }
            };
            // The first check runs at once, then every ms after the previous run ends (fixed
            // delay).
            this.passthroughChecker.schedule(this.passthroughCheckerTask, 0, ms);
        }
    }

    /**
     * Changes the passthrough mode to that given.
     */
    private void setPassthroughMode(byte mode) {
        try {
            // Nonzero modes are written to the passthrough register; mode 0 runs the regular
            // extension init instead.
            if (mode != WiiRemotePassthroughExtension.PASSTHROUGH_DISABLED_MODE) {
                writeData(GartaLin.intToBytes(WiiRemotePassthroughExtension.PASSTHROUGH_CONTROL_REGISTER), new byte[]{mode});
            } else {
                enableRegExt();
            }
            // Stored only after the write has succeeded.
            this.passthroughMode = mode;
            GartaLin.LOGGER.fine("Passthroughable mode set: 0x" + Integer.toHexString(mode));
        } catch (Exception e) {
            // The failure is not passed to the caller: the passthrough extension is marked gone
            // and the error is logged.
            disconnectPassthroughExtension();
            GartaLin.LOGGER.log(Level.WARNING, "Error setting passthrough mode.", e);
        }
    }

    /**
     * Gets the calibration constants of the WiiRemote's accelerometer.
     * @return the AccelerationConstants currently being used by the WiiRemote.
     */
    public AccelerationConstants getAccelerationConstants() {
        return this.accelConstants;
    }

    /**
     * Sets the mouse associated with this WiiRemote.
     * @param mouse the mouse to use, or null for none
     */
    public void setMouse(WiiRemoteMouse mouse) {
        this.mouse = mouse;
    }

    /**
     * Gets the mouse associated with this WiiRemote. The returned result may be null.
     * @return the mouse associated with this WiiRemote, or null if there isn't one
     */
    public WiiRemoteMouse getMouse() {
        return this.mouse;
    }

    /**
     * Gets all the button maps. Editing the returned result in any way is not supported; use
     * addButtonMap and removeButtonMap. The returned result may be null.
     * @return the button maps, or null if they could not be created
     */
    public Vector<ButtonMap> getButtonMaps() {
        return this.buttonMaps;
    }

    /**
     * Gets the currently set input report.
     */
    public byte getInputReport() {
        return this.inputReport;
    }

    /**
     * Adds a listener to the WiiRemote that will listen for events such as button
     * presses.
     * @param l the listener to add
     */
    public void addWiiRemoteListener(WiiRemoteListener l) {
        if (l == null) {
            return;
        }
        this.listeners.add(l);
    }

    /**
     * Removes a WiiRemoteListener from this WiiRemote. If the listener is not
     * registered with the WiiRemote, this method does nothing.
     * @param l the listener to remove
     */
    public void removeWiiRemoteListener(WiiRemoteListener l) {
        if (l == null) {
            return;
        }
        this.listeners.remove(l);
    }

    /**
     * Adds a button map to the WiiRemote, to be pressed and released through java.awt.Robot as
     * its buttons go down and up.
     * @param m the button map to add
     */
    public void addButtonMap(ButtonMap m) {
        if (m == null) {
            return;
        }
        // A changed copy takes the place of the list, so the event thread's walk over the old
        // one is not disturbed.
        Vector<ButtonMap> maps = new Vector<ButtonMap>(this.buttonMaps);
        maps.add(m);
        this.buttonMaps = maps;
    }

    /**
     * Removes a button map from this WiiRemote. If the map is not added to the WiiRemote, this
     * method does nothing.
     * @param m the button map to remove
     */
    public void removeButtonMap(ButtonMap m) {
        if (m == null) {
            return;
        }
        Vector<ButtonMap> maps = new Vector<ButtonMap>(this.buttonMaps);
        maps.remove(m);
        this.buttonMaps = maps;
    }

    /**
     * Returns the Bluetooth address of this WiiRemote.
     * @return the bluetooth address
     */
    public String getBluetoothAddress() {
        return this.btAddress;
    }

    /**
     * Sets whether the WiiRemote is using any mouse capabilities.
     */
    public void setUseMouse(boolean useMouse) {
        this.useMouse = useMouse;
    }

    /**
     * Returns whether the WiiRemote is using any mouse capabilities.
     */
    public boolean getUseMouse() {
        return this.useMouse;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof WiiRemote)) {
            return false;
        } else {
            // Two remotes are equal when their Bluetooth addresses match.
            return this.getBluetoothAddress().equals(((WiiRemote) o).getBluetoothAddress());
        }
    }
}
