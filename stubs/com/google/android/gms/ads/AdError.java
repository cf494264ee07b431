// Stand-in for play-services-ads (not served here): an ad's error.
package com.google.android.gms.ads;

public class AdError {
}
