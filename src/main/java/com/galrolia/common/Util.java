/*
 * Collects static helpers that the app's screens call: toasts and dialogs, network and Wi-Fi
 * checks, storage paths and space figures, bitmap scaling, rotation and masking, fade animations,
 * downloads, and time, URL and JSON conversions. Most methods are independent and only read their
 * arguments and the platform. The exceptions are the static db, db_manager and pref fields, which
 * getUserid and getPref overwrite on each call. The size methods return byte counts, or -1 when
 * the volume is unmounted or absent. The dialog overloads all pass to one of three alert methods,
 * which build a dialog that cannot be cancelled.
 */
package com.galrolia.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.os.StrictMode;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrolia.adapter.DBmanager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

public class Util
{
	/**
	 * Reassigned by getUserid on every call, so these hold only the database most recently opened
	 * there.
	 */
	static SQLiteDatabase db;
	static DBmanager db_manager;
	public static Handler handler;
	final static int ERROR = -1;

	/**
	 * Binary multiples: 1024, 1024 squared and 1024 cubed bytes.
	 */
	public static final long KiloBytes = 1024;
	public static final long MegaBytes = 1048576;
	public static final long GigaBytes = 1073741824;

	/**
	 * Names the SharedPreferences file that getPref reads; pref is replaced with a fresh lookup
	 * each time getPref runs.
	 */
	public static String MY_PREFS = "MY_PREFS";
	public static SharedPreferences pref;
	public static final String PREF_SET = "set";
	public static final String PREF_USEAUTOLOGIN = "useAutoLogin";
	public static final String PREF_USEALARMNETCHANGE = "useAlarmNetChanege";

	/**
	 * Wraps a body fragment in a page that declares UTF-8 and a 22px line height; formatHTML fills
	 * the single %s.
	 */
	public static String html_format = "<html><head><meta content=\"text/html; charset=utf-8\" http-equiv=\"Content-Type\"></meta><style>body { line-height: 22px }</style></head><body>%s</body></html>";

	/**
	 * getApplicationInfo is called only for its NameNotFoundException, so an uninstalled package
	 * fails before any launch intent is requested. Any later failure is rethrown wrapped in a
	 * plain Exception, including a null launch intent for a package with no launcher activity.
	 */
	public static void runApplication(Context context, String PackageName) throws PackageManager.NameNotFoundException, Exception
	{
		PackageManager pm = context.getPackageManager();
		pm.getApplicationInfo(PackageName, 0);

		try
		{
			Intent i = pm.getLaunchIntentForPackage(PackageName);
			// NEW_TASK is required when the context is not an Activity, for example a service or
			// the application context.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		}
		catch (Exception e)
		{
			throw new Exception(e);
		}

	}

	/**
	 * @function 토스트메세지 출력 func(리스너 버전 없음) 
	 */
	public static void ToastMessage(final Context context, final String str)
	{

		// The application context keeps the toast from holding a reference to the caller's
		// Activity.
		final Context ctx = context.getApplicationContext();
		Toast toast = Toast.makeText(ctx, str, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/**
	 * @function 팝업 메시지 출력 func
	 */
	public static void PopupMessage(Context context, String msg)
	{
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
		// The empty listener means the button only dismisses the dialog.
		alertDialog.setMessage(msg).setPositiveButton("확인", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});
		alertDialog.show();
	}

	/**
	 * The alertYes and alertOk overloads are equivalent: each shows one button with the same
	 * label, and a title of 0 means no title.
	 */
	public static void alertYes(Context context, int message)
	{
		alert(context, 0, message, "확인", null);
	}

	public static void alertYes(Context context, int message, DialogInterface.OnClickListener yes_listener)
	{
		alert(context, 0, message, "확인", yes_listener);
	}

	public static void alertYes(Context context, int title, int message, DialogInterface.OnClickListener yes_listener)
	{
		alert(context, title, message, "확인", yes_listener);
	}

	public static void alertOk(Context context, int message)
	{
		alert(context, 0, message, "확인", null);
	}

	public static void alertOk(Context context, int message, DialogInterface.OnClickListener ok_listener)
	{
		alert(context, 0, message, "확인", ok_listener);
	}

	public static void alertOk(Context context, int title, int message, DialogInterface.OnClickListener yes_listener)
	{
		alert(context, title, message, "확인", yes_listener);
	}

	/**
	 * The two-button variants pass their labels and listeners to the seven-argument resource-id
	 * alert.
	 */
	public static void alertYesNo(Context context, int message, DialogInterface.OnClickListener yes_listener, DialogInterface.OnClickListener no_listener)
	{
		alert(context, 0, message, "예", "아니오", yes_listener, no_listener);
	}

	public static void alertYesNo(Context context, int title, int message, DialogInterface.OnClickListener yes_listener, DialogInterface.OnClickListener no_listener)
	{
		alert(context, title, message, "예", "아니오", yes_listener, no_listener);
	}

	public static void alertOkCancel(Context context, int message, DialogInterface.OnClickListener yes_listener, DialogInterface.OnClickListener no_listener)
	{
		alert(context, 0, message, "확인", "취소", yes_listener, no_listener);
	}

	public static void alertOkCancel(Context context, int title, int message, DialogInterface.OnClickListener yes_listener, DialogInterface.OnClickListener no_listener)
	{
		alert(context, title, message, "확인", "취소", yes_listener, no_listener);
	}

	/**
	 * title and message are string resource ids, and the title is set only when the id is
	 * positive, so 0 skips it. A null listener still shows the button, which then just dismisses.
	 * Because cancelling and outside touches are both disabled, Back and taps outside do nothing,
	 * and the button is the only way to close the dialog.
	 */
	public static void alert(Context context, int title, int message, String btn_name, DialogInterface.OnClickListener listener)
	{
		AlertDialog alert = new AlertDialog.Builder(context).create();
		if (title > 0)
		{
			alert.setTitle(context.getString(title));
		}
		alert.setMessage(context.getString(message));
		alert.setButton(btn_name, listener);
		alert.setCancelable(false);
		alert.setCanceledOnTouchOutside(false);
		alert.show();
	}

	/**
	 * Builder-based two-button form; as above, the title id is used only when positive, and the
	 * dialog can only be closed through its buttons.
	 */
	public static void alert(Context context, int title, int message, String yes, String no, DialogInterface.OnClickListener yes_listener, DialogInterface.OnClickListener no_listener)
	{
		AlertDialog.Builder ab = new AlertDialog.Builder(context);
		ab.setMessage(context.getString(message));

		if (title > 0)
		{
			ab.setTitle(context.getString(title));
		}

		ab.setPositiveButton(yes, yes_listener);
		ab.setNegativeButton(no, no_listener);

		AlertDialog alert = ab.create();
		alert.setCanceledOnTouchOutside(false);
		alert.setCancelable(false);
		alert.show();
	}

	/**
	 * Plain-string variant: a null or empty title is skipped, and the message is shown exactly as
	 * given.
	 */
	public static void alert(Context context, String title, String message, String yes, String no, DialogInterface.OnClickListener yes_listener, DialogInterface.OnClickListener no_listener)
	{
		AlertDialog.Builder ab = new AlertDialog.Builder(context);
		ab.setMessage(message);

		if (title != null && !title.equals(""))
		{
			ab.setTitle(title);
		}

		ab.setPositiveButton(yes, yes_listener);
		ab.setNegativeButton(no, no_listener);

		AlertDialog alert = ab.create();
		alert.setCancelable(false);
		alert.setCanceledOnTouchOutside(false);
		alert.show();
	}

	/**
	 * The values are concatenated in order before hashing, so the boundaries between arguments are
	 * lost: ("ab", "c") and ("a", "bc") produce the same code.
	 */
	public static int getHashcode(String... values)
	{
		int length = values.length;
		String temp = "";

		for (int i = 0; i < length; ++i)
			temp += values[i];

		return temp.hashCode();
	}

	/**
	 * Hashes the string's bytes in the platform default charset and returns 32 lowercase hex
	 * digits. If the MD5 algorithm is unavailable it returns an empty string.
	 */
	public static String md5(String pass)
	{
		try
		{
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(pass.getBytes());
			byte messageDigest[] = digest.digest();

			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++)
			{
				// Masking with 0xFF turns a negative byte into 0 to 255, and the loop pads to two
				// digits, so the byte 0x0A becomes "0a" rather than "a".
				String h = Integer.toHexString(0xFF & messageDigest[i]);
				while (h.length() < 2)
					h = "0" + h;
				hexString.append(h);
			}
			return hexString.toString();
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Finds the Commons Codec Base64 class by name at run time and calls its static
	 * encodeBase64(byte[]) through reflection, so no compile-time dependency is needed. A missing
	 * class or method, or any failure during the call, returns null.
	 */
	public static byte[] encodeBase64(byte[] pBuff)
	{
		byte[] enc = null;
		try
		{
			String s = "org.apache.commons.codec.binary.Base64";
			Class<?> base64 = Class.forName(s);
			Method m = base64.getMethod("encodeBase64", new Class[] { byte[].class });
			enc = (byte[]) m.invoke(base64, new Object[] { pBuff });
		}
		catch (Exception e)
		{
			e.printStackTrace();
			enc = null;
		}
		return enc;
	}

	public static String getFileName(String path)
	{
		String filename;

		// With no slash, lastIndexOf gives -1 and substring starts at 0, so the whole path comes
		// back; "a/b/c.jpg" gives "c.jpg".
		filename = path.substring(path.lastIndexOf('/') + 1);

		return filename;
	}

	private String getFileName(String path, String storage)
	{
		// Puts the bare file name under the user folder in external storage.
		return Util.absolutePath(storage) + "/" + path.substring(path.lastIndexOf('/') + 1);
	}

	public static String toDisplayMB(long filesize, long total)
	{
		String tmp;
		// Integer division truncates each figure: 1,572,864 of 10,485,760 bytes shows as "1/10
		// MB".
		tmp = Long.toString((filesize / 1024) / 1024) + "/" + Long.toString((total / 1024) / 1024) + " MB";

		return tmp;
	}

	public static String toDisplayKB(long filesize, long total)
	{
		String tmp;
		// Truncates the same way: 1536 of 4096 bytes shows as "1/4 KB".
		tmp = Long.toString(filesize / 1024) + "/" + Long.toString(total / 1024) + " KB";

		return tmp;
	}

	public static String toDisplayTime(String seconds)
	{
		String sTime = "";
		String sMinute = "";
		// Input must be a whole number of seconds, or parseInt throws NumberFormatException. 125
		// gives "2분 5초" and 45 gives "0분 45초".
		int tTime = Integer.parseInt(seconds);
		if (tTime >= 60)
		{
			sMinute = (tTime / 60) + "분 ";
			tTime = tTime % 60;
		}
		else
		{
			sMinute = "0분 ";
		}

		if (tTime < 60)
		{
			sTime = tTime + "초";
		}
		sTime = sMinute + sTime;
		return sTime;
	}

	//WifiInfo 얻기.
	public static WifiInfo getWifiInfo(Context context)
	{
		// Returns the connection info only when Wi-Fi is switched on and an SSID is reported;
		// otherwise null.
		WifiManager mng = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = mng.getConnectionInfo();

		if (mng.isWifiEnabled() && wifiInfo.getSSID() != null)
		{
			return wifiInfo;
		}
		return null;
	}

	//모바일 연결 체크
	public static boolean isMobileConnected(Context context)
	{
		ConnectivityManager conn = (ConnectivityManager) context.getSystemService(context.CONNECTIVITY_SERVICE);
		NetworkInfo info = conn.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		// a device without a mobile radio has no info for it
		return info != null && info.isConnected();
	}

	//Wifi 연결 Check
	public static boolean isWifiConnected(Context context)
	{
		ConnectivityManager conn = (ConnectivityManager) context.getSystemService(context.CONNECTIVITY_SERVICE);
		NetworkInfo info = conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI); // 와이파이가 연결되었으면 true..
		return info.isConnected();

	}

	public static WifiInfo getMobileInfo(Context context)
	{
		// Same Wi-Fi check as getWifiInfo, returning the Wi-Fi connection info or null.
		WifiManager mng = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = mng.getConnectionInfo();
		if (mng.isWifiEnabled() && wifiInfo.getSSID() != null)
		{
			return wifiInfo;
		}
		return null;
	}

	public static String getDeviceID(Context context)
	{
		// Builds fifteen characters: "35" followed by one digit per Build field, each the last
		// digit of that field's length, so a MODEL of length 12 adds 2. The context is unused, and
		// devices whose fields have the same lengths get the same value.
		return "35" +
				(Build.BOARD.length() % 10) +
				(Build.BRAND.length() % 10) +
				(Build.CPU_ABI.length() % 10) +
				(Build.DEVICE.length() % 10) +
				(Build.DISPLAY.length() % 10) +
				(Build.HOST.length() % 10) +
				(Build.ID.length() % 10) +
				(Build.MANUFACTURER.length() % 10) +
				(Build.MODEL.length() % 10) +
				(Build.PRODUCT.length() % 10) +
				(Build.TAGS.length() % 10) +
				(Build.TYPE.length() % 10) +
				(Build.USER.length() % 10);
	}

	public static boolean isEmulator(Context context)
	{

		String id = getDeviceID(context);

		if (id == null)
			return true;
		else
			return id.equals("000000000000000");
	}

	public static boolean isMountSDCard()
	{
		String str = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED counts, so a read-only mount reports false.
		if (str.equals(Environment.MEDIA_MOUNTED))
			return true;
		else
			return false;
	}

	public static String absolutePath()
	{
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	public static String absolutePath(String userId)
	{
		// Appends userId as a subfolder of the external root without checking that it exists.
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + userId;
	}

	public static boolean deleteData(String userId)
	{
		// An empty userId is refused so the external root itself is never handed to deleteTree; an
		// unmounted volume also returns false.
		if (isMountSDCard() && !userId.equals(""))
		{
			String sdcard = absolutePath() + "/" + userId;
			File target = new File(sdcard);
			return deleteTree(target, true);
		}
		return false;
	}

	/**
	 * Depth-first delete: children go before their parent because File.delete fails on a non-empty
	 * directory. Results are ANDed, so one failure gives false while the remaining entries are
	 * still attempted. Passing deleteThis as false would empty a directory but keep it.
	 */
	private static boolean deleteTree(File file, boolean deleteThis)
	{
		boolean success = true;
		if (file.isDirectory())
		{
			for (File child : file.listFiles())
				success &= deleteTree(child, true);
		}
		if (deleteThis)
		{
			success &= file.delete();
		}
		return success;
	}

	public static boolean fileExists(String filePath)
	{
		if (isMountSDCard() && !filePath.equals(""))
		{
			// filePath is relative to the external storage root.
			String sdcard = absolutePath() + "/" + filePath;
			File target = new File(sdcard);
			return target.exists();
		}
		return false;
	}

	public static long getFileSize(String filePath)
	{
		if (isMountSDCard() && !filePath.equals(""))
		{
			String sdcard = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + filePath;
			File target = new File(sdcard);
			// File.length gives 0 for a missing file, so absent, unmounted and empty paths all
			// report 0.
			return target.length();
		}
		return 0;
	}

	public static Boolean deleteFile(String userId, String filePath)
	{
		if (isMountSDCard() && !userId.equals(""))
		{
			String sdcard = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + userId;
			// filePath is resolved inside the user's folder; only that single entry is deleted, so
			// a non-empty directory stays.
			File target = new File(sdcard, filePath);
			return target.delete();
		}
		return false;
	}

	public static String getDownloadPath(String fileName)
	{

		if (canUseExternalMemory())
		{
			// The Constants roots are joined straight to fileName, so any separator has to be part
			// of the root string already.
			return Constants.rootDirectory + fileName;
		}
		else
		{
			return Constants.InternalrootDirectory + fileName;
		}
	}

	public static long getInternalMemoryAvailableSize()
	{
		File path;
		StatFs stat;
		long availSize;
		path = Environment.getDataDirectory();
		if (path == null)
		{
			return -1;
		}
		stat = new StatFs(path.getPath());
		// Both factors are widened to long before multiplying; 4096 bytes times 1,000,000 blocks
		// is 4,096,000,000, which would overflow an int.
		availSize = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();

		return availSize;
	}

	public static long getInternalMemoryTotalSize()
	{
		File path;
		StatFs stat;
		long totalSize;
		path = Environment.getDataDirectory();
		if (path == null)
		{
			return -1;
		}
		stat = new StatFs(path.getPath());
		// Total capacity in bytes, with the same widening; -1 only if the data directory is null.
		totalSize = (long) stat.getBlockSize() * (long) stat.getBlockCount();

		return totalSize;
	}

	public static boolean canUseExternalMemory()
	{
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	public static File getExternalMemoryMountedPath()
	{
		if (canUseExternalMemory())
		{
			// Null when unmounted; callers of the size methods check for this and return -1.
			return Environment.getExternalStorageDirectory();
		}
		else
		{
			return null;
		}
	}

	public static long getExternalMemoryAvailableSize()
	{
		long availSize = 0;
		File externalPath;
		StatFs stat;

		if (canUseExternalMemory())
		{

			externalPath = getExternalMemoryMountedPath();
			if (externalPath == null)
			{
				return -1;
			}

			stat = new StatFs(externalPath.getPath());
			// Free bytes; -1 when external storage is not mounted.
			availSize = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
		}
		else
		{
			availSize = -1;
		}
		return availSize;
	}

	public static long getExternalMemoryTotal()
	{
		long allSize = 0;
		File externalPath;
		StatFs stat;

		if (canUseExternalMemory())
		{

			externalPath = getExternalMemoryMountedPath();
			if (externalPath == null)
			{
				return -1;
			}

			stat = new StatFs(externalPath.getPath());
			// Capacity in bytes; -1 when external storage is not mounted.
			allSize = (long) stat.getBlockSize() * (long) stat.getBlockCount();
		}
		else
		{
			allSize = -1;
		}
		return allSize;
	}

	public static String getFilename(String path)
	{
		String filenames;

		// Same result as getFileName: the text after the last slash, or the whole path when there
		// is none.
		filenames = path.substring(path.lastIndexOf("/") + 1, path.length());

		return filenames;
	}

	public static boolean isDownFile(String path)
	{
		File files = new File(path);
		// True for anything at the path, whether a file or a directory.
		if (files.exists())
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public static boolean isDirectory(String path)
	{
		File files = new File(path);
		if (files.isDirectory())
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public static void debug(String msg)
	{
		// Logs only when Constants.debuggable is set.
		if (Constants.debuggable)
		{
			Log.d(Constants.TAG, msg);
		}
	}

	public static long getAvailableExternalMemorySize()
	{
		long availSize;
		if (Util.isMountSDCard())
		{
			File path = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();
			// Both values are already long, so the product cannot overflow for real block counts.
			availSize = availableBlocks * blockSize;
		}
		else
		{
			availSize = -1;
		}
		return availSize;
	}

	public static long getTotalExternalMemorySize()
	{
		long totalSize;
		if (Util.isMountSDCard())
		{
			File path = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSize();
			long totalBlocks = stat.getBlockCount();

			// Capacity in bytes, or -1 when the card is not mounted.
			totalSize = blockSize * totalBlocks;
		}
		else
		{
			totalSize = -1;
		}
		return totalSize;
	}

	public static boolean getPref(Context context, String key)
	{
		pref = context.getSharedPreferences(MY_PREFS, 0);
		// A missing key reads as true, so a flag counts as on until false has been stored for it.
		boolean result = pref.getBoolean(key, true);
		return result;
	}

	public static String getUserid(Context m_context, String devicetoken)
	{
		// A new DBmanager is created on each call, and the readable database is opened and closed
		// within the call.
		db_manager = new DBmanager(m_context, Constants.DATABASE_NAME);
		String query = "Select id from userinfo where uid=?";
		debug("query=" + query);

		String userId = "";

		// An empty token skips the query and returns an empty id; only the first matching row is
		// read, and the token is bound as a parameter rather than spliced into the SQL.
		if (!devicetoken.equals(""))
		{
			db = db_manager.getReadableDatabase();

			Cursor cursor = db.rawQuery(query, new String[] { devicetoken });

			if (cursor.moveToFirst())
			{

				userId = cursor.getString(0);

			}

			cursor.close();
			db.close();
		}
		return userId;
	}

	public static String getModel()
	{
		return Build.MODEL.replace(" ", "_");
	}

	/**
	 * Expects options already filled by a bounds-only decode. The target is 780x600 for landscape
	 * and 600x780 otherwise, and the method scales along whichever side is farther from its
	 * target. Example: 3120x2400 is landscape; the height is off by 1800 and the width by 2340, so
	 * width is used, 3120/780 = 4, log2(4) = 2, and inSampleSize becomes 4.
	 */
	public static BitmapFactory.Options getBitmapSize(BitmapFactory.Options bs)
	{
		int reqWidth, reqHeight;
		if (bs.outWidth > bs.outHeight)
		{
			reqWidth = 780;
			reqHeight = 600;
		}
		else
		{
			reqWidth = 600;
			reqHeight = 780;
		}

		Boolean byHeight = (Math.abs(bs.outHeight - reqHeight) >= Math.abs(bs.outWidth - reqWidth));

		// Images under 8192 pixels (area times 2 below 16384) keep the caller's sample size.
		if (bs.outHeight * bs.outWidth * 2 >= 16384)
		{
			bs.inSampleSize = (int) Math.pow(2d,
					byHeight ? Math.floor(Math.log(bs.outHeight / (double) reqHeight) / Math.log(2d)) : Math.floor(Math.log(bs.outWidth / (double) reqWidth) / Math.log(2d)));
		}

		// Clearing inJustDecodeBounds lets the same options decode the pixels next, with a 16 KB
		// scratch buffer.
		bs.inJustDecodeBounds = false;
		bs.inTempStorage = new byte[16 * 1024];
		return bs;

	}

	public byte[] readBytes(InputStream inputStream) throws IOException
	{
		// Reads 1 KB chunks until end of stream and closes the input itself, so callers must not
		// reuse it.
		MyByteArrayOutputStream byteBuffer = new MyByteArrayOutputStream();
		int buffersize = 1024;
		byte[] buffer = new byte[buffersize];
		int bytesRead = 0;
		while ((bytesRead = inputStream.read(buffer)) != -1)
		{
			byteBuffer.write(buffer, 0, bytesRead);
		}
		inputStream.close();
		return byteBuffer.toByteArray();
	}

	public static String getVersion(Context context)
	{
		String version = "";

		try
		{
			// Falls back to an empty string if this package cannot be looked up.
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}

		return version;
	}

	/**
	 * Downloads on the calling thread, which needs a background thread or the relaxed policy from
	 * setStrictMode. It creates the image folder, copies the stream one byte at a time into fn,
	 * replaces any existing file, and returns false on any exception.
	 */
	public static boolean saveImage(String fn, String url, Context ctx)
	{
		String imgDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Constants.imageDirectory;
		try
		{
			new File(imgDir).mkdirs();
			InputStream is = new URL(url).openStream();
			File file = new File(imgDir + "/" + fn);
			OutputStream os = new FileOutputStream(file);
			for (int b; (b = is.read()) != -1;)
			{
				os.write(b);
			}
			os.flush();
			os.close();
			is.close();
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * Same download as saveImage, but returns false without fetching when a file named fn is
	 * already in the folder. listFiles returns null if the folder does not exist yet, and that
	 * skips the check.
	 */
	public static boolean saveImageStore(String fn, String url, Context ctx)
	{
		String imgDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Constants.imageDirectory;

		File imgdir = new File(imgDir);
		File[] flist = imgdir.listFiles();

		if (flist != null)
		{
			for (int i = 0; i < flist.length; i++)
			{
				if (flist[i].getName().equals(fn))
					return false;
			}

		}

		try
		{
			new File(imgDir).mkdirs();
			InputStream is = new URL(url).openStream();
			File file = new File(imgDir + "/" + fn);
			OutputStream os = new FileOutputStream(file);
			for (int b; (b = is.read()) != -1;)
			{
				os.write(b);
			}
			os.flush();
			os.close();
			is.close();
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * Looks for a running process named after this package; on a match it sends the caller's task
	 * to the back and finishes the caller. m_context must be an Activity, or the cast throws
	 * ClassCastException.
	 */
	public static void FinishAllActivity(Context m_context)
	{
		ActivityManager activityManager = (ActivityManager) m_context.getSystemService(Activity.ACTIVITY_SERVICE);

		String packageName = m_context.getPackageName();
		java.util.List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();

		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses)
		{
			if (appProcess.processName.equals(packageName))
			{
				Activity currentActivity = (Activity) m_context;
				currentActivity.moveTaskToBack(true);
				currentActivity.finish();
			}
		}
	}

	// 비트맵 사이즈 재조정
	public static Bitmap ResizeBitmap(Bitmap bitmap)
	{
		// Caps each side at 800 px and keeps the aspect ratio, rescaling from the original each
		// time. 2000x1000 first becomes 1600x800 because the height is over; the width is then
		// still over, so it becomes 800x(800*800/1600) = 800x400.
		int maxSize = 800;

		int bitmapHeight = bitmap.getHeight();
		int bitmapWidth = bitmap.getWidth();
		Bitmap resizedBitmap = bitmap;
		// 가로 또는 세로가 maxSize이상일때만 수행
		if (bitmapHeight > maxSize)
		{
			// 세로사이즈를 maxSize 맞추고 가로사이즈 조정 (비율유지)
			while (bitmapHeight > maxSize)
			{
				resizedBitmap = Bitmap.createScaledBitmap(bitmap, (bitmapWidth * maxSize) / bitmapHeight, maxSize, true);

				bitmapHeight = resizedBitmap.getHeight();
				bitmapWidth = resizedBitmap.getWidth();
			}
		}
		if (bitmapWidth > maxSize)
		{
			// 가로사이즈를 maxSize 맞추고 세로사이즈 조정 (비율유지)
			while (bitmapWidth > maxSize)
			{
				resizedBitmap = Bitmap.createScaledBitmap(bitmap, maxSize, (bitmapHeight * maxSize) / bitmapWidth, true);

				bitmapHeight = resizedBitmap.getHeight();
				bitmapWidth = resizedBitmap.getWidth();
			}
		}

		// 가로가 세로보다 큰경우 비트맵 복사 (회전 없음)
		if (resizedBitmap.getHeight() < resizedBitmap.getWidth())
		{
			Matrix matrix = new Matrix();
			resizedBitmap = Bitmap.createBitmap(resizedBitmap, 0, 0, resizedBitmap.getWidth(), resizedBitmap.getHeight(), matrix, true);
		}

		FileOutputStream fos;
		try
		{
			// The result is also written to Constants.tempImage as a quality-100 JPEG; write
			// errors are only printed, and the bitmap is still returned.
			File file = new File(Constants.tempImage);

			if (!file.exists())
			{
				file.createNewFile();
			}

			fos = new FileOutputStream(file);
			resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.close();

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return resizedBitmap;
	}

	public static boolean checkInternetConnection(Activity activity)
	{
		ConnectivityManager connManager = (ConnectivityManager) activity.getSystemService(activity.CONNECTIVITY_SERVICE);
		// The || chain stops at the first true test, so the later calls run only after a non-null
		// network has been seen.
		if (connManager.getActiveNetworkInfo() == null // 현재 네트워크 연결이 안되있음.
				||
				!connManager.getActiveNetworkInfo().isAvailable() // 네트워크 상태가 불안정
				||
				!connManager.getActiveNetworkInfo().isConnected())
		{ // 네트워크 연결이 안됨.
			return false;
		}
		return true;
	}

	/**
	 * Maps the EXIF orientation tag to clockwise degrees. Any other tag value, a missing tag or an
	 * unreadable file gives 0, and the mirrored orientations fall into that case.
	 */
	public static synchronized int GetExifOrientation(String filepath)
	{
		int degree = 0;
		ExifInterface exif = null;

		try
		{
			exif = new ExifInterface(filepath);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		if (exif != null)
		{
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
			if (orientation != -1)
			{
				// We only recognize a subset of orientation tag values.
				switch (orientation)
				{
				case ExifInterface.ORIENTATION_ROTATE_90:
					degree = 90;
					break;

				case ExifInterface.ORIENTATION_ROTATE_180:
					degree = 180;
					break;

				case ExifInterface.ORIENTATION_ROTATE_270:
					degree = 270;
					break;
				}
			}
		}

		return degree;
	}

	public static synchronized Bitmap GetRotatedBitmap(Bitmap bitmap, int degrees)
	{
		if (degrees != 0 && bitmap != null)
		{
			Matrix m = new Matrix();
			// Rotates about the centre; createBitmap sizes the output to the rotated bounds, so 90
			// degrees swaps width and height.
			m.setRotate(degrees, (float) bitmap.getWidth() / 2, (float) bitmap.getHeight() / 2);
			try
			{
				Bitmap converted = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
				// The input is recycled when a new bitmap comes back, so callers must use only the
				// returned bitmap afterwards. Degrees of 0 or a null bitmap return the input
				// unchanged.
				if (bitmap != converted)
				{
					bitmap.recycle();
					bitmap = converted;
				}
			}
			catch (OutOfMemoryError ex)
			{
				// 메모리가 부족하여 회전을 시키지 못할 경우 그냥 원본을 반환합니다.
			}
		}

		return bitmap;
	}

	public static void setStrictMode()
	{
		// permitAll lifts StrictMode checks, such as network access, for the calling thread only.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
	}

	public static String setDecodeUrl(String old_url)
	{
		// Turns JSON-escaped "\/" into "/", then percent-encodes only the text after the last
		// slash in EUC-KR.
		String new_url = old_url.replace("\\/", "/");

		try
		{
			// The form encoder writes spaces as "+", so these are changed to %20: ".../a b.mp4"
			// becomes ".../a%20b.mp4".
			new_url = new_url.substring(0, new_url.lastIndexOf("/") + 1) + URLEncoder.encode(new_url.substring(new_url.lastIndexOf("/") + 1, new_url.length()), "EUC-KR").replace("+", "%20");
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}

		return new_url;

	}

	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap)
	{
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();

		Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		RectF rectF = new RectF(rect);

		float roundPx = 5; // 모서리 반지름

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xff424242);
		// Paints an opaque rounded rectangle with a 5 px radius as a mask; its colour never shows
		// in the output.
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		// SRC_IN keeps source pixels only where the mask was painted, so the corners outside the
		// rounding become transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
	}

	public static Bitmap getRoundedShape(Bitmap bitmap)
	{
		int targetWidth = bitmap.getWidth();
		int targetHeight = bitmap.getHeight();

		// The circle's diameter is the shorter side, and the whole source is scaled into that
		// square, so a 200x100 image is squeezed into a 100x100 circle rather than cropped.
		int targetSize = targetWidth;
		if (targetHeight <= targetWidth)
		{
			targetSize = targetHeight;
		}

		Bitmap targetBitmap = Bitmap.createBitmap(targetSize, // Width
				targetSize, // Height
				Bitmap.Config.ARGB_8888); // Config

		Canvas canvas = new Canvas(targetBitmap);
		Path path = new Path();

		float targetCenter = (float) (targetSize - 1) / 2;
		float radius = (float) Math.min(targetSize, targetSize) / 2;

		path.addCircle(targetCenter, targetCenter, radius, Path.Direction.CCW);

		canvas.clipPath(path);
		canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new Rect(0, 0, targetSize, targetSize), null);

		return targetBitmap;
	}

	//배경화면 Bitmap
	public static Bitmap loadBackgroundBitmap(Bitmap bitmap) throws OutOfMemoryError, Exception
	{
		if (bitmap != null)
		{
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			// Fixes the width at 680 and scales the height, multiplying before dividing so integer
			// maths keeps precision: 1360x1020 becomes 680x510.
			bitmap = Bitmap.createScaledBitmap(bitmap, 680, (height * 680 / width), true);
		}
		return bitmap;

	}

	public static boolean fileCopy(InputStream in, OutputStream out)
	{
		try
		{
			byte[] buff = new byte[4096];
			int l;
			// Copies 4 KB at a time until read returns 0 or less; neither stream is flushed or
			// closed here, so callers own both.
			while ((l = in.read(buff)) > 0)
				out.write(buff, 0, l);
			return true;
		}
		catch (IOException e)
		{
			Log.e("LocalStorage.copy: error when copying data", e.toString());
			return false;
		}
	}

	public static Animation fadeInAnimation()
	{

		// Fades from invisible to opaque over 1000 ms, slowing toward the end.
		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setInterpolator(new DecelerateInterpolator());
		animation.setDuration(1000);
		return animation;
	}

	public static Animation fadeOutAnimation()
	{
		// Waits 500 ms, then fades to invisible over 500 ms, speeding up.
		Animation animation = new AlphaAnimation(1, 0.0f);
		animation.setInterpolator(new AccelerateInterpolator());
		animation.setStartOffset(500);
		animation.setDuration(500);
		return animation;
	}

	/**
	 * @param val 1 : fade in, out
	 * 			  2 : fade out
	 * 			  3 : fade in, out
	 * @return fade 애니메이션 세트
	 */
	public static AnimationSet getFade(int val)
	{
		AnimationSet aniSet = new AnimationSet(true);

		// Values 1 and 3 give the same two-animation set, 2 gives fade-out only, and any other
		// value gives an empty set.
		switch (val)
		{
		case 1:
			aniSet.addAnimation(fadeInAnimation());
			// case 2로 이어짐
		case 2:
			aniSet.addAnimation(fadeOutAnimation());
			break;

		case 3:
			aniSet.addAnimation(fadeInAnimation());
			aniSet.addAnimation(fadeOutAnimation());
			break;

		default:
			break;
		}

		return aniSet;
	}

	public static void setGlobalFont(ViewGroup root, Context con)
	{
		// Walks the view tree recursively and applies the bundled asset font to every TextView
		// subclass except EditText, which includes buttons. An EditText is skipped outright, and
		// the font is reloaded on each recursive call.
		Typeface typeFaceBold = Typeface.createFromAsset(con.getAssets(), "BM-JUA.ttf");
		for (int i = 0; i < root.getChildCount(); i++)
		{
			View child = root.getChildAt(i);
			if (!(child instanceof EditText))
			{
				if (child instanceof TextView)
				{
					((TextView) child).setTypeface(typeFaceBold);
				}
				else if (child instanceof ViewGroup)
				{
					setGlobalFont((ViewGroup) child, con);
				}
			}

		}
	}

	public static Map parseJSON(String json)
	{
		ObjectMapper mapper = new ObjectMapper();
		try
		{
			// Jackson maps objects to nested Maps and Lists; a top-level JSON array cannot map to
			// Map and throws, and every parse failure is rethrown unchecked.
			return mapper.readValue(json, Map.class);
		}
		catch (JsonParseException e)
		{
			throw new RuntimeException(e);
		}
		catch (JsonMappingException e)
		{
			throw new RuntimeException(e);
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	public static void goSmartPassone(Context ctx, String str)
	{
		String url = str.replace("intent:", "");
		url = url.substring(0, url.indexOf("#Intent;"));
		debug("url:" + url);
		try
		{
			// This lookup throws NameNotFoundException when the package is absent. In that case,
			// or when no activity handles the URI, the user sees a toast and the store page is
			// opened.
			PackageInfo info = ctx.getPackageManager().getPackageInfo("com.galrolia", PackageManager.GET_ACTIVITIES);
			if (info != null)
			{
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				ctx.startActivity(intent);
			}
		}
		catch (ActivityNotFoundException e)
		{
			ToastMessage(ctx, "미래수강앱 앱을 먼저 설치해주세요.");
			Intent intentMarket = new Intent(Intent.ACTION_VIEW);
			intentMarket.setData(Uri.parse("market://details?id=com.galrolia"));
			ctx.startActivity(intentMarket);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			ToastMessage(ctx, "미래수강앱 앱을 먼저 설치해주세요.");
			Intent intentMarket = new Intent(Intent.ACTION_VIEW);
			intentMarket.setData(Uri.parse("market://details?id=com.galrolia"));
			ctx.startActivity(intentMarket);
			e.printStackTrace();
		}
	}

	public static void goKakaoTalk(Context ctx, String str)
	{
		String url = str.replace("intent:", "");
		// Same URI extraction as goSmartPassone; when the package or a handler is missing it only
		// shows a toast and does not open a store page.
		url = url.substring(0, url.indexOf("#Intent;"));
		debug("url:" + url);
		try
		{
			PackageInfo info = ctx.getPackageManager().getPackageInfo("com.kakao.talk", PackageManager.GET_ACTIVITIES);
			if (info != null)
			{
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				ctx.startActivity(intent);
			}
		}
		catch (ActivityNotFoundException e)
		{
			ToastMessage(ctx, "앱을 먼저 설치해주세요.");
		}
		catch (PackageManager.NameNotFoundException e)
		{
			ToastMessage(ctx, "앱을 먼저 설치해주세요.");
			e.printStackTrace();
		}

	}

	private static boolean isAvailableFileSystem(String mountPoint)
	{
		// 시스템 파일 시스템과 기본 외부 저장소 경로는 제외한다.
		String[] disallow =
		{
				"/dev", "/mnt/asec", "/mnt/obb", "/system", "/data", "/cache", "/efs", "/firmware"
		};
		for (int i = 0; i < disallow.length; i++)
		{
			// The match is a substring match, not a prefix match, so a path like "/storage/data1"
			// is also rejected because it contains "/data".
			if (mountPoint.contains(disallow[i]))
			{
				return false;
			}
		}
		String jpath = Environment.getExternalStorageDirectory().getAbsolutePath();
		if (jpath.equals(mountPoint))
		{
			return false;
		}

		return true;
	}

	private static List<String> readMountsFile()
	{
		// Scanning the mounts file.
		List<String> dirs = new ArrayList<String>();
		try
		{
			Scanner scanner = new Scanner(new File("/proc/mounts"));
			while (scanner.hasNext())
			{
				String line = scanner.nextLine();
				// Keeps the second whitespace-separated field, the mount point, of each FUSE
				// device line; on a read error it returns whatever was collected so far.
				if (line.startsWith("/dev/fuse"))
				{
					String[] split = line.split("[ \t]+");
					dirs.add(split[1]);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return dirs;
	}

	private static List<String> readVoldFile()
	{
		// /proc/mounts 에서 vold 장치의 마운트 지점을 읽는다.
		List<String> dirs = new ArrayList<String>();
		try
		{
			Scanner scanner = new Scanner(new File("/proc/mounts"));
			while (scanner.hasNext())
			{
				String line = scanner.nextLine();
				if (line.startsWith("/dev/block/vold/"))
				{
					String[] split = line.split("[ \t]+");
					// Stripping the media_rw prefix leaves a short volume name, for example
					// "/mnt/media_rw/sdcard1" becomes "sdcard1", which getMicroSDCardDirectory
					// then looks for inside the FUSE mount paths.
					dirs.add(split[1].replace("/mnt/media_rw/", ""));
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return dirs;
	}

	public static String getMicroSDCardDirectory()
	{
		List<String> mounts, vold;
		mounts = readMountsFile();
		vold = readVoldFile();

		// Returns null when either list is empty. Otherwise a mount survives only if its path
		// contains some vold name, it is a readable and writable directory, isAvailableFileSystem
		// accepts it and it holds at least 1 GiB.
		if (mounts.size() == 0 || vold.size() == 0) return null;

		for (int i = 0; i < mounts.size(); i++)
		{
			boolean isContainedVold = false;

			int voldSize = vold.size();
			for (int j = 0; j < voldSize; j++)
			{
				if (mounts.get(i).contains(vold.get(j)))
				{
					isContainedVold = true;
					break;
				}
			}

			if (isContainedVold == false)
			{
				mounts.remove(i);
				// Each removal is paired with i-- so the element that shifted into index i is
				// examined next rather than skipped.
				i--;
			}
			else
			{
				File mountpoint = new File(mounts.get(i));
				if (!mountpoint.canRead() || !mountpoint.canWrite() || !mountpoint.exists() || !mountpoint.isDirectory() || !isAvailableFileSystem(mounts.get(i)))
				{
					mounts.remove(i);
					i--;
				}
				else
				{
					if (checkMicroSDCard(mounts.get(i)))
					{
						continue;
					}
					mounts.remove(i);
					i--;
				}
			}
		}

		// The result is returned only when exactly one candidate remains; two or more count as
		// ambiguous and give null.
		if (mounts.size() == 1)
		{
			return mounts.get(0);
		}
		return null;
	}

	private static boolean checkMicroSDCard(String path)
	{
		long blockSize, totalSize;
		StatFs statFs = new StatFs(path);

		blockSize = statFs.getBlockSize();
		totalSize = statFs.getBlockCount();
		// The product is kept in long; the 1 GiB threshold of 1,073,741,824 still fits in an int.
		totalSize *= blockSize;

		if (totalSize < 1024 * 1024 * 1024) return false;
		return true;
	}

	public static String secondToTime(int seconds)
	{
		int h = seconds / 3600;
		int mod = seconds % 3600;
		int m = mod / 60;
		int s = mod % 60;

		// 3725 seconds gives 1 hour with 125 left, which is 2 minutes 5 seconds, so "01:02:05";
		// hours of 100 or more print every digit.
		return (h < 10 ? "0" : "") + h + ":" + (m < 10 ? "0" : "") + m + ":" + (s < 10 ? "0" : "") + s;
	}

	public static Date parseDate(String date)
	{
		try
		{
			// Uses the default time zone and lenient parsing, so "2020-13-01" rolls over to
			// January 2021; text after the date is ignored.
			return new SimpleDateFormat("yyyy-MM-dd").parse(date);
		}
		catch (ParseException e)
		{
			throw new RuntimeException(e);
		}
	}

	public static String getFilePath(Context ctx, String filename)
	{
		// Makes sure the free and voca folders exist in the primary app-specific external
		// directory before any path is chosen.
		if (!new File(ctx.getExternalFilesDir(null).toString() + "/free").exists())
		{
			new File(ctx.getExternalFilesDir(null).toString() + "/free").mkdirs();
		}

		// 보카
		if (!new File(ctx.getExternalFilesDir(null).toString() + "/voca").exists())
		{
			new File(ctx.getExternalFilesDir(null).toString() + "/voca").mkdirs();
		}

		String path_int = ctx.getExternalFilesDir(null).toString();
		// Index 1 of getExternalFilesDirs is the first secondary volume, and an entry can be null
		// while that volume is unavailable.
		String path_ext = (ctx.getExternalFilesDirs(null).length > 1 && ctx.getExternalFilesDirs(null)[1] != null) ? ctx.getExternalFilesDirs(null)[1].toString() : null;

		if (path_ext != null)
		{

			if (!new File(path_ext + "/free").exists())
			{
				new File(path_ext + "/free").mkdirs();
			}
			// 보카
            if (!new File(path_ext + "/voca").exists())
            {
                new File(path_ext + "/voca").mkdirs();
            }

			// An existing file on the primary volume wins, then one on the secondary; a new file
			// goes to the secondary only when CUser.userid is non-empty and CUser.isExternal is
			// set.
			if (new File(path_int + "/" + filename).exists())
			{
				return path_int + "/" + filename;
			}
			else if (new File(path_ext + "/" + filename).exists())
			{
				return path_ext + "/" + filename;
			}
			else
			{
				if (CUser.userid.length() > 0 && CUser.isExternal) {
                    debug("sd chk");
                    return path_ext + "/" + filename;
                }else return path_int + "/" + filename;
			}
		}
		else
		{
			return path_int + "/" + filename;
		}

	}

	public static long getSDCardMemoryTotalSize(Context context)
	{
		long totalSize;
		// Measures the first secondary volume; -1 when it is absent or unavailable.
		if (context.getExternalFilesDirs(null).length > 1 && context.getExternalFilesDirs(null)[1] != null)
		{
			File path = new File(context.getExternalFilesDirs(null)[1].toString());
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSize();
			long totalBlocks = stat.getBlockCount();

			totalSize = blockSize * totalBlocks;
		}
		else
		{
			totalSize = -1;
		}
		return totalSize;
	}

	public static long getExternalMemoryTotalSize()
	{
		long totalSize;
		if (canUseExternalMemory())
		{
			File path = getExternalMemoryMountedPath();
			if (path == null)
			{
				return -1;
			}

			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSize();
			long totalBlocks = stat.getBlockCount();

			totalSize = blockSize * totalBlocks;
		}
		else
		{
			totalSize = -1;
		}
		return totalSize;
	}

	public static long getExternalMemoryUseSize()
	{
		long usedSize;
		if (canUseExternalMemory())
		{
			File path = getExternalMemoryMountedPath();
			if (path == null)
			{
				return -1;
			}

			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSize();
			long availBlocks = stat.getAvailableBlocks();
			long totalBlocks = stat.getBlockCount();

			// Used bytes are total minus free: with 4096-byte blocks, 1000 total and 250 free,
			// this gives 3,072,000.
			usedSize = blockSize * totalBlocks - blockSize * availBlocks;
		}
		else
		{
			usedSize = -1;
		}
		return usedSize;
	}

	public static long getSDCardMemoryUseSize(Context context)
	{
		long usedSize;
		if (context.getExternalFilesDirs(null).length > 1 && context.getExternalFilesDirs(null)[1] != null)
		{
			File path = new File(context.getExternalFilesDirs(null)[1].toString());
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSize();
			long totalBlocks = stat.getBlockCount();
			long availBlocks = stat.getAvailableBlocks();
			// Same used-space sum as above, applied to the secondary volume.
			usedSize = (blockSize * totalBlocks) - (blockSize * availBlocks);
		}
		else
		{
			usedSize = -1;
		}
		return usedSize;
	}

	public static long getSDCardMemoryAvailableSize(Context context)
	{
		long availSize;
		if (context.getExternalFilesDirs(null).length > 1 && context.getExternalFilesDirs(null)[1] != null)
		{
			File path = new File(context.getExternalFilesDirs(null)[1].toString());
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSize();
			long availBlocks = stat.getAvailableBlocks();
			// Free bytes on the secondary volume, or -1 when it is absent.
			availSize = blockSize * availBlocks;
		}
		else
		{
			availSize = -1;
		}
		return availSize;
	}

	public static String formatHTML(String body)
	{
		// body is passed as an argument, not as the format, so any % signs in it are copied
		// literally.
		return String.format(html_format, body);
	}

	public static int StringToTime(String time)
	{
		// Accepts "h:m:s" or "m:s": "1:02:05" gives 3725 and "90:30" gives 5430. Other part counts
		// give 0, and non-numeric parts throw NumberFormatException.
		String[] split = time.split(":");
		int seconds = 0;

		if (split.length == 3)
		{
			seconds = Integer.parseInt(split[0]) * 3600
					+ Integer.parseInt(split[1]) * 60
					+ Integer.parseInt(split[2]);
		}
		else if (split.length == 2)
		{
			seconds = Integer.parseInt(split[0]) * 60
					+ Integer.parseInt(split[1]);
		}

		return seconds;
	}

	/**
	 * Truncated percentage of part over total, so 1 of 3 gives 33. A zero total gives 0. The
	 * result is not clamped, so part above total gives more than 100.
	 */
	public static int getProgress(long part, long total)
	{
		int progress = 0;
		if (total != 0)
		{
			// The division is done in double before the cast, so no long product of part and 100
			// can overflow.
			progress = (int) (((double) part / total) * 100);
		}
		return progress;
	}

}
