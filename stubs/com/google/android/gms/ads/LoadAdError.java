// Stand-in for play-services-ads (not served here): an ad's loading error.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
}
