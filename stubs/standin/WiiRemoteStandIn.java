/*
 * STAND-IN DEVICE, not part of the library: a Wii Remote (or Balance Board) for machines without
 * one. It is reached over loopback TCP through the stand-in radio
 * (com.intel.bluetooth.BluetoothStackStandIn) and answers the output reports a remote answers:
 * LEDs, rumble, report mode, IR, speaker, mute, status, memory write and read, speaker data. It
 * keeps a memory, empty at start, and invents no sensor data: memory and input reports are typed
 * into it, one command a line (see command). Typed memory stands for what the device holds itself
 * (calibration, extension codes) and reads as typed: the host's writes, such as the extension
 * init's 0x00 at 0x04a400fb, do not change it.
 *
 * Run: java standin.WiiRemoteStandIn PORT ADDRESS [NAME], NAME "Nintendo RVL-CNT-01" (the default)
 * or "Nintendo RVL-WBC-01" for a Balance Board.
 */
package standin;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class WiiRemoteStandIn {

    public static final String WII_REMOTE = "Nintendo RVL-CNT-01";
    public static final String BALANCE_BOARD = "Nintendo RVL-WBC-01";

    private final ServerSocket server;
    private final String address;
    private final String name;
    private final Consumer<String> out;
    private final List<Socket> open = new CopyOnWriteArrayList<Socket>();
    private volatile DataOutputStream input;

    private final Map<Long, Byte> typed = new ConcurrentHashMap<Long, Byte>();
    private final Map<Long, Byte> written = new ConcurrentHashMap<Long, Byte>();
    private volatile boolean extension, connected;
    private volatile int battery = 200;
    private byte button1, button2;
    private int leds, reportMode = -1, speakerBytes;
    private boolean rumble, continuous, ir1, ir2, speaker, muted;

    /**
     * Starts listening on the given port (0 for any free one) as the device with the given
     * Bluetooth address (12 hex digits) and name; what it does is handed to out, a line each.
     */
    public WiiRemoteStandIn(int port, String address, String name, Consumer<String> out) throws IOException {
        this.server = new ServerSocket(port);
        this.address = address.toUpperCase();
        this.name = name;
        this.out = out;
        Thread accept = new Thread(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        final Socket s = server.accept();
                        Thread serve = new Thread(new Runnable() {
                            public void run() {
                                serve(s);
                            }
                        }, "stand-in device channel");
                        serve.setDaemon(true);
                        serve.start();
                    }
                } catch (IOException e) {
                    // server closed
                }
            }
        }, "stand-in device");
        accept.setDaemon(true);
        accept.start();
    }

    /** Returns the port it listens on. */
    public int getPort() {
        return server.getLocalPort();
    }

    /** Returns its Bluetooth address. */
    public String getAddress() {
        return address;
    }

    /** Drops the connections and stops listening. */
    public void stop() throws IOException {
        command("close");
        server.close();
    }

    private void serve(Socket s) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream o = new DataOutputStream(s.getOutputStream());
            int psm = in.readInt();
            if (psm == 0) {
                o.writeUTF(address);
                o.writeUTF(name);
                // a connected remote is not discoverable
                o.writeBoolean(connected);
                s.close();
                return;
            }
            open.add(s);
            o.writeByte(1);
            if (psm == 0x13) {
                input = o;
                return;
            }
            connected = true;
            try {
                while (true) {
                    byte[] report = new byte[in.readUnsignedShort()];
                    in.readFully(report);
                    if (report.length > 2) {
                        output(report);
                    }
                }
            } finally {
                connected = false;
            }
        } catch (IOException e) {
            // connection dropped
        }
    }

    /** Answers one output report: 0x52, the report id, then its data. */
    private synchronized void output(byte[] r) throws IOException {
        setRumble((r[2] & 0x01) != 0);
        switch (r[1]) {
        case 0x11:
            if (leds != (r[2] & 0xf0)) {
                leds = r[2] & 0xf0;
                out.accept("leds " + ((leds >> 4 & 1) + "" + (leds >> 5 & 1) + (leds >> 6 & 1) + (leds >> 7 & 1)));
            }
            break;
        case 0x12:
            if (reportMode != (r[3] & 0xff) || continuous != ((r[2] & 0x04) != 0)) {
                reportMode = r[3] & 0xff;
                continuous = (r[2] & 0x04) != 0;
                out.accept(String.format("report 0x%02x%s", reportMode, continuous ? " continuous" : ""));
            }
            break;
        case 0x13:
            ir1 = flag("ir camera", ir1, r);
            break;
        case 0x1a:
            ir2 = flag("ir camera 2", ir2, r);
            break;
        case 0x14:
            speaker = flag("speaker", speaker, r);
            break;
        case 0x19:
            muted = flag("mute", muted, r);
            break;
        case 0x15:
            int flags = (extension ? 0x02 : 0) | (speaker ? 0x04 : 0) | (ir1 ? 0x08 : 0) | leds;
            send(new byte[] { (byte) 0xa1, 0x20, button1, button2, (byte) flags, 0, 0, (byte) battery });
            break;
        case 0x16:
            long at = address(r);
            StringBuilder line = new StringBuilder(String.format("write %x:", at));
            for (int i = 0; i < r[6]; i++) {
                written.put(at + i, r[7 + i]);
                line.append(String.format(" %02x", r[7 + i]));
            }
            out.accept(line.toString());
            send(new byte[] { (byte) 0xa1, 0x22, button1, button2, 0x16, 0 });
            break;
        case 0x17:
            read(address(r), ((r[6] & 0xff) << 8) + (r[7] & 0xff));
            break;
        case 0x18:
            speakerBytes += (r[2] & 0xff) >> 3;
            out.accept("speaker data " + speakerBytes);
            break;
        default:
            break;
        }
    }

    private static long address(byte[] r) {
        // bit 0 of byte 2 is the rumble bit, not part of the address
        return ((r[2] & 0xfeL) << 24) + ((r[3] & 0xff) << 16) + ((r[4] & 0xff) << 8) + (r[5] & 0xff);
    }

    /** Keeps an on/off flag (bit 0x04 of byte 2) and prints it when it changes. */
    private boolean flag(String what, boolean was, byte[] r) {
        boolean on = (r[2] & 0x04) != 0;
        if (on != was) {
            out.accept(what + (on ? " on" : " off"));
        }
        return on;
    }

    private void setRumble(boolean on) {
        if (on != rumble) {
            rumble = on;
            out.accept("rumble " + (on ? "on" : "off"));
        }
    }

    /** Answers a read with replies of up to 16 bytes, or one reply with error 8 (no such memory). */
    private void read(long at, int size) throws IOException {
        for (long a = at; a < at + size; a++) {
            if (!typed.containsKey(a) && !written.containsKey(a)) {
                send(new byte[] { (byte) 0xa1, 0x21, button1, button2, 0x08, (byte) (at >> 8), (byte) at });
                return;
            }
        }
        for (long a = at; a < at + size; a += 16) {
            int count = (int) Math.min(16, at + size - a);
            byte[] reply = new byte[7 + 16];
            reply[0] = (byte) 0xa1;
            reply[1] = 0x21;
            reply[2] = button1;
            reply[3] = button2;
            reply[4] = (byte) ((count - 1) << 4);
            reply[5] = (byte) (a >> 8);
            reply[6] = (byte) a;
            for (int i = 0; i < count; i++) {
                reply[7 + i] = typed.containsKey(a + i) ? typed.get(a + i) : written.get(a + i);
            }
            send(reply);
        }
    }

    /** Sends one input report, if the host has its input channel open. */
    private void send(byte[] report) throws IOException {
        DataOutputStream o = input;
        if (o != null) {
            synchronized (o) {
                o.writeShort(report.length);
                o.write(report);
                o.flush();
            }
        }
    }

    private static byte[] hex(String[] words, int from) {
        byte[] b = new byte[words.length - from];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(words[from + i], 16);
        }
        return b;
    }

    /**
     * Runs one typed command:
     * poke ADDR HEX... (set memory), send HEX... (send an input report as typed, such as
     * a1 30 00 08 for A held), ext on|off (plug an extension in or out, with a status report),
     * battery N (0 to 200), close (drop the connections).
     */
    public void command(String line) throws IOException {
        String[] w = line.trim().split("\\s+");
        if (w[0].equals("poke") && w.length > 2) {
            long at = Long.parseLong(w[1], 16);
            byte[] b = hex(w, 2);
            for (int i = 0; i < b.length; i++) {
                typed.put(at + i, b[i]);
            }
        } else if (w[0].equals("send") && w.length > 2) {
            byte[] report = hex(w, 1);
            synchronized (this) {
                if ((report[1] & 0xff) >= 0x30 && report[1] != 0x3d && report.length > 3) {
                    button1 = report[2];
                    button2 = report[3];
                }
            }
            send(report);
        } else if (w[0].equals("ext") && w.length > 1) {
            extension = w[1].equals("on");
            output(new byte[] { 0x52, 0x15, (byte) (rumble ? 1 : 0) });
        } else if (w[0].equals("battery") && w.length > 1) {
            battery = Integer.parseInt(w[1]);
        } else if (w[0].equals("close")) {
            input = null;
            for (Socket s : open) {
                s.close();
            }
            open.clear();
        } else if (!w[0].isEmpty()) {
            out.accept("unknown command: " + line);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: WiiRemoteStandIn PORT ADDRESS [NAME]");
            System.exit(2);
        }
        String name = args.length > 2 ? args[2] : WII_REMOTE;
        WiiRemoteStandIn device = new WiiRemoteStandIn(Integer.parseInt(args[0]), args[1], name, System.out::println);
        System.out.println(name + " " + args[1] + " listening on port " + device.getPort());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null;) {
            try {
                device.command(line);
            } catch (RuntimeException e) {
                System.out.println("bad command: " + line);
            }
        }
        device.stop();
    }
}
