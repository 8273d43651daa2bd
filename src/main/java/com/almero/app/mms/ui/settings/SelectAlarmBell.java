/*
 * Lets the user pick the message alert sound and previews it. A spinner chooses a source category,
 * then QueryCursor fills the list for that category, either from a fixed MatrixCursor or from a
 * MediaStore query. Tapping a row saves the choice through SettingEnvPersister and plays it. The
 * spinner listener is attached in onResume and removed in onPause, so category changes only
 * requery while the screen is in front. A receiver closes the screen on media mount or eject.
 * procFinishRoutine tears down the adapter, cursor, receiver and player once, because onStop (when
 * finishing) and onDestroy both call it.
 */
package com.almero.app.mms.ui.settings;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SqliteWrapper;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemVibrator;
import android.os.UserHandle;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.almero.app.mms.R;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.data.SettingEnvPersister;
import com.almero.app.mms.ui.msgbox.actionbar.NomalActionBar;
import com.almero.app.mms.util.Log;
import com.almero.app.mms.util.RecycleUtils;
import com.almero.app.mms.util.Toast;

import java.io.File;
import java.util.ArrayList;

public class SelectAlarmBell extends Activity implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener, MediaPlayer.OnCompletionListener 
{
	/* Debug */
    private static final String TAG = "SelectAlarmBell";
    
    /* Spinner Font Size */
    private static int SPINNER_FONT_SIZE = 18;
    
	/* The Native Variable, Instance.. etc */
	private Context mContext ;
	private ContentResolver mResolver ;
	private Spinner mAlarmBellSpinView;
	private TextView mNoAlarmBellText;
    /**
     * Cursor currently shown by the list adapter; QueryCursor replaces it and onItemClick reads
     * the tapped row from it.
     */
    private Cursor mCursor;
    /**
     * Spinner labels; a label's position is the category index that QueryCursor switches on (0 to
     * 2, or 0 to 3 when the fourth label is loaded).
     */
    private ArrayList<String> items;
   
	private ListView mAlarmBellList;
    private SelectAlarmBellAdapter mAdapter;
    
	/**
	 * Column indexes into PROJECTION (0 is _ID, 1 title, 2 file path). The MatrixCursor and every
	 * MediaStore query use the same projection, so these indexes hold for all categories.
	 */
	public static final int POSITION_TITLE = 1;
    public static final int POSITION_DATA = 2;
    private String[] PROJECTION = {
    		MediaStore.Audio.Media._ID,
			MediaStore.Audio.Media.TITLE,
			MediaStore.Audio.Media.DATA
    };
    
    private MediaPlayer mMediaPlayer = null;
    /**
     * Set once teardown has run, so the call from onDestroy after onStop does nothing;
     * unregistering the same receiver twice would throw IllegalArgumentException.
     */
    private boolean bDoneFihishRoutine = false;
    
	 @Override
	protected void onCreate( Bundle savedInstanceState )
	{
	    super.onCreate( savedInstanceState );
	    setContentView( R.layout.setting_select_alrambell );	
	    
    	mContext = getApplicationContext();    	
    	mResolver = mContext.getContentResolver();
    	
    	mAlarmBellSpinView = (Spinner)findViewById(R.id.alarm_bell_spin_view); 
    	mAlarmBellList = (ListView)findViewById(R.id.alarm_bell_list);
    	
    	mNoAlarmBellText = (TextView)findViewById(R.id.no_alarm_bell);

    	initHeader(); 
    	
    	/* 미디어 정보를 얻어오기 위한 Receiver 추가 */
    	IntentFilter mMediafilter = new IntentFilter();
    	// Media broadcasts carry a file: URI of the mount point, so the filter must declare the
    	// file scheme to match them.
    	mMediafilter.addAction("android.intent.action.MEDIA_MOUNTED");
    	mMediafilter.addAction("android.intent.action.MEDIA_EJECT");		
    	mMediafilter.addDataScheme("file");
    	registerReceiver(mMediaReceiver, mMediafilter);    	
    	// Both adapters are set here, but the list gets no rows until onResume calls QueryCursor,
    	// which reads the spinner's position.
    	initSpinView();
    	initAlarmBellList();
	}
	
	private void initHeader()
	{
		NomalActionBar actionBar = new NomalActionBar(this, getActionBar());				
		actionBar.setActionbar();
		actionBar.setTitle(getResources().getString(R.string.str_type_alarm));
	}
	
	@Override
	protected void onStart()
	{
	    super.onStart();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		if (mAlarmBellSpinView != null) {
			// Restores the saved category first, because QueryCursor decides what to load from the
			// spinner's selected position.
			mAlarmBellSpinView.setSelection(SettingEnvPersister.getCategotyAlarmBell());

			mAlarmBellSpinView.setOnItemSelectedListener(this);	
			
			QueryCursor();
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	    // Leaving the screen stops any playing preview and cancels vibration.
	    stopAlarmBell();
	    
		if (mAlarmBellSpinView != null) {
			mAlarmBellSpinView.setOnItemSelectedListener(null);
		}
	}
	
	@Override
	protected void onStop()
	{
	    super.onStop();
	    // Early teardown only when the activity is going away; otherwise it waits for onDestroy.
	    if ( isFinishing()== true )
	    {
	    	procFinishRoutine();
	    }
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		procFinishRoutine();
	}
	
	private void procFinishRoutine()
	{
		if ( bDoneFihishRoutine == false )
		{
		    if (mAdapter != null)
		    	mAdapter.recycle();
		    
		    RecycleUtils.recursiveRecycle(getWindow().getDecorView());
			System.gc();

			unregisterReceiver(mMediaReceiver);
			
			if (mCursor != null) {
				if (!mCursor.isClosed()) {
					mCursor.close();
				}
			}
			if (mAdapter != null) {
				mAdapter.clearAll();
				mAdapter = null;
			}		

			if (mMediaPlayer != null) {
				mMediaPlayer.stop();
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
			
			mContext = null;
			mResolver= null;
			items = null;
		
			bDoneFihishRoutine = true;
		}
	}
	
	public void onConfigurationChanged( Configuration newConfig )
	{
	    super.onConfigurationChanged( newConfig );

	}
	
	private void initSpinView() {
		
		if (FeatureConfig.isLGVendor())
			items = contentLoaderAlarmBellForLGU();
		else
			items = contentLoaderAlarmBell();

		final ArrayAdapter<String> adapter 	= new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mAlarmBellSpinView.setAdapter(adapter);
	}
	
	private void initAlarmBellList() {
		mAdapter = new SelectAlarmBellAdapter(this);
		mAlarmBellList.setAdapter(mAdapter);
		mAlarmBellList.setOnItemClickListener(this);	
	}
	
	protected void QueryCursor() {
		// Releases the previous cursor before a cursor for the current category is built.
		if (mCursor != null) { 
			mCursor.close();
		}

		// Category 0 is the built-in list, 1 is system notification sounds, 2 is notification
		// sounds on external storage, and 3 exists only with the four-label spinner.
		int mCategory = mAlarmBellSpinView.getSelectedItemPosition(); 
		switch(mCategory)
		{
			case 0: // SKY_DEFAULT 
				mCursor = createSkyAlarmBellListCursor();
				break;
			case 1: // ANDROID_DEFAULT
				// Keeps only notification sounds stored under /system/media/, leaving out any path
				// ending in Pure.ogg.
				StringBuffer mSelection = new StringBuffer();
				mSelection.append(MediaStore.Audio.Media.IS_NOTIFICATION); 
				mSelection.append(" = 1 AND ");
				mSelection.append(MediaStore.Audio.Media.DATA); 
				mSelection.append(" like '/system/media/%' AND ");
				mSelection.append(MediaStore.Audio.Media.DATA); 
				mSelection.append(" not like '%Pure.ogg'");
				
				mCursor =  SqliteWrapper.query(mContext, mResolver, 
						MediaStore.Audio.Media.INTERNAL_CONTENT_URI,  
						PROJECTION ,
						mSelection.toString(),
						null, 
						null);
				
				break;
			case 2: // EXTERNAL_MEMORY
				// Every notification sound on external storage, with no path restriction.
				mSelection = new StringBuffer();
				mSelection.append(MediaStore.Audio.Media.IS_NOTIFICATION); 
				mSelection.append(" = 1");
				
				mCursor =  SqliteWrapper.query(mContext, mResolver, 
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,  
						PROJECTION ,
						mSelection.toString(),
						null, 
						null);								
				break;
				
			case 3: //LGU 
				// Internal notification sounds whose files sit under /data/LGTContents/sms_bell/.
				mSelection = new StringBuffer();
				mSelection.append(MediaStore.Audio.Media.IS_NOTIFICATION); 
				mSelection.append(" = 1 AND ");
				mSelection.append(MediaStore.Audio.Media.DATA); 
				mSelection.append(" like '/data/LGTContents/sms_bell/%'");
				
				mCursor =  SqliteWrapper.query(mContext, mResolver, 
						MediaStore.Audio.Media.INTERNAL_CONTENT_URI,  
						PROJECTION ,
						mSelection.toString(),
						null, 
						null);								
				break;
		}
		
		// A query can return null, which is shown the same way as an empty result.
		if (mCursor != null) {

			if (mCursor.getCount() > 0) { 
				mAlarmBellList.setVisibility(View.VISIBLE); 
				mNoAlarmBellText.setVisibility(View.GONE); 
			} else {
				mAlarmBellList.setVisibility(View.GONE); 
				mNoAlarmBellText.setVisibility(View.VISIBLE);
			}	
			
			mAdapter.changeCursor(mCursor);
			mAdapter.setCategory(mCategory); 
			// The radio mark follows the saved file path. Rows are only checked when the shown
			// category equals the saved one (see the adapter's bindView).
			mAdapter.setRadioItem(SettingEnvPersister.getTypeAlarmBell());

			mAlarmBellList.clearFocus();
			// Scrolls to the saved row only in the saved category. For example, if the saved
			// category is 1 at row 4, switching the spinner to 2 puts the list at row 0.
			if(SettingEnvPersister.getCategotyAlarmBell() == mCategory) {
				mAlarmBellList.setSelection(SettingEnvPersister.getTypeAlarmBellPosition());
			} else {
				mAlarmBellList.setSelection(0);			
			}

			mAlarmBellList.invalidateViews();
		} else { 
			mAlarmBellList.setVisibility(View.GONE); 
			mNoAlarmBellText.setVisibility(View.VISIBLE);
		}
	}

	/* SKY Default Cursor를 만든다. */ 
	private Cursor createSkyAlarmBellListCursor() { 
		// Uses the same projection as the MediaStore queries, so the adapter and onItemClick read
		// title at 1 and path at 2 here too.
		MatrixCursor cursor = new MatrixCursor(PROJECTION);

		String[][] sky_alarm_bell = { 
				{ getResources().getString(R.string.str_alert_default_sms),  "/system/media/audio/messagenotify/VEGA_Message_default.ogg" },
				{ getResources().getString(R.string.str_alert_good_news),    "/system/media/audio/messagenotify/GoodNews.ogg" },
				{ getResources().getString(R.string.str_alert_pure),         "/system/media/audio/messagenotify/Pure.ogg" },
				{ getResources().getString(R.string.str_alert_boo_boo),      "/system/media/audio/messagenotify/BooBoo.ogg" },
				{ getResources().getString(R.string.str_alert_bright),       "/system/media/audio/messagenotify/Bright.ogg" },
				{ getResources().getString(R.string.str_alert_dingdong),     "/system/media/audio/messagenotify/SMS_Dingdong.ogg" }, 
				{ getResources().getString(R.string.str_alert_drops),        "/system/media/audio/messagenotify/Drops.ogg" },
				{ getResources().getString(R.string.str_alert_notice),       "/system/media/audio/messagenotify/Notice.ogg" },
				{ getResources().getString(R.string.str_alert_twinkle),      "/system/media/audio/messagenotify/Twinkle.ogg" },
				{ getResources().getString(R.string.str_alert_voice_kor),    "/system/media/audio/messagenotify/voice_kor.ogg" }, 
				{ getResources().getString(R.string.str_alert_warm_piano),   "/system/media/audio/messagenotify/WarmPiano.ogg" } 
		};

		for (int i = 0; i < sky_alarm_bell.length; i++) { 
			ArrayList<Object> record = new ArrayList<Object>();

			// These rows have no MediaStore ids, so 1-based positions stand in as ids: 1 to 11 for
			// the eleven entries.
			record.add(i + 1);
			record.add(sky_alarm_bell[i][0]); 
			record.add(sky_alarm_bell[i][1]); 
		
			cursor.addRow(record);
		}

		return cursor; 
	}
	
	/* ListView 항목 하나를 선택한 경우: 선택 정보를 저장하고 알림음을 재생한다. */
	@Override
	public void onItemClick(AdapterView<?> av, View v, int position, long id)
	{
		// The list's own cursor is read at the tapped position to get the file path.
		mCursor = mAdapter.getCursor();
		mCursor.moveToPosition(position);

		String mData = mCursor.getString(POSITION_DATA);
		// Settings are written only when the tapped path differs (ignoring case) from the checked
		// one; tapping the checked row just plays it again.
		if(!mAdapter.getRadioItem().equalsIgnoreCase(mData))
		{
			mAdapter.setRadioItem(mData);
		
			SettingEnvPersister.setCategotyAlarmBell(mAlarmBellSpinView.getSelectedItemPosition());
			SettingEnvPersister.setTypeAlarmBell(mData); 
			
			/* lgu */
			if (mAlarmBellSpinView.getSelectedItemPosition() == 3) {
				StringBuffer mBuffer = new StringBuffer();
				mBuffer.append(MediaStore.Audio.Media.INTERNAL_CONTENT_URI);
				mBuffer.append("/");
				mBuffer.append(mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media._ID)));		
				
				SettingEnvPersister.setLGUTypeAlarmBellUri(mBuffer.toString());
			}
			
			// The saved row position lets QueryCursor scroll back to this row the next time this
			// category is shown.
			SettingEnvPersister.setTypeAlarmBellPosition(position);
			
			SettingEnvPersister.clearTempAlarmBellInfo();
		}
		
		playAlarmBell(mData);
		mAlarmBellList.invalidateViews();
	}
	
	/**
	 * Label order must match the case numbers in QueryCursor, since the spinner position is used
	 * as the category.
	 */
	private ArrayList<String> contentLoaderAlarmBell() {                         
		ArrayList<String> items = new ArrayList<String>();													
		
		String[] szData = {getResources().getString(R.string.str_sky_default), 
		 	         	   getResources().getString(R.string.str_android_default), 
		 	         	   getResources().getString(R.string.str_external_memory)};

		for (int i=0; i < szData.length; i++) {
			items.add(szData[i]);
		}
				
		return items;
	}
	
	/**
	 * Same labels plus a fourth, which makes category 3 reachable.
	 */
	private ArrayList<String> contentLoaderAlarmBellForLGU() {                         
		ArrayList<String> items = new ArrayList<String>();													
		
		String[] szData = {getResources().getString(R.string.str_sky_default), 
		 	         	   getResources().getString(R.string.str_android_default), 
		 	         	   getResources().getString(R.string.str_external_memory),
		 	         	   getResources().getString(R.string.str_lgu_alert)};

		for (int i=0; i < szData.length; i++) {
			items.add(szData[i]);
		}
				
		return items;
	}	
	
	/* ListView 목록을 Click 할 경우에 있어 발생한 경우 */
	private void playAlarmBell(String path) {
	
		/* 무음 또는 진동 모드에서는 재생하지 않는다 */
		AudioManager mAudioManager = (AudioManager)this.getSystemService(AUDIO_SERVICE);		
		int audio_state = mAudioManager.getRingerMode();
		if(audio_state != AudioManager.RINGER_MODE_SILENT 
				&& audio_state != AudioManager.RINGER_MODE_VIBRATE) 
		{ 
			try {
		
				// Any earlier preview is stopped first, so at most one MediaPlayer is alive at a
				// time.
				stopAlarmBell();
	
				// The stored value "vibration" is not a file path; it selects a vibration preview
				// instead of audio.
				if (path.equalsIgnoreCase("vibration")) {
					// Vibrates for 500 ms. How the level read from system settings (default 1) maps
					// onto the stock vibrator's amplitude is unknown, so it is not applied.
					int vibVol = Settings.System.getInt(getContentResolver(), "notification_vibration_level", 1); 
					SystemVibrator mVibrator = (SystemVibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE); 
					mVibrator.vibrate(500); // ms
				} else {
					mMediaPlayer = new MediaPlayer(); 
					mMediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION); 
					mMediaPlayer.setOnCompletionListener(this);
		
					/* 파일이 없는 경우이다 */
					File f = new File(path); 
					// The file at the DATA path must exist even in category 3, where playback
					// itself uses the saved content URI.
					if(!f.exists()){ 
						Toast.makeText(getApplicationContext(), getString(R.string.str_do_net_exist_file), Toast.LENGTH_SHORT).show();
						stopAlarmBell(); 
						return; 
					}
				
					/* 정상동작 */
					if (mAlarmBellSpinView.getSelectedItemPosition() == 3) {
						// Plays the URI that onItemClick saved, which is updated just before this
						// call when the tapped row changed.
						mMediaPlayer.setDataSource(mContext, Uri.parse(SettingEnvPersister.getLGUTypeAlarmBellUri())); 
					} else {
						mMediaPlayer.setDataSource(path); 
					}
					// prepare() runs synchronously; if it or setDataSource throws, the catch block
					// releases the player.
					mMediaPlayer.prepare(); 
					mMediaPlayer.start();			
				}
			} catch(Exception e) {
				if(e != null) {
					Log.e(TAG, e.getMessage());
				}     	       	            	     
				stopAlarmBell();
			}
		}
	}
	
	private void stopAlarmBell() {
		if (mMediaPlayer != null) {
			// stop() is called only while playing. The player is always released and then nulled,
			// so later calls skip this block.
			if (mMediaPlayer.isPlaying())
				mMediaPlayer.stop();
			
			mMediaPlayer.release();
			mMediaPlayer = null;
		} 

		/* vibration stop */
		Vibrator mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE); 
		if(mVibrator != null)
			mVibrator.cancel();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean selected = true;

		switch( item.getItemId() )
		{
		// The user clicked on the Messaging icon in the application title bar.
		case android.R.id.home:
			finish(); 
			break;
		default:
			selected = super.onOptionsItemSelected(item);
			break;
		}
		
		return selected;
	}
	
	@Override
	public void onCompletion(MediaPlayer mp) { 
		// When a preview finishes on its own, the player is released and mMediaPlayer goes back to
		// null. This only happens if the finished player is the current one.
		if(mMediaPlayer.equals(mp) && (mMediaPlayer!=null))  {
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		return;
	}
	
    @Override
    public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
    	// A new category stops the current preview and reloads the list for the new selection.
    	stopAlarmBell(); 
    	QueryCursor();
    }
    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
    } 

    @Override
    public Context createPackageContextAsUser(String arg0, int arg1, UserHandle arg2)
            throws PackageManager.NameNotFoundException {
        return null;
    }

    @Override
    public File getSharedPrefsFile(String arg0) {
        return null;
    }

    @Override
    public Intent registerReceiverAsUser(BroadcastReceiver arg0, UserHandle arg1, IntentFilter arg2, String arg3,
            Handler arg4) {
        return null;
    }

    @Override
    public ComponentName startServiceAsUser(Intent arg0, UserHandle arg1) {
        return null;
    }

    @Override
    public boolean stopServiceAsUser(Intent arg0, UserHandle arg1) {
        return false;
    }

    /* 미디어 정보를 얻어오기 위한 Receiver */
    private final BroadcastReceiver mMediaReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null) {
				if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) { // insert
					Toast.makeText(getApplicationContext(), R.string.str_insert_sdcard,	Toast.LENGTH_SHORT).show();
					finish();
				} else if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
					Toast.makeText(getApplicationContext(), R.string.str_remove_sdcard,	Toast.LENGTH_SHORT).show();
					finish();					
				}
			}
		}
	};
}
