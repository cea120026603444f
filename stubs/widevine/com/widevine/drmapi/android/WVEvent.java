package com.widevine.drmapi.android;

/**
 * Stand-in for the Widevine DRM API, which no registry serves: the events that the app's
 * listener names.
 */
public enum WVEvent {
	NullEvent, LicenseReceived, LicenseRequestFailed, Playing, PlayFailed, Stopped, QueryStatus, EndOfList,
	Initialized, InitializeFailed, Terminated, LicenseRemoved, Registered, Unregistered, SecureStore
}
