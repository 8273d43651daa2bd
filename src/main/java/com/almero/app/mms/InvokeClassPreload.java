/*
 * Calls telephony, SMS, call-log and contacts APIs through reflection and turns every failure into
 * a default return value instead of an exception. Each public wrapper looks up a cached Method and
 * target object in static maps keyed by method name, resolves both on a miss, invokes, and stores
 * the pair only after the call returns. Static field reads are cached the same way under a
 * "class_field" key. Any Throwable goes to handleException, which evicts the cached pair and
 * records the message in Exceptions, and the wrapper returns false, 1, 0, null or an empty string.
 * init stores a Context and starts InitThread, which after a 20-second pause warms the caches by
 * calling this class's own wrappers reflectively. In non-release builds each recorded error
 * schedules a timer that launches this class as an Activity, and its onCreate lists every recorded
 * message in a dialog.
 */
package com.almero.app.mms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.provider.CallLog$CallsEx;
import android.text.TextUtils;
import android.view.Window;

import android.telecom.CallerInfo;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Only onCreate and onDestroy use the Activity role, to show the warning list; every other member
 * is static and shared by all callers on any thread.
 */
public class InvokeClassPreload extends Activity {
	private static final String TAG = "InvokeClassPreload"; 
	private static final boolean DEBUG = false;
	private static final boolean LOCAL_LOGV = true;
	/**
	 * Holds this Activity so onCreate can pass it to the dialog builder as its context.
	 */
	private InvokeClassPreload mDialog;
	/**
	 * Set by init and handed to each WarningDialogTimerTask, which starts the Activity from it, so
	 * init must run before exception_put can schedule a task.
	 */
	private static Context mContext;
	/**
	 * At most one pending warning timer. exception_put cancels it before scheduling a new one, so
	 * a burst of errors less than a second apart opens a single dialog.
	 */
	private static Timer mTimer;
	/**
	 * Delay in milliseconds between the most recent recorded error and the launch of the warning
	 * dialog.
	 */
	private final static int mWarningDelayTime = 1000;
	/**
	 * Target object per wrapper key: an AIDL proxy, a getDefault result or a new instance. It is
	 * stored only after a successful call and removed by handleException.
	 */
	private static ConcurrentHashMap<String, Object> Instances = new ConcurrentHashMap<String, Object>();
	/**
	 * Resolved Method per wrapper key, filled and evicted in step with Instances.
	 */
	private static ConcurrentHashMap<String, Method> Methods = new ConcurrentHashMap<String, Method>();
	/**
	 * Static String field values keyed "class_field". For example, class
	 * android.provider.CallLog$CallsEx with field TYPE gives the key
	 * "android.provider.CallLog$CallsEx_TYPE".
	 */
	private static ConcurrentHashMap<String, String> StringField = new ConcurrentHashMap<String, String>();
	/**
	 * Static int field values, keyed like StringField.
	 */
	private static ConcurrentHashMap<String, Integer> IntegerField = new ConcurrentHashMap<String, Integer>();
	/**
	 * Enum constants found by name, keyed like StringField.
	 */
	private static ConcurrentHashMap<String, Enum> EnumIntegerField = new ConcurrentHashMap<String, Enum>();
	/**
	 * Static Uri field values, keyed like StringField.
	 */
	private static ConcurrentHashMap<String, Uri> URIField = new ConcurrentHashMap<String, Uri>();
	/**
	 * One message per key in the form "key: exception". A repeated failure under the same key
	 * replaces its entry, so the dialog count is the number of distinct failing keys.
	 */
	private static ConcurrentHashMap<String, String> Exceptions = new ConcurrentHashMap<String, String>();

	/**
	 * Parameter types that InitThread passes to getMethod, looked up by method name. A name with
	 * no entry gets null, which getMethod treats as an empty parameter list.
	 */
	private static ConcurrentHashMap<String, Class[]> Params_Types = new ConcurrentHashMap<String, Class[]>();
	static {
		Params_Types.put("setDataRoamingEnabled", new Class[] {boolean.class});
	}
	/**
	 * Arguments that InitThread passes with the matching Params_Types entry. A name with no entry
	 * gets null, which invoke forwards as no arguments.
	 */
	private static ConcurrentHashMap<String, Object[]> Params_Init = new ConcurrentHashMap<String, Object[]>();
	static {
		Params_Init.put("setDataRoamingEnabled", new Object[] {true});
	}

	/**
	 * Each row holds a method of this class and a tag string. InitThread calls the method only
	 * when the tag contains "_" plus the current vendor name. For example, vendor name B gives
	 * "_B", which matches the tag "_A_B" as a substring but not "_A".
	 */
	private static final String[][] METHODS_init = new String[][] {
		{"getDataRoamingEnabled", "_SKT_KT_LGU"}, 
		{"getPolicyDataEnabled", "_SKT_KT_LGU"},
		{"resetDataOnRoaming", "_SKT"},
		{"isSMSoverIMSAvailable", "_LGU"},
		{"getCSrejectCause", "_LGU"}, 
		{"getPSrejectCause", "_LGU"}, 
		{"getLTErejectCause", "_LGU"}
	};
	
	private static final String[] METHODS_withParams = new String[] {
		"getSpeedDialNumber",
		"getGroupLedColor"
	};

	/**
	 * Rows of binary class name and public static String field name that InitThread reads through
	 * getField_String. Nested classes use '$', as Class.forName requires.
	 */
	private static final String[][] INIT_FIELD_STRING = new String[][] {

			{"com.almero.provider.skycontacts.SkyContacts$SkyContactsIntents", "CATEGORY_CONTACTS"},
			{"com.almero.provider.skycontacts.SkyContacts$SkyContactsIntents$SkyUI", "MULTI_PICK_REQ_MODE_KEY"},
			{"com.almero.provider.skycontacts.SkyContacts$SkyContactsIntents$SkyUI", "MULTI_PICK_REQ_MAX_COUNT_KEY"},
			{"com.almero.provider.skycontacts.SkyContacts$SkyContactsIntents$SkyUI", "PHONE_AND_EMAIL_TYPE"},
			{"com.almero.provider.skycontacts.SkyContacts$SkyContactsIntents$SkyUI", "MULTI_PICK_RESULT_KEY"},
			{"com.almero.provider.skycontacts.SkyContacts$SkyQueryParams", "EXCLUDE_KEYPAD_MAPPING_RESULT"},
			{"com.almero.providers.skysettings.LEDPersonal", "COLOR_RED"},
			{"com.almero.providers.skysettings.LEDPersonal", "COLOR_YELLOW"},
			{"com.almero.providers.skysettings.LEDPersonal", "COLOR_GREEN"},
			{"com.almero.providers.skysettings.LEDPersonal", "COLOR_CYAN"},
			{"com.almero.providers.skysettings.LEDPersonal", "COLOR_BLUE"},
			{"com.almero.providers.skysettings.LEDPersonal", "COLOR_MAGENTA"},
			{"com.almero.providers.skysettings.LEDPersonal", "COLOR_WHITE"},
			{"com.almero.providers.skysettings.LEDPersonal", "LED_PERSONAL_AUTHORITY"},
			{"android.provider.CallLog$CallsEx", "TYPE"},
	};
	/**
	 * Rows of class name and int field name that InitThread reads through getField_int.
	 */
	private static final String[][] INIT_FIELD_INT = new String[][] {
			{"android.provider.CallLog$CallsEx", "MESSAGE_TYPE"},
	};
	/**
	 * Rows of class name and Uri field name that InitThread reads through getField_Uri.
	 */
	private static final String[][] INIT_FIELD_URI = new String[][] {
			{"com.almero.provider.skycontacts.SkyContacts$PhonesAndEmails", "CONTENT_FILTER_URI"},
			{"android.provider.CallLog$Calls", "CONTENT_NUMBER_GROUP_URI"}
	};
	/**
	 * Returns at once, because the preload runs on InitThread. Calling it early matters because
	 * mContext stays unset until it runs.
	 */
	public static void init(final Context context) {
		if (DEBUG || LOCAL_LOGV) Log.v(TAG, "begin ");
		mContext = context;
		InitThread t = new InitThread();
		t.start();

		if (DEBUG || LOCAL_LOGV) Log.v(TAG, "end ");

	}

    /**
     * Synchronized because wrappers fail on arbitrary threads, and cancelling and replacing mTimer
     * must not interleave. Example: errors at 0 ms and 400 ms cancel the first timer, so one
     * dialog opens at about 1400 ms listing both.
     */
    public static synchronized void exception_put(String key, Throwable exception) {
    	if(mTimer != null) {
	    	mTimer.cancel();
	    	mTimer = null;
    	}
    	
		if (Exceptions.containsKey(key)) {
			Exceptions.remove(key);
		}
		// Logs the exception text even when the dialog is disabled, so release builds still leave
		// a trace.
		Log.e(TAG, exception.toString());
		Exceptions.put(key, key+": "+exception.toString());
		
		//for show the warning about call
		if (FeatureConfig.RELEASE_VERSION == false	&& Exceptions.size() > 0) {
			// A fresh Timer is needed each time because a cancelled java.util.Timer rejects
			// further tasks.
			mTimer = new Timer();
			mTimer.schedule(new WarningDialogTimerTask(mContext), mWarningDelayTime);
		}
    }
    
    /**
     * Runs on the Timer's background thread and only starts the Activity; all UI work happens
     * later in onCreate on the main thread.
     */
    private static class WarningDialogTimerTask extends TimerTask {
    	Context mContext;
    	WarningDialogTimerTask(Context context) {
    		mContext = context;
    	}
    	
        @Override 
		public void run() {
        	if (DEBUG || LOCAL_LOGV) Log.v(TAG, "TimerTask start ");
        	
            Intent i = new Intent(mContext, InvokeClassPreload.class);
            // NEW_TASK is required when starting an Activity from a context that may not itself be
            // an Activity, such as an application context.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(i);
        	
        	if (DEBUG || LOCAL_LOGV) Log.v(TAG, "TimerTask end ");
        }
    };
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be called before content is added. The Activity window shows no title bar, so only
		// the dialog is visible.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog = this;
			AlertDialog.Builder build = new AlertDialog.Builder(mDialog);
			// The number in the title is the count of distinct failing keys at the moment the
			// dialog is built.
			build.setTitle("Acme-MMS API Warning # "+Exceptions.size());
			Iterator<String> iterator = Exceptions.values().iterator();
			// Slots are filled from the last index back, so rows appear in reverse of the map's
			// iteration order, which ConcurrentHashMap leaves unspecified. The count check stops
			// writing if the map grew after size() was read.
			String[] lines = new String[Exceptions.size()];
			int count = Exceptions.size()-1;
			while(iterator.hasNext() && count >= 0) {
				lines[count] = iterator.next();
				count--;
			}
			// List items have no click handler; only OK closes the screen, by finishing the
			// Activity.
			build.setItems(lines,null)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
					
				});
			AlertDialog mPopupList = build.create();
			mPopupList.show();

	}

	@Override 
	protected void onDestroy() {
		// Only logs. The recorded exceptions stay in the static map, so a later dialog lists them
		// again.
		super.onDestroy();
		if (DEBUG || LOCAL_LOGV) Log.v(TAG, "start ");
		if (DEBUG || LOCAL_LOGV) Log.v(TAG, "end ");
	}

	/**
	 * A null arg reaches Method.invoke as a null array, which it accepts for methods without
	 * parameters. An Object[] passed here becomes the argument list itself rather than one wrapped
	 * argument. Exceptions thrown by the target arrive as InvocationTargetException.
	 */
	static Object invoke(Method m,Object _this,Object...arg) throws Throwable {
		return m.invoke(_this, arg);
	}
	
	/**
	 * The type test only decides whether the extra "not predict" trace is logged. Every Throwable
	 * is then logged, recorded under key, and evicts the cached Method and target, so the next
	 * call to that wrapper resolves everything again.
	 */
	private static void handleException(String key, Throwable e) {
		if (DEBUG || LOCAL_LOGV) Log.v(TAG, "start ");
		if ((e instanceof NoSuchMethodException) || (e instanceof ClassNotFoundException) || (e instanceof NoClassDefFoundError)
            || (e instanceof IllegalArgumentException) || (e instanceof IllegalAccessException)
            || (e instanceof InvocationTargetException) || (e instanceof InstantiationException)
            || (e instanceof RuntimeException) || (e instanceof RemoteException)
			) {
		} else {
			if (DEBUG || LOCAL_LOGV) Log.v(TAG, "not predict");
		}
		Log.e(TAG, e.getMessage());
		exception_put(key, e);
		// Evicting both entries means a target or proxy that just failed is never reused; the
		// field getters' keys are not in these maps, so for them the removals do nothing.
		Methods.remove(key);
		Instances.remove(key);

		if (DEBUG || LOCAL_LOGV) Log.v(TAG, "end ");
	}



	/**
	 * Loads the generated nested "$Stub" class and calls its static asInterface with param,
	 * returning the client-side interface. Callers pass {IBinder.class} and a binder fetched from
	 * ServiceManager.
	 */
	private static IInterface getIInterface4AIDL(String classfullname, Class[] paramTypes, Object[] param) throws Throwable {
		Class<?> tClass = Class.forName(classfullname+"$Stub");
		Method method = tClass.getMethod("asInterface", paramTypes);

		IInterface reVal = null;

		reVal = (IInterface)InvokeClassPreload.invoke(method, null, param);

		return reVal;
	}

	/**
	 * Looks the method up on the Stub class. getMethod also finds the public methods the Stub
	 * inherits from its AIDL interface, and null paramTypes means no parameters.
	 */
	private static Method getMethod4AIDL(String classfullname, String methodname, Class[] paramTypes) throws Throwable {
		Class<?> tClass = Class.forName(classfullname+"$Stub");
		Method method = null;

		method = tClass.getMethod(methodname, paramTypes);

		return method;
	}

	/**
	 * Calls a static method with a null receiver and returns its result. The TelephonyManager
	 * wrappers use it with getDefault to obtain their target object.
	 */
	private static Object getInterface4StaticMethod(String classfullname, String methodname, Class[] paramTypes, Object[] param) throws Throwable {

		Class<?> tClass = Class.forName(classfullname);
		Method method = tClass.getMethod(methodname, paramTypes);

		return InvokeClassPreload.invoke(method, null, param);
	}
	
	// Preloads the vendor-specific methods and the listed fields after a startup delay.
	private static class InitThread extends Thread {
		/**
		 * First pauses 20 seconds, and an interrupt only cuts the pause short. Then four loops run
		 * in order: vendor methods, String fields, Uri fields, then int fields, each invoked
		 * through getMethod on this class.
		 */
		@Override
		public void run() {
			try {
				sleep(20000);
			} catch(Exception e) {}
			if (DEBUG || LOCAL_LOGV) Log.v(TAG, "begin ");
			final String thisfullname = "com.almero.app.mms.InvokeClassPreload";
			final String thisVendor = "_"+FeatureConfig.getVendorName(FeatureConfig.getModel());
			// Names the step in progress so a failure is recorded under it. One try wraps all four
			// loops, so a throw at any step skips every step after it.
			String key = null;
			try {

				for(String[] outer : METHODS_init) {
					String methodname=null;
					String vendor=null;
					// The first non-empty cell of a row becomes the method name and the second
					// becomes the tag; any further cells are ignored.
					for(String inner : outer) {
						if(TextUtils.isEmpty(methodname)) methodname = inner;
						else if(TextUtils.isEmpty(vendor)) vendor = inner;
					}
					// Substring test on the row's tag string, for example "_B" inside "_A_B".
					if(vendor.contains(thisVendor)) {
						key = methodname;
						Class<?> tClass = Class.forName(thisfullname);
						// Rows without a Params_Types entry pass null here, which selects the
						// overload that takes no parameters.
						Method method = tClass.getMethod(methodname,Params_Types.get(key));
						// Static call. Each target wrapper catches its own Throwable, so only a
						// failed lookup or a failed invocation reaches the catch below.
						invoke(method, null,Params_Init.get(key));
					}
				}

				for(String[] outer : INIT_FIELD_STRING) {
					String classfullname = null;
					String fieldname = null;
					for(String inner : outer) {
						if(TextUtils.isEmpty(classfullname)) classfullname = inner;
						else if(TextUtils.isEmpty(fieldname)) fieldname = inner;
					}
					// The "key_" prefix is used only to label errors from this loop;
					// getField_String caches under its own "class_field" key.
					key = String.format("key_%s_%s", classfullname, fieldname);
					Class<?> tClass = Class.forName(thisfullname);
					// Calling getField_String fills StringField, so later reads of these fields
					// come from the cache.
					Method method = tClass.getMethod("getField_String", String.class, String.class);
					invoke(method, null,new Object[] {classfullname,fieldname});
				}

				for(String[] outer : INIT_FIELD_URI) {
					String classfullname = null;
					String fieldname = null;
					for(String inner : outer) {
						if(TextUtils.isEmpty(classfullname)) classfullname = inner;
						else if(TextUtils.isEmpty(fieldname)) fieldname = inner;
					}
					// Labels errors only; getField_Uri keeps its own cache key.
					key = String.format("key_%s_%s", classfullname, fieldname);
					Class<?> tClass = Class.forName(thisfullname);
					// Fills URIField for the rows listed in INIT_FIELD_URI.
					Method method = tClass.getMethod("getField_Uri", String.class, String.class);
					invoke(method, null,new Object[] {classfullname,fieldname});
				}
                    
				for(String[] outer : INIT_FIELD_INT) {
					String classfullname = null;
					String fieldname = null;
					for(String inner : outer) {
						if(TextUtils.isEmpty(classfullname)) classfullname = inner;
						else if(TextUtils.isEmpty(fieldname)) fieldname = inner;
					}
					key = String.format("key_%s_%s", classfullname, fieldname);
					Class<?> tClass = Class.forName(thisfullname);
					Method method = tClass.getMethod("getField_int", String.class, String.class);
					// Fills IntegerField for the rows listed in INIT_FIELD_INT.
					invoke(method, null,new Object[] { classfullname,fieldname});
				}
					
			} catch (Throwable e) {
				handleException(key, e);
			} finally {
			}

			if (DEBUG || LOCAL_LOGV) Log.v(TAG, "end ");
		}
	}
	/**
	 * Shared AIDL pattern. On a miss it looks up the method on the Stub, binds a proxy to the
	 * service registered under the name shown, calls it, and caches the method and proxy only
	 * after the call returns. On a hit the cached proxy is reused without re-fetching the binder.
	 */
	public static void resetDataOnRoaming() {
		final String key = "resetDataOnRoaming";
		final String classfullname="com.android.internal.telephony.dataconnection.ISkyDataConnection";

		if (DEBUG || LOCAL_LOGV) Log.v(TAG, "begin ");

		Method method = Methods.get(key);
		IInterface iInterface = (IInterface)Instances.get(key);

		try {
			if(iInterface == null || method == null) {
				if (DEBUG || LOCAL_LOGV) Log.v(TAG, "invoke");
				method = getMethod4AIDL(classfullname, key, null);
				Class[] paramTypes = new Class[] {IBinder.class};
				// ServiceManager.getService returns null when nothing is registered under the
				// name. The generated asInterface then returns null, and the invoke throws into
				// handleException.
				Object[] param = new Object[] {ServiceManager.getService("iskydataconnection")};

				iInterface = getIInterface4AIDL(classfullname, paramTypes, param);

				// The no-argument call returns nothing, so only success or a recorded failure
				// results.
				InvokeClassPreload.invoke(method, iInterface, null);

				Methods.put(key, method);
				Instances.put(key, iInterface);
			}else {
					if (DEBUG || LOCAL_LOGV) Log.v(TAG, "preload-invoke");
					InvokeClassPreload.invoke(method, iInterface, null);
			}
		}catch(Throwable e) {
			handleException(key, e);
		}finally {
		}

		if (DEBUG || LOCAL_LOGV) Log.v(TAG, "end ");
	}

	/**
	 * Returns false whenever any step fails, so callers cannot tell a failure from a real false.
	 * The Boolean result is unboxed into reVal.
	 */
	public static boolean getDataRoamingEnabled() {
		final String key = "getDataRoamingEnabled";
		boolean reVal = false;
		final String classfullname="com.android.internal.telephony.dataconnection.ISkyDataConnection";

		if (DEBUG || LOCAL_LOGV) Log.v(TAG, "begin: "+reVal);

		Method method = Methods.get(key);
		IInterface iInterface = (IInterface)Instances.get(key);
		try {
			if(iInterface == null || method == null) {
				if (DEBUG || LOCAL_LOGV) Log.v(TAG, "invoke");
				method = getMethod4AIDL(classfullname, key, null);
				Class[] paramTypes = new Class[] {IBinder.class};
				Object[] param = new Object[] {ServiceManager.getService("iskydataconnection")};

				iInterface = getIInterface4AIDL(classfullname, paramTypes, param);

				reVal = (Boolean)InvokeClassPreload.invoke(method,iInterface,null);

				Methods.put(key, method);
				Instances.put(key, iInterface);
			}else {
					if (DEBUG || LOCAL_LOGV) Log.v(TAG, "preload-invoke");
					reVal = (Boolean)InvokeClassPreload.invoke(method,iInterface,null);
			}
		}catch(Throwable e) {
			handleException(key, e);
		}finally {
		}

		if (DEBUG || LOCAL_LOGV) Log.v(TAG, "end: "+reVal);

		return reVal;
	}

	/**
	 * Same path and failure default as getDataRoamingEnabled, under its own cache key.
	 */
	public static boolean getPolicyDataEnabled() {
		final String key = "getPolicyDataEnabled";
		boolean reVal = false;
		final String classfullname = "com.android.internal.telephony.dataconnection.ISkyDataConnection";

		if (DEBUG || LOCAL_LOGV) Log.v(TAG, "begin: "+reVal);

		Method method = Methods.get(key);
		IInterface iInterface = (IInterface)Instances.get(key);

		try {
			if(iInterface == null || method == null) {
				if (DEBUG || LOCAL_LOGV) Log.v(TAG, "invoke");
				method = getMethod4AIDL(classfullname, key, null);
				Class[] paramTypes = new Class[] {IBinder.class};
				Object[] param = new Object[] {ServiceManager.getService("iskydataconnection")};

				iInterface = getIInterface4AIDL(classfullname, paramTypes, param);

				reVal = (Boolean)InvokeClassPreload.invoke(method,iInterface,null);

				Methods.put(key, method);
				Instances.put(key, iInterface);
			}else {
					if (DEBUG || LOCAL_LOGV) Log.v(TAG, "preload-invoke");
					reVal = (Boolean)InvokeClassPreload.invoke(method,iInterface,null);
			}
		}catch(Throwable e) {
			handleException(key, e);
		}finally {
		}

		if (DEBUG || LOCAL_LOGV) Log.v(TAG, "end: "+reVal);

		return reVal;
	}

	/**
	 * Unlike the AIDL wrappers, the target is a new instance built with the class's public
	 * no-argument constructor and cached after the first success.
	 */
	public static boolean isSMSoverIMSAvailable() {
		final String key = "isSMSoverIMSAvailable";
		boolean reVal = false;
		final String classfullname = "com.almero.framework.ims.util.impl.ImsInterfaceImpl";

		if (DEBUG || LOCAL_LOGV) Log.v(TAG, "begin: "+reVal);

		Method method = Methods.get(key);
		Object object = Instances.get(key);

		try {
			if(object == null || method == null) {
				if (DEBUG || LOCAL_LOGV) Log.v(TAG, "invoke");

				final Class<?> tClass = Class.forName(classfullname);
				// A null parameter-type array selects the no-argument overload.
				method = tClass.getMethod(key, null);

				object = tClass.newInstance();

				reVal = (Boolean)InvokeClassPreload.invoke(method,object,null);

				Methods.put(key, method);
				Instances.put(key, object);
			}else {
					if (DEBUG || LOCAL_LOGV) Log.v(TAG, "preload-invoke");
					reVal = (Boolean)InvokeClassPreload.invoke(method, object, null);
			}
		}catch(Throwable e) {
			handleException(key, e);
		}finally {
		}

		if (DEBUG || LOCAL_LOGV) Log.v(TAG, "end: "+reVal);

		return reVal;
	}

	/**
	 * param is built before the cache check because both branches pass the same number. The target
	 * comes from TelephonyManager.getDefault, and the method returns false on failure.
	 */
	public static boolean setLine2Number(String number) {
		final String key = "setLine2Number";
		boolean reVal = false;
		final String classfullname = "android.telephony.TelephonyManager";

		if (DEBUG || LOCAL_LOGV) Log.v(TAG, "begin: "+reVal);

		Method method = Methods.get(key);
		Object object = Instances.get(key);

		try {
			Object[] param = new Object[] {number};

			if(object == null || method == null) {
				if (DEBUG || LOCAL_LOGV) Log.v(TAG, "invoke");
				Class[] paramTypes = new Class[] {String.class};
				final Class<?> tClass = Class.forName(classfullname);
				method = tClass.getMethod(key, paramTypes);

				object = getInterface4StaticMethod(classfullname, "getDefault", null, null);

				reVal = (Boolean)InvokeClassPreload.invoke(method,object,param);

				Methods.put(key, method);
				Instances.put(key, object);
			}else {
				if (DEBUG || LOCAL_LOGV) Log.v(TAG, "preload-invoke");
				reVal = (Boolean)InvokeClassPreload.invoke(method, object, param);
			}
		}catch(Throwable e) {
			handleException(key, e);
		}finally {
		}

		if (DEBUG || LOCAL_LOGV) Log.v(TAG, "end: "+reVal);

		return reVal;
	}

	/**
	 * Same AIDL path as the data-connection wrappers, but with a different interface and service
	 * name. It returns 1 if anything fails.
	 */
	public static int get1xRegState() {
		final String key = "get1xRegState";
		int reVal = 1;
		final String classfullname = "com.android.internal.telephony.ISkyTelephony";

		if (DEBUG || LOCAL_LOGV) Log.v(TAG, "begin ");

		Method method = Methods.get(key);
		IInterface iInterface = (IInterface)Instances.get(key);

		try {
			if(iInterface == null || method == null) {
				if (DEBUG || LOCAL_LOGV) Log.v(TAG, "invoke");
				method = getMethod4AIDL(classfullname, key, null);
				Class[] paramTypes = new Class[] {IBinder.class};
				Object[] param = new Object[] {ServiceManager.getService("iskytelephony")};

				iInterface = getIInterface4AIDL(classfullname, paramTypes, param);

				reVal = (Integer)InvokeClassPreload.invoke(method,iInterface,null);

				Methods.put(key, method);
				Instances.put(key, iInterface);
			}else {
					if (DEBUG || LOCAL_LOGV) Log.v(TAG, "preload-invoke");
					reVal = (Integer)InvokeClassPreload.invoke(method, iInterface, null);
			}
		}catch(Throwable e) {
			handleException(key, e);
		}finally {
		}

		if (DEBUG || LOCAL_LOGV) Log.v(TAG, "end: "+reVal);

		return reVal;
	}
	
	/**
	 * Returns 1 on failure. The Integer result is unboxed, so a null result throws during unboxing
	 * and is recorded like any other failure.
	 */
	public static int getCSrejectCause() {
		final String key = "getCSrejectCause";
		int reVal = 1;
		final String classfullname = "android.telephony.TelephonyManager";

		if (DEBUG || LOCAL_LOGV) Log.v(TAG, "begin ");

		Method method = Methods.get(key);
		Object object = Instances.get(key);

		try {
			if(object == null || method == null) {
				if (DEBUG || LOCAL_LOGV) Log.v(TAG, "invoke");
				final Class<?> tClass = Class.forName(classfullname);
				method = tClass.getMethod(key, null);

				object = getInterface4StaticMethod(classfullname,"getDefault",null, null);

				reVal = (Integer)InvokeClassPreload.invoke(method,object,null);

				Methods.put(key, method);
				Instances.put(key, object);
			}else {
					if (DEBUG || LOCAL_LOGV) Log.v(TAG, "preload-invoke");
					reVal = (Integer)InvokeClassPreload.invoke(method, object, null);
			}
		}catch(Throwable e) {
			handleException(key, e);
		}finally {
		}

		if (DEBUG || LOCAL_LOGV) Log.v(TAG, "end: "+reVal);

		return reVal;
	}

	/**
	 * Same shape and failure default of 1 as getCSrejectCause, under its own key.
	 */
	public static int getPSrejectCause() {
		final String key = "getPSrejectCause";
		int reVal = 1;
		final String classfullname = "android.telephony.TelephonyManager";

		if (DEBUG || LOCAL_LOGV) Log.v(TAG, "begin ");

		Method method = Methods.get(key);
		Object object = Instances.get(key);

		try {
			if(object == null || method == null) {
				if (DEBUG || LOCAL_LOGV) Log.v(TAG, "invoke");
				final Class<?> tClass = Class.forName(classfullname);
				method = tClass.getMethod(key, null);

				object = getInterface4StaticMethod(classfullname,"getDefault",null, null);

				reVal = (Integer)InvokeClassPreload.invoke(method,object,null);

				Methods.put(key, method);
				Instances.put(key, object);
			}else {
					if (DEBUG || LOCAL_LOGV) Log.v(TAG, "preload-invoke");
					reVal = (Integer)InvokeClassPreload.invoke(method, object, null);
			}
		}catch(Throwable e) {
			handleException(key, e);
		}finally {
		}

		if (DEBUG || LOCAL_LOGV) Log.v(TAG, "end: "+reVal);

		return reVal;
	}

	/**
	 * Same shape and failure default of 1 as getCSrejectCause, under its own key.
	 */
	public static int getLTErejectCause() {
		final String key = "getLTErejectCause";
		int reVal = 1;
		final String classfullname = "android.telephony.TelephonyManager";

		if (DEBUG || LOCAL_LOGV) Log.v(TAG, "begin ");

		Method method = Methods.get(key);
		Object object = Instances.get(key);

		try {
			if(object == null || method == null) {
				if (DEBUG || LOCAL_LOGV) Log.v(TAG, "invoke");
				final Class<?> tClass = Class.forName(classfullname);
				method = tClass.getMethod(key, null);

				object = getInterface4StaticMethod(classfullname,"getDefault",null, null);
				
				reVal = (Integer)InvokeClassPreload.invoke(method,object,null);

				Methods.put(key, method);
				Instances.put(key, object);
			}else {
					if (DEBUG || LOCAL_LOGV) Log.v(TAG, "preload-invoke");
					reVal = (Integer)InvokeClassPreload.invoke(method, object, null);
			}
		}catch(Throwable e) {
			handleException(key, e);
		}finally {
		}

		if (DEBUG || LOCAL_LOGV) Log.v(TAG, "end: "+reVal);

		return reVal;
	}

	/**
	 * Returns null on failure, and also when the target itself returns null.
	 */
	public static String getNetworkTypeName() {
		final String key = "getNetworkTypeName";
		String reVal = null;
		final String classfullname = "android.telephony.TelephonyManager";

		if (DEBUG || LOCAL_LOGV) Log.v(TAG, "begin ");

		Method method = Methods.get(key);
		Object object = Instances.get(key);

		try {
			if(object == null || method == null) {
				if (DEBUG || LOCAL_LOGV) Log.v(TAG, "invoke");
				final Class<?> tClass = Class.forName(classfullname);
				method = tClass.getMethod(key, null);

				object = getInterface4StaticMethod(classfullname,"getDefault",null, null);

				reVal = (String)InvokeClassPreload.invoke(method,object,null);

				Methods.put(key, method);
				Instances.put(key, object);
			}else {
					if (DEBUG || LOCAL_LOGV) Log.v(TAG, "preload-invoke");
					reVal = (String)InvokeClassPreload.invoke(method, object, null);
			}
		}catch(Throwable e) {
			handleException(key, e);
		}finally {
		}

		if (DEBUG || LOCAL_LOGV) Log.v(TAG, "end: "+reVal);

		return reVal;
	}

	/**
	 * Same getDefault path as getNetworkTypeName; null means either failure or no value.
	 */
	public static String getLine2Number() {
		final String key = "getLine2Number";
		String reVal = null;
		final String classfullname = "android.telephony.TelephonyManager";

		if (DEBUG || LOCAL_LOGV) Log.v(TAG, "begin ");

		Method method = Methods.get(key);
		Object object = Instances.get(key);

		try {
			if(object == null || method == null) {
				if (DEBUG || LOCAL_LOGV) Log.v(TAG, "invoke");
				final Class<?> tClass = Class.forName(classfullname);
				method = tClass.getMethod(key, null);

				object = getInterface4StaticMethod(classfullname,"getDefault",null, null);

				reVal = (String)InvokeClassPreload.invoke(method,object,null);

				Methods.put(key, method);
				Instances.put(key, object);
			}else {
					if (DEBUG || LOCAL_LOGV) Log.v(TAG, "preload-invoke");
					reVal = (String)InvokeClassPreload.invoke(method, object, null);
			}
		}catch(Throwable e) {
			handleException(key, e);
		}finally {
		}

		if (DEBUG || LOCAL_LOGV) Log.v(TAG, "end: "+reVal);

		return reVal;
	}

	/**
	 * Same getDefault path; null on failure.
	 */
	public static String getSmscAddress() {
		final String key = "getSmscAddress";
		String reVal = null;
		final String classfullname = "android.telephony.TelephonyManager";

		if (DEBUG || LOCAL_LOGV) Log.v(TAG, "begin ");

		Method method = Methods.get(key);
		Object object = Instances.get(key);

		try {
			if(object == null || method == null) {
				if (DEBUG || LOCAL_LOGV) Log.v(TAG, "invoke");
				final Class<?> tClass = Class.forName(classfullname);
				method = tClass.getMethod(key, null);

				object = getInterface4StaticMethod(classfullname,"getDefault",null, null);

				reVal = (String)InvokeClassPreload.invoke(method,object,null);

				Methods.put(key, method);
				Instances.put(key, object);
			}else {
					if (DEBUG || LOCAL_LOGV) Log.v(TAG, "preload-invoke");
					reVal = (String)InvokeClassPreload.invoke(method, object, null);
			}
		}catch(Throwable e) {
			handleException(key, e);
		}finally {
		}

		if (DEBUG || LOCAL_LOGV) Log.v(TAG, "end: "+reVal);

		return reVal;
	}

	/**
	 * speedDialValue is boxed to Long in param, and Method.invoke unboxes it to match the long
	 * parameter. The target is created once with its no-argument constructor and then cached.
	 */
	public static String getSpeedDialNumber(ContentResolver resolver, long speedDialValue) {
		final String key = "getSpeedDialNumber";
		String reVal = null;
		final String classfullname = "com.almero.provider.skycontacts.impl.SkyContactsImpl";

		if (DEBUG || LOCAL_LOGV) Log.v(TAG, "begin: "+reVal);

		Method method = Methods.get(key);
		Object object = Instances.get(key);

		try {
			Object[] param = new Object[] {resolver, speedDialValue};

			if(object == null || method == null) {
				if (DEBUG || LOCAL_LOGV) Log.v(TAG, "invoke");
				Class[] paramTypes = new Class[] {ContentResolver.class, long.class};

				final Class<?> tClass = Class.forName(classfullname);

				method = tClass.getMethod(key, paramTypes);

				object = tClass.newInstance();

				reVal = (String)InvokeClassPreload.invoke(method,object,param);

				Methods.put(key, method);
				Instances.put(key, object);
			}else {
					if (DEBUG || LOCAL_LOGV) Log.v(TAG, "preload-invoke");
					reVal = (String)InvokeClassPreload.invoke(method, object, param);
			}
		}catch(Throwable e) {
			handleException(key, e);
		}finally {
		}

		if (DEBUG || LOCAL_LOGV) Log.v(TAG, "end: "+reVal);

		return reVal;
	}

	/**
	 * Same path as getSpeedDialNumber; id is boxed to Long and unboxed by Method.invoke.
	 */
	public static String getGroupLedColor(ContentResolver resolver, long id) {
		final String key = "getGroupLedColor";
		String reVal = null;
		final String classfullname = "com.almero.provider.skycontacts.impl.SkyContactsImpl";

		if (DEBUG || LOCAL_LOGV) Log.v(TAG, "begin: "+reVal);

		Method method = Methods.get(key);
		Object object = Instances.get(key);

		try {
			Object[] param = new Object[] {resolver, id};

			if(object == null || method == null) {
				if (DEBUG || LOCAL_LOGV) Log.v(TAG, "invoke");
				Class[] paramTypes = new Class[] {ContentResolver.class, long.class};

				final Class<?> tClass = Class.forName(classfullname);

				method = tClass.getMethod(key, paramTypes);

				object = tClass.newInstance();

				reVal = (String)InvokeClassPreload.invoke(method,object,param);

				Methods.put(key, method);
				Instances.put(key, object);
			}else {
					if (DEBUG || LOCAL_LOGV) Log.v(TAG, "preload-invoke");
					reVal = (String)InvokeClassPreload.invoke(method, object, param);
			}
		}catch(Throwable e) {
			handleException(key, e);
		}finally {
		}

		if (DEBUG || LOCAL_LOGV) Log.v(TAG, "end: "+reVal);

		return reVal;
	}


	/**
	 * Creates a new object on every call with no caching; the key only labels errors. Returns null
	 * on failure.
	 */
	public static Object CallsEx(int type, long msgID, String msgType) {
		final String key = "CallsEx_Constructor1";
		Object reVal = null;
		final String classfullname = "android.provider.CallLog$CallsEx";

		if (DEBUG || LOCAL_LOGV) Log.v(TAG, "begin: "+reVal);

		try {
			Object[] param = new Object[] {type, msgID, msgType};

			if (DEBUG || LOCAL_LOGV) Log.v(TAG, "invoke");
			Class[] paramTypes = new Class[] {int.class, long.class, String.class};

			final Class<?> tClass = Class.forName(classfullname);

			// getDeclaredConstructor needs the exact primitive types listed. newInstance unboxes
			// the Integer and Long in param to match them.
			Constructor<?> constructor = tClass.getDeclaredConstructor(paramTypes);
			reVal = constructor.newInstance(param);
		}catch(Throwable e) {
			handleException(key, e);
		}finally {
		}

		if (reVal==null) {
			if (DEBUG || LOCAL_LOGV) Log.v(TAG, "end: "+"reVal(null)");
		} else {
			if (DEBUG || LOCAL_LOGV) Log.v(TAG, "end: "+reVal.toString());
		}

		return reVal;
	}

	/**
	 * Overload taking three ints. It is also uncached and returns null on failure.
	 */
	public static Object CallsEx(int type, int feature, int roaming) {
		final String key = "CallsEx_Constructor2";
		Object reVal = null;
		final String classfullname = "android.provider.CallLog$CallsEx";

		if (DEBUG || LOCAL_LOGV) Log.v(TAG, "begin: "+reVal);

		try {
			Object[] param = new Object[] {type, feature, roaming};

			if (DEBUG || LOCAL_LOGV) Log.v(TAG, "invoke");
			Class[] paramTypes = new Class[] {int.class, int.class, int.class};

			final Class<?> tClass = Class.forName(classfullname);

			Constructor<?> constructor = tClass.getDeclaredConstructor(paramTypes);
			reVal = constructor.newInstance(param);
		}catch(Throwable e) {
			handleException(key, e);
		}finally {
		}

		if (reVal==null) {
			if (DEBUG || LOCAL_LOGV) Log.v(TAG, "end: "+"reVal(null)");
		} else {
			if (DEBUG || LOCAL_LOGV) Log.v(TAG, "end: "+reVal.toString());
		}

		return reVal;
	}

	/**
	 * Looks up the enum constant by name, builds a fresh service instance, calls isCallOK with
	 * that constant, and returns the raw result object for the accessors below. Returns null on
	 * any failure.
	 */
	public static Object SkySvcMgr_CallOkInfo(String enumfullclassname, String enum_name) {
		final String key = "SkySvcMgr_CallOkInfo";
		Object reVal = null;
		final String classfullname = "com.android.internal.telephony.gsm.SkySvcMgr";

		if (DEBUG || LOCAL_LOGV) Log.v(TAG, "begin: "+reVal);

		try {
			// If no constant matches, this argument is null and the call still goes ahead with it.
			Object[] param = new Object[] {getField_Enumint(enumfullclassname,enum_name)};

			if (DEBUG || LOCAL_LOGV) Log.v(TAG, "invoke");
			// The parameter type is loaded by name because the enum class is reachable only
			// through reflection here.
			Class[] paramTypes = new Class[] {Class.forName("com.android.internal.telephony.gsm.SkySvcMgr$EnumCallType")};

			final Class<?> tClass = Class.forName(classfullname);

			Method method = tClass.getMethod("isCallOK", paramTypes);
			Object object = tClass.newInstance();

			reVal = InvokeClassPreload.invoke(method,object,param);
		}catch(Throwable e) {
			handleException(key, e);
		}finally {
		}

		if (DEBUG || LOCAL_LOGV) Log.v(TAG, "end: "+reVal);

		return reVal;
	}

	/**
	 * Performs the whole lookup and call, then reads isCallOk from the result. A null result makes
	 * the instance-field read throw, so the method returns false.
	 */
	public static boolean SkySvcMgr_CallOkInfo_isCallOK(String enumfullclassname, String enum_name) {
		return SkySvcMgr_CallOkInfo_isCallOK(SkySvcMgr_CallOkInfo(enumfullclassname, enum_name),enumfullclassname);
	}
	/**
	 * Reads the public boolean field from a result object; false if the class or field is missing
	 * or object is not of that class.
	 */
	public static boolean SkySvcMgr_CallOkInfo_isCallOK(Object object, String enumfullclassname) {
		final String key = "SkySvcMgr_CallOkInfo_isCallOK";
		boolean reVal = false;
		final String classfullname = "com.android.internal.telephony.gsm.SkySvcMgr$CallOkInfo";

		if (DEBUG || LOCAL_LOGV) Log.v(TAG, "begin: "+reVal);

		try {
			if (DEBUG || LOCAL_LOGV) Log.v(TAG, "invoke");

			final Class<?> tClass = Class.forName(classfullname);

			Field field = tClass.getField("isCallOk");
			reVal = (Boolean)field.get(object);
		}catch(Throwable e) {
			handleException(key, e);
		}finally {
		}

		if (DEBUG || LOCAL_LOGV) Log.v(TAG, "end: "+reVal);

		return reVal;
	}

	/**
	 * Performs the whole lookup and call, then reads cause from the result; null when any step
	 * fails.
	 */
	public static String SkySvcMgr_CallOkInfo_cause(String enumfullclassname, String enum_name) {
		return SkySvcMgr_CallOkInfo_cause(SkySvcMgr_CallOkInfo(enumfullclassname, enum_name),enumfullclassname);
	}
	/**
	 * Reads the public String field cause from a result object; null on failure.
	 */
	public static String SkySvcMgr_CallOkInfo_cause(Object object, String enumfullclassname) {
		final String key = "SkySvcMgr_CallOkInfo_cause";
		String reVal = null;
		final String classfullname = "com.android.internal.telephony.gsm.SkySvcMgr$CallOkInfo";

		if (DEBUG || LOCAL_LOGV) Log.v(TAG, "begin: "+reVal);

		try {
			if (DEBUG || LOCAL_LOGV) Log.v(TAG, "invoke");

			final Class<?> tClass = Class.forName(classfullname);

			Field field = tClass.getField("cause");
			reVal = (String)field.get(object);
		}catch(Throwable e) {
			handleException(key, e);
		}finally {
		}

		if (DEBUG || LOCAL_LOGV) Log.v(TAG, "end: "+reVal);

		return reVal;
	}

	/**
	 * Writes the public int field on a caller-supplied object, such as one returned by CallsEx.
	 * setInt throws IllegalArgumentException when object is not of that class, and the failure is
	 * recorded.
	 */
	public static void CallsEx_setInt_mRoaming(Object object, int mRoaming) {
		final String key = "CallsEx_setInt_mRoaming";
		final String classfullname = "android.provider.CallLog$CallsEx";

		if (DEBUG || LOCAL_LOGV) Log.v(TAG, "begin: "+mRoaming);

		try {
			final Class<?> tClass = Class.forName(classfullname);

			Field field = tClass.getField("mRoaming");
			field.setInt(object, mRoaming);
		}catch(Throwable e) {
			handleException(key, e);
		}finally {
		}

		if (DEBUG || LOCAL_LOGV) Log.v(TAG, "end ");
	}

	/**
	 * The order differs from the other AIDL wrappers: the proxy is bound first, then the method
	 * taking one boolean is looked up. enabled is boxed into param, and Method.invoke unboxes it.
	 */
	public static void setDataRoamingEnabled(boolean enabled) {
		final String key = "setDataRoamingEnabled";
		final String classfullname="com.android.internal.telephony.dataconnection.ISkyDataConnection";

		if (DEBUG || LOCAL_LOGV) Log.v(TAG, "begin: "+enabled);

		Method method = Methods.get(key);
		IInterface iInterface = (IInterface)Instances.get(key);

		try {
			Object[] param = new Object[] {(Boolean)enabled};

			if(iInterface == null || method == null) {

				if (DEBUG || LOCAL_LOGV) Log.v(TAG, "invoke");
				Class[] paramTypes = new Class[] {IBinder.class};
				Object[] stubparam = new Object[] {ServiceManager.getService("iskydataconnection")};

				iInterface = getIInterface4AIDL(classfullname, paramTypes, stubparam);

				paramTypes = new Class[] {boolean.class};

				method = getMethod4AIDL(classfullname, key, paramTypes);

				InvokeClassPreload.invoke(method, iInterface, param);

				Methods.put(key, method);
				Instances.put(key, iInterface);
			}else {
					if (DEBUG || LOCAL_LOGV) Log.v(TAG, "preload-invoke");
					InvokeClassPreload.invoke(method, iInterface, param);
			}
		}catch(Throwable e) {
			handleException(key, e);
		}finally {
		}

		if (DEBUG || LOCAL_LOGV) Log.v(TAG, "end ");
	}

	/**
	 * Forwards with from set to null and msgCount set to 1.
	 */
	public static void sendTextMessage(Object object,String destinationAddress, String scAddress, String text,
			PendingIntent sentIntent, PendingIntent deliveryIntent) {
		sendTextMessage(object, destinationAddress, scAddress, text, sentIntent, deliveryIntent, null, 1);
	}

	/**
	 * object must be the SmsManager instance to send through. The seven-argument method is looked
	 * up on every call and nothing is cached.
	 */
	public static void sendTextMessage(Object object, String destinationAddress, String scAddress, String text,
			PendingIntent sentIntent, PendingIntent deliveryIntent, String from, int msgCount) {
		final String key = "sendTextMessage";
		final String classfullname="android.telephony.SmsManager";

		if (DEBUG || LOCAL_LOGV) Log.v(TAG, "begin: "+destinationAddress);

		try {
			if (DEBUG || LOCAL_LOGV) Log.v(TAG, "invoke");

			Object[] param = new Object[] {destinationAddress, scAddress, text, sentIntent, deliveryIntent, from, msgCount};

			Class[] paramTypes = new Class[] {String.class, String.class, String.class, PendingIntent.class, PendingIntent.class, String.class, int.class};
			final Class<?> tClass = Class.forName(classfullname);

			Method method  = tClass.getMethod(key,paramTypes);
			InvokeClassPreload.invoke(method,object,param);
		}catch(Throwable e) {
			handleException(key, e);
		}finally {
		}

		if (DEBUG || LOCAL_LOGV) Log.v(TAG, "end ");
	}

	/**
	 * Like sendTextMessage: object is the SmsManager receiver, header goes through as a byte
	 * array, and the lookup repeats on every call.
	 */
	public static void sendMessageWithUdh(Object object, String destAddr, String scAddr, String text, PendingIntent sentIntent, PendingIntent deliveryIntent, byte[] header, int pid) {
		final String key = "sendMessageWithUdh";
		final String classfullname="android.telephony.SmsManager";
		if (DEBUG || LOCAL_LOGV) Log.v(TAG, "begin: "+destAddr);

		try {
			if (DEBUG || LOCAL_LOGV) Log.v(TAG, "invoke");

			Object[] param = new Object[] {destAddr, scAddr, text, sentIntent, deliveryIntent, header, pid};

			Class[] paramTypes = new Class[] {String.class, String.class, String.class, PendingIntent.class, PendingIntent.class, byte[].class, int.class};
			final Class<?> tClass = Class.forName(classfullname);

			Method method = tClass.getMethod(key,paramTypes);
			InvokeClassPreload.invoke(method,object,param);
		}catch(Throwable e) {
			handleException(key, e);
		}finally {
		}

		if (DEBUG || LOCAL_LOGV) Log.v(TAG, "end ");
	}

	/**
	 * Same getDefault path as setLine2Number, but the call's return value is ignored.
	 */
	public static void setSmscAddress(String address) {
		final String key = "setSmscAddress";
		final String classfullname = "android.telephony.TelephonyManager";
		if (DEBUG || LOCAL_LOGV) Log.v(TAG, "begin ");

		Method method = Methods.get(key);
		Object object = Instances.get(key);

		try {
			Object[] param = new Object[] {address};

			if(object == null || method == null) {
				if (DEBUG || LOCAL_LOGV) Log.v(TAG, "invoke");
				Class[] paramTypes = new Class[] {String.class};

				final Class<?> tClass = Class.forName(classfullname);
				method = tClass.getMethod(key, paramTypes);
				object = getInterface4StaticMethod(classfullname,"getDefault",null, null);

				InvokeClassPreload.invoke(method,object,param);

				Methods.put(key, method);
				Instances.put(key, object);
			}else {
					if (DEBUG || LOCAL_LOGV) Log.v(TAG, "preload-invoke");
					InvokeClassPreload.invoke(method,object,param);
			}
		}catch(Throwable e) {
			handleException(key, e);
		}finally {
		}

		if (DEBUG || LOCAL_LOGV) Log.v(TAG, "end ");
	}

	/**
	 * The target is a static method, so only the Method is cached and the receiver is null. infoex
	 * must be a CallLog$CallsEx or null to match the signature. Returns the resulting Uri, or null
	 * on failure.
	 */
	public static Uri addCall(CallerInfo ci, Context context, String number, int presentation, int callType, long start, int duration, Object infoex) {
		final String key = "addCall";
		Uri reVal = null;
		final String classfullname = "android.provider.CallLog$Calls";

		if (DEBUG || LOCAL_LOGV) Log.v(TAG, "begin: "+reVal);

		Method method = Methods.get(key);

		try {
			Object[] param = new Object[] {ci, context, number, presentation, callType, start, duration, infoex};

			if(method == null) {
				if (DEBUG || LOCAL_LOGV) Log.v(TAG, "invoke");
				// The last parameter type is a class literal rather than a name lookup, so
				// CallLog$CallsEx must resolve when this class is loaded.
				Class[] paramTypes = new Class[] {CallerInfo.class, Context.class, String.class, int.class, int.class, long.class, int.class, CallLog$CallsEx.class};

				final Class<?> tClass = Class.forName(classfullname);
				method = tClass.getMethod(key, paramTypes);

				reVal = (Uri)InvokeClassPreload.invoke(method,null,param);

				Methods.put(key, method);
			}else {
					if (DEBUG || LOCAL_LOGV) Log.v(TAG, "preload-invoke");
					reVal = (Uri)InvokeClassPreload.invoke(method, null, param);
			}
		}catch(Throwable e) {
			handleException(key, e);
		}finally {
		}

		if (reVal==null) {
			if (DEBUG || LOCAL_LOGV) Log.v(TAG, "end: "+"reVal(null)");
		} else {
			if (DEBUG || LOCAL_LOGV) Log.v(TAG, "end: "+reVal.toString());
		}
		return reVal;
	}

	/**
	 * Reads a public static String field by name; for static fields field.get ignores its receiver
	 * argument. Nothing is stored in Methods or Instances under this key, so each call reads the
	 * field again and returns the initial empty string on failure.
	 */
	public static String SkyContactsIntents_(String fieldname) {
		final String key = "SkyContactsIntents";
		String reVal = "";
		final String classfullname="com.almero.provider.skycontacts.SkyContacts$SkyContactsIntents";

		if (DEBUG || LOCAL_LOGV) Log.v(TAG, "begin: "+reVal);

		Method method = Methods.get(key);
		Object object = Instances.get(key);

		try {
			if(object == null || method == null) {
				if (DEBUG || LOCAL_LOGV) Log.v(TAG, "invoke 1");
				final Class<?> tClass = Class.forName(classfullname);
				if (DEBUG || LOCAL_LOGV) Log.v(TAG, "invoke 2: "+fieldname);
				Field field = tClass.getField(fieldname);
				reVal = (String)field.get(tClass);
				if (DEBUG || LOCAL_LOGV) Log.v(TAG, "invoke 3: "+reVal);
			}else {
					if (DEBUG || LOCAL_LOGV) Log.v(TAG, "preload-invoke");
			}
		}catch(Throwable e) {
			handleException(key, e);
		}finally {
		}

		if (DEBUG || LOCAL_LOGV) Log.v(TAG, "end: "+reVal);

		return reVal;
	}

	/**
	 * Example: class "android.provider.CallLog$CallsEx" and field "TYPE" are cached under
	 * "android.provider.CallLog$CallsEx_TYPE". ConcurrentHashMap rejects null values, so a field
	 * holding null throws at put, is recorded, and is read again on the next call.
	 */
	public static String getField_String(String classfullname, String fieldname) {
		final String key = String.format("%s_%s", classfullname, fieldname);
		if (DEBUG || LOCAL_LOGV) Log.v(TAG, "begin: "+key);

        String reVal = StringField.get(key);
		try {
			if(reVal != null) {
				if (DEBUG || LOCAL_LOGV) Log.v(TAG, "preload-invoke");
			}else {
					Class tClass = Class.forName(classfullname);
					Field field = tClass.getField(fieldname);
					reVal = (String)field.get(tClass);
                    StringField.put(key, reVal);
			}
		}catch(Throwable e) {
			handleException(key, e);
		}finally {
		}

		if (DEBUG || LOCAL_LOGV) Log.v(TAG, "end: "+reVal);

		return reVal;
	}

	/**
	 * Field.get boxes an int field's value as Integer. Returns 0 when the field cannot be read,
	 * which callers cannot tell from a real 0.
	 */
	public static int getField_int(String classfullname, String fieldname) {
		final String key = String.format("%s_%s", classfullname, fieldname);
		if (DEBUG || LOCAL_LOGV) Log.v(TAG, "begin: "+key);
        Integer reVal = IntegerField.get(key);
		try {
			if(reVal != null) {
				if (DEBUG || LOCAL_LOGV) Log.v(TAG, "preload-invoke");
			}else {
					Class tClass = Class.forName(classfullname);
					Field field = tClass.getField(fieldname);
					reVal = (Integer)field.get(tClass);
                    IntegerField.put(key, reVal);
			}
		}catch(Throwable e) {
			handleException(key, e);
		}finally {
		}
		if (DEBUG || LOCAL_LOGV) Log.v(TAG, "end: "+reVal);
		return reVal == null ? 0 : reVal;
	}

	/**
	 * Same cache scheme as getField_String; returns null when the read fails.
	 */
	public static Uri getField_Uri(String classfullname, String fieldname) {
		final String key = String.format("%s_%s", classfullname, fieldname);
		if (DEBUG || LOCAL_LOGV) Log.v(TAG, "begin: "+key);
        Uri reVal = URIField.get(key);
		try {
			if(reVal != null) {
				if (DEBUG || LOCAL_LOGV) Log.v(TAG, "preload-invoke");
			}else {
					Class tClass = Class.forName(classfullname);
					Field field = tClass.getField(fieldname);
					reVal = (Uri)field.get(tClass);
                    URIField.put(key, reVal);
			}
		}catch(Throwable e) {
			handleException(key, e);
		}finally {
		}
		if (reVal==null) {
			if (DEBUG || LOCAL_LOGV) Log.v(TAG, "end: "+"reVal(null)");
		} else {
			if (DEBUG || LOCAL_LOGV) Log.v(TAG, "end: "+reVal.toString());
		}
		return reVal;
	}
	/**
	 * Scans getEnumConstants and keeps the constant whose name() equals fieldname exactly. If none
	 * matches, reVal stays null, the put throws, and the miss is recorded without being cached.
	 */
	public static Enum getField_Enumint(String classfullname, String fieldname) {
		final String key = String.format("%s_%s", classfullname, fieldname);
		if (DEBUG || LOCAL_LOGV) Log.v(TAG, "begin: "+key);
       Enum reVal = EnumIntegerField.get(key);
		try {
			if(reVal != null) {
				if (DEBUG || LOCAL_LOGV) Log.v(TAG, "preload-invoke");
			}else {
				Class<?> tClass = Class.forName(classfullname);
				// getEnumConstants returns null for a non-enum class, so the class is rejected
				// here with an exception that handleException records.
				if (tClass.isEnum() == false) {
					throw new Exception("the clas is not enum!");
				}
				for (Enum o : (Enum[])tClass.getEnumConstants()) 
				   if (o.name().equals(fieldname))
					   reVal = o;
				EnumIntegerField.put(key, reVal);
			}
		}catch(Throwable e) {
			handleException(key, e);
		}finally {
		}
		if (DEBUG || LOCAL_LOGV) Log.v(TAG, "end: "+reVal);
		return reVal;
	}

	/**
	 * Follows the cache-then-invoke shape of the wrappers above under the literal key shown. It
	 * returns false when the call fails.
	 */
	public static boolean template_function() {
		final String key = "[this funciton name]";
		boolean reVal = false;

		if (DEBUG || LOCAL_LOGV) Log.v(TAG, "begin: "+reVal);

		Method method = Methods.get(key);
		Object object = Instances.get(key);

		try {
			if(object == null || method == null) {
				if (DEBUG || LOCAL_LOGV) Log.v(TAG, "invoke");

				reVal = (Boolean)InvokeClassPreload.invoke(method,object,null);

				Methods.put(key, method);
				Instances.put(key, object);
			}else {
					if (DEBUG || LOCAL_LOGV) Log.v(TAG, "preload-invoke");
					reVal = (Boolean)InvokeClassPreload.invoke(method, object, null);
			}
		}catch(Throwable e) {
			handleException(key, e);
		}finally {
		}

		if (DEBUG || LOCAL_LOGV) Log.v(TAG, "end: "+reVal);

		return reVal;
	}
}
