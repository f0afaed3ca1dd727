package com.bravalio.platform.android.utility;

/** Pictures and views the SDK's windows load: from the resources, or downloaded from the platform. */
public class XinydPictureUtils {
}
