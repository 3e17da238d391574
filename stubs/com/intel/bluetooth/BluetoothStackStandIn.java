/*
 * STAND-IN RADIO, not part of the library. A BlueCove stack plug-in, loaded with
 * bluecove.stack=emulator and bluecove.emulator.class=com.intel.bluetooth.BluetoothStackStandIn,
 * that reaches Wii Remote stand-ins (standin.WiiRemoteStandIn) over loopback TCP where a real
 * stack would use a Bluetooth adapter. The devices in range are named by the system property
 * standin.devices, a comma-separated host:port list (default localhost:4711). It sits in BlueCove's
 * package for RemoteDeviceHelper.createRemoteDevice and BluetoothConnectionParams' fields.
 *
 * On the wire each connection starts with an int: 0 asks the device for its address and name
 * (two UTF strings come back, then a boolean: whether a host is connected to it), any other value
 * opens that L2CAP PSM, which the device accepts with one byte; packets then go both ways as an
 * unsigned short length and the bytes.
 */
package com.intel.bluetooth;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRegistrationException;
import javax.bluetooth.UUID;

public class BluetoothStackStandIn implements BluetoothStack {

    /** An open L2CAP channel to a device stand-in. */
    private static class Channel {
        final Socket socket;
        final DataInputStream in;
        final DataOutputStream out;
        final long address;

        Channel(Socket socket, long address) throws IOException {
            this.socket = socket;
            this.in = new DataInputStream(socket.getInputStream());
            this.out = new DataOutputStream(socket.getOutputStream());
            this.address = address;
        }
    }

    private final Map<Long, Channel> channels = new ConcurrentHashMap<Long, Channel>();
    private final AtomicLong nextHandle = new AtomicLong(1);
    private volatile boolean inquiryCancelled;
    private volatile boolean inquiryRunning;

    /** The host:port of each device in range, from the setting standin.devices. */
    private static String[] devices() {
        String devices = System.getProperty("standin.devices", "localhost:4711").trim();
        return devices.isEmpty() ? new String[0] : devices.split(",");
    }

    /** Opens a connection to the device at host:port, announcing what it is for. */
    private static Socket open(String device, int psm) throws IOException {
        int colon = device.lastIndexOf(':');
        Socket socket = new Socket(device.substring(0, colon).trim(),
                Integer.parseInt(device.substring(colon + 1).trim()));
        new DataOutputStream(socket.getOutputStream()).writeInt(psm);
        if (psm != 0) {
            // the device accepts the channel
            new DataInputStream(socket.getInputStream()).readByte();
        }
        return socket;
    }

    /** Asks the device at host:port for its Bluetooth address, its name and whether it is connected. */
    private static String[] ask(String device) throws IOException {
        Socket socket = open(device, 0);
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            return new String[] { in.readUTF(), in.readUTF(), String.valueOf(in.readBoolean()) };
        } finally {
            socket.close();
        }
    }

    /** Finds the listed device with the given address: host:port, its address and its name. */
    private static String[] find(long address) throws IOException {
        for (String device : devices()) {
            try {
                String[] info = ask(device);
                if (Long.parseLong(info[0], 16) == address) {
                    return new String[] { device, info[0], info[1] };
                }
            } catch (IOException e) {
                // not running: out of range
            }
        }
        throw new IOException("No device in range has the address " + Long.toHexString(address));
    }

    private Channel channel(long handle) throws IOException {
        Channel c = channels.get(handle);
        if (c == null) {
            throw new IOException("Connection closed");
        }
        return c;
    }

    public boolean isNativeCodeLoaded() {
        return true;
    }

    public LibraryInformation[] requireNativeLibraries() {
        return null;
    }

    public int getLibraryVersion() {
        return BlueCoveImpl.nativeLibraryVersionExpected;
    }

    public int detectBluetoothStack() {
        return BlueCoveImpl.BLUECOVE_STACK_DETECT_EMULATOR;
    }

    public void enableNativeDebug(Class nativeDebugCallback, boolean on) {
    }

    public void initialize() {
    }

    public void destroy() {
    }

    public String getStackID() {
        return "emulator";
    }

    public boolean isCurrentThreadInterruptedCallback() {
        return false;
    }

    public int getFeatureSet() {
        return FEATURE_L2CAP;
    }

    public String getLocalDeviceBluetoothAddress() {
        // A fixed local address, where a stack on a real adapter reports that adapter's own
        // address.
        return "000000000000";
    }

    public String getLocalDeviceName() {
        return "stand-in radio";
    }

    public DeviceClass getLocalDeviceClass() {
        return null;
    }

    public void setLocalDeviceServiceClasses(int classOfDevice) {
        throw new NotSupportedRuntimeException(getStackID());
    }

    public boolean setLocalDeviceDiscoverable(int mode) {
        throw new NotSupportedRuntimeException(getStackID());
    }

    public int getLocalDeviceDiscoverable() {
        return DiscoveryAgent.NOT_DISCOVERABLE;
    }

    public boolean isLocalDevicePowerOn() {
        // Always on here, where a real stack reports the adapter's power state.
        return true;
    }

    public String getLocalDeviceProperty(String property) {
        return null;
    }

    public boolean authenticateRemoteDevice(long address) throws IOException {
        throw new NotSupportedIOException(getStackID());
    }

    public boolean authenticateRemoteDevice(long address, String passkey) throws IOException {
        throw new NotSupportedIOException(getStackID());
    }

    public void removeAuthenticationWithRemoteDevice(long address) throws IOException {
        throw new NotSupportedIOException(getStackID());
    }

    /**
     * Reports each listed device that answers and is not connected (a connected remote is not
     * discoverable), then the end of the inquiry, on a thread of its own.
     */
    public boolean startInquiry(int accessCode, final DiscoveryListener listener) {
        // accessCode is ignored and every listed device is asked. A real inquiry uses the access
        // code (general or limited) to decide which devices answer.
        inquiryCancelled = false;
        inquiryRunning = true;
        Thread inquiry = new Thread(new Runnable() {
            public void run() {
                for (String device : devices()) {
                    if (inquiryCancelled) {
                        break;
                    }
                    try {
                        String[] info = ask(device);
                        if (Boolean.parseBoolean(info[2])) {
                            continue;
                        }
                        RemoteDevice remote = RemoteDeviceHelper.createRemoteDevice(
                                BluetoothStackStandIn.this, Long.parseLong(info[0], 16), info[1], false);
                        // Every device is reported with class 0, where a real inquiry gives the
                        // class of device each one sends.
                        listener.deviceDiscovered(remote, new DeviceClass(0));
                    } catch (IOException e) {
                        // not running: out of range
                    }
                }
                inquiryRunning = false;
                listener.inquiryCompleted(inquiryCancelled ? DiscoveryListener.INQUIRY_TERMINATED
                        : DiscoveryListener.INQUIRY_COMPLETED);
            }
        }, "stand-in inquiry");
        inquiry.setDaemon(true);
        inquiry.start();
        return true;
    }

    public boolean cancelInquiry(DiscoveryListener listener) {
        inquiryCancelled = true;
        return inquiryRunning;
    }

    public String getRemoteDeviceFriendlyName(long address) throws IOException {
        return find(address)[2];
    }

    public RemoteDevice[] retrieveDevices(int option) {
        return null;
    }

    public Boolean isRemoteDeviceTrusted(long address) {
        return null;
    }

    public Boolean isRemoteDeviceAuthenticated(long address) {
        return null;
    }

    public int searchServices(int[] attrSet, UUID[] uuidSet, RemoteDevice device, DiscoveryListener listener) {
        throw new NotSupportedRuntimeException(getStackID());
    }

    public boolean cancelServiceSearch(int transID) {
        return false;
    }

    public boolean populateServicesRecordAttributeValues(ServiceRecordImpl serviceRecord, int[] attrIDs)
            throws IOException {
        throw new NotSupportedIOException(getStackID());
    }

    public long connectionRfOpenClientConnection(BluetoothConnectionParams params) throws IOException {
        throw new NotSupportedIOException(getStackID());
    }

    public int rfGetSecurityOpt(long handle, int expected) throws IOException {
        throw new NotSupportedIOException(getStackID());
    }

    public void connectionRfCloseClientConnection(long handle) throws IOException {
        throw new NotSupportedIOException(getStackID());
    }

    public void connectionRfCloseServerConnection(long handle) throws IOException {
        throw new NotSupportedIOException(getStackID());
    }

    public long rfServerOpen(BluetoothConnectionNotifierParams params, ServiceRecordImpl serviceRecord)
            throws IOException {
        throw new NotSupportedIOException(getStackID());
    }

    public void rfServerUpdateServiceRecord(long handle, ServiceRecordImpl serviceRecord, boolean acceptAndOpen)
            throws ServiceRegistrationException {
        throw new NotSupportedRuntimeException(getStackID());
    }

    public long rfServerAcceptAndOpenRfServerConnection(long handle) throws IOException {
        throw new NotSupportedIOException(getStackID());
    }

    public void rfServerClose(long handle, ServiceRecordImpl serviceRecord) throws IOException {
        throw new NotSupportedIOException(getStackID());
    }

    public long getConnectionRfRemoteAddress(long handle) throws IOException {
        throw new NotSupportedIOException(getStackID());
    }

    public boolean rfEncrypt(long address, long handle, boolean on) throws IOException {
        throw new NotSupportedIOException(getStackID());
    }

    public int connectionRfRead(long handle) throws IOException {
        throw new NotSupportedIOException(getStackID());
    }

    public int connectionRfRead(long handle, byte[] b, int off, int len) throws IOException {
        throw new NotSupportedIOException(getStackID());
    }

    public int connectionRfReadAvailable(long handle) throws IOException {
        throw new NotSupportedIOException(getStackID());
    }

    public void connectionRfWrite(long handle, int b) throws IOException {
        throw new NotSupportedIOException(getStackID());
    }

    public void connectionRfWrite(long handle, byte[] b, int off, int len) throws IOException {
        throw new NotSupportedIOException(getStackID());
    }

    public void connectionRfFlush(long handle) throws IOException {
        throw new NotSupportedIOException(getStackID());
    }

    /** Opens the PSM on the listed device whose address is the one asked for. */
    public long l2OpenClientConnection(BluetoothConnectionParams params, int receiveMTU, int transmitMTU)
            throws IOException {
        // receiveMTU and transmitMTU are ignored here, where a real stack uses them when setting
        // up the channel with the device.
        Socket socket = open(find(params.address)[0], params.channel);
        long handle = nextHandle.getAndIncrement();
        channels.put(handle, new Channel(socket, params.address));
        return handle;
    }

    public void l2CloseClientConnection(long handle) throws IOException {
        Channel c = channels.remove(handle);
        if (c != null) {
            c.socket.close();
        }
    }

    public long l2ServerOpen(BluetoothConnectionNotifierParams params, int receiveMTU, int transmitMTU,
            ServiceRecordImpl serviceRecord) throws IOException {
        throw new NotSupportedIOException(getStackID());
    }

    public void l2ServerUpdateServiceRecord(long handle, ServiceRecordImpl serviceRecord, boolean acceptAndOpen)
            throws ServiceRegistrationException {
        throw new NotSupportedRuntimeException(getStackID());
    }

    public long l2ServerAcceptAndOpenServerConnection(long handle) throws IOException {
        throw new NotSupportedIOException(getStackID());
    }

    public void l2CloseServerConnection(long handle) throws IOException {
        throw new NotSupportedIOException(getStackID());
    }

    public void l2ServerClose(long handle, ServiceRecordImpl serviceRecord) throws IOException {
        throw new NotSupportedIOException(getStackID());
    }

    public int l2GetSecurityOpt(long handle, int expected) {
        return expected;
    }

    /**
     * Fixed at 672, the L2CAP default, whatever was asked for at open. A real stack reports the
     * MTU agreed with the device.
     */
    public int l2GetTransmitMTU(long handle) {
        return 672;
    }

    public int l2GetReceiveMTU(long handle) {
        return 672;
    }

    public boolean l2Ready(long handle) throws IOException {
        return channel(handle).in.available() > 0;
    }

    /** Receives one whole packet; a channel the device closed throws "Connection closed". */
    public int l2Receive(long handle, byte[] inBuf) throws IOException {
        Channel c = channel(handle);
        try {
            byte[] packet = new byte[c.in.readUnsignedShort()];
            c.in.readFully(packet);
            int length = Math.min(packet.length, inBuf.length);
            System.arraycopy(packet, 0, inBuf, 0, length);
            return length;
        } catch (IOException e) {
            throw new IOException("Connection closed");
        }
    }

    public void l2Send(long handle, byte[] data) throws IOException {
        Channel c = channel(handle);
        synchronized (c.out) {
            c.out.writeShort(data.length);
            c.out.write(data);
            c.out.flush();
        }
    }

    public long l2RemoteAddress(long handle) throws IOException {
        return channel(handle).address;
    }

    public boolean l2Encrypt(long address, long handle, boolean on) throws IOException {
        throw new NotSupportedIOException(getStackID());
    }
}
