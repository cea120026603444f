package com.widevine.drmapi.android;

import android.content.Context;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Plain stand-in for the Widevine DRM API and its licence server, which can't be had here. It
 * keeps the settings, the listener, the registered assets and the stored string, and reports
 * each call to the listener on the calling thread. Every licence request is refused, so no
 * asset is ever licensed and play() gives no URI.
 */
public class WVPlayback {
	private HashMap<String, Object> settings;
	private WVEventListener listener;
	private boolean initialized;
	private final HashSet<String> assets = new HashSet<String>();
	private String stored;

	public WVStatus initializeSynchronous(Context context, HashMap<String, Object> settings, WVEventListener listener) {
		this.settings = settings;
		this.listener = listener;
		initialized = true;
		report(WVEvent.Initialized, null, null);
		return WVStatus.OK;
	}

	public WVStatus setCredentials(HashMap<String, Object> settings) {
		this.settings = settings;
		return initialized ? WVStatus.OK : WVStatus.NotInitialized;
	}

	public WVStatus terminate() {
		if (!initialized) {
			return WVStatus.NotInitialized;
		}
		initialized = false;
		report(WVEvent.Terminated, null, null);
		return WVStatus.OK;
	}

	public WVStatus registerAsset(String path) {
		if (!initialized) {
			return WVStatus.NotInitialized;
		}
		assets.add(path);
		report(WVEvent.Registered, WVStatus.OK, path);
		return WVStatus.OK;
	}

	public WVStatus unregisterAsset(String path) {
		if (!initialized) {
			return WVStatus.NotInitialized;
		}
		assets.remove(path);
		report(WVEvent.Unregistered, WVStatus.OK, path);
		return WVStatus.OK;
	}

	public WVStatus queryAssetStatus(String path) {
		WVStatus state = !initialized ? WVStatus.NotInitialized
				: assets.contains(path) ? WVStatus.NotLicensed : WVStatus.NotRegistered;
		report(WVEvent.QueryStatus, state, path);
		return initialized ? WVStatus.OK : WVStatus.NotInitialized;
	}

	public WVStatus queryAssetsStatus() {
		if (!initialized) {
			return WVStatus.NotInitialized;
		}
		for (String path : assets) {
			report(WVEvent.QueryStatus, WVStatus.NotLicensed, path);
		}
		report(WVEvent.EndOfList, null, null);
		return WVStatus.OK;
	}

	public WVStatus requestLicense(String path) {
		if (!initialized) {
			return WVStatus.NotInitialized;
		}
		report(WVEvent.LicenseRequestFailed, WVStatus.LicenseDenied, path);
		return WVStatus.LicenseDenied;
	}

	public WVStatus requestLicense(long systemId, long assetId, long keyId) {
		return requestLicense((String) null);
	}

	public WVStatus nowOnline() {
		return initialized ? WVStatus.OK : WVStatus.NotInitialized;
	}

	/** No asset is licensed here, so there is never a URI to play. */
	public String play(String path) {
		return null;
	}

	public WVStatus secureStore(String data) {
		stored = data;
		report(WVEvent.SecureStore, WVStatus.OK, null);
		return WVStatus.OK;
	}

	public String secureRetrieve() {
		return stored;
	}

	private void report(WVEvent event, WVStatus status, String path) {
		if (listener == null) {
			return;
		}
		HashMap<String, Object> attributes = new HashMap<String, Object>();
		if (status != null) {
			attributes.put("WVStatusKey", status);
		}
		if (path != null) {
			attributes.put("WVAssetPathKey", path);
		}
		listener.onEvent(event, attributes);
	}
}
