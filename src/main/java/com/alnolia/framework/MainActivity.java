/*
 * Hosts the Unity player and connects it to native Android features. Launching and new intents are
 * turned into a deep-link string in urllink, which getDeeplinkUrl hands out once. OpenPhotoGallery
 * starts a content picker, and onActivityResult passes its result to SaveSelectedImage, which
 * leaves a resized Base64 JPEG and an extension for the two one-shot getters. Permission requests
 * go through PermissionManager, and the first result is sent by UnitySendMessage to the Unity
 * object named in permissionObject. onCreate must set mActivity before processExtraData runs,
 * because notification clicks are handled through that static.
 */
package com.alnolia.framework;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;

import com.google.firebase.MessagingUnityPlayerActivity;
import com.alnolia.dlmd.NumberFormatter;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Activity hosting the Unity player; mActivity holds the latest created instance until it is
 * destroyed, so static callers reach it through currentActivity().
 */
public class MainActivity extends MessagingUnityPlayerActivity
{
	public static MainActivity mActivity;
	private String urllink = null;
	private static final int REQUEST_CHECK_SETTINGS = 1;
	private static final int REQUEST_CODE_GALLERY = 2;
	private static final int REQUEST_CODE_GALLERY_PAN = 3;
	private static final int REQUEST_CODE_GALLERY_BANKACT = 4;
	public static final String TEMP_PHOTO_FILE_NAME = "temp_photo.jpg";
	private String permissionObject = "PermissionManager";
	public static final int permissionRequestCode = 100;
	public static final String PREFS_NAME = "PUSH_NOTIFICATIONS";
	public static final String NOTIFICATION_CLICKED_ACTION = "notificationclicked";
	public static final String NOTIFICATIONID = "notificationid";
	private String pushToken;
	private File mFileTemp;
	private String TAG = "MainActivity";
	private  String ImageLink = null;
	private String ImageExt   = null;
    PowerManager powerManager;

	public static MainActivity currentActivity()
	{
		return mActivity;
	}

	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		Log.d(TAG, "MainActivity OnCreate");

		// If the inherited player field is already set before super.onCreate runs, that player is
		// quit and cleared first, so the superclass can create a fresh one.
		if (mUnityPlayer != null) {
			Log.d(TAG, "mUnityPlayer != null");
			mUnityPlayer.quit();
			mUnityPlayer = null;
		}

		super.onCreate(savedInstanceState);
		// This is assigned before processExtraData, which reaches the notification service and
		// preferences through mActivity. If the order were swapped, a notification-click launch of
		// a first instance would hit a null reference.
		mActivity = this;
		
		mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Create intent filter
		IntentFilter filter = new IntentFilter();
		// add actions to filter
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// Only the launching intent is handled here; later intents arrive through onNewIntent.
		processExtraData(getIntent());
		// This must run before any picker result arrives, because SaveSelectedImage writes to
		// mFileTemp.
		InitTempFile();
		
		powerManager = (PowerManager)getSystemService( Context.POWER_SERVICE );

		// Clear All Notifications
        ((NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE )).cancelAll();
	}

	@Override
	protected void onDestroy()
	{
		if (mActivity == this) {
			mActivity = null;
		}
		super.onDestroy();
	}

	/**
	 * Cancels the notification with the given id and returns false in every case.
	 */
	public boolean CancelNotification(int id)
	{
		// Clear the given notification
		((NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE )).cancel(id);
		return false;
	}

	/**
	 * Reads powerManager, which is set in onCreate. Below Lollipop it reports false without
	 * querying the system.
	 */
	public boolean isPowerSaveMode()
	{
		boolean mode=false;
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
			mode=powerManager.isPowerSaveMode();
		}
		return mode;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		processExtraData(intent);
		processNewData(intent);
	}

	void processNewData(Intent intent)
	{
		try{
			Bundle notificationData = intent.getExtras();
			if (notificationData != null) {
				Object action = notificationData.get("action");
				if (action!=null)
				{
					urllink = action.toString();
				}
			}
        }catch (Exception e){
			// Any exception is only logged, and urllink keeps whatever value it already had.
			Log.i("HandleLoggedIn6_final",""+e.toString());
        }
	}

	/**
	 * Uses the app's own folder on external storage, or internal storage when external storage is
	 * not mounted; the file name is the same in both cases.
	 */
	void InitTempFile()
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			mFileTemp = new File(getExternalFilesDir(null), TEMP_PHOTO_FILE_NAME);
		} else {
			mFileTemp = new File(getFilesDir(), TEMP_PHOTO_FILE_NAME);
		}
	}

	private void processExtraData(Intent intent)
	{
		Log.i("AlnoliaPlugin", "ProcessExtraData Started" );

		Bundle bundle = intent.getExtras();
		Uri uri = intent.getData();
		if (uri != null)
		{
			Uri input = uri;
			if (bundle != null) {
				Uri.Builder builder = uri.buildUpon();
				for (String key : bundle.keySet()) {
					Object value = bundle.get(key);
					if (value instanceof String) {
						builder.appendQueryParameter(key, (String) value);
					}
				}
				input = builder.build();
			}
			urllink = input.toString();
		}
		if(intent.getAction() != null && intent.getAction().equals(NOTIFICATION_CLICKED_ACTION))
		{
			// A missing id defaults to 0. The preferences key removed is the id as a decimal
			// string, e.g. "7".
			int NotificationID = intent.getIntExtra(NOTIFICATIONID, 0);
			((NotificationManager)mActivity.getApplicationContext().getSystemService( Context.NOTIFICATION_SERVICE )).cancel(NotificationID);
			SharedPreferences preferences = mActivity.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.remove(Integer.toString(NotificationID));
			editor.apply(); // persist the new state
		}
	}

	/**
	 * A one-shot read: the link is cleared, so a second call returns null until a new intent sets
	 * it again.
	 */
	public String getDeeplinkUrl()
	{
		Log.i("AlnoliaPlugin", "getURL "+ urllink );
		String output = urllink;
		urllink = null;
		return output;
	}

	public void removeDeeplinkUrl()
	{
		urllink = null;
	}

	/**
	 * Returns "success" once the package-bound intent starts, or "error" if no installed activity
	 * handles it. The image path travels as a second text line, not as an attachment.
	 */
	public String shareOnWatsApp(String body,String imagePath) {
		String response = "error";

		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.setPackage("com.whatsapp");

		share.putExtra(Intent.EXTRA_TEXT, body+ "\n"+imagePath);

		// verify if the WhatsApp app is installed
		try {
			mActivity.startActivity(share);
			response = "success";
		} catch (android.content.ActivityNotFoundException ex) {
			response = "error";
		}
		return response;
	}

	/**
	 * Sends the same text as shareOnWatsApp, but lets the user pick the target app through a
	 * chooser.
	 */
	public void sharevia(String body,String imagePath,String Height) {
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");

		share.putExtra(Intent.EXTRA_TEXT, body+ "\n"+imagePath);
		mActivity.startActivity(Intent.createChooser(share, "Share via"));
	}

	@SuppressLint("NewApi")
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			return;

		if (hasFocus)
		{
			// Reapplied 100 ms after each time focus returns, because the navigation bar can
			// reappear while the window is unfocused. The flags are ORed into the current
			// visibility, and each one is added only on the API level that defines it.
			getWindow().getDecorView().postDelayed(new Runnable(){
				@Override public void run()
				{
					int newUiOptions=getWindow().getDecorView().getSystemUiVisibility();

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
						newUiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
						newUiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
						newUiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

					getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
				}
			}, 100);
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onRequestPermissionsResult(final int requestCode,
										   final String[] permissions,
										   final int[] grantResults) {
		switch (requestCode) {
			// Results for any other request code are ignored.
			case permissionRequestCode:
				// Only the first permission's result decides the outcome sent to Unity, even when
				// several were requested. A cancelled request brings empty arrays and counts as denied.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted
					SendRequestResultToUnity("OnAllow");

				} else if(grantResults.length == 0 || shouldShowRequestPermissionRationale(permissions[0])) {
					// Permission denied, or the request was cancelled
					SendRequestResultToUnity("OnDeny");

				}else {
					// Permission denied + Never ask again
					SendRequestResultToUnity("OnDenyAndNeverAskAgain");
				}
				break;
		}
	}

	/**
	 * The result string is used as the Unity method name, called with an empty argument. The
	 * target object is "PermissionManager" unless replaced by SetPermissionObjectName or
	 * requestPermissions.
	 */
	private void SendRequestResultToUnity(final String result)
	{
		UnityPlayer.UnitySendMessage(permissionObject, result, "");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e("AlnoliaPlugin", "onActivityResult");
		// For the settings request, only RESULT_OK and RESULT_CANCELED notify Unity's
		// GameController. The three gallery codes are handled identically, and a cancelled pick
		// leaves the previously stored image untouched.
		switch (requestCode) {
			case REQUEST_CHECK_SETTINGS:
				switch (resultCode) {
					case Activity.RESULT_OK:
						Log.e("AlnoliaPlugin", "Result OK");
						String msg = "GPS is Enabled in your device";
						updateGPSStatus(msg);
						UnityPlayer.UnitySendMessage("GameController","LocationSettingResult", "OK");
						break;
					case Activity.RESULT_CANCELED:
						Log.e("AlnoliaPlugin", "Result Cancel");
						msg = "GPS is Disabled in your device";
						updateGPSStatus(msg);
						UnityPlayer.UnitySendMessage("GameController","LocationSettingResult", "CANCEL");
						break;
				}
				break;
			case REQUEST_CODE_GALLERY:
				Log.e("AlnoliaPlugin", "REQUEST_CODE_GALLERY");
				if (resultCode == RESULT_OK) {
					SaveSelectedImage(data);
				}
				break;

			case REQUEST_CODE_GALLERY_PAN:
				Log.e("AlnoliaPlugin", "REQUEST_CODE_GALLERY_PAN");
				if (resultCode == RESULT_OK) {
					SaveSelectedImage(data);
				}
				break;
				
			case REQUEST_CODE_GALLERY_BANKACT:
				Log.e("AlnoliaPlugin", "REQUEST_CODE_GALLERY_BANK");
				if (resultCode == RESULT_OK) {
					SaveSelectedImage(data);
				}
				break;

				
		}
	}

	/**
	 * Copies the picked content into mFileTemp, reads it back and deletes it, then stores a resized
	 * Base64 JPEG and the temp file's extension for Unity to collect. Any failure is logged and
	 * leaves the previous values in place.
	 */
	void SaveSelectedImage(Intent dataSource) {
		try {
			Log.e("AlnoliaPlugin", "REQUEST_CODE_GALLERY Result OK");
			
			// The picked content is copied to a real file first; both streams are closed even if
			// copyStream throws.
			try (InputStream in = getContentResolver().openInputStream(dataSource.getData());
				 OutputStream out = new FileOutputStream(mFileTemp)) {
				// Transfer bytes from in to out
				copyStream(in, out);
			}

			// The buffer is sized from the copied file's length, cast to int.
			byte[] byteArray = new byte[(int) mFileTemp.length()];

			try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(mFileTemp))) {
				bis.read(byteArray, 0, byteArray.length);
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The file is deleted right after it is read. The extension lookup below uses only its
			// path, not its contents.
			mFileTemp.delete();

            String encoded = Base64.encodeToString(byteArray, Base64.DEFAULT);
			String resizeImg = resizeBase64Image(encoded);

			// The extension comes from the temp file's own name, so it reflects
			// TEMP_PHOTO_FILE_NAME rather than the picked content's type.
			String ext=MimeTypeMap.getFileExtensionFromUrl(mFileTemp.getAbsolutePath());
			ImageLink =resizeImg;
			ImageExt =ext;
		} catch (Exception e) {
			Log.e("AlnoliaPlugin", "Error while creating temp file", e);
		}
	}	
	
	/**
	 * Returns the stored image and clears it, so each picked image is handed out once;
	 * GetSelectedImageExt works the same way.
	 */
	public String GetSelectedImage()
    {
		Log.i("AlnoliaPlugin", "GetSelectedImage "+ ImageLink );
		String output = ImageLink;
		ImageLink=null;
		return output;
	}

	public String GetSelectedImageExt()
    {
		Log.i("AlnoliaPlugin", "GetSelectedImageExt "+ ImageExt );
		String output = ImageExt;
		ImageExt=null;
		return output;
	}


	/**
	 * Returns the DATA column of the first row. getColumnIndexOrThrow throws when that column is
	 * absent, and the finally block closes the cursor on both paths.
	 */
	public String getRealPathFromURI(Context context, Uri contentUri)
	{
		Cursor cursor = null;
		try
		{
			String[] proj = { MediaStore.Images.Media.DATA };
			cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			return cursor.getString(column_index);
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
	}

	/**
	 * Copies in 1 KB chunks until end of stream; closing both streams is left to the caller.
	 */
	static void copyStream(InputStream in, OutputStream out) throws IOException {
		final byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	/**
	 * If the bytes do not decode to an image, the decoded bitmap is null and getWidth throws;
	 * SaveSelectedImage catches that and keeps the previous image.
	 */
	public String resizeBase64Image(String base64image){
		byte [] encodeByte = Base64.decode(base64image.getBytes(), Base64.DEFAULT);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable = true;
		Bitmap image = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length,options);
		int newWidth = 0;
		int newHeight = 0;
		// Scales only when both sides exceed 1250 px. For example, 4000x3000 becomes 1400x1050,
		// while 4000x1000 keeps its size.
		if(image.getWidth()>1250 && image.getHeight()>1250){
			newWidth = (int) (image.getWidth()*0.35);
			newHeight = (int) (image.getHeight()*0.35);
		}else{
			newWidth =  image.getWidth();
			newHeight =  image.getHeight();

		}
		image =  Bitmap.createScaledBitmap(image, newWidth,newHeight,true);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, 70, baos);
		byte[] b = baos.toByteArray();
		System.gc();
		// The output uses NO_WRAP, so it has no line breaks, unlike the DEFAULT-encoded input.
		return Base64.encodeToString(b, Base64.NO_WRAP);

	}

	private void updateGPSStatus(String status) {
		Log.i("AlnoliaPlugin", status );
	}

	public void SetPermissionObjectName(final String _permissionObject)
	{
		this.permissionObject = _permissionObject;
	}

	/**
	 * The object name is stored before the request so that onRequestPermissionsResult reports to
	 * it. The string is split on ';', so
	 * "android.permission.CAMERA;android.permission.RECORD_AUDIO" yields two permissions. Code 100
	 * matches the case handled in onRequestPermissionsResult.
	 */
	public void requestPermissions(final String _permissionObject, final String permissionsStr)
	{

		this.permissionObject = _permissionObject;
		Log.e("AlnoliaPlugin", "permissionsStr : " + permissionsStr + " :  _permissionObject : " + this.permissionObject);
		PermissionManager.requestPermissions(
				MainActivity.this,
				permissionsStr.split(";"),
				permissionRequestCode);
	}

	public boolean hasPermission(final String permission)
	{
		return PermissionManager.hasPermission(MainActivity.this, permission);
	}

	/**
	 * Uses the same ';'-separated format as requestPermissions.
	 */
	public boolean hasPermissions(final String permissionsStr)
	{
		return PermissionManager.hasPermissions(MainActivity.this, permissionsStr.split(";"));
	}

	public boolean isPermissionNeverAsk(final String permission)
	{
		return PermissionManager.isPermissionNeverAsk(MainActivity.this, permission);
	}

	/**
	 * galleryCode becomes the request code. Only 2, 3 and 4 lead to SaveSelectedImage; a result
	 * for 1 is handled as the location-settings result.
	 */
	public void OpenPhotoGallery(int galleryCode)
	{
		Log.e("AlnoliaPlugin", String.format("OpenPhotoGallery %d",galleryCode));

		{
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			startActivityForResult(intent, galleryCode);
		}
	}

	public int GetStatusBarHeight() {
		// Status bar height in pixels, 0 if the resource is not found
		int result = 0;
		int resourceId = this.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = this.getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	public void setLocale()
	{
		NumberFormatter.setLocale(this);
	}
	
	public String formatNumber(long value)
	{
		return NumberFormatter.formatNumber(value);
	}
	public String formatNumberWithoutCurrency(long value)
	{
		return NumberFormatter.formatNumberWithoutCurrency(value);
	}
	
	public String formatNumberWithoutCurrencyInFloat(float value)
	{
		return NumberFormatter.formatNumberWithoutCurrencyInFloat(value);
	}
	
	/**
	 * The token is held only in memory, so getPushToken returns null until it is set on this
	 * instance.
	 */
	public void setPushToken(String token)
	{
		pushToken = token;
	}

	public String getPushToken()
	{
		return pushToken;
	}

	/**
	 * Unlike getDeeplinkUrl, this returns the link without clearing it.
	 */
	public String seturl()
	{
		Log.i("Checking", "SetURL "+ urllink);
		return urllink;
	}

	/**
	 * Clears the link and therefore returns null in every case.
	 */
	public String removeurl()
	{
		urllink=null;
		return urllink;
	}
}
