/*
 * Combines two wheel pickers, a main one and a sub one, into one sort chooser that keeps the
 * chosen pair in two int fields and reports each change to an OnSortChangedListener. Turning the
 * main wheel records the new main type. When an OnMainChangedListener is set, it also resets the
 * sub wheel to 0 and asks that listener for the sub labels that fit the new main type. Turning the
 * sub wheel updates only the sub type. Callers fill each wheel with setMainPicker and
 * setSubPicker, which set range, position and labels without firing the sort listener. The pair is
 * saved and restored with the view state.
 */
package com.almero.app.mms.ui.msgbox.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.almero.app.mms.R;
import com.almero.app.mms.util.Log;

import java.util.Locale;

public class SkyWheelSortingPicker extends FrameLayout {
	
	private static final String TAG = "SkyWheelSortingPicker";
	
	/**
     * The callback interface used to indicate that the sort spinners
     * changed.
     */
    public interface OnSortChangedListener {

        /**
         * Called upon a main or sub type change.
         *
         * @param view The view associated with this listener.
         * @param mainType The current main type.
         * @param subType The current sub type.
         */
        void onSortChanged(SkyWheelSortingPicker view, int mainType, int subType);
    }
    
    /**
     * Listener that ignores all sort changes.
     */
    private static final OnSortChangedListener NO_OP_CHANGE_LISTENER = new OnSortChangedListener() {
        @Override
        public void onSortChanged(SkyWheelSortingPicker view, int mainType, int subType) {
        }
    };

    /**
     * Receives every change made through setCurrentMainType or setCurrentSubType. init sets it to
     * NO_OP_CHANGE_LISTENER, but onSortChanged still checks for null because
     * setOnSortChangedListener accepts null.
     */
    private OnSortChangedListener mOnSortChangedListener;
    
    /**
     * Constant for the default enabled state.
     */
    private static final boolean DEFAULT_ENABLED_STATE = true;
    
    //Current locale
    private Locale mCurrentLocale;
	
	/**
	 * Main and sub type as last stored. The getters, the sort listener and the saved state report
	 * these fields, not the wheels' own positions.
	 */
	private int mCurrentMainType;
	private int mCurrentSubType;
	
    /*
     * Number picker for main type selection.
     */
    private SkyWheelSortingNumberPicker mMainPicker;

    /*
     * Number picker for sub type selection.
     */
    private SkyWheelSortingNumberPicker mSubPicker;

    /*
     * Input field for main picker.
     */
    private EditText mMainInput;

    /*
     * Input field for sub picker.
     */
    private EditText mSubInput;
    
    private static final int INPUT_LENGTH_TWO = 2;

    /*
     * Flag for whether this view is enabled.
     */
    private boolean mIsEnabled = DEFAULT_ENABLED_STATE;
    
    /**
     * Interface to listen for changes of main type.
     */
    private SkyWheelSortingPickerHelper.OnMainChangedListener mChangedListener;

	public SkyWheelSortingPicker(Context context) {
		this(context, null);
	}
	
	public SkyWheelSortingPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init(context, attrs);
	}
	
	public SkyWheelSortingPicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		init(context, attrs);
	}

	/**
	 * Shared by the two- and three-argument constructors. The one-argument constructor reaches it
	 * through the two-argument one with null attributes.
	 */
	private void init(Context ctx, AttributeSet attrs) {
		
		Context context = ctx;
        setCurrentLocale(Locale.getDefault());
		    
		// Reads only the first attribute of the NumberPicker styleable, as a layout resource, and
		// falls back to the default sorting layout. The array is recycled before inflating.
		TypedArray attributesArray = context.obtainStyledAttributes(
		            attrs, R.styleable.NumberPicker);
		    
		int layoutResId = attributesArray.getResourceId(
		                0, R.layout.scrolling_sorting_picker_holo);
		    
		attributesArray.recycle();
		    
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
		                Context.LAYOUT_INFLATER_SERVICE);
		// Attaching the layout to this FrameLayout is what lets the findViewById calls below find
		// the main and sub pickers as children.
		inflater.inflate(layoutResId, this, true);
		
		mMainPicker = (SkyWheelSortingNumberPicker) findViewById(R.id.main);
        // A main change first hides any soft keyboard. It then records the new main type, which
        // notifies the sort listener, and then refreshes the sub wheel, which may notify again
        // with sub type 0.
        mMainPicker.setOnValueChangedListener(new SkyWheelSortingNumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(
            		SkyWheelSortingNumberPicker picker, int oldVal, int newVal) {
            	
            	Log.e(TAG,  "onValueChange : oldVal" + oldVal + "newVal" + newVal );
            	updateInputState();
            	
            	setCurrentMainType(newVal);
            	updateCurrentSubType(newVal);
            }
        });
        mMainInput = (EditText) mMainPicker.findViewById(
        							com.almero.app.mms.R.id.sortingpicker_input);
        // TYPE_NULL together with being non-focusable stops the wheel's text field from being
        // typed into, so values change only by turning the wheel.
        mMainInput.setInputType(InputType.TYPE_NULL);
        mMainInput.setFocusable(false);
        
        mSubPicker = (SkyWheelSortingNumberPicker) findViewById(R.id.sub);
        mSubPicker.setOnValueChangedListener(new SkyWheelSortingNumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(
            		SkyWheelSortingNumberPicker spinner, int oldVal, int newVal) {
            	
            	updateInputState();
            	
            	setCurrentSubType(newVal);
            }
        });
        mSubInput = (EditText) mSubPicker.findViewById(
				com.almero.app.mms.R.id.sortingpicker_input);
        // Same lock on the sub wheel's text field as on the main one.
        mSubInput.setInputType(InputType.TYPE_NULL);
        mSubInput.setFocusable(false);
        
        setOnSortChangedListener(NO_OP_CHANGE_LISTENER);
		    
		if (!isEnabled()) {
		    setEnabled(false);
		}
		    
		// If not explicitly specified this view is important for accessibility.
		if (getImportantForAccessibility() == IMPORTANT_FOR_ACCESSIBILITY_AUTO) {
		    setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);	
		}
	}
	
	/**
	 * Runs only from the main wheel's change callback. With no OnMainChangedListener set, the sub
	 * wheel keeps its value and labels. Otherwise the sub wheel moves to 0 and the stored sub type
	 * resets to 0 before the new labels are applied. For example, moving main from 1 to 2 with sub
	 * 3 reports (2, 3) and then (2, 0).
	 */
	private void updateCurrentSubType(int CurrentMainType) {
		
		Log.e(TAG,  "updateCurrentSubType: CurrentMainType " + CurrentMainType );

		if (mChangedListener != null) {
			mSubPicker.setValue(0);
			setCurrentSubType(0);
			mSubPicker.setDisplayedValues(mChangedListener.updateCurrentSubType(CurrentMainType));
        }
		mSubPicker.invalidate();
	}
    
    /**
     * Set a OnMainChangedListener for listening main type selections.
     *
     * @param changedListener the OnMainChangedListener.
     */
    public void setOnMainChangedListener(
    			SkyWheelSortingPickerHelper.OnMainChangedListener changedListener) {
        mChangedListener = changedListener;
    }
    
    @Override
    public void setEnabled(boolean enabled) {
        // Returns early when the state is unchanged, so the child pickers are touched only on a
        // real change. isEnabled reports mIsEnabled rather than the View flag.
        if (mIsEnabled == enabled) {
            return;
        }
        super.setEnabled(enabled);
        mSubPicker.setEnabled(enabled);
        mMainPicker.setEnabled(enabled);
        mIsEnabled = enabled;
    }

    @Override
    public boolean isEnabled() {
    	return mIsEnabled;
    }
    
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Keeps mCurrentLocale in step with the locale of the new configuration.
        setCurrentLocale(newConfig.locale);
    }
    

    /**
     * Sets the current locale.
     *
     * @param locale The current locale.
     */
    private void setCurrentLocale(Locale locale) {
        if (locale.equals(mCurrentLocale)) {
            return;
        }
        mCurrentLocale = locale;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
    	
    	Parcelable superState = super.onSaveInstanceState();
        // Only the two stored ints travel with the parent state. Wheel ranges and labels are not
        // saved.
        return new SavedState(superState, getCurrentMainType(), getCurrentSubType());
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
    	
        // Expects the SavedState built by onSaveInstanceState. Restoring goes through the setters,
        // so the sort listener fires twice, once per type, and the wheels themselves are not moved
        // here.
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        
        setCurrentMainType(ss.getMainType());
        setCurrentSubType(ss.getSubType());
    }

    /**
     * Set the callback that indicates the sort was changed.
     *
     * @param onSortChangedListener the callback.
     */
    public void setOnSortChangedListener(OnSortChangedListener onSortChangedListener) {
    	mOnSortChangedListener = onSortChangedListener;
    }
    

    /**
     * @return The current main type.
     */
    public int getCurrentMainType() {
    	return mCurrentMainType;
    }
    
    /**
     * @return The current sub type.
     */
    public int getCurrentSubType() {
    	return mCurrentSubType;
    }

    /**
     * Set the current main type.
     * 
     */
    public void setCurrentMainType(int currentMainType) {
    	mCurrentMainType = currentMainType;
        onSortChanged();
    }
    
    /**
     * Set the current sub type.
     * 
     */
    public void setCurrentSubType(int currentSubType) {
    	mCurrentSubType = currentSubType;
        onSortChanged();
    }

    @Override
    public int getBaseline() {
        return mMainPicker.getBaseline();
    }

    /**
     * Returning true marks the event as fully populated, so the child pickers are not asked to add
     * their own content.
     */
    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
    	onPopulateAccessibilityEvent(event);
        return true;
    }

    @Override
    public void onPopulateAccessibilityEvent(AccessibilityEvent event) {
    	super.onPopulateAccessibilityEvent(event);
    }

    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        // Accessibility events and node info carry this class's name instead of FrameLayout's.
        event.setClassName(SkyWheelSortingPicker.class.getName());
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(SkyWheelSortingPicker.class.getName());
    }

    /**
     * Called whenever a sort is changing.
     */
    private void onSortChanged() {
        // Announces a selection to accessibility before calling the listener, on every main or sub
        // change made through the setters.
        sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);

        if (mOnSortChangedListener != null) {
        	mOnSortChangedListener.onSortChanged(this, getCurrentMainType(), getCurrentSubType());
        }
    }
    
    
    /**
     * Hides the input method if one of the pickers holds it.
     */
    private void updateInputState() {
        InputMethodManager inputMethodManager =
                (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            if (inputMethodManager.isActive(mMainPicker)) {
                mMainPicker.clearFocus();
                inputMethodManager.hideSoftInputFromWindow(this.getWindowToken(), 0);
            } else if (inputMethodManager.isActive(mSubInput)) {
                mSubInput.clearFocus();
                inputMethodManager.hideSoftInputFromWindow(this.getWindowToken(), 0);
            }
        }
    }
    
    
    /**
     * Sets the range before the value and the labels after it. The value goes through
     * setMainPicker(int), which stores it without calling onSortChanged.
     */
    public void setMainPicker(int value, int rangeMin, int rangeMax, String[] displayedValues) {
    	mMainPicker.setMinValue(rangeMin);
    	mMainPicker.setMaxValue(rangeMax);
    	setMainPicker(value);
    	mMainPicker.setDisplayedValues(displayedValues);
    }
    
    /**
     * Moves the wheel and writes the field directly, bypassing setCurrentMainType, so a value can
     * be preset without notifying the sort listener.
     */
    public void setMainPicker(int value) {
    	mMainPicker.setValue(value);
    	mCurrentMainType = value;
    }
    
    /**
     * Same order as setMainPicker: range, then value, then labels, with no sort listener call.
     */
    public void setSubPicker(int value, int rangeMin, int rangeMax, String[] displayedValues) {
    	mSubPicker.setMinValue(rangeMin);
    	mSubPicker.setMaxValue(rangeMax);
    	setSubPicker(value);
    	mSubPicker.setDisplayedValues(displayedValues);
    }

    /**
     * Writes mCurrentSubType directly, so onSortChanged is not called from here.
     */
    public void setSubPicker(int value) {
    	mSubPicker.setValue(value);
    	mCurrentSubType = value;
    }
    
    /**
     * Class for managing state storing/restoring.
     */
    private static class SavedState extends BaseSavedState {

    	private final int mMainType;
    	private final int mSubType;

        private SavedState(Parcelable superState, int MainType, int SubType) {
            super(superState);
            mMainType = MainType;
            mSubType = SubType;
        }

        private SavedState(Parcel in) {
            super(in);
            mMainType = in.readInt();
            mSubType = in.readInt();
        }

		public int getMainType() {
			return mMainType;
		}

		public int getSubType() {
			return mSubType;
		}

		/**
		 * Writes main, then sub, after the parent state. The Parcel constructor reads them back in
		 * the same order, so the two must change together.
		 */
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeInt(mMainType);
			dest.writeInt(mSubType);	
		}
		
		/**
		 * Used by the framework to rebuild a SavedState from a Parcel through the Parcel
		 * constructor.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR
        = new Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
        
    }
}
