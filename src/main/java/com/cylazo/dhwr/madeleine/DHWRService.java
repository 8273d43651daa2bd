/*
 * Wraps the DHWR recognizer for one session: the constructor creates the engine, addPoint and
 * endStroke fill mInk, setMode and setWritingArea build the text configuration in mSetting, and
 * setAttribute applies it before recognize turns the ink into text. gestureRecognize applies its
 * own one-candidate setting over the same ink, and mInk keeps every stroke until clearInk; close
 * ends the engine with DHWR.Close.
 */
package com.cylazo.dhwr.madeleine;

import android.graphics.Rect;
import android.util.Log;

import com.cylazo.dhwr.DHWR;
import com.almero.app.mms.config.Product;

import java.util.ArrayList;

public class DHWRService{
    private static final String TAG = "DhwrService";
    private static final boolean DEBUG = false;

    private DHWR.Ink mInk;
    private DHWR.Setting mSetting;

    public DHWRService() {
        mInk = new DHWR.Ink();
        mSetting = new DHWR.Setting();
        create();
    }

    //init
    public void create() {
        // input type parameter
        byte[] inputTypeHeader = new byte[8];
        inputTypeHeader[0] = 0;
        DHWR.SetParam(8, inputTypeHeader);
        // The resource and library paths are set before Create when Product.isEF56Models is true
        // and after it otherwise; a nonzero code from Create is only logged, so construction never
        // fails.
        if (Product.isEF56Models()){    //EF56
            DHWR.SetExternalResourcePath("/system/usr/hdic/".toCharArray());
            DHWR.SetExternalLibraryPath("/system/lib/".toCharArray());
            
            int iRet = DHWR.Create();
            if (iRet != 0) {
            	Log.e(TAG, "DHWR Create: " + iRet);
            }
        } else {
            int iRet = DHWR.Create();
            if (iRet != 0) {
            	Log.e(TAG, "DHWR Create: " + iRet);
            }
            DHWR.SetExternalResourcePath("/system/usr/hdic/".toCharArray());
            DHWR.SetExternalLibraryPath("/system/lib/".toCharArray());
        }
    }

    public void close() {
    	int iRet = DHWR.Close();
		if(iRet != 0) {
			Log.e(TAG,"DHWR Close: " + iRet);
		}
    }

    public void clearInk() {
    	mInk.Clear();
    }
    

    public void addPoint(short x, short y) {
    	if (!mInk.AddPoint(x, y)) {
    		Log.e(TAG, "DHWR addPoint failed");
    	}
    }

    public void endStroke() {
    	if (!mInk.EndStroke()) {
    		Log.e(TAG, "DHWR endStroke failed");
    	}
    }

    public void setMode(ArrayList<Language> modes)
	{
		// Starting from an empty language list and character set makes each call replace the
		// previous configuration rather than extend it; nothing reaches the engine until
		// setAttribute.
		mSetting.ClearLanguage();
		mSetting.SetUserCharSet("".toCharArray());

    	// for restrict symbols depend on SIP Symbol mode
    	boolean symbolFlag = false;
    	// Symbol mode is on if any entry's text is exactly "Symbol", and it switches the user
    	// character set to the wider punctuation string below.
    	for (int i = 0; i < modes.size(); i++)
    	  if (modes.get(i).text.equals("Symbol")) 
    	    symbolFlag = true;
              
    	String SYMBOL = null;
        if (symbolFlag) { // Symbol mode 
          SYMBOL = "!#$%&()*+,-./:;<=>?@[]^_`|''~{}";
          mSetting.SetUserCharSet(SYMBOL.toCharArray());
        } else { // normal mode 
          SYMBOL = "^-_~?!;,.+-%''";
          mSetting.SetUserCharSet(SYMBOL.toCharArray());
        } 
              
        for (int i = 0; i < modes.size(); i++) 
            mSetting.AddLanguage(modes.get(i).lang, DHWR.DTYPE_AUTO_SPACE | DHWR.DTYPE_MULTI_LINE | modes.get(i).type);                    
	}

    public Boolean setAttribute(int mode)
    {
        Boolean result;
    	// With no language added (setMode never called or given an empty list) nothing is applied
    	// and false is returned; otherwise true comes back even when DHWR.SetAttribute reports a
    	// nonzero code, which is only logged. The 10 candidates requested match the 10 rounds
    	// recognize walks.
    	if (mSetting.GetLanguageSize() == 0)
    		result = false;
    	else 
    	{
        	int sizeCand = 10;
        	mSetting.SetMode(mode);
        	mSetting.SetCandidateSize(sizeCand);
        	mSetting.SetContinuity(true);
        	
        	int iRet = DHWR.SetAttribute(mSetting);
    		if(iRet != 0) {
    			Log.e(TAG,"DHWR setAttribute: " + iRet);
    		}
    		result = true;
    	}
    	
    	return result; 
    }
    
    //recognize
    public String gestureRecognize()
	{
        String output = "";

        // Uses a separate setting with language 128, no flags and one candidate, leaving mSetting
        // unchanged; the gesture is the first character of the first candidate of the first block
        // of the first line, cast to a byte.
        DHWR.Setting settingGesture = new DHWR.Setting();
        settingGesture.SetMode(0);
        settingGesture.SetCandidateSize(1);
        settingGesture.SetContinuity(true);    
        settingGesture.AddLanguage(128, DHWR.DTYPE_NONE);
        int iRet = DHWR.SetAttribute(settingGesture);
        if(iRet != 0) {
            Log.e(TAG,"DHWR setAttribute: " + iRet);
        }
        
        DHWR.Result result = new DHWR.Result();
     		
    	short ret = (short)DHWR.Recognize(mInk, result);
                
		if(ret == 0) {
		    byte gesture = (byte)result.get(0).get(0).candidates.get(0).charAt(0);
		    output = convertGesture(gesture); 
		}
		return output;
	}
    
    //gesture translator
    public String convertGesture(byte gesture)
    {
  	  // Codes not listed below map to the empty string, the same value gestureRecognize returns
  	  // when recognition fails.
  	  String output = "";
      if (gesture == 0x20)
      {
          output = "Gesture Space";
      }
      else if (gesture == 0x08)
      {
          output = "Gesture BackSpace";
      }
      else if (gesture == 0x0c)
      {
          output = "Gesture Delete";
      } 
      else if (gesture == 0x0d)
      {
          output = "Gesture Return";
      } 
      else if (gesture == 0x03)
      {
          output = "Gesture GReturn";
      } 
      else if (gesture == 0x10)
      {
          output = "Gesture Shift";
      } 
      else if (gesture == 0x02)
      {
          output = "Gesture Merge";
      } 
      else if (gesture == 0x05)
      {
          output = "Gesture Away";
      }
  		return output;
           
    }

    //recognize
    public String recognize()
	{
        String output = "";
    	boolean is_exit = false;

        DHWR.Result result = new DHWR.Result();
     		
    	int ret = DHWR.Recognize(mInk, result);
		  short mret = (short)ret;  
		    
    	if (mret == 0)
		{
		    // Builds one text per candidate rank: round k joins candidate k of every block in
		    // every line with no separator, then adds a space. A round stops at the first block
		    // with fewer than k+1 candidates, keeping what it already appended. Example: blocks
		    // ["a","o"] and ["b"] give "ab " in round 0, then "o" before the second block stops
		    // round 1, so the result is "ab o".
		    for (int nCandIdx = 0; nCandIdx < 10; nCandIdx++)
            {
		    	for (int nLineIdx = 0; nLineIdx < result.size(); nLineIdx++)
	    		{
		    		DHWR.Line line = result.get(nLineIdx);

    				for (int nBlockIdx = 0; nBlockIdx < line.size(); nBlockIdx++)
    				{
    					DHWR.Block block = line.get(nBlockIdx);
		                if(block.candidates.size() <= nCandIdx){
		                	is_exit = true;
		                	break;
		                }
		                else if (nBlockIdx+1< line.size()) {
		                	output += block.candidates.get(nCandIdx);
		                }
		                else {
		                	output += block.candidates.get(nCandIdx);
		                }
    				}

    				if (nLineIdx+1 < result.size())
                    {
                    }

		    		if(is_exit)
		    			break;
    	    	}
		    	if(is_exit)
	    			break;
                output += " ";
		    }
		}
		else if (mret == 7) {
            Log.e(TAG, "DHWR invalid model");
		}
		return output;
	}

    public void setWritingArea(Rect rectInkView, int nSizeRate)
    {
    	int iSizeRate = 0;
    	// A size rate of 0 falls back to 40; the area is stored in mSetting and reaches the engine
    	// only through a later setAttribute.
    	if (nSizeRate == 0)	
    		iSizeRate = 40; 
    	else {
    		iSizeRate = nSizeRate;
    	}

    	int iRet = mSetting.SetWritingArea (rectInkView.left, rectInkView.top, rectInkView.right, rectInkView.bottom, iSizeRate);
    	if(iRet != 0) {
    		Log.e(TAG,"DHWR setWritingArea: " + iRet);
    	}
    }

    public int getInkCounter() {
    	return mInk.GetSize();
    }
}
