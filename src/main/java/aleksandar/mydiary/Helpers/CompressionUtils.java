/*
 * Compresses and restores byte arrays in memory with zlib through Deflater and Inflater, pumping 1
 * KB chunks into a growing output stream; decompress expects data produced by compress.
 */
package aleksandar.mydiary.Helpers;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class CompressionUtils
{
	public static byte[] compress(byte[] data) throws IOException
	{
		Deflater deflater = new Deflater();
		deflater.setInput(data);
		
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream(data.length);
		
		// finish() must come before the loop, otherwise finished() never turns true and deflate
		// keeps returning 0 bytes.
		deflater.finish();
		byte[] buffer = new byte[1024];
		while (!deflater.finished()) {
			int count = deflater.deflate(buffer); // number of compressed bytes written to buffer
			outputStream.write(buffer, 0, count);
		}
		deflater.end();
		outputStream.close();
		byte[] output = outputStream.toByteArray();
		
		// Sizes use integer division, so 3000 bytes is logged as 2 Kb and anything under 1024
		// bytes as 0 Kb.
		Log.d("Original:", data.length/1024 + " Kb");
		Log.d("Compressed: ", output.length/1024 + " Kb");

		return output;
	}
	
	public static byte[] decompress(byte[] data) throws IOException, DataFormatException
	{
		Inflater inflater = new Inflater();
		inflater.setInput(data);
		
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream(data.length);
		byte[] buffer = new byte[1024];
		while (!inflater.finished()) {
			int count = inflater.inflate(buffer);
			outputStream.write(buffer, 0, count);
		}
		// end() releases the native zlib memory held by the Inflater, as the matching call does
		// for the Deflater.
		inflater.end();
		outputStream.close();
		byte[] output = outputStream.toByteArray();
		
		Log.d("Original: " , String.valueOf(data.length));
		Log.d("Compressed: ", String.valueOf(output.length));
		return output;
	}

}
