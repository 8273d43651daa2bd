/*
 * Holds one stored handwriting sample as DWF reads and writes it; arrays are preallocated from
 * DWF_MAXSTROKE and DWF_MAXPOINT.
 */
package com.cylazo.dhwr.madeleine;

public class DWFBLOCK {

    final static int DWF_MAXPOINT = 2500;
    final static int DWF_MAXSTROKE = 99;


    short unCode;
    short nLetters;
    short[] strResult = new short[DWF_MAXSTROKE];
    short nStrokes;
    short nPoints;
    short udSegment;
    short[] nIndex = new short[DWF_MAXSTROKE];
    short[][] udCoord = new short[DWF_MAXPOINT][2];

}
