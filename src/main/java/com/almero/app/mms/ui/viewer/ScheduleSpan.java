/*
 * Link span for a schedule date. A click on a TextView parses a date from the URL's
 * scheme-specific part and opens the calendar app's event editor with a one-hour event titled by
 * the view's text. When the editor starts, the view is tagged under R.id.action_done with true.
 * Other views get the plain URLSpan click.
 */
package com.almero.app.mms.ui.viewer;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.text.TextUtils;
import android.text.format.Time;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.almero.app.mms.R;
import com.almero.app.mms.util.DateParser;
import com.almero.app.mms.util.StringUtils;
import com.almero.app.mms.util.Toast;

import java.util.Calendar;
import java.util.Date;

public class ScheduleSpan extends URLSpan
{
	public static final String AOT_CALENDAR = "com.almero.app.aotcalendar/.AOTCalendar";
	public ScheduleSpan(Parcel src)
	{
		super(src);
	}
	
	public ScheduleSpan(String url)
	{
		super(url);
	}

	@Override
	public void onClick(View widget)
	{
		if (widget instanceof TextView)
		{
			Uri uri = Uri.parse(getURL());
			Context context = widget.getContext();
			// The whole text of the clicked view becomes the event title, passed through
			// StringUtils.replaceImageSpan first.
			String	strTitle = ((TextView)widget).getText().toString();
			strTitle = StringUtils.replaceImageSpan(strTitle);
			
			boolean bShutdown = startCalendar(context, uri, strTitle);
				
			// The tag is set only when the editor was launched. An empty date or a missing
			// calendar app leaves it unset.
			if(bShutdown)
				widget.setTag(R.id.action_done, true);
		}
		else
			super.onClick(widget);
	}
	
	private boolean startCalendarAOT(Context context, Uri uri, String strTitle)
	{
		boolean isShutdown = false;
		String strSchedule = uri.getSchemeSpecificPart();
		if(strSchedule == null || strSchedule.length() == 0)
		{
			isShutdown = false;
		}
		
		return isShutdown;
	}
	
	private boolean startCalendarAOTSecret(Context context, Uri uri, String strTitle)
	{
		boolean isShutdown = false;
		String strSchedule = uri.getSchemeSpecificPart();
		if(strSchedule != null && strSchedule.length() != 0)
		{
			Intent calIntent = new Intent();
			calIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			calIntent.setClassName("com.android.calendar", "com.android.calendar.AllInOneActivity");
			
			Date date = new DateParser(strSchedule).parse();
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);

			Time mTime = new Time();
			mTime.setToNow();
			mTime.year = calendar.get(Calendar.YEAR);
			mTime.month =calendar.get(Calendar.MONTH);
			mTime.monthDay =calendar.get(Calendar.DATE);

			long mTimeToLong = mTime.toMillis(true);
			String mContent = "content://com.android.calendar/time";
			if(mTimeToLong != 0) {
				String mTimeToString = String.valueOf(mTimeToLong);
				mContent += "/" + mTimeToString;
			}
			Uri mUri = Uri.parse(mContent);
			calIntent.setData(mUri);

			if(!TextUtils.isEmpty(strTitle))
				calIntent.putExtra("Title", strTitle);
			
			try
			{
				context.startActivity(calIntent);
				isShutdown = true;
			} 
			catch (ActivityNotFoundException e) {
				Toast.makeText(context, R.string.str_missing_app, Toast.LENGTH_SHORT).show();
			}
		}
		return isShutdown;
	}
	
	/**
	 * Returns true only after startActivity succeeds. An empty scheme-specific part returns false
	 * without launching anything.
	 */
	private boolean startCalendar(Context context, Uri uri, String strTitle)
	{
		boolean isShutdown = false;
		String strSchedule = uri.getSchemeSpecificPart();
		if(strSchedule != null && strSchedule.length() != 0)
		{
			Date date = new DateParser(strSchedule).parse();
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			
			// The Calendar round trip gives the same instant as the parsed Date, in milliseconds
			// since the epoch.
			long startTime = calendar.getTimeInMillis();
			
			Intent calIntent = new Intent(Intent.ACTION_EDIT);
			calIntent.setClassName("com.android.calendar", "com.android.calendar.EditEventActivity");

			calIntent.putExtra("beginTime", startTime);

			// One hour is 1000 * 60 * 60 = 3,600,000 ms, which fits in an int before it is added
			// to the long start time. A start at 10:00 ends at 11:00.
			long endTime = startTime + (1000 * 60 * 60);
			calIntent.putExtra("endTime", endTime);

			calIntent.putExtra("title", strTitle);
			
			try
			{
				context.startActivity(calIntent);
				isShutdown = true;
			} 
			catch (ActivityNotFoundException e) {
				// A missing editor activity shows a toast and keeps the result false.
				Toast.makeText(context, R.string.str_missing_app, Toast.LENGTH_SHORT).show();
			}
		}
		
		return isShutdown;
	}
}
