package com.ix.r2.ruby.keyclient.cmd;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Future;

/**
 * One command to the key card's secure element and its reply.
 * <p>
 * The command header goes out first: CLA, INS, P1, P2, then the input length and the expected
 * output length (two bytes each, big endian), and last a flag byte, 1 when input data follows
 * (CmdProcessor sends data on A008 only after a header whose last byte is not 0). The input data follows in chunks of at most
 * {@link #CHUNK_SIZE} bytes. The reply comes back in chunks of the form index, length, bytes;
 * joined, they hold the output followed by the two-byte status word.
 */
public class CmdPacket {
    public static final int CHUNK_SIZE = 20;

    final int cla;
    final int ins;
    final int param1;
    final int param2;
    final byte[] inputData;
    final int expectedOutput;
    CmdPriority priority;
    Future cmdHandle;

    private int inputOffset;
    private CmdProcessor.CmdResultCallback resultCallback;

    private CmdPacket(Builder builder) {
        cla = builder.cla;
        ins = builder.ins;
        param1 = builder.param1;
        param2 = builder.param2;
        inputData = builder.inputData;
        expectedOutput = builder.expectedOutput;
        priority = builder.priority;
    }

    public static class Builder {
        private int cla;
        private int ins;
        private int param1;
        private int param2;
        private byte[] inputData;
        private int expectedOutput;
        private CmdPriority priority = CmdPriority.NONE;

        public Builder setCla(int cla) {
            this.cla = cla;
            return this;
        }

        public Builder setIns(int ins) {
            this.ins = ins;
            return this;
        }

        public Builder setPram1(int param1) {
            this.param1 = param1;
            return this;
        }

        public Builder setPram2(int param2) {
            this.param2 = param2;
            return this;
        }

        public Builder setInputData(byte[] inputData) {
            this.inputData = inputData;
            return this;
        }

        public Builder setExpectedOutput(int expectedOutput) {
            this.expectedOutput = expectedOutput;
            return this;
        }

        public CmdPacket build() {
            return new CmdPacket(this);
        }
    }

    public void setCmdResultListener(CmdProcessor.CmdResultCallback callback) {
        this.resultCallback = callback;
    }

    public CmdPriority getPriority() {
        return priority;
    }

    /** The command header; it also starts the input data over from its first byte. */
    public byte[] getInputCmdPacket() {
        inputOffset = 0;
        int inputLength = inputData == null ? 0 : inputData.length;
        return new byte[]{(byte) cla, (byte) ins, (byte) param1, (byte) param2,
                (byte) (inputLength >> 8), (byte) inputLength,
                (byte) (expectedOutput >> 8), (byte) expectedOutput,
                (byte) (inputLength > 0 ? 1 : 0)};
    }

    /** The next chunk of input data, or null when all of it has been sent. */
    public byte[] getInputDataPacket() {
        if (inputData == null || inputOffset >= inputData.length) {
            return null;
        }
        int end = Math.min(inputOffset + CHUNK_SIZE, inputData.length);
        byte[] chunk = Arrays.copyOfRange(inputData, inputOffset, end);
        inputOffset = end;
        return chunk;
    }

    /** A reply read straight from a characteristic (the device name): the whole output. */
    public void outputDataPacket(byte[] data) {
        deliver(CmdResultCode.SUCCESS, data);
    }

    /** Joins the reply chunks; the last two bytes are the status word, the rest is the output. */
    public void parseOutputDataPacket(List<byte[]> chunks) {
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (byte[] chunk : chunks) {
            if (chunk.length < 2) {
                continue;
            }
            int length = Math.min(chunk[1] & 0xff, chunk.length - 2);
            joined.write(chunk, 2, length);
        }
        byte[] reply = joined.toByteArray();
        if (reply.length < 2) {
            deliver(CmdResultCode.ERROR_NO_DATA, null);
            return;
        }
        int statusWord = (short) (((reply[reply.length - 2] & 0xff) << 8) | (reply[reply.length - 1] & 0xff));
        byte[] output = Arrays.copyOf(reply, reply.length - 2);
        deliver(statusWord, output);
    }

    public void onTimeOut() {
        deliver(CmdResultCode.CMD_TIMEOUT, null);
    }

    private void deliver(int status, byte[] output) {
        if (resultCallback != null) {
            resultCallback.onSuccess(status, output);
        }
    }
}
