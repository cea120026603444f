package com.widevine.drmapi.android;

import java.util.HashMap;

/**
 * Stand-in for the Widevine DRM API, which no registry serves: receives each event with its
 * attributes.
 */
public interface WVEventListener {
	WVStatus onEvent(WVEvent event, HashMap<String, Object> attributes);
}
