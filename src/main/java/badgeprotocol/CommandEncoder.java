package badgeprotocol;

import badgemodel.ImageBuffer;
import badgemodel.ImageConfig;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.List;

/**
 * The badge's command frames: a command byte, the payload length (16 bits, little endian) and the
 * payload, whose numbers are little endian too. The badge answers each frame with a notification
 * that carries the command byte and a return code.
 */
public final class CommandEncoder {
    public static final int CMD_REFRESH_PAGE = 0x01;
    public static final int CMD_IMAGE_BUFFER = 0x02;
    public static final int CMD_SCHEDULE = 0x03;
    public static final int CMD_DELETE_BUFFERS = 0x04;

    private CommandEncoder() {
    }

    /** Shows the page with the given number. */
    public static byte[] encodeInt(int value) {
        Payload p = new Payload();
        p.int16(value);
        return p.frame(CMD_REFRESH_PAGE);
    }

    public static byte[] encodeImageBuffer(ImageBuffer buffer) {
        Payload p = new Payload();
        p.int16(buffer.id);
        p.int16(buffer.width);
        p.int16(buffer.height);
        p.out.write(buffer.pixels, 0, buffer.pixels.length);
        return p.frame(CMD_IMAGE_BUFFER);
    }

    /**
     * The page layout: page id, display mode, start time (seconds, 0 for now), first block, then
     * id, x and y of each image config.
     */
    public static byte[] encodeSchedule(int id, int displayMode, Date date, int startBlock, List buffers) {
        Payload p = new Payload();
        p.int16(id);
        p.int16(displayMode);
        long seconds = date == null ? 0 : date.getTime() / 1000;
        p.int16((int) seconds);
        p.int16((int) (seconds >>> 16));
        p.int16(startBlock);
        p.int16(buffers.size());
        for (Object o : buffers) {
            ImageConfig config = (ImageConfig) o;
            p.int16(config.id);
            p.int16(config.x);
            p.int16(config.y);
        }
        return p.frame(CMD_SCHEDULE);
    }

    /** Deletes the image buffers with the given ids. */
    public static byte[] encodeIntArray(int[] values) {
        Payload p = new Payload();
        for (int v : values) {
            p.int16(v);
        }
        return p.frame(CMD_DELETE_BUFFERS);
    }

    private static final class Payload {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        void int16(int v) {
            out.write(v & 0xff);
            out.write((v >> 8) & 0xff);
        }

        byte[] frame(int command) {
            byte[] payload = out.toByteArray();
            byte[] frame = new byte[3 + payload.length];
            frame[0] = (byte) command;
            frame[1] = (byte) payload.length;
            frame[2] = (byte) (payload.length >> 8);
            System.arraycopy(payload, 0, frame, 3, payload.length);
            return frame;
        }
    }
}
