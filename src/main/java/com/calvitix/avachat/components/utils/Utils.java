/*
 * Static helpers for a chat client: they turn message text into SpannableStrings with colored,
 * clickable ranges for attachments and web links, format relative timestamps, and show alerts,
 * progress and input dialogs through an ACController. They also load fonts and XML maps from
 * resources and read and write plain or encrypted strings in the app's private files. Ranges
 * travel as GDRange objects or as "{location, length}" strings, and rangeFromString and
 * stringFromRange convert between the two. Encryption and decryption both build their key from a
 * fixed prefix plus getDeviceIdentifier, so reading back depends on getting the same identifier,
 * which that method may create and persist in a "udid" file. Many methods read ACController
 * statics or its mainView, so they assume the controller has been set up.
 */
package com.calvitix.avachat.components.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.calvitix.avachat.avachat.ACController;
import com.calvitix.avachat.components.customviews.PhotoView;
import com.calvitix.avachat.components.subclasses.GDColor;
import com.calvitix.avachat.components.subclasses.GDError;
import com.calvitix.avachat.components.subclasses.LinearView;
import com.calvitix.avachat.database.database.GDParser;
import com.calvitix.avachat.database.databaseobjects.ACGameAccount;
import com.calvitix.avachat.database.objects.GDRange;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.xmlpull.v1.XmlPullParser;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {

    /**
     * Matches a link that ends in one of the listed image extensions. No case-insensitive flag is
     * set, so a link ending in ".PNG" does not count.
     */
    private static Pattern ImagePatterns = Pattern.compile("((\\.png)|(\\.jpg)|(\\.jpeg)|(\\.gif))$");

    public interface OnLinkClick {
        public void onLinkClick(String link);
    }

    /**
     * Collects every substring that Android's WEB_URL pattern finds, in order of appearance.
     * Duplicates are kept, and when nothing matches the result is an empty list, not null. text
     * must be non-null.
     */
    public static ArrayList<String> getLinkFromText(String text) {
        Matcher m = Patterns.WEB_URL.matcher(text);
        ArrayList<String> res = new ArrayList<>();
        while (m.find()) {
            res.add(m.group());
        }
        return res;
    }

    public static boolean isImageLink(String link) {
        Matcher m = ImagePatterns.matcher(link);
        return m.find();
    }

    /**
     * A plain, case-sensitive prefix test, so link must be non-null.
     */
    public static boolean isAvaInternalLink(String link) {
        return link.startsWith("avainternal://");
    }

    /**
     * Decorate data is a JSON array of string-to-string maps, parsed with Gson through a TypeToken
     * so the generic type survives. Null or empty input gives an empty list. Malformed JSON makes
     * Gson throw, and nothing here catches it.
     */
    public static ArrayList<Map<String, String>> attachmentsDataInDecorateData(String data) {
        ArrayList<Map<String, String>> res;

        if (data != null && data.length() > 0) {

            Gson gson = new Gson();
            Type stringStringMap = new TypeToken<ArrayList<Map<String, String>>>(){}.getType();
            res = gson.fromJson(data, stringStringMap);
        } else {
            res = new ArrayList<>();
        }
        return res;
    }

    /**
     * Uses the first occurrence. When subString is absent, location is -1 while length still holds
     * subString's length, so callers must check location before using the range.
     */
    public static GDRange rangeOfString(String originString, String subString) {
        int index = originString.indexOf(subString);
        GDRange res = new GDRange();
        res.location = index;
        res.length = subString.length();

        return res;
    }

    /**
     * Finds each substring in list order, searching only after the end of the previous match, so
     * repeated link texts map to successive occurrences. The substrings must appear in
     * originString in this order, as getLinkFromText returns them. Example: origin "a b a" with
     * ["a","a"] gives location 0 first; the remainder becomes " b a" with offset 1, so the second
     * "a" is at 3 + 1 = 4.
     */
    public static List<GDRange> rangesOfStrings(String originString, List<String> subStrings) {
        String alterString = new String(originString);

        List<GDRange> res = new ArrayList<GDRange>();

        int indexOffset = 0;
        for (String sub : subStrings) {
            int index = alterString.indexOf(sub);

            GDRange range = new GDRange();
            range.location = index + indexOffset;
            range.length = sub.length();

            res.add(range);
            // The offset counts the characters already cut from the front, so index + offset maps
            // a position in the shortened string back to originString.
            indexOffset = indexOffset + index + sub.length();

            alterString = alterString.substring(index + sub.length());
        }

        return res;
    }

    /**
     * Same as rangeOfString, but uses the last occurrence, with location -1 when subString is
     * absent.
     */
    public static GDRange lastRangeOfString(String originString, String subString) {
        int index = originString.lastIndexOf(subString);
        GDRange res = new GDRange();
        res.location = index;
        res.length = subString.length();
        return res;
    }

    /**
     * Strips the braces, splits on the comma and trims each part, so "{3, 5}" gives location 3 and
     * length 5. A missing comma throws ArrayIndexOutOfBoundsException and non-numeric parts throw
     * NumberFormatException; neither is caught here.
     */
    public static GDRange rangeFromString(String rangeString) {
        String str = rangeString.replaceAll("\\{", "");
        str = str.replaceAll("\\}", "");
        String[] tokens= str.split(",");

        GDRange res = new GDRange();
        res.location = Integer.parseInt(tokens[0].trim());
        res.length = Integer.parseInt(tokens[1].trim());
        return res;
    }

    /**
     * Returns null instead of throwing when the range does not fit. With "hello", {4, 1} gives "o"
     * and {4, 2} gives null. Even a zero-length range at the very end, {5, 0}, fails the first
     * test and gives null, and an empty originString always gives null.
     */
    public static String subStringFromRange(String originString, GDRange range) {
        if (range.location <= originString.length() - 1 && range.location + range.length <= originString.length()) {
            return originString.substring(range.location, range.location + range.length);
        }

        return null;
    }

    /**
     * Produces the form rangeFromString reads back: location 3 and length 5 become "{3, 5}", and
     * the space after the comma is removed there by trim.
     */
    public static String stringFromRange(GDRange range) {
        return String.format("{%d, %d}", range.location, range.length);
    }

    /**
     * Works in two passes. First, each decorate-data entry gets a span that reports its "type" and
     * "id" to controller.didTapOnAttachment. Then each web link in content gets a span that opens
     * it. Every range gets a ClickableSpan and a ForegroundColorSpan in
     * ACController.highlightTextColor. Each range must lie inside content, otherwise setSpan
     * throws IndexOutOfBoundsException.
     */
    public static SpannableString addClickableHighlightSpanToContent(String content, String decorate_data, final ACController controller) {
        SpannableString sb = new SpannableString(content);

        if (decorate_data != null && decorate_data.length() > 0) {
            ArrayList<Map<String, String>> attachmentDatas = attachmentsDataInDecorateData(decorate_data);

            for (final Map<String, String> decorateData : attachmentDatas) {
                // Each entry needs a "range" value in "{location, length}" form. A missing key
                // passes null to rangeFromString, which then fails.
                GDRange range = rangeFromString(decorateData.get("range"));
                ForegroundColorSpan fcs = new ForegroundColorSpan(ACController.highlightTextColor);
                // The anonymous span captures its own final decorateData, so each tap reports the
                // entry it was built for.
                ClickableSpan clickSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        controller.didTapOnAttachment(decorateData.get("type"), decorateData.get("id"));
                    }
                };
                sb.setSpan(clickSpan, range.location, range.location + range.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sb.setSpan(fcs, range.location, range.location + range.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        // Link ranges are found in content independently of attachment ranges, so these spans may
        // overlap the ones set above.
        List<String> urlStrings = getLinkFromText(content);

        if (urlStrings != null) {
            List<GDRange> ranges = rangesOfStrings(content, urlStrings);
            // rangesOfStrings returns one range per input string in the same order, so this
            // counter keeps each range paired with its URL text.
            int index = 0;
            for (GDRange range : ranges) {
                final String urlString = urlStrings.get(index);

                ForegroundColorSpan fcs = new ForegroundColorSpan(ACController.highlightTextColor);
                ClickableSpan clickSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        // Image links open in-app in a PhotoView sized to mainView's bounds. Every
                        // other link is handed to the system through an ACTION_VIEW intent.
                        if (isImageLink(urlString)) {
                            PhotoView photoView = new PhotoView(
                                    controller.getCurrentContext(),
                                    controller.mainView.getBounds(),
                                    controller);
                            photoView.setImageUrl(urlString);
                            controller.mainView.addACView(photoView);
                        } else {
                            Uri uri = Uri.parse(urlString);
                            if (uri == null || uri.getScheme() == null || uri.getScheme().length() == 0) {
                                String urlWithScheme = "http://" + urlString;

                                uri = Uri.parse(urlWithScheme);
                            }

                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
                            controller.getCurrentActivity().startActivity(browserIntent);
                        }
                    }
                };

                sb.setSpan(clickSpan, range.location, range.location + range.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sb.setSpan(fcs, range.location, range.location + range.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                index++;
            }
        }

        return sb;
    }

    /**
     * Names longer than 15 characters are cut to 12 plus "...", so a 20-character name shows as 15
     * characters. When status_created_at is set, two spaces and the relative date from
     * formatDateForDate follow. The name is colored with normalRankNameColor and the date with
     * dateColor.
     */
    public static SpannableString addClickableSpanForStatusAuthorLbl(ACGameAccount gameAccount) {
        String authorString = gameAccount.displayName();
        if (authorString.length() > 15) {
            authorString = authorString.substring(0, 12);
            authorString = String.format("%s...", authorString);
        }
        String dateString = null;
        String content;
        if (gameAccount.status_created_at == null) {
            content = authorString;
        } else {
            dateString = formatDateForDate(gameAccount.status_created_at, new Date());
            content = String.format("%s  %s", authorString, dateString);
        }
        SpannableString sb = new SpannableString(content);

        ForegroundColorSpan fcs = new ForegroundColorSpan(ACController.normalRankNameColor);
        ForegroundColorSpan dateFcs = new ForegroundColorSpan(ACController.dateColor);

        // content always starts with authorString, so the first occurrence is at index 0.
        GDRange authorGDRange = rangeOfString(content, authorString);
        sb.setSpan(fcs, authorGDRange.location, authorGDRange.location + authorGDRange.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (gameAccount.status_created_at != null) {
            // Searching from the end finds the trailing date even when the same text also appears
            // inside the name.
            GDRange dateGDRange = lastRangeOfString(content, dateString);
            sb.setSpan(dateFcs, dateGDRange.location, dateGDRange.location + dateGDRange.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return sb;
    }

    /**
     * A zero-length AlphaAnimation with fillAfter keeps the view drawn at this alpha after the
     * animation ends. The view's own alpha property is left unchanged, and any later animation on
     * the view replaces this effect.
     */
    public static void setAlphaForView(View v, float alpha) {
        AlphaAnimation animation = new AlphaAnimation(alpha, alpha);
        animation.setDuration(0);
        animation.setFillAfter(true);
        v.startAnimation(animation);
    }

    /**
     * Focus is requested first because the input method shows the keyboard for the focused view.
     * SHOW_IMPLICIT is only a request, and the system may decline it.
     */
    public static void displayKeyboard(EditText editText, Context context) {
        editText.requestFocus();

        InputMethodManager imm =
                (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);

        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);

    }

    /**
     * The window token comes from the EditText, so the view must be attached to a window for the
     * keyboard to be hidden.
     */
    public static void closeKeyboard(EditText editText, Context context) {
        editText.clearFocus();

        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);

        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * Lists are equal only if they have the same size and each pair of elements at the same index
     * is equal, so [1, 2] against [2, 1] gives false. Both lists must be non-null, and a null
     * element in l1 throws on equals.
     */
    public static boolean compareList(List l1, List l2) {
        boolean res = false;

        if (l1.size() == l2.size()) {
            for (int i = 0; i < l1.size(); i++) {
                if (!l1.get(i).equals(l2.get(i))) {
                    return false;
                }
            }

            return true;
        }

        return res;
    }

    /**
     * Patterns passed to GDParser.stringFromDate. Same-day cases show only the time, same-year
     * cases add month and day, and earlier years show the full day/month/year with the time.
     */
    private static final String MINUTE_FORMAT   = "HH:mm";
    private static final String SECOND_FORMAT   = "HH:mm";
    private static final String HOUR_FORMAT     = "HH:mm";
    private static final String DAY_FORMAT1     = "MMM dd', 'HH:mm";
    private static final String DAY_FORMAT2     = "MMM dd', 'HH:mm";
    private static final String MONTH_FORMAT    = "MMM dd', 'HH:mm";
    private static final String YEAR_FORMAT     = "dd/MM/yyyy', 'HH:mm";

    /**
     * A key looked up through localize, so the shown text comes from the localized-string table
     * when it has an entry.
     */
    private static final String JUST_NOW  = "txt:just_now";

    /**
     * Compares calendar fields from coarsest to finest and picks the format for the first field
     * where currentDate is ahead. Example: a date of 1 Jan checked on 3 Jan of the same year has a
     * day-of-year difference of 2, so DAY_FORMAT1 is used. A date of 10:05 checked at 11:00 on the
     * same day has an hour difference of 1, so it shows "10:05". When every field matches down to
     * the second, the localized just-now text is returned.
     */
    public static String formatDateForDate(Date date, Date currentDate) {
        String dateString;

        Calendar cal = getCalendar(date);

        Calendar currentCal = getCalendar(currentDate);

        if (currentCal.get(Calendar.YEAR) > cal.get(Calendar.YEAR)) {
            dateString = GDParser.stringFromDate(date, Utils.YEAR_FORMAT);
        } else if (currentCal.get(Calendar.MONTH) > cal.get(Calendar.MONTH)) {
            dateString = GDParser.stringFromDate(date, Utils.MONTH_FORMAT);
        } else if (currentCal.get(Calendar.DAY_OF_YEAR) - cal.get(Calendar.DAY_OF_YEAR) >= 2) {
            dateString = GDParser.stringFromDate(date, Utils.DAY_FORMAT1);
        } else if (currentCal.get(Calendar.DAY_OF_YEAR) - cal.get(Calendar.DAY_OF_YEAR) >= 1) {
            dateString = GDParser.stringFromDate(date, Utils.DAY_FORMAT2);
        } else if (currentCal.get(Calendar.HOUR_OF_DAY) - cal.get(Calendar.HOUR_OF_DAY) >= 1) {
            dateString = GDParser.stringFromDate(date, Utils.HOUR_FORMAT);
        } else if (currentCal.get(Calendar.MINUTE) - cal.get(Calendar.MINUTE) >= 1) {
            dateString = GDParser.stringFromDate(date, Utils.MINUTE_FORMAT);
        } else if (currentCal.get(Calendar.SECOND) - cal.get(Calendar.SECOND) >= 1) {
            dateString = GDParser.stringFromDate(date, Utils.SECOND_FORMAT);
        } else {
            dateString = Utils.localize(JUST_NOW);
        }

        return dateString;
    }

    /**
     * Uses the US locale with the device's default time zone. The locale affects calendar rules
     * such as the first day of the week, not the time zone.
     */
    public static Calendar getCalendar(Date date) {
        Calendar cal = Calendar.getInstance(Locale.US);
        cal.setTime(date);
        return cal;
    }

    /**
     * Shows the error message as it is, without localizing it. The OK button has no listener and
     * only closes the dialog.
     */
    public static void showErrorAlert(GDError error, Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(localize("Error"))
                .setMessage(error.getMessage())
                .setPositiveButton(localize("Ok"), null)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * The retry button has no click listener; the block runs from the dismiss listener instead. So
     * it fires on any dismissal, whether by the button, the back key or a tap outside the dialog.
     */
    public static void showErrorAlertForRetry(GDError error, final Block block, Activity activity) {
        AlertDialog alertDialog = new AlertDialog.Builder(activity)
                .setTitle(localize("Error"))
                .setMessage(localize(error.getMessage()))
                .setPositiveButton(localize("btn:retry"), null)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();

        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (block != null) {
                    block.block();
                }
            }
        });
    }

    /**
     * Errors carrying CancellationCode are dropped silently. Other errors are localized and shown
     * on whichever of mainView and loginRegisterMainView exist, or on both.
     */
    public static void showError(GDError error, ACController controller) {
        if (error.getCode() != GDError.CancellationCode) {
            if (controller.mainView != null) {
                controller.mainView.showError(localize(error.getMessage()));
            }

            if (controller.loginRegisterMainView != null) {
                controller.loginRegisterMainView.showError(localize(error.getMessage()));
            }
        }
    }

    /**
     * Returns 0 when mainView is absent. Passing that id back to updateProgress or hideProgress is
     * harmless, because they do nothing without mainView either.
     */
    public static int startShowProgress(String text, ACController controller) {
        if (controller.mainView != null) {
            return controller.mainView.startShowProgress(text);
        }
        return 0;
    }

    public static void updateProgress(String text, float value, int progressId, ACController controller) {
        if (controller.mainView != null) {
            controller.mainView.showProgress(text, value, progressId);
        }
    }

    public static void hideProgress(int progressId, ACController controller) {
        if (controller.mainView != null) {
            controller.mainView.hideProgress(progressId);
        }
    }

    /**
     * Scales only the alpha channel and rounds the result. Example: 0x80FF0000 with factor 0.5
     * gives alpha 128 * 0.5 = 64, which is 0x40FF0000.
     */
    public static int adjustAlpha(int color, float factor) {
        int alpha = Math.round(GDColor.alpha(color) * factor);
        int red = GDColor.red(color);
        int green = GDColor.green(color);
        int blue = GDColor.blue(color);
        return GDColor.argb(alpha, red, green, blue);
    }

    /**
     * Maps "bold", "normal", "light" and "ultralight" to the font family names held by
     * ACController. Any other weight returns null. fontWeight must be non-null.
     */
    public static Typeface getFallbackFont(String fontWeight) {
        Typeface tf = null;
        if (fontWeight.equals("bold")) {
            tf = Typeface.create(ACController.boldFontName, Typeface.BOLD);
        } else if (fontWeight.equals("normal")) {
            tf = Typeface.create(ACController.fontName, Typeface.NORMAL);
        } else if (fontWeight.equals("light")) {
            tf = Typeface.create(ACController.lightFontName, Typeface.NORMAL);
        } else if (fontWeight.equals("ultralight")) {
            tf = Typeface.create(ACController.ultraLightFontName, Typeface.NORMAL);
        }

        return tf;
    }

    /**
     * Typeface.createFromFile needs a file path, so the raw resource is copied to a cache file
     * named after the current time in milliseconds, loaded from there, and then deleted. A missing
     * resource or an IO error falls back to getFallbackFont.
     */
    public static Typeface getFontFromRes(int resource, String fontWeight, Context context)
    {
        InputStream is = null;
        try {
            is = context.getResources().openRawResource(resource);
        }
        catch(Resources.NotFoundException e) {
            Log.e("avachat", "Could not find font in resources!");
            return getFallbackFont(fontWeight);
        }

        String outPath = context.getCacheDir() + "/tmp" + System.currentTimeMillis() + ".raw";

        try
        {
            // The buffer is sized from available(), and the loop copies chunks until read returns
            // 0 or -1.
            byte[] buffer = new byte[is.available()];
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(outPath));

            int l = 0;
            while((l = is.read(buffer)) > 0)
                bos.write(buffer, 0, l);

            bos.close();
            is.close();

            // The Typeface has been built by this point, so the temporary copy is no longer needed
            // and is deleted.
            Typeface tf = Typeface.createFromFile(outPath);

            // clean up
            new File(outPath).delete();

            return tf;
        }
        catch (IOException e)
        {
            Log.e("avachat", "Error reading in font!");
            return getFallbackFont(fontWeight);
        }
    }

    /**
     * Expects a map element, where linked="true" selects a LinkedHashMap that keeps entry order,
     * containing entry elements with a key attribute and text content. An entry with no text is
     * stored with a null value. The whole result is null if any entry lacks a key or any exception
     * occurs, including an entry that appears before the map element.
     */
    public static Map<String, String> getHashMapResource(Context context, int hashMapResId) {
        Map<String, String> map = null;
        XmlResourceParser parser = context.getResources().getXml(hashMapResId);
        String key = null, value = null;
        try {
            for (int eventType=parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                if (eventType == XmlPullParser.START_DOCUMENT) {
                    Log.d("utils","Start document");
                } else if (eventType == XmlPullParser.START_TAG) {
                    if (parser.getName().equals("map")) {
                        boolean isLinked = parser.getAttributeBooleanValue(null, "linked", false);
                        if (isLinked) {
                            map = new LinkedHashMap<String, String>();
                        } else {
                            map = new HashMap<String, String>();
                        }
                    } else if (parser.getName().equals("entry")) {
                        key = parser.getAttributeValue(null, "key");
                        if (null == key) {
                            parser.close();
                            return null;
                        }
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    if (parser.getName().equals("entry")) {
                        map.put(key, value);
                        // Resetting the key means text events outside an entry, such as whitespace
                        // between tags, are not taken as the next value.
                        key = null;
                        value = null;
                    }
                } else if (eventType == XmlPullParser.TEXT) {
                    if (null != key) {
                        value = parser.getText();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            parser.close();
        }

        return map;
    }

    /**
     * Looks the string up in ACController's localized-string map. A missing key returns the input
     * itself, so untranslated keys are shown as written.
     */
    public static String localize(String string) {

        String res = ACController.getLocalizedStrings().get(string);
        if (res == null) {
            res = string;
        }else{
            if(res.equals("Không tìm thấy hội thoại")){
                Log.d("avachat", "here");
            }
        }

        return res;
    }

    /**
     * Logs whether the calling thread's Looper is the main one, as a debug aid.
     */
    public static void logIsMainThread() {
        Log.d("avachat", "is main thread " + (Looper.myLooper() == Looper.getMainLooper()));
    }

    public interface BooleanBlock {
        void block (boolean status);
    }

    /**
     * A no-argument callback; showErrorAlertForRetry calls it when its dialog is dismissed.
     */
    public interface Block {
        void block();
    }

    /**
     * Both arguments are null when the login dialog closes without OK being pressed.
     */
    public interface UsernamePasswordBlock {
        void block(String username, String pasword);
    }

    /**
     * Receives the typed text on OK, and null on Cancel or any other dismissal.
     */
    public interface PlainTextInputBlock {
        void block(String input);
    }

    /**
     * Puts the delimiter only between elements, so ["a","b","c"] with "," gives "a,b,c" and an
     * empty array gives "". A null element is appended as the text "null".
     */
    public static String join(String delimiter, String[] elements) {
        StringBuilder sb = new StringBuilder();
        boolean isFirstTime = true;

        for (String e : elements) {
            if (isFirstTime) {
                isFirstTime = false;
            } else {
                sb.append(delimiter);
            }

            sb.append(e);
        }

        return sb.toString();
    }

    /**
     * The List version of join, with the same rules.
     */
    public static String join(String delimiter, List<String> elements) {
        StringBuilder sb = new StringBuilder();
        boolean isFirstTime = true;

        for (String e : elements) {
            if (isFirstTime) {
                isFirstTime = false;
            } else {
                sb.append(delimiter);
            }

            sb.append(e);
        }

        return sb.toString();
    }

    /**
     * Splits on runs of '|', so "add_account|bob||ann" gives action "add_account" and objects
     * ["bob","ann"], which are inserted as "bob,ann". An unknown action returns null. The
     * single-object actions need at least one object, or get(0) throws. Input made only of '|'
     * splits into no tokens and is returned unchanged.
     */
    public static String displayStringFromActionMessageString(String inputString) {
        String[] tokens = inputString.split("\\|+");
        String resultString = null;

        if (tokens.length > 0) {
            String action = tokens[0];
            List<String> objects = new ArrayList<String>(Arrays.asList(tokens));
            // remove(Object) drops the first equal element, which is token 0, the action itself.
            objects.remove(action);

            if (action.equals("add_account")) {
                resultString = String.format(localize("txt:add_user_to_conversation_args"), Utils.join(",", objects));
            } else if (action.equals("remove_account")) {
                resultString = String.format(localize("txt:remove_user_from_conversation_args"), Utils.join(",", objects));
            } else if (action.equals("change_name")) {
                resultString = String.format(localize("txt:change_name_conversation_args"), objects.get(0));
            } else if (action.equals("change_avatar")) {
                resultString = String.format(localize("txt:change_avatar_conversation_args"), objects.get(0));
            } else if (action.equals("create_guild")) {
                resultString = String.format(localize("txt:create_guild_args"), objects.get(0));
            } else if (action.equals("promote_account")) {
                resultString = String.format(localize("txt:promote_args"), objects.get(0));
            } else if (action.equals("demote_account")) {
                resultString = String.format(localize("txt:demote_args"), objects.get(0));
            } else if (action.equals("change_guild_owner")) {
                resultString = String.format(localize("txt:change_guild_owner_args"), objects.get(0));
            }
        } else {
            resultString = inputString;
        }

        return resultString;
    }

    /**
     * A fixed prefix that is combined with the device identifier to form the key argument for
     * SimpleCrypto.
     */
    private static final String key = "<ENCRYPTION_KEY>";

    /**
     * The same prefix-plus-identifier argument must be used for decryption, so text encrypted on
     * one device depends on getDeviceIdentifier returning the same value when it is read back.
     */
    public static String encryptedString(String string, Context context) {
        return SimpleCrypto.encrypt(String.format("%s%s", key, getDeviceIdentifier(context)), string);
    }

    public static String decryptedString(String string, Context context) {
        return SimpleCrypto.decrypt(String.format("%s%s", key, getDeviceIdentifier(context)), string);
    }

    /**
     * MODE_PRIVATE replaces any existing file with this name. The encrypted text is written in the
     * platform default charset. Any exception is logged and reported as false.
     */
    public static boolean writeEncryptedStringToFile(String string, String fileName, Context context) {
        boolean res = false;
        try {
            FileOutputStream outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            outputStream.write(encryptedString(string, context).getBytes());
            outputStream.close();
            res = true;
        } catch (Exception e) {
            Log.d("avachat", "cannot write key file");
        }

        return res;
    }

    /**
     * Looks in getFilesDir, the same directory that openFileOutput and openFileInput use.
     */
    public static boolean isFileExist(Context context, String fileName) {
        File f = new File(String.format("%s/%s", context.getFilesDir(), fileName));
        return f.exists();
    }

    /**
     * The result of renameTo is ignored, so a failed rename goes unreported.
     */
    public static void renameFile(Context context, String pathOld, String pathNew) {
        String fullPathOld = String.format("%s/%s", context.getFilesDir(), pathOld);
        String fullPathNew = String.format("%s/%s", context.getFilesDir(), pathNew);

        File fileOld = new File(fullPathOld);
        File fileNew = new File(fullPathNew);

        fileOld.renameTo(fileNew);
    }

    /**
     * Lines are concatenated without their line breaks before decryption. A missing file gives
     * null. An IO error part-way through still decrypts whatever was read before it.
     */
    public static String loadStringFromEncryptedFile(String fileName, Context context) {
        String res = null;
        try {
            FileInputStream fis = context.openFileInput(fileName);

            InputStreamReader isr = new InputStreamReader ( fis ) ;
            BufferedReader bufferedReader = new BufferedReader ( isr ) ;

            StringBuilder sb = new StringBuilder();
            String line;
            try {
                while ((line = bufferedReader.readLine()) != null) {
                    sb.append(line);
                }
                bufferedReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            res = decryptedString(sb.toString(), context);
        } catch (FileNotFoundException e) {
            Log.d("avachat", "not found key file");
        }

        return res;
    }

    /**
     * Same as writeEncryptedStringToFile but writes the text unencrypted. Failures are swallowed
     * silently and only show as a false result.
     */
    public static boolean writeStringToFile(String string, String fileName, Context context) {
        boolean res = false;
        try {
            FileOutputStream outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            outputStream.write(string.getBytes());
            outputStream.close();
            res = true;
        } catch (Exception e) {
        }

        return res;
    }

    /**
     * A missing file gives null, and getDeviceIdentifier relies on that null to know it must
     * create the "udid" file. An existing empty file gives "".
     */
    public static String loadStringFromFile(String fileName, Context context) {
        String res = null;
        try {
            FileInputStream fis = context.openFileInput(fileName);

            InputStreamReader isr = new InputStreamReader ( fis ) ;
            BufferedReader bufferedReader = new BufferedReader ( isr ) ;

            StringBuilder sb = new StringBuilder();
            String line;
            try {
                while ((line = bufferedReader.readLine()) != null) {
                    sb.append(line);
                }
                bufferedReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            res = sb.toString();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return res;
    }

    /**
     * path is a file name relative to the app's files directory, as Context.deleteFile expects.
     * Its boolean result is ignored.
     */
    public static void removeFileAtPath(String path, Context context) {
        context.deleteFile(path);
    }

    /**
     * Tries sources in order: ANDROID_ID, then TelephonyManager's device id, then the stored
     * "udid" file. If all three are null, it makes a 10-character random string and saves it as
     * "udid" so later calls return the same value.
     */
    public static String getDeviceIdentifier(Context context) {
        final String android_id = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        String uuid = android_id;

        if (uuid == null) {
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            uuid = tm.getDeviceId();
        }

        if (uuid == null) {
            uuid = loadStringFromFile("udid", context);

            if (uuid == null) {
                uuid = randomString(10);

                writeStringToFile(uuid, "udid", context);
            }
        }

        return uuid;
    }

    /**
     * Each character is drawn independently and uniformly by SecureRandom from the 62 letters and
     * digits. A len of 0 gives "".
     */
    public static String randomString(int len ){
        String letters = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder sb = new StringBuilder( len );

        Random r = new SecureRandom();

        for( int i = 0; i < len; i++ ) {
            sb.append( letters.charAt( r.nextInt(letters.length()) ) );
        }

        return sb.toString();
    }

    /**
     * Delegates to the full overload with an empty title and the localized username/password
     * prompt.
     */
    public static void displayUsernamePasswordDialog(Activity activity, ACController controller, final UsernamePasswordBlock block) {
        displayUsernamePasswordDialog(activity, controller, "", localize("txt:input_username_password"), block);
    }

    /**
     * A single-field text dialog. OK passes the typed text, which may be empty; Cancel passes
     * null, and so does any other dismissal such as the back key or a tap outside.
     */
    public static void displayPlainTextDialog(Context context, String title, String message, final PlainTextInputBlock block) {
        LinearView fullView = new LinearView(context);
        fullView.setOrientation(LinearLayout.VERTICAL);

        final EditText usernameInput = new EditText(context);
        usernameInput.setInputType(InputType.TYPE_CLASS_TEXT);
        usernameInput.setBackgroundColor(Color.WHITE);
        usernameInput.setTextColor(Color.BLACK);

        LinearViewUtils.setLayoutWidth(usernameInput, ViewGroup.LayoutParams.MATCH_PARENT);
        LinearViewUtils.setLayoutHeight(usernameInput, ViewGroup.LayoutParams.MATCH_PARENT);

        fullView.addView(usernameInput);

        // A one-element array so the anonymous listeners can set it. The button handlers run
        // before the dialog dismisses itself, so setting the flag there keeps the dismiss listener
        // from calling the block a second time.
        final boolean[] alreadyDismiss = new boolean[1];

        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(fullView)
                .setMessage(message)
                .setPositiveButton(localize("Ok"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alreadyDismiss[0] = true;
                        if (block != null) {
                            block.block(usernameInput.getText().toString());
                        }
                    }
                })
                .setNegativeButton(localize("Cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alreadyDismiss[0] = true;
                        if (block != null) {
                            block.block(null);
                        }
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_info)
                .show();

        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!alreadyDismiss[0]) {
                    if (block != null) {
                        block.block(null);
                    }
                }
            }
        });
    }

    /**
     * OK and forget-password are plain Buttons inside the custom view, not dialog buttons, so the
     * OK handler has to dismiss the dialog itself. The block receives the username and password
     * only through OK; otherwise the dismiss listener passes nulls.
     */
    public static void displayUsernamePasswordDialog(Context context, final ACController controller, String title,
                                                     String message, final UsernamePasswordBlock block) {
        LinearView fullView = new LinearView(context);
        fullView.setOrientation(LinearLayout.VERTICAL);

        final EditText usernameInput = new EditText(context);
        usernameInput.setInputType(InputType.TYPE_CLASS_TEXT);
        usernameInput.setBackgroundColor(Color.WHITE);
        usernameInput.setTextColor(Color.BLACK);
        usernameInput.setHint(localize("Username"));

        LinearViewUtils.setLayoutWidth(usernameInput, ViewGroup.LayoutParams.MATCH_PARENT);
        // A height of 0 with weight 1 splits the vertical space evenly among the four children.
        LinearViewUtils.setLayoutHeight(usernameInput, 0);
        LinearViewUtils.setLayoutWeight(usernameInput, 1.0f);

        final EditText passwordInput = new EditText(context);
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordInput.setBackgroundColor(Color.WHITE);
        passwordInput.setTextColor(Color.BLACK);
        passwordInput.setHint(localize("Password"));

        LinearViewUtils.setLayoutWidth(passwordInput, ViewGroup.LayoutParams.MATCH_PARENT);
        LinearViewUtils.setLayoutHeight(passwordInput, 0);
        LinearViewUtils.setLayoutWeight(passwordInput, 1.0f);

        final Button okBtn = new Button(context);
        okBtn.setText(localize("Ok"));
        LinearViewUtils.setLayoutWidth(okBtn, ViewGroup.LayoutParams.MATCH_PARENT);
        LinearViewUtils.setLayoutHeight(okBtn, 0);
        LinearViewUtils.setLayoutWeight(okBtn, 1.0f);

        final Button forgetBtn = new Button(context);
        forgetBtn.setText(localize("btn:forget_password"));
        LinearViewUtils.setLayoutWidth(forgetBtn, ViewGroup.LayoutParams.MATCH_PARENT);
        LinearViewUtils.setLayoutHeight(forgetBtn, 0);
        LinearViewUtils.setLayoutWeight(forgetBtn, 1.0f);

        fullView.addView(usernameInput);
        fullView.addView(passwordInput);
        fullView.addView(okBtn);
        fullView.addView(forgetBtn);

        final boolean[] alreadyDismiss = new boolean[1];
        final boolean[] shouldShowForgetPassword = new boolean[1];

        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setView(fullView)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!shouldShowForgetPassword[0]) {
                    if (!alreadyDismiss[0]) {
                        if (block != null) {
                            block.block(null, null);
                        }
                    }
                }
            }
        });

        // Passes the shared alreadyDismiss flag, this dialog and every argument this method
        // received to ForgetPasswordClickListener.
        forgetBtn.setOnClickListener(new ForgetPasswordClickListener(alreadyDismiss, dialog, controller, context, title, message, block));

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set before dismiss() because the dismiss listener would otherwise
                // also call the block, with nulls.
                alreadyDismiss[0] = true;
                dialog.dismiss();

                if (block != null) {
                    block.block(usernameInput.getText().toString(), passwordInput.getText().toString());
                }
            }
        });
    }

    /**
     * Asks for an email address in a plain-text dialog on the current activity. The entered text,
     * or null, goes to a ResetPasswordEmailBlock built with controller and block.
     */
    public static void displayForgetPasswordDialog(final ACController controller, final BooleanBlock block) {
        displayPlainTextDialog(controller.getCurrentActivity(), "", localize("txt:input_email_address"), new ResetPasswordEmailBlock(controller, block));
    }

    /**
     * A String is parsed, so "42" gives 42. A Double is truncated, so 3.9 gives 3. Any other
     * Number uses longValue. A parse failure, a non-Number value or null all give 0, because the
     * exception is caught.
     */
    public static Long castLong(Object value){
        Long output = new Long(0);
        try {
            if(value instanceof  String){
                output = Long.parseLong((String)value);
            }
            else if(value instanceof  Double){
                output = ((Double)value).longValue();
            }
            else{
                Number aNumber = ((Number)value);
                output = aNumber.longValue();
            }
        }
        catch (Exception e){

        }
        return output;
    }

    /**
     * Measures the text's bounding box, adds 5 and converts the result with RltViewUtils.dpFromPx,
     * never returning below 0. Null or empty text returns dpFromPx(5).
     */
    public static int rltWidthForText(TextPaint textPaint, String text) {
        int res = 0;

        if (text == null || text.equals("")) {
            res = RltViewUtils.dpFromPx(5);
        } else {
            Rect bounds = new Rect();
            textPaint.getTextBounds(text, 0, text.length(), bounds);
            res = bounds.width() + 5;
            res = RltViewUtils.dpFromPx(res);
            res = Math.max(0, res);
        }

        return res;
    }
}
