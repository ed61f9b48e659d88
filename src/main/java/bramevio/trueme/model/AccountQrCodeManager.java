/*
 * Turns strings and Gson-serialized model objects into black-and-white QR code bitmaps, draws
 * centered logos onto them, and decodes QR text from bitmaps. Every public getter goes through one
 * private encoder, which asks ZXing for a 225-pixel square with a one-module margin and low error
 * correction. Getters catch exceptions, log them and return null, so callers must treat null as
 * "no image". One instance, kept in a static field, holds the application context used to read the
 * signed-up contact and token. The logo helpers take a separate Context for loading drawables.
 */
package bramevio.trueme.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.text.TextUtils;

import bramevio.trueme.cloud.ruby.model.PromoteQRCode;
import bramevio.trueme.cloud.ruby.model.UploadQRCode;
import bramevio.trueme.cloud.ruby.model.d2.MelreZaQRCode;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.D2CommodityQRCode;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferPremiumTicketQrcodeReceivePayload;
import bramevio.trueme.cloud.ruby.model.rr2.ScanQRCodeToRedeemTicketPayload;
import bramevio.trueme.cloud.ruby.model.rr2.SubscribeRR2Qrcode;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.model.models.UploadQRCodeInfo;

import com.fiziico.r2.R;
import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import util.AppLogger;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Generates QR code bitmaps from encoded data, optionally decorated with a logo,
 * and decodes QR codes from bitmaps.
 */
public class AccountQrCodeManager {

    private final static String TAG = AppLogger.getTagPrefix() + "AccountQrCodeManager";

    private static final String FILENAME_QR_CODE = "account_qr_code.png";

    /**
     * This is both the size requested from the encoder and the size of the canvas that every logo
     * helper draws on.
     */
    private static final int QRCODE_IMAGE_WIDTH = 225;    // pixels
    private static final int QRCODE_IMAGE_HEIGHT = 225;    // pixels

    /**
     * This is the application context, not the caller's, so the singleton does not keep an
     * Activity alive.
     */
    private Context mContext;
    /**
     * It is created by the first getInstance call and then reused for the life of the process.
     */
    private static AccountQrCodeManager sInstance = null;


    /**
     * Returns a new opaque white ARGB_8888 bitmap. Without the erase, a fresh bitmap is fully
     * transparent.
     */
    public static Bitmap createWhiteBitMap(int width, int height) {
        Bitmap newBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        newBmp.eraseColor(Color.parseColor("#ffffff"));
        return newBmp;
    }

    // ----------------------------------------------
    // private methods
    // ----------------------------------------------
    private AccountQrCodeManager(Context context) {
        // A null context fails at construction instead of later inside SharedPrefManager calls.
        if (context == null) {
            AppLogger.logError(TAG, "AccountQrCodeManager(): context should not be null");
            throw new RuntimeException("context should not be null");
        }
        mContext = context.getApplicationContext();
    }

    /**
     * Returns null on an IllegalArgumentException from the writer. A WriterException propagates,
     * and the public getters catch it.
     */
    private Bitmap encodeAsQRCodeBitmap(String content) throws WriterException {
        AppLogger.logDebug(TAG, "encodeAsQRCodeBitmap()");
        Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
        // ZXing reads the margin as a count of quiet-zone modules, so the code gets a one-module
        // border instead of ZXing's default of four.
        hints.put(EncodeHintType.MARGIN, "1"); //default is 4
        // Level L stores the most data in a given number of modules. It also leaves the least
        // redundancy for the logos drawn over the center.
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
        BitMatrix bLine = null;

        try {
            bLine = new MultiFormatWriter().encode(content, BarcodeFormat.QR_CODE,
                    QRCODE_IMAGE_WIDTH, QRCODE_IMAGE_HEIGHT, hints);
        } catch (IllegalArgumentException e) {
            return null;
        }

        int width = bLine.getWidth();
        int height = bLine.getHeight();
        int[] pixels = new int[width * height];

        // The pixel array is row-major: the pixel at (x, y) sits at y * width + x, so with a width
        // of 225, row 2 starts at index 450. Set modules become black and the rest white.
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = bLine.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }

        Bitmap qrCodeBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        qrCodeBmp.setPixels(pixels, 0, QRCODE_IMAGE_WIDTH, 0, 0, width, height);

        return qrCodeBmp;
    }


    // ----------------------------------------------
    // public methods
    // ----------------------------------------------
    public static AccountQrCodeManager getInstance(Context context) {
        // The first call creates the instance from the given context. Later calls return that same
        // instance and ignore their argument.
        if (sInstance == null) {
            synchronized (AccountQrCodeManager.class) {
                sInstance = new AccountQrCodeManager(context);
            }
        }
        return sInstance;
    }

    /**
     * Like the overload above, but on first use it takes the context from
     * ApplicationContextHelper.
     */
    public static AccountQrCodeManager getInstance() {
        if (sInstance == null) {
            synchronized (AccountQrCodeManager.class) {
                Context context = ApplicationContextHelper.getInstance().getContext();
                sInstance = new AccountQrCodeManager(context);
            }
        }
        return sInstance;
    }

    /**
     * Draws second on top of first with its top-left corner at fromPoint, in a new bitmap the size
     * of first; any part of second past the edges is clipped. Returns null if any argument is
     * null. The result is ARGB_4444, so it has less color depth than the inputs.
     */
    public static Bitmap mixtureBitmap(Bitmap first, Bitmap second, PointF fromPoint) {

        if (first == null || second == null || fromPoint == null) {
            return null;
        }

        Bitmap newBitmap = Bitmap.createBitmap(first.getWidth(), first.getHeight(), Bitmap.Config.ARGB_4444);
        Canvas cv = new Canvas(newBitmap);
        cv.drawBitmap(first, 0, 0, null);
        cv.drawBitmap(second, fromPoint.x, fromPoint.y, null);

        cv.save();
        cv.restore();
        return newBitmap;
    }
    /**
     * Encodes the given string directly. A null or empty string returns null without calling the
     * encoder.
     */
    public Bitmap geV2ActivationTokenQrCode(String content){
        AppLogger.logDebug(TAG, "geV2ActivationTokenQrCode()");
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        try{
            return encodeAsQRCodeBitmap(content);
        } catch(Exception exception) {
            AppLogger.logError(TAG, "geV2ActivationTokenQrCode exception: " + exception.toString());
        }
        return null;
    }
    /**
     * Encodes the email of the signed-up contact saved by SharedPrefManager. Returns null if no
     * contact is stored or encoding fails.
     */
    public Bitmap getAccountQrCode() {
        AppLogger.logDebug(TAG, "getAccountQrCode()");
        ContactShortcut signUpContact = SharedPrefManager.getInstance(mContext).loadSignUpContact();
        if (signUpContact == null) {
            AppLogger.logError(TAG, "setAccountQrCode: signUpContact should not be null");
            return null;
        }
        try {
            return encodeAsQRCodeBitmap(signUpContact.getEmail());
        } catch (Exception exception) {
            AppLogger.logError(TAG, "setAccountBitmap exception: " + exception.toString());
        }
        return null;
    }

    public Bitmap getActivationTokenQrCode() {

        AppLogger.logDebug(TAG, "getActivationTokenQrCode()");
        // Only null is rejected here. Any non-null stored token goes straight to the encoder.
        String userToken = SharedPrefManager.getInstance(mContext).loadSignUpContactUserToken();
        if (userToken == null) {
            AppLogger.logError(TAG, "getActivationTokenQrCode: signUpContact should not be null");
            return null;
        }

        try {
            Bitmap bitmap = encodeAsQRCodeBitmap(userToken);

            return bitmap;
        } catch (Exception exception) {
            AppLogger.logError(TAG, "getActivationTokenQrCode exception: " + exception.toString());
        }
        return null;
    }

    public Bitmap getCreditQrCode(UploadQRCode uploadQRCode){
        AppLogger.logDebug(TAG, "getCreditQrCode()");

        // The upload model is wrapped in UploadQRCodeInfo first, so the QR text is the JSON of the
        // wrapper's fields, not of UploadQRCode itself.
        UploadQRCodeInfo createQRCodeJsonString = new UploadQRCodeInfo(uploadQRCode);

        String jsonString = new Gson().toJson(createQRCodeJsonString);

        AppLogger.logDebugIfEnabled(TAG, "getCreditQrCode: jsonString = " + jsonString);
        if (jsonString == null) {
            AppLogger.logError(TAG, "getCreditQrCode: createQRCodeJsonString should not be null");
            return null;
        }

        try {
            return encodeAsQRCodeBitmap(jsonString);
        } catch (Exception exception) {
            AppLogger.logError(TAG, "getCreditQrCode exception: " + exception.toString());
        }
        return null;
    }

    /**
     * Encodes the Gson JSON of the commodity object as it is. A scanner reads back the same field
     * names and values.
     */
    public Bitmap getD2CommodityQrCode(D2CommodityQRCode commodityQRCode){
        AppLogger.logDebug(TAG, "getD2CommodityQrCode()");

        String jsonString = new Gson().toJson(commodityQRCode);

        AppLogger.logDebugIfEnabled(TAG, "getD2CommodityQrCode: jsonString = " + jsonString);
        if (jsonString == null) {
            AppLogger.logError(TAG, "getD2CommodityQrCode: createQRCodeJsonString should not be null");
            return null;
        }

        try {
            return encodeAsQRCodeBitmap(jsonString);
        } catch (Exception exception) {
            AppLogger.logError(TAG, "getD2CommodityQrCode exception: " + exception.toString());
        }
        return null;
    }

    /**
     * Encodes the wallet address string exactly as given, with no empty check. On failure it logs
     * and returns null.
     */
    public Bitmap getMelreZaAddressQrCode(String walletAddress){
        AppLogger.logDebug(TAG, "getMelreZaAddressQrCode()");

        try {
            return encodeAsQRCodeBitmap(walletAddress);
        } catch (Exception exception) {
            AppLogger.logError(TAG, "getMelreZaAddressQrCode exception: " + exception.toString());
        }
        return null;
    }

    /**
     * Same JSON-then-encode path as the other model getters, applied to a MelreZaQRCode.
     */
    public Bitmap getMelreZaQrCode(MelreZaQRCode melreZaQRCode){
        AppLogger.logDebug(TAG, "getMelreZaQrCode()");

        String jsonString = new Gson().toJson(melreZaQRCode);

        AppLogger.logDebugIfEnabled(TAG, "getMelreZaQrCode: jsonString = " + jsonString);
        if (jsonString == null) {
            AppLogger.logError(TAG, "getMelreZaQrCode: createQRCodeJsonString should not be null");
            return null;
        }

        try {
            return encodeAsQRCodeBitmap(jsonString);
        } catch (Exception exception) {
            AppLogger.logError(TAG, "getMelreZaQrCode exception: " + exception.toString());
        }
        return null;
    }

    /**
     * Encodes the Gson JSON of the premium-ticket transfer payload.
     */
    public Bitmap getPremiumShareQRCode(TransferPremiumTicketQrcodeReceivePayload d2ReceiveData){
        AppLogger.logDebug(TAG, "getPremiumShareQRCode()");

        String jsonString = new Gson().toJson(d2ReceiveData);

        AppLogger.logDebugIfEnabled(TAG, "getPremiumShareQRCode: jsonString = " + jsonString);
        if (jsonString == null) {
            AppLogger.logError(TAG, "getPremiumShareQRCode: createQRCodeJsonString should not be null");
            return null;
        }

        try {
            return encodeAsQRCodeBitmap(jsonString);
        } catch (Exception exception) {
            AppLogger.logError(TAG, "getPremiumShareQRCode exception: " + exception.toString());
        }
        return null;
    }

    /**
     * Encodes the Gson JSON of the promotion object.
     */
    public Bitmap getPromoteQRCode(PromoteQRCode promoteQRCode){
        AppLogger.logDebug(TAG, "getPromoteQRCode()");

        String jsonString = new Gson().toJson(promoteQRCode);

        AppLogger.logDebugIfEnabled(TAG, "getPromoteQRCode: jsonString = " + jsonString);
        if (jsonString == null) {
            AppLogger.logError(TAG, "getPromoteQRCode: createQRCodeJsonString should not be null");
            return null;
        }

        try {
            return encodeAsQRCodeBitmap(jsonString);
        } catch (Exception exception) {
            AppLogger.logError(TAG, "getPromoteQRCode exception: " + exception.toString());
        }
        return null;
    }

    /**
     * Encodes the Gson JSON of the RR2 subscription object.
     */
    public Bitmap getRR2FanQrCode(SubscribeRR2Qrcode rr2QRCode){
        AppLogger.logDebug(TAG, "getRR2FanQrCode()");

        String jsonString = new Gson().toJson(rr2QRCode);

        AppLogger.logDebugIfEnabled(TAG, "getRR2FanQrCode: jsonString = " + jsonString);
        if (jsonString == null) {
            AppLogger.logError(TAG, "getRR2FanQrCode: jsonString should not be null");
            return null;
        }

        try {
            return encodeAsQRCodeBitmap(jsonString);
        } catch (Exception exception) {
            AppLogger.logError(TAG, "getRR2FanQrCode exception: " + exception.toString());
        }
        return null;
    }

    /**
     * 顯示RedeemTicketType2 QR code
     */
    public Bitmap getRedeemType2QRCode(ScanQRCodeToRedeemTicketPayload redeemTicketPayload){
        AppLogger.logDebug(TAG, "getRedeemType2QRCode()");

        // The redeem payload is serialized exactly as Gson renders its fields.
        String jsonString = new Gson().toJson(redeemTicketPayload);

        AppLogger.logDebugIfEnabled(TAG, "getRedeemType2QRCode: jsonString = " + jsonString);
        if (jsonString == null) {
            AppLogger.logError(TAG, "getRedeemType2QRCode: createQRCodeJsonString should not be null");
            return null;
        }

        try {
            return encodeAsQRCodeBitmap(jsonString);
        } catch (Exception exception) {
            AppLogger.logError(TAG, "getRedeemType2QRCode exception: " + exception.toString());
        }
        return null;
    }


    /**
     * Encodes the transaction id string as given. Any exception is logged and becomes null.
     */
    public Bitmap getTransactionIdQrCode(String transctionId) {

        AppLogger.logDebug(TAG, "getTransactionIdQrCode()");

        try {
            return encodeAsQRCodeBitmap(transctionId);
        } catch (Exception exception) {
            AppLogger.logError(TAG, "getTransactionIdQrCode exception: " + exception.toString());
        }
        return null;
    }

    /**
     * Encodes the invite token string as given.
     */
    public Bitmap getVipInviteTokenQrCode(String inviteToken) {

        AppLogger.logDebug(TAG, "getVipInviteTokenQrCode()");

        try {
            Bitmap bitmap = encodeAsQRCodeBitmap(inviteToken);

            return bitmap;
        } catch (Exception exception) {
            AppLogger.logError(TAG, "getVipInviteTokenQrCode exception: " + exception.toString());
        }
        return null;
    }

    /**
     * Only logs. No state is set up here, and the getters work without calling it.
     */
    public void init() {
        AppLogger.logDebug(TAG, "init()");
    }

    /**
     * Only logs. The singleton and its context stay in place after this call.
     */
    public void deinit(){
        AppLogger.logInfo(TAG, "deinit()");
    }

    /**
     * Draws src at the origin of a new transparent 225x225 bitmap, then draws the usdt_qrcode
     * drawable shrunk by a power of two and centered. Any part of src beyond 225 pixels is
     * clipped.
     */
    public Bitmap addLogo(Bitmap src, Context context) {
        Bitmap logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.usdt_qrcode);
        int logoWidth = logo.getWidth();
        int logoHeight = logo.getHeight();

        Bitmap finalBmp = Bitmap.createBitmap(QRCODE_IMAGE_WIDTH, QRCODE_IMAGE_HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(finalBmp);
        canvas.drawBitmap(src, 0f, 0f, null);
        // The save lets the restore below undo the scale, so only the logo draw is scaled.
        canvas.save();
        float scaledSize = 1.0f;
        final int MAX_WIDTH = 45;

        // The divisor doubles until both scaled sides are at most 45 pixels. For a 200x160 logo it
        // goes 1, 2, 4, 8, giving 25x20. A logo already within 45 pixels stays at full size.
        while (logoWidth / scaledSize > MAX_WIDTH || logoHeight / scaledSize > MAX_WIDTH) {
            scaledSize = scaledSize * 2;
        }
        scaledSize = 1.0f / scaledSize;
        // The canvas is scaled about (112, 112), because integer division makes 225/2 equal 112.
        // The logo is first placed centered at full size, and the scale then shrinks it toward
        // that point. For 200x160 the left edge at 12 maps to 112 + (12 - 112)/8 = 99.5.
        canvas.scale(scaledSize, scaledSize, 225 / 2, 225 / 2);
        canvas.drawBitmap(logo, (225 - logoWidth) / 2, (225 - logoHeight) / 2, null);
        canvas.restore();
        return finalBmp;
    }
    /**
     * Same as addLogo but uses the xcoin_logo_green drawable and starts the divisor at 3, so the
     * logo is always shrunk to at most a third.
     */
    public Bitmap addLogoV2(Bitmap src, Context context) {
        Bitmap logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.xcoin_logo_green);
        int logoWidth = logo.getWidth();
        int logoHeight = logo.getHeight();

        Bitmap finalBmp = Bitmap.createBitmap(QRCODE_IMAGE_WIDTH, QRCODE_IMAGE_HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(finalBmp);
        canvas.drawBitmap(src, 0f, 0f, null);
        canvas.save();
        float scaledSize = 3.0f;
        final int MAX_WIDTH = 45;

        // The divisor runs 3, 6, 12, 24 and so on. A 150x150 logo gives 50 at a divisor of 3,
        // which is over 45, so the divisor becomes 6 and the logo is drawn at 25x25.
        while (logoWidth / scaledSize > MAX_WIDTH || logoHeight / scaledSize > MAX_WIDTH) {
            scaledSize = scaledSize * 2;
        }
        scaledSize = 1.0f / scaledSize;
        canvas.scale(scaledSize, scaledSize, 225 / 2, 225 / 2);
        canvas.drawBitmap(logo, (225 - logoWidth) / 2, (225 - logoHeight) / 2, null);
        canvas.restore();
        return finalBmp;
    }
    /**
     * Same power-of-two shrink and center as addLogo, but with the d2_big drawable.
     */
    public Bitmap addD2Logo(int scaledSize, Bitmap src, Context context) {

        // Create the logo
        Bitmap logo = BitmapFactory.decodeResource(context.getResources(),R.drawable.d2_big);
        int logoWidth = logo.getWidth();
        int logoHeight = logo.getHeight();
        Bitmap finalBmp = Bitmap.createBitmap(QRCODE_IMAGE_WIDTH, QRCODE_IMAGE_HEIGHT, Bitmap.Config.ARGB_8888);
        // Create a canvas to draw the qrCodeBmp
        Canvas canvas = new Canvas(finalBmp);
        canvas.drawBitmap(src, 0f, 0f, null);
        canvas.save();

        // the scaledSize argument is not used; the logo is shrunk by powers of two
        float scale = 1.0f;
        int MAX_WIDTH = 45; // the icon size
        while ((logoWidth / scale) > MAX_WIDTH || (logoHeight / scale) > MAX_WIDTH) {
            scale = scale * 2;
        }
        scale = 1.0f / scale;
        // Scaling about the bitmap center keeps the centered draw position centered after
        // shrinking.
        canvas.scale(scale, scale, QRCODE_IMAGE_WIDTH/2, QRCODE_IMAGE_HEIGHT/2);
        canvas.drawBitmap(logo, (QRCODE_IMAGE_WIDTH - logoWidth)/2, (QRCODE_IMAGE_HEIGHT - logoHeight)/2, null);

        canvas.restore();

        return finalBmp;
    }

    /**
     * Scales the r2_store_qrcode_logo drawable by a continuous ratio instead of powers of two. The
     * scaledSize argument is not read.
     */
    public Bitmap addR2Logo(int scaledSize, Bitmap src, Context context) {

        // Create the logo
        Bitmap logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.r2_store_qrcode_logo);
        int logoWidth = logo.getWidth();
        int logoHeight = logo.getHeight();
        Bitmap finalBmp = Bitmap.createBitmap(QRCODE_IMAGE_WIDTH, QRCODE_IMAGE_HEIGHT, Bitmap.Config.ARGB_8888);
        // Create a canvas to draw the qrCodeBmp
        Canvas canvas = new Canvas(finalBmp);
        canvas.drawBitmap(src, 0f, 0f, null);
        canvas.save();

        // logo fits into a fifth of the QR code, centered
        float MAX_BOUNDS = QRCODE_IMAGE_WIDTH/5;
        // The ratio fits the longer side to 45 pixels. A 300x200 logo gets 0.15, so it is drawn at
        // 45x30. A logo smaller than 45 pixels gets a ratio above 1 and is enlarged.
        float ratio = MAX_BOUNDS/Math.max(logoWidth,logoHeight);

        // For a 300x200 logo, offsetX is (225 - 45)/2 = 90 and offsetY is (225 - 30)/2 = 97.5.
        float offsetX =(QRCODE_IMAGE_WIDTH-(ratio*logoWidth))/2;

        float offsetY =(QRCODE_IMAGE_HEIGHT-(ratio*logoHeight))/2;
        // The translate must come before the scale, so the offsets are in output pixels. In the
        // other order they would be multiplied by the ratio.
        canvas.translate(offsetX,offsetY);

        canvas.scale(ratio,ratio);
        // At (0, 0) after translate and scale, the logo's top-left corner lands exactly on the
        // computed offset.
        canvas.drawBitmap(logo, 0 ,0 , null);

         canvas.restore(); // clear translate

        return finalBmp;
    }

    /**
     * Same fit-to-45-pixels centering as addR2Logo, using the x3_purple_qr drawable.
     */
    public Bitmap addLogoX3(Bitmap src, Context context) {

        // Create the logo
        Bitmap logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.x3_purple_qr);
        int logoWidth = logo.getWidth();
        int logoHeight = logo.getHeight();
        Bitmap finalBmp = Bitmap.createBitmap(QRCODE_IMAGE_WIDTH, QRCODE_IMAGE_HEIGHT, Bitmap.Config.ARGB_8888);
        // Create a canvas to draw the qrCodeBmp
        Canvas canvas = new Canvas(finalBmp);
        canvas.drawBitmap(src, 0f, 0f, null);

        float MAX_BOUNDS = QRCODE_IMAGE_WIDTH/5;
        float ratio = MAX_BOUNDS/Math.max(logoWidth,logoHeight);

        float offsetX =(QRCODE_IMAGE_WIDTH-(ratio*logoWidth))/2;

        float offsetY =(QRCODE_IMAGE_HEIGHT-(ratio*logoHeight))/2;
        // The save comes after the ratio math but before the translate, so the restore undoes both
        // the translate and the scale.
        canvas.save();
        canvas.translate(offsetX,offsetY);

        canvas.scale(ratio,ratio);
        canvas.drawBitmap(logo, 0 ,0 , null);

        canvas.restore(); // clear translate

        return finalBmp;
    }

    /**
     * Same power-of-two centering as addLogoV2, starting the divisor at 3, with the qr_key_logo
     * drawable.
     */
    public Bitmap addTokenLogo(int scaledSize, Bitmap src, Context context) {

        // Create the logo
        Bitmap logo = BitmapFactory.decodeResource(context.getResources(),R.drawable.qr_key_logo);
        int logoWidth = logo.getWidth();
        int logoHeight = logo.getHeight();
        Bitmap finalBmp = Bitmap.createBitmap(QRCODE_IMAGE_WIDTH, QRCODE_IMAGE_HEIGHT, Bitmap.Config.ARGB_8888);
        // Create a canvas to draw the qrCodeBmp
        Canvas canvas = new Canvas(finalBmp);
        canvas.drawBitmap(src, 0f, 0f, null);
        canvas.save();

        // the scaledSize argument is not used; the logo is shrunk by powers of two
        float scale = 3.0f;
        int MAX_WIDTH = 45; // the icon size
        while ((logoWidth / scale) > MAX_WIDTH || (logoHeight / scale) > MAX_WIDTH) {
            scale = scale * 2;
        }
        scale = 1.0f / scale;
        canvas.scale(scale, scale, QRCODE_IMAGE_WIDTH/2, QRCODE_IMAGE_HEIGHT/2);
        canvas.drawBitmap(logo, (QRCODE_IMAGE_WIDTH - logoWidth)/2, (QRCODE_IMAGE_HEIGHT - logoHeight)/2, null);

        canvas.restore();

        return finalBmp;
    }

    /**
     * Returns the decoded text, or null if no QR code is found or decoding throws. A null bitmap
     * is not handled: the first use of bMap throws before the try.
     */
    public String scanQRImage(Bitmap bMap) {
        String contents = null;

        // The whole bitmap is copied into ARGB ints, one row after another with a stride equal to
        // the width, which is the layout RGBLuminanceSource expects.
        int[] intArray = new int[bMap.getWidth() * bMap.getHeight()];
        // copy pixel data from the Bitmap into the 'intArray' array
        bMap.getPixels(intArray, 0, bMap.getWidth(), 0, 0, bMap.getWidth(), bMap.getHeight());

        LuminanceSource source = new RGBLuminanceSource(bMap.getWidth(), bMap.getHeight(), intArray);
        // HybridBinarizer applies a local threshold to the luminance, which copes better with
        // uneven lighting than a single global cutoff.
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));

        Map<DecodeHintType, Object> hints = new LinkedHashMap<DecodeHintType, Object>();
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.PURE_BARCODE, Boolean.TRUE);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, BarcodeFormat.QR_CODE);

        Reader reader = new MultiFormatReader();
        try {
            // Any exception, including ZXing's NotFoundException when no code is present, is
            // logged and leaves contents null.
            Result result = reader.decode(bitmap);
            contents = result.getText();
        } catch (Exception e) {
            AppLogger.logError(TAG, "Error decoding qrcode: " + e.toString());
        }

        return contents;
    }
}
