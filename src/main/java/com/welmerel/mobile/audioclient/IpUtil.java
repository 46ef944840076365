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
				// Every character except digits and dots is stripped first, so surrounding
				// whitespace or a trailing newline still parses.
				String ipstr2 = ipstr.replaceAll("[^0-9\\.]", "");
				 Log.d("IpUtil::getIpLongFromString2", ipstr2);
				String[] iplong = ipstr2.split("\\.");
				if (iplong.length != 4)
				{
					return 0L;
				}
				ip = Long.parseLong(iplong[0]) * 256 * 256 * 256 + Long.parseLong(iplong[1]) * 256 * 256 + Long.parseLong(iplong[2]) * 256 + Long.parseLong(iplong[3]);
				 ip = ip >>> 0;

			} catch (NullPointerException | NumberFormatException e) {
				e.printStackTrace();
			}

		}
		return ip;
	}
}
