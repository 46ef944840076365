/*
 * Turns a dotted IPv4 string into a long after stripping every character except digits and dots;
 * null input, a part count other than four, or an unparsable part gives 0.
 */
package com.welmerel.mobile.audioclient;

import android.util.Log;

class IpUtil {
	public static long ipToLong(String ipstr) {
		long ip = 0L;
		if (ipstr == null)
		{
			Log.e("audioclient", "getIpLongFromString ipstr = null");
		}
		else
		{
			try {
				 Log.d("IpUtil::getIpLongFromString", ipstr);
				String digitsAndDots = ipstr.replaceAll("[^0-9\\.]", "");
				 Log.d("IpUtil::getIpLongFromString2", digitsAndDots);
				String[] octets = digitsAndDots.split("\\.");
				if (octets.length != 4)
				{
					return 0L;
				}
				ip = Long.parseLong(octets[0]) * 256 * 256 * 256 + Long.parseLong(octets[1]) * 256 * 256 + Long.parseLong(octets[2]) * 256 + Long.parseLong(octets[3]);
				 ip = ip >>> 0;

			} catch (NullPointerException | NumberFormatException e) {
				e.printStackTrace();
			}

		}
		return ip;
	}
}
