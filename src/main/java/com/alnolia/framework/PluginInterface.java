/*
 * Provides a single shared instance, obtained through getInstance, that gives a caller helpers
 * taking an explicit Context. Number formatting is delegated to NumberFormatter and the network
 * check to DeviceHelper. The instance also keeps the connectivity receiver it registers, so
 * destroyNetworkReceiver can unregister it later. decodeUrl decodes URLs as UTF-8, and
 * CreateNativeDialogue builds alert dialogs that report which button was pressed to a named Unity
 * object.
 */
package com.alnolia.framework;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Log;

import com.alnolia.dlmd.NumberFormatter;
import com.unity3d.player.UnityPlayer;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class PluginInterface
{
	public static String value;
	private static final PluginInterface instance_ = new PluginInterface();
    private NetworkChangedReceiver networkReceiver_;

	public static PluginInterface getInstance()
	{
		return instance_;
	}
	
	public void setLocale(Context activity)
	{
		NumberFormatter.setLocale(activity);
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

	public boolean isNetworkAvailable(Context mActivity)
	{
		return DeviceHelper.isNetworkAvailable(mActivity);
	}

	/**
	 * Returns null if UTF-8 decoding is unsupported or the url holds a malformed escape.
	 */
	public String decodeUrl(String url)
	{
		String decodedString = null;
		try
		{
			decodedString = URLDecoder.decode(url, "UTF-8");
		}
		catch (UnsupportedEncodingException | IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		
		return decodedString;
	}


    /**
     * Each call stores a new receiver in networkReceiver_, so destroyNetworkReceiver unregisters
     * only the most recently registered one. The method returns false if construction or
     * registration throws.
     */
    public boolean registerNetworkReceiver(Context mActivity)
    {
        boolean isSuccess = false;
        try {
            // Create intent filter
            IntentFilter filter = new IntentFilter();
            // add actions to filter
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            // create a new broadcast receiver
            networkReceiver_ = new NetworkChangedReceiver();
            // register our broadcast receiver
            mActivity.registerReceiver(networkReceiver_, filter);
            isSuccess = true;
        }
        catch (Exception ex)
        {
            isSuccess = false;
        }
        return isSuccess;
    }

    /**
     * Returns true when nothing was ever registered, and false only when unregistering throws.
     * Because networkReceiver_ is not cleared, a second call fails in unregisterReceiver and
     * returns false.
     */
    public boolean destroyNetworkReceiver(Context mActivity)
    {
        boolean isSuccess = true;
        if(networkReceiver_!=null)
        {
            try {
                mActivity.unregisterReceiver(networkReceiver_);
            } catch (Exception ex) {
                isSuccess = false;
            }
        }

        return isSuccess;
    }

    /**
     * Button presses are reported to objName's RecieveMessageFromPluginInterface as "0" for
     * negative, "1" for neutral and "2" for positive. Each button is added only when its flag is
     * true.
     */
    public void CreateNativeDialogue(Context mActivity, final String objName, final String negativeButton, final String neutralButton,final String positiveButton, final String title,final String message,boolean isNegativeButtonshown,boolean isNeutralButtonShown,boolean isPositiveButtonShown)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(title);
        builder.setMessage(message);

        if(isNegativeButtonshown==true)
        {
            builder.setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Log.i("setNegativeButton", "");
                    UnityPlayer.UnitySendMessage(objName,"RecieveMessageFromPluginInterface", "0");
                }
            });
        }
        if(isNeutralButtonShown==true)
        {
            builder.setNeutralButton(neutralButton, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id)
                {
                    Log.i("setNeutralButton", "");
                    UnityPlayer.UnitySendMessage(objName,"RecieveMessageFromPluginInterface", "1");
                }
            });
        }
        if(isPositiveButtonShown==true)
        {
            builder.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id)
                {
                    Log.i("setPositiveButton", "");
                    UnityPlayer.UnitySendMessage(objName,"RecieveMessageFromPluginInterface", "2");
                }
            });
        }
        // With a button shown the dialog is not cancellable, so it closes only through a button
        // and Unity always receives one of these indices; without one it can be cancelled.
        builder.setCancelable(!isNegativeButtonshown && !isNeutralButtonShown && !isPositiveButtonShown);
        builder.show();

        Log.i("CreateNativeDialogue", " Ended");
    }
}
