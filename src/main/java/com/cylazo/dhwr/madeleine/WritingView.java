/*
 * Turns finger touches into smoothed strokes drawn onto an offscreen bitmap, sends each point to a
 * DHWRService, and keeps a copy of every point in a list of shorts. When a stroke ends, a Handler
 * schedules recognition: at once in stroke mode, after 300 ms otherwise. A new touch cancels a
 * pending run, so strokes written in quick succession are recognised together. The first
 * space-separated candidate of the result is inserted into the EditText at the cursor, and up to
 * three candidates are shown on suggestion buttons. startView must run before setDHWRService and
 * setPenWidth, and the context, EditText, buttons and layout must be set before touches arrive.
 */
package com.cylazo.dhwr.madeleine;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class WritingView extends View
{
	private static final String TAG = "WritingView";
	/**
	 * Eight ARGB colours that Draw_Ink cycles through per stroke, so the ninth stroke reuses the
	 * first colour.
	 */
	private final int[] Draw_Color = { 0xFF808000, 0xFF00FFFF, 0xFF008000, 0xFFFFFF00,
			0xFF00FF00, 0xFFCCCCCC, 0xFFFF00FF, 0xFFFF0000	};	// 스트로크별로 순서대로 사용될 Color Table
	/**
	 * Minimum movement in pixels on either axis before a move event adds a point; smaller moves
	 * are dropped entirely.
	 */
	private static final float TOUCH_TOLERANCE = 1;
	private Bitmap  mBitmap;
	private Canvas  mCanvas;
	private Path    mPath;
	private Paint   mBitmapPaint;
	private Paint   mPaint;
	private float   mX, mY;
	
	private Handler mHandler = new Handler();
	private String  mResultString = null;
	private DHWRService mDHWRService = null;
	/**
	 * Flat list of x, y pairs cast to short, with a stroke end marked by the pair (-1, 0).
	 */
	private ArrayList<Short> mSavePoint = new ArrayList<Short>();
	private ArrayList<String> mResultArray = new ArrayList<String>();

	private boolean mStrokeRecogMode = false;
	private boolean mRecogMode = true;
	/**
	 * False while recognition is pending or running, true once a result has been applied;
	 * touchStart reads it to decide whether old saved points belong to a finished batch.
	 */
	private boolean mRecognizeRunned = false;
	/**
	 * While true, onTouchEvent ignores all input but still reports the event as consumed.
	 */
	private boolean mLock = false;
	private final static int MAX_CANDIDATE_NUM = 5;
	private EditText mResultEditText;
	private Handler longClickHandler = new Handler();
	private boolean cursorEvent = false;
	private Context mContext;
	private Runnable mRunnable;
	private boolean moveEvent = true;
	private MotionEvent beforeEvent = null;
	/**
	 * Placeholder text: when the EditText holds exactly this, a result replaces it instead of
	 * being inserted.
	 */
	private final static String GUIDE = "작성할 내용을 입력하세요.";
	private InputMethodManager imm;
	private Button languageButton;
	private LinearLayout suggetionStringLayout;
	private Button Suggetion1Button;
	private Button Suggetion2Button;
	private Button Suggetion3Button;
	private Vibrator mVibrator;
	private Activity mActivity;
	private int backgroundColor = Color.TRANSPARENT;
	private int penColor = 0xFF0067B7;
	private int pen = 15;
	
	// Gesture
	private final static String GESTURE_AWAY = "Gesture Away";
	private final static String GESTURE_SHIFT = "Gesture Shift";
	private final static String GESTURE_DELETE = "Gesture Delete";
	private final static String GESTURE_BACKSPACE = "Gesture BackSpace";
	private final static String GESTURE_SPACE = "Gesture Space";
	private final static String GESTURE_RETURN = "Gesture Return";
	private final static String GESTURE_MERGE = "Gesture Merge";
	private final static String GESTURE_GRETURN = "Gesture GReturn";
	
	private SharedPreferences mSharedPreferences;
	
	public WritingView(Context c) throws Exception
	{
		super(c);
	}
	
	public WritingView(Context c, AttributeSet attrs) throws Exception
	{
		super(c, attrs);
	}

	public void startView(int w, int h) throws Exception
	{
		initialize(w, h);
	}
	
	/**
	 * Throws a checked Exception instead of OutOfMemoryError when the ARGB_8888 bitmap of w by h
	 * pixels cannot be allocated, so callers of startView must handle it.
	 */
	private void initialize(int w, int h) throws Exception
	{
		// Bitmap 생성
		try {
			mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		} catch (OutOfMemoryError e) {
			throw new Exception(e.toString());
		}

		// Bitmap에 그림을 그리기 위한 Canvas 생성
		mCanvas = new Canvas(mBitmap);

		// Bitmap에 그림을 그리기 위한 Paint 생성
		mBitmapPaint = new Paint(Paint.DITHER_FLAG);

	    // 배경색 지정
		mCanvas.drawColor(backgroundColor);		
		// Path 생성
		mPath = new Path();

		// 펜지정
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		mPaint.setColor(penColor);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeWidth(pen);
		
		mRunnable = new Runnable() {

			@Override
			public void run() {
				getRootView(); // 최상위 부모 뷰 참조포인터를 리턴함

				beforeEvent.setLocation(beforeEvent.getX()-50, beforeEvent.getY()-180);
				mResultEditText.onTouchEvent(beforeEvent);
				beforeEvent.setAction(MotionEvent.ACTION_UP);
				mResultEditText.onTouchEvent(beforeEvent);

				mDHWRService.clearInk();
				mCanvas.drawColor(backgroundColor,PorterDuff.Mode.CLEAR);
				mVibrator.vibrate(50);
				
				clearSuggetionButton();
			}
		};
	}
	/**
	 * AT_MOST requests get a fixed 100 by 20 size regardless of the space offered; EXACTLY
	 * requests use the given size.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int specModeHeight = MeasureSpec.getMode(heightMeasureSpec);
		int specSizeHeight = 0;
		if (specModeHeight == MeasureSpec.AT_MOST) {
			specSizeHeight = 20;
		} else if (specModeHeight == MeasureSpec.EXACTLY) {
			specSizeHeight = MeasureSpec.getSize(heightMeasureSpec);
		} else if (specModeHeight == MeasureSpec.UNSPECIFIED) {
			specSizeHeight = heightMeasureSpec;
		}
		
		int specModeWidth = MeasureSpec.getMode(widthMeasureSpec);
		int specSizeWidth = 0;
		if (specModeWidth == MeasureSpec.AT_MOST) {
			specSizeWidth = 100; 
		} else if (specModeWidth == MeasureSpec.EXACTLY) {
			specSizeWidth = MeasureSpec.getSize(widthMeasureSpec);
		} else if (specModeWidth == MeasureSpec.UNSPECIFIED) {
			specSizeWidth = widthMeasureSpec;
		}
		setMeasuredDimension(specSizeWidth, specSizeHeight);
	}	
	
	/**
	 * Replays the stored down event into the EditText as a down and up pair, i.e. a tap at this
	 * view's coordinates, then discards recognizer ink, wipes the bitmap, vibrates and hides the
	 * suggestions.
	 */
	private void edtiTextTouch()
	{
		beforeEvent.setAction(MotionEvent.ACTION_DOWN);
		mResultEditText.onTouchEvent(beforeEvent);
		beforeEvent.setAction(MotionEvent.ACTION_UP);
		mResultEditText.onTouchEvent(beforeEvent);

		mDHWRService.clearInk();
		mCanvas.drawColor(backgroundColor,PorterDuff.Mode.CLEAR);
		mVibrator.vibrate(50);
		
		clearSuggetionButton();
	}
    /**
     * Recognizer ink and the visible drawing are cleared together; the saved point list is left
     * untouched.
     */
    public void clearScreenAndInk()
    {
        // 필기 데이터 삭제 및 화면 삭제
        mDHWRService.clearInk();
        clearScreen();
    }

    public void clearScreen()
    {
        // 필기 데이터 표시부 삭제
        mPath.reset();
        mCanvas.drawColor(backgroundColor,PorterDuff.Mode.CLEAR);
        invalidate();
    }

	/**
	 * nIndex holds the index of each stroke's first point, so a stroke ends at the point just
	 * before the next stroke's start. Example: nIndex {0, 3, ...} means point 0 starts stroke 0,
	 * points 1 and 2 extend it, and at i = 2 the check i + 1 == 3 closes and draws it in colour 0.
	 * A one-point stroke only takes the start branch, so this loop never draws it.
	 */
	public void Draw_Ink(DWFBLOCK dReturn, int Draw_Number) {
		int x = 0, y = 0, Strock_Index = 0, Set_Num;

		clearScreen();

		// 필기 데이터를 화면에 그림
		for (int i = 0; i < dReturn.nPoints; i++) {
			// Get Ink Point
			x = dReturn.udCoord[i][0];
			y = dReturn.udCoord[i][1];

			if (i == dReturn.nIndex[Strock_Index]) {
				// STROKE 시작점
				Strock_Index = (short) (Strock_Index + 1); // 다음 STROKE의
															// END점을 찾기
															// 위해서

				// 새로운 STROKE를 Path에 입력
				mPath.reset();

				mPath.moveTo(x, y);
				mX = x;
				mY = y;
			} else {

				// The previous point is the control point and the midpoint is the end point, which
				// smooths the line; previous (10,10) and new (14,12) curve to (12,11).
				mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
				mX = x;
				mY = y;

				if (i + 1 == dReturn.nIndex[Strock_Index]) {
					// STROKE 종료점
					mPath.lineTo(mX, mY);

					// STROKE를 표시
					Set_Num = (short) ((Strock_Index - 1) % Draw_Color.length);
					mPaint.setColor(Draw_Color[Set_Num]);
					mCanvas.drawPath(mPath, mPaint);
				}
			}
		}

		String Draw_Text;
		Draw_Text = Integer.toString(Draw_Number);
		// Text Draw
		mPaint.setColor(Color.BLACK); // BLACK로 그림
		mCanvas.drawText(Draw_Text, 5, 30, mPaint);

		// 시작점과 끝점을 찾아 표시
		Strock_Index = 0;
		// Second pass overlays markers: a red circle on each stroke's first point, a blue circle
		// on its last, and a black dot on every other point.
		for (int i = 0; i < dReturn.nPoints; i++) {
			// Get Ink Point
			x = dReturn.udCoord[i][0];
			y = dReturn.udCoord[i][1];
			if (i == dReturn.nIndex[Strock_Index]) {
				// STROKE 시작점
				Strock_Index++;

				mPaint.setColor(Color.RED);
				mCanvas.drawCircle(x, y, 4, mPaint);
			} else if (i + 1 == dReturn.nIndex[Strock_Index]) {
				// STROKE 종료점
				mPaint.setColor(Color.BLUE);
				mCanvas.drawCircle(x, y, 4, mPaint);
			} else {
				mPaint.setColor(Color.BLACK);
				mCanvas.drawPoint(x, y, mPaint);
			}
		}

		// 인식된 결과를 받아옴
		char[] resultTemp = null;
		// When unCode is 32, the text comes from the first nLetters entries of strResult; any
		// other unCode becomes a one-character string.
		if (dReturn.unCode == 32) {
			resultTemp = new char[dReturn.nLetters];
			for (int i = 0; i < dReturn.nLetters; i++) {
				resultTemp[i] = (char) dReturn.strResult[i];
			}
		} else {
			resultTemp = new char[1];
			resultTemp[0] = (char) dReturn.unCode;
		}
		setString(new String(resultTemp, 0, resultTemp.length));
		invalidate();
	}

    private void setString(String result)
    {
        // 결과를 EditText에 입력
        setStringToResultTextView(result, true);
    }

    /**
     * With isResult true, the full result fills the suggestion buttons and only the text before
     * the first space is inserted. Example: for "가 나 다" the buttons show 가, 나, 다 and 가 is
     * inserted. A result starting with a space gives an empty first part, so the buttons are
     * filled but nothing is inserted.
     */
    private void setStringToResultTextView(String result, boolean isResult)
    {
        if (isResult == true) {
            if (result != null && result.length() != 0){        
               setStringToSuggetionButton(result);
               int tokenSize = result.indexOf(" ");
               // 공백이 없으면 결과 전체가 첫 번째 후보
               String showResult = tokenSize >= 0 ? result.substring(0,tokenSize) : result;
                
               if(showResult != null)
               {
                  if (!showResult.equals("")){
                     if(mResultEditText.getText().toString().equals(GUIDE)) {
                        mResultEditText.setText(showResult);
                        mResultEditText.setSelection(mResultEditText.getText().toString().length());
                     }else {
                        insertString(mResultEditText.getText().toString(), showResult, mResultEditText.getSelectionStart());                    
                     }    
                  }
               }
          } 
        }else {
           // This branch reads mResultString rather than the result argument. Backspace and delete
           // both drop the last character of the whole text regardless of cursor position, and
           // space appends at the end; the other gestures change nothing.
           if(mResultString.equals(GESTURE_AWAY)) {
           }else if(mResultString.equals(GESTURE_BACKSPACE)) {
              int getLenght = mResultEditText.getText().length();
              if(getLenght != 0) {
                 mResultEditText.setText(mResultEditText.getText().toString().substring(0, getLenght-1));
              }
           }else if(mResultString.equals(GESTURE_DELETE)) {
              int getLenght = mResultEditText.getText().length();
              if(getLenght != 0) {
                 mResultEditText.setText(mResultEditText.getText().toString().substring(0, getLenght-1));
              }
           }else if(mResultString.equals(GESTURE_GRETURN)) {
           }else if(mResultString.equals(GESTURE_MERGE)) {
           }else if(mResultString.equals(GESTURE_RETURN)) {
           }else if(mResultString.equals(GESTURE_SHIFT)) {
           }else if(mResultString.equals(GESTURE_SPACE)) {
              mResultEditText.setText(mResultEditText.getText().toString()+" ");
           }
        }
    }
    
    /**
     * Clearing first ensures no text from an earlier result survives. With fewer than three
     * tokens, the NoSuchElementException stops filling and the remaining buttons keep empty text;
     * tokens past the third are ignored.
     */
    private void setStringToSuggetionButton(String suggention) {
       clearSuggetionButton();
       showSuggetionButton();
       StringTokenizer st = new StringTokenizer(suggention, " "); 
       try {
          Suggetion1Button.setText(st.nextToken());
          Suggetion2Button.setText(st.nextToken());
          Suggetion3Button.setText(st.nextToken());
       }catch(NoSuchElementException exception) {}
       
    }
    
    private void showSuggetionButton() { 
       suggetionStringLayout.setVisibility(View.VISIBLE);
       Suggetion1Button.setVisibility(View.VISIBLE);
       Suggetion2Button.setVisibility(View.VISIBLE);
       Suggetion3Button.setVisibility(View.VISIBLE);
       
       showLanguageButton();
    }
    
    /**
     * Splices value in at startSelect and moves the cursor past it. For "abc", "X" and startSelect
     * 1 the text becomes "aXbc" with the cursor at 2. At the end of the text, value is simply
     * appended.
     */
    private void insertString(String beforeString, String value, int startSelect){
       String result;
       
       if(beforeString.length() != startSelect){  
          result = beforeString.substring(0, startSelect) + value + beforeString.substring(startSelect);
          
          mResultEditText.setText(result);
          mResultEditText.setSelection(value.length()+startSelect);
       }else {
          result = beforeString + value;
          mResultEditText.setText(result);
          mResultEditText.setSelection(mResultEditText.getText().toString().length());
       }
    }

    /**
     * Synchronized, and run from the handler callback. Attribute 1 is used when mRecogMode is
     * true, otherwise 0. If setAttribute returns false, nothing is recognised and mRecognizeRunned
     * keeps its previous value.
     */
    private synchronized void RecognizeStart() { // 인식을 시작하자
        int mAttrMode = 0;
        if (mRecogMode == true) {
            mAttrMode = 1;
        }

        if (mDHWRService.setAttribute(mAttrMode)) { // 속성을 정한다
            // 인식이 끝나기 전까지 플래그를 false로 셋해둠
            mRecognizeRunned = false;

            // 스트로크 인식이 아닐경우(문장 통합 모드일 경우), 화면을 지움
            if (mStrokeRecogMode == false) {
                // In sentence mode, the drawing is wiped before recognition and the ink after it,
                // so the next batch starts empty; stroke mode keeps both so strokes accumulate.
                clearScreen();
            }

            mResultString = mDHWRService.recognize(); // 인식 시작

            // 스트로크 인식이 아닐경우(문장 통합 모드일 경우), 화면과 필기잉크를 지움
            if (mStrokeRecogMode == false) {
                clearScreenAndInk();
            }

            // 결과를 EditText에 입력
            setString(mResultString);

            // 화면 갱신
            invalidate();
            
            // 입력을 허용케 함
            mRecognizeRunned = true;
        }
    }

    /**
     * Casting to short truncates toward zero, e.g. 12.7 becomes 12, matching the values sent to
     * addPoint.
     */
    private void saveInk(float x, float y)
    {
        short xx = (short) x;
        short yy = (short) y;
        
        mSavePoint.add(xx);
        mSavePoint.add(yy);
    }
    
    private void touchStart(float x, float y)
    { // 쓰기 시작했을때
        // Cancels any pending recognition so this stroke joins the same batch as the strokes
        // before it.
        resetHandler(-1);
        
        // 인식이 끝난 후 새 필기를 시작하면 저장된 필기 데이터를 지움
        if (mRecognizeRunned == true && mStrokeRecogMode == false) {
            // Saved points are cleared only when a sentence-mode batch has finished; in stroke
            // mode they keep accumulating.
            mSavePoint.clear();
        }

        mRecognizeRunned = false;
        
        mPath.reset();
        mPath.moveTo(x, y);

        // 점을 그리는 부분
        mCanvas.drawPoint(x, y, mPaint);

        mX = x;
        mY = y;

        // 필기데이터를 mDHWRService에 보냄
        mDHWRService.addPoint((short) x, (short) y);

        // 최종 필기데이터를 얻기위해 필기 데이터 저장
        saveInk(x, y);
    }

    /**
     * Only points that pass the tolerance update mX and mY, so a sequence of tiny moves is
     * measured from the last accepted point rather than the last event.
     */
    private void touchMove(float x, float y)
    { // 좌표 변화되는 부분
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);

        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);

            mX = x;
            mY = y;

            // 필기데이터를 mDHWRService에 보냄
            mDHWRService.addPoint((short) x, (short) y);

            // 최종 필기데이터를 얻기위해 필기 데이터 저장
            saveInk(x, y);
        }
    }

    private void touchUp()
    { // 쓰기를 멈추었을때
        // Finishes the curve at the last accepted point and commits it to the bitmap, so it
        // persists after mPath is reset on the next touch.
        mPath.lineTo(mX, mY);
        mCanvas.drawPath(mPath, mPaint);

        mDHWRService.endStroke();

        // Appends the (-1, 0) pair that marks the end of this stroke in the saved list.
        saveInk(-1, 0);

        if (mStrokeRecogMode == true) {
            resetHandler(0);
        } else {
            resetHandler(300);
        }
    }

 
    /**
     * A negative mode only cancels; zero or more is a delay in milliseconds. Removing first keeps
     * at most one recognition task pending.
     */
    public void resetHandler(int mode)
    {
        mHandler.removeCallbacks(mUpdateTimeTask);

        if (mode >= 0) {
            mHandler.postDelayed(mUpdateTimeTask, mode); // 지정된 시간 후 인식이 실행
        }
    }

    /**
     * Sets moveEvent before recognising, so the next up event takes the stroke path in
     * onTouchEvent.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
        	moveEvent = true;
            RecognizeStart();
        }
    };
    
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    { // 크기가 변화되면 변경
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Layers the background, then the committed strokes in the bitmap, then the stroke still being
     * drawn in mPath.
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        canvas.drawColor(backgroundColor); // 배경색을 칠함
        canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
        canvas.drawPath(mPath, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    { // 터치 이벤트 발생 시
    	if(!mLock) {
    		float x = event.getX();
            float y = event.getY();
    		switch (event.getAction()) {
    		// Suggestions are hidden as soon as a new stroke starts. The down event is kept so
    		// edtiTextTouch can forward it to the EditText.
    		case MotionEvent.ACTION_DOWN:
    			clearSuggetionButton();
    	        beforeEvent = event; 
    	        touchStart(x, y);
    	        invalidate();            		
    			break;
    		case MotionEvent.ACTION_MOVE:
    			moveEvent = true; 
    			touchMove(x, y);
                invalidate(); 
                // Any movement discards the stored down event.
                beforeEvent = null; 
    			break;
    		case MotionEvent.ACTION_UP:
    			if(!moveEvent) {
    				edtiTextTouch();
    				mPath.reset(); 
    				mDHWRService.clearInk();
    				mCanvas.drawColor(backgroundColor,PorterDuff.Mode.CLEAR);
    			}else {
    				touchUp(); 
    				invalidate();
    			}            		
    			break;
    		}
    	}
        return true;
    }
    
    /**
     * Supplies the vibrator used when a touch is forwarded to the EditText.
     */
    public void setContext(Context c) {
    	mContext = c;
    	imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
    	mVibrator = (Vibrator)mContext.getSystemService(Context.VIBRATOR_SERVICE);
        mSharedPreferences = mContext.getSharedPreferences("pref", Context.MODE_PRIVATE);
    }
    
    public boolean isRecognizeRunned() {
        return mRecognizeRunned;
    }
    
    public void setStrokeRecogMode(boolean recognizeMode) {
        mStrokeRecogMode = recognizeMode;
    }
    
    public void setRecogMode(boolean charRecogMode) {
        mRecogMode = charRecogMode;
    }
    
    public void setLanguageButton(Button btn) {
       languageButton = btn;
       
    }
    
    public void goneLanguageButton() {
       languageButton.setVisibility(View.GONE);
    }
    
    public void showLanguageButton() {
       languageButton.setVisibility(View.VISIBLE);
    }
    
    public void setSuggetionLayout(LinearLayout SuggetionLayout) {
       suggetionStringLayout = SuggetionLayout; 
    }
    
    public void setSuggetionButton(Button SuggetionButton1,Button SuggetionButton2,Button SuggetionButton3) {
       Suggetion1Button = SuggetionButton1;    
       Suggetion2Button = SuggetionButton2;       
       Suggetion3Button = SuggetionButton3;
    } 
    
    /**
     * Also hides the language button through goneSuggetionButton, so it disappears together with
     * the suggestions.
     */
    private void clearSuggetionButton() {
       Suggetion1Button.setText("");
       Suggetion2Button.setText("");
       Suggetion3Button.setText("");
       
       goneSuggetionButton();
    }
    
    private void goneSuggetionButton() {
       suggetionStringLayout.setVisibility(View.GONE);
       
       Suggetion1Button.setVisibility(View.GONE);
       Suggetion2Button.setVisibility(View.GONE);
       Suggetion3Button.setVisibility(View.GONE);
       
       goneLanguageButton();
    }
    
    /**
     * Needs the paint created by startView; calling it earlier throws a NullPointerException.
     */
    public void setPenWidth(int width) {
       pen = width;
       
       mPaint.setStrokeWidth(pen);
    }
    
    public void setResultView(EditText edit) {
    	mResultEditText = edit;
    }
   
    /**
     * Needs the bitmap from startView, whose full size becomes the recognizer's writing area.
     */
    public void setDHWRService(DHWRService service){
        mDHWRService = service;
        mDHWRService.setWritingArea(new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight()), 40);
    }
    
    /**
     * After recycling, the view must not be drawn again, because onDraw still draws mBitmap.
     */
    public void freeBitmap()
    {
        mBitmap.recycle();
    }
    
    /**
     * Returns the list the view itself appends to and clears, so callers see later changes to it.
     */
    public ArrayList<Short> getSavePoints()
    {
          return mSavePoint;
    }
    
    public String getResultString(){
       return mResultString;
    }
    
    /**
     * Setting the lock does not cancel a recognition that is already scheduled.
     */
    public void setLock(){
       mLock = true;
    }
    
    public void setUnLock(){
       mLock = false;
    }
}
