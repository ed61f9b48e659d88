/*
 * Queues command packets and runs them one at a time over a BLE GATT connection, moving each
 * command forward from the GATT callbacks. addCmd appends to a synchronized list and posts getCmd
 * to a single-thread scheduled executor. getCmd picks the next packet by priority, and executeCmd
 * or execute2A00Cmd starts the first write or read and arms a timeout. The callback methods then
 * chain further reads and writes on the characteristics at indices 1, 3 and 4 until a final
 * response reaches onCmdFinish, which cancels the timeout and clears isBusy before getCmd runs
 * again. init must come before addCmd; deinit stops all later work. currentCmdPacket, isBusy and
 * outputDataArrayList are shared between the executor thread, the callback threads and one extra
 * sleeping thread.
 */
package com.ix.r2.ruby.keyclient.cmd;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.ix.r2.ruby.keyclient.KeyClientSetting;
import com.ix.r2.ruby.keyclient.impl.BLEKeyClientImpl;
import com.ix.r2.ruby.keyclient.interfaces.KeyClient;
import com.ix.r2.ruby.keyclient.util.DataUtil;
import com.ix.r2.ruby.keyclient.util.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Receives GATT results through BLEKeyClientImpl.BleGattCallback. gattCharacteristics is used by
 * position: 0 for the device-name read, 2 for the command write, 3 for data writes, and 1 and 4
 * for follow-up reads.
 */
public class CmdProcessor implements BLEKeyClientImpl.BleGattCallback {
    private static final String TAG = LogUtils.getTagPrefix() + "CmdProcessor";
    /**
     * Created only in init, so it is null until then. Every entry point checks isInit before it
     * touches this list.
     */
    private List<CmdPacket> cmdPackets;
    private BluetoothGatt bluetoothGatt;
    private List<BluetoothGattCharacteristic> gattCharacteristics;
    /**
     * Set only by getCmd. Every callback and timeout reads it, so a callback that arrives while no
     * command has been picked sees null or a packet that has already finished.
     */
    private CmdPacket currentCmdPacket;
    /**
     * Set by getCmd and cleared by onCmdFinish, by either timeout runnable and by resetBusyFlag.
     * While it is true, getCmd starts nothing, which keeps only one command on the link at a time.
     */
    private boolean isBusy;
    /**
     * Collects the chunks read from index 4 for the current command. It is handed to
     * parseOutputDataPacket and emptied once the command ends.
     */
    private List<byte[]> outputDataArrayList = new ArrayList<>();
    private boolean mbInitCmdProcessor = false;
    /**
     * The single thread runs posted callbacks, getCmd and the timeouts one at a time, so these
     * never run in parallel with each other.
     */
    private ScheduledExecutorService mExecutorService = Executors.newScheduledThreadPool(1);

    public interface CmdResultCallback {
        void onSuccess(int status, byte[] deviceName);
    }


    public CmdProcessor(KeyClient keyClientInterface) {
    }

    private boolean isInit() {
        return mbInitCmdProcessor;
    }

    /**
     * Selection order: the first EXCLUSIVE packet wins, then the first TOP packet, then the head
     * of the queue. For example, with the queue [normal a, exclusive b, top c], b is chosen,
     * indices 1 down to 0 are removed, and only c stays queued, so a is dropped.
     */
    private void getCmd() {

        // A command is still waiting for its response or its timeout. The packet stays queued
        // until a later getCmd call.
        if (isBusy) {
            LogUtils.w(TAG,"getCmd: busy now, return");
            return;
        }

        // With an empty queue, isBusy stays false, so the next addCmd can start work at once.
        if (cmdPackets.size() == 0) {
            LogUtils.d(TAG,"getCmd: no command, return");
            return;
        }

        // removeCmdBeforeIndex also drops every packet queued ahead of the exclusive one.
        for (int i = 0; i < cmdPackets.size(); i++) {
            if (cmdPackets.get(i).getPriority() == CmdPriority.EXCLUSIVE) {
                currentCmdPacket = cmdPackets.get(i);
                isBusy = true;
                removeCmdBeforeIndex(i);
                break;
            }
        }

        // Reached only when no EXCLUSIVE packet was found. A TOP packet is taken out alone and the
        // rest of the queue is kept.
        if (!isBusy) {
            for (int i = 0; i < cmdPackets.size(); i++) {
                if (cmdPackets.get(i).getPriority() == CmdPriority.TOP) {
                    currentCmdPacket = cmdPackets.get(i);
                    isBusy = true;
                    removeCmdAtIndex(i);
                    break;
                }
            }
        }

        // Plain first-in-first-out fallback. The queue is known to be non-empty here.
        if (!isBusy) {
            currentCmdPacket = cmdPackets.get(0);
            isBusy = true;
            removeCmdAtIndex(0);
        }

        executeCmd();
    }

    /**
     * Starts the chosen packet. If gattCharacteristics or bluetoothGatt is null, it returns before
     * any timeout is armed, so isBusy stays true until resetBusyFlag or onCmdFinish clears it.
     */
    private void executeCmd() {
        LogUtils.d(TAG,"executeCmd()");
        // GET_DEVICE_NAME is a plain read of characteristic 0. Every other instruction is written to
        // characteristic 2.
        if (currentCmdPacket.ins == CmdIns.GET_DEVICE_NAME) {
            LogUtils.sd(TAG,"executeCmd: GET_DEVICE_NAME");
            execute2A00Cmd();
        } else {
            // The command bytes are loaded into characteristic 2 before the GATT write is issued.
            byte[] command = currentCmdPacket.getInputCmdPacket();
            if (gattCharacteristics != null) {
                final BluetoothGattCharacteristic characteristic = gattCharacteristics.get(2);
                characteristic.setValue(command);
                if (bluetoothGatt == null) {
                    LogUtils.e(TAG,"executeCmd: bluetoothGatt null");
                    return;
                }
                // Fires if no final response cancels it in time. It clears isBusy and reports the
                // timeout to the packet, but it does not call getCmd, so queued packets wait for
                // the next addCmd or callback.
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        isBusy = false;

                        // After deinit, the pending timeout still runs but only clears the flag
                        // and reports nothing.
                        if (!isInit()) {
                            LogUtils.e(TAG,"executeCmd: Timeout Runnable, not init");
                            return;
                        }

                        LogUtils.e(TAG,"executeCmd: executing cmd = 0x%x, timeout = %d", currentCmdPacket.ins, KeyClientSetting.BLE_CMD_TIMEOUT);
                        LogUtils.se(TAG,"executeCmd: executing cmd = %s, timeout = %d", CmdIns.getCmdInsString(currentCmdPacket.ins), KeyClientSetting.BLE_CMD_TIMEOUT);
                        currentCmdPacket.onTimeOut();
                    }
                };

                // The handle is kept on the packet so that onCmdFinish can cancel this timeout
                // when the exchange ends normally.
                ScheduledFuture cmdHandle = mExecutorService.schedule(runnable, KeyClientSetting.BLE_CMD_TIMEOUT, TimeUnit.MILLISECONDS);
                currentCmdPacket.cmdHandle = cmdHandle;

                LogUtils.sd(TAG,"executeCmd: executing cmd = 0x%x (%s), writeCharacteristic start", currentCmdPacket.ins,  CmdIns.getCmdInsString(currentCmdPacket.ins));
                // The call only reports whether the write was started. The outcome arrives later
                // through one of the callback methods.
                final boolean isOK = bluetoothGatt.writeCharacteristic(characteristic);
                // The last command is recorded even when the write could not be started.
                CmdManager.setLastCmd(currentCmdPacket.ins);
                // A failed start is only logged. The armed timeout is what later clears isBusy and
                // reports the failure to the packet.
                if (!isOK) {
                    LogUtils.e(TAG,"executeCmd: executing cmd = 0x%x, writeCharacteristic fail", currentCmdPacket.ins);
                    LogUtils.se(TAG,"executeCmd: executing cmd = %s, writeCharacteristic fail",  CmdIns.getCmdInsString(currentCmdPacket.ins));
                }
            } else {
                LogUtils.w(TAG,"executeCmd: gattCharacteristics null");
            }
        }
    }

    /**
     * Same sequence as the write path, but it reads characteristic 0 instead of writing. A null
     * list or a null characteristic returns with isBusy still set and no timeout armed.
     */
    private void execute2A00Cmd() {
        LogUtils.d(TAG,"execute2A00Cmd()");
        if (gattCharacteristics == null) {
            LogUtils.w(TAG,"execute2A00Cmd: gattCharacteristics null");
            return;
        }
        final BluetoothGattCharacteristic characteristic = gattCharacteristics.get(0);
        if (characteristic == null) {
            LogUtils.e(TAG,"execute2A00Cmd: characteristic null");
            return;
        }

        // Same timeout behaviour as in executeCmd: it clears isBusy, reports to the packet if
        // still initialised, and does not start the next command.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                isBusy = false;

                if (!isInit()) {
                    LogUtils.e(TAG,"execute2A00Cmd: Timeout Runnable, not init");
                    return;
                }

                LogUtils.e(TAG,"execute2A00Cmd: executing cmd = 0x%x, timeout = %d", currentCmdPacket.ins, KeyClientSetting.BLE_CMD_TIMEOUT);
                LogUtils.se(TAG,"execute2A00Cmd: executing cmd = %s, timeout = %d", CmdIns.getCmdInsString(currentCmdPacket.ins), KeyClientSetting.BLE_CMD_TIMEOUT);
                currentCmdPacket.onTimeOut();
            }
        };

        // Armed before the read is issued, so even a read that fails to start ends in a timeout.
        ScheduledFuture cmdHandle = mExecutorService.schedule(runnable, KeyClientSetting.BLE_CMD_TIMEOUT, TimeUnit.MILLISECONDS);
        currentCmdPacket.cmdHandle = cmdHandle;


        LogUtils.sd(TAG,"execute2A00Cmd: executing cmd = 0x%x (%s), readCharacteristic start", currentCmdPacket.ins,  CmdIns.getCmdInsString(currentCmdPacket.ins));
        final boolean isOK = bluetoothGatt.readCharacteristic(characteristic);
        CmdManager.setLastCmd(currentCmdPacket.ins);
        if (!isOK) {
            LogUtils.e(TAG,"execute2A00Cmd: executing cmd = 0x%x, readCharacteristic fail", currentCmdPacket.ins);
            LogUtils.se(TAG,"execute2A00Cmd: executing cmd = %s, readCharacteristic fail",  CmdIns.getCmdInsString(currentCmdPacket.ins));
        }
    }

    /**
     * Removes exactly one packet, the one that was just taken as current.
     */
    private void removeCmdAtIndex(int index) {
        cmdPackets.remove(index);
    }

    /**
     * Walks from index down to 0 so the positions still to be removed do not shift. For example,
     * index 2 removes positions 2, 1 and then 0, which takes the first three packets.
     */
    private void removeCmdBeforeIndex(int index) {
        for (int i = index; i >= 0 ; i--) {
            cmdPackets.remove(i);
        }
    }


    /**
     * The packet is appended at once, but selection runs later on the executor thread. If a
     * command is in flight, getCmd returns and the packet waits for the next finish.
     */
    public void addCmd(CmdPacket cmdPakcet) {

        // Before init the list does not exist, so the packet is discarded with only a log line.
        if (!isInit()) {
            LogUtils.e(TAG,"addCmd: not init");
            return;
        }

        cmdPackets.add(cmdPakcet);
        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {

                if (!isInit()) {
                    LogUtils.e(TAG,"addCmd: Runnable, not init");
                    return;
                }

                LogUtils.sd(TAG,"addCmd: call getCmd()");
                getCmd();
            }
        });
    }


    /**
     * The flag is cleared first so that runnables already queued, and timeouts that have not
     * fired, return early. shutdown lets queued tasks finish, and by default it also lets delayed
     * tasks still run.
     */
    public void deinit() {
        LogUtils.w(TAG,"deinit()");

        mbInitCmdProcessor = false;

        LogUtils.w(TAG,"deinit: shutdown ExecutorService");
        mExecutorService.shutdown();
    }

    /**
     * The executor is created with the object and is not recreated here. After deinit has shut it
     * down, later execute calls would be rejected. Each call installs a fresh, empty queue,
     * discarding any queued packets.
     */
    public void init(BluetoothGatt bluetoothGatt, List<BluetoothGattCharacteristic> gattCharacteristics) {
        LogUtils.d(TAG,"init()");

        mbInitCmdProcessor = true;

        cmdPackets = Collections.synchronizedList(new ArrayList<CmdPacket>());
        this.bluetoothGatt = bluetoothGatt;
        this.gattCharacteristics = gattCharacteristics;
    }


    /**
     * Completes the device-name command in one step: the bytes go to the packet, the accumulator
     * is emptied, the timeout is cancelled, and the next command is picked.
     */
    @Override
    public void onReadFrom2A00(final byte[] data) {
        LogUtils.d(TAG,"onReadFrom2A00(): input data = " + DataUtil.bytesToHexString(data));

        if (!isInit()) {
            LogUtils.e(TAG,"onReadFrom2A00: not init");
            return;
        }

        if (gattCharacteristics != null) {
            mExecutorService.execute(new Runnable() {
                @Override
                public void run() {

                    if (!isInit()) {
                        LogUtils.e(TAG,"onReadFrom2A00: Runnable, not init");
                        return;
                    }

                    currentCmdPacket.outputDataPacket(data);
                    if(!outputDataArrayList.isEmpty()) {
                        outputDataArrayList.clear();
                    }
                    onCmdFinish();

                    LogUtils.sd(TAG,"onReadFrom2A00: call getCmd()");
                    getCmd();
                }
            });

        }
    }

    /**
     * Decides from the last byte whether to read characteristic 4 now or to read characteristic 1
     * after a pause.
     */
    @Override
    public void onReadFromA006(final byte[] data) {
        LogUtils.d(TAG,"onReadFromA006(): input data = " + DataUtil.bytesToHexString(data));

        if (!isInit()) {
            LogUtils.e(TAG,"onReadFromA006: not init");
            return;
        }

        if (gattCharacteristics != null) {

            mExecutorService.execute(new Runnable() {
                @Override
                public void run() {

                    if (!isInit()) {
                        LogUtils.e(TAG,"onReadFromA006: Runnable, not init");
                        return;
                    }

                    // The byte is sign-extended to an int before the comparison, so the byte 0xFF
                    // compares equal to 0xFFFFFFFF (-1) and the byte 0x81 compares equal to
                    // 0xFFFFFF81 (-127).
                    if (!(data[data.length - 1] == 0xFFFFFFFF || data[data.length - 1] == 0xFFFFFF81)) { // last byte is neither 0xFF nor 0x81
                        final BluetoothGattCharacteristic characteristic = gattCharacteristics.get(4); // for A009

                        LogUtils.sd(TAG,"onReadFromA006: executing cmd = 0x%x, readCharacteristic start", currentCmdPacket.ins);
                        if(!bluetoothGatt.readCharacteristic(characteristic)) {
                            LogUtils.e(TAG,"onReadFromA006 readCharacteristic fail");
                        }
                        // The exchange continues through the index-4 read, so nothing else is done
                        // on this path.
                        return;
                    }


                    // The 100 ms wait runs on its own thread so the single executor thread stays
                    // free for other callbacks and timeouts meanwhile.
                    new Thread(){
                        @Override
                        public void run() {

                            if (!isInit()) {
                                LogUtils.e(TAG,"onReadFromA006: Thread, not init");
                                return;
                            }

                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            } finally {
                                final BluetoothGattCharacteristic characteristic = gattCharacteristics.get(1);

                                LogUtils.sd(TAG,"onReadFromA006: executing cmd = 0x%x, readCharacteristic start", currentCmdPacket.ins);
                                if(!bluetoothGatt.readCharacteristic(characteristic)) {
                                    LogUtils.e(TAG,"onReadFromA006 readCharacteristic fail");
                                }
                            }

                        }
                    }.start();

                }
            });
        } else {
            LogUtils.w(TAG,"onReadFromA006: gattCharacteristics null");
        }
    }

    /**
     * Chooses the next step of the exchange from the last byte of the returned data. A null or
     * empty array, or a final byte of 0x00, leads to a read of characteristic 1.
     */
    @Override
    public void onWriteToA007(final byte[] data) {
        LogUtils.d(TAG,"onWriteToA007(): input data = " + DataUtil.bytesToHexString(data));

        if (!isInit()) {
            LogUtils.e(TAG,"onWriteToA007: not init");
            return;
        }

        if (gattCharacteristics != null) {
            mExecutorService.execute(new Runnable() {
                @Override
                public void run() {

                    if (!isInit()) {
                        LogUtils.e(TAG,"onWriteToA007: Runnable, not init");
                        return;
                    }

                    // A non-zero last byte moves on to writing the packet's next input data to
                    // characteristic 3.
                    if (data != null && data.length > 0 && data[data.length - 1] != 0x00 ) {

                        final BluetoothGattCharacteristic characteristic = gattCharacteristics.get(3); // A008


                        final byte[] bytes = currentCmdPacket.getInputDataPacket();
                        // When the packet returns null, the characteristic keeps its previous
                        // value, and that value is written again.
                        if (bytes != null) {
                            characteristic.setValue(bytes);
                        }

                        LogUtils.sd(TAG,"onWriteToA007: executing cmd = 0x%x (%s), writeCharacteristic start", currentCmdPacket.ins,  CmdIns.getCmdInsString(currentCmdPacket.ins));
                        final boolean isOK = bluetoothGatt.writeCharacteristic(characteristic);
                        if (!isOK) {
                            LogUtils.e(TAG,"onWriteToA007: executing cmd = 0x%x, writeCharacteristic fail", currentCmdPacket.ins);
                            LogUtils.se(TAG,"onWriteToA007: executing cmd = %s, writeCharacteristic fail",  CmdIns.getCmdInsString(currentCmdPacket.ins));
                        }

                    } else {

                        final BluetoothGattCharacteristic characteristic = gattCharacteristics.get(1);
                        LogUtils.sd(TAG,"onWriteToA007: executing cmd = 0x%x (%s), readCharacteristic start", currentCmdPacket.ins,  CmdIns.getCmdInsString(currentCmdPacket.ins));
                        final boolean isOK = bluetoothGatt.readCharacteristic(characteristic);
                        if (!isOK) {
                            LogUtils.e(TAG,"onWriteToA007: executing cmd = 0x%x, readCharacteristic fail", currentCmdPacket.ins);
                            LogUtils.se(TAG,"onWriteToA007: executing cmd = %s, readCharacteristic fail",  CmdIns.getCmdInsString(currentCmdPacket.ins));
                        }
                    }
                }
            });
        } else {
            LogUtils.w(TAG,"onWriteToA007: gattCharacteristics null");
        }

    }

    /**
     * Keeps writing input data chunks to characteristic 3 while the packet supplies them. Once the
     * packet returns null, it reads characteristic 1 instead.
     */
    @Override
    public void onWriteToA008(final byte[] data) {
        LogUtils.d(TAG,"onWriteToA008(): input data = " + DataUtil.bytesToHexString(data));
        if (!isInit()) {
            LogUtils.e(TAG,"onWriteToA008: not init");
            return;
        }

        if (gattCharacteristics != null) {
            mExecutorService.execute(new Runnable() {
                @Override
                public void run() {

                    if (!isInit()) {
                        LogUtils.e(TAG,"onWriteToA008: Runnable, not init");
                        return;
                    }

                    final byte[] bytes = currentCmdPacket.getInputDataPacket();
                    if (bytes != null) {
                        final BluetoothGattCharacteristic characteristic = gattCharacteristics.get(3); //A008

                        characteristic.setValue(bytes);

                        LogUtils.sd(TAG,"onWriteToA008: executing cmd = 0x%x (%s), writeCharacteristic start", currentCmdPacket.ins,  CmdIns.getCmdInsString(currentCmdPacket.ins));
                        final boolean isOK = bluetoothGatt.writeCharacteristic(characteristic);
                        if (!isOK) {
                            LogUtils.e(TAG,"onWriteToA008: executing cmd = 0x%x, writeCharacteristic fail", currentCmdPacket.ins);
                            LogUtils.se(TAG,"onWriteToA008: executing cmd = %s, writeCharacteristic fail",  CmdIns.getCmdInsString(currentCmdPacket.ins));
                        }
                    } else {
                        final BluetoothGattCharacteristic characteristic = gattCharacteristics.get(1);
                        LogUtils.sd(TAG,"onWriteToA008: executing cmd = 0x%x (%s), readCharacteristic start", currentCmdPacket.ins,  CmdIns.getCmdInsString(currentCmdPacket.ins));
                        final boolean isOK = bluetoothGatt.readCharacteristic(characteristic);
                        if (!isOK) {
                            LogUtils.e(TAG,"onWriteToA008: executing cmd = 0x%x, readCharacteristic fail", currentCmdPacket.ins);
                            LogUtils.se(TAG,"onWriteToA008: executing cmd = %s, readCharacteristic fail",  CmdIns.getCmdInsString(currentCmdPacket.ins));
                        }
                    }
                }
            });
        } else {
            LogUtils.w(TAG,"onWriteToA008: gattCharacteristics null");
        }
    }

    /**
     * Handles the result of reading characteristic 4. Terminal replies end the command, and any
     * other reply is stored before another read is issued.
     */
    @Override
    public void onReadFromA009(final byte[] data) {
        LogUtils.d(TAG,"onReadFromA009(): input data = " + DataUtil.bytesToHexString(data));

        if (!isInit()) {
            LogUtils.e(TAG,"onReadFromA009: not init");
            return;
        }

        if (gattCharacteristics != null) {
            mExecutorService.execute(new Runnable() {
                @Override
                public void run() {

                    if (!isInit()) {
                        LogUtils.e(TAG,"onReadFromA009: Runnable, not init");
                        return;
                    }

                    // A lone 0xFC byte ends the command, and the chunks gathered so far are parsed
                    // as its output.
                    if ((data.length == 1) && (data[0] == (byte)0xFC)) { // 0xFC
                        currentCmdPacket.parseOutputDataPacket(outputDataArrayList);
                        if (!outputDataArrayList.isEmpty()) {
                            outputDataArrayList.clear();
                        }
                        onCmdFinish();

                        LogUtils.sd(TAG,"onReadFromA009: 0xFC, call getCmd()");
                        getCmd();
                    } else if ((data.length == 3) && (data[0] == (byte)0x00)) {
                        byte[] processOutput = new byte[]{(byte)0x01, (byte)0x02, data[1], data[2]};
                        outputDataArrayList.add(processOutput);

                        currentCmdPacket.parseOutputDataPacket(outputDataArrayList);
                        if (!outputDataArrayList.isEmpty()) {
                            outputDataArrayList.clear();
                        }
                        onCmdFinish();

                        LogUtils.sd(TAG,"onReadFromA009: 0x00, call getCmd()");
                        getCmd();

                    } else {
                        // Any other reply, including an empty array, is stored, and characteristic
                        // 4 is read again. The loop repeats until a terminal reply arrives or the
                        // timeout fires.
                        outputDataArrayList.add(data);

                        final BluetoothGattCharacteristic characteristic = gattCharacteristics.get(4);
                        LogUtils.sd(TAG,"onReadFromA009: executing cmd = 0x%x, readCharacteristic start", currentCmdPacket.ins);
                        if (!bluetoothGatt.readCharacteristic(characteristic)) {
                            LogUtils.e(TAG,"onReadFromA009 readCharacteristic fail");
                        }
                    }
                }
            });
        } else {
            LogUtils.w(TAG,"onReadFromA009: gattCharacteristics null");
        }
    }


    /**
     * Only clears the flag. It neither cancels the pending timeout nor starts the next command.
     */
    public void resetBusyFlag() {
        isBusy = false;
    }


    /**
     * Called on the executor thread just before getCmd, so the next command can be picked right
     * away.
     */
    private void onCmdFinish() {
        LogUtils.d(TAG,"onCmdFinish()");
        final Future cmdHandle = currentCmdPacket.cmdHandle;
        if(cmdHandle != null) {
            // Passing true also interrupts the timeout if it is running. If the timeout has
            // already fired, the cancel has no effect.
            cmdHandle.cancel(true);
        } else {
            LogUtils.w(TAG,"onCmdFinish: currentCmdPacket.cmdHandle is null");
        }


        isBusy = false;
    }
}
