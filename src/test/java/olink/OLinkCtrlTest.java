package olink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.OLinkModule;
import uart.UartChannel;
import uart.UartPollingRunnable;

/**
 * OLink sub-devices and UART polling on the OLinkModule stand-in. The link's OLinkInterface plays
 * the app's part: a command is [command, data...], packets go to the module, plug events are noted.
 */
@RunWith(RobolectricTestRunner.class)
public class OLinkCtrlTest {

    /**
     * Filled by the default wire as "in <id> <model> <url>" or "out <id>"; tests poll it with a
     * time limit so that a missing event fails the test instead of blocking it.
     */
    private final LinkedBlockingQueue<String> plugEvents = new LinkedBlockingQueue<>();
    private OLinkModule module;
    private OLinkCtrl link;

    /**
     * Both directions must be set here: the link talks to the module through the wire, and the
     * module answers through module.link.
     */
    private OLinkCtrl linkTo(OLinkModule module, OLinkInterface wire) {
        this.module = module;
        link = new OLinkCtrl(7, wire);
        module.link = link;
        return link;
    }

    private OLinkCtrl linkTo(final OLinkModule module) {
        return linkTo(module, new OLinkInterface() {
            public void subDevPlugIn(int deviceId, String model, String url) {
                plugEvents.add("in " + deviceId + " " + model + " " + url);
            }

            public void subDevPlugOut(int deviceId) {
                plugEvents.add("out " + deviceId);
            }

            // Builds the command as [command, data...]; for example, command 0x01 with data {0x06}
            // gives {0x01, 0x06}.
            public byte[] exchangeCmd(byte command, byte[] data) {
                byte[] cmd = new byte[data.length + 1];
                cmd[0] = command;
                System.arraycopy(data, 0, cmd, 1, data.length);
                return cmd;
            }

            public void sendPacket(int deviceId, byte[] sendPktByte) {
                module.receive(sendPktByte);
            }
        });
    }

    /** A wire that only carries frames: plug events are left out, a command is its data. */
    private abstract static class FrameWire implements OLinkInterface {
        public void subDevPlugIn(int deviceId, String model, String url) {
        }

        public void subDevPlugOut(int deviceId) {
        }

        /**
         * Hands the data on unchanged, so the bytes the link sends depend only on what
         * sendOLinkCmd passed in.
         */
        public byte[] exchangeCmd(byte command, byte[] data) {
            return data;
        }
    }

    /**
     * Runs after every test; link is set by linkTo, so a test that skips linkTo would fail here.
     */
    @After
    public void destroyLink() {
        link.onDestroy();
    }

    @Test
    public void announcedModuleIsPluggedInWithItsModelAndUrl() throws Exception {
        linkTo(new OLinkModule("brataLia:ST", "http://www.vendor.example/OHA/brataLia"));
        module.announce(1);
        assertEquals("in 7 brataLia:ST http://www.vendor.example/OHA/brataLia", plugEvents.poll(3, TimeUnit.SECONDS));
        // trim() drops the padding around the model text in the reply to the {0x01, 0x06} read.
        assertEquals("brataLia:ST", new String(link.sendOLinkCmd(new byte[] {0x01, 0x06}), "US-ASCII").trim());
    }

    @Test
    public void uartPollingHandsOnWhatTheLineReceived() throws Exception {
        linkTo(new OLinkModule("&oUART", ""));
        final LinkedBlockingQueue<String> received = new LinkedBlockingQueue<>();
        UartPollingRunnable polling = new UartPollingRunnable();
        polling.setCallback(new UartChannel() {
            public byte[] request(String cmd) throws Exception {
                // Turns a command such as "04:06:80" into the bytes {0x04, 0x06, 0x80} before it
                // goes over the link.
                String[] hex = cmd.split(":");
                byte[] bytes = new byte[hex.length];
                for (int i = 0; i < hex.length; i++) {
                    bytes[i] = (byte) Integer.parseInt(hex[i], 16);
                }
                byte[] reply = link.sendOLinkCmd(bytes);
                // An empty reply is reported as null to the poller.
                return reply.length == 0 ? null : reply;
            }

            public void onData(byte[] data) {
                received.add(new String(data));
            }
        });
        // The poller runs on its own thread, so the data arrives asynchronously and is awaited
        // through the received queue.
        new Thread(polling).start();
        module.lineReceives("T=36.5".getBytes());
        assertEquals("T=36.5", received.poll(3, TimeUnit.SECONDS));
        polling.stop();
    }

    @Test
    public void badFramesAreSkippedUntilTheReplyToThePacket() throws Exception {
        final byte[] longReply = new byte[40];
        Arrays.fill(longReply, (byte) 'a');
        byte[] badChecksum = OLinkModule.frame(0xFD, 0, new byte[] {1, 2});
        // Raises the second-to-last byte by one, which breaks the checksum of an otherwise valid
        // frame.
        badChecksum[badChecksum.length - 2]++;
        // The first four frames are sent after the first packet, the fifth after the second
        // packet; the test expects the first three to be passed over and the fourth to be taken as
        // the reply.
        final byte[][] wireFrames = {
                badChecksum,
                OLinkModule.frame(0xFD, 5 << 3, new byte[] {9}),
                OLinkModule.frame(0xFA, 0, new byte[] {0x15}),
                OLinkModule.frame(0xFD, 0, longReply),
                OLinkModule.frame(0xFD, 1 << 3, new byte[] {0, 0}),
        };
        linkTo(new OLinkModule("&oUART", ""), new FrameWire() {
            int sent = 0;

            public void sendPacket(int deviceId, byte[] frame) {
                // Every packet the link sends must carry 3 in its third byte.
                assertEquals(3, frame[2]);
                if (sent++ == 0) {
                    for (int i = 0; i < 4; i++) {
                        module.send(wireFrames[i]);
                    }
                } else {
                    module.send(wireFrames[4]);
                }
            }
        });
        assertArrayEquals(longReply, link.sendOLinkCmd(new byte[] {0x04, 0x06, (byte) 0x80}));
        // The same command again gets the fifth frame, so nothing from the first burst is left
        // over to answer it.
        assertArrayEquals(new byte[] {0, 0}, link.sendOLinkCmd(new byte[] {0x04, 0x06, (byte) 0x80}));
    }

    @Test
    public void lostFrameIsSentAgainAndSilenceEndsInTimeoutAndPlugOut() throws Exception {
        linkTo(new OLinkModule("&oUART", ""));
        module.announce(1);
        assertEquals("in 7 &oUART ", plugEvents.poll(3, TimeUnit.SECONDS));
        // The module drops one frame; the command still gets the model, so the link must have sent
        // it again.
        module.lostFrames = 1;
        assertEquals("&oUART", new String(link.sendOLinkCmd(new byte[] {0x01, 0x06})).trim());

        // From here on the module stays silent. The link gives up with "Continuous time out
        // fail!!" and reports sub-device 7 as plugged out, exactly once.
        module.answering = false;
        try {
            link.sendOLinkCmd(new byte[] {0x01, 0x06});
            fail("a silent module times out");
        } catch (Exception e) {
            assertEquals("Continuous time out fail!!", e.getMessage());
        }
        assertEquals("out 7", plugEvents.poll(1, TimeUnit.SECONDS));
        assertNull(plugEvents.poll());
    }

    @Test
    public void aReplyWhoseDataLooksLikeAHeaderArrivesWhole() throws Exception {
        linkTo(new OLinkModule("&oUART", ""));
        // The line's bytes start with 0xFF 0xFD, which looks like a frame header, yet all four
        // must arrive as data.
        byte[] line = {(byte) 0xFF, (byte) 0xFD, 0, 0};
        module.lineReceives(line);
        assertArrayEquals(line, link.sendOLinkCmd(new byte[] {0x04, 0x06, (byte) 0x80}));
    }

    @Test
    public void aStatusOtherThanOkEndsInTimeoutInsteadOfWaitingOn() throws Exception {
        // the module answers a command it does not know with status 0x15, not 0x35 (ok)
        linkTo(new OLinkModule("&oUART", ""));
        ExecutorService worker = Executors.newSingleThreadExecutor();
        // Runs on a worker so a link that waits forever fails the test after 15 seconds instead of
        // hanging it; shutdownNow then interrupts the worker.
        Future<byte[]> reply = worker.submit(() -> link.sendOLinkCmd(new byte[] {0x02, 0x00}));
        try {
            reply.get(15, TimeUnit.SECONDS);
            fail("a refused command fails");
        } catch (ExecutionException e) {
            assertEquals("Continuous time out fail!!", e.getCause().getMessage());
        } finally {
            worker.shutdownNow();
        }
    }

    @Test
    public void oneLinksTimeoutDoesNotEndAnotherLinksCommand() throws Exception {
        final CountDownLatch silentSent = new CountDownLatch(1);
        final CountDownLatch silentRetries = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        // link 8's module never answers; at its second try it stays in sendPacket until released
        final OLinkCtrl silent = new OLinkCtrl(8, new FrameWire() {
            int sent = 0;

            public void sendPacket(int deviceId, byte[] frame) {
                silentSent.countDown();
                // Blocks on the second send only, which is link 8's first retry after its timeout.
                if (sent++ == 1) {
                    silentRetries.countDown();
                    try {
                        release.await();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        });
        // link 7's frames wait for the test to hand them to its module
        final List<byte[]> frames = new CopyOnWriteArrayList<>();
        linkTo(new OLinkModule("brataLia:ST", ""), new FrameWire() {
            public void sendPacket(int deviceId, byte[] frame) {
                frames.add(frame);
            }
        });
        ExecutorService workers = Executors.newFixedThreadPool(2);
        try {
            workers.submit(() -> silent.sendOLinkCmd(new byte[] {0x01, 0x06}));
            assertTrue(silentSent.await(3, TimeUnit.SECONDS));
            // Gives link 8 time to be partway into its wait before link 7 sends, so the two waits
            // overlap.
            Thread.sleep(500);
            Future<byte[]> reply = workers.submit(() -> link.sendOLinkCmd(new byte[] {0x01, 0x06}));
            // link 8 timed out and tries again while link 7 still waits for its reply
            assertTrue(silentRetries.await(3, TimeUnit.SECONDS));
            // Link 7's packet goes to the module only after link 8 has timed out, so a timeout
            // that ended link 7's wait would show up here.
            module.receive(frames.get(0));
            assertEquals("brataLia:ST", new String(reply.get(5, TimeUnit.SECONDS), "US-ASCII").trim());
            // One frame means link 7 never sent its command again while link 8 timed out.
            assertEquals(1, frames.size());
        } finally {
            // Releases link 8's blocked send before the link is destroyed and the threads are
            // stopped, so no worker is left waiting on the latch.
            release.countDown();
            silent.onDestroy();
            workers.shutdownNow();
        }
    }
}
