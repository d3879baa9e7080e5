package com.t2.t2expense;

/**
 * Solar to Vietnamese lunar date conversion. A lunar month starts on the local day of a new moon,
 * month 11 is the one that holds the winter solstice, and in a year of 13 months the first month
 * without a major solar term (sun longitude crossing a multiple of 30 degrees) is the leap month.
 * New moons and the sun longitude follow Meeus, Astronomical Algorithms (ch. 49 and 25).
 */
public class VietCalendar {

	private static final double SYNODIC_MONTH = 29.530588861;

	/** Julian day number at noon of a calendar date; Julian calendar before 15 Oct 1582. */
	private static int jdFromDate(int dd, int mm, int yy) {
		int a = (14 - mm) / 12;
		int y = yy + 4800 - a;
		int m = mm + 12 * a - 3;
		int jd = dd + (153 * m + 2) / 5 + 365 * y + y / 4 - y / 100 + y / 400 - 32045;
		if (jd < 2299161) {
			jd = dd + (153 * m + 2) / 5 + 365 * y + y / 4 - 32083;
		}
		return jd;
	}

	/** TT minus UT in days (Morrison and Stephenson parabola). */
	private static double deltaT(double jd) {
		double u = ((jd - 2451545.0) / 365.25 + 2000 - 1820) / 100;
		return (-20 + 32 * u * u) / 86400;
	}

	private static double sin(double degrees) {
		return Math.sin(Math.toRadians(degrees));
	}

	/** Julian ephemeris day of the k-th new moon after the one of 6 Jan 2000 (Meeus ch. 49). */
	private static double newMoon(int k) {
		double t = k / 1236.85;
		double t2 = t * t, t3 = t2 * t, t4 = t3 * t;
		double jde = 2451550.09766 + SYNODIC_MONTH * k + 0.00015437 * t2 - 0.000000150 * t3 + 0.00000000073 * t4;
		double e = 1 - 0.002516 * t - 0.0000074 * t2;
		double m = 2.5534 + 29.10535670 * k - 0.0000014 * t2 - 0.00000011 * t3;
		double mm = 201.5643 + 385.81693528 * k + 0.0107582 * t2 + 0.00001238 * t3 - 0.000000058 * t4;
		double f = 160.7108 + 390.67050284 * k - 0.0016118 * t2 - 0.00000227 * t3 + 0.000000011 * t4;
		double om = 124.7746 - 1.56375588 * k + 0.0020672 * t2 + 0.00000215 * t3;
		jde += -0.40720 * sin(mm) + 0.17241 * e * sin(m) + 0.01608 * sin(2 * mm) + 0.01039 * sin(2 * f)
				+ 0.00739 * e * sin(mm - m) - 0.00514 * e * sin(mm + m) + 0.00208 * e * e * sin(2 * m)
				- 0.00111 * sin(mm - 2 * f) - 0.00057 * sin(mm + 2 * f) + 0.00056 * e * sin(2 * mm + m)
				- 0.00042 * sin(3 * mm) + 0.00042 * e * sin(m + 2 * f) + 0.00038 * e * sin(m - 2 * f)
				- 0.00024 * e * sin(2 * mm - m) - 0.00017 * sin(om) - 0.00007 * sin(mm + 2 * m)
				+ 0.00004 * sin(2 * mm - 2 * f) + 0.00004 * sin(3 * m) + 0.00003 * sin(mm + m - 2 * f)
				+ 0.00003 * sin(2 * mm + 2 * f) - 0.00003 * sin(mm + m + 2 * f) + 0.00003 * sin(mm - m + 2 * f)
				- 0.00002 * sin(mm - m - 2 * f) - 0.00002 * sin(3 * mm + m) + 0.00002 * sin(4 * mm);
		// Planetary arguments A1..A14 and their coefficients.
		double[][] planets = { { 299.77, 0.107408, 0.000325 }, { 251.88, 0.016321, 0.000165 },
				{ 251.83, 26.651886, 0.000164 }, { 349.42, 36.412478, 0.000126 }, { 84.66, 18.206239, 0.000110 },
				{ 141.74, 53.303771, 0.000062 }, { 207.14, 2.453732, 0.000060 }, { 154.84, 7.306860, 0.000056 },
				{ 34.52, 27.261239, 0.000047 }, { 207.19, 0.121824, 0.000042 }, { 291.34, 1.844379, 0.000040 },
				{ 161.72, 24.198154, 0.000037 }, { 239.56, 25.513099, 0.000035 }, { 331.55, 3.592518, 0.000023 } };
		for (int i = 0; i < planets.length; i++) {
			double a = planets[i][0] + planets[i][1] * k - (i == 0 ? 0.009173 * t2 : 0);
			jde += planets[i][2] * sin(a);
		}
		return jde;
	}

	/** Julian day number of the local day on which the k-th new moon falls. */
	private static int newMoonDay(int k, double timeZone) {
		double jd = newMoon(k);
		jd -= deltaT(jd);
		return (int) Math.floor(jd + 0.5 + timeZone / 24);
	}

	/** Apparent sun longitude in degrees at a Julian ephemeris day (Meeus ch. 25, low accuracy). */
	private static double sunLongitude(double jde) {
		double t = (jde - 2451545.0) / 36525;
		double l0 = 280.46646 + 36000.76983 * t + 0.0003032 * t * t;
		double m = 357.52911 + 35999.05029 * t - 0.0001537 * t * t;
		double c = (1.914602 - 0.004817 * t - 0.000014 * t * t) * sin(m) + (0.019993 - 0.000101 * t) * sin(2 * m)
				+ 0.000289 * sin(3 * m);
		double lambda = l0 + c - 0.00569 - 0.00478 * sin(125.04 - 1934.136 * t);
		lambda = lambda % 360;
		return lambda < 0 ? lambda + 360 : lambda;
	}

	/** Which 30-degree sector (0..11) the sun is in at the local start of a day. */
	private static int sunSector(int dayNumber, double timeZone) {
		double jd = dayNumber - 0.5 - timeZone / 24;
		return (int) Math.floor(sunLongitude(jd + deltaT(jd)) / 30);
	}

	private static int kBefore(int dayNumber) {
		return (int) Math.floor((dayNumber - 2451550.1) / SYNODIC_MONTH);
	}

	/** First day of the lunar month that holds the winter solstice of year yy. */
	private static int lunarMonth11(int yy, double timeZone) {
		int k = kBefore(jdFromDate(31, 12, yy));
		int nm = newMoonDay(k, timeZone);
		// Sector 9 starts at 270 degrees: the solstice was before this month began.
		if (sunSector(nm, timeZone) >= 9) {
			nm = newMoonDay(k - 1, timeZone);
		}
		return nm;
	}

	/** Index (1..12) after month 11 of the first month with no major solar term. */
	private static int leapMonthOffset(int a11, double timeZone) {
		int k = (int) Math.round((a11 - 2451550.1) / SYNODIC_MONTH);
		int i = 1;
		int arc = sunSector(newMoonDay(k + 1, timeZone), timeZone);
		int next;
		do {
			next = sunSector(newMoonDay(k + i + 1, timeZone), timeZone);
			if (next == arc) {
				return i;
			}
			arc = next;
			i++;
		} while (i < 14);
		return i;
	}

	/**
	 * Converts a solar date (month 1-based) to {lunarDay, lunarMonth, lunarYear, leap (1 or 0)} for
	 * the given time zone in hours.
	 */
	public static int[] convertSolar2Lunar(int dd, int mm, int yy, double timeZone) {
		int dayNumber = jdFromDate(dd, mm, yy);
		int k = kBefore(dayNumber) + 1;
		while (newMoonDay(k, timeZone) > dayNumber) {
			k--;
		}
		while (newMoonDay(k + 1, timeZone) <= dayNumber) {
			k++;
		}
		int monthStart = newMoonDay(k, timeZone);
		int a11 = lunarMonth11(yy, timeZone);
		int b11 = a11;
		int lunarYear;
		if (a11 >= monthStart) {
			lunarYear = yy;
			a11 = lunarMonth11(yy - 1, timeZone);
		} else {
			lunarYear = yy + 1;
			b11 = lunarMonth11(yy + 1, timeZone);
		}
		int lunarDay = dayNumber - monthStart + 1;
		int diff = (monthStart - a11) / 29;
		int lunarLeap = 0;
		int lunarMonth = diff + 11;
		if (b11 - a11 > 365) {
			int leapMonthDiff = leapMonthOffset(a11, timeZone);
			if (diff >= leapMonthDiff) {
				lunarMonth = diff + 10;
				if (diff == leapMonthDiff) {
					lunarLeap = 1;
				}
			}
		}
		if (lunarMonth > 12) {
			lunarMonth = lunarMonth - 12;
		}
		if (lunarMonth >= 11 && diff < 4) {
			lunarYear -= 1;
		}
		return new int[] { lunarDay, lunarMonth, lunarYear, lunarLeap };
	}
}
