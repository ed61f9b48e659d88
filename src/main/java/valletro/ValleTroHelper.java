/*
 * Pushes content to the two pages of a badge over BLE as a chain of requests, each waiting for the
 * badge to acknowledge the one before it. updatePage1Info queues a page-1 image layout and a page
 * refresh; updatePage2Info queues a buffer delete, a QR bitmap of the sign-up email for buffer 5,
 * and a page-2 layout. SerialExecutor runs the first step at once and each later step only after
 * bleCallbacks receives return code 0x00. An empty queue after an ack calls onFinished on the
 * stored callbacks; a bad code or a disconnect clears the queue and calls onFail.
 */
package valletro;

import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;

import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.model.models.KeyDeviceItem;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.ix.ebadgesdk.ValleTroBleManager;
import com.ix.ebadgesdk.struct.NotifyData;
import com.ix.r2.ruby.keyclient.KeyClientManager;
import com.ix.r2.ruby.keyclient.interfaces.KeyClient;

import log.ALog;

import badgeprotocol.BleCallbacks;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import no.nordicsemi.android.ble.data.Data;

/**
 * Updates the two pages shown on a V5 valleTro: image configs, the QR code image buffer and page refreshes.
 */
public class ValleTroHelper {
    private static final String tag = ALog.getTagPrefix() + "V5EbadgeHelper";


    private PageUpdateCallback updatePage1InfoCallback;
    private PageUpdateCallback updatePage2InfoCallback;

    /**
     * One helper per key client: getInstance wraps the default key client and getSecondaryInstance
     * the spare one, each with its own queue, state and callbacks, and each is created on first
     * request.
     */
    private static ValleTroHelper sInstance, secondaryInstance;

    private KeyClient keyClient;

    /**
     * Reported to onFail when the BLE link drops, in place of currentState.
     */
    private final int disconnectedState = 7;


    /**
     * Step marker handed to onFail: 1 once the QR buffer request is sent, 16 for the page-1
     * layout, 4 for the page-2 layout. It starts at 0, and the buffer-delete and refresh steps
     * leave it unchanged, so a failure there reports the previous step's value.
     */
    private int currentState;

    /**
     * Holds the queued BLE steps; tasks run on one background thread, but the next one starts only
     * when an ack calls scheduleNext.
     */
    private SerialExecutor serialExecutor = new SerialExecutor(Executors.newSingleThreadExecutor());

    private ValleTroHelper(KeyClient keyClient) {
        this.keyClient = keyClient;
    }

    public static ValleTroHelper getInstance() {

        if (sInstance == null) {
            sInstance = new ValleTroHelper(KeyClientManager.getKeyClientInstance());
        }
        return sInstance;
    }

    public static ValleTroHelper getSecondaryInstance() {

        if (secondaryInstance == null) {
            secondaryInstance = new ValleTroHelper(KeyClientManager.getKeyClientInstance(KeyClientManager.TYPE_SPARE_KEY_CLIENT));
        }
        return secondaryInstance;
    }

    /**
     * Returns true when no update time is stored or when strictly more than the window has passed
     * since it: a day normally, ten minutes in debug mode.
     */
    public boolean isNeedUpdatePage1Info() {
        long lastUpdateTime = SharedPrefManager.getInstance().loadValleTroScreenLastUpdateTime();

        if (lastUpdateTime <= 0) {
            return true;
        }

        // 86,400,000 ms; a stored time 90,000,000 ms ago exceeds it and returns true, while
        // 80,000,000 ms ago returns false.
        long timeoutInterval = 1000 * 60 * 60 * 24;
        long diffTime = System.currentTimeMillis() - lastUpdateTime;
        ALog.dIfEnable(tag, "isNeedUpdatePage1Info: diffTime = " + diffTime);
        if (ALog.isDebugEnabled()) {
            // 600,000 ms, so with debug logging on a diff of 700,000 ms already returns true.
            timeoutInterval = 1000 * 60 * 10;
            ALog.wf(tag, "isNeedUpdatePage1Info: Debug Mode, timeout is = %d ms", timeoutInterval);
            if (diffTime <= timeoutInterval)
                return false;

        } else {
            if (diffTime <= timeoutInterval)
                return false;
        }

        return true;
    }

    // valleTro Page 1 有两个需要更新的东西: 1) loadImageConfigs（page 1 的两个pics配置). refreshPage 1
    public void updatePage1Info(PageUpdateCallback loopDoneOutsideCb) {
        String TAG = "updatePage1Info";

        ALog.d(tag, TAG + "()");

        // check connection state
        ValleTroBleManager valleTroManager = keyClient.getValleTroManager();
        if (valleTroManager == null) {
            ALog.e(tag, TAG + ": valleTroManager should not be null");
            loopDoneOutsideCb.onFail(currentState);
            return;
        }

        if (!valleTroManager.isConnected()) {
            ALog.e(tag, TAG + ": valleTroManager is not connected");
            loopDoneOutsideCb.onFail(currentState);
            return;
        }

        // Stored only after the checks pass, so the early failures above go straight to the
        // caller's callback and later ones arrive through notifyFailCallback.
        updatePage1InfoCallback = loopDoneOutsideCb;

        // Both steps are queued here: the layout write starts at once, and the refresh waits until
        // the badge acks the layout with 0x00. The second 0x00 finds the queue empty and triggers
        // onFinished.
        loadImageConfigs(1);

        refreshPage(1);
    }


    /**
     * Receives the outcome of one update run; a stored callback gets at most one call, after which
     * the helper drops it.
     */
    public interface PageUpdateCallback {
        void onFinished();

        void onFail(int state);
    }

    /**
     * Queues the image layout write for page 1 or 2; any other page id fails at once without
     * queueing anything.
     */
    private void loadImageConfigs(int pageId) {
        String TAG = "loadImageConfigs";

        ALog.df(tag, TAG + "(): pageId = %d", pageId);

        ValleTroBleManager valleTroManager = keyClient.getValleTroManager();

        if (valleTroManager == null) {
            ALog.e(tag, TAG + ": valleTroManager should not be null");
            notifyFailCallback(currentState);

            return;
        }

        if (!valleTroManager.isConnected()) {
            ALog.e(tag, TAG + ": valleTroManager is not connected");
            notifyFailCallback(currentState);
            return;
        }

        // Registers bleCallbacks so the badge's acks advance this helper's queue; each queueing
        // method registers it again before adding its step.
        valleTroManager.setGattCallbacks(bleCallbacks);

        if (pageId == 1) {
            serialExecutor.execute(new Runnable() {
                @Override
                public void run() {

                    // Checked again when the task actually runs, since that can be long after
                    // queueing, once the previous step is acked; on a dropped link the rest of the
                    // queue is discarded.
                    if (valleTroManager == null || !valleTroManager.isConnected()) {
                        ALog.e(tag, TAG + ": page 1, valleTroManager disconnected, page 1");
                        serialExecutor.clearQueue();
                        notifyFailCallback(currentState);

                        return;
                    }


                    ALog.d(tag, TAG + ": page 1");
                    // Built fresh on each run, so the list sent holds exactly two entries: the
                    // fixed image and the rotating one.
                    ArrayList<badgemodel.ImageConfig> imageList = new ArrayList<>();
                    badgemodel.ImageConfig imageEReap = new badgemodel.ImageConfig();
                    badgemodel.ImageConfig imageConfig = new badgemodel.ImageConfig();

                    // The first page-1 image is fixed: id 1 placed at x 41, y 426.
                    imageEReap.id = 1;
                    imageEReap.x = 41;
                    imageEReap.y = 426;



                    // The second image rotates with a stored screen id: 2 and 3 use position (49,
                    // 98) and 4 uses (53, 115); any other value leaves imageConfig as its
                    // constructor set it.
                    int valletroScreenId = SharedPrefManager.getInstance().loadValleTroScreenId();
                    switch (valletroScreenId) {
                        case 2:
                            imageConfig.id =2;
                            imageConfig.x =49;
                            imageConfig.y =98;
                            break;
                        case 3:
                            imageConfig.id =3;
                            imageConfig.x =49;
                            imageConfig.y =98;
                            break;

                        case 4:
                            imageConfig.id = 4;
                            imageConfig.x = 53;
                            imageConfig.y = 115;
                            break;
                    }

                    imageList.add(imageEReap);
                    imageList.add(imageConfig);
                    // Set just before the write, so a failure ack for this request reports 16.
                    currentState = 16;

                    valleTroManager.writeSchedule(1, 0, null, 0, imageList);

                    // 更新eBadgeScreen id
                    int nextValletroScreenId = 2;
                    // Advances the rotation 2 to 3 to 4 and back to 2, with any other stored value
                    // restarting at 2. For example, a stored 3 writes image 3 now and saves 4 for
                    // the next page-1 update. The save happens once writeSchedule returns, not
                    // when the badge acks.
                    switch (valletroScreenId) {

                        case 4:
                            nextValletroScreenId = 2;
                            break;
                        case 2:
                            nextValletroScreenId = 3;
                            break;
                        case 3:
                            nextValletroScreenId = 4;
                            break;
                    }
                    SharedPrefManager.getInstance().saveValleTroScreenId(nextValletroScreenId);

                }
            });
        } else if (pageId == 2) {
            serialExecutor.execute(new Runnable() {
                @Override
                public void run() {

                    if (valleTroManager == null || !valleTroManager.isConnected()) {
                        ALog.e(tag, TAG + ": page 2, valleTroManager disconnected, page 2");
                        serialExecutor.clearQueue();
                        notifyFailCallback(currentState);

                        return;
                    }

                    ALog.d(tag, TAG + ": page 2");
                    ArrayList<badgemodel.ImageConfig> imageList = new ArrayList<>();
                    badgemodel.ImageConfig qrCodeImageConfig = new badgemodel.ImageConfig();
                    badgemodel.ImageConfig imageConfig2 = new badgemodel.ImageConfig();
                    badgemodel.ImageConfig imageLetter = new badgemodel.ImageConfig();
                    badgemodel.ImageConfig imageSimply = new badgemodel.ImageConfig();
                    badgemodel.ImageConfig imageConfig5 = new badgemodel.ImageConfig();

                    // Id 5 matches the buffer number that setQRCodeImageBuffer sends the QR bitmap
                    // to; the other four images have fixed positions.
                    qrCodeImageConfig.id = 5;
                    qrCodeImageConfig.x = 80;
                    qrCodeImageConfig.y = 100;
                    imageConfig2.id = 7;
                    imageConfig2.x = 47;
                    imageConfig2.y = 317;
                    imageLetter.id = 8;
                    imageLetter.x = 115;
                    imageLetter.y = 375;
                    imageSimply.id = 9;
                    imageSimply.x = 156;
                    imageSimply.y = 444;
                    imageConfig5.id = 10;
                    imageConfig5.x = 0;
                    imageConfig5.y = 427;

                    imageList.add(qrCodeImageConfig);
                    imageList.add(imageConfig2);
                    imageList.add(imageLetter);
                    imageList.add(imageSimply);
                    imageList.add(imageConfig5);
                    // Last step queued by a page-2 run, so its 0x00 ack normally finds the queue
                    // empty and reports onFinished.
                    currentState = 4;

                    valleTroManager.writeSchedule(2, 1, null, 0, imageList);

                }
            });
        } else {
            ALog.e(tag, TAG + ": invalid page id, valleTroManager disconnected, page 2");
            notifyFailCallback(currentState);
        }
    }

    // valleTro Page 2 需要更新的东西: 1) Image Buffer QR Code（email 存到 image buffer 5). 2) loadImageConfigs（page 2 的一堆pics配置)
    public void updatePage2Info(KeyDeviceItem keyDeviceItem, PageUpdateCallback loopDoneOutsideCb) {
        String TAG = "updatePage2Info";
        ALog.d(tag, TAG + "()");

        ContactShortcut signUpContact;
        String signUpContactEmail;


        // The contact and its email are checked before the connection. Failures here go directly
        // to the given callback, since none has been stored yet.
        signUpContact = SharedPrefManager.getInstance().loadSignUpContact();
        if (signUpContact == null) {
            ALog.e(tag, TAG + ": signUpContact should not be null");
            loopDoneOutsideCb.onFail(currentState);
            return;
        }
        signUpContactEmail = signUpContact.getEmail();
        if (TextUtils.isEmpty(signUpContactEmail)) {
            ALog.e(tag, TAG + ": signUpContactEmail should not be empty");
            loopDoneOutsideCb.onFail(currentState);
            return;
        }


        // check connection state
        ValleTroBleManager valleTroManager = keyClient.getValleTroManager();
        if (valleTroManager == null) {
            ALog.e(tag, TAG + ": valleTroManager should not be null");
            loopDoneOutsideCb.onFail(currentState);
            return;
        }

        if (!valleTroManager.isConnected()) {
            ALog.e(tag, TAG + ": valleTroManager is not connected");
            loopDoneOutsideCb.onFail(currentState);
            return;
        }
        updatePage2InfoCallback = loopDoneOutsideCb;

        // Three steps are queued in this order, each waiting for the badge to ack the one before
        // it: write ids 5 and 6 for deletion, send the QR bitmap into buffer 5, then write the
        // page-2 layout.
        cleanPage2ImageBuffers();

        setQRCodeImageBuffer(signUpContactEmail);

        // page2 的load image configs
        ALog.d(tag, TAG + ": keyDeviceItem name = " + keyDeviceItem.name);

        loadImageConfigs(2);
    }

    //监听eBadge回调结果
    private BleCallbacks bleCallbacks = new BleCallbacks() {

        @Override
        public void onDeviceDisconnected(BluetoothDevice device) {
            ALog.d(tag, "onDeviceDisconnected()");
            // Pending steps are dropped and currentTask is reset, so a later run starts its first
            // step at once; state 7 tells the callbacks that the link dropped.
            serialExecutor.clearQueue();
            notifyFailCallback(disconnectedState);
        }

        @Override
        public void onNotificationDataReceive(BluetoothDevice device, NotifyData notifyData, Data rawData) {
            super.onNotificationDataReceive(device, notifyData, rawData);

            // The badge's return code sits in the secondary block: 0x00 completes the current
            // step, 0x01 is only logged and leaves the queue waiting, and any other value aborts
            // the run.
            byte returnCode = notifyData.secondaryBlock.byteValue();
            if (returnCode == 0x00) {

                boolean hasNextTask;
                // Starts the next queued step; if none remains the run is complete. For example,
                // after page 1's refresh ack the queue is empty and onFinished fires.
                hasNextTask = serialExecutor.scheduleNext();
                ALog.d(tag, String.format("onNotificationDataReceive: cmd = %02x, return code = %02x, hasNext = %b", notifyData.primaryBlock.byteValue(), notifyData.secondaryBlock.byteValue(), hasNextTask));

                if (!hasNextTask) {
                    notifyFinishCallback();
                }

            } else if (returnCode == 0x01) {
                ALog.d(tag, String.format("onNotificationDataReceive: cmd = %02x, return code = %02x", notifyData.primaryBlock.byteValue(), notifyData.secondaryBlock.byteValue()));
            } else {
                ALog.e(tag, String.format("onNotificationDataReceive: cmd = %02x, return code = %02x", notifyData.primaryBlock.byteValue(), notifyData.secondaryBlock.byteValue()));
                serialExecutor.clearQueue();
                notifyFailCallback(currentState);
            }
        }
    };

    private void setQRCodeImageBuffer(String content) {
        String TAG = "setQRCodeImageBuffer";
        ALog.d(tag, TAG + "()");

        // check connection state
        ValleTroBleManager valleTroManager = keyClient.getValleTroManager();
        if (valleTroManager == null) {
            ALog.e(tag, TAG + ": valleTroManager should not be null");
            notifyFailCallback(currentState);
            return;
        }

        if (!valleTroManager.isConnected()) {
            ALog.e(tag, TAG + ": valleTroManager is not connected");
            notifyFailCallback(currentState);
            return;
        }

        valleTroManager.setGattCallbacks(bleCallbacks);

        Bitmap qrCodeBitmap;

        // The bitmap is built now on the calling thread, not when the queued task runs. An encoder
        // exception or a null result fails the run without queueing the send.
        try {
            qrCodeBitmap = createQrCodeBitmap(content);
        } catch (Exception e) {
            ALog.e(tag, "setQRCodeImageBuffers exception: " + e.toString());
            notifyFailCallback(currentState);
            return;
        }

        if (qrCodeBitmap == null) {
            ALog.e(tag, "setQRCodeImageBuffers qrCodeBitmap should not be null");
            notifyFailCallback(currentState);
            return;
        }

        //  id 5 - qrcode content
        serialExecutor.execute(new Runnable() {
            @Override
            public void run() {

                if (valleTroManager == null || !valleTroManager.isConnected()) {
                    ALog.e(tag, "setQRCodeImageBuffers: valleTroManager disconnected");
                    serialExecutor.clearQueue();
                    notifyFailCallback(currentState);

                    return;
                }


                badgemodel.ImageBuffer ib = badgemodel.ImageBuffer.fromBitmap(5, qrCodeBitmap, false);
                // Set before the send so a failure ack for this buffer reports 1; the ack for this
                // request lets the page-2 layout step queued after it start.
                currentState = 1;
                ALog.d(tag, "setQRCodeImageBuffers: sendImageBuffer");
                valleTroManager.sendRequest(ib);
            }
        });
    }

    private void cleanPage2ImageBuffers() {
        String TAG = "cleanPage2ImageBuffers";
        ALog.d(tag, TAG + "()");

        // check connection state
        ValleTroBleManager valleTroManager = keyClient.getValleTroManager();
        if (valleTroManager == null) {
            ALog.e(tag, TAG + ": valleTroManager should not be null");
            notifyFailCallback(currentState);

            return;
        }

        if (!valleTroManager.isConnected()) {
            ALog.e(tag, TAG + ": valleTroManager is not connected");
            notifyFailCallback(currentState);
            return;
        }

        valleTroManager.setGattCallbacks(bleCallbacks);

        serialExecutor.execute(new Runnable() {
            @Override
            public void run() {

                if (valleTroManager == null || !valleTroManager.isConnected()) {
                    ALog.e(tag, TAG + ": valleTroManager disconnected");
                    serialExecutor.clearQueue();
                    notifyFailCallback(currentState);

                    return;
                }

                // Both buffer ids go out in a single write, which the log below describes as
                // deleting them.
                int[] idArr = {5, 6};
                ALog.d(tag, TAG + ": delete buffer - 5, 6");
                valleTroManager.writeIntArray(idArr);
            }
        });
    }


    // 刷新页面
    private void refreshPage(int page) {
        String TAG = "refreshPage";
        ALog.df(tag, TAG + "(): page = %d", page);

        ValleTroBleManager valleTroManager = keyClient.getValleTroManager();

        if (valleTroManager == null) {
            ALog.e(tag, TAG + ": valleTroManager should not be null");
            notifyFailCallback(currentState);

            return;
        }

        if (!valleTroManager.isConnected()) {
            ALog.e(tag, TAG + ": valleTroManager is not connected");
            notifyFailCallback(currentState);

            return;
        }

        valleTroManager.setGattCallbacks(bleCallbacks);

        serialExecutor.execute(new Runnable() {
            @Override
            public void run() {

                if (valleTroManager == null || !valleTroManager.isConnected()) {
                    ALog.e(tag, TAG + ": valleTroManager disconnected");
                    serialExecutor.clearQueue();
                    notifyFailCallback(currentState);

                    return;
                }

                ALog.d(tag, TAG + ": refresh page = " + page);
                // The page number itself is sent as the request, e.g. 1 after a page-1 layout.
                valleTroManager.writeIntValue(page);
            }
        });
    }

    private void notifyFailCallback(int state) {
        String TAG = "notifyFailCallback";
        ALog.ef(tag, TAG + "(): currentState = %d", state);

        // Each stored callback is called once and then cleared, so one failure settles both
        // pending runs and later acks or disconnects find nothing to call.
        if (updatePage1InfoCallback != null) {
            ALog.ef(tag, TAG + ": updatePage1InfoCallback onFail = %d", state);
            updatePage1InfoCallback.onFail(state);
            updatePage1InfoCallback = null;
        }

        if (updatePage2InfoCallback != null) {
            ALog.ef(tag, TAG + ": updatePage2InfoCallback onFail = %d", state);
            updatePage2InfoCallback.onFail(state);
            updatePage2InfoCallback = null;
        }
    }

    private void notifyFinishCallback() {
        String TAG = "notifyFinishCallback";
        ALog.d(tag, TAG + "()");

        // Works like notifyFailCallback: when the shared queue empties, both pending runs are told
        // they finished.
        if (updatePage1InfoCallback != null) {
            ALog.d(tag, TAG + ": updatePage1InfoCallback onFinished");
            updatePage1InfoCallback.onFinished();
            updatePage1InfoCallback = null;
        }

        if (updatePage2InfoCallback != null) {
            ALog.d(tag, TAG + ": updatePage2InfoCallback onFinished");
            updatePage2InfoCallback.onFinished();
            updatePage2InfoCallback = null;
        }
    }

    private Bitmap createQrCodeBitmap(String content) throws WriterException {
        //设置二维码的图片大小
        int qrCodeWidth = 200;
        int qrCodeHeight = 200;
        Bitmap bitmap = null;

        //生成二维码
        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
        BitMatrix matrix = null;
        try {
            // Requests a 200 by 200 QR matrix; an IllegalArgumentException from the encoder yields
            // null, while a WriterException goes to the caller.
            matrix = multiFormatWriter.encode(content, BarcodeFormat.QR_CODE, qrCodeWidth, qrCodeHeight, null);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int height = matrix.getHeight();
        int width = matrix.getWidth();

        int[] pixels = new int[width * height];
        // Fills pixels row by row at index row * width + col, black where the matrix bit is set;
        // e.g. row 2, col 3 of a 200-wide matrix lands at 403.
        for (int row = 0; row < height; row++) {
            int offset = row * width;
            for (int col = 0; col < width; col++) {
                pixels[offset + col] = matrix.get(col, row) ? Color.BLACK : Color.WHITE;
            }
        }
        // The bitmap takes the matrix's own width and height rather than the requested ones.
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, qrCodeWidth, 0, 0, width, height);

        return bitmap;

    }


    /**
     * A simple {@link Executor} that executes tasks in serial order.
     * After the first task, the next one is started only when {@link #scheduleNext()} is called.
     */
    private class SerialExecutor implements Executor {
        /**
         * Pending tasks in FIFO order; a task is removed from here when it starts, so the one
         * awaiting its ack is no longer in the queue.
         */
        final Queue taskQueue = new ArrayDeque();

        final Executor delegate;

        /**
         * Non-null while a started task is awaiting its ack; execute starts a task at once only
         * when this is null.
         */
        Runnable currentTask;

        SerialExecutor(Executor delegateExecutor) {
            this.delegate = delegateExecutor;
        }

        /**
         * Drops pending tasks and marks the executor idle, so the next execute runs its task
         * immediately.
         */
        public synchronized void clearQueue() {
            taskQueue.clear();
            currentTask = null;
        }

        // returns true if a next task was started
        protected synchronized boolean scheduleNext() {
            // Called from execute when idle and on each 0x00 ack; polls the head and hands it to
            // the delegate thread, leaving currentTask null when the queue is empty. Trace for
            // page 1: execute(layout) starts it, execute(refresh) waits, the first ack starts the
            // refresh, and the second ack returns false.
            currentTask = (Runnable) taskQueue.poll();
            if (currentTask != null) {
                delegate.execute(currentTask);
                return true;
            }

            return false;
        }

        @Override
        public synchronized void execute(final Runnable task) {
            taskQueue.add(new Runnable() {
                @Override
                public void run() {
                    task.run();
                }
            });
            // Only the first task given to an idle executor starts here; later ones wait for
            // scheduleNext.
            if (currentTask == null) {
                scheduleNext();
            }
        }
    }

}
