/*
 * Holds the shared constants of the smart cover host: the bind action and flag, Message what
 * codes, Bundle and extra keys, package names, request codes and controller types. Public members
 * are visible to other packages, while the package-private ones are usable only inside
 * com.almero.smartcover.host.
 */
package com.almero.smartcover.host;

import android.app.Service;

public class HostHelper {

    /*
     * Binding Action & Option.
     */
    public static final String BIND_SERVICE = "com.almero.smartcover.BIND_SERVICE";

    public static final String ENABLE_HOST = "com.almero.smartcover.ENABLE_HOST";

    /**
     * BIND_AUTO_CREATE makes bindService create the service if it is not running and keep it alive
     * while a binding exists.
     */
    public static final int BIND_OPTION = Service.BIND_AUTO_CREATE;

    /*
     * Message Id
     */
    public static final int WHAT_ADD_VIEW = 1;

    public static final int WHAT_UPDATE_VIEW = 2;

    public static final int WHAT_VISIBLE_VIEW = 3;

    public static final int WHAT_GONE_VIEW = 4;

    /* When client dead with notification, this service sends this msg to host itself. */
    public static final int WHAT_SERVICE_DESTROYED = 5;

    /* Request the controller is shown to a client */
    public static final int WHAT_REQ_CONTROLLER_SHOW = 6;

    /* Request the controller is hidden to a client */
    public static final int WHAT_REQ_CONTROLLER_HIDE = 7;

    public static final int WHAT_RESPOND_POSITIVE = 8;

    public static final int WHAT_RESPOND_NEGATIVE = 9;

    public static final int WHAT_REQUEST_UPDATE_VIEW_CONSTANTLY_GIVEN_TIME = 10; // Voice Dialer

    /*
     * Bundle Key
     */
    public static final String BUNDLE_PACKAGE_NAME = "com.almero.smartcover.BUNDLE_PACKAGE_NAME";

    /**
     * The string value ends in REMOTE_VIEWS while the constant name ends in REMOTE_VIEW. Code
     * reading the bundle must use this constant rather than retyping the key from the name.
     */
    public static final String BUNDLE_REMOTE_VIEW = "com.almero.smartcover.BUNDLE_REMOTE_VIEWS";

    public static final String BUNDLE_VOICE_LISTENER = "com.almero.smartcover.BUNDLE_VOICE_LISTENER";

    public static final String BUNDLE_MESSENGER_FOR_VOICE = "com.almero.smartcover.BUNDLE_MESSENGER_FOR_VOICE";

    public static final String BUNDLE_LAYOUT_ID = "com.almero.smartcover.BUNDLE_LAYOUT_ID";

    public static final String BUNDLE_SERIALIZABLE_EXTRA_DATA = "com.almero.smartcover.BUNDLE_SERIALIZABLE_EXTRA_DATA";

    public static final String BUNDLE_START_TIME_IN_SEC = "com.almero.smartcover.BUNDLE_START_TIME_IN_SEC";

    public static final String BUNDLE_END_TIME_IN_SEC = "com.almero.smartcover.BUNDLE_END_TIME_IN_SEC";

    /**
     * These extra keys are short and carry no package prefix, unlike the BUNDLE_ keys. Sender and
     * receiver must use exactly the same literal strings.
     */
    public static final String EXTRA_PKG = "pkg";

    public static final String EXTRA_ID = "id";

    public static final String EXTRA_ADD = "add";

    public static final String EXTRA_NOTIFICATION = "notification";

    public static final String EXTRA_NOTIFICATION_BUNDLE = "notification_bundle";

    static final int WHAT_OFF_SCREEN = 12;

    static final int WHAT_COVER_STATE_CHANGED = 15;

    static final int WHAT_SHOW_HOST_ACCORDING_TO_LID_STATE = 14;

    static final int WHAT_UPDATE_VIEW_CONSTANTLY_GIVEN_TIME = 11; // Music

    static final int WHAT_IDLE_VIEW_CHANGED = 16;

    public static final int WHAT_VOICE_RECOGNITION_ON = 17;

    static final int WHAT_VOICE_RECOGNITION_OFF = 18;

    static final int WHAT_VOICE_RECOGNITION_QUERY = 19;

    public static final int WHAT_VOICE_LISTENER_FOUND_WORD = 20;

    static final String RECEIVE_NOTIFICATION_NOTIFY = "com.almero.smartcover.RECEIVE_NOTIFICATION_NOTIFY";

    static final String BUNDLE_PREVIOUS_IDLE_VIEW_PKG = "com.almero.smartcover.BUNDLE_PREVIOUS_IDLE_VIEW_PKG";

    static final String BUNDLE_CURRENT_IDLE_VIEW_PKG = "com.almero.smartcover.BUNDLE_CURRENT_IDLE_VIEW_PKG";

    public static final String WAKE_UP = "com.almero.smartcover.WAKE_UP";

    public static final String WAKE_DOWN = "com.almero.smartcover.WAKE_DOWN";

    public static final String SMARTCOVER_HOST = "com.almero.smartcover.HOST";

    static final String PKG_CALENDAR = "com.almero.smartcover.calendar";
    
    public static final String PKG_CALL ="com.almero.smartcover.call";

    /**
     * Request codes 1234 to 1238 are consecutive and distinct from one another, so each can
     * identify its own request.
     */
    public static final int REQUEST_CALL = 1234;

    public static final int REQUEST_SMS = 1235;

    public static final int REQUEST_CALENDAR = 1236;

    public static final int REQUEST_ALARM = 1237;

    public static final int REQUEST_MUSIC = 1238;

    public static final String PKG_CLOCK_N_DATE = "com.almero.smartcover.clockdate";

    public static final String PKG_MUSIC = "com.almero.smartcover.music";

    public static final String PKG_VIDEO_CALL = "com.almero.smartcover.VideoCall";

    public static final int CONTROLLER_TYPE_SLIDE_TWO_BUTTON = 1;

    public static final int CONTROLLER_TYPE_SLIDE_ONE_BUTTON = 2;

    public static final String MESSAGE_RESULT_FOR_VOICE = "com.almero.smartcover.MESSAGE_RESULT";

    public static final int TEST_STACK = 13;

}
