/*
 * Maps a chat style index (0 default, 1 fancy, 2 business) to drawable, color, layout and
 * dimension resource ids through parallel per-style lookup tables. The style index and other style
 * settings are copied from SettingEnvPersister into fields by updateStyle, and most getters then
 * index a table with mStyle, usually wrapped by modulo so larger values cycle back into range.
 * Chat background drawables are built lazily from either a user-chosen image URI or a numbered
 * pattern, and cached until clearBgImgDrawable runs. One shared instance per process holds the
 * context used for resources and image decoding.
 */
package com.almero.app.mms.util;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;

import com.almero.app.mms.R;
import com.almero.app.mms.data.SettingEnvPersister;
import com.almero.app.mms.ui.widget.BackgroundDrawable;

import java.io.IOException;

public class ChattingStyle {

	private static final String TAG = "ChattingStyle";

	/**
	 * Raw margin values written by setEmotionLayoutMargin: 16 on the bubble side when the emotion
	 * icon is hidden, 0 when it is shown.
	 */
	public static final int EMOTION_NONE_LAYOUT_MARGIN = 16;
	public static final int EMOTION_LAYOUT_MARGIN = 0;

	/**
	 * Style indices used as positions in every per-style table below, so each such table lists its
	 * entries in this order: default, fancy, business.
	 */
	public static final int STYLE_DEFAULT = 0;
	public static final int STYLE_FANCY = 1;
	public static final int STYLE_BUSINESS = 2;

	public static final int CHATTING_STYLE_ENTRYTYPE_SETTING = 0;
	public static final int CHATTING_STYLE_ENTRYTYPE_CHATTING = 1;


	private static ChattingStyle mInstance = null;
	private Context mContext =null;


	/**
	 * All three entries are the same resource, so the chat background does not change with style.
	 */
	private static final int[] BG_STYLE = {
		R.drawable.message_default_bg,
		R.drawable.message_default_bg,
		R.drawable.message_default_bg,
	};

	private static final int[] PORT_SAMPLE_BG_STYLE = {
		R.drawable.message_sample_basic,
		R.drawable.message_sample_basic,
		R.drawable.message_sample_basic,
	};

	private static final int[] LAND_SAMPLE_BG_STYLE = {
		R.drawable.l_message_sample_basic,
		R.drawable.l_message_sample_basic,
		R.drawable.l_message_sample_basic,
	};

	/**
	 * Bubble backgrounds per style; the FOUCE tables below are the pressed variants chosen when
	 * tapAndHold is true.
	 */
	private static final int[] BG_RECEIVED_STYLE = {
		R.drawable.message_popup_received_bg_basic,
		R.drawable.message_popup_received_bg_fancy,
		R.drawable.message_popup_received_bg_diary,
	};

	private static final int[] BG_OUTGOING_STYLE = {
		R.drawable.message_popup_send_bg_basic,
		R.drawable.message_popup_send_bg_fancy,
		R.drawable.message_popup_send_bg_diary,
	};

	private static final int[] BG_RECEIVED_FOUCE_STYLE = {
		R.drawable.message_popup_received_new_bg_basic,
		R.drawable.message_popup_received_new_bg_fancy,
		R.drawable.message_popup_received_new_bg_diary,
	};

	private static final int[] BG_OUTGOING_FOUCE_STYLE = {
		R.drawable.message_popup_send_new_bg_basic,
		R.drawable.message_popup_send_new_bg_fancy,
		R.drawable.message_popup_send_new_bg_diary,
	};


	/**
	 * Read as EMOTION_DEFAULT_RECEIVED_STYLE[mStyle] without a modulo, so mStyle must be 0, 1 or 2
	 * when these are read.
	 */
	private static final int[] EMOTION_DEFAULT_RECEIVED_STYLE =
	{
		R.drawable.message_popup_received_emotion_icon_default,
		R.drawable.message_popup_received_emotion_icon_default,
		R.drawable.message_popup_received_bird
	};

	private static final int[] EMOTION_DEFAULT_OUTGIONG_STYLE =
	{
		R.drawable.message_popup_send_emotion_icon_default,
		R.drawable.message_popup_send_emotion_icon_default,
		R.drawable.message_popup_send_bird
	};

	//emotion
	private static final int[] BG_RECEIVED_EMOTION_FANCY_STYLE = {
		R.drawable.message_popup_received_emotion_icon_good,
		R.drawable.message_popup_received_emotion_icon_sad,
		R.drawable.message_popup_received_emotion_icon_angry,
		R.drawable.message_popup_received_emotion_icon_worry,
	};

	/**
	 * Emotion tables are indexed by emotion code minus one, so codes 1 to 4 give good, sad, angry
	 * and worry.
	 */
	private static final int[] BG_OUTGOING_EMOTION_FANCY_STYLE = {
		R.drawable.message_popup_send_emotion_icon_good,
		R.drawable.message_popup_send_emotion_icon_sad,
		R.drawable.message_popup_send_emotion_icon_angry,
		R.drawable.message_popup_send_emotion_icon_worry,
	};

	/**
	 * The focus tables hold the same ids as the plain ones, so pressing an emotion bubble does not
	 * change its icon.
	 */
	private static final int[] BG_RECEIVED_EMOTION_FANCY_FOCUS_STYLE = {
		R.drawable.message_popup_received_emotion_icon_good,
		R.drawable.message_popup_received_emotion_icon_sad,
		R.drawable.message_popup_received_emotion_icon_angry,
		R.drawable.message_popup_received_emotion_icon_worry,
	};

	private static final int[] BG_OUTGOING_EMOTION_FANCY_FOCUS_STYLE = {
		R.drawable.message_popup_send_emotion_icon_good,
		R.drawable.message_popup_send_emotion_icon_sad,
		R.drawable.message_popup_send_emotion_icon_angry,
		R.drawable.message_popup_send_emotion_icon_worry,
	};

	/**
	 * Four entries for three styles: business uses index 2 for received text and index 3 for sent
	 * text, as chosen in getBodyTextColor.
	 */
	private static final int[] BUBBLE_BODY_TEXT_COLOR = {
		R.color.bubble_default_text_color,
		R.color.bubble_fancy_text_color,
		R.color.bubble_business_received_text_color,
		R.color.bubble_business_send_text_color,
	};

	private static final int[] BUBBLE_SUBJECT_TEXT_COLOR = {
		R.color.bubble_default_text_color,
		R.color.bubble_fancy_text_color,
		R.color.bubble_business_received_text_color,
		R.color.bubble_business_send_text_color,
	};
	// --------------------------------------------------------------------------------------
	// date bg
	private static final int[] DATE_BG_RECEIVED_STYLE = {
		R.drawable.chat_btn_default,
		R.drawable.chat_btn_fancy_l,
		R.drawable.chat_btn_business,
	};

	private static final int[] DATE_BG_OUTGOING_STYLE = {
		R.drawable.chat_btn_default,
		R.drawable.chat_btn_fancy_l,
		R.drawable.chat_btn_business,
	};

	private static final int[] DATE_DIVIDER_STYLE = {
		R.drawable.message_popup_default_line,
		R.drawable.message_popup_default_line02,
		R.drawable.message_popup_default_line02,
	};

	private static final int[] LABEL_SECTION_BG_STYLE = {
		R.drawable.message_bubble_date_section_bg,
		R.drawable.message_bubble_date_section_bg02,
		R.drawable.message_bubble_date_section_bg03,
	};

	/**
	 * Dimension resource ids, not pixel values; callers resolve them through Resources.
	 */
	private static final int[] DATE_BG_PADDING_TOP_STYLE = {
		R.dimen.chat_default_status_padding_top,
		R.dimen.chat_fancy_status_padding_top,
		R.dimen.chat_business_status_padding_top
	};

	private static final int[] STATUS_ICON_STYLE = {
		R.drawable.chat_btn_icon_default,
		R.drawable.chat_btn_icon_fancy,
		R.drawable.chat_btn_icon_business,
	};

	/**
	 * Raw ARGB color values rather than resource ids: opaque white for the default style, opaque
	 * black for the other two.
	 */
	private static final int[] DATE_TEXT_SHADOW_COLOR_STYLE = {
		0xffffffff,
		0xff000000,
		0xff000000,
	};

	// RESERVATION
	private static final int[] RESERVATION_TEXT_COLOR_STYLE = {
		R.color.bubble_default_resv_text,
		R.color.bubble_fancy_resv_text,
		R.color.bubble_business_resv_text
	};

	/**
	 * Rows are styles and columns are statuses 0 to 3; status 0 takes the plain date color,
	 * statuses 1 to 3 take the edit selector.
	 */
	private static final int[][] DATE_TEXT_COLOR_STYLE = {
		{
			R.color.bubble_default_date,
			R.color.selector_bubble_default_edit,
			R.color.selector_bubble_default_edit,
			R.color.selector_bubble_default_edit
		},
		{
			R.color.bubble_fancy_date,
			R.color.selector_bubble_fancy_edit,
			R.color.selector_bubble_fancy_edit,
			R.color.selector_bubble_fancy_edit
		},
		{
			R.color.bubble_business_date,
			R.color.selector_bubble_business_edit,
			R.color.selector_bubble_business_edit,
			R.color.selector_bubble_business_edit
		},
	};

	/**
	 * Indexed [style][status][side], with side 0 for left and 1 for right; values are View.GONE or
	 * 0, which is View.VISIBLE, so each pair shows one side only. Fancy shows the left icon for
	 * status 0, the other styles the right.
	 */
	private static final int[][][] STATUS_ICON_APPEARANCE_STYLE = {
		{{View.GONE,0},{0,View.GONE},{0,View.GONE},{0,View.GONE}},
		{{0,View.GONE},{View.GONE,0},{View.GONE,0},{View.GONE,0}},
		{{View.GONE,0},{0,View.GONE},{0,View.GONE},{0,View.GONE}}
	};

	private static final int[] NEW_ICON_STYLE = {
		R.drawable.message_popup_default_time_new_icon,
		R.drawable.message_popup_default_time_new_icon02,
		R.drawable.message_popup_default_time_new_icon03,
	};

	private static final int[] DELIVERY_REPORT_ICON_STYLE = {
		R.drawable.message_bubble_icon_default_b,
		R.drawable.message_bubble_icon_default_b02,
		R.drawable.message_bubble_icon_default_b03,
	};

	private static final int[] READ_REPORT_ICON_STYLE = {
		R.drawable.message_bubble_icon_default_a,
		R.drawable.message_bubble_icon_default_a02,
		R.drawable.message_bubble_icon_default_a03,
	};

	private static final int[] DATE_SECTION_TEXT_COLOR_STYLE = {
		R.color.bubble_date_section_default,
		R.color.bubble_date_section_fancy,
		R.color.bubble_date_section_business,
	};

	/**
	 * Layout ids for the sample bubble preview, picked by getSampleMessageBubbleStyle.
	 */
	private static final int[] SAMPLE_MESSAGE_BUBBLE_STYLE = {
		R.layout.bubble_style_basic,
		R.layout.bubble_style_emotion,
		R.layout.bubble_style_business,
	};

	/**
	 * Nine entries: index 0 is a plain image icon and 1 to 8 are patterns, matching the pattern
	 * numbers held in mBubbleBackGround.
	 */
	private static final int[] MSG_POPUP_PATTERN_STYLE = {
		R.drawable.thumbnail_popup_image_icon,
		R.drawable.message_popup_thumbnail_pattern01,
		R.drawable.message_popup_thumbnail_pattern02,
		R.drawable.message_popup_thumbnail_pattern03,
		R.drawable.message_popup_thumbnail_pattern04,
		R.drawable.message_popup_thumbnail_pattern05,
		R.drawable.message_popup_thumbnail_pattern06,
		R.drawable.message_popup_thumbnail_pattern07,
		R.drawable.message_popup_thumbnail_pattern08,
	};

	private static final int[] PATTERN_STYLE = {
		R.drawable.thumbnail_popup_image_icon,
		R.drawable.message_pattern_01_bg,
		R.drawable.message_pattern_02_bg,
		R.drawable.message_pattern_03_bg,
		R.drawable.message_pattern_04_bg,
		R.drawable.message_pattern_05_bg,
		R.drawable.message_pattern_06_bg,
		R.drawable.message_pattern_07_bg,
		R.drawable.message_pattern_08_bg
	};

	private static final int[] THUMBNAIL_PATTERN_STYLE = {
		R.drawable.thumbnail_popup_image_icon,
		R.drawable.message_popup_thumbnail_pattern01,
		R.drawable.message_popup_thumbnail_pattern02,
		R.drawable.message_popup_thumbnail_pattern03,
		R.drawable.message_popup_thumbnail_pattern04,
		R.drawable.message_popup_thumbnail_pattern05,
		R.drawable.message_popup_thumbnail_pattern06,
		R.drawable.message_popup_thumbnail_pattern07,
		R.drawable.message_popup_thumbnail_pattern08,
	};

	/**
	 * Stays 0, the default style, until updateStyle or setStyle assigns it.
	 */
	private int mStyle;
	private boolean mFlexible;
	private boolean mEmotionBgOnOff;
	/**
	 * 0 selects the user's gallery image; any other value is a pattern number looked up in
	 * PATTERN_STYLE.
	 */
	private int mBubbleBackGround;
	private int mAlpha = 255;
	private Uri mBgImgOnUri = null;
	/**
	 * Single cache shared by getBgImgDrawable and getSampleBgImgDrawable; cleared only by
	 * clearBgImgDrawable.
	 */
	private Drawable mBgDrawable;
	/**
	 * Last entry type passed to a background getter; CHATTING_STYLE_ENTRYTYPE_SETTING until one is
	 * called.
	 */
	private int mEntryType = CHATTING_STYLE_ENTRYTYPE_SETTING;

	private int mSpeechBubbleSty;
	private boolean mEverChosePattern;

	private final int DATE_LAYOUT_MARGIN_DEFAULT = 25;
	private final int DATE_LAYOUT_MARGIN_FANCY = 5;
	private final int DATE_LAYOUT_MARGIN_BUSINESS = 45;

	/**
	 * Instance field rather than static, indexed by style like the static tables.
	 */
	private final int[] DATE_LAYOUT_MARGIN = {
		DATE_LAYOUT_MARGIN_DEFAULT,
		DATE_LAYOUT_MARGIN_FANCY,
		DATE_LAYOUT_MARGIN_BUSINESS,
	};

	/**
	 * For example the business style, 2, wraps to index 2 and gives 45.
	 */
	public int getDateLayoutMargin() {
		return DATE_LAYOUT_MARGIN[getStyle() % DATE_LAYOUT_MARGIN.length];
	}

	/**
	 * Created lazily; the context from the first call is kept for the instance's life and later
	 * context arguments are ignored.
	 */
	public static ChattingStyle getInstance(Context context) {
		if (mInstance == null)
			mInstance = new ChattingStyle(context);
		return mInstance;
	}

	private ChattingStyle(Context context){
		this.mContext = context;
	}


	/**
	 * Must run before the getters reflect the saved settings. A null saved URI string clears
	 * mBgImgOnUri. mBgDrawable is left as is, so a cached background survives until
	 * clearBgImgDrawable.
	 */
	public void updateStyle() {
		mStyle = SettingEnvPersister.getChattingStyle();
		mFlexible = SettingEnvPersister.getChattingStySort();
		mSpeechBubbleSty = SettingEnvPersister.getSpeechBubbleStyle();
		mEverChosePattern = SettingEnvPersister.getChattingStyMsgPatternEverChosen();
		mEmotionBgOnOff = SettingEnvPersister.getChattingStyleEmotionBgOnOff ();
		mBubbleBackGround = SettingEnvPersister.getBubbleBackgroundStyle ();
		String tempStr = SettingEnvPersister.getChattingStyBackgroundUri();
		if (tempStr != null) {
			mBgImgOnUri = Uri.parse(tempStr);
		} else {
			mBgImgOnUri = null;
		}

	}

	/**
	 * Changes only mStyle; the other fields keep the values last loaded by updateStyle.
	 */
	public void setStyle(int type) {
		mStyle = type;
	}


	public int getStyle() {
		return mStyle;
	}

	/**
	 * Returns the inverse of the flag loaded from getChattingStySort.
	 */
	public boolean isFlexible() {
		return !mFlexible;
	}

	public void setAlpha(int alpha) {
		this.mAlpha = alpha;
	}

	public int  getAlpha(){
		return 100;
	}

	public int getBackgroundRes() {
		return  BG_STYLE[mStyle%BG_STYLE.length];
	}

	/**
	 * Chooses by current orientation, wrapping with BG_STYLE's length, which equals the length of
	 * both sample tables (3).
	 */
	public int getSampleBackgroundRes() {

        if(mContext.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE)
        {
    		return LAND_SAMPLE_BG_STYLE[mStyle%BG_STYLE.length];
        } else {
        	return PORT_SAMPLE_BG_STYLE[mStyle%BG_STYLE.length];
        }
	}

	/**
	 * Business style splits by direction: with mStyle 2, 2 % 4 = 2 gives received text color, and
	 * 2 + 1 = 3 gives sent text color. Other styles ignore inbox.
	 */
	public int getBodyTextColor(boolean inbox) {

		int ret = 0;
		if(mStyle != STYLE_BUSINESS) {

			ret = BUBBLE_BODY_TEXT_COLOR[mStyle%BUBBLE_BODY_TEXT_COLOR.length];

		}else {
			if(inbox) {
				ret = BUBBLE_BODY_TEXT_COLOR[mStyle%BUBBLE_BODY_TEXT_COLOR.length];
			} else {
				ret = BUBBLE_BODY_TEXT_COLOR[(mStyle%BUBBLE_BODY_TEXT_COLOR.length)+1];
			}
		}
		return ret;
	}


	/**
	 * Follows the same direction rule as getBodyTextColor, over a table with the same entries.
	 */
	public int getSubjectTextColor(boolean inbox) {

		int ret = 0;
		if(mStyle != STYLE_BUSINESS) {

			ret = BUBBLE_SUBJECT_TEXT_COLOR[mStyle%BUBBLE_SUBJECT_TEXT_COLOR.length];

		}else {
			if(inbox) {
				ret = BUBBLE_SUBJECT_TEXT_COLOR[mStyle%BUBBLE_SUBJECT_TEXT_COLOR.length];
			} else {
				ret = BUBBLE_SUBJECT_TEXT_COLOR[(mStyle%BUBBLE_SUBJECT_TEXT_COLOR.length)+1];
			}
		}
		return ret;
	}


	/**
	 * Hidden for the default style or while choice mode is on, the same condition that
	 * setEmotionLayoutMargin tests.
	 */
	public int getEmotionVisibilty(boolean choiceMode) {
		if (mStyle == STYLE_DEFAULT || choiceMode) {
			return View.GONE;
		} else {
			return View.VISIBLE;
		}
	}

	/**
	 * Sets only one side: the right margin for outgoing bubbles, the left for received. It changes
	 * the given params in place and returns that same object.
	 */
	public RelativeLayout.LayoutParams setEmotionLayoutMargin(boolean inbox, RelativeLayout.LayoutParams lp, boolean choiceMode) {
		if (mStyle == STYLE_DEFAULT || choiceMode) {
			if (!inbox) {
				lp.rightMargin = EMOTION_NONE_LAYOUT_MARGIN;
			} else {
				lp.leftMargin = EMOTION_NONE_LAYOUT_MARGIN;
			}
		} else {
			if (!inbox) {
				lp.rightMargin = EMOTION_LAYOUT_MARGIN;
			} else {
				lp.leftMargin = EMOTION_LAYOUT_MARGIN;
			}
		}
		return lp;
	}

	public int getReceivedBubbleRes(){
		return BG_RECEIVED_STYLE[mStyle%BG_RECEIVED_STYLE.length];
	}

	public int getOutgoingBubbleRes(){
		return BG_OUTGOING_STYLE[mStyle%BG_OUTGOING_STYLE.length];
	}

	public int getReceivedBubbleFouceRes(){
		return BG_RECEIVED_FOUCE_STYLE[mStyle%BG_RECEIVED_FOUCE_STYLE.length];
	}

	public int getOutgoingBubbleFouceRes(){
		return BG_OUTGOING_FOUCE_STYLE[mStyle%BG_OUTGOING_FOUCE_STYLE.length];
	}

	/**
	 * A box of 1 means received and any other value outgoing; mStyle is used unwrapped as the
	 * index.
	 */
	public int getEmotionDefaultRes(int inbox) {
		if (inbox == 1) {
			return EMOTION_DEFAULT_RECEIVED_STYLE[mStyle];
		} else {
			return EMOTION_DEFAULT_OUTGIONG_STYLE[mStyle];
		}
	}


	public int getLableSectionBGRes() {
		return LABEL_SECTION_BG_STYLE[mStyle%LABEL_SECTION_BG_STYLE.length];
	}


	public int getEmotionReceiveDefaultRes() {
		return EMOTION_DEFAULT_RECEIVED_STYLE[mStyle];
	}


	public int getEmotionOutgoingDefaultRes() {
		return EMOTION_DEFAULT_OUTGIONG_STYLE[mStyle];
	}

	/**
	 * Code 1 maps to index 0 and code 6 to (6 - 1) % 4 = 1. The code must be at least 1, since
	 * Java's remainder of -1 by 4 is -1 and would fail as an index.
	 */
	public int getReceivedEmotionBubbleRes(int sentEmotion){
		sentEmotion = (sentEmotion-1)%BG_RECEIVED_EMOTION_FANCY_STYLE.length;
		return BG_RECEIVED_EMOTION_FANCY_STYLE[sentEmotion];
	}

	/**
	 * Wraps with the received table's length, equal to the outgoing table's length of 4.
	 */
	public int getOutgoingEmotionBubbleRes(int sentEmotion){
		sentEmotion = (sentEmotion-1)%BG_RECEIVED_EMOTION_FANCY_STYLE.length;
		return BG_OUTGOING_EMOTION_FANCY_STYLE[sentEmotion];
	}

	public int getReceivedEmotionBubbleFocusRes(int sentEmotion){
		sentEmotion = (sentEmotion-1)%BG_RECEIVED_EMOTION_FANCY_STYLE.length;
		return BG_RECEIVED_EMOTION_FANCY_FOCUS_STYLE[sentEmotion];
	}

	public int getOutgoingEmotionBubbleFocusRes(int sentEmotion){
		sentEmotion = (sentEmotion-1)%BG_RECEIVED_EMOTION_FANCY_STYLE.length;
		return BG_OUTGOING_EMOTION_FANCY_FOCUS_STYLE[sentEmotion];
	}

	/**
	 * A box of 1 picks the received table; both tables hold the same ids, so direction does not
	 * change the result.
	 */
	public int getBubbleDateBgRes(int box) {
		if (box == 1) {
			return DATE_BG_RECEIVED_STYLE[getStyle()%DATE_BG_RECEIVED_STYLE.length];
		}
		return DATE_BG_OUTGOING_STYLE[getStyle()%DATE_BG_OUTGOING_STYLE.length];
	}

	public int getBubbleDateBgPaddingTopRes() {
		return DATE_BG_PADDING_TOP_STYLE[getStyle()%DATE_BG_PADDING_TOP_STYLE.length];
	}

	/**
	 * Both indices wrap: with status 5, 5 % 4 = 1 selects the edit selector column.
	 */
	public int getBubbleDateTextColorRes(int status) {
		int style = getStyle()%DATE_TEXT_COLOR_STYLE.length;
		int stateIdx = status%DATE_TEXT_COLOR_STYLE[style].length;
		return DATE_TEXT_COLOR_STYLE[style][stateIdx];
	}

	/**
	 * Returns the color value itself, not a resource id.
	 */
	public int getBubbleDateTextShadowColorRes() {
		return DATE_TEXT_SHADOW_COLOR_STYLE[getStyle()%DATE_TEXT_SHADOW_COLOR_STYLE.length];
	}

	public int getBubbleDateDividerRes() {
		return DATE_DIVIDER_STYLE[mStyle];
	}

	public int getBubbleStatusIconRes() {
		return STATUS_ICON_STYLE[getStyle()%STATUS_ICON_STYLE.length];
	}

	/**
	 * Example: default style, status 0, right true reads [0][0][1] = 0, so the right icon is
	 * visible while the left one is GONE.
	 */
	public int getBubbleStatusIconVisibleRes(int status,boolean right) {
		int style = getStyle()%STATUS_ICON_APPEARANCE_STYLE.length;
		int stateIdx = status%STATUS_ICON_APPEARANCE_STYLE[style].length;
		return STATUS_ICON_APPEARANCE_STYLE[style][stateIdx][right?1:0];
	}


	public int getBubbleDeliveryReportIconRes() {
		return DELIVERY_REPORT_ICON_STYLE[getStyle()%DELIVERY_REPORT_ICON_STYLE.length];
	}


	public int getBubbleNewIconRes() {
		return NEW_ICON_STYLE[getStyle()%NEW_ICON_STYLE.length];
	}


	public int getBubbleReadReportIconRes() {
		return READ_REPORT_ICON_STYLE[getStyle()%READ_REPORT_ICON_STYLE.length];
	}

	public int getBubbleDateSectionRes() {
		return LABEL_SECTION_BG_STYLE[getStyle()%LABEL_SECTION_BG_STYLE.length];
	}

	/**
	 * The emotion bubble is used only when the emotion background is on, an emotion code is set,
	 * and the saved style, not the cached mStyle, is fancy. Otherwise the style's default emotion
	 * icon for the box is returned.
	 */
	public int getEmotionBubbleRes(int box, boolean tapAndHold, int sentEmotion) {

		return (mEmotionBgOnOff && sentEmotion != 0 && SettingEnvPersister.getChattingStyle()  == ChattingStyle.STYLE_FANCY) ?
				 getEmotionRes(box, tapAndHold, sentEmotion) : getEmotionDefaultRes(box);
	}
	/**
	 * Picks the pressed bubble when tapAndHold is true, and the received side when box is 1; any
	 * other box value gives outgoing.
	 */
	public int getEmotionDefailtRes(int box, boolean tapAndHold) {
		int res = 0;
		if (tapAndHold) {
			if (box == 1) {
				res = getReceivedBubbleFouceRes();
			} else {
				res = getOutgoingBubbleFouceRes();
			}
		} else {
			if (box == 1) {
				res = getReceivedBubbleRes();
			} else {
				res = getOutgoingBubbleRes();
			}
		}
		return res;

	}

	public int getBubbleDateSectionTextColorRes() {
		return DATE_SECTION_TEXT_COLOR_STYLE[getStyle()%DATE_SECTION_TEXT_COLOR_STYLE.length];

	}

	/**
	 * Uses the same selection as getEmotionDefailtRes: pressed or plain by tapAndHold, received
	 * only for box 1.
	 */
	public int getBubleRes(int box, boolean tapAndHold) {

		int res = 0;
		if (tapAndHold) {
			if (box == 1) {
				res = getReceivedBubbleFouceRes();
			} else {
				res = getOutgoingBubbleFouceRes();
			}
		} else {
			if (box == 1) {
				res = getReceivedBubbleRes();
			} else {
				res = getOutgoingBubbleRes();
			}
		}
		return res;

	}

	/**
	 * Emotion counterpart of getBubleRes; sentEmotion must be at least 1 for the index arithmetic
	 * in the four emotion getters.
	 */
	public int getEmotionRes(int box, boolean tapAndHold, int sentEmotion){
		int res = 0;
		if (tapAndHold) {
			if (box == 1) {
				res = getReceivedEmotionBubbleFocusRes(sentEmotion);
			} else {
				res = getOutgoingEmotionBubbleFocusRes(sentEmotion);
			}
		} else {
			if (box == 1) {
				res = getReceivedEmotionBubbleRes(sentEmotion);
			} else {
				res = getOutgoingEmotionBubbleRes(sentEmotion);
			}
		}
		return res;
	}

	/**
	 * Converts 14 dp to whole pixels for the current display density.
	 */
	public int getlayoutMarginValue(){
		return getValueToDip((float)14.0);
	}

	public Uri getBgImgUri(){
		return mBgImgOnUri;
	}

	public boolean isUserBackground () {
		return false;
	}

	public void clearBgImgDrawable () {
		mBgDrawable = null;
	}


	/**
	 * Builds the background only on a cache miss, so later calls return the cached drawable even
	 * if settings changed; clearBgImgDrawable forces a rebuild. Pattern 3 gives
	 * message_pattern_03_bg and 10 wraps to 10 % 9 = 1.
	 */
	public Drawable getBgImgDrawable(int EntryType){
		mEntryType = EntryType;
		if(mBgDrawable == null){
			if ( mBubbleBackGround == 0)
				mBgDrawable = getGalleryBgUserImageDrawable (EntryType);
			else
				mBgDrawable = getDrawableCheckersBgImg(getPatternStyleRes(mBubbleBackGround));
		}
		return mBgDrawable;
	}

	/**
	 * Shares mBgDrawable with getBgImgDrawable, so whichever of the two runs first fills the cache
	 * and the other returns that drawable.
	 */
	public Drawable getSampleBgImgDrawable(int EntryType){
		mEntryType = EntryType;
		if(mBgDrawable == null){
			// Set background value.
			if ( mBubbleBackGround == 0)
				mBgDrawable = getGalleryBgUserImageDrawable (EntryType);
			else
				mBgDrawable = getDrawableSampleBgImg(getPatternStyleRes(mBubbleBackGround));
		}
		return mBgDrawable;
	}

	/**
	 * With a URI the image is resized to fit width by height; if that throws IOException, bm stays
	 * null and is still passed to getDrawable. Without a URI it falls back to the style's checkers
	 * background.
	 */
	private Drawable getBgUserImageDrawable(int width, int height){
		Drawable d = null;
		Bitmap bm = null;
		ImageUtil imgUtil = new ImageUtil(mContext);
		if(mBgImgOnUri != null){
			try {
				bm = imgUtil.resizeImageInside(mBgImgOnUri, width, height);
			} catch (IOException e) {
				e.printStackTrace();
			}
			d = imgUtil.getDrawable(bm);
		}else{
			d = getDrawableCheckersBgImg();
		}
		return d;
	}

	public Drawable getDrawableCheckersBgImg(int resId){
		ImageUtil imgUtil = new ImageUtil(mContext);
		return imgUtil.getDrawableCheckersImg(resId, false);

	}

	public Drawable getDrawableCheckersBgImg(){
		int resId = getBackgroundRes();
		return getDrawableCheckersBgImg(resId);
	}

	public Drawable getDrawableSampleBgImg() {
		int resId = getSampleBackgroundRes();
		return getDrawableSampleBgImg(resId);
	}

	public Drawable getDrawableSampleBgImg(int resId) {
		ImageUtil imgUtil = new ImageUtil(mContext);
		return imgUtil.getDrawableCheckersImg(resId, false);
	}

	public boolean isPatternEverChosen() {
		return mEverChosePattern;
	}

	public int getResvTextColor() {
		return RESERVATION_TEXT_COLOR_STYLE[mStyle%RESERVATION_TEXT_COLOR_STYLE.length];
	}

	/**
	 * Wraps the pattern number modulo 9, so 10 selects pattern 01.
	 */
	public int getPatternStyleRes(int mPtnStyle) {

		return PATTERN_STYLE[mPtnStyle%PATTERN_STYLE.length];
	}

	/**
	 * Wraps with PATTERN_STYLE's length, which equals this table's length of 9.
	 */
	public int getThumbnailPatternStyleRes(int mPtnStyle) {
		return THUMBNAIL_PATTERN_STYLE[mPtnStyle%PATTERN_STYLE.length];
	}

	public int getPopUpThumbnailPatternStyleRes(int mPtnStyle) {
		return MSG_POPUP_PATTERN_STYLE[mPtnStyle%PATTERN_STYLE.length];
	}

	/**
	 * The int cast truncates toward zero: 14 dp at density 1.5 gives 21 pixels, and 0.5 dp at
	 * density 1 gives 0.
	 */
	public int getValueToDip(float valueInDp){

		int valueInPixels =
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						valueInDp,
						  mContext.getResources().getDisplayMetrics());

		return valueInPixels;
	}


	/**
	 * Falls back to a white ColorDrawable when no URI is set, decoding returns null, or decoding
	 * throws IOException. The decode flag is true only for the settings entry type.
	 */
	private Drawable getGalleryBgUserImageDrawable(int entryType){

		Drawable d = null;
		Bitmap bm = null;
		ImageUtil imgUtil = new ImageUtil(mContext);
		if(mBgImgOnUri != null){
			try {
				bm = imgUtil.decodeChattingBubbleBackgroundImage(mBgImgOnUri, entryType == CHATTING_STYLE_ENTRYTYPE_SETTING);

				if (bm != null)
					d = new BackgroundDrawable(mContext.getResources(), bm);
				else
					d = new ColorDrawable(Color.WHITE);
			} catch (IOException e) {
				// Use white background here
				d = new ColorDrawable(Color.WHITE);
			}

		}else {
			d = new ColorDrawable(Color.WHITE);
		}
		return d;
	}

	/**
	 * True only when the system property equals exactly "1"; an empty value, any other value, or
	 * any exception while reading gives false.
	 */
	public static boolean isSimpleHomeMode(){
		try {

			String tempStr = SystemProperties.get("persist.sys.sso.SimpleHome");

			if ( !TextUtils.isEmpty(tempStr) && "1".equals(tempStr))
				return true;

		} catch (Exception e) {
			return false;
		}

		return false;
	}

	/**
	 * Logs the current style on every call before wrapping it into the three-entry layout table.
	 */
	public int getSampleMessageBubbleStyle() {
		Log.e(TAG, "getSampleMessageBubbleStyle() mStyle=" + mStyle);
		return SAMPLE_MESSAGE_BUBBLE_STYLE[mStyle%SAMPLE_MESSAGE_BUBBLE_STYLE.length];
	}
}
