/*
 * Gathers static helpers that the app's screens and services call directly; the class is abstract
 * and has only static members, so it is never instantiated. Money is formatted from stored wallet
 * state, which is read back from SharedPrefManager as JSON through Gson. Dates are formatted in
 * the device time zone. Contacts are split into pages of 20. File names are mapped to icons, type
 * codes, MIME types and the folder layout under the app's files directory, and bitmaps are
 * decoded, cropped and scaled. The only shared state is the cached typeface and the
 * extension-to-MIME table, which a static block fills when the class loads, before any method can
 * read it.
 */
package util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.LocaleList;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;

import bramevio.trueme.cloud.ruby.model.R2BoxContent;
import bramevio.trueme.cloud.ruby.model.d2.MelreZaAddressInfo;
import bramevio.trueme.cloud.ruby.model.d2.MelreZaBalanceCounts;
import bramevio.trueme.cloud.ruby.model.v2.V2Tree;
import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.Constants;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.model.models.HDWalletInfo;

import com.fiziico.r2.R;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.json.JSONObject;

public abstract class FileUtils {
    /**
     * Every log call in this class uses this tag, which is built from AppLogger's prefix followed
     * by "Utility".
     */
    private static final String logTag = AppLogger.getTagPrefix() + "Utility";
    /**
     * Set on the first call to getDefaultTypeface and returned by every later call, whatever
     * context those calls pass; applyDefaultFont reads it through that method.
     */
    private static Typeface cachedTypeface;

    /**
     * Reads the width from the application context's resources rather than from a window, so it
     * needs ApplicationContextHelper to hold a context already. The int pixel count is widened to
     * float.
     */
    public static float getScreenWidthPx() {
        return ApplicationContextHelper.getInstance().getContext().getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Gives false when no sign-up contact is stored. Otherwise it gives true when the stored
     * wallet owner differs from the contact's email, compared without regard to case;
     * isAccountOwnerOnly forwards to this method.
     */
    public static boolean isSignUpContactNotOwner() {
        ContactShortcut signUpContact = SharedPrefManager.getInstance().loadSignUpContact();
        return signUpContact != null && !SharedPrefManager.getInstance().getMelreZaOwner().equalsIgnoreCase(signUpContact.getEmail());
    }

    /**
     * The alias is fetched before the domain test, but it is used only when the sign-up contact
     * shares the account's domain. An alias such as "user1@host" is cut to "user1" by
     * getLocalPart. For any other account, and also when no sign-up contact is stored, the raw SIP
     * account is returned.
     */
    public static String getContactDisplayName(String sipAccount) {
        String name = SwitchboardManager.getInstance().getContactAliasName(sipAccount);
        ContactShortcut signUpContact = SharedPrefManager.getInstance().loadSignUpContact();
        if (signUpContact != null && signUpContact.isSameDomain(sipAccount)) {
            if (name.contains("@")) {
                return getLocalPart(name);
            } else {
                return name;
            }
        } else {
            return sipAccount;
        }
    }

    /**
     * Lower-casing first means that both "x" and "X" pass, and indexOf(...) == 0 is the same test
     * as a starts-with. "X12345678" has 9 characters and gives true, while "x1234567" has 8 and
     * gives false.
     */
    public static boolean isXAccountId(String accountId) {
        String lowerCase = accountId.toLowerCase();
        return (lowerCase.length() >= 9 && lowerCase.indexOf("x") == 0);
    }

    public static String getDomainFromEmail(String email) {
        if (email == null) {
            AppLogger.logError(logTag, "getDomainFromEmail: email is null");
            return "";
        }
        String[] fields = email.split("@");
        fields[1] = fields[1].trim();
        return fields[1];
    }

    /**
     * The key is dropped only when it is present and its optString value is empty; a key holding
     * text is kept. The result is the parsed object written out again, and a parse failure of any
     * kind is logged and gives null rather than the input.
     */
    public static String removeEmptyGsonKey(String gson, String key) {
        try {
            JSONObject jsonObject = new JSONObject(gson);
            if (jsonObject.has(key) && TextUtils.isEmpty(jsonObject.optString(key))) {
                jsonObject.remove(key);
            }

            AppLogger.logDebugFormat(logTag, "removeGsonKey(): jsonObject = %s", jsonObject.toString());
            return jsonObject.toString();
        } catch (Exception e) {
            AppLogger.logError(logTag, "removeGsonKey err: " + e.toString());
            return null;
        }
    }

    /**
     * Picks a drawable for a file by its extension, case-insensitively. "Report.DOCX.link" becomes
     * "Report.DOCX", which is code 6 and gives the word icon. An empty or null path gives the
     * logo.
     */
    public static int getFileIconResId(String path) {
        if (TextUtils.isEmpty(path)) {
            return R.drawable.ixf_logo_large;
        }
        // String.replace removes every ".link" in the path, not only a trailing one, so
        // "a.link.pdf" is tested as "a.pdf".
        final String oPath = path.replace(".link", "");
        int fileType;
        if (oPath.toLowerCase().endsWith(".pdf"))
            fileType = 1;
        else if (oPath.toLowerCase().endsWith(".jpg"))
            fileType = 2;
        else if (oPath.toLowerCase().endsWith(".jpeg")) {
            fileType = 2;
        } else if (oPath.toLowerCase().endsWith(".gif"))
            fileType = 2;
        else if (oPath.toLowerCase().endsWith(".png"))
            fileType = 2;
        else if (oPath.toLowerCase().endsWith(".mp4"))
            fileType = 3;
        else if (oPath.toLowerCase().endsWith(".mov"))
            fileType = 3;
        else if (oPath.toLowerCase().endsWith(".m3u8"))
            fileType = 3;
        else if (oPath.toLowerCase().endsWith(".doc"))
            fileType = 6;
        else if (oPath.toLowerCase().endsWith(".docx"))
            fileType = 6;
        else if (oPath.toLowerCase().endsWith(".ppt"))
            fileType = 6;
        else if (oPath.toLowerCase().endsWith(".pptx"))
            fileType = 6;
        else if (oPath.toLowerCase().endsWith(".xls"))
            fileType = 6;
        else if (oPath.toLowerCase().endsWith(".xlsx"))
            fileType = 6;
        else
            fileType = 4;

        // Only codes 1 and 6 have their own icons. Images (2), videos (3) and any other extension
        // (4) reach the final return and get the logo.
        switch (fileType) {
            case 0:
                return R.drawable.icon_folder;
            case 1:
                return R.drawable.ic_pdf;
            case 6:
                // Code 6 is split again by extension: doc and docx give the word icon, ppt and
                // pptx the slide icon, and the remaining xls and xlsx fall through to the
                // spreadsheet icon.
                if (oPath.toLowerCase().endsWith(".doc"))
                    return R.drawable.ic_word;
                if (oPath.toLowerCase().endsWith(".docx"))
                    return R.drawable.ic_word;
                if (oPath.toLowerCase().endsWith(".ppt"))
                    return R.drawable.ic_ppt;
                if (oPath.toLowerCase().endsWith(".pptx"))
                    return R.drawable.ic_ppt;
                return R.drawable.ic_excel;
        }
        return R.drawable.ixf_logo_large;
    }

    /**
     * The original array is returned unchanged when it is null or the index is outside
     * 0..length-1. Otherwise a new array one shorter is built with the order kept: [a, b, c] with
     * index 1 gives [a, c].
     */
    public static MelreZaAddressInfo[] removeAddressAt(MelreZaAddressInfo[] array, int removedIndex) {
        if (array == null || removedIndex < 0 || removedIndex >= array.length) {
            return array;
        }

        // An array of length 1 with index 0 passes the checks and produces an empty array of
        // length 0.
        MelreZaAddressInfo[] buf = new MelreZaAddressInfo[array.length - 1];

        int dstIndex = 0;
        for (int srcIndex = 0; srcIndex < array.length; srcIndex++) {
            if (srcIndex != removedIndex) {
                buf[dstIndex++] = array[srcIndex];
            }
        }

        return buf;
    }

    /**
     * Takes the text after the last "/". With no "/" lastIndexOf gives -1, so the whole string is
     * returned; a trailing "/" gives "". getFileNameFromPath, getNameFromPath and the link helpers
     * all go through this method.
     */
    public static String getFileName(String path) {
        if (path == null) {
            AppLogger.logError(logTag, "getFileName(): path is null");
            return "";
        }

        int lastIndex = path.lastIndexOf("/");
        return path.substring(lastIndex + 1);
    }

    /**
     * Each failure gives false with no log: a missing parent folder, a missing source, or a
     * renameTo that refuses. The source must have a parent path, because getParentFile() is
     * dereferenced first.
     */
    public static boolean renameFileIfPossible(File toBeRenamed, File newFile) {
        if (!toBeRenamed.getParentFile().exists()) {
            return false;
        } else if (!toBeRenamed.exists()) {
            return false;
        } else if (!toBeRenamed.renameTo(newFile)) { // Rename file (or directory)
            return false;
        }
        return true;
    }

    /**
     * Cuts the extension from the last path element only. Requiring dot > 0 keeps a hidden name
     * like ".profile" whole, and the upper bound keeps "notes." whole. "a.tar.gz" gives "a.tar".
     */
    public static String getFileNameWithoutExtension(String path) {
        if (TextUtils.isEmpty(path)) {
            return "";
        }

        String fileName = new File(path).getName();
        int dotIndex = fileName.lastIndexOf('.');
        return (dotIndex > 0 && dotIndex < (fileName.length() - 1)) ?
                fileName.substring(0, dotIndex) : fileName;
    }

    /**
     * Saturation 0 turns the colours into shades of grey. The filter is set on the drawable passed
     * in, so it changes that object rather than a copy.
     */
    public static void setGrayscaleFilter(Drawable drawable) {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);

        ColorMatrixColorFilter colorMatrixFilter = new ColorMatrixColorFilter(matrix);
        drawable.setColorFilter(colorMatrixFilter);
    }

    /**
     * Returns "." plus everything after the last dot. "photo.JPG" gives ".JPG" with its case kept.
     * A name without a dot gives "." plus the whole string, so "readme" gives ".readme". null
     * gives "" and is logged.
     */
    public static String getFileExtension(String path) {
        if (path == null) {
            AppLogger.logError(logTag, "getFileTypeByLastIndex(): path is null");
            return "";
        }

        int lastIndex = path.lastIndexOf(".");
        return "." + path.substring(lastIndex + 1);
    }

    /**
     * Uses reflection to write Typeface's private static system font map, replacing it with a new
     * map that holds a single family name bound to the asset typeface. After a successful call
     * that one entry is all the map holds. getDefaultTypeface runs before the reflection, so the
     * cache is filled even when the field write fails and is only logged.
     */
    public static void applyDefaultFont(Context context) {
        AppLogger.logInfoFormatIfEnabled(logTag, "setDefaultFont(): build version = %d", Build.VERSION.SDK_INT);
        if (context == null) {
            AppLogger.logError(logTag, "setDefaultFont: argument is invalid");
            return;
        }

        final Typeface typeface = getDefaultTypeface(context);
        final Map<String, Typeface> newMap = new HashMap<>();
        newMap.put("NotoSansCJKtc", typeface);

        try {
            final Field staticField = Typeface.class.getDeclaredField("sSystemFontMap");
            staticField.setAccessible(true);
            staticField.set(null, newMap);
        } catch (Exception e) {
            AppLogger.logError(logTag, "Can not set custom font fonts/Roboto-Light.ttf instead of NotoSansCJKtc");
        }
    }

    /**
     * NaN and the infinities are returned as they are, because BigDecimal.valueOf throws
     * NumberFormatException for them.
     */
    public static double floorToCents(double value) {
        // Floors toward negative infinity, not toward zero. 1.239 gives 1.23, and -1.231 gives
        // -1.24. The decimal form of the double is floored, so 0.29 stays 0.29.
        return Double.isNaN(value) || Double.isInfinite(value) ? value
                : BigDecimal.valueOf(value).setScale(2, RoundingMode.FLOOR).doubleValue();
    }

    /**
     * PNG is lossless, so the quality argument 100 has no effect. Base64.DEFAULT breaks long
     * output into lines, and decodeBase64Bitmap decodes with the same flag. A null bitmap gives
     * "".
     */
    public static String encodeBitmapToBase64(Bitmap srcBmp) {
        if (srcBmp == null) {
            return "";
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        srcBmp.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        byte[] byteArray = bytes.toByteArray();
        return Base64.encodeToString(byteArray, Base64.DEFAULT);
    }

    /**
     * For "X Point" the amount is cut toward zero to an int and grouped: 12345.9 gives "12,345".
     * Other currencies are floored to cents and printed with two decimals and no grouping:
     * 1234.567 gives "1234.56". String.format uses the default locale, so a decimal comma such as
     * "1234,56" is turned back into "1234.56".
     */
    public static String formatAmount(String currency, double amount) {
        if ("X Point".equalsIgnoreCase(currency)) {
            return addThousandsSeparators(String.valueOf((int) amount));
        }

        double floorValue = FileUtils.floorToCents(amount);
        return String.format("%2.2f", floorValue).replace(",", ".");
    }

    /**
     * This uses the same two formats as formatAmount. An empty or null currency picks the format
     * from the stored wallet mode instead: V2 mode gives the grouped integer, and any other mode
     * gives two decimals.
     */
    public static String formatAmountForCurrency(String currency, double amount) {
        if (!TextUtils.isEmpty(currency)) {
            if ("X Point".equalsIgnoreCase(currency)) {
                return addThousandsSeparators(String.valueOf((int) amount));
            }

            double floorValue = FileUtils.floorToCents(amount);
            return String.format("%2.2f", floorValue).replace(",", ".");
        }

        if (SharedPrefManager.getInstance().isV2WalletNotD2()) {
            return addThousandsSeparators(String.valueOf((int) amount));
        } else {
            double floorValue = FileUtils.floorToCents(amount);
            return String.format("%2.2f", floorValue).replace(",", ".");
        }
    }

    /**
     * Each call builds its own formatter, so no formatter state is shared between callers. The
     * Calendar takes the device's default time zone, and Locale.ENGLISH keeps the digits ASCII.
     * Any exception is printed and gives "".
     */
    public static String formatDateYearMonthDay(long timestampMs) {
        try {
            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy/MM/dd", Locale.ENGLISH);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(timestampMs);
            return dateFormatter.format(calendar.getTime());

        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Uses the same steps as formatDateYearMonthDay with only year and month, so 5 March gives
     * "yyyy/03".
     */
    public static String formatYearMonth(long timestampMs) {
        try {
            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy/MM", Locale.ENGLISH);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(timestampMs);
            return dateFormatter.format(calendar.getTime());

        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * A comma goes after each digit that is followed by a multiple of three digits up to the end
     * of the string: "1234567" gives "1,234,567" and "-1234" gives "-1,234". Every caller in this
     * class passes the text of an int.
     */
    public static String addThousandsSeparators(String numericString) {
        return numericString.replaceAll("(\\d)(?=(\\d{3})+$)", "$1,");
    }

    /**
     * HH is the 24-hour clock, so 3 pm gives "15:00", in the device time zone.
     */
    public static String formatTimeHourMinute(long timestampMs) {
        try {
            SimpleDateFormat dateFormatter = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(timestampMs);
            return dateFormatter.format(calendar.getTime());

        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Both the timestamp and the current time are formatted as yyyy/MM/dd in the device time zone
     * and compared as strings, so "today" means the same local calendar day, not the last 24
     * hours. A match gives the localized today string; otherwise the date is returned.
     */
    public static String formatDateOrToday(long timestampMs, Context context) {
        try {
            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy/MM/dd", Locale.ENGLISH);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(timestampMs);
            String itemDate = dateFormatter.format(calendar.getTime());

            Calendar currentCalendar = Calendar.getInstance();
            currentCalendar.setTimeInMillis(System.currentTimeMillis());
            String currentDate = dateFormatter.format(currentCalendar.getTime());

            if (itemDate.equalsIgnoreCase(currentDate)) {
                return context.getString(R.string.timestamp_today);
            } else {
                return dateFormatter.format(calendar.getTime());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Works like formatDateOrToday, but the comparison and the output both use the MM/dd form.
     */
    public static String formatMonthDayOrToday(long timestampMs, Context context) {
        try {
            SimpleDateFormat dateFormatter = new SimpleDateFormat("MM/dd", Locale.ENGLISH);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(timestampMs);
            String itemDate = dateFormatter.format(calendar.getTime());

            Calendar currentCalendar = Calendar.getInstance();
            currentCalendar.setTimeInMillis(System.currentTimeMillis());
            String currentDate = dateFormatter.format(currentCalendar.getTime());

            if (itemDate.equalsIgnoreCase(currentDate)) {
                return context.getString(R.string.timestamp_today);
            } else {
                return dateFormatter.format(calendar.getTime());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Full local date and time with seconds, for example "2020/01/02 15:04:05" in the device zone.
     */
    public static String formatDateTime(long timestampMs) {
        try {
            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ENGLISH);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(timestampMs);
            return dateFormatter.format(calendar.getTime());

        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Local time of day with seconds; formatTimeOfDay forwards here.
     */
    public static String formatTimeHms(long timestampMs) {
        try {
            SimpleDateFormat dateFormatter = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(timestampMs);
            return dateFormatter.format(calendar.getTime());

        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * The formatter's zone is set to UTC, and only the instant from calendar.getTime() reaches it,
     * so the Calendar's own default zone has no effect on the output.
     */
    public static String formatDateTimeUtc(long timestampMs) {
        try {
            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ENGLISH);
            dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(timestampMs);
            return dateFormatter.format(calendar.getTime());

        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Reads the width from the default display through WindowManager and divides it as an int:
     * 1080 / 3 gives 360 and 1080 / 7 gives 154. A divisor of 0 throws ArithmeticException.
     */
    public static int getScreenWidthDivided(Context context, int divisor) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        return width / divisor;
    }

    /**
     * Returns the text after the last ":": "team:alpha:beta" gives "beta", and a string without a
     * colon is returned whole. An empty or null string gives "".
     */
    public static String getNameAfterColon(String group) {
        if (TextUtils.isEmpty(group)) {
            AppLogger.logError(logTag, "getGroupNameByLastIndex(): name is null");
            return "";
        }

        int lastIndex = group.lastIndexOf(":");
        return group.substring(lastIndex + 1);
    }

    /**
     * Gson gives null when the stored JSON is null or empty, and this method then returns null.
     * Both branches return walletInfo's value.
     */
    public static HDWalletInfo loadWalletInfo() {
        final Gson gson = new Gson();
        final HDWalletInfo walletInfo = gson.fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);
        if (walletInfo != null) {
            return walletInfo;
        }
        return null;
    }

    /**
     * Matches case-insensitively. The two tether variants share one icon, and so do the two USDC
     * variants. An unknown currency gives 0, which is not a valid resource id, so callers must
     * test for it. The currency must not be null.
     */
    public static int getCoinIconResId(String currency) {
        if (currency.equalsIgnoreCase("X Point")) {
            return R.drawable.xcoin_logo_green;
        }
        if (currency.equalsIgnoreCase("BTC")) {
            return R.drawable.btc_icon;
        }
        if (currency.equalsIgnoreCase("ETH")) {
            return R.drawable.eth_icon;
        }
        if (currency.equalsIgnoreCase("USDT-erc20")) {
            return R.drawable.tether_icon;
        }
        if (currency.equalsIgnoreCase("USDT-trc20")) {
            return R.drawable.tether_icon;
        }
        if (currency.equalsIgnoreCase("USDT-Omni")) {
            return R.drawable.tether_icon;
        }
        if (currency.equalsIgnoreCase("USDC-erc20")) {
            return R.drawable.usdc_icon;
        }
        if (currency.equalsIgnoreCase("USDC-trc20")) {
            return R.drawable.usdc_icon;
        }
        return 0;
    }

    /**
     * API 24 and above read the first entry of the user's locale list, and older versions read the
     * default locale. The two parts are joined with "-", so a locale with no country gives "en-".
     */
    public static String getLocaleTag() {
        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = LocaleList.getDefault().get(0);
        } else {
            locale = Locale.getDefault();
        }

        return locale.getLanguage() + "-" + locale.getCountry();
    }

    /**
     * Only the day of the month is reset; hour, minute and second keep the time of the call.
     * Called at 15:30 on the 20th, it gives the 1st at 15:30. When previous is true the month is
     * stepped back first, and Calendar.add clamps the day, so 31 March becomes the last day of
     * February before the day is set to 1.
     */
    public static long getMonthStartMillis(boolean previous) {
        final Calendar calendar = Calendar.getInstance();
        if (previous) {
            calendar.add(Calendar.MONTH, -1);
        }

        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTimeInMillis();
    }

    public static String getLocalPart(final String email) {
        String[] usernameAndDomain = email.split("@");
        usernameAndDomain[0] = usernameAndDomain[0].trim();
        return usernameAndDomain[0];
    }

    /**
     * Goes through ActivityManager.clearApplicationUserData, which wipes all of the app's data and
     * stops the app; the return value reports whether the request was accepted.
     */
    public static boolean clearAppData(Context context) {
        return ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).clearApplicationUserData();
    }

    /**
     * null or "" gives null. Bytes that decode to no image also give null from BitmapFactory,
     * while text that is not valid Base64 makes Base64.decode throw IllegalArgumentException.
     */
    public static Bitmap decodeBase64Bitmap(String encodedBitmap) {
        Bitmap decodedBitmap = null;
        if (!TextUtils.isEmpty(encodedBitmap)) {
            byte[] bData = Base64.decode(encodedBitmap, Base64.DEFAULT);
            decodedBitmap = BitmapFactory.decodeByteArray(bData, 0, bData.length);
        }

        return decodedBitmap;
    }

    /**
     * Turns the stored integer string into a decimal: value "12345" with exp 2 gives 12345 / 100 =
     * 123.45. A non-numeric value throws NumberFormatException. Adding 0.0 turns a -0.0 result
     * into 0.0. buildBalanceCounts does the reverse.
     */
    public static double getBalanceValue(MelreZaBalanceCounts balanceCounts) {
        return Double.valueOf(Double.valueOf(balanceCounts.value) / Math.pow(10.0, balanceCounts.exp)) + 0.0;
    }

    /**
     * Returns "NA" both when no application context is held and when the package's version name is
     * empty or null.
     */
    public static String getAppVersionName() {
        final Context context = ApplicationContextHelper.getInstance().getContext();
        if (context == null) {
            AppLogger.logWarn(logTag, "getR2AppVersion: context should not be null");
            return "NA";
        }

        String r2AppVersion = getApkVersionName(context, context.getPackageName());
        if (TextUtils.isEmpty(r2AppVersion)) {
            return "NA";
        } else {
            return r2AppVersion;
        }
    }

    /**
     * Adding 0.5 before the int cast rounds a non-negative result to the nearest pixel: 10 dp at
     * density 2.625 gives 26.25 + 0.5 = 26.75, which becomes 26.
     */
    public static int dpToPx(float dp, Context context) {
        return (int) (dp * getDensity(context) + 0.5f);
    }

    private static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * The checks run in order: V2 mode first, then a wallet that is bound, has an address and
     * passes isEmail_ReOobe, then the R2 flag, and D2 otherwise. The bound-wallet branch returns
     * the R2 button string whether or not isButton is set.
     */
    public static int getWalletTitleResId(boolean isButton) {
        if (SharedPrefManager.getInstance().isV2WalletNotD2()) {
            if (isButton) {
                return R.string.button_v2_wallet;
            } else {
                return R.string.page_title_v2_wallet_page;
            }
        } else {
            HDWalletInfo info = new Gson().fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);
            if (info != null && info.isBind() && info.hasAddress() && info.isEmail_ReOobe()) {
                return R.string.button_r2_wallet;
            }
            if (SharedPrefManager.getInstance().isR2WalletNotD2()) {
                if (isButton) {
                    return R.string.button_r2_wallet;
                } else {
                    return R.string.page_title_r2_wallet_page;
                }
            } else {
                if (isButton) {
                    return R.string.button_d2_wallet;
                } else {
                    return R.string.page_title_d2_wallet_page;
                }
            }
        }
    }

    /**
     * The copy is RGB_565, which has no alpha channel, so transparent areas of the source come out
     * over the new bitmap's initial black. The drawing goes through the saturation-0 filter, and
     * the source bitmap is not changed.
     */
    public static Bitmap toGrayscaleBitmap(Bitmap bmpOriginal) {
        int width, height;
        height = bmpOriginal.getHeight();
        width = bmpOriginal.getWidth();

        Bitmap bmpGrayscale = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas c = new Canvas(bmpGrayscale);
        Paint paint = new Paint();
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cm);
        paint.setColorFilter(filter);
        c.drawBitmap(bmpOriginal, 0, 0, paint);
        return bmpGrayscale;
    }

    /**
     * nextInt(9000) gives 0..8999, and adding 999 gives 999..9998. A draw of 0 therefore gives the
     * 3-digit code 999, and every other draw gives 4 digits.
     */
    private static int generateRandomCode() {
        Random r = new Random();
        int randomValue = r.nextInt(9000);
        int code = randomValue + 999;
        if (code == -1) {
            return randomValue + 1000;
        }
        return code;
    }

    /**
     * Each of the eight role keys maps to a fixed slot 1..8 of Constants.USER_ROLE_NAME_LIST, so
     * reordering that list changes these names; slot 0 is not used here. An unknown role is
     * returned unchanged, and a null role throws in the string switch.
     */
    public static String mapAgentRoleName(String agentRole) {
        switch (agentRole) {
            case "agent-o":
                return Constants.USER_ROLE_NAME_LIST[1];
            case "agent-k":
                return Constants.USER_ROLE_NAME_LIST[2];
            case "agent-f":
                return Constants.USER_ROLE_NAME_LIST[3];
            case "agent-j":
                return Constants.USER_ROLE_NAME_LIST[4];
            case "agent-q":
                return Constants.USER_ROLE_NAME_LIST[5];
            case "agent-c":
                return Constants.USER_ROLE_NAME_LIST[6];
            case "agent-x":
                return Constants.USER_ROLE_NAME_LIST[7];
            case "agent-z":
                return Constants.USER_ROLE_NAME_LIST[8];
        }
        return agentRole;
    }

    /**
     * Returns exactly what loadSignUpContact returns, the contact or null.
     */
    public static ContactShortcut loadSignUpContactOrNull() {
        ContactShortcut signUpContact = SharedPrefManager.getInstance().loadSignUpContact();
        if (signUpContact != null) {
            return signUpContact;
        } else {
            return null;
        }
    }

    /**
     * Removes every "(digits)" group anywhere in the string, then trims: "Report (2)" gives
     * "Report" and "a(1)b(22)" gives "ab". A group containing anything other than digits is left
     * in place.
     */
    public static String stripNumberSuffix(String s) {
        return s.replaceAll("\\(\\d+\\)", "").trim();
    }

    // Prefers the VIP string table entry, falling back to the resource string.
    public static String getVipStringOrDefault(int id) {
        // Each listed resource id is looked up under a key spelled like its resource name. The raw
        // Gson Map gives back strings only where the stored values are strings, because of the
        // (String) cast. A missing or empty value breaks out of the switch to the resource string,
        // and so does any id with no case here.
        String str = "";
        String json = SharedPrefManager.getInstance().loadVipStringTable();
        Map map = new Gson().fromJson(json, Map.class);
        // The stored table parses to null when it is null or empty, and then every id goes
        // straight to the resource string.
        if (map != null) {
            switch (id) {
                case R.string.dialog_message_generate_marketing_qr_code_confirm:
                    str = (String) map.get("dialog_message_generate_marketing_qr_code_confirm");
                    AppLogger.logDebug(logTag, "dialog_message_generate_marketing_qr_code_confirm = " + str);
                    if (!TextUtils.isEmpty(str)) {
                        return str;
                    }
                    break;
                case R.string.dialog_message_generate_marketing_qr_code_fail_by_inviter_expiry_day_invalid:
                    str = (String) map.get("dialog_message_generate_marketing_qr_code_fail_by_inviter_expiry_day_invalid");
                    AppLogger.logDebug(logTag, "dialog_message_generate_marketing_qr_code_fail_by_inviter_expiry_day_invalid = " + str);
                    if (!TextUtils.isEmpty(str)) {
                        return str;
                    }
                    break;
                case R.string.dialog_message_generate_invitation_code_confirm:
                    str = (String) map.get("dialog_message_generate_invitation_code_confirm");
                    AppLogger.logDebug(logTag, "dialog_message_generate_invitation_code_confirm = " + str);
                    if (!TextUtils.isEmpty(str)) {
                        return str;
                    }
                    break;
                case R.string.dialog_message_generate_recovery_pin_code_confirm:
                    str = (String) map.get("dialog_message_generate_recovery_pin_code_confirm");
                    AppLogger.logDebug(logTag, "dialog_message_generate_recovery_pin_code_confirm = " + str);
                    if (!TextUtils.isEmpty(str)) {
                        return str;
                    }
                    break;
                case R.string.label_text_generate_marketing_qr_code_help_message:
                    str = (String) map.get("label_text_generate_marketing_qr_code_help_message");
                    AppLogger.logDebug(logTag, "label_text_generate_marketing_qr_code_help_message = " + str);
                    if (!TextUtils.isEmpty(str)) {
                        return str;
                    }
                    break;
                case R.string.label_text_invitation_code_help_message_avaiable_number:
                    str = (String) map.get("label_text_invitation_code_help_message_avaiable_number");
                    AppLogger.logDebug(logTag, "label_text_invitation_code_help_message_avaiable_number = " + str);
                    if (!TextUtils.isEmpty(str)) {
                        return str;
                    }
                    break;
                case R.string.label_text_invitation_code_help_message_award:
                    str = (String) map.get("label_text_invitation_code_help_message_award");
                    AppLogger.logDebug(logTag, "label_text_invitation_code_help_message_award = " + str);
                    if (!TextUtils.isEmpty(str)) {
                        return str;
                    }
                    break;
                case R.string.license_expired_action_message:
                    str = (String) map.get("license_expired_action_message");
                    AppLogger.logDebug(logTag, "license_expired_action_message = " + str);
                    if (!TextUtils.isEmpty(str)) {
                        return str;
                    }
                    break;
                case R.string.license_effective_action_message:
                    str = (String) map.get("license_effective_action_message");
                    AppLogger.logDebug(logTag, "license_effective_action_message = " + str);
                    if (!TextUtils.isEmpty(str)) {
                        return str;
                    }
                    break;
                case R.string.label_invitation_recovery_pin_code_warm_reminder_message:
                    str = (String) map.get("label_invitation_recovery_pin_code_warm_reminder_message");
                    AppLogger.logDebug(logTag, "label_invitation_recovery_pin_code_warm_reminder_message = " + str);
                    if (!TextUtils.isEmpty(str)) {
                        return str;
                    }
                    break;
                case R.string.no_free_coffee_create_page_label_text_input_hint_voice_room_count:
                    str = (String) map.get("no_free_coffee_create_page_label_text_input_hint_voice_room_count");
                    AppLogger.logDebug(logTag, "no_free_coffee_create_page_label_text_input_hint_voice_room_count = " + str);
                    if (!TextUtils.isEmpty(str)) {
                        return str;
                    }
                    break;
                case R.string.no_free_coffee_create_page_label_text_input_help_description:
                    str = (String) map.get("no_free_coffee_create_page_label_text_input_help_description");
                    AppLogger.logDebug(logTag, "no_free_coffee_create_page_label_text_input_help_description = " + str);
                    if (!TextUtils.isEmpty(str)) {
                        return str;
                    }
                    break;
            }
        }

        // The fallback needs ApplicationContextHelper to hold a context.
        return ApplicationContextHelper.getInstance().getContext().getString(id);
    }

    /**
     * Splits the whole contact list into pages of at most 20 without filtering: 45 contacts give
     * pages of 20, 20 and 5. Both the "0" domain branch and the other branch run the same loop. A
     * sign-up contact must be stored, because its domain id is read without a null check.
     */
    public static ArrayList<List<ContactShortcut>> splitDifferentDomainContacts(Context context) {
        AppLogger.logDebug(logTag, "filterDifferentDomainContact()");

        String enterpriseId = SharedPrefManager.getInstance(context).loadSignUpContact().getDomainId();
        List<ContactShortcut> contactList = SwitchboardManager.getInstance(context).getContactList();
        ArrayList<List<ContactShortcut>> uidPager = new ArrayList<>();
        List<ContactShortcut> cloneUidList = new ArrayList<>();
        int pageItemCount = 0;
        if (enterpriseId.equals("0")) {
            AppLogger.logDebug(logTag, "filterDifferentDomainContact() NOT_ENTERPRISE_DOMAIN");
            for (ContactShortcut contact : contactList) {
                pageItemCount++;
                cloneUidList.add(contact);
                if (pageItemCount == 20) {
                    // The page is copied before cloneUidList is cleared; adding the list itself
                    // would leave every full page empty.
                    uidPager.add(new ArrayList<>(cloneUidList));
                    cloneUidList.clear();
                    pageItemCount = 0;
                }
            }
            // The last partial page is added as the working list itself, because nothing reuses
            // that list after the loop.
            if (cloneUidList.size() > 0) {
                uidPager.add(cloneUidList);
            }
        } else {
            AppLogger.logDebug(logTag, "filterDifferentDomainContact() ENTERPRISE_DOMAIN");
            AppLogger.logDebug(logTag, "filterDifferentDomainContact() contactList size: " + contactList.size());
            for (ContactShortcut contact : contactList) {
                pageItemCount++;
                cloneUidList.add(contact);
                if (pageItemCount == 20) {
                    uidPager.add(new ArrayList<>(cloneUidList));
                    cloneUidList.clear();
                    pageItemCount = 0;
                }
            }
            if (cloneUidList.size() > 0) {
                uidPager.add(cloneUidList);
            }
        }

        AppLogger.logDebug(logTag, "filterDifferentDomainContact() uidPager.size: " + uidPager.size());
        return uidPager;
    }

    /**
     * The fee is the tree's per-slice fee times the slice count, where the count is 1 +
     * floor(amount / granularity). With a fee of 2 and granularity 100, an amount of 250 gives 3
     * slices and a fee of 6, and 99 gives 1 slice and a fee of 2. Granularity 0 means a single
     * slice, and with no stored tree the fee is 0.
     */
    public static double calculateTransactionFee(double amount) {
        int tax = 0;
        int granularity = 0;
        int countSlice = 0;
        int transactionFee = 0;

        final Gson gson = new Gson();
        final V2Tree myTree = gson.fromJson(SharedPrefManager.getInstance().loadMyV2Tree(), V2Tree.class);
        if (myTree != null) {
            tax = myTree.transaction_fee;
            granularity = myTree.transaction_fee_granularity;
            if (granularity == 0) {
                countSlice = 1;
            } else {
                countSlice = 1 + (int) Math.floor(amount / granularity);
            }

            // The per-slice fee and the slice count are both int, so their product is int and is
            // widened to double only on return.
            transactionFee = tax * countSlice;
        }

        return transactionFee;
    }

    /**
     * Pages contacts in groups of 20 after filtering. Every kept contact is a cloneContactShortcut
     * copy, so the pages never share objects with the list passed in. Domain id "0" keeps every
     * contact whose type is valid. Any other id keeps only valid contacts whose domain id is set
     * and differs from our own.
     */
    private static ArrayList<List<ContactShortcut>> splitDifferentDomainContactsInList(List<ContactShortcut> contactList) {
        AppLogger.logDebug(logTag, "filterDifferentDomainContactInList()");
        ArrayList<List<ContactShortcut>> uidPager = new ArrayList<>();
        List<ContactShortcut> cloneUidList = new ArrayList<>();
        int pageItemCount = 0;

        final Context context = ApplicationContextHelper.getInstance().getContext();
        String enterpriseId = SharedPrefManager.getInstance(context).loadRubyCloudDomainId();
        if (enterpriseId.equals("0")) {
            AppLogger.logDebug(logTag, "filterDifferentDomainContactInList: signUp contact is not enterprise user");

            for (ContactShortcut contact : contactList) {
                if (contact.isTypeValid()) {
                    pageItemCount++;
                    cloneUidList.add(ContactShortcut.cloneContactShortcut(contact));
                }

                // The count changes only when a contact is added, so a page is closed exactly when
                // its twentieth contact goes in; a contact that fails isTypeValid cannot close a
                // page twice.
                if (pageItemCount == 20) {
                    uidPager.add(new ArrayList<>(cloneUidList));
                    cloneUidList.clear();
                    pageItemCount = 0;
                }
            }

            if (cloneUidList.size() > 0) {
                uidPager.add(cloneUidList);
            }

        } else {
            AppLogger.logDebug(logTag, "filterDifferentDomainContactInList: signUp contact is enterprise user");

            for (ContactShortcut contact : contactList) {

                // isEmpty is tested first, so equals is never called on a null domain id. A
                // contact from our own domain is skipped before it is counted.
                if (TextUtils.isEmpty(contact.getDomainId()) || contact.getDomainId().equals(enterpriseId)) {
                    continue;
                }

                if (contact.isTypeValid()) {
                    pageItemCount++;
                    cloneUidList.add(ContactShortcut.cloneContactShortcut(contact));
                }

                if (pageItemCount == 20) {
                    uidPager.add(new ArrayList<>(cloneUidList));
                    cloneUidList.clear();
                    pageItemCount = 0;
                }
            }

            if (cloneUidList.size() > 0) {
                uidPager.add(cloneUidList);
            }
        }

        AppLogger.logDebug(logTag, "filterDifferentDomainContactInList: uidPager.size = " + uidPager.size());
        return uidPager;
    }

    /**
     * Gives true when the sign-up contact's domain matches any of the listed names, ignoring case.
     * Every other case gives false, including when no contact is stored.
     */
    public static boolean isSpecialDomainWhitelisted() {
        ContactShortcut contact = SharedPrefManager.getInstance().loadSignUpContact();
        if (contact == null) {
            return false;
        }

        String domain = getDomainFromEmail(contact.getEmail());
        if (domain.equalsIgnoreCase("r9x888.ix") ||
                domain.equalsIgnoreCase("r9x889.ix") ||
                domain.equalsIgnoreCase("r9s010.ix") ||
                domain.equalsIgnoreCase("r9s001.ix") ||
                domain.equalsIgnoreCase("r9s006.ix") ||
                domain.equalsIgnoreCase("r9s037.ix") ||
                domain.equalsIgnoreCase("r9s038.ix") ||
                domain.equalsIgnoreCase("r9s019.ix") ||
                domain.equalsIgnoreCase("r9s009.ix") ||
                domain.equalsIgnoreCase("r9s009.ix")) {
            return true;
        }

        if (domain.equalsIgnoreCase("r9t117.ix")) {

        }

        if (domain.equalsIgnoreCase("r9t117.ix")) {

        }

        return false;
    }

    /**
     * The balance is chosen by isSelfItems, formatted with formatAmountForCurrency and put into
     * the amount label. For "X Point", or for an empty currency while in V2 mode, every "USDT" in
     * the finished text is replaced by the localized coin name. With no stored wallet info the
     * result is "".
     */
    public static String getUsdtBalanceText(String currency, boolean isSelfItems) {
        HDWalletInfo info = new Gson().fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);
        if (info == null) {
            return "";
        }

        final Context context = ApplicationContextHelper.getInstance().getContext();
        if (!TextUtils.isEmpty(currency)) {
            if (isSelfItems) {
                if ("X Point".equalsIgnoreCase(currency)) {
                    return context.getString(R.string.label_text_enter_usdt_with_amount, formatAmountForCurrency(currency, info.getSelfUSDTBalance())).replace("USDT", context.getString(R.string.xcoin_name));
                }

                return context.getString(R.string.label_text_enter_usdt_with_amount, formatAmountForCurrency(currency, info.getSelfUSDTBalance()));
            } else {
                if ("X Point".equalsIgnoreCase(currency)) {
                    return context.getString(R.string.label_text_enter_usdt_with_amount, formatAmountForCurrency(currency, info.getUSDTBalance())).replace("USDT", context.getString(R.string.xcoin_name));
                }

                return context.getString(R.string.label_text_enter_usdt_with_amount, formatAmountForCurrency(currency, info.getUSDTBalance()));
            }

        } else {
            if (isSelfItems) {
                if (SharedPrefManager.getInstance().isV2WalletNotD2()) {
                    // Passing "" makes formatAmountForCurrency choose its format from the same V2
                    // flag tested here.
                    return context.getString(R.string.label_text_enter_usdt_with_amount, formatAmountForCurrency("", info.getSelfUSDTBalance())).replace("USDT", context.getString(R.string.xcoin_name));
                } else {
                    return context.getString(R.string.label_text_enter_usdt_with_amount, formatAmountForCurrency("", info.getSelfUSDTBalance()));
                }
            } else {
                if (SharedPrefManager.getInstance().isV2WalletNotD2()) {
                    return context.getString(R.string.label_text_enter_usdt_with_amount, formatAmountForCurrency("", info.getUSDTBalance())).replace("USDT", context.getString(R.string.xcoin_name));
                } else {
                    return context.getString(R.string.label_text_enter_usdt_with_amount, formatAmountForCurrency("", info.getUSDTBalance()));
                }
            }
        }
    }

    /**
     * Formats whole seconds as "mm:ss" under an hour and as "hh:mm:ss" from 3600 up, each part
     * written as two separate digits. 125 gives "02:05", and 3725 gives 62 minutes, so 1 hour, 2
     * minutes and 5 seconds, "01:02:05". Hours above 99 take more digits: 360000 gives
     * "100:00:00".
     */
    public static String formatDurationTime(int duration) {
        AppLogger.logDebug(logTag, "fmtDurationTime() duration: " + duration);
        String timeStr = "";
        int mins = 0, secs = 0;
        int minsTens = 0, minsUnits = 0;
        int secsTens = 0, secsUnits = 0;
        int hour = 0, hourUnits = 0, hourTens = 0;
        mins = duration / 60;
        // Whole minutes above 59 mean duration is at least 3600, so the hour field is needed.
        if (mins > 59) {
            hour = mins / 60;
            hourTens = hour / 10;
            hourUnits = hour % 10;
            // The whole hours are taken out of the minutes here so that mins stays within 0..59
            // before its digits are split.
            mins = mins - hour * 60;
            minsTens = mins / 10;
            minsUnits = mins % 10;
            secs = duration % 60;
            secsTens = secs / 10;
            secsUnits = secs % 10;
            timeStr = "" + hourTens + hourUnits + ":" + minsTens + minsUnits + ":" + secsTens + secsUnits;
        } else {
            minsTens = mins / 10;
            minsUnits = mins % 10;
            secs = duration % 60;
            secsTens = secs / 10;
            secsUnits = secs % 10;
            timeStr = "" + minsTens + minsUnits + ":" + secsTens + secsUnits;
        }

        return timeStr;
    }

    /**
     * In V2 mode the "USDT" in the label is swapped for the localized coin name; in other modes
     * the label is returned as it is.
     */
    public static String getAddCoinUsdtName() {
        final Context context = ApplicationContextHelper.getInstance().getContext();
        if (SharedPrefManager.getInstance().isV2WalletNotD2()) {
            return context.getString(R.string.list_item_text_d2_wallet_add_coin_usdt_name).replace("USDT", context.getString(R.string.xcoin_name));
        } else {
            return context.getString(R.string.list_item_text_d2_wallet_add_coin_usdt_name);
        }
    }

    /**
     * Gives the text of generateRandomCode, a value from 999 to 9998.
     */
    public static String generateRandomCodeString() {
        int code = generateRandomCode();
        return String.valueOf(code);
    }

    public static boolean isValidEightLetterCode(String code) {
        // The length is checked before the first character is read, so an empty string gives false.
        // Only the first character has to be a letter. The other seven may be anything.
        return (code.length() == 8 && Character.isLetter(code.charAt(0)));
    }

    /**
     * Works like getLocalPart, but null or empty input is logged and gives "" instead of throwing.
     */
    public static String getVoipWithoutDomain(String voip) {
        if (voip == null || TextUtils.isEmpty(voip)) {
            AppLogger.logError(logTag, "getVoipWithoutDomain() voip is null");
            return "";
        }

        String[] usernameAndDomain = voip.split("@");
        usernameAndDomain[0] = usernameAndDomain[0].trim();
        return usernameAndDomain[0];
    }

    /**
     * The manager's list is copied first, so paging never reads the manager's own list while it is
     * walked. The filtering and cloning are done by splitDifferentDomainContactsInList.
     */
    public static ArrayList<List<ContactShortcut>> getDifferentDomainContacts(Context context) {
        AppLogger.logDebug(logTag, "getDifferentDomainContact()");
        List<ContactShortcut> contactList = new ArrayList<>(SwitchboardManager.getInstance(context).getContactList());
        AppLogger.logDebug(logTag, "getDifferentDomainContact: contactList size: " + contactList.size());
        return splitDifferentDomainContactsInList(contactList);
    }

    /**
     * Only accounts that isSpecialDomainAccount accepts get the fixed replacement text for the
     * listed ids. Every other id, and every call for any other account, reads the resource string.
     */
    public static String getLocalizedString(int id) {
        final Context context = ApplicationContextHelper.getInstance().getContext();
        if (!isSpecialDomainAccount()) {
            return context.getString(id);
        }

        switch (id) {
            case R.string.page_title_no_free_coffee:
                return "絕地會議";
            case R.string.label_user_license_is_pemium:
                return "尊榮會員";
            case R.string.page_title_invitation_code:
                return "邀請";
            case R.string.page_title_info_center_history_page:
                return "資訊中心";
            case R.string.history_picker_r2_ticket:
                return "R2 票券";
            case R.string.button_d2_box:
                return "D2 寶盒";
            case R.string.page_title_v2_team:
                return "總覽";

            default:
                return context.getString(id);
        }
    }

    /**
     * Returns the text after the last ">s3p2p_" marker: "ab12>s3p2p_photo.jpg.link" gives
     * "photo.jpg.link". A path without the marker is returned unchanged, and an empty or null path
     * gives "".
     */
    public static String getX3FileName(String path) {
        if (TextUtils.isEmpty(path)) {
            AppLogger.logError(logTag, "getX3FileNameFromHashPrefix(): fileName is null");
            return "";
        }

        String pattern = ">s3p2p_";
        if (!path.contains(pattern)) {
            return path;
        }

        final int index = path.lastIndexOf(pattern);
        final int fileNameIndex = index + pattern.length();
        return path.substring(fileNameIndex);
    }

    /**
     * Gives "" when either argument is null or the package is not installed. It can also give null
     * when the installed package has no versionName, which getAppVersionName handles through
     * TextUtils.isEmpty.
     */
    public static String getApkVersionName(Context context, String packageName) {
        String versionName = "";
        if (context == null || packageName == null) {
            AppLogger.logDebug(logTag, "getApkVersionName(): context or packageName is null");
            return versionName;
        }

        PackageManager pm = context.getApplicationContext().getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(packageName, 0);
            versionName = pi.versionName;
            AppLogger.logDebugFormat(logTag, "getApkVersionName(): packageName = %s, versionName = %s", packageName, versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionName;
    }

    /**
     * Only 404 gives true.
     */
    public static boolean isAccountNotExistError(int errorCode) {
        AppLogger.logDebug(logTag, "isAccountNotExistError()");
        return (errorCode == 404);
    }

    /**
     * Tests the sign-up contact's domain against two names, ignoring case. Both names are also on
     * isSpecialDomainWhitelisted's list, so an account that passes here passes there too. No
     * stored contact gives false.
     */
    public static boolean isSpecialDomainAccount() {
        ContactShortcut contact = SharedPrefManager.getInstance().loadSignUpContact();
        if (contact == null) {
            return false;
        }

        String domain = getDomainFromEmail(contact.getEmail());
        if (domain.equalsIgnoreCase("r9x888.ix") ||
                domain.equalsIgnoreCase("r9x889.ix")) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isR2DropContact(String voip) {
        AppLogger.logDebug(logTag, "isR2DropContact()");
        return voip.contains("@") && !TextUtils.isEmpty(voip.split("@")[1]) && voip.split("@")[1].contains("r2drop");
    }

    /**
     * The checks run in order: the server's fixed sender name, then the drop domain, then an
     * exact, case-sensitive scan of the contact list by SIP account. The list is fetched before
     * the early returns, and a null list gives false only when the first two checks fail.
     */
    public static boolean isFromContact(String sipAccount, Context context) {
        AppLogger.logDebug(logTag, "isFromContact()");
        List<ContactShortcut> contactList = SwitchboardManager.getInstance(context).getContactList();
        if (sipAccount.equals("RubyService")) {
            AppLogger.logInfo(logTag, "isFromContact: COMMAND_FROM_RUBY_SERVER");
            return true;
        }

        if (isR2DropContact(sipAccount)) {
            AppLogger.logInfo(logTag, "isFromContact: isR2DropContact");
            return true;
        }

        if (contactList == null) {
            AppLogger.logDebug(logTag, "isFromContact, contactList is null");
            return false;
        }

        for (int i = 0; i < contactList.size(); i++) {
            ContactShortcut contact = contactList.get(i);
            if (contact != null && contact.getSipAccount().equals(sipAccount)) {
                AppLogger.logInfo(logTag, "isFromContact: true");
                return true;
            }
        }

        return false;
    }

    /**
     * Forwards to formatAmountForCurrency unchanged.
     */
    public static String formatUsdtAmount(String currency, double amount) {
        return formatAmountForCurrency(currency, amount);
    }

    /**
     * True from API 29 on; isAndroid10OrNewer forwards here.
     */
    public static boolean isAndroidQOrLater() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q);
    }

    /**
     * The checks run in order: V2 mode, then the shared-vault flag, then a bound wallet with an
     * address that passes isEmail_ReOobe, then the R2 flag, and D2 otherwise.
     */
    public static int getUsdtAmountLabelRes() {
        if (SharedPrefManager.getInstance().isV2WalletNotD2()) {
            return R.string.button_v2_wallet_usdt_amount;
        }

        if (SharedPrefManager.getInstance().isDD2WalletShareDAO()) {
            return R.string.button_r9_vault_usdt_amount;
        }

        HDWalletInfo info = new Gson().fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);
        if (info != null && info.isBind() && info.hasAddress() && info.isEmail_ReOobe()) {
            return R.string.button_r2_wallet_usdt_amount;
        }

        if (SharedPrefManager.getInstance().isR2WalletNotD2()) {
            return R.string.button_r2_wallet_usdt_amount;
        } else {
            return R.string.button_d2_wallet_usdt_amount;
        }
    }

    /**
     * Follows the same order as getUsdtAmountLabelRes but without the shared-vault check, so a
     * shared vault falls through to the R2 or D2 label.
     */
    public static int getUsdtAmountLabelResDefault() {
        if (SharedPrefManager.getInstance().isV2WalletNotD2()) {
            return R.string.button_v2_wallet_usdt_amount;
        }

        HDWalletInfo info = new Gson().fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);
        if (info != null && info.isBind() && info.hasAddress() && info.isEmail_ReOobe()) {
            return R.string.button_r2_wallet_usdt_amount;
        }

        if (SharedPrefManager.getInstance().isR2WalletNotD2()) {
            return R.string.button_r2_wallet_usdt_amount;
        } else {
            return R.string.button_d2_wallet_usdt_amount;
        }
    }

    /**
     * The currency replaces the stored V2 flag: "X Point" gives the V2 label, and the remaining
     * checks match getUsdtAmountLabelRes.
     */
    public static int getUsdtAmountLabelResFor(String currency) {
        if ("X Point".equalsIgnoreCase(currency)) {
            return R.string.button_v2_wallet_usdt_amount;
        }

        if (SharedPrefManager.getInstance().isDD2WalletShareDAO()) {
            return R.string.button_r9_vault_usdt_amount;
        }

        HDWalletInfo info = new Gson().fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);
        if (info != null && info.isBind() && info.hasAddress() && info.isEmail_ReOobe()) {
            return R.string.button_r2_wallet_usdt_amount;
        }

        if (SharedPrefManager.getInstance().isR2WalletNotD2()) {
            return R.string.button_r2_wallet_usdt_amount;
        } else {
            return R.string.button_d2_wallet_usdt_amount;
        }
    }

    /**
     * Maps extensions case-insensitively to codes: pdf 1, image 2, video 3, aac and pcm 4, office
     * documents 6, and anything else 5. null also gives 5. Unlike getFileIconResId, ".link" is not
     * stripped, so "report.pdf.link" gives 5, and the codes differ: here 4 is audio.
     */
    public static int getFileTypeFromPath(String fileNamePath) {
        if (fileNamePath == null) {
            AppLogger.logError(logTag, "fileTypeFromPath(): path is null");
            return 5;
        }

        int fileType;
        if (fileNamePath.toLowerCase().endsWith(".pdf"))
            fileType = 1;
        else if (fileNamePath.toLowerCase().endsWith(".jpg"))
            fileType = 2;
        else if (fileNamePath.toLowerCase().endsWith(".jpeg"))
            fileType = 2;
        else if (fileNamePath.toLowerCase().endsWith(".gif"))
            fileType = 2;
        else if (fileNamePath.toLowerCase().endsWith(".png"))
            fileType = 2;
        else if (fileNamePath.toLowerCase().endsWith(".mp4"))
            fileType = 3;
        else if (fileNamePath.toLowerCase().endsWith(".mov"))
            fileType = 3;
        else if (fileNamePath.toLowerCase().endsWith(".m3u8"))
            fileType = 3;
        else if (fileNamePath.toLowerCase().endsWith(".aac"))
            fileType = 4;
        else if (fileNamePath.toLowerCase().endsWith(".pcm"))
            fileType = 4;
        else if (fileNamePath.toLowerCase().endsWith(".doc"))
            fileType = 6;
        else if (fileNamePath.toLowerCase().endsWith(".docx"))
            fileType = 6;
        else if (fileNamePath.toLowerCase().endsWith(".ppt"))
            fileType = 6;
        else if (fileNamePath.toLowerCase().endsWith(".pptx"))
            fileType = 6;
        else if (fileNamePath.toLowerCase().endsWith(".xls"))
            fileType = 6;
        else if (fileNamePath.toLowerCase().endsWith(".xlsx"))
            fileType = 6;
        else
            fileType = 5;

        return fileType;
    }

    /**
     * True only for 401 or 777.
     */
    public static boolean isDisableError(int errorCode) {
        AppLogger.logDebug(logTag, "isDisableError()");
        return (errorCode == 401 || errorCode == 777);
    }

    /**
     * When the stored wallet owner is the sign-up contact's email, the result is false. Otherwise
     * the stored wallet info decides, and when there is no info the result is true, so the user is
     * treated as view-only.
     */
    public static boolean isViewOnlyOwner() {
        if (!isSignUpContactEmail(SharedPrefManager.getInstance().getMelreZaOwner())) {
            final Gson gson = new Gson();
            final HDWalletInfo walletInfo = gson.fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);
            if (walletInfo != null) {
                return walletInfo.getCurrentOwnerViewOnly();
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Falls back to 5 when no tree is stored.
     */
    public static int getV2TreeMaxDepth() {
        final Gson gson = new Gson();
        final V2Tree myTree = gson.fromJson(SharedPrefManager.getInstance().loadMyV2Tree(), V2Tree.class);
        if (myTree != null) {
            return myTree.maxDepth;
        }
        return 5;
    }

    /**
     * Each stored entry is parsed, and the first one with a non-empty category and a matching id
     * wins. The name is "category type", unless the entry's picture has a non-empty title, which
     * is then used instead. A Set has no fixed order, so if two entries share an id, either one
     * may be found first.
     */
    public static String getR2BoxCommodityName(int commodity_id) {
        Set<String> commodityList = SharedPrefManager.getInstance().loadR2BoxCommodityList();
        if (commodityList == null || commodityList.isEmpty()) {
            return "";
        }

        final String[] strings = commodityList.toArray(new String[commodityList.size()]);
        for (int i = 0; i < strings.length; i++) {
            String commodityJson = strings[i];
            final Gson gson = new Gson();
            final R2BoxContent r2BoxContent = gson.fromJson(commodityJson, R2BoxContent.class);
            if (!TextUtils.isEmpty(r2BoxContent.category) && r2BoxContent.commodity_list_id == commodity_id) {
                String name = r2BoxContent.category + " " + r2BoxContent.type;
                if (r2BoxContent.picture_url != null && !TextUtils.isEmpty(r2BoxContent.picture_url.title)) {
                    name = r2BoxContent.picture_url.title;
                }

                return name;
            }
        }

        return "";
    }

    /**
     * True from API 26 on.
     */
    public static boolean isAndroidOreoOrLater() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O);
    }

    /**
     * Uses the platform's email pattern, which must match the whole text; null gives false.
     */
    public static boolean isValidEmail(CharSequence target) {
        return (target != null && android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches());
    }

    /**
     * Decodes the bundled person image, and a null context gives null. The result comes from
     * BitmapFactory, so it is null if the resource cannot be decoded as a bitmap.
     */
    public static Bitmap getContactPictureBitmap(Context context) {
        if (context == null) {
            AppLogger.logError(logTag, "getContactPictureBitmap(): context should not be null");
            return null;
        }

        return BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_person_blue);
    }

    /**
     * Matches case-insensitively. "TT" and "X Point" give localized wallet labels, the
     * chain-specific token ids give the bare token symbol, and anything else is returned
     * unchanged. The currency must not be null.
     */
    public static String getWalletDisplayName(String currency) {
        final Context context = ApplicationContextHelper.getInstance().getContext();
        if (currency.equalsIgnoreCase("TT")) {
            return context.getString(R.string.item_select_wallet_d2);
        }
        if (currency.equalsIgnoreCase("X Point")) {
            return context.getString(R.string.item_select_wallet_v2);
        }
        if (currency.equalsIgnoreCase("BTC")) {
            return "BTC";
        }
        if (currency.equalsIgnoreCase("ETH")) {
            return "ETH";
        }
        if (currency.equalsIgnoreCase("USDT-erc20")) {
            return "USDT";
        }
        if (currency.equalsIgnoreCase("USDT-trc20")) {
            return "USDT";
        }
        if (currency.equalsIgnoreCase("USDT-Omni")) {
            return "USDT";
        }
        if (currency.equalsIgnoreCase("USDC-erc20")) {
            return "USDC";
        }
        if (currency.equalsIgnoreCase("USDC-trc20")) {
            return "USDC";
        }
        return currency;
    }

    /**
     * Each index 0..16 of Constants.CURRENCY_NAME_LIST is tied here to one fixed display string,
     * so reordering or inserting into that list changes which name each currency gets. An unlisted
     * currency is returned unchanged.
     */
    public static String getCurrencyDisplayNameByRate(String currency) {
        final Context context = ApplicationContextHelper.getInstance().getContext();
        if (currency.equalsIgnoreCase(Constants.CURRENCY_NAME_LIST[0])) {
            return context.getString(R.string.hdwallet_currency_rate_item_display_name_cny);
        }
        if (currency.equalsIgnoreCase(Constants.CURRENCY_NAME_LIST[1])) {
            return context.getString(R.string.hdwallet_currency_rate_item_display_name_gbp);
        }
        if (currency.equalsIgnoreCase(Constants.CURRENCY_NAME_LIST[2])) {
            return context.getString(R.string.hdwallet_currency_rate_item_display_name_hkd);
        }
        if (currency.equalsIgnoreCase(Constants.CURRENCY_NAME_LIST[3])) {
            return context.getString(R.string.hdwallet_currency_rate_item_display_name_idr);
        }
        if (currency.equalsIgnoreCase(Constants.CURRENCY_NAME_LIST[4])) {
            return context.getString(R.string.hdwallet_currency_rate_item_display_name_inr);
        }
        if (currency.equalsIgnoreCase(Constants.CURRENCY_NAME_LIST[5])) {
            return context.getString(R.string.hdwallet_currency_rate_item_display_name_jpy);
        }
        if (currency.equalsIgnoreCase(Constants.CURRENCY_NAME_LIST[6])) {
            return context.getString(R.string.hdwallet_currency_rate_item_display_name_krw);
        }
        if (currency.equalsIgnoreCase(Constants.CURRENCY_NAME_LIST[7])) {
            return context.getString(R.string.hdwallet_currency_rate_item_display_name_mmk);
        }
        if (currency.equalsIgnoreCase(Constants.CURRENCY_NAME_LIST[8])) {
            return context.getString(R.string.hdwallet_currency_rate_item_display_name_myr);
        }
        if (currency.equalsIgnoreCase(Constants.CURRENCY_NAME_LIST[9])) {
            return context.getString(R.string.hdwallet_currency_rate_item_display_name_php);
        }
        if (currency.equalsIgnoreCase(Constants.CURRENCY_NAME_LIST[10])) {
            return context.getString(R.string.hdwallet_currency_rate_item_display_name_rub);
        }
        if (currency.equalsIgnoreCase(Constants.CURRENCY_NAME_LIST[11])) {
            return context.getString(R.string.hdwallet_currency_rate_item_display_name_sgd);
        }
        if (currency.equalsIgnoreCase(Constants.CURRENCY_NAME_LIST[12])) {
            return context.getString(R.string.hdwallet_currency_rate_item_display_name_thb);
        }
        if (currency.equalsIgnoreCase(Constants.CURRENCY_NAME_LIST[13])) {
            return context.getString(R.string.hdwallet_currency_rate_item_display_name_twd);
        }
        if (currency.equalsIgnoreCase(Constants.CURRENCY_NAME_LIST[14])) {
            return context.getString(R.string.hdwallet_currency_rate_item_display_name_usd);
        }
        if (currency.equalsIgnoreCase(Constants.CURRENCY_NAME_LIST[15])) {
            return context.getString(R.string.hdwallet_currency_rate_item_display_name_vnd);
        }
        if (currency.equalsIgnoreCase(Constants.CURRENCY_NAME_LIST[16])) {
            return context.getString(R.string.hdwallet_currency_rate_item_display_name_eur);
        }

        return currency;
    }

    /**
     * This is the reverse of getBalanceValue: 123.45 with exp 2 is moved two places to 12345 and
     * stored as "12345". toBigInteger drops what is left, so 1.239 with exp 2 gives "123".
     * BigDecimal.valueOf starts from the double's shortest decimal text, so 0.1 is not widened
     * into a long binary fraction. With no stored wallet info the result is null.
     */
    public static MelreZaBalanceCounts buildBalanceCounts(String currency, double amount) {
        final Gson gson = new Gson();
        final HDWalletInfo walletInfo = gson.fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);
        MelreZaBalanceCounts balanceCounts = new MelreZaBalanceCounts();
        if (walletInfo != null) {
            int exp = walletInfo.getExp(currency);
            balanceCounts.valid = true;
            balanceCounts.exp = exp;
            balanceCounts.value = String.valueOf(BigDecimal.valueOf(amount).movePointRight(exp).toBigInteger());
            return balanceCounts;
        }

        return null;
    }

    /**
     * Counts as available only when there is an active network and it reports itself connected;
     * the result is logged on every call.
     */
    public static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            AppLogger.logError(logTag, "isNetworkAvailable(): context should not null");
            return false;
        }

        boolean isAvailable = false;

        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            isAvailable = true;
        }

        AppLogger.logInfoFormat(logTag, "isNetworkAvailable(): isAvailable = %b", isAvailable);
        return isAvailable;
    }

    /**
     * Works like getWalletDisplayName, except that "TT" gives "USDT" and "X Point" gives the
     * localized coin name instead of wallet labels.
     */
    public static String getCurrencyUnit(String currency) {
        final Context context = ApplicationContextHelper.getInstance().getContext();
        if (currency.equalsIgnoreCase("TT")) {
            return "USDT";
        }
        if (currency.equalsIgnoreCase("X Point")) {
            return context.getString(R.string.xcoin_name);
        }
        if (currency.equalsIgnoreCase("BTC")) {
            return "BTC";
        }
        if (currency.equalsIgnoreCase("ETH")) {
            return "ETH";
        }
        if (currency.equalsIgnoreCase("USDT-erc20")) {
            return "USDT";
        }
        if (currency.equalsIgnoreCase("USDT-trc20")) {
            return "USDT";
        }
        if (currency.equalsIgnoreCase("USDT-Omni")) {
            return "USDT";
        }
        if (currency.equalsIgnoreCase("USDC-erc20")) {
            return "USDC";
        }
        if (currency.equalsIgnoreCase("USDC-trc20")) {
            return "USDC";
        }
        return currency;
    }

    /**
     * Gives false when no contact is stored, when email is empty, or when the contact has no
     * email. Otherwise the two emails are compared without regard to case.
     */
    public static boolean isSignUpContactEmail(String email) {
        ContactShortcut contact = SharedPrefManager.getInstance().loadSignUpContact();
        if (contact == null) {
            return false;
        }

        if (TextUtils.isEmpty(email)) {
            return false;
        }

        if (!TextUtils.isEmpty(contact.getEmail()) && email.equalsIgnoreCase(contact.getEmail())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The typeface is created from the bundled asset only once. Later calls return the cached
     * typeface and ignore the context they pass.
     */
    public static Typeface getDefaultTypeface(Context context) {
        if (cachedTypeface == null) {
            AppLogger.logDebug(logTag, "create default font from assets folder");
            cachedTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
        }

        return cachedTypeface;
    }

    /**
     * Accepts only lower-case hex in 8-4-4-4-12 groups, so an upper-case UUID gives false.
     * matches() already requires the whole string, so the "$" adds nothing, and the pattern is
     * compiled again on every call.
     */
    public static boolean isUuid(String value) {
        Pattern UUID_REGEX =
                Pattern.compile("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$");
        return UUID_REGEX.matcher(value).matches();
    }

    // Files, folders, MIME types and bitmaps. The secret files of a contact (or of the signed-up
    // user) live in <files>/secretFiles/<folder>/<uid>; a file sent to a contact is marked in the
    // contact's folder by an empty "<name>.link" file, and X3 shortcuts are named
    // "<sha1>>s3p2p_<name>.link".

    public static String getFileExtension(File file) {
        // Only the last name element is passed on, so the dot search cannot land in a folder name;
        // a name without a dot still gives "." plus the whole name.
        return getFileExtension(file.getName());
    }

    /**
     * Same as getFileName.
     */
    public static String getFileNameFromPath(String path) {
        return getFileName(path);
    }

    /**
     * Same as getFileName.
     */
    public static String getNameFromPath(String path) {
        return getFileName(path);
    }

    /**
     * The suffix test is case-sensitive, so "a.LINK" gives false; null gives false.
     */
    public static boolean isLinkFile(String name) {
        return name != null && name.endsWith(".link");
    }

    /**
     * A file that exists is an IXF file when it begins with the "IXF" magic of the app's encrypted
     * files (the vault keeps them under their original names); anything else is taken as an
     * extension ("ixf", ".ixf") or a name ending in ".ixf", in any case.
     */
    public static boolean isIxfFile(String pathOrExtension) {
        // Only an existing regular file has its first three bytes read. A file shorter than three
        // bytes, or one that cannot be read, gives false.
        if (pathOrExtension != null && new File(pathOrExtension).isFile()) {
            byte[] magic = new byte[3];
            try (FileInputStream in = new FileInputStream(pathOrExtension)) {
                return in.read(magic) == 3 && "IXF".equals(new String(magic, "US-ASCII"));
            } catch (IOException e) {
                return false;
            }
        }
        // This is reached only when no such regular file exists. An existing "x.ixf" without the
        // magic has already given false above and never reaches this name test.
        return pathOrExtension != null && pathOrExtension.toLowerCase(Locale.ENGLISH).endsWith("ixf");
    }

    /**
     * "folder" for a name without an extension, else the MIME type of the extension (a ".link"
     * suffix is looked through); "application/octet-stream" when it is unknown.
     */
    public static String getFileMimeType(String path) {
        // "photo.JPG.link" is cut to "photo.JPG", whose lower-cased extension "jpg" gives
        // "image/jpeg". "README" has no dot and gives "folder". ".profile" has its dot at 0, so
        // "profile" is looked up as the extension.
        if (TextUtils.isEmpty(path)) {
            return "application/octet-stream";
        }
        String name = getFileName(path);
        if (isLinkFile(name)) {
            name = name.substring(0, name.length() - ".link".length());
        }
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            return "folder";
        }
        String extension = name.substring(dot + 1).toLowerCase(Locale.ENGLISH);
        // The local table is consulted before the platform's MimeTypeMap, so its entries take
        // precedence, for example for m3u8 and ixf.
        String mimeType = MIME_TYPES.get(extension);
        if (mimeType == null) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return mimeType != null ? mimeType : "application/octet-stream";
    }

    public static String getFileMimeType(File file) {
        // A directory is "folder" whatever its name. Anything else, including a path that does not
        // exist, is typed by its name alone.
        return file.isDirectory() ? "folder" : getFileMimeType(file.getName());
    }

    /**
     * Same as getFileMimeType(String).
     */
    public static String getFileMimeTypeFromPath(String path) {
        return getFileMimeType(path);
    }

    /**
     * Same as getFileMimeType(String).
     */
    public static String getMimeType(String fileName) {
        return getFileMimeType(fileName);
    }

    /**
     * Keys are lower-case extensions without the dot, because getFileMimeType lower-cases before
     * the lookup. The map is filled only by the static block below and only read afterwards.
     */
    private static final Map<String, String> MIME_TYPES = new HashMap<>();

    static {
        MIME_TYPES.put("pdf", "application/pdf");
        MIME_TYPES.put("jpg", "image/jpeg");
        MIME_TYPES.put("jpeg", "image/jpeg");
        MIME_TYPES.put("png", "image/png");
        MIME_TYPES.put("gif", "image/gif");
        MIME_TYPES.put("bmp", "image/bmp");
        MIME_TYPES.put("webp", "image/webp");
        MIME_TYPES.put("mp4", "video/mp4");
        MIME_TYPES.put("mov", "video/quicktime");
        MIME_TYPES.put("m3u8", "application/x-mpegURL");
        MIME_TYPES.put("aac", "audio/aac");
        MIME_TYPES.put("pcm", "audio/pcm");
        MIME_TYPES.put("mp3", "audio/mpeg");
        MIME_TYPES.put("m4a", "audio/mp4");
        MIME_TYPES.put("txt", "text/plain");
        MIME_TYPES.put("doc", "application/msword");
        MIME_TYPES.put("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        MIME_TYPES.put("ppt", "application/vnd.ms-powerpoint");
        MIME_TYPES.put("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
        MIME_TYPES.put("xls", "application/vnd.ms-excel");
        MIME_TYPES.put("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        MIME_TYPES.put("ixf", "application/octet-stream");
    }

    /**
     * Images are kept in "mediaFiles", everything else in "documentsFiles".
     */
    public static String getFolderNameForMimeType(String mimeType) {
        // null and every non-image type, video and audio included, give "documentsFiles".
        return mimeType != null && mimeType.startsWith("image") ? "mediaFiles" : "documentsFiles";
    }

    public static String getFolderType(String mimeType) {
        // Same as getFolderNameForMimeType.
        return getFolderNameForMimeType(mimeType);
    }

    /**
     * The localized kind of a file as history rows show it: voice, media or document.
     */
    public static String getFileSubType(Context context, String mimeType) {
        // null and every type that is neither audio, image nor video give the document label.
        if (mimeType != null && mimeType.startsWith("audio")) {
            return context.getString(R.string.ruby_log_subtype_voice);
        }
        if (mimeType != null && (mimeType.startsWith("image") || mimeType.startsWith("video"))) {
            return context.getString(R.string.ruby_log_subtype_media);
        }
        return context.getString(R.string.tab_name_document);
    }

    public static String getSecretFolderPath(Context context, String uid, String folderName) {
        // The uid and folder name are joined as given, so a "/" inside either adds further folder
        // levels.
        return context.getFilesDir().getAbsolutePath() + "/secretFiles/" + folderName + "/" + uid;
    }

    public static String getUserFolderPath(Context context, String uid, String folderName) {
        // Same as getSecretFolderPath.
        return getSecretFolderPath(context, uid, folderName);
    }

    public static String getFolderPath(Context context, String uid, String folderName) {
        // Same as getSecretFolderPath.
        return getSecretFolderPath(context, uid, folderName);
    }

    public static String getThumbnailFolderPath(Context context, String uid) {
        // Thumbnails sit outside secretFiles, in one folder per uid, which is why deleteUserFiles
        // removes them separately.
        return context.getFilesDir().getAbsolutePath() + "/thumbnails/" + uid;
    }

    /**
     * The signed-up user's own folder for a file of this name's type.
     */
    public static String getUserFilePath(String fileName) {
        // With no stored sign-up contact the uid is "", so the path ends in
        // ".../secretFiles/documentsFiles/" for a pdf.
        ContactShortcut self = SharedPrefManager.getInstance().loadSignUpContact();
        String uid = self != null ? self.getUid() : "";
        return getSecretFolderPath(ApplicationContextHelper.getInstance().getContext(), uid,
                getFolderNameForMimeType(getFileMimeType(fileName)));
    }

    /**
     * Where a downloaded X3 file of this name is kept: the user's own folder for its type.
     */
    public static String getS3FolderPath(String fileName) {
        // Same as getUserFilePath.
        return getUserFilePath(fileName);
    }

    /**
     * The file a link stands for, from the link's name: "a1>s3p2p_doc.pdf.link" and "doc.pdf.link"
     * both give the user's document folder + "/doc.pdf".
     */
    public static String getSecretFilePathFromLink(String linkName) {
        // The order matters: the folder part is dropped first, then anything up to the X3 marker,
        // and only then the ".link" suffix, so that the MIME lookup in getUserFilePath sees the
        // real extension.
        String name = getX3FileName(getFileName(linkName));
        if (isLinkFile(name)) {
            name = name.substring(0, name.length() - ".link".length());
        }
        return getUserFilePath(name) + "/" + name;
    }

    /**
     * The target of a link file, or the path itself when it is no link.
     */
    public static String getLinkFilePath(Context context, String path) {
        // A null path or a path not ending in ".link" comes back unchanged. The context is not
        // used.
        if (path == null || !isLinkFile(path)) {
            return path;
        }
        return getSecretFilePathFromLink(path);
    }

    /**
     * The link that marks a file sent to targetId in that contact's folder.
     */
    public static String createLinkFilePath(Context context, String filePath, String targetId) {
        // "/x/pic.png" sent to "u7" gives ".../secretFiles/mediaFiles/u7/pic.png.link". The folder
        // is picked from the target file's type, not from the ".link" name.
        String folderName = getFolderNameForMimeType(getFileMimeType(filePath));
        return getSecretFolderPath(context, targetId, folderName) + "/" + getFileName(filePath) + ".link";
    }

    public static File getTempFolder() {
        // The folder sits under the cache directory and is created with its parents when missing;
        // clearAllFiles removes it.
        File folder = new File(ApplicationContextHelper.getInstance().getContext().getCacheDir(), "temp");
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder;
    }

    public static File getDocumentsCacheDir(Context context) {
        // This cache folder is created when missing, and it is not one of the folders
        // clearAllFiles removes.
        File folder = new File(context.getCacheDir(), "documents");
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder;
    }

    /**
     * Children are removed first, because File.delete fails on a non-empty folder. Only the
     * top-level delete result is returned; a child that stays behind makes that delete fail. A
     * missing or null file gives false.
     */
    public static boolean deleteRecursively(File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        // listFiles gives null for a plain file, so a file goes straight to delete.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        return file.delete();
    }

    /**
     * Removes every secret file, thumbnail, download and temporary copy of the app.
     */
    public static void clearAllFiles(Context context) {
        // Each call to deleteRecursively ignores whether its folder exists, so this can run on a
        // fresh install.
        File filesDir = context.getFilesDir();
        deleteRecursively(new File(filesDir, "secretFiles"));
        deleteRecursively(new File(filesDir, "thumbnails"));
        deleteRecursively(new File(filesDir, ".download"));
        deleteRecursively(new File(filesDir, "encryptedFiles"));
        deleteRecursively(new File(context.getCacheDir(), "temp"));
    }

    /**
     * Removes the folders that hold a contact's files and thumbnails.
     */
    public static void deleteUserFiles(Context context, ContactShortcut contact) {
        // The uid folder is removed under every type folder in secretFiles, such as mediaFiles and
        // documentsFiles, and then the contact's thumbnail folder. A null contact or an empty uid
        // does nothing.
        if (contact == null || TextUtils.isEmpty(contact.getUid())) {
            return;
        }
        File secretFolder = new File(context.getFilesDir(), "secretFiles");
        File[] folders = secretFolder.listFiles();
        if (folders != null) {
            for (File folder : folders) {
                deleteRecursively(new File(folder, contact.getUid()));
            }
        }
        deleteRecursively(new File(getThumbnailFolderPath(context, contact.getUid())));
    }

    /**
     * Deletes voice files last changed before cutoffMillis.
     */
    public static void deleteExpiredFiles(Context context, long cutoffMillis) {
        // Only the voiceFiles subtree is scanned. Folders stay in place even when they end up
        // empty.
        deleteFilesOlderThan(new File(context.getFilesDir(), "secretFiles/voiceFiles"), cutoffMillis);
    }

    /**
     * Recurses into subfolders and deletes only plain files whose last-modified time is strictly
     * earlier than the cutoff; delete failures are ignored.
     */
    private static void deleteFilesOlderThan(File folder, long cutoffMillis) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                deleteFilesOlderThan(file, cutoffMillis);
            } else if (file.lastModified() < cutoffMillis) {
                file.delete();
            }
        }
    }

    public static File[] listFilesNewestFirst(String folderPath) {
        return listFilesByTime(folderPath, true);
    }

    public static File[] listFilesOldestFirst(String folderPath) {
        return listFilesByTime(folderPath, false);
    }

    /**
     * A missing folder, or a path that is not a folder, gives an empty array rather than null.
     * Arrays.sort on objects is stable, so files with equal times keep the order listFiles gave.
     */
    private static File[] listFilesByTime(String folderPath, final boolean newestFirst) {
        File[] files = new File(folderPath).listFiles();
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                int order = Long.compare(a.lastModified(), b.lastModified());
                // Long.compare returns only -1, 0 or 1, so negating it cannot overflow.
                return newestFirst ? -order : order;
            }
        });
        return files;
    }

    /**
     * A new empty file named fileName in folder, or "name(1).ext", "name(2).ext"... when that
     * name is taken; null if none can be created.
     */
    public static File createUniqueFile(String fileName, File folder) {
        // The counter goes before the last dot: "a.pdf" becomes "a(1).pdf", and ".hidden" counts
        // as a base with no extension, giving ".hidden(1)". createNewFile checks and creates in
        // one step. After the plain name, "(1)" through "(999)" are tried before null is returned.
        int dot = fileName.lastIndexOf('.');
        String base = dot > 0 ? fileName.substring(0, dot) : fileName;
        String extension = dot > 0 ? fileName.substring(dot) : "";
        File file = new File(folder, fileName);
        try {
            for (int i = 1; !file.createNewFile(); i++) {
                if (i > 999) {
                    return null;
                }
                file = new File(folder, base + "(" + i + ")" + extension);
            }
        } catch (IOException e) {
            AppLogger.logError(logTag, "createUniqueFile: " + e);
            return null;
        }
        return file;
    }

    /**
     * Falls back to the last segment of the Uri when the query finds no row, the name is null, or
     * the query throws. The cursor is closed in finally on every path.
     */
    public static String getDisplayName(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            AppLogger.logError(logTag, "getDisplayName: " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return uri.getLastPathSegment();
    }

    /**
     * Both streams are opened by the try-with-resources, so the target file is created or
     * truncated even when the resolver returns no input stream and false is given. Copying goes 8
     * KB at a time, and any IOException gives false.
     */
    public static boolean copyUriToFile(Context context, Uri uri, String filePath) {
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(filePath)) {
            if (in == null) {
                return false;
            }
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            return true;
        } catch (IOException e) {
            AppLogger.logError(logTag, "copyUriToFile: " + e);
            return false;
        }
    }

    /**
     * Lets the media scanner know of a downloaded file.
     */
    public static void registerFile(String filePath) {
        // No MIME type and no callback are passed; scanFile returns at once and the scan runs
        // later.
        MediaScannerConnection.scanFile(ApplicationContextHelper.getInstance().getContext(), new String[]{filePath}, null, null);
    }

    /**
     * Lower-case hex SHA-256 of a file's content; "" when it can't be read.
     */
    public static String sha256Checksum(String filePath) {
        // The file is read in 8 KB chunks. Each of the 32 digest bytes is written as two hex
        // digits, giving 64 characters. A missing algorithm is caught by the same handler and also
        // gives "".
        try (InputStream in = new FileInputStream(filePath)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                digest.update(buffer, 0, count);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            AppLogger.logError(logTag, "sha256Checksum: " + e);
            return "";
        }
    }

    /**
     * Big-endian, as the length prefixes of the encrypted chunks are written.
     */
    public static byte[] intToBytes(int value) {
        // 258 gives {0, 0, 1, 2}. bytesToInt reads these four bytes back in the same order.
        return new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }

    public static int bytesToInt(byte[] bytes) {
        // Each byte is masked with 0xff, so a negative byte such as -1 counts as 255 instead of
        // spreading its sign bits. Only indexes 0..3 are read, so the array needs at least four
        // bytes.
        return (bytes[3] & 0xff) | ((bytes[2] & 0xff) << 8) | ((bytes[1] & 0xff) << 16) | ((bytes[0] & 0xff) << 24);
    }

    /**
     * Doubles the sample size while both halved sides stay at least the requested size. For 4000 x
     * 3000 with 512 x 512: 2 gives 2000 x 1500, 4 gives 1000 x 750, and 8 would give 500 x 375,
     * below 512, so the result is 4. The out sizes must come from a bounds-only decode, and the
     * requested sizes are expected to be positive.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        while (options.outHeight / (inSampleSize * 2) >= reqHeight && options.outWidth / (inSampleSize * 2) >= reqWidth) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    public static Bitmap decodeBitmap(byte[] data) {
        // A null array gives null instead of throwing.
        return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * The first pass only fills outWidth and outHeight, and the second decodes with the chosen
     * sample size. For bytes that are not an image the sizes stay negative, so the sample size
     * stays 1 and the second decode returns null.
     */
    public static Bitmap decodeScaledBitmap(byte[] data, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /**
     * The same two passes as decodeScaledBitmap, reading from a file path.
     */
    public static Bitmap decodeScaledBitmapFile(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * A 512 x 512 thumbnail cut from the middle of the image; null if the bytes are no image.
     */
    public static Bitmap decodeSquareBitmap512(byte[] data) {
        if (data == null) {
            return null;
        }
        // Sampling keeps both sides at least 512 for a large source; a smaller source is decoded
        // at full size and scaled up below.
        Bitmap bitmap = decodeScaledBitmap(data, 512, 512);
        if (bitmap == null) {
            return null;
        }
        return Bitmap.createScaledBitmap(createCenterSquareBitmap(bitmap), 512, 512, true);
    }

    /**
     * The square uses the shorter side and is centred on the longer one: 800 x 600 gives a 600 x
     * 600 square starting at x 100, y 0.
     */
    public static Bitmap createCenterSquareBitmap(Bitmap bitmap) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2, (bitmap.getHeight() - size) / 2, size, size);
    }

    public static Bitmap scaleBitmap(Context context, Bitmap bitmap, int width, int height) {
        // The bitmap is stretched to exactly width x height, so the aspect ratio is not kept.
        // Filtering smooths the result, and the context is not used.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    // Wallet, account and error-code checks under the names some callers use.

    public static String formatCoinAmount(String currency, double amount) {
        // Same as formatAmountForCurrency.
        return formatAmountForCurrency(currency, amount);
    }

    public static String formatDate(long timestampMs) {
        // Same as formatDateYearMonthDay.
        return formatDateYearMonthDay(timestampMs);
    }

    public static String formatTime(long timestampMs) {
        // Same as formatTimeHourMinute.
        return formatTimeHourMinute(timestampMs);
    }

    public static String formatTimeOfDay(long timestampMs) {
        // Same as formatTimeHms.
        return formatTimeHms(timestampMs);
    }

    public static boolean isAndroid10OrNewer() {
        // Same as isAndroidQOrLater.
        return isAndroidQOrLater();
    }

    /**
     * Actions only the wallet's owner may take are refused to a user of a shared wallet.
     */
    public static boolean isAccountOwnerOnly() {
        return isSignUpContactNotOwner();
    }

    /**
     * A wallet owner is stored: history rows are seen from the owner's side.
     */
    public static boolean isMelreZaOwnerEnabled() {
        // Any non-empty stored owner counts, whether or not it is the signed-up user.
        return !TextUtils.isEmpty(SharedPrefManager.getInstance().getMelreZaOwner());
    }
}
