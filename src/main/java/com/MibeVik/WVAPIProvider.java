/*
 * Lazily creates one WVPlayback and one settings map and shares them through static getters;
 * terminate shuts down the playback and clears both, so the next getter calls build new instances.
 */
package com.MibeVik;

import com.widevine.drmapi.android.WVPlayback;

import java.util.HashMap;

public class WVAPIProvider
{
	private static WVPlayback			mPlayback;
	private static HashMap<String, Object>	mSettings;

	public static WVPlayback getPlayback()
	{
		if (mPlayback == null)
		{
			mPlayback = new WVPlayback();
		}

		return mPlayback;
	}
	
	public static HashMap<String, Object> getSettings()
	{
		if (mSettings == null)
		{
			mSettings = new HashMap<String, Object>();
		}
		
		return mSettings;
	}

	public static void terminate()
	{
		mPlayback.terminate();
		mPlayback	   = null;
		mSettings	   = null;
	}
}
