/*
 * Builds the ticks of a time axis at seven scales, from minutes to months: each scale turns a
 * cursor time into an ordered run of tick keys with short labels, and moves, counts and normalizes
 * keys in its own unit. Keys are longs whose decimal digits read yyyyMMddHHmmss, so every method
 * parses a key to a Date, moves it with a Calendar and formats it back. A build refills the
 * entries map and sets startKey and endKey. formatLabel reads startKey, so it describes the latest
 * build, and FiveDayScale's normalize depends on the anchor saved by its latest build.
 */
package com.OBDELIN.android.PBGM;

import android.content.Context;

import com.OBDELIN.android.SmartPBGM.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class TimeScales {
	/**
	 * State shared by every scale: the ticks of the latest build in entries, its first and last
	 * keys in startKey and endKey, and the string resource of the unit name that formatLabel
	 * appends.
	 */
	public static abstract class TimeScale {
		public long startKey;
		public long endKey;

		/**
		 * Keys are this pattern's digits read as a long, so 20240315123456 is 2024-03-15 12:34:56;
		 * parsing Long.toString of a key through it gives back the Date.
		 */
		public SimpleDateFormat keyFormat = new SimpleDateFormat(
				"yyyyMMddHHmmss");

		int unitResId;
		/**
		 * Insertion order keeps the ticks chronological, since each build puts them from earliest
		 * to latest.
		 */
		protected LinkedHashMap<Long, String> entries = new LinkedHashMap<Long, String>();
		
		
		/**
		 * Returns the same map that each build clears and refills, so a reference kept by a caller
		 * changes with the next build.
		 */
		public Map<Long, String> getEntries() {
			return entries;
		}
		
		public int getUnitResId() {
			return unitResId;
		}

		public abstract long shiftBy(long key, int offset);
		
		public abstract long countUnitsBetween(long startKey, long endKey);
		
		public abstract long normalize(long node);

		abstract public String formatLabel(Context ctx);

		abstract public Map<Long, String> buildCentered(long cursor);

		
		/**
		 * Builds the map of ticks that ends at the requested time.
		 */
		abstract public Map<Long, String> buildTrailing(long cursorTime);

	}
	
	/**
	 * Sixty one-minute ticks, labelled on the hour and on every fifth minute.
	 */
	public static class HourScale extends TimeScale {

		/**
		 * Scratch calendar reused by every method of this scale, so each call overwrites the time
		 * left by the one before.
		 */
		private Calendar calendar = Calendar.getInstance();

		private SimpleDateFormat labelFormat = new SimpleDateFormat(
				"yyyy/MM/dd HH:mm");
		private String labelPattern = "%s-%s     %s (%s)";

		public HourScale() {
			this.unitResId = R.string.str_unit_hour;
		}

		/**
		 * Minute 0 at 13 h gives "13:00", minutes 5, 10 and so on give their number such as "25",
		 * and every other minute an empty label.
		 */
		public String formatTick(Calendar cal) {
			int hour = cal.get(Calendar.HOUR_OF_DAY);
			int minute = cal.get(Calendar.MINUTE);
			if (minute == 0) {
				return hour + ":00";
			} else {
				if (minute % 5 == 0) {
					return Integer.toString(minute);
				} else {
					return "";
				}
			}
		}

		/**
		 * Example: cursor 20240315123456 normalizes to 12:34:00, so the first tick is 12:04 and
		 * the sixtieth, which becomes endKey, 13:03. If parsing fails, the calendar keeps its
		 * earlier time and the ticks start from there.
		 */
		@Override
		public Map<Long, String> buildCentered(long cursor) {
			entries.clear();

			long index = normalize(cursor);
			try {
				Date date = keyFormat.parse(Long.toString(index));
				calendar.setTime(date);
				// Starts 30 minutes before cursor
				calendar.add(Calendar.MINUTE, -30);
			} catch (ParseException e1) {
				e1.printStackTrace();
			}

			startKey = Long.parseLong(keyFormat.format(calendar.getTime()));
			long key = startKey;
			int k = 0;
			// The key is read before the calendar advances, so endKey is the last tick put, not
			// one minute past it.
			while (k < 60) {
				key = Long.parseLong(keyFormat.format(calendar.getTime()));
				entries.put(key, formatTick(calendar));
				calendar.add(Calendar.MINUTE, 1);
				k++;
			}
			endKey = key;
			return entries;
		}

		/**
		 * Same sixty ticks as buildCentered, shifted so the last one is the normalized cursor
		 * minute: cursor 12:34:56 gives ticks 11:35 to 12:34.
		 */
		@Override
		public Map<Long, String> buildTrailing(long cursor) {
			entries.clear();
			long index = normalize(cursor);
			try {
				this.endKey = index;
				Date date = keyFormat.parse(Long.toString(index));
				calendar.setTime(date);
				// Starts 59 minutes before cursor
				calendar.add(Calendar.MINUTE, -59);
			} catch (ParseException e1) {
				e1.printStackTrace();
			}
			startKey = Long.parseLong(keyFormat.format(calendar.getTime()));
			long key = startKey;
			int k = 0;
			while (k < 60) {
				key = Long.parseLong(keyFormat.format(calendar.getTime()));
				entries.put(key, formatTick(calendar));
				calendar.add(Calendar.MINUTE, 1);
				k++;
			}
			endKey = key;
			return entries;
		}

		/**
		 * Moves a key by offset minutes, negative for earlier, with Calendar.add carrying into
		 * hours, days and months; a key that does not parse comes back unchanged.
		 */
		@Override
		public long shiftBy(long key, int offset) {
			try {
				Date date = keyFormat.parse(Long.toString(key));
				calendar.setTime(date);

				calendar.add(Calendar.MINUTE, offset);
				key = Long.parseLong(keyFormat.format(calendar.getTime()));
			} catch (ParseException e1) {
				e1.printStackTrace();
			}
			return key;
		}

		
		@Override
		public long normalize(long node) {
			// Drops the seconds: yyyyMMddHHmmss --> yyyyMMddHHmm00
			return (node / 100) * 100;
		}
		/**
		 * Integer division truncates toward zero, so 150 seconds count as 2 minutes; a parse
		 * failure gives 0.
		 */
		@Override
		public long countUnitsBetween(long startNode, long endNode) {
			try {
				Date startDate = keyFormat.parse(Long.toString(startNode));
				Date endDate = keyFormat.parse(Long.toString(endNode));
				// This divides by 60,000, so the result is in minutes,
				// matching the minute ticks.
				return (endDate.getTime() - startDate.getTime()) / (60 * 1000);
				
			} catch (ParseException e1) {
				e1.printStackTrace();
			}
			return 0l;
		}
		/**
		 * Labels the latest build through startKey. Start 2024/03/15 12:04 gives "2024/03/15
		 * 12:04-13:04     12:34" plus the unit in brackets: substring(11, 16) keeps HH:mm, the end
		 * is one hour on and the middle time half an hour on. Returns null if startKey does not
		 * parse.
		 */
		@Override
		public String formatLabel(Context ctx) {
			try {
				Date date = keyFormat.parse(Long.toString(startKey));
				String from = labelFormat.format(date);
				date.setTime(date.getTime() + (60 * 60 * 1000));
				String to = labelFormat.format(date).substring(11, 16);

				date.setTime(date.getTime() - (60 * 60 * 1000 / 2));
				String cursor = labelFormat.format(date).substring(11, 16);
				return String.format(labelPattern, from, to, cursor,
						ctx.getString(getUnitResId()));
			} catch (ParseException e1) {
				e1.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Twenty-four one-hour ticks, labelled with the date at midnight and with even hours.
	 */
	public static class DayScale extends TimeScale {

		private Calendar calendar = Calendar.getInstance();

		private SimpleDateFormat labelFormat = new SimpleDateFormat(
				"yyyy/MM/dd HH:mm");
		private String labelPattern = "%s-%s     %s (%s)";

		public DayScale() {
			this.unitResId = R.string.str_unit_day;
		}

		/**
		 * Calendar.MONTH counts from 0, hence the + 1: midnight of 15 March gives "3/15", 14 h
		 * gives "14", odd hours nothing.
		 */
		public String formatTick(Calendar cal) {
			int hour = cal.get(Calendar.HOUR_OF_DAY);
			if (hour == 0) {
				return (cal.get(Calendar.MONTH) + 1) + "/"
						+ cal.get(Calendar.DAY_OF_MONTH);
			} else {
				if (hour % 2 == 0) {
					return Integer.toString(hour);
				} else {
					return "";
				}
			}
		}

		/**
		 * Normalize drops minutes and seconds, so cursor 20240315123456 gives ticks from
		 * 2024-03-15 00:00 to 23:00, the last becoming endKey.
		 */
		@Override
		public Map<Long, String> buildCentered(long cursor) {
			entries.clear();

			long index = normalize(cursor);
			try {
				Date date = keyFormat.parse(Long.toString(index));
				calendar.setTime(date);
				// Starts 12 hours before cursor
				calendar.add(Calendar.HOUR_OF_DAY, -12);
			} catch (ParseException e1) {
				e1.printStackTrace();
			}

			startKey = Long.parseLong(keyFormat.format(calendar.getTime()));
			long key = startKey;
			int k = 0;
			while (k < 24) {
				key = Long.parseLong(keyFormat.format(calendar.getTime()));
				entries.put(key, formatTick(calendar));
				calendar.add(Calendar.HOUR_OF_DAY, 1);
				k++;
			}
			endKey = key;
			return entries;
		}

		/**
		 * Starts 23 hours back so the 24th tick is the cursor hour: cursor 12:34:56 gives 13:00 of
		 * the day before through 12:00.
		 */
		@Override
		public Map<Long, String> buildTrailing(long cursor) {
			entries.clear();
			long index = normalize(cursor);
			try {
				Date date = keyFormat.parse(Long.toString(index));
				this.endKey = index;
				calendar.setTime(date);
				// Starts 23 hours before cursor
				calendar.add(Calendar.HOUR_OF_DAY, -23);
			} catch (ParseException e1) {
				e1.printStackTrace();
			}
			startKey = Long.parseLong(keyFormat.format(calendar.getTime()));
			long key = startKey;
			int k = 0;
			while (k < 24) {
				key = Long.parseLong(keyFormat.format(calendar.getTime()));
				entries.put(key, formatTick(calendar));
				calendar.add(Calendar.HOUR_OF_DAY, 1);
				k++;
			}
			endKey = key;
			return entries;
		}

		/**
		 * Moves a key by offset hours through the calendar; a key that does not parse comes back
		 * unchanged.
		 */
		@Override
		public long shiftBy(long key, int offset) {
			try {
				Date date = keyFormat.parse(Long.toString(key));
				calendar.setTime(date);

				calendar.add(Calendar.HOUR_OF_DAY, offset);
				key = Long.parseLong(keyFormat.format(calendar.getTime()));
			} catch (ParseException e1) {
				e1.printStackTrace();
			}
			return key;
		}

		/**
		 * Dividing by 10000 drops the last four digits: 20240315123456 becomes 20240315120000, the
		 * start of its hour.
		 */
		@Override
		public long normalize(long node) {
			
			return (node / 10000) * 10000;
		}
		/**
		 * Whole hours, truncated toward zero; a parse failure gives 0.
		 */
		@Override
		public long countUnitsBetween(long startNode, long endNode) {
			try {
				Date startDate = keyFormat.parse(Long.toString(startNode));
				Date endDate = keyFormat.parse(Long.toString(endNode));
				return (endDate.getTime() - startDate.getTime()) / (60 * 60 * 1000);
				
			} catch (ParseException e1) {
				e1.printStackTrace();
			}
			return 0l;
		}
		
		/**
		 * From is the start date, to the date 24 h later and the middle part "MM/dd HH:mm" 12 h
		 * after the start: start 2024/03/15 00:00 gives "2024/03/15-2024/03/16     03/15 12:00"
		 * plus the unit. Null if startKey does not parse.
		 */
		@Override
		public String formatLabel(Context ctx) {
			try {
				Date date = keyFormat.parse(Long.toString(startKey));
				String from = labelFormat.format(date).substring(0, 10);
				date.setTime(date.getTime() + (24 * 60 * 60 * 1000));
				String to = labelFormat.format(date).substring(0, 10);

				date.setTime(date.getTime() - (24 * 60 * 60 * 1000 / 2));
				String cursor = labelFormat.format(date).substring(5);
				return String.format(labelPattern, from, to, cursor,
						ctx.getString(getUnitResId()));
			} catch (ParseException e1) {
				e1.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Eight one-day ticks at midnight, each labelled with its day of month.
	 */
	public static class WeekScale extends TimeScale {

		private Calendar calendar = Calendar.getInstance();
		
		private SimpleDateFormat labelFormat = new SimpleDateFormat(
				"yyyy/MM/dd HH:mm");
		private String labelPattern = "%s-%s     %s (%s)";

		public WeekScale() {
			this.unitResId = R.string.str_unit_week;
		}

		/**
		 * The first of a month adds the month, as in "4/1"; other days give just the day, as in
		 * "15".
		 */
		public String formatTick(Calendar cal) {
			int day = cal.get(Calendar.DAY_OF_MONTH);
			if (day == 1) {
				return (cal.get(Calendar.MONTH) + 1) + "/"
						+ cal.get(Calendar.DAY_OF_MONTH);
			} else {
				return Integer.toString(day);
			}
		}

		/**
		 * Starts at the cursor day minus four, so cursor 15 March gives ticks 11 to 18 March.
		 */
		@Override
		public Map<Long, String> buildCentered(long cursor) {
			entries.clear();

			long index = normalize(cursor);
			try {
				Date date = keyFormat.parse(Long.toString(index));
				calendar.setTime(date);
				// Starts 4 days before cursor
				calendar.add(Calendar.DAY_OF_YEAR, -4);
			} catch (ParseException e1) {
				e1.printStackTrace();
			}

			startKey = Long.parseLong(keyFormat.format(calendar.getTime()));
			long key = startKey;
			int k = 0;
			while (k < 8) {
				key = Long.parseLong(keyFormat.format(calendar.getTime()));
				entries.put(key, formatTick(calendar));
				calendar.add(Calendar.DAY_OF_YEAR, 1);
				k++;
			}
			endKey = key;
			return entries;
		}

		/**
		 * Seven days back plus eight ticks ends on the cursor day: cursor 15 March gives ticks 8
		 * to 15 March.
		 */
		@Override
		public Map<Long, String> buildTrailing(long cursor) {
			entries.clear();
			long index = normalize(cursor);
			try {
				Date date = keyFormat.parse(Long.toString(index));
				calendar.setTime(date);
				calendar.add(Calendar.DAY_OF_YEAR, -7);
			} catch (ParseException e1) {
				e1.printStackTrace();
			}
			startKey = Long.parseLong(keyFormat.format(calendar.getTime()));
			long key = startKey;
			int k = 0;
			while (k < 8) {
				key = Long.parseLong(keyFormat.format(calendar.getTime()));
				entries.put(key, formatTick(calendar));
				calendar.add(Calendar.DAY_OF_YEAR, 1);
				k++;
			}
			endKey = key;
			return entries;
		}

		/**
		 * Offset counts days, added on DAY_OF_YEAR so month and year carries follow the calendar.
		 */
		@Override
		public long shiftBy(long key, int offset) {
			try {
				Date date = keyFormat.parse(Long.toString(key));
				calendar.setTime(date);
				calendar.add(Calendar.DAY_OF_YEAR, offset);
				key = Long.parseLong(keyFormat.format(calendar.getTime()));
			} catch (ParseException e1) {
				e1.printStackTrace();
			}
			return key;
		}
		@Override
		public long countUnitsBetween(long startNode, long endNode) {
			try {
				Date startDate = keyFormat.parse(Long.toString(startNode));
				Date endDate = keyFormat.parse(Long.toString(endNode));
				// Rounded, as a daylight-saving change makes a day an hour shorter or longer
				return Math.round((endDate.getTime() - startDate.getTime()) / (24 * 60 * 60 * 1000.0));
				
			} catch (ParseException e1) {
				e1.printStackTrace();
			}
			return 0l;
		}

		/**
		 * Drops the time of day: 20240315123456 becomes 20240315000000.
		 */
		@Override
		public long normalize(long node) {
			return (node / 1000000) * 1000000;
		}
		
		/**
		 * The end is start plus 8 days and the middle date start plus 4, found by stepping back
		 * half the span from the end: start 2024/03/11 gives "2024/03/11-2024/03/19
		 * 2024/03/15" plus the unit.
		 */
		@Override
		public String formatLabel(Context ctx){
			try {
				Date date = keyFormat.parse(Long.toString(startKey));
				String from = labelFormat.format(date).substring(0, 10);
				date.setTime(date.getTime() + (8 * 24 * 60 * 60 * 1000));
				String to = labelFormat.format(date).substring(0, 10);

				date.setTime(date.getTime() - (24 * 60 * 60 * 1000 / 2 * 8));
				String cursor = labelFormat.format(date).substring(0, 10);
				return String.format(labelPattern, from, to, cursor,
						ctx.getString(getUnitResId()));
			} catch (ParseException e1) {
				e1.printStackTrace();
			}
			return null;
		}
	}
	
	/**
	 * Thirty one-day ticks labelled on the first of the month and on even days.
	 */
	public static class MonthScale extends TimeScale {

		private Calendar calendar = Calendar.getInstance();
		
		private SimpleDateFormat labelFormat = new SimpleDateFormat(
				"yyyy/MM/dd HH:mm");
		private String labelPattern = "%s-%s     %s (%s)";

		public MonthScale() {
			this.unitResId = R.string.str_unit_month;
		}

		/**
		 * Day 1 gives "M/1", even days their number, odd days an empty label.
		 */
		public String formatTick(Calendar cal) {
			int day = cal.get(Calendar.DAY_OF_MONTH);
			if (day == 1) {
				return (cal.get(Calendar.MONTH) + 1) + "/"
						+ cal.get(Calendar.DAY_OF_MONTH);
			} else {
				return (day % 2 == 0) ? Integer.toString(day):"";
			}
		}

		/**
		 * Starts 15 days before the cursor day, so cursor 2024-03-15 gives ticks from 29 February
		 * to 29 March.
		 */
		@Override
		public Map<Long, String> buildCentered(long cursor) {
			entries.clear();

			long index = normalize(cursor);
			try {
				Date date = keyFormat.parse(Long.toString(index));
				calendar.setTime(date);
				// Starts 15 days before cursor
				calendar.add(Calendar.DAY_OF_YEAR, -15);
			} catch (ParseException e1) {
				e1.printStackTrace();
			}

			startKey = Long.parseLong(keyFormat.format(calendar.getTime()));
			long key = startKey;
			int k = 0;
			while (k < 30) {
				key = Long.parseLong(keyFormat.format(calendar.getTime()));
				entries.put(key, formatTick(calendar));
				calendar.add(Calendar.DAY_OF_YEAR, 1);
				k++;
			}
			endKey = key;
			return entries;
		}

		/**
		 * Goes back 29 days so the thirtieth tick is the cursor day: cursor 2024-03-15 gives ticks
		 * 15 February to 15 March.
		 */
		@Override
		public Map<Long, String> buildTrailing(long cursor) {
			entries.clear();
			long index = normalize(cursor);
			try {
				Date date = keyFormat.parse(Long.toString(index));
				calendar.setTime(date);
				calendar.add(Calendar.DAY_OF_YEAR, -29);
			} catch (ParseException e1) {
				e1.printStackTrace();
			}
			startKey = Long.parseLong(keyFormat.format(calendar.getTime()));
			long key = startKey;
			int k = 0;
			while (k < 30) {
				key = Long.parseLong(keyFormat.format(calendar.getTime()));
				entries.put(key, formatTick(calendar));
				calendar.add(Calendar.DAY_OF_YEAR, 1);
				k++;
			}
			endKey = key;
			return entries;
		}

		@Override
		public long shiftBy(long key, int offset) {
			try {
				Date date = keyFormat.parse(Long.toString(key));
				calendar.setTime(date);
				calendar.add(Calendar.DAY_OF_YEAR, offset);
				key = Long.parseLong(keyFormat.format(calendar.getTime()));
			} catch (ParseException e1) {
				e1.printStackTrace();
			}
			return key;
		}
		@Override
		public long countUnitsBetween(long startNode, long endNode) {
			try {
				Date startDate = keyFormat.parse(Long.toString(startNode));
				Date endDate = keyFormat.parse(Long.toString(endNode));
				
				// Rounded, as a daylight-saving change makes a day an hour shorter or longer
				return Math.round((endDate.getTime() - startDate.getTime()) / (24 * 60 * 60 * 1000.0));
				
			} catch (ParseException e1) {
				e1.printStackTrace();
			}
			return 0l;
		}

		@Override
		public long normalize(long node) {
			return (node / 1000000) * 1000000;
		}
		
		/**
		 * The end is 30 days after startKey and the middle date 15 days after it, so start
		 * 2024/02/29 gives end 2024/03/30 and middle 2024/03/15.
		 */
		@Override
		public String formatLabel(Context ctx){
			try {
				Date date = keyFormat.parse(Long.toString(startKey));
				String from = labelFormat.format(date).substring(0, 10);
				date.setTime(date.getTime() + (30 * 24 * 60 * 60 * 1000L));
				String to = labelFormat.format(date).substring(0, 10);

				date.setTime(date.getTime() - (24 * 60 * 60 * 1000 / 2 * 30));
				String cursor = labelFormat.format(date).substring(0, 10);
				return String.format(labelPattern, from, to, cursor,
						ctx.getString(getUnitResId()));
			} catch (ParseException e1) {
				e1.printStackTrace();
			}
			return null;
		}
	}
	
	
	/**
	 * Eighteen ticks stepDays apart on a grid fixed by anchorTime; one unit is a whole step, and a
	 * subclass changes the step by setting stepDays.
	 */
	public static class FiveDayScale extends TimeScale {

		private Calendar calendar = Calendar.getInstance();
		
		private SimpleDateFormat labelFormat = new SimpleDateFormat(
				"yyyy/MM/dd HH:mm");
		private String labelPattern = "%s-%s     %s-%s (%s)";

		/** Days from one tick to the next. */
		int stepDays = 5;

		public FiveDayScale() {
			this.unitResId = R.string.str_unit_quarter;
		}

		/**
		 * Length of one step in ms, 432000000 for 5 days; the long last factor makes the product
		 * long.
		 */
		long stepMillis() {
			return stepDays * 24 * 60 * 60 * 1000L;
		}

		/**
		 * Days 1 to stepDays also show the month, so the tick that falls in a new month is marked
		 * with "M/d".
		 */
		public String formatTick(Calendar cal) {
			int day = cal.get(Calendar.DAY_OF_MONTH);
			return (day > stepDays) ?  (String.valueOf(day)):((cal.get(Calendar.MONTH) + 1) + "/" + day);
		}

		/**
		 * Time in ms of the first tick from the last build. normalize aligns keys to the grid of
		 * steps through this day; before any build, through the day of the epoch.
		 */
		long anchorTime;
		/**
		 * Truncates the cursor to midnight directly rather than through normalize, which needs the
		 * anchor this build sets. Cursor 2024-03-15 starts 45 days back on 2024-01-30, and the 18
		 * ticks run to 2024-04-24 with the cursor day as the tenth.
		 */
		@Override
		public Map<Long, String> buildCentered(long cursor) {
			entries.clear();

			long index = (cursor / 1000000) * 1000000;
			try {
				Date date = keyFormat.parse(Long.toString(index));
				calendar.setTime(date);
				// Starts 9 steps (45 days) before cursor
				calendar.add(Calendar.DAY_OF_YEAR, -stepDays*9);
			} catch (ParseException e1) {
				e1.printStackTrace();
			}
			// The first tick becomes the anchor of the grid that normalize snaps to.
			anchorTime = calendar.getTime().getTime();
			
			startKey = Long.parseLong(keyFormat.format(calendar.getTime()));
			long key = startKey;
			int k = 0;
			while (k < 18) {
				key = Long.parseLong(keyFormat.format(calendar.getTime()));
				entries.put(key, formatTick(calendar));
				calendar.add(Calendar.DAY_OF_YEAR, stepDays);
				k++;
			}
			endKey = key;
			return entries;
		}

		/**
		 * Same grid as buildCentered with the cursor day as the 18th tick; both builds overwrite
		 * anchorTime, so normalize follows whichever ran last.
		 */
		@Override
		public Map<Long, String> buildTrailing(long cursor) {
			entries.clear();
			long index = (cursor / 1000000) * 1000000;
			try {
				Date date = keyFormat.parse(Long.toString(index));
				calendar.setTime(date);
				// 17 steps back, so the 18th tick is the cursor day.
				calendar.add(Calendar.DAY_OF_YEAR, -stepDays*17);
			} catch (ParseException e1) {
				e1.printStackTrace();
			}
			anchorTime = calendar.getTime().getTime();
			
			startKey = Long.parseLong(keyFormat.format(calendar.getTime()));
			long key = startKey;
			int k = 0;
			while (k < 18) {
				key = Long.parseLong(keyFormat.format(calendar.getTime()));
				entries.put(key, formatTick(calendar));
				calendar.add(Calendar.DAY_OF_YEAR, stepDays);
				k++;
			}
			endKey = key;
			return entries;
		}

		@Override
		public long shiftBy(long key, int offset) {
			try {
				Date date = keyFormat.parse(Long.toString(key));
				calendar.setTime(date);
				// One unit is stepDays days.
				calendar.add(Calendar.DAY_OF_YEAR, stepDays*offset);
				key = Long.parseLong(keyFormat.format(calendar.getTime()));
			} catch (ParseException e1) {
				e1.printStackTrace();
			}
			return key;
		}
		/**
		 * With 5-day steps, ten days give 2 units and seven days 1.4, rounded to 1; a parse
		 * failure gives 0.
		 */
		@Override
		public long countUnitsBetween(long startNode, long endNode) {
			try {
				Date startDate = keyFormat.parse(Long.toString(startNode));
				
				Date endDate = keyFormat.parse(Long.toString(endNode));
				
				// The quotient counts whole steps, rounded over a daylight-saving change.
				return Math.round((endDate.getTime() - startDate.getTime()) / (double) stepMillis());
				
			} catch (ParseException e1) {
				e1.printStackTrace();
			}
			return 0l;
		}

		/**
		 * Example with anchor 1 March and stepDays 5: node 13 March is 12 days on, 2 steps, so it
		 * becomes 11 March 00:00; node 27 February is -2 days, where division gives 0 steps,
		 * lowered to -1 by the check below, giving 25 February. A parse failure returns node
		 * unchanged.
		 */
		@Override
		public long normalize(long node) {
			long normalized = node;
			try {
				// Days from the anchor's day are counted on the calendar, so that neither the time
				// zone nor a daylight-saving change moves the grid off midnight.
				Date anchorDay = keyFormat.parse(Long.toString(
						Long.parseLong(keyFormat.format(new Date(anchorTime))) / 1000000 * 1000000));
				Date nodeDay = keyFormat.parse(Long.toString(node / 1000000 * 1000000));
				long days = Math.round((nodeDay.getTime() - anchorDay.getTime()) / (24 * 60 * 60 * 1000.0));
				// Snaps down to the grid of steps aligned on the anchor day, also before it
				long steps = days / stepDays;
				if (steps * stepDays > days) steps--;
				calendar.setTime(anchorDay);
				calendar.add(Calendar.DAY_OF_YEAR, (int) steps * stepDays);
				normalized = Long.parseLong(keyFormat.format(calendar.getTime()));
			} catch (ParseException e1) {
				e1.printStackTrace();
			}
			return normalized;
		}
		
		/**
		 * The end is start plus 18 steps and the midpoint start plus 9 steps, the cursor day of a
		 * centered build: with stepDays 5 and start 2024-01-30, from is 2024/01/30, to 2024/04/29
		 * and the middle reads "03/15-03/20".
		 */
		@Override
		public String formatLabel(Context ctx){
			try {
				Date date = keyFormat.parse(Long.toString(startKey));
				String from = labelFormat.format(date).substring(0, 10);
				// 18 steps give the end of the span.
				date.setTime(date.getTime() + 18 * stepMillis());
				String to = labelFormat.format(date).substring(0, 10);

				date.setTime(date.getTime() - (stepMillis() / 2 * 18));
				// The label's middle part shows "MM/dd" of the midpoint and of the date one step
				// later.
				String cursor = labelFormat.format(date).substring(5, 10);
				date.setTime(date.getTime() + stepMillis());
				String nextCursor = labelFormat.format(date).substring(5, 10);
				
				return String.format(labelPattern, from, to, cursor, nextCursor,
						ctx.getString(getUnitResId()));
			} catch (ParseException e1) {
				e1.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Eighteen ticks spaced 10 days apart, about half a year.
	 */
	public static class SixMonthScale extends FiveDayScale {

		/**
		 * The superclass constructor runs first and sets stepDays 5 and the quarter unit; both are
		 * replaced here, so every inherited method works in 10-day steps.
		 */
		public SixMonthScale() {
			this.stepDays = 10;
			this.unitResId = R.string.str_unit_half_year;
		}
	}

	/**
	 * Twelve monthly ticks at midnight on the first of each month.
	 */
	public static class YearScale extends TimeScale {

		private Calendar calendar = Calendar.getInstance();
		
		private SimpleDateFormat labelFormat = new SimpleDateFormat(
				"yyyy/MM");
		private String labelPattern = "%s-%s     %s (%s)";

		public YearScale() {
			this.unitResId = R.string.str_unit_year;
		}

		/**
		 * January shows year and month, as in "2024/1"; other months their 1-based number.
		 */
		public String formatTick(Calendar cal) {
			int month = cal.get(Calendar.MONTH);
			if (month == 0) {
				return cal.get(Calendar.YEAR) + "/"
						+ (cal.get(Calendar.MONTH) + 1);
			} else {
				return Integer.toString(month + 1);
			}
		}

		/**
		 * Cursor 2024-03-15 normalizes to 1 March and goes back 6 months, so the ticks run from
		 * 2023-09-01 to 2024-08-01.
		 */
		@Override
		public Map<Long, String> buildCentered(long cursor) {
			entries.clear();

			long index = normalize(cursor);
			try {
				Date date = keyFormat.parse(Long.toString(index));
				calendar.setTime(date);
				// Starts 6 months before cursor
				calendar.add(Calendar.MONTH, -6);
			} catch (ParseException e1) {
				e1.printStackTrace();
			}

			startKey = Long.parseLong(keyFormat.format(calendar.getTime()));
			long key = startKey;
			int k = 0;
			while (k < 12) {
				key = Long.parseLong(keyFormat.format(calendar.getTime()));
				entries.put(key, formatTick(calendar));
				calendar.add(Calendar.MONTH, 1);
				k++;
			}
			endKey = key;
			return entries;
		}

		/**
		 * Eleven months back, so the twelfth tick is the cursor's month: cursor March 2024 gives
		 * April 2023 to March 2024.
		 */
		@Override
		public Map<Long, String> buildTrailing(long cursor) {
			entries.clear();
			long index = normalize(cursor);
			try {
				Date date = keyFormat.parse(Long.toString(index));
				calendar.setTime(date);
				calendar.add(Calendar.MONTH, -11);
			} catch (ParseException e1) {
				e1.printStackTrace();
			}
			startKey = Long.parseLong(keyFormat.format(calendar.getTime()));
			long key = startKey;
			int k = 0;
			while (k < 12) {
				key = Long.parseLong(keyFormat.format(calendar.getTime()));
				entries.put(key, formatTick(calendar));
				calendar.add(Calendar.MONTH, 1);
				k++;
			}
			endKey = key;
			return entries;
		}

		@Override
		public long shiftBy(long key, int offset) {
			try {
				Date date = keyFormat.parse(Long.toString(key));
				calendar.setTime(date);
				calendar.add(Calendar.MONTH, offset);
				key = Long.parseLong(keyFormat.format(calendar.getTime()));
			} catch (ParseException e1) {
				e1.printStackTrace();
			}
			return key;
		}
		/**
		 * Compares only the year and month fields and ignores the days: 2023-11-30 to 2024-02-01
		 * gives 12 + 1 - 10 = 3. Both months count from 0, so the offset cancels; a parse failure
		 * gives 0.
		 */
		@Override
		public long countUnitsBetween(long startNode, long endNode) {
			long diffMonths = 0;
			try {
				Date startDate = keyFormat.parse(Long.toString(startNode));
				Date endDate = keyFormat.parse(Long.toString(endNode));
				
				diffMonths = (endDate.getYear() - startDate.getYear()) * 12 + endDate.getMonth() - startDate.getMonth();
			} catch (ParseException e1) {
				e1.printStackTrace();
			}
			return diffMonths;
		}

		/**
		 * Keeps yyyyMM and adds 1000000 to set day 01 at midnight: 20240315123456 becomes
		 * 20240301000000.
		 */
		@Override
		public long normalize(long node) {
			return ((node / 100000000) * 100000000) + 1000000l;
		}
		
		/**
		 * The label format shows only year and month. The end is start plus 366 days and the
		 * middle start plus 186 days, so start 2023/09 gives "2023/09-2024/09     2024/03" plus
		 * the unit.
		 */
		@Override
		public String formatLabel(Context ctx){
			try {
				Date date = keyFormat.parse(Long.toString(startKey));
				String from = labelFormat.format(date);
				date.setTime(date.getTime() + (366 * 24 * 60 * 60 * 1000l));
				String to = labelFormat.format(date);

				date.setTime(date.getTime() - (180 * 24 * 60 * 60 * 1000l));
				String cursor = labelFormat.format(date);
				return String.format(labelPattern, from, to, cursor,
						ctx.getString(getUnitResId()));
			} catch (ParseException e1) {
				e1.printStackTrace();
			}
			return null;
		}
	}
}
