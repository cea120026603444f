package com.widevine.drmapi.android;

/**
 * Stand-in for the Widevine DRM API, which no registry serves: the statuses that the app's
 * switches name.
 */
public enum WVStatus {
	OK, NotInitialized, AlreadyInitialized, CantConnectToMediaServer, BadMedia, CantConnectToDrmServer,
	NotLicensed, LicenseDenied, LostConnection, LicenseExpired, AssetExpired, NotLicensedByRegion,
	LicenseRequestLimitReached, BadURL, FileNotPresent, NotRegistered, AlreadyRegistered, NotPlaying,
	AlreadyPlaying, FileSystemError, AssetDBWasCorrupted, ClockTamperDetected, MandatorySettingAbsent,
	SystemCallError, OutOfMemoryError, TamperDetected, PendingServerNotification, HardwareIDAbsent,
	OutOfRange, HeartbeatError
}
