/*
 * Stores handwriting samples in a little-endian binary file: write appends one block built from
 * raw coordinates and a result string, open loads every block into mDWFBlock, and getInkNum and
 * getDWFBlock read them back. The file starts with a 32-bit block count; each block holds a code,
 * optional letters, stroke and point counts, a segment value, stroke start indexes and coordinate
 * pairs, in the same order in write and open.
 */
package com.cylazo.dhwr.madeleine;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class DWF
{
	private String mFilePath = null;
	private DWFBLOCK[] mDWFBlock = null;
	/**
	 * Block count read by open; zero until open succeeds.
	 */
	private int mDWFSize = 0;
	
	public DWF(String str)
	{
		mFilePath = str;
	}
	
	int getInkNum()
	{
		return mDWFSize;
	}
	
	DWFBLOCK getDWFBlock(int i)
	{
		// Out-of-range indexes, including any before open, return null.
		if(i >= 0 && i < mDWFSize)
			return mDWFBlock[i];
		else
			return null;
	}
	
	
	private DWFBLOCK makeDWF(ArrayList<Short> coord, char[] result)
	{
		short idx = 0, nline = 0, nPoint=0;
		DWFBLOCK temp_dwf = new DWFBLOCK();

		// The result length is the number of chars before the first '\0', or the whole array if
		// none. A single char becomes unCode itself; any other length, zero included, sets unCode
		// to 0x20 and copies the chars into strResult, so "ab\0" gives nLetters 2.
		for(int i=0;i<result.length;i++)
		{
			if(result[i] == '\0')
				break;
			else
				idx++;
		}

		if(idx == 1)
		{	
			temp_dwf.unCode = (short)result[0];
		}
		else
		{
			temp_dwf.unCode = (short)0x20;
			temp_dwf.nLetters = idx ;
			for(int i=0;i<idx; i++)
			{
				temp_dwf.strResult[i] = (short)result[i];
			}

		}

		temp_dwf.nIndex[0] = (short)0;
		// coord is a flat list of x,y pairs where the pair (-1, 0) ends a stroke, and nIndex[k] is
		// the number of points before the end of stroke k. Example: 10,20, 11,21, -1,0, 30,40,
		// -1,0 gives three points, nIndex [0,2,3], nStrokes 2 and nPoints 3. The list needs even
		// size; at most 98 stroke ends and 2500 points fit the DWFBLOCK arrays.
		for(int i=0; i<coord.size(); i=i+2)
		{
			if((short)(coord.get(i)) == -1 && (short)(coord.get(i+1)) == 0)
			{
				++nline;
				temp_dwf.nIndex[nline] = nPoint;
			}
			else
			{	
				temp_dwf.udCoord[nPoint][0] = (short)coord.get(i);
				temp_dwf.udCoord[nPoint][1] = (short)coord.get(i+1);
				++nPoint;
			}
		}
		
		temp_dwf.nPoints = nPoint;
		temp_dwf.nStrokes = nline;
		temp_dwf.udSegment = (short)0;

		return temp_dwf;
	}
	
	void delete()
	{
		File fin = new File(mFilePath);
		fin.delete();
	}
	
	boolean open() throws Exception
	{
		// Returns false for a missing path or a non-file; a count of zero or less also deletes the
		// file before returning false.
		if(mFilePath == null)
			return false;
		File fin = new File(mFilePath);
		
		if(!fin.isFile())
			return false;
		
		FileInputStream fis = null;
		try 
		{
			fis = new FileInputStream(fin);
		} 
		catch (FileNotFoundException e1) 
		{
			e1.printStackTrace();
			return false;
		}

		DataInputStream dis = new DataInputStream(fis);
				
		try
		{
		mDWFSize = LEReadInt(dis);
		if(mDWFSize <= 0)
		{
			dis.close();
			fin.delete();
			return false;
		}
		
		mDWFBlock = null;
		mDWFBlock = new DWFBLOCK[mDWFSize];
		for(int i = 0; i < mDWFSize; i++)
		{
			mDWFBlock[i] = new DWFBLOCK();

			// Letters are present only when unCode is 0x20, as makeDWF writes them; nIndex has
			// nStrokes + 1 entries because entry 0 is the start of the first stroke.
			mDWFBlock[i].unCode = LEReadShort(dis);
			if(mDWFBlock[i].unCode == 0x20)
			{
				mDWFBlock[i].nLetters = LEReadShort(dis);
				mDWFBlock[i].strResult = LEReadShortArray(dis, mDWFBlock[i].nLetters);
			}

			mDWFBlock[i].nStrokes = LEReadShort(dis);			
			mDWFBlock[i].nPoints = LEReadShort(dis);		
			mDWFBlock[i].udSegment = LEReadShort(dis);

			mDWFBlock[i].nIndex = LEReadShortArray(dis, mDWFBlock[i].nStrokes + 1);
			
			mDWFBlock[i].udCoord = LEReadShortDoubleArray(dis, mDWFBlock[i].nPoints);
		}
		
		dis.close();
		fis.close();
		}
		finally
		{
			dis.close();
		}
		
		return true;
	}
	
	private byte[] Read(String filePath)  throws Exception
	{
		byte[] fileBuffer = null;
		File fin = new File(filePath);
		FileInputStream fis = null;
		try 
		{
			fis = new FileInputStream(fin);		
		} 
		catch (FileNotFoundException e) 
		{
			e.printStackTrace();
		}
		
		// Returns the whole file as bytes, or null when the path is not a regular file, which
		// write treats as an empty file.
		if(fin.isFile())
		{
			DataInputStream dis = new DataInputStream(fis);
			//Read Ink Buffer from the file
			int fileBufferSize = (int)fin.length();
			fileBuffer = new byte[fileBufferSize];
			dis.read(fileBuffer, 0, fileBufferSize);
			dis.close();
		}
		return fileBuffer;
	}
	
	public boolean write(ArrayList<Short> coord, char[] result) throws Exception
	{
		// An empty coordinate list writes nothing and returns false.
		if(coord.isEmpty() || mFilePath == null)
			return false;
		
		byte[] fileBuffer = Read(mFilePath);
		File fout = new File(mFilePath);
		FileOutputStream fos = null;
		try 
		{
			fos = new FileOutputStream(fout);		
		} 
		catch (FileNotFoundException e) 
		{
			e.printStackTrace();
			return false;
		}
		DataOutputStream dos = new DataOutputStream(fos);
		try
		{
		
		// Appending rewrites the whole file: the old count from the first four bytes is written
		// back incremented, then every old block byte follows unchanged before the new block. A
		// missing file starts with count 1.
		if(fileBuffer == null)
		{
			LEWriteInt(1, dos);
		}
		else
		{		
			int n = LEReadInt(fileBuffer);
			LEWriteInt(n+1, dos);
			dos.write(fileBuffer, 4, fileBuffer.length - 4);
		}
		
		DWFBLOCK temp_dwf = makeDWF(coord, result);
		
		LEWriteShort(temp_dwf.unCode, dos);
		
		if(temp_dwf.unCode == 0x20)
		{
			LEWriteShort(temp_dwf.nLetters, dos);
			LEWriteShortArray(temp_dwf.strResult, dos, temp_dwf.nLetters);
		}
		LEWriteShort(temp_dwf.nStrokes, dos);
		LEWriteShort(temp_dwf.nPoints, dos);		
		LEWriteShort(temp_dwf.udSegment, dos);

		LEWriteShortArray(temp_dwf.nIndex, dos, temp_dwf.nStrokes + 1);
		
		LEWriteShortDoubleArray(temp_dwf.udCoord, dos, temp_dwf.nPoints);
		
		dos.close();
		fos.close();
		}
		finally
		{
			dos.close();
		}
		
		return true;
	}
	
    private static void LEWriteShortDoubleArray(short[][] value, DataOutputStream out_dwf, int n)
    {
        byte[] buf = new byte[4];
        for(int i=0; i<n; i++)
        {
            for(int j=0;j<2;j++)
            {
                buf[1] = (byte)((value[i][j] >>> 8) & 0xFF);
                buf[0] = (byte)((value[i][j] >>> 0) & 0xFF);
	            try 
		        {	
					out_dwf.write(buf, 0, 2);
				} 
		        catch (IOException e) 
				{
					e.printStackTrace();
					throw new RuntimeException(e);
				}
            }
        }
    }

    private static void LEWriteShortArray(short[] value, DataOutputStream out_dwf, int n)
    {
        byte[] buf = new byte[4];
        for(int i=0; i<n; i++)
        {
        	buf[1] = (byte)((value[i] >>> 8) & 0xFF);
            buf[0] = (byte)((value[i] >>> 0) & 0xFF);
            try 
        	{	
				out_dwf.write(buf, 0, 2);
			} 
        	catch (IOException e) 
			{
				e.printStackTrace();
				throw new RuntimeException(e);
			}
        }
    }
    
    private static void LEWriteShort(short value ,DataOutputStream out_dwf)
    {
        byte[] buf = new byte[4];
    	// Low byte first, so 0x0102 is written as bytes 02 01.
    	buf[1] = (byte)((value >>> 8) & 0xFF);
        buf[0] = (byte)((value >>> 0) & 0xFF);
        try 
    	{	
			out_dwf.write(buf, 0, 2);
		} 
    	catch (IOException e) 
		{
			e.printStackTrace();
			throw new RuntimeException(e);
		}
    }
    
    private static void LEWriteInt(int value, DataOutputStream out_dwf)
    {
        byte[] buf = new byte[4];
        // Low byte goes first, so 258 is written as 02 01 00 00, the layout the LEReadInt
        // overloads decode.
        buf[3] = (byte)((value >>> 24) & 0xFF);
        buf[2] = (byte)((value >>> 16) & 0xFF);
        buf[1] = (byte)((value >>> 8) & 0xFF);
        buf[0] = (byte)((value >>> 0) & 0xFF);
        try 
		{
			out_dwf.write(buf,0,4);
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			throw new RuntimeException(e);
		}
    }
    
    private static int LEReadInt(DataInputStream dis) throws Exception
    {    	
    	byte[] buf = new byte[4];
    	// Reads the four count bytes and decodes them with the byte[] overload, which write also
    	// applies to the buffer from Read.
    	dis.read(buf, 0, 4);	
    	
    	return LEReadInt(buf);
    }
    
    /**
     * buf[0] is the low byte, matching LEWriteInt. Bytes 01 00 00 00 read as 1.
     */
    private static int LEReadInt(byte[] buf) throws Exception
    {
    	int result = 0;
    	int[] nTemp = new int[4];
    	
    	for (int k = 0; k < 4; k++)
    	{
    		// nTemp is filled from buf[3] down to buf[0], so buf[3] is shifted into the top byte.
    		nTemp[k] = (buf[3-k] & 0xFF);
    	}
    	
    	result = (nTemp[0] << 24) + (nTemp[1] << 16) 
    				+ (nTemp[2] << 8) + (nTemp[3] << 0);
    	
        return result;
    }
     
    /**
     * Reads low byte first, the inverse of LEWriteShort.
     */
    private static short LEReadShort(DataInputStream dis) throws Exception
    {
    	byte[] buf = new byte[4];
    	dis.read(buf, 0, 2);
    	
    	short result = 0;
    	short[] nTemp = new short[2];
    	
    	for (int k = 0; k < 2; k++) 
    		{
    			nTemp[k] = (short)(buf[1-k] & 0xFF);
    		}
    	
    	result = (short)((nTemp[0] << 8) + (nTemp[1] << 0));
    	
    	return result;
    }


    private static short[] LEReadShortArray(DataInputStream dis, int n) throws Exception
    {
        byte[] buf = new byte[4];
        short[] result = new short[n];
        short[] nTemp;
        
        for(int i=0; i<n; i++)
        {
        	dis.read(buf, 0, 2);
            nTemp = new short[2];
        	for (int k = 0; k < 2; k++) 
        	{
        		nTemp[k] = (short)(buf[1-k] & 0xFF);
        	}
        	result[i] = (short)((nTemp[0] << 8) + (nTemp[1] << 0));
        }
        
        return result;

    }
    
    private static short[][] LEReadShortDoubleArray(DataInputStream dis, int n) throws Exception
    {
        byte[] buf = new byte[4];
        short[] nTemp;
        short[][] result = new short[n][2];
        
        for (int i = 0; i < n; i++) 
        {
        	for(int j=0;j<2;j++)
        	{        	
        		dis.read(buf, 0, 2);
	            nTemp = new short[2];
	        	for (int k = 0; k < 2; k++) 
	        	{
	        		nTemp[k] = (short)(buf[1-k] & 0xFF);
	        	}
	        	// Pairs are read x then y, each as a low-byte-first short, matching
	        	// LEWriteShortDoubleArray.
	        	result[i][j] = (short)((nTemp[0] << 8) + (nTemp[1] << 0));
        	}
        }
        
        return result;
    }
    

}
