package standin;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import olink.OLinkCtrl;

/**
 * Stand-in for an OLink sub-device module (for example "&oUART"), which can't be had here. It
 * speaks the frames OLinkCtrl defines: it takes command frames
 * FF FE lenLo lenHi [~lenLo ~lenHi when len > 32] packetId payload chkLo chkHi
 * (chk = 65536 - the payload's byte sum), ignores any it can't check, and answers on its own wire
 * thread with data frames (FF FD ...) or status frames (FF FA ..., 35 = ok) carrying the same
 * packet id, or announces itself with a connection-control frame (FF FC 00 00 seq 00 00).
 * Payloads: 01 06 read model, 01 03 read URL, and its UART: 04 00 nn open, 04 01 len data write,
 * 04 06 max read what arrived on the line (at most max bytes).
 */
public class OLinkModule {

    private final String model;
    private final String url;
    /** The app's side of the link, which gets the module's frames. */
    public OLinkCtrl link;
    /** When set, the module is plugged into this device, which carries its frames instead. */
    public BrataliaUsbDevice carrier;
    /** While false the module answers nothing, as when it is pulled out. */
    public boolean answering = true;
    /** The next frames this many are lost on the wire. */
    public int lostFrames = 0;
    private final ByteArrayOutputStream lineIn = new ByteArrayOutputStream();
    /** What the module wrote on its UART line. */
    public final ByteArrayOutputStream lineOut = new ByteArrayOutputStream();
    private final ExecutorService wire = Executors.newSingleThreadExecutor();

    public OLinkModule(String model, String url) {
        this.model = model;
        this.url = url;
    }

    /** A frame from the app (OLinkInterface.sendPacket). */
    public synchronized void receive(byte[] frame) {
        if (!answering || lostFrames-- > 0) {
            return;
        }
        int size = (frame[2] & 0xFF) | (frame[3] & 0xFF) << 8;
        int start = size > 32 ? 6 : 4;
        byte packetId = frame[start];
        byte[] payload = Arrays.copyOfRange(frame, start + 1, start + 1 + size);
        int chk = (frame[start + 1 + size] & 0xFF) | (frame[start + 2 + size] & 0xFF) << 8;
        if ((frame[0] & 0xFF) != 0xFF || (frame[1] & 0xFF) != 0xFE || chk != checksum(payload)) {
            return;
        }
        if (payload[0] == 0x01 && payload[1] == 0x06) {
            send(frame(0xFD, packetId, (model + "\0").getBytes()));
        } else if (payload[0] == 0x01 && payload[1] == 0x03) {
            send(frame(0xFD, packetId, (url + "\0").getBytes()));
        } else if (payload[0] == 0x04 && payload[1] == 0x01) {
            lineOut.write(payload, 3, payload[2]);
            send(frame(0xFA, packetId, new byte[] {0x35}));
        } else if (payload[0] == 0x04 && payload[1] == 0x06) {
            byte[] arrived = lineIn.toByteArray();
            int n = Math.min(arrived.length, payload[2] & 0xFF);
            lineIn.reset();
            lineIn.write(arrived, n, arrived.length - n);
            send(frame(0xFD, packetId, Arrays.copyOf(arrived, n)));
        } else {
            send(frame(0xFA, packetId, new byte[] {payload[0] == 0x04 ? (byte) 0x35 : 0x15}));
        }
    }

    /** Bytes arriving on the module's UART line. */
    public synchronized void lineReceives(byte[] bytes) {
        lineIn.write(bytes, 0, bytes.length);
    }

    /** The module's periodic connection-control frame with sequence number seq (0..63). */
    public void announce(int seq) {
        send(frame(0xFC, seq, new byte[0]));
    }

    /** Puts a frame on the wire to the app. */
    public void send(byte[] frame) {
        wire.execute(() -> {
            if (carrier != null) {
                carrier.carry(frame);
            } else {
                link.inputRX(frame);
            }
        });
    }

    public static byte[] frame(int type, int packetId, byte[] payload) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xFF);
        out.write(type);
        out.write(payload.length);
        out.write(payload.length >> 8);
        if (payload.length > 32) {
            out.write(~payload.length);
            out.write(~(payload.length >> 8));
        }
        out.write(packetId);
        out.write(payload, 0, payload.length);
        int chk = checksum(payload);
        out.write(chk);
        out.write(chk >> 8);
        return out.toByteArray();
    }

    static int checksum(byte[] payload) {
        int sum = 0;
        for (byte b : payload) {
            sum += b & 0xFF;
        }
        return (65536 - sum) & 0xFFFF;
    }
}
