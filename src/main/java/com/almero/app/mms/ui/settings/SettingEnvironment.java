/*
 * Runs the message settings screen: each row is bound to a value that SettingEnvPersister stores,
 * and rows that need more room open their own activities or a dialog. onCreate loads the stored
 * preferences and then calls init, which looks up every row view and has initView give each one
 * its label, its starting state and its listeners. When a switch changes, its listener writes the
 * value at once and, for most rows, calls notifyChange so that observers of
 * MsgPreferenceProvider.CONTENT_URI see the change. onResume calls updateScreen, which reads the
 * stored values back into the rows. That is how changes made in the sub-screens show up again when
 * the user returns here.
 */
package com.almero.app.mms.ui.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SqliteWrapper;
import android.os.Bundle;
import android.os.SystemVibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.almero.app.mms.R;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.config.MmsConfig;
import com.almero.app.mms.config.SystemHelpers;
import com.almero.app.mms.data.SettingEnvPersister;
import com.almero.app.mms.transaction.MessagingNotification;
import com.almero.app.mms.ui.msgbox.UsimboxListContainer;
import com.almero.app.mms.ui.msgbox.actionbar.NomalActionBar;
import com.almero.app.mms.ui.settings.provider.MsgPreferenceProvider;
import com.almero.app.mms.ui.widget.SettingDescribeView;
import com.almero.app.mms.ui.widget.SettingDropBoxView;
import com.almero.app.mms.ui.widget.SettingLayout;
import com.almero.app.mms.ui.widget.SettingOnOffButton;
import com.almero.app.mms.util.AlertBlockManager;
import com.almero.app.mms.util.Log;
import com.almero.app.mms.util.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class SettingEnvironment extends Activity {
    private final static String TAG = "SettingEnvironment";
    /**
     * Time of the last accepted row click in milliseconds, read and updated only by
     * isClickedButton. It starts at 0, so the very first click always gives a large difference and
     * is accepted.
     */
    private long mClickEventTime = 0;

    /* popup dialog */
    private AlertDialog mDialog = null;
    private AlertDialog.Builder mBuilder = null;
    private SettingDescribeView mDefaultSmsAppLayout = null;
    private SettingDescribeView mLimitMsgCountLayout = null;
    private SettingOnOffButton mAlarmConvertMmsLayout = null;
    private SettingOnOffButton mReceiveReportsLayout = null;
    private SettingOnOffButton mRecvPublicChannelLayout = null;
    private SettingDropBoxView mAutoRetrievalLayout = null;
    private SettingOnOffButton mKPASPopupLayout = null;
    private SettingDescribeView mKPASHelpLayout = null;
    private SettingDescribeView mSMSCenterLayout = null;
    private SettingOnOffButton mAlertVibration = null;
    private SettingOnOffButton mSelectedAlertTypeLayout = null;
    private SettingDescribeView mUsimMsgBoxLayout = null;
    private SettingOnOffButton mChattingURLConnecting = null;
    /**
     * The auto-retrieval dialog most recently built by popupAutoRetrievalSettingDialog. It is kept
     * so that a second tap cannot open a second copy, so the item handler can dismiss it, and so
     * that onDestroy can close it.
     */
    private AlertDialog mPopupList = null;

    /**
     * Only the title column is requested, because getAndroidAlarmBell and getExternalAlarmBell
     * need nothing else from the media rows they match.
     */
    private String[] PROJECTION = { MediaStore.Audio.Media.TITLE, };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_menu);
        // The preferences must be loaded before init runs, because initView reads the stored
        // values to set the starting state of each switch.
        SettingEnvPersister.initPrefs(getApplicationContext());
        init();
    }

  @Override
  public File getSharedPrefsFile(String name) {
      return null;
  }

    @Override
    public void onResume() {
        super.onResume();
        // The screen is refreshed on every resume, not only on create, so that values changed in
        // LimitMsgCount, MsgRecvAlarm or SelectAlarmBell appear when the user comes back.
        updateScreen();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver is registered once in init during onCreate, so removing it here keeps it
        // registered for exactly the life of the activity.
        unregisterReceiver(mMediaReceiver);

        // An open auto-retrieval dialog is dismissed so that it does not outlive the activity's
        // window.
        if (mPopupList != null) {
            mPopupList.dismiss();
            mPopupList = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Reads the stored settings back into the rows. The order matters: setAlarmBell may rewrite
     * the stored tone before the auto-retrieval subtitle is drawn, and getAutoRetrievalValue may
     * itself rewrite the retrieval pair.
     */
    private void updateScreen() {
        boolean bAlarm = false;
        try {
            if (mDefaultSmsAppLayout != null) {
                // The row is greyed out while this app is already the default SMS app. Any
                // exception from the check is logged and skipped, so the rest of the refresh still
                // runs.
                mDefaultSmsAppLayout.setChildEnable(!FeatureConfig.isDefaultSmsApp());
            }
        } catch (Exception e) {
            Log.e(TAG, "isDefaultSmsApp Exception : " + e.toString());
        }
        
        if (mLimitMsgCountLayout != null) {
            // With the limit on and a stored count of 500, the subtitle is
            // setting_limit_count_detail formatted with "500". With the limit off, only the "off"
            // text is shown.
            if (SettingEnvPersister.getSettingLimitMsgOnOff()) {
                mLimitMsgCountLayout.setSubText(getString(
                        R.string.setting_limit_count_detail,
                        Integer.toString(SettingEnvPersister.getSettingLimitMsgCount())));
            } else {
                mLimitMsgCountLayout.setSubText(getString(R.string.setting_limit_off));
            }
        }

        if (mSelectedAlertTypeLayout != null) {
            bAlarm = SettingEnvPersister.getNotificationInRcvForMmsApp();
            
            mReceiveReportsLayout.setOnOffChecked(bAlarm);
            
            // If MMS alerts are blocked, the notification switch, the alert type row and the
            // vibration row are all disabled whatever the switch says. Otherwise the type and
            // vibration rows follow the notification switch, matching what its listener does on a
            // live change.
            boolean bEnable = AlertBlockManager.isMmsAlertBlocked();
            mReceiveReportsLayout.setChildEnable(!bEnable);

            if(bEnable) {
                mAlertVibration.setChildEnable(!bEnable);
                mSelectedAlertTypeLayout.setChildEnable(bEnable ? false : true);
            } else {
                mSelectedAlertTypeLayout.setChildEnable(bAlarm);
                mAlertVibration.setChildEnable(bAlarm);
            }
        }
        
        if (mReceiveReportsLayout != null) {
            mReceiveReportsLayout.setOnOffChecked(SettingEnvPersister.getNotificationInRcvForMmsApp());
        }

        if (mKPASPopupLayout != null) {
            mKPASPopupLayout.setOnOffChecked(SettingEnvPersister.getPopupDisplayInKPAS());
        }

        // Resolves the title of the selected tone for the alert type subtitle. It may also fall
        // back to the default tone, or restore a tone that was set aside earlier.
        setAlarmBell();

        updateAutoRetrievalScreen();
    }

    /**
     * Uses the index from getAutoRetrievalValue as a position in the auto_retrieval_setting string
     * array. For example, automatic retrieval with manual roaming gives 0, so the subtitle is the
     * first entry.
     */
    private void updateAutoRetrievalScreen() {
        if (mAutoRetrievalLayout != null) {
            String[] item = getApplicationContext().getResources().getStringArray(
                    R.array.auto_retrieval_setting);
            mAutoRetrievalLayout.setSubText(item[getAutoRetrievalValue()]);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The action bar's home button simply closes the screen. All other items go to the
                // framework and report its result.
                finish();
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
                break;
        }
        return returnValue;
    }

    private void init() {

        // The action bar is set up before the rows so the title is in place when the layout first
        // draws.
        setHeader();

        mAlertVibration = (SettingOnOffButton) findViewById(R.id.alert_vibration);
        mSelectedAlertTypeLayout = (SettingOnOffButton)findViewById(R.id.env_selected_alert_type);
        mDefaultSmsAppLayout = (SettingDescribeView) findViewById(R.id.env_default_sms_app);
        mLimitMsgCountLayout = (SettingDescribeView) findViewById(R.id.env_limit_msg_count);
        mAlarmConvertMmsLayout = (SettingOnOffButton) findViewById(R.id.env_alarm_convert_mms);
        mReceiveReportsLayout = (SettingOnOffButton) findViewById(R.id.env_receive_reports);
        mRecvPublicChannelLayout = (SettingOnOffButton) findViewById(R.id.env_recv_public_channel);
        mAutoRetrievalLayout = (SettingDropBoxView) findViewById(R.id.env_auto_retrieval);
        mKPASPopupLayout = (SettingOnOffButton) findViewById(R.id.env_KPAS_popup);
        mKPASHelpLayout = (SettingDescribeView) findViewById(R.id.env_KPAS_help);
		mSMSCenterLayout = (SettingDescribeView) findViewById(R.id.env_sms_center);
        mChattingURLConnecting = (SettingOnOffButton) findViewById(R.id.env_chatting_url_connecting);
        mUsimMsgBoxLayout = (SettingDescribeView)findViewById(R.id.env_usim_box);
        // Must run after every findViewById above, because initView uses most of these fields
        // without checking them for null.
        initView();

        // register media-status check receiver
        IntentFilter mMediafilter = new IntentFilter();
        mMediafilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        mMediafilter.addAction(Intent.ACTION_MEDIA_EJECT);
        // Media mount and eject broadcasts carry a file URI. A filter with no data scheme would
        // not match them, so the "file" scheme is required.
        mMediafilter.addDataScheme("file");
        registerReceiver(mMediaReceiver, mMediafilter);
    }

    private void initView() {

        // Tapping this row sends the platform's change-default-SMS intent with this package name,
        // which asks the user to make this app the default SMS app. The tap is ignored within a
        // second of the previous accepted click.
        mDefaultSmsAppLayout.setDescibeView(getString(R.string.str_default_sms_app),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (isClickedButton() == false) {
                            Intent intent = new Intent(
                                    "android.provider.Telephony.ACTION_CHANGE_DEFAULT");
                            intent.putExtra("package", getApplicationContext().getPackageName());
                            startActivity(intent);
                        }
                    }
                });
        mDefaultSmsAppLayout.setSubText(getString(R.string.str_default_sms_app_detail));
        try {
            Log.d(TAG, " now set msg app is : " + FeatureConfig.isDefaultSmsApp());

            // This is the starting state only; updateScreen checks again on every resume, because
            // the user may have changed the default app in the meantime.
            if (true == FeatureConfig.isDefaultSmsApp()) {
                mDefaultSmsAppLayout.setChildEnable(false);
            }
        } catch (Exception e) {
            Log.e(TAG, "isDefaultSmsApp Exception : " + e.toString());
        }

        // When the notification switch changes, the new value is saved, observers are told, and
        // the new-message indicator is refreshed without blocking. The vibration and alert type
        // rows are then enabled or disabled to match at once, without waiting for the next resume.
        mReceiveReportsLayout.setOnOffButton(getString(R.string.str_noti_in_recv),
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        SettingEnvPersister.setNotificationInRcv(isChecked);
                        notifyChange();

                        MessagingNotification.nonBlockingUpdateNewMessageIndicator(getApplicationContext(),
                                false, false,true);

                        mSelectedAlertTypeLayout.setChildEnable(isChecked);
                        mAlertVibration.setChildEnable(isChecked);
                    }
                }, SettingEnvPersister.getNotificationInRcvForMmsApp());
        // A tap on the body of the row, as opposed to its switch, opens MsgRecvAlarm for the
        // detailed notification options.
        mReceiveReportsLayout.setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isClickedButton() == false) {
                    Intent i = new Intent(getApplicationContext(), MsgRecvAlarm.class);
                    startActivity(i);
                }
            }
        });
        mReceiveReportsLayout.setSubText(getString(R.string.str_noti_in_recv_detail));
        mReceiveReportsLayout.setDividerVisible();

        // The vibration row gets its label and starting state first and its listener afterwards,
        // using the separate setListener call.
        mAlertVibration.setOnOffButton(getString(R.string.str_set_vibration), 
                                                    SettingEnvPersister.getAlertVibration());
        mAlertVibration.setListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // preview the vibration at the configured notification level
                if (isChecked == true) {
                    // Preview only when the switch is turned on; it lasts 500 ms. How the level read
                    // here (default 1) maps onto the stock vibrator's amplitude is unknown, so it is
                    // not applied.
                    int vibVol = Settings.System.getInt(getContentResolver(), "notification_vibration_level", 1);
                    SystemVibrator vib = (SystemVibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    vib.vibrate(500L);
                }

                // The value is saved whether or not a preview vibration ran, so switching off
                // stores false without vibrating.
                SettingEnvPersister.setAlertVibration(isChecked);
            }
        });
        mAlertVibration.setSubText(getString(R.string.str_set_vibration_detail));
        
        // This switch stores whether a sound plays on receipt. A tap on the row body opens
        // SelectAlarmBell instead, and the tone picked there appears in the subtitle through
        // setAlarmBell on the next resume.
        mSelectedAlertTypeLayout.setOnOffButton(getString(R.string.str_type_alarm),
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        SettingEnvPersister.setAlertSoundInRcv(isChecked);
                        notifyChange();
                    }
                }, SettingEnvPersister.getAlertSoundInRcv());
        mSelectedAlertTypeLayout.setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isClickedButton() == false) {
                    startActivity(new Intent(SettingEnvironment.this, SelectAlarmBell.class));
                }
            }
        });
        mSelectedAlertTypeLayout.setDividerVisible();

        // This row has no switch. Its subtitle is filled only by updateScreen, which runs on
        // resume and so before the screen is first seen.
        mLimitMsgCountLayout.setDescibeView(getString(R.string.str_msg_count_limit),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (isClickedButton() == false) {
                            Intent i = new Intent(getApplicationContext(), LimitMsgCount.class);
                            startActivity(i);
                        }
                    }
                });

        // This switch stores only its own flag. Unlike the notification and KPAS switches, it does
        // not call notifyChange.
        mAlarmConvertMmsLayout.setOnOffButton(getString(R.string.str_alarm_convert_mms),
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        SettingEnvPersister.setAlarmConvertMms(isChecked);
                    }
                }, SettingEnvPersister.getAlarmConvertMms());
        mAlarmConvertMmsLayout.setSubText(getString(R.string.str_alarm_convert_mms_detail));

		mChattingURLConnecting.setOnOffButton(getString(R.string.str_chatting_url_connecting),
				new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						SettingEnvPersister.setChattingURLConnecting(isChecked);
					}
				}, SettingEnvPersister.getChattingURLConnecting());
		mChattingURLConnecting.setSubText(getString(R.string.str_chatting_url_connecting_detail));

        if (FeatureConfig.isLGVendor()) {

        }

        // The public-channel row is found in the layout but always hidden here, and no listener is
        // attached to it in this class.
        mRecvPublicChannelLayout.setVisibility(View.GONE);

        // The dropdown is created with an empty subtitle, and the call right after it fills in the
        // current choice. A tap opens the retrieval dialog, subject to the one-second guard.
        mAutoRetrievalLayout.setDropBoxView(getString(R.string.pref_title_mms_auto_retrieval), "",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (isClickedButton() == false) {
                            popupAutoRetrievalSettingDialog();
                        }
                    }
                });
        updateAutoRetrievalScreen();

        // The KPAS popup switch saves its value and calls notifyChange, and updateScreen sets its
        // checked state again on each resume.
        mKPASPopupLayout.setOnOffButton(getString(R.string.str_KPAS_popup_display),
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        SettingEnvPersister.setPopupDisplayInKPAS(isChecked);
                        notifyChange();
                    }
                }, SettingEnvPersister.getPopupDisplayInKPAS());
        mKPASPopupLayout.setSubText(getString(R.string.str_KPAS_popup_display_detail));

        // setDescibeView returns a view, and hiding it leaves the help row fully wired but not
        // visible.
        mKPASHelpLayout.setDescibeView(getString(R.string.str_KPAS_help_display),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (isClickedButton() == false) {
                            Intent i = new Intent(getApplicationContext(), HelpKPASView.class);
                            startActivity(i);
                        }
                    }
                }).setVisibility(View.GONE);

		// In both branches the SMS center row ends up GONE. The KT branch also gives it a click
		// handler that opens SmsCenterInfo.
		if (FeatureConfig.isKTModel()) {
			mSMSCenterLayout.setDescibeView(getString(R.string.str_sms_center),
					new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if (isClickedButton() == false) {
								Intent i = new Intent(getApplicationContext(), SmsCenterInfo.class);
								startActivity(i);
							}
						}
					}).setVisibility(View.GONE);
		} else {
			if (mSMSCenterLayout != null)
				mSMSCenterLayout.setVisibility(View.GONE);
		}

		// The USIM message box opens only when SystemHelpers reports an ICC card. Without one, a
		// short read-error toast is shown and nothing starts.
		mUsimMsgBoxLayout.setDescibeView(getString(R.string.str_usim_box_sub_title),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if (isClickedButton() == false) {

                            if (SystemHelpers.hasIccCard() == false) {
                                Toast.makeText(getApplicationContext(),
                                        R.string.str_sim_read_error, Toast.LENGTH_SHORT).show();
                            } else {
                                startActivity(new Intent(getApplicationContext(),
                                        UsimboxListContainer.class));
                            }

                        }
                    }
                });

        // Gives a border to the last visible SettingLayout in each run of rows that ends at a
        // child of another type. For example, children [A visible, B visible, header, C visible, D
        // hidden] give B the black border and C the 0 border. Hidden rows are skipped without
        // ending a run, so the visibility changes made above must happen before this loop.
        LinearLayout root = (LinearLayout) findViewById(R.id.setting_scroll_inner);
        if (root != null) {
        	SettingLayout sView = null;
			int count = root.getChildCount();
			for(int i=0; i<count; i++) {
				View v = root.getChildAt(i);
				if(v instanceof SettingLayout) {
					if(v.getVisibility() == View.VISIBLE)
					    sView = (SettingLayout)v;
				} else if(sView != null) {
					sView.setBorder(R.color.black);
					sView = null;
				}
			}
			if(sView != null)
			    sView.setBorder(0x00);
        }
    }

    /**
     * Any mount or eject of file-scheme media shows the matching toast and closes the settings
     * screen. A broadcast with no action is ignored.
     */
    private final BroadcastReceiver mMediaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action == null)
                return;

            if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                Toast.makeText(getApplicationContext(), R.string.str_insert_sdcard,
                        Toast.LENGTH_SHORT).show();
                finish();
            } else if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
                Toast.makeText(getApplicationContext(), R.string.str_remove_sdcard,
                        Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    };

    private void setHeader() {
        /*header*/
        NomalActionBar actionBar = new NomalActionBar(this, this.getActionBar());
        actionBar.setActionbar();
        actionBar.setTitle(getResources().getString(R.string.str_title_settings));

    }

    /**
     * Turns the stored pair of auto-retrieval and roaming-retrieval flags into a dialog index:
     * automatic with manual roaming gives 0, manual with manual gives 1, and automatic with
     * automatic gives 2. Manual with automatic roaming is left at 0. The method can also write the
     * settings and call notifyChange, so calling it is not free of side effects.
     */
    private int getAutoRetrievalValue() {
        int value = 0;
        boolean retrievalAuto = SettingEnvPersister.getAutoRetrieval();
        boolean retrievalRoaming = SettingEnvPersister.getRetrievalDuringRoaming();

        if (retrievalAuto == true) {
            if (retrievalRoaming == true) {// 자동 | Roaming 자동
                // Index 2 exists only when MmsConfig allows automatic retrieval while roaming.
                // Otherwise both flags are reset to manual and 1 is returned, so the index always
                // fits the two-item list the dialog builds in that case.
                if (MmsConfig.isXEnabledRetrievalAuto() == true) {
                    value = 2;
                } else {
                    SettingEnvPersister.setAutoRetrieval(false);
                    SettingEnvPersister.setRetrievalDuringRoaming(false);
                    notifyChange();
                    value = 1;
                }
            } else {// 자동 | Roaming 수동
                value = 0;
            }
        } else {
            if (retrievalRoaming == false) {// 수동 | Roaming 수동
                value = 1;
            } else {// 수동 | Roaming 자동
            }
        }

        return value;
    }

    private void popupAutoRetrievalSettingDialog() {
        // If a dialog is already showing, a second one is refused. A reference left behind by a
        // dialog that was dismissed or cancelled is cleared so that a new one can be built.
        if (mPopupList != null) {
            if (mPopupList.isShowing() == true) {
                return;
            } else {
                mPopupList = null;
            }
        }

        AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
        mBuilder.setTitle(R.string.pref_title_mms_auto_retrieval);
        String[] items = getApplicationContext().getResources().getStringArray(
                R.array.auto_retrieval_setting);

        // Drops the third entry when automatic roaming retrieval is not allowed, leaving indices 0
        // and 1, the only values getAutoRetrievalValue can then return.
        if (MmsConfig.isXEnabledRetrievalAuto() == false) {
            ArrayList<String> al = new ArrayList<String>(Arrays.asList(items));
            al.remove(2);
            items = al.toArray(new String[al.size()]);
        }

        // The item index here follows the same order as getAutoRetrievalValue. Each choice saves
        // both flags, notifies observers, redraws the subtitle and closes the dialog.
        mBuilder.setSingleChoiceItems(items, getAutoRetrievalValue(),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {

                        switch (item) {
                            case 0: // 자동 | Roaming 수동

                                SettingEnvPersister.setAutoRetrieval(true);
                                SettingEnvPersister.setRetrievalDuringRoaming(false);
                                break;

                            case 1: // 수동 | Roaming 수동
                                SettingEnvPersister.setAutoRetrieval(false);
                                SettingEnvPersister.setRetrievalDuringRoaming(false);
                                break;
                            case 2: // 자동 | Roaming 자동
                                SettingEnvPersister.setAutoRetrieval(true);
                                SettingEnvPersister.setRetrievalDuringRoaming(true);

                                break;
                        }
                        notifyChange();
                        updateAutoRetrievalScreen();
                        // mPopupList is assigned from create() before show(), so it is already set
                        // by the time a list item can be tapped.
                        mPopupList.dismiss();

                    }
                });

        mBuilder.setNegativeButton(getApplicationContext().getString(R.string.str_cancel),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Cancelling writes nothing, and the stored settings keep their earlier
                        // values.
                        dialog.cancel();
                    }
                });

        mPopupList = mBuilder.create();
        // Touching outside cancels the dialog. mPopupList keeps the reference but isShowing
        // becomes false, so the next popup request clears it and builds a new one.
        mPopupList.setCanceledOnTouchOutside(true);
        mPopupList.show();

    }

    /**
     * Returns true if a click comes within one second of the last accepted
     * click, so repeated taps are ignored.
     */
    private boolean isClickedButton() {
        long currentTime = System.currentTimeMillis();
        long diffTime = currentTime - mClickEventTime;
        // The difference must be greater than 0 to count as a repeat, so a click in the same
        // millisecond or after the clock went back is accepted and resets the time. For example,
        // with the last accepted click at 10000, a click at 10600 is ignored and the time stays
        // 10000, while a click at 11200 is accepted.
        if (0 < diffTime && diffTime < 1000) { // time setting 1 sec
            return true;
        } else {
            mClickEventTime = currentTime;
        }
        return false;
    }

    /**
     * Works in two steps. First, a tone that was set aside earlier as {category, path, position}
     * strings is copied back into the live settings if it can be found again. Second, the live
     * tone is looked up; if it cannot be found, it is set aside, the default message tone is
     * stored in its place and the default label is shown. For example, a tone on removed external
     * storage falls back to the default and is brought back on a later resume once its media row
     * can be found again.
     */
    private void setAlarmBell() {
        
    	String tp = null;
    	String tempAlarmInfo[] = SettingEnvPersister.getTempAlarmBellInfo();
    	
    	if(tempAlarmInfo != null)
    		tp = getAlarmBellType(
    		    		Integer.valueOf(tempAlarmInfo[0]), tempAlarmInfo[1]);
    	
    	if(tp != null) {
    		SettingEnvPersister.setCategotyAlarmBell(Integer.valueOf(tempAlarmInfo[0]));
			SettingEnvPersister.setTypeAlarmBell(tempAlarmInfo[1]);
			SettingEnvPersister.setTypeAlarmBellPosition(Integer.valueOf(tempAlarmInfo[2]));
			
			SettingEnvPersister.clearTempAlarmBellInfo();
    	}
        
	    String mAlarmBell = getAlarmBellType(
	    		SettingEnvPersister.getCategotyAlarmBell(), SettingEnvPersister.getTypeAlarmBell());
	    
	    if(mAlarmBell == null) {
    		mSelectedAlertTypeLayout.setSubText(
        			getString(R.string.str_alert_type, 
        					getString(R.string.str_alert_default_sms)));
    		
    		SettingEnvPersister.setTempAlarmBellInfo(
    				SettingEnvPersister.getCategotyAlarmBell(), 
    				SettingEnvPersister.getTypeAlarmBell(),
    				SettingEnvPersister.getTypeAlarmBellPosition());
    		
    		SettingEnvPersister.setCategotyAlarmBell(0);
    		SettingEnvPersister.setTypeAlarmBell("/system/media/audio/messagenotify/VEGA_Message_default.ogg");
    		SettingEnvPersister.setTypeAlarmBellPosition(0);
	    	} else {
	    		mSelectedAlertTypeLayout.setSubText(
	        			getString(R.string.str_alert_type, mAlarmBell));
	    	}
    }
    
    /**
     * These categories choose the lookup: message uses the built-in table, ringtones and
     * other-internal search internal media, and other-external searches external media. Any other
     * category gives null, which setAlarmBell treats as a tone it cannot find.
     */
    private final static int CATEGORY_MESSAGE     = 0;
    private final static int CATEGORY_RINGTONES   = 1;
    
    private final static int CATEGORY_OTHER_EXT   = 2;
    private final static int CATEGORY_OTHER_INT   = 3;
    private String getAlarmBellType(int category, String typeAlarmBell) {
        String mTitle = null;
        
        switch(category) {
            case CATEGORY_MESSAGE:
                mTitle = getSKYAlarmBell(typeAlarmBell);
                break;
            case CATEGORY_OTHER_INT:
            case CATEGORY_RINGTONES:
                mTitle = getAndroidAlarmBell(typeAlarmBell);
                break;
            case CATEGORY_OTHER_EXT:
                mTitle = getExternalAlarmBell(typeAlarmBell);
                break;
        }
        
        return mTitle;
    }
    
	/**
	 * Builds a table of label and stored value, including a vibration entry and the fixed system
	 * tone paths, and returns the label of the first value equal to typeAlarmBell ignoring case.
	 * It returns null when nothing matches.
	 */
	private String getSKYAlarmBell(String typeAlarmBell) {
		final String VIBRATION = "vibration";
		String VEGA_Message_default = "/system/media/audio/messagenotify/VEGA_Message_default.ogg";
        final String[][] SKY_ALARM_BELL = {
            {getResources().getString(com.almero.app.mms.R.string.str_alert_vibration), VIBRATION},
            {getResources().getString(com.almero.app.mms.R.string.str_alert_default_sms), VEGA_Message_default},
            {getResources().getString(com.almero.app.mms.R.string.str_alert_good_news), "/system/media/audio/messagenotify/GoodNews.ogg"},
            {getResources().getString(com.almero.app.mms.R.string.str_alert_pure), "/system/media/audio/messagenotify/Pure.ogg"},
            {getResources().getString(com.almero.app.mms.R.string.str_alert_boo_boo), "/system/media/audio/messagenotify/BooBoo.ogg"},
            {getResources().getString(com.almero.app.mms.R.string.str_alert_bright), "/system/media/audio/messagenotify/Bright.ogg"},
            {getResources().getString(com.almero.app.mms.R.string.str_alert_dingdong), "/system/media/audio/messagenotify/SMS_Dingdong.ogg"},
            {getResources().getString(com.almero.app.mms.R.string.str_alert_drops), "/system/media/audio/messagenotify/Drops.ogg"},
            // Drops as stored by earlier releases, whose list gave the path without the leading '/'.
            {getResources().getString(com.almero.app.mms.R.string.str_alert_drops), "system/media/audio/messagenotify/Drops.ogg"},
            {getResources().getString(com.almero.app.mms.R.string.str_alert_notice), "/system/media/audio/messagenotify/Notice.ogg"},
            {getResources().getString(com.almero.app.mms.R.string.str_alert_twinkle), "/system/media/audio/messagenotify/Twinkle.ogg"},
            {getResources().getString(com.almero.app.mms.R.string.str_alert_voice_kor), "/system/media/audio/messagenotify/voice_kor.ogg"},
            {getResources().getString(com.almero.app.mms.R.string.str_alert_warm_piano), "/system/media/audio/messagenotify/WarmPiano.ogg"}
        };
		
		for(int i=0; i<SKY_ALARM_BELL.length; i++) {
			if(SKY_ALARM_BELL[i][1].equalsIgnoreCase(typeAlarmBell))
				return SKY_ALARM_BELL[i][0]; //Title
		}
		
		return null;
	}
    
	/**
	 * Searches the internal audio table for a row marked as a notification whose data path equals
	 * typeAlarmBell and returns the first match's title. It returns null for no rows or a null
	 * cursor, and the cursor is closed in both result branches.
	 */
	private String getAndroidAlarmBell(String typeAlarmBell) {
	    String mTitle = null;
	    String selection = MediaStore.Audio.Media.IS_NOTIFICATION + " = ? AND " + MediaStore.Audio.Media.DATA + " = ?";
	    String[] selectionArg = new String[] {"1", typeAlarmBell};
	    
	    Cursor mCursor = SqliteWrapper.query(getApplicationContext(),  
	            getApplicationContext().getContentResolver(), MediaStore.Audio.Media.INTERNAL_CONTENT_URI, PROJECTION, 
	            selection, selectionArg, null);
	    
	    if (mCursor != null) {
            if (mCursor.getCount() == 0) {
                mCursor.close();
            } else {
                mCursor.moveToFirst();
                mTitle = mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                mCursor.close();
            }
        }
	    return mTitle;
	}
	
	/**
	 * Same lookup against external media, used for CATEGORY_OTHER_EXT. Without mounted external
	 * storage it yields no title, which sends setAlarmBell to the default tone.
	 */
	private String getExternalAlarmBell(String typeAlarmBell) {
	    String mTitle = null;
        String selection = MediaStore.Audio.Media.IS_NOTIFICATION + " = ? AND " + MediaStore.Audio.Media.DATA + " = ?";
        String[] selectionArg = new String[] {"1", typeAlarmBell};
        
        Cursor mCursor = SqliteWrapper.query(getApplicationContext(),  
                getApplicationContext().getContentResolver(), MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, PROJECTION, 
                selection, selectionArg, null);
        
        if (mCursor != null) {
            if (mCursor.getCount() == 0) {
                mCursor.close();
            } else {
                mCursor.moveToFirst();
                mTitle = mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                mCursor.close();
            }
        }
        return mTitle;
	}

	/**
     * <code>notifyChange<code> 설정을 바꾸었다고 외부 프로세스에게 알려줌
     */
    private void notifyChange() {
        // Passing null as the observer means no registered observer is excluded, so every observer
        // of the preference URI is notified.
        getApplicationContext().getContentResolver().notifyChange(MsgPreferenceProvider.CONTENT_URI,
                null);
    }
    
    private void updateMsgUnLockSecretMode() {
    }

}
