/*
 * Lets the user pick message sending options (read report, delivery report and a scheduled send
 * time) and hands them back to the caller as result extras. onCreate builds the views in
 * initLayout, then handleIntent seeds the switches and the stored date and time fields from the
 * incoming extras; initLayout must run first because handleIntent writes into its views. The date
 * and time pickers write into the shared m_n* fields and set mDateSet and mTimeSet, and
 * setReservationTimeText renders those fields onto the two buttons. The confirm button runs
 * saveReservation, which validates the chosen time through checkReservationTime and then either
 * shows an info dialog or sets RESULT_OK and finishes.
 */
package com.almero.app.mms.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.Switch;

import com.almero.app.mms.R;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.config.MmsConfig;
import com.almero.app.mms.ui.msgbox.actionbar.NomalActionBar;
import com.almero.app.mms.util.DateUtil;
import com.almero.app.mms.util.Log;
import com.almero.app.mms.util.Toast;
import com.almero.app.mms.util.dualwindow.DualWindowDetector;
import com.almero.widget.SkyWheelDatePicker;
import com.almero.widget.SkyWheelDatePickerDialog;
import com.almero.widget.SkyWheelTimePicker;
import com.almero.widget.SkyWheelTimePickerDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ComposeOptionSetActivity extends Activity
{
	/**
	 * These extra keys work in both directions: handleIntent reads them from the launching intent
	 * and saveReservation writes them into the result intent. A reservation time of 0 means no
	 * scheduled send.
	 */
	public static final String EXTRA_READ_REPORT_VALUE = "read_report_value";
	public static final String EXTRA_DELIVERY_REPORT_VALUE = "delivery_report_value";
	public static final String EXTRA_RESERVATION_TIME_VALUE = "reservation_time_value";
    public static final String TAG = "ComposeOptionSetActivity";
    private static final boolean DEBUG = FeatureConfig.isLoggable();
    private static final int MENU_HELP = 1;
    
    private Switch mReadReportBtn;
    private Switch mDeliveryReportBtn;
    private Switch mReservationSetBtn;
    private Button mReservationDateBtn;
    private Button mReservationTimeBtn;
    private ScrollView mScrollview;
    
    /**
     * The mode flags decide which option rows are shown. The value flags hold the report choices,
     * read from the intent at start and from the switches on save.
     */
    private boolean mReadReportMode = false;
    private boolean mDeliveryReportMode = false;
    private boolean mReservationMode = false;
    
    private boolean mReadReportValue = false;
    private boolean mDeliveryReportValue = false;
    /**
     * Each flag is set once a date or time is known, whether from the intent, a picker or restored
     * state. Until then the matching button text is left unchanged and checkReservationTime
     * reports that part as missing.
     */
    private boolean mDateSet = false;
    private boolean mTimeSet = false;
    private int m_nYear = 0;
    /**
     * The month is zero-based, as Calendar and the date picker report it; one is added only when
     * it is passed to DateUtil.getMiliSecondTime.
     */
    private int m_nMonth = 0;
    private int m_nDay = 0;
    /**
     * Holds the hour of day, the form the time picker reports and the value setReservationTimeText
     * writes into HOUR_OF_DAY.
     */
    private int m_nHour = 0;
    private int m_nMinute = 0;
    
    private SkyWheelDatePickerDialog mDatePickerDialog;
    private SkyWheelTimePickerDialog mTimePickerDialog;
    
    /**
     * Result codes of checkReservationTime; saveReservation maps each one to a message.
     */
    private static final int RET_INVALID_DATETIME = -1;
    private static final int RET_NOT_EXIST_DATE = -2;
    private static final int RET_NOT_EXIST_TIME = -3;
    private static final int RET_SAME_TIME_EXIST = -4;
    private static final int RET_VALID_DATETIME = 0;
    
    /**
     * These bound the gap between now and the scheduled time. With 240 seconds as the lower bound,
     * a time 3 minutes ahead is refused and one 5 minutes ahead passes.
     */
    private static final int ONE_YEAR_BY_SECOND = 31536000; // 60 * 60 * 24 * 365
    private static final int FOUR_MINUTE_BY_SECOND = 240;

    private Context mContext;
    private AlertDialog mDialog;
    
    /**
     * Message code for the one-off delayed toast posted from onCreate.
     */
    private static final int EVENT_TOAST_KT_CHARGE = 100;
    
    /**
     * Confirm button handler; all validation and result handling happen in saveReservation.
     */
    private View.OnClickListener mActionBarListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            saveReservation();
        }
    };
    
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.compose_option_set);
        mContext = this;
        Intent i = getIntent();
		
        initLayout();
		handleIntent(getIntent());
		
		// Shows a vendor-specific notice as a toast, posted through mHandler one second after the
		// screen opens.
		if(FeatureConfig.isKTVendor()){
			mHandler.sendEmptyMessageDelayed(EVENT_TOAST_KT_CHARGE, 1000);
		}
		
	}

	@Override
    protected void onDestroy()
    {
        // Dismisses any dialog still showing so that no window stays attached to the destroyed
        // activity, then drops the references.
        if(mDialog != null)
        {
            if(mDialog.isShowing())
            {
                mDialog.dismiss();
            }
            mDialog = null;
        }
        
        if(mTimePickerDialog != null)
        {
            if(mTimePickerDialog.isShowing())
            {
            	mTimePickerDialog.dismiss();
            }
            mTimePickerDialog = null;
        }
        
        if(mDatePickerDialog != null)
        {
            if(mDatePickerDialog.isShowing())
            {
            	mDatePickerDialog.dismiss();
            }
            mDatePickerDialog = null;
        }

        super.onDestroy();
    }

	@Override
    protected void onResume()
    {
        super.onResume();
        // Re-renders the button text because the time format follows the system 24-hour setting,
        // which can change while the screen is in the background.
        setReservationTimeText();
    }

	private void handleIntent(Intent i)
	{
		if(DEBUG) {
			log("i : " + i);
			log("i.getExtras() : " + i.getExtras());
		}

		// The report rows depend on configuration, while the reservation row is always enabled
		// here.
		mReadReportMode = MmsConfig.isXEnableReadReport();
		mDeliveryReportMode = MmsConfig.isXEnableDeliveryReport();
		mReservationMode =  true;
        
        if (mReadReportMode)
        {
        	mReadReportValue = i.getBooleanExtra(EXTRA_READ_REPORT_VALUE, false);
            mReadReportBtn.setChecked(mReadReportValue);  
        }
        else
        {
        	findViewById(R.id.read_report_layout).setVisibility(View.GONE);
        }

        if (mDeliveryReportMode)
        {
        	mDeliveryReportValue = i.getBooleanExtra(EXTRA_DELIVERY_REPORT_VALUE, false);
            mDeliveryReportBtn.setChecked(mDeliveryReportValue);
        }
        else
        {
        	findViewById(R.id.delivery_report_layout).setVisibility(View.GONE);
        }

        if (mReservationMode)
        {
            // A zero or missing time means no reservation. In that case the switch is turned off
            // and the date and time buttons are disabled, but the fields are still filled with the
            // current time so the pickers and buttons start at now. A nonzero time turns the
            // switch on; if that changes its state, the already installed mReservationSetListner
            // runs too.
            long reservationTime = i.getLongExtra(EXTRA_RESERVATION_TIME_VALUE, 0);
            
            if (0 == reservationTime)
            {
            	mReservationSetBtn.setChecked(false);
                setReserveEnable(false);
                reservationTime = System.currentTimeMillis();
            }
            else
            {
            	mReservationSetBtn.setChecked(true);
                setReserveEnable(true);
            }
            
            setMilliseconds(reservationTime);
            setReservationTimeText();
        }
        else
        {
        	findViewById(R.id.resavation_layout).setVisibility(View.GONE);
        }
	}

	private void setMilliseconds(long time)
	{
		// Splits a millisecond timestamp into the date and time fields in the default time zone
		// and marks both as set. A value of zero clears every field and both flags instead.
		if (0 != time)
		{
			Date rsvDate = new Date(time);
			Calendar c = Calendar.getInstance();
			c.setTime(rsvDate);
			
			m_nYear = c.get(Calendar.YEAR);
	        m_nMonth = c.get(Calendar.MONTH);
	        m_nDay = c.get(Calendar.DAY_OF_MONTH);
	        // The hour is rebuilt from the 12-hour field and the AM/PM marker through DateUtil.
	        m_nHour = DateUtil.get12Hto24H(c.get(Calendar.HOUR), c.get(Calendar.AM_PM));
	        m_nMinute = c.get(Calendar.MINUTE);
	        
	        mDateSet = true;
			mTimeSet = true;
		}
		else
		{
			m_nYear = 0;
            m_nMonth = 0;
            m_nDay = 0;
            m_nHour = 0;
            m_nMinute = 0;
            
            mDateSet = false;
            mTimeSet = false;
		}
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        
        if((mDialog != null) && (mDialog.isShowing()))
        {
        }
    }

	/**
	 * Handles only the delayed toast message; every message then goes on to the base handler.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
			case EVENT_TOAST_KT_CHARGE :
				Toast.makeText(ComposeOptionSetActivity.this, R.string.str_kt_read_deliver_report, android.widget.Toast.LENGTH_SHORT).show();
				break;
				
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Asks each switch to refresh its drawing, then re-renders the date and time text after
	 * restored state has replaced the fields.
	 */
	private void redrawOptionText()
    {
		mDeliveryReportBtn.onPreDraw();
		mReadReportBtn.onPreDraw();
		mReservationSetBtn.onPreDraw();
		setReservationTimeText();
    }
	
    private void initLayout()
    {
    	NomalActionBar actionBar = new NomalActionBar(this, getActionBar());
	    actionBar.setActionbar();
    	// Uses the reservation title when neither report option is enabled, and the general
    	// options title otherwise.
    	if(!MmsConfig.isXEnableDeliveryReport() && !MmsConfig.isXEnableReadReport()){
			actionBar.setTitle(getString(R.string.menu_reserve));
		}
		else{
			actionBar.setTitle(getString(R.string.menu_option));
		}
        
        // The confirm button sits in the bottom layout and slides in with an animation when the
        // screen opens.
        ConfirmButtonEF78 confirmButton = new ConfirmButtonEF78(findViewById(R.id.bottom_delete_layout));
        confirmButton.setConfirmClickListener(mActionBarListener);

        Animation mConfirmButtonVisibleAnimation = AnimationUtils.loadAnimation(mContext,R.anim.pt_slide_in_down);
        confirmButton.startAnimation(mConfirmButtonVisibleAnimation);
        
        
        mScrollview = (ScrollView) findViewById(R.id.option_set_view);
        
        // The report switches start from the value fields, which are still false at this point;
        // handleIntent sets their real state afterwards. Their listeners do nothing because the
        // states are only read on save.
        mDeliveryReportBtn = (Switch) findViewById(R.id.recv_btnMode);
        mDeliveryReportBtn.setChecked(mDeliveryReportValue);
        mDeliveryReportBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
			}
        });
        
        mReadReportBtn = (Switch) findViewById(R.id.vendor_opt_set_btnMode);
        mReadReportBtn.setChecked(mReadReportValue);
        mReadReportBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
            }
        });
        
        mReservationSetBtn = (Switch) findViewById(R.id.reservation_btnMode);
        mReservationDateBtn = (Button) findViewById(R.id.reservation_btnDate);
        mReservationTimeBtn = (Button) findViewById(R.id.reservation_btnTime);

        mReservationDateBtn.setOnClickListener(mReservationDateLisener);
        mReservationTimeBtn.setOnClickListener(mReservationTimeLisener);
        mReservationSetBtn.setOnCheckedChangeListener(mReservationSetListner);
    }

    
    View.OnClickListener mReservationDateLisener = new View.OnClickListener()
    {
        @Override
        public void onClick(View arg0)
        {
            showDatePicker();
        }        
    };
    
    View.OnClickListener mReservationTimeLisener = new View.OnClickListener()
    {
        @Override
        public void onClick(View arg0)
        {
            showTimePicker();
        }
    };

    /**
     * Enables or disables the date and time buttons along with the switch. When the switch turns
     * on, the view scrolls by the full display height so the reservation row near the bottom comes
     * into view, with ScrollView limiting the scroll to its content.
     */
    CompoundButton.OnCheckedChangeListener mReservationSetListner = new CompoundButton.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            setReserveEnable(isChecked);
            if(isChecked){
            	Display disp = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            	mScrollview.scrollTo(0, disp.getHeight());
            }
        }
    };
   
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        
        // This runs after onCreate, so restored fields override the values handleIntent took from
        // the intent. The keys are written only in reservation mode; a missing "reserveMode" reads
        // as false and leaves the fields alone, though the text is still redrawn.
        if (savedInstanceState != null)
        {
            mReservationMode = savedInstanceState.getBoolean("reserveMode");
            
            if (mReservationMode)
            {
                m_nYear = savedInstanceState.getInt("year");
                m_nMonth = savedInstanceState.getInt("month");
                m_nDay = savedInstanceState.getInt("day");
                m_nHour = savedInstanceState.getInt("hour");
                m_nMinute = savedInstanceState.getInt("min");
                mTimeSet = savedInstanceState.getBoolean("time_set");
                mDateSet = savedInstanceState.getBoolean("date_set");
                mReservationDateBtn.setEnabled(savedInstanceState.getBoolean("date_btn_enable"));
                mReservationTimeBtn.setEnabled(savedInstanceState.getBoolean("time_btn_enable"));
            }
            redrawOptionText();
        }
    }

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Key names here must match those read in onRestoreInstanceState. The button enabled
		// states are stored because they follow the switch and are restored directly onto the
		// buttons.
		if (mReservationMode)
		{
			outState.putBoolean("reserveMode", mReservationMode);
			outState.putInt("year", m_nYear);
			outState.putInt("month", m_nMonth);
			outState.putInt("day", m_nDay);
			outState.putInt("hour", m_nHour);
			outState.putInt("min", m_nMinute);
			outState.putBoolean("date_set", mDateSet);
			outState.putBoolean("time_set", mTimeSet);
			outState.putBoolean("date_btn_enable", mReservationDateBtn.isEnabled());
			outState.putBoolean("time_btn_enable", mReservationTimeBtn.isEnabled());
		}
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean ret = false;
        // The home button closes the screen without setting a result, so the caller receives
        // RESULT_CANCELED.
        switch(item.getItemId())
        {
        case android.R.id.home:
		    finish();
		    ret = true;
		    break;
		default:
			ret = super.onOptionsItemSelected(item);
		    break;
        }

        return ret;
    }
	
	/**
	 * Zero-pads to two digits: 7 gives "07" and 12 gives "12". Negative values also get a leading
	 * zero.
	 */
	private static String pad(int c)
	{
	    if (c >= 10)
	        return String.valueOf(c);
	    else
	        return "0" + String.valueOf(c);
	}
	
    private void setReservationTimeText()
    {
        // Calendar.getInstance starts at now, and only the year, month and day are overwritten
        // before formatting with the date pattern.
        if (mDateSet)
        {
            StringBuilder text =  new StringBuilder();
            SimpleDateFormat dateFormat = new SimpleDateFormat(
                                                 getString(R.string.date_format));
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.YEAR, m_nYear);
            calendar.set(Calendar.MONTH, m_nMonth);
            calendar.set(Calendar.DAY_OF_MONTH, m_nDay);
            text.append(dateFormat.format(calendar.getTime()));
            mReservationDateBtn.setText(text);
        }

        if (mTimeSet)
        {
            StringBuilder text =  new StringBuilder();
            SimpleDateFormat timeFormat;
           
            // The time pattern is chosen on each call from the system 24-hour setting. Only
            // HOUR_OF_DAY and MINUTE are set, so the date part of the calendar stays today.
            if (android.text.format.DateFormat.is24HourFormat(this)) {
                timeFormat = new SimpleDateFormat(getString(R.string.time_format24));
            }
            else {
                timeFormat = new SimpleDateFormat(getString(R.string.time_format));
            }
            Calendar calendar = Calendar.getInstance();

            calendar.set(Calendar.HOUR_OF_DAY, m_nHour);
            calendar.set(Calendar.MINUTE, m_nMinute);
            text.append(timeFormat.format(calendar.getTime()));
            
            mReservationTimeBtn.setText(text);
        }
    }
    
	/**
	 * Checks, in order, for a missing date, a missing time and then the range. A time that is now
	 * or past, less than 240 seconds ahead, or more than 31,536,000 seconds ahead gives
	 * RET_INVALID_DATETIME. For example, at 10:00 a choice of 10:03 is a 180-second gap and is
	 * refused, while 10:05 gives 300 and passes. Integer division drops milliseconds, so a 239,999
	 * ms gap counts as 239 seconds.
	 */
	private int checkReservationTime()
	{
		if (!mDateSet)
			return RET_NOT_EXIST_DATE;

		if (!mTimeSet)
			return RET_NOT_EXIST_TIME;

		long rsvTime;
		long curTime;

		// m_nMonth is zero-based, so one is added: a March date stored as 2 is passed as 3, and
		// the seconds are always zero.
		rsvTime = DateUtil.getMiliSecondTime(m_nYear, m_nMonth+1, m_nDay, m_nHour, m_nMinute, 0);
		curTime = System.currentTimeMillis();
		long mTimeGap = rsvTime - curTime;
		if (DEBUG)
		{
			logMilliSecond(rsvTime);
			logMilliSecond(curTime);
		}
		
		if (rsvTime <= curTime)
			return RET_INVALID_DATETIME;

		else if (mTimeGap / 1000 < FOUR_MINUTE_BY_SECOND)
			return RET_INVALID_DATETIME;

		else if (mTimeGap / 1000 > ONE_YEAR_BY_SECOND)
			return RET_INVALID_DATETIME;
		
		return RET_VALID_DATETIME;
	}
	
    private void saveReservation()
    {
        long reservationTime = 0;
        int ret;
        int textId;
        // The report choices are always taken from the switches, whether or not a reservation is
        // set.
        mDeliveryReportValue = mDeliveryReportBtn.isChecked();
        mReadReportValue = mReadReportBtn.isChecked();
        // With the reservation switch off, reservationTime stays 0, which handleIntent and the
        // caller treat as no reservation.
        if (mReservationSetBtn.isChecked())
        {
            ret = checkReservationTime();
            if (ret != RET_VALID_DATETIME)
            {
                textId = 0;
                // Each known failure code gets its own message, and showing the dialog returns
                // early so the screen stays open for correction. A code with no mapping leaves
                // textId at 0 and falls through to return the result with reservationTime 0.
                switch(ret)
                {
                case RET_NOT_EXIST_DATE:
                    textId = R.string.str_reserve_input_date;
                    break;
    
                case RET_NOT_EXIST_TIME:
                    textId = R.string.str_reserve_input_time;
                    break;
                    
                case RET_SAME_TIME_EXIST:
                    textId = R.string.str_reserve_same_exist;
                    break;
                
                case RET_INVALID_DATETIME:
                	textId = R.string.reserve_invalid_time;
                	break;
                default:
                    break;
                }
                
                if (textId != 0)
                { 
                	ShowSkyDialog(R.string.popup_title_info, textId, R.string.str_confirm);
                    return;
                }
            }
            else 
            {
                // Recomputes, from the same fields, the timestamp that checkReservationTime has
                // just validated.
                reservationTime = DateUtil.getMiliSecondTime(m_nYear, m_nMonth+1, m_nDay, 
                        m_nHour, m_nMinute, 0);
            }
        }

        if (DEBUG)
        {
            log("m_nYear : " + m_nYear);
            log("m_nMonth : " + m_nMonth);
            log("m_nDay : " + m_nDay);
            log("m_nHour : " + m_nHour);
            log("m_nMinute : " + m_nMinute);
            log("reservationTime : " + reservationTime);
            log("mReadReportValue : " + mReadReportValue);
            log("mDeliveryReportValue : " + mDeliveryReportValue);
        }

        Intent intent = new Intent();
        intent.putExtra(EXTRA_READ_REPORT_VALUE,        mReadReportValue);
        intent.putExtra(EXTRA_DELIVERY_REPORT_VALUE,    mDeliveryReportValue);
        intent.putExtra(EXTRA_RESERVATION_TIME_VALUE,   reservationTime);
		// Sets RESULT_OK with all three extras; finish then delivers them to the caller.
		setResult(RESULT_OK, intent);
        finish();
    }
    
	private void ShowSkyDialog(int title, int strMsg, int confirm)
	{
		// While an info dialog is showing, a new request is dropped, so repeated confirm taps
		// never stack dialogs. A dismissed dialog is discarded and rebuilt.
		if(mDialog != null)
		{
			if (mDialog.isShowing())
				return;
			mDialog = null;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		// The confirm button's handler is empty; the dialog closes through the standard button
		// behaviour.
		builder.setTitle(title).setMessage(strMsg).setPositiveButton(confirm,
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
					}
				});

		mDialog = builder.show();
	}
	////////////////////////////////////////////////////////////////////////////////////////////////

	private void showDatePicker()
	{
		int nYear,nMonth,nDay;
		
        // Closes any earlier date dialog before building a new one. The new dialog opens on the
        // stored date, or on today's date when none is set.
        if (null != mDatePickerDialog)
        {
            if (mDatePickerDialog.isShowing())
                mDatePickerDialog.dismiss();

            mDatePickerDialog = null;
        }
        
        if (mDateSet)
        {
            nYear = m_nYear;
            nMonth = m_nMonth;
            nDay = m_nDay;
        }
        else
        {
            Calendar dateAndTime = Calendar.getInstance();
            nYear = dateAndTime.get(Calendar.YEAR);
            nMonth = dateAndTime.get(Calendar.MONTH);
            nDay = dateAndTime.get(Calendar.DAY_OF_MONTH);
        }

        mDatePickerDialog = new SkyWheelDatePickerDialog(mContext,
				new DatePickerListener(), nYear, nMonth, nDay);      	
        mDatePickerDialog.setCanceledOnTouchOutside(true);
        mDatePickerDialog.show();        
	}
	
	/**
	 * Copies the picked date into the shared fields, marks the date as set and refreshes the
	 * button text, then clears the dialog reference.
	 */
	private class DatePickerListener implements SkyWheelDatePickerDialog.OnDateSetListener
	{
		// 날짜 설정 완료시
		public void onDateSet(SkyWheelDatePicker view, int year, int monthOfYear, int dayOfMonth)
		{
		    m_nYear = year;
		    m_nMonth = monthOfYear;
		    m_nDay = dayOfMonth;
		    mDateSet = true;
		    
            setReservationTimeText();
            mDatePickerDialog = null;
		}
	};	
    
	private void showTimePicker()
	{
		int nHour, nMin, nAmpm;
		
        if (mTimePickerDialog != null)
        {
            if (mTimePickerDialog.isShowing())
                mTimePickerDialog.dismiss();
        }
        
        // Opens on the stored time only when the time button is enabled and a time is set;
        // otherwise it starts at the current time.
        if (mReservationTimeBtn.isEnabled() && mTimeSet)
        {			
            nAmpm = DateUtil.get24Hto12H_AMPM(m_nHour);
            nHour = m_nHour;
            nMin = m_nMinute;
        }
        else
        {
            Calendar dateAndTime = Calendar.getInstance();
            nAmpm = dateAndTime.get(Calendar.AM_PM);
            nHour = DateUtil.get12Hto24H(dateAndTime.get(Calendar.HOUR), nAmpm);
            nMin = dateAndTime.get(Calendar.MINUTE);
        }
        
        // The picker follows the system 24-hour setting, the same rule setReservationTimeText uses
        // for the button text.
        mTimePickerDialog = new SkyWheelTimePickerDialog(mContext,
				new TimePickerListener(), nHour, nMin, 
                android.text.format.DateFormat.is24HourFormat(mContext));
        mTimePickerDialog.setCanceledOnTouchOutside(true);
        mTimePickerDialog.show();
    }
	
	/**
	 * Stores the picked hour of day and minute, marks the time as set and refreshes the text, then
	 * drops the dialog reference.
	 */
	private class TimePickerListener implements SkyWheelTimePickerDialog.OnTimeSetListener
	{
		public void onTimeSet(SkyWheelTimePicker view, int hourOfDay, int minute)
		{
		    m_nHour = hourOfDay;
		    m_nMinute = minute;
		    mTimeSet = true;

            setReservationTimeText();
            mTimePickerDialog = null;
		}
	};	    

    /**
     * Focusability follows the enabled state, so disabled buttons are skipped in key navigation.
     */
    private void setReserveEnable(boolean enable)
    {
        mReservationDateBtn.setEnabled(enable);
        mReservationTimeBtn.setEnabled(enable);
        
        mReservationDateBtn.setFocusable(enable);
        mReservationTimeBtn.setFocusable(enable);
    }

	private static void log(String logMsg)
	{
		Thread current = Thread.currentThread();
		long tid = current.getId();
		StackTraceElement[] stack = current.getStackTrace();
		// Index 3 of the current stack names a calling method for the log line. Calls routed
		// through logMilliSecond add one frame, so a different frame is named.
		String methodName = stack[3].getMethodName();
		String logbuffer = String.format("[%d] [%s] %s", tid, methodName, logMsg);
		
		Log.d(TAG, logbuffer);
	}
	
	private static void logMilliSecond(long milli)
	{
		Date rsvDate = new Date(milli);
		Calendar c = Calendar.getInstance();
		c.setTime(rsvDate);
		
		// The month is printed zero-based, as Calendar returns it.
		log(milli + " is " + c.get(Calendar.YEAR) + " " + c.get(Calendar.MONTH) + "/" + c.get(Calendar.DAY_OF_MONTH)
				+ " " + DateUtil.get12Hto24H(c.get(Calendar.HOUR), c.get(Calendar.AM_PM)) + ":"
				+ c.get(Calendar.MINUTE) + " ");
	}
	
	// #####################################################
	// Dual Window
	private DualWindowDetector mDualDetector = null;

	/**
	 * Closes and drops both pickers when the dual window state changes, but only while the screen
	 * is resumed and not in a configuration change.
	 */
	private DualWindowDetector.Callback mDualCallback = new DualWindowDetector.Callback() {

		public void onDualWindowStateChanged(boolean isDual) {
			if (isResumed() == false || isChangingConfigurations() == true)
				return;

			if (mTimePickerDialog != null) {
				if (mTimePickerDialog.isShowing() == true) {
					mTimePickerDialog.dismiss();
				}
				mTimePickerDialog = null;
			}

			if (mDatePickerDialog != null) {
				if (mDatePickerDialog.isShowing() == true) {
					mDatePickerDialog.dismiss();
				}
				mDatePickerDialog = null;
			}
		}
	};

	/**
	 * Forwards window attribute changes to the detector, which exists only between window attach
	 * and detach.
	 */
	@Override
	public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
		super.onWindowAttributesChanged(attrs);
		if (mDualDetector != null) {
			mDualDetector.onWindowAttributesChanged(attrs);
		}
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mDualDetector = null;
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// A new detector is made on each attach and returns mDualCallback; it is dropped on
		// detach.
		mDualDetector = new DualWindowDetector() {
			public DualWindowDetector.Callback getCallback() {
				return mDualCallback;
			}
		};
	}
	// #####################################################

}
