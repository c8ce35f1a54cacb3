/*
 * Downloads preview bytes with a parameterless GET stream from the given base URI and copies them
 * into a caller-supplied file stream. A missing stream is logged, and any failure is caught and
 * logged instead of rethrown. The copy loop uses a 16000-byte buffer and closes the output stream
 * when it finishes.
 */
package com.calrazo.homedj.wcf;

import android.content.Context;

import com.calrazo.Logger;
import com.calrazo.ServiceModel.InvalidOperationInOfflineModeException;
import com.calrazo.ServiceModel.MainThreadException;
import com.calrazo.ServiceModel.NoInternetConnectionException;
import com.calrazo.ServiceModel.ResponseStream;
import com.calrazo.ServiceModel.WCFClient;
import com.calrazo.ServiceModel.WCFException;
import com.calrazo.ServiceModel.WiFiOnlyModeException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PreviewRequester extends WCFClient 
{
	public PreviewRequester(Context context, String baseUri) throws NoInternetConnectionException, WiFiOnlyModeException {
		super(context, baseUri, 15000);
	}
	
	@Override
	protected int OnGetApiLevel() {
		return ApiLevel;
	}

	/**
	 * Because every Throwable is caught, callers never see an exception from here; the file can be
	 * left empty or partly written.
	 */
	public void GetPreviewData(FileOutputStream fs)
			throws MainThreadException, IOException,
			WiFiOnlyModeException, WCFException,
			InvalidOperationInOfflineModeException, Exception
	{
		ResponseStream responceStream = null;
		
		try  
	    {  
			responceStream = BaseGetStream(null, null);
			if (responceStream != null && responceStream.Stream != null)
				copyInStreamToFile(responceStream.Stream, fs);
			else
				Logger.Error.Write(this, "", "PREVIEW RETURNED NOTHING");
	    }
	    catch (Throwable e)  
	    {  
	    	Logger.Error.Write(this, "", "Failed to get Preview. Error: " + e.getMessage(), e);
	    }
	}
	
	/**
	 * Copies until read reports no bytes. For 40000 bytes the reads return 16000, 16000 and 8000,
	 * then -1 ends the loop. fos is closed only on this normal exit, and the input stream is not
	 * closed here.
	 */
	private void copyInStreamToFile(InputStream is, FileOutputStream fos) throws IOException
	{		
		int size = 16000;
		byte[] buf = new byte[size];
		
		while (true)
		{
		    int i = is.read(buf);
		    if (i > 0)
		    	fos.write(buf, 0, i);
		    else 
		    {
		        break;
		    }
		}
		
		fos.close();
	}
}
