// Stand-in for the Amazon Mobile Ads SDK, which can't be had here: a loaded ad's properties.
package com.amazon.device.ads;

public class AdProperties {
}
