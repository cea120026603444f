package com.MibeVik;

/**
 * Describes a DRM asset for MainActivity.wvRequestLicenseById, which asks for the licence by
 * its system, asset and key ids.
 */
public class AssetDescriptor {
}
