package com.pelvino.tritonsdk;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Patterns;
import android.view.Surface;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public final class TritonUtil {
	
	/* _________________ Constants _________________ */
	public static final String TAG = "ba";
	/**
	 * A shared SimpleDateFormat is not thread-safe; concurrent callers need their own instance, as
	 * parseUtcTimestamp creates one.
	 */
	public static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

	/* _________________ Methods _________________ */
	private TritonUtil() {
		
	}
	
	/* _________________ Numeric Utils _________________ */

	public static long millisToHours(long unixtime) {
		// Integer division truncates toward zero, so 7199999 ms gives 1 hour, and negative inputs
		// round toward zero.
		return unixtime / (60 * 60 * 1000);
	}

	public static long millisToMinutes(long unixtime) {
		return unixtime / (60 * 1000);
	}

	public static long normalizeTimeGmt(long unixTime) {
		Date date = new Date(unixTime);

		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"yyyy/MM/dd HH:mm:ss", Locale.US);
		// Zero and negative values skip the shift and come back unchanged.
		if (unixTime > 0){
			simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
			// Formats the instant as GMT wall-clock text, then reparses that text in the default
			// zone, shifting the value by the device's GMT offset; for example, at GMT+2 the input
			// 7200000 formats as 02:00 and reparses as 0.
			Date newDate = new Date(simpleDateFormat.format(date));
			return newDate.getTime();
		}else {
			return date.getTime();
		}

	}

	/**
	 * Parses the value as a float value. If the value is not parsable, 
	 * then this method will return the {@code defaultValue}. 
	 * @param value
	 * @param defaultValue
	 * @return
	 */
	public static float parseFloat(String value, float defaultValue) {
		float result = 0;
		try {
			// The literal text "null" is treated like a missing value and yields defaultValue.
			if (!TextUtils.isEmpty(value) && !value.equals("null")) {
				result = Float.parseFloat(value);
			} else {
				result = defaultValue;
			}
		} catch (Exception ignored) {
			result = defaultValue;
		}
		return result;
	}

	/**
	 * Parses the value as a long value. If the value is not parsable, 
	 * then this method will return the {@code defaultValue}.
	 * @param value
	 * @param defaultValue
	 * @return
	 */
	public static long parseLong(String value, long defaultValue) {
		long result = 0;
		try {
			if (!TextUtils.isEmpty(value) && !value.equals("null")) {
				result = Long.parseLong(value);
			} else {
				result = defaultValue;
			}
		} catch (Exception ignored) {
			result = defaultValue;
		}
		return result;
	}

	/**
	 * Parses the value as a int value. If the value is not parsable, 
	 * then this method will return the {@code defaultValue}. 
	 * @param value
	 * @param defaultValue
	 * @return
	 */
	public static int parseInt(String value, int defaultValue) {
		int result = 0;
		try {
			if (!TextUtils.isEmpty(value) && !value.equals("null")) {
				result = Integer.parseInt(value);
			} else {
				result = defaultValue;
			}
		} catch (Exception ignored) {
			result = defaultValue;
		}
		return result;
	}

	/**
	 * Parses the value as a boolean value. If the value is not parsable, 
	 * then this method will return the {@code defaultValue}.
	 * 
	 * @param value
	 * @param defaultValue
	 * @return
	 */
	public static boolean parseBool(String value, boolean defaultValue) {
		boolean result = false;
		try {
			if (TextUtils.isEmpty(value) || value.equals("null")) {
				result = defaultValue;
			} else if (value.equals("1")) {
				result = true;
			} else if (value.equals("0")) {
				result = false;
			} else if (value.equalsIgnoreCase("yes")) {
				result = true;
			} else if (value.equalsIgnoreCase("no")) {
				result = false;
			} else if (value.equalsIgnoreCase("true")) {
				result = true;
			} else if (value.equalsIgnoreCase("false")) {
				result = false;
			} else {
				// Boolean.parseBoolean returns false for any other text, so unknown words give
				// false, not defaultValue.
				result = Boolean.parseBoolean(value);
			}
		} catch (Exception ignored) {
			result = defaultValue;
		}
		return result;
	}

	/* _________________ String Utils _________________ */
	/**
	 * A random UUID as a string.
	 * */
	public static String randomId() {
		return "" + UUID.randomUUID();
	}
	/**
	 * Maps an IM type to the directory its files are stored in; unmapped types give the documents directory.
	 * */
	public static String getImTypeValue(MOCA_IM_TYPE type){
		String imType;

		switch (type) {
			case Text:
				imType = SdkFileUtils.getDocsDir();
				break;

			case Picture:
				imType = SdkFileUtils.getImagesDir();
				break;

			case Audio:
				imType = SdkFileUtils.getAudiosDir();
				break;

			case Video:
				imType = SdkFileUtils.getVideosDir();
				break;

			case DocShare:
				imType = SdkFileUtils.getDocShareDir();
				break;

			default:
				imType = SdkFileUtils.getDocsDir();
				break;

		}
		return imType;
	}


	public static boolean isNotEqual(String s1, String s2) {
		if (TextUtils.isEmpty(s1) && TextUtils.isEmpty(s2)) {
			return false;
		} else if (!TextUtils.isEmpty(s1) && TextUtils.isEmpty(s2)) {
			return true;
		} else if (TextUtils.isEmpty(s1) && !TextUtils.isEmpty(s2)) {
			return true;
		} else if (!s1.equals(s2)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Returns "" if value is null, otherwise value.
	 * */
	public static String nullToEmpty(String value){
		return value == null ? "" : value;
	}
	
	public static boolean isValidUsername(String userName) {
		// Length must be 6 to 19 characters inclusive, with no '*' or '#'.
		if (!TextUtils.isEmpty(userName) && userName.length() < 20
				&& !userName.contains("*") && !userName.contains("#")
				&& userName.length() > 5) {
			return true;
		}
		return false;
	}
	public static boolean isValidEmail(CharSequence target) {
		return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}


	public static String md5Hex(final String message){
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset, so non-ASCII text hashes to whatever
			// bytes that charset produces.
			md.update(message.getBytes());
			byte[] bytes = md.digest();

			StringBuilder stringBuilder = new StringBuilder();
			for (byte b : bytes) {
				// Masking with 0xFF keeps negative bytes from producing "ffffffxx"; the loop pads
				// values below 0x10, so 0x0a becomes "0a".
				String str = Integer.toHexString(0xFF & b);
				while (str.length() < 2) {
					str = "0" + str;
				}
				stringBuilder.append(str);
			}
			return stringBuilder.toString();
		}
		catch (Exception e){
			return "";
		}
	}

	public static String formatPhoneNumber(String phoneNumber) {
		String plus = "+";

		if (!TextUtils.isEmpty(phoneNumber)){

			// Only digits are kept; "+44 (20) 123" gives "+4420123", and "555-1234" with no
			// leading plus gives "+15551234".
			String number = phoneNumber.replaceAll("[\\D]", "");
			if (!phoneNumber.startsWith(plus)) {
				plus = "+1";
			}

			String finalPhoneNumber = plus + number;
			return finalPhoneNumber;
		}else {
			// null or "" is returned as is, not "+".
			return phoneNumber;
		}

	}

	/**
	 * Returns the text that is between 'open' and 'close' values.
	 * For example, if text is "the cow nose is cold", open is
	 * "cow", and close is "is", then this method will return the
	 * value contained between "cow" and "is", which results in 
	 * the text " nose " (note the spaces around "nose": these spaces 
	 * were previously between 'open' and 'close').
	 * */
	public static String substringBetween(String text, String open, String close){
		if (TextUtils.isEmpty(text))
			return "";


		int openPos = 0;

		if (!TextUtils.isEmpty(open)){
			openPos = text.indexOf(open);
			if (openPos != -1) {
				openPos += open.length();
			}
			else {
				return "";
			}
		}

		// An empty open string starts the search at 0; a null close would throw here.
		int closePos = text.indexOf(close, openPos);
		if (closePos != -1) {
			return text.substring(openPos, closePos);
		}
		// A missing close returns everything after open.
		return text.substring(openPos);
	}

	public static ArrayList<String> splitCommaList(String list){
		ArrayList<String> buddies = new ArrayList<String>();

		if (!TextUtils.isEmpty(list)) {
			// Entries are trimmed, blanks are dropped and duplicates keep only their first
			// position, so "a, b,,a" gives [a, b].
			for (String buddy : list.split(",")) {
				if (!TextUtils.isEmpty(buddy)){
					buddy = buddy.trim();

					if (!buddy.isEmpty() && !buddies.contains(buddy)) {
						buddies.add(buddy);
					}
				}

			}
		}
		return buddies;
	}

	public static String generateUuidWithPrefix(String prefix){
		String id = prefix + UUID.randomUUID();
		// The result is capped at 36 characters, the length of a bare UUID string, so a longer
		// prefix cuts off the tail of the UUID and leaves less randomness.
		if (id.length() > 36){
			id = id.substring(0, 36);
		}
		return id;
	}

	/**
	 * <p>Compress the value or decompress the value.</p>
	 * 
	 * <p>Use <code>deflateToBase64(byte[] data)</code> for compressing.</p>
	 * <p>Use <code>decompressText(String value)</code> for decompressing.</p>
	 * 
	 * <p><b>This method is not a 1-to-1 inverse operation.
	 * <p>For example compressOrDecompress(false, text) may not
	 * return the same value as <code>text</code> was before compressing.
	 * */
	public static String compressOrDecompress(boolean compress, String value) {
		String processedText = value;
		try {
			if (!TextUtils.isEmpty(value)) {
				if (compress){
					processedText = deflateToBase64(value.getBytes());
				}
				else {
					processedText = decompressText(value);
				}
			}

		} catch (Exception e) {
			// Any exception gives "", not the original value; null and "" pass through unchanged.
			processedText = "";
		}

		return processedText;
	}
	/**
	 * Decompresses {@code text} and returns the result.
	 * This method does not throw an exception if decompressing fails;
	 * instead, it will return original {@code text} if
	 * it fails to decompress.
	 * If text is null or empty, then this method returns "".
	 * */
	public static String decompressText(String text){
		if (TextUtils.isEmpty(text))
			return ""; //nothing to decompress

		byte[] buffer = null;
		ByteArrayOutputStream output = null;

		try {
			byte[] input = text.getBytes();
			byte[] blob = Base64.decode(input, Base64.NO_WRAP);

			Inflater decompresser = new Inflater();
			decompresser.setInput(blob);
			output = new ByteArrayOutputStream();
			// The buffer is capped by the encoded input's length, so a one-byte input gives a
			// one-byte buffer; inflate then takes many passes but still drains fully because it is
			// called until finished.
			buffer = new byte[Math.min(4096, input.length)];

			// A truncated or corrupt stream never reaches finished; inflate then returns 0 with
			// needsInput true, so the loop stops there and the original text is returned.
			while (!decompresser.finished()) {
				int bytesCount = decompresser.inflate(buffer);
				if (bytesCount == 0 && (decompresser.needsInput() || decompresser.needsDictionary())) {
					output.reset();
					break;
				}
				output.write(buffer, 0, bytesCount);
			}
		} catch (Exception ex) {

		} finally {
			if (output != null) {
				try {
					output.close();
				} catch (Exception e) {

				}
			}
		}

		// decompressed value
		String decompressed = text;
		// An empty output, whether from a failure or from a stream that inflates to nothing, makes
		// this method return the input text unchanged, so plain text passes through as itself.
		if ((output != null) && (output.size() != 0)) {
			decompressed = new String(output.toByteArray());
		}

		return decompressed;
	}

	private static String deflateToBase64(byte[] input) {
		byte[] truncatedOutput = null;
		ByteArrayOutputStream os = null;
		try {
			Deflater compresser = new Deflater();
			compresser.setLevel(Deflater.BEST_SPEED);
			compresser.setInput(input);
			compresser.finish();
			// Input is non-empty here because compressOrDecompress checks it; an empty array would
			// make a zero-length buffer and deflate would return 0 forever.
			byte[] buffer = new byte[Math.min(4096, input.length)];

			os = new ByteArrayOutputStream();

			while (!compresser.finished()) {
				int bytesCount = compresser.deflate(buffer);
				os.write(buffer, 0, bytesCount);
			}
		} catch (Exception ex) {}
		finally {
			try {
				if(os != null)
					os.close();
			}
			catch(Exception ex) {}
		}
		// encode whatever was written, even if deflating stopped early
		try {
			if (os != null) {
				if (os.size() != 0) {
					byte[] encoded = Base64.encode(os.toByteArray(), Base64.NO_WRAP);
					truncatedOutput = encoded;

				}
			}
		} catch (Exception e) {
			Logger2.logInfo(TAG, "compressText e2:" + e);
			Logger2.logException(TAG, e);
		}
		return truncatedOutput == null ? "" : new String(truncatedOutput);
	}

	/* _________________ Params _________________ */

	public static byte[] base64Decode(byte[] data) {
		return Base64.decode(data, Base64.DEFAULT);
	}

	public static byte[] base64Encode(byte[] data, boolean truncateNewlines) {
		byte[] base64 = Base64.encode(data, Base64.DEFAULT);
		if (truncateNewlines) {
			// Base64.DEFAULT wraps lines with '\n'; removing them gives one continuous line.
			base64 = new String(base64).replace("\n", "").getBytes();
		}
		return base64;
	}

	public static String lowerCaseOrEmpty(String text) {
		return ((text == null) || (text.length() == 0)) ? "" : text.toLowerCase();
	}
	
	public static String nonEmptyOrEmpty(String text) {
		return ((text == null) || (text.length() == 0)) ? "" : text;
	}

	
	public static String stripMillisSuffix(String timestamp){
		String newTimestamp = "";
		// The last three characters are cut only when the text contains "00000" anywhere;
		// otherwise the result is "", not the input.
		if (timestamp != null && timestamp.contains("00000"))
			newTimestamp = timestamp.substring(0, timestamp.length() - 3);

		return newTimestamp;
	}
	
	public static String secondsToMillis(String timestamp){
		if (!TextUtils.isEmpty(timestamp)){
			// "0", negative and unparsable values all give ""; "1401681844" gives "1401681844000".
			long unixTime = parseLong(timestamp, -1);
			
			if (unixTime > 0){
				// This can overflow for inputs above Long.MAX_VALUE / 1000.
				long milliseconds = unixTime * 1000;
				return "" + milliseconds;
			}
		}
		
		return "";
	}
	
	public static String base64EncodeString(String value){
		return base64EncodeText(value, false);
	}


	public static String base64EncodeText(String value, boolean truncateNewlines) {
		if (!TextUtils.isEmpty(value)) {
			
			try {
				String encoded = new String(Base64.encode(value.getBytes(), Base64.NO_WRAP));
				// With NO_WRAP there are no newlines, so the flag has no effect here.
				return truncateNewlines ? encoded.replace("\n", "") : encoded;
			} catch (Exception ex) {}
		}
		
		return "";
	}
	

	public static String base64DecodeString(String value){
		try {
			if (!TextUtils.isEmpty(value))
				return new String(Base64.decode(value, Base64.NO_WRAP));
		}
		catch (Exception e){}
		
		return "";
	}
	
	public static String getAndroidId(Context context){
		String androidId = null;
		try {
			androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
		}
		
		return androidId;
	}
	
	public static int getDisplayRotation(){
		// This requires appContext to be an Activity; any other Context throws ClassCastException.
		final int rotation = ((Activity)MocaImpl.appContext).getWindowManager().getDefaultDisplay().getRotation();
		
		switch (rotation) {
		case Surface.ROTATION_0:
			return 0;
		case Surface.ROTATION_90:
			return 90;
		case Surface.ROTATION_180:
			return 180;
		case Surface.ROTATION_270:
			return 270;
		default:
			return 0;
		}
	}
	
	/**
	 * Parse a value as returned by the timestamp server and return the
	 * equivalent epoch time in milliseconds.<br/>
	 * For example, the input <code>"2014-06-02 04:04:04"</code>, will
	 * result in an epoch time of <code>1401681844000</code>.
	 * */
	public static long parseUtcTimestamp(String date, long defaultValue){
		try {
			if (!TextUtils.isEmpty(date)) {
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
				TimeZone utc = TimeZone.getTimeZone("Etc/UTC");
				df.setTimeZone(utc);
				// Trailing text after a valid date is ignored by parse; only ParseException is
				// caught, so a null date never reaches here and other runtime errors propagate.
				Date d = df.parse(date);
				if (d != null) {
					return d.getTime();
				}
			}
		} catch (ParseException e1) {
		}
		
		return defaultValue;
	}
	
}
