/*
 * Sends each launch intent to the fragments of this one screen. handleIntent runs on first
 * creation and on each new intent: a single or preview view type puts that message in R.id.created
 * and removes any editor; otherwise the thread is resolved, and showThread puts the thread list
 * there with an editor only when the thread can be answered. Later screen events go to whichever
 * fragments are shown, looked up by container id each time. Back and window focus go to the
 * message fragment, while focus, keyboard opening and split-window changes go to the editor. The
 * split-window detector exists only while the window is attached.
 */
package com.almero.app.mms.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import com.almero.app.mms.R;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.data.ContactList;
import com.almero.app.mms.data.Conversation;
import com.almero.app.mms.data.Viewer;
import com.almero.app.mms.data.ViewerData;
import com.almero.app.mms.util.Log;
import com.almero.app.mms.util.dualwindow.DualWindowDetector;

/**
 * The conversation screen. For a thread (a thread uri in the data, a "thread_id" extra, or an
 * "address" whose thread is looked up) it shows the thread's messages (ChattingMessageFragment) in
 * R.id.created above the reply editor (ChattingEditorFragment) in R.id.bottom_panel. Opened by the
 * viewers with "view_type" "single" or "preview" and their "viewer_data", it shows that one
 * message (SingleMessageFragment, PreviewMessageFragment) instead, without an editor.
 */
public class ChattingList extends Activity {
    private static final String TAG = "Mms/ChattingList";
    private static final boolean DEBUG = FeatureConfig.isLoggable();

    /** Sent to close the chatting fragments that other screens show in place. */
    public static final String ACTION_FINISH_CHATTING_FRAGMENT =
            "com.almero.app.mms.FINISH_CHATTING_FRAGMENT_ACTION";

    private DualWindowDetector mDualDetector;

    /**
     * Opens the conversation of thread threadId showing the message of type msgType ("sms",
     * "mms") and id msgId.
     */
    public static void startChattingList(Context context, long threadId, String msgType,
            long msgId) {
        Intent intent = new Intent(context, ChattingList.class);
        intent.setData(Conversation.getUri(threadId));
        intent.putExtra("select_msg_type", msgType);
        intent.putExtra("select_msg_id", msgId);
        // A context that is not an Activity needs NEW_TASK to start an activity.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_list);
        // After a recreation the fragment manager has brought the fragments back.
        if (savedInstanceState == null) {
            handleIntent(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (intent.getBooleanExtra("finish_chatting_fragment", false)) {
            // A notification opens this thread here; the list screen closes the chat it shows.
            Intent finish = new Intent(ACTION_FINISH_CHATTING_FRAGMENT);
            // The broadcast is limited to this app's own package.
            finish.setPackage(getPackageName());
            sendBroadcast(finish);
        }

        String viewType = intent.getStringExtra("view_type");
        ViewerData viewerData = intent.getParcelableExtra(Viewer.VIEWER_DATA);
        // A viewer view type takes precedence over any thread data in the same intent.
        if ("single".equals(viewType) || "preview".equals(viewType)) {
            showMessage(viewType, viewerData);
            return;
        }

        long threadId = getThreadId(intent);
        // When no thread can be resolved there is nothing to show, so the screen closes.
        if (threadId <= 0) {
            Log.w(TAG, "no thread for " + intent);
            finish();
            return;
        }
        showThread(intent, threadId, viewerData);
    }

    /**
     * The thread of the intent: its thread uri, its "thread_id", or the thread of its recipients
     * (an sms:/smsto: uri or an "address" extra). 0 when there is none.
     */
    private long getThreadId(Intent intent) {
        // The explicit extra is checked first, then the data Uri, then the address; a missing or
        // non-positive "thread_id" falls through.
        long threadId = intent.getLongExtra("thread_id", 0);
        if (threadId > 0) {
            return threadId;
        }
        Uri data = intent.getData();
        if (data != null) {
            return Conversation.get(getApplicationContext(), data, false).getThreadId();
        }
        String address = intent.getStringExtra("address");
        if (!TextUtils.isEmpty(address)) {
            return Conversation.get(getApplicationContext(),
                    ContactList.getByNumbers(address, false, true), false).getThreadId();
        }
        return 0;
    }

    private void showThread(Intent intent, long threadId, ViewerData viewerData) {
        // All intent extras are copied first and the thread keys are set after them, so those keys
        // override extras of the same name; a "thread_id" extra of 0 is replaced by the resolved
        // id.
        Bundle args = new Bundle();
        if (intent.getExtras() != null) {
            args.putAll(intent.getExtras());
        }
        args.putLong("thread_id", threadId);
        args.putParcelable("data", Conversation.getUri(threadId));
        args.putBoolean("thread_connected", false);
        args.putBoolean("dualpane", false);
        if (viewerData != null) {
            args.putParcelable("viewer_data", viewerData);
        }

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.created, ChattingMessageFragment.newInstance(args));

        // Any earlier editor is removed in the same transaction, so a new intent for another
        // thread does not keep the old thread's editor.
        Fragment editor = getFragmentManager().findFragmentById(R.id.bottom_panel);
        if (editor != null) {
            ft.remove(editor);
        }
        // In multi-delete mode, and for threads that cannot be answered, no editor is added.
        if (!intent.getBooleanExtra("multi_delete", false) && canReply(threadId)) {
            ChattingEditorFragment newEditor = new ChattingEditorFragment();
            Bundle editorArgs = new Bundle();
            editorArgs.putLong("thread_id", threadId);
            // The draft body and subject are passed on only when the intent has them.
            if (intent.hasExtra("sms_body")) {
                editorArgs.putString("sms_body", intent.getStringExtra("sms_body"));
            }
            if (intent.hasExtra("subject")) {
                editorArgs.putString("subject", intent.getStringExtra("subject"));
            }
            newEditor.setArguments(editorArgs);
            ft.add(R.id.bottom_panel, newEditor);
        }
        ft.commit();
    }

    /**
     * A thread can be answered when its first recipient has a number and it is no public alert
     * (KPAS) thread.
     */
    private boolean canReply(long threadId) {
        ContactList recipients = Conversation.get(getApplicationContext(), threadId, false)
                .getRecipients();
        return recipients != null && recipients.size() > 0
                && !TextUtils.isEmpty(recipients.get(0).getNumber())
                && !recipients.containsKPASAddress();
    }

    private void showMessage(String viewType, ViewerData viewerData) {
        Bundle args = new Bundle();
        args.putParcelable("viewer_data", viewerData);
        args.putBoolean("thread_connected", false);

        // Any view type other than "preview" reaching here is "single".
        Fragment fragment = "preview".equals(viewType)
                ? PreviewMessageFragment.newInstance(args)
                : SingleMessageFragment.newInstance(args);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.created, fragment);
        Fragment editor = getFragmentManager().findFragmentById(R.id.bottom_panel);
        if (editor != null) {
            ft.remove(editor);
        }
        ft.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The extra is removed so the keyboard opens only on the first resume after this intent,
        // not each time the screen comes back.
        if (getIntent().getBooleanExtra("open_input_method", false)) {
            getIntent().removeExtra("open_input_method");
            ChattingEditorFragment editor = getEditor();
            if (editor != null) {
                editor.setEditorFocus();
                editor.openInputMethod();
            }
        }
    }

    private ChattingEditorFragment getEditor() {
        Fragment f = getFragmentManager().findFragmentById(R.id.bottom_panel);
        // Returns null when the container is empty or holds a fragment of another type.
        return (f instanceof ChattingEditorFragment) ? (ChattingEditorFragment) f : null;
    }

    private ChattingBaseFragment getMessageFragment() {
        Fragment f = getFragmentManager().findFragmentById(R.id.created);
        return (f instanceof ChattingBaseFragment) ? (ChattingBaseFragment) f : null;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        ChattingBaseFragment messages = getMessageFragment();
        if (messages != null) {
            messages.onWindowFocusChanged(hasFocus);
        }
        ChattingEditorFragment editor = getEditor();
        if (editor != null) {
            editor.changedWindowFocus(hasFocus);
        }
    }

    @Override
    public void onBackPressed() {
        ChattingBaseFragment messages = getMessageFragment();
        // The message fragment gets Back first; the activity goes back only when the fragment does
        // not use it.
        if (messages != null && messages.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onWindowAttributesChanged(android.view.WindowManager.LayoutParams attrs) {
        super.onWindowAttributesChanged(attrs);
        // The detector is null before onAttachedToWindow and after onDetachedFromWindow, so
        // attribute changes outside that span are ignored.
        if (mDualDetector != null) {
            mDualDetector.onWindowAttributesChanged(attrs);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A new detector is made on each attach, and its callback is the shared mDualCallback
        // field.
        mDualDetector = new DualWindowDetector(TAG) {
            @Override
            public DualWindowDetector.Callback getCallback() {
                return mDualCallback;
            }
        };
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mDualDetector = null;
    }

    /**
     * The editor lays itself out again when the window is split or joined.
     */
    private final DualWindowDetector.Callback mDualCallback = new DualWindowDetector.Callback() {
        @Override
        public void onDualWindowStateChanged(boolean isDualWindow) {
            // Ignored while the activity is being recreated for a configuration change.
            if (!isChangingConfigurations()) {
                ChattingEditorFragment editor = getEditor();
                if (editor != null) {
                    editor.onDualWindowStateChanged(isDualWindow);
                }
            }
        }
    };
}
