/*
 * Decodes NumBitLevels-bit symbols by walking a binary tree of adaptive bit probabilities, one
 * range-decoded bit per level. decode reads the most significant bit first, and ReverseDecode
 * reads the least significant bit first.
 */
package ZenleDor;

import java.io.IOException;

public class BitTreeDecoder {
	short[] Models;
	int NumBitLevels;
	
	public BitTreeDecoder(int numBitLevels)
	{
		NumBitLevels = numBitLevels;
		Models = new short[1 << numBitLevels];
	}
	
	public void Init()
	{
		RangeBitDecoder.initModels(Models);
	}
	
	public int decode(RangeBitDecoder rangeDecoder) throws IOException
	{
		// m starts at 1, so slot 0 is unused. With 3 levels and bits 1,0,1, m goes 3, 6, 13, and
		// 13 - 8 = 5.
		int m = 1;
		for (int bitIndex = NumBitLevels; bitIndex != 0; bitIndex--)
		{
			m = (m << 1) + rangeDecoder.decodeBit(Models, m);
		}
		return m - (1 << NumBitLevels);
	}
	
	public int ReverseDecode(RangeBitDecoder rangeDecoder) throws IOException
	{
		int m = 1;
		int symbol = 0;
		for (int bitIndex = 0; bitIndex < NumBitLevels; bitIndex++)
		{
			int bit = rangeDecoder.decodeBit(Models, m);
			m <<= 1;
			m += bit;
			symbol |= (bit << bitIndex);
		}
		return symbol;
	}

	/**
	 * The static form reads bits the same way from startIndex + m, so several trees can share one
	 * array.
	 */
	public static int ReverseDecode(short[] Models, int startIndex, 
			RangeBitDecoder rangeDecoder, int NumBitLevels) throws IOException
		{
			int m = 1;
			int symbol = 0;
			for (int bitIndex = 0; bitIndex < NumBitLevels; bitIndex++)
			{
				int bit = rangeDecoder.decodeBit(Models, startIndex + m);
				m <<= 1;
				m += bit;
				symbol |= (bit << bitIndex);
			}
			return symbol;
		}
}
