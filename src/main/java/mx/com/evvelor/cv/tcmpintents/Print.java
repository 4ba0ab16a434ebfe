/*
 * Sends a print job over the Bluetooth link. It frames the bytes gathered in a PrintData canvas
 * stream with command byte 0x44 and hands the frame to BlueToothService.
 */
package mx.com.evvelor.cv.tcmpintents;

import android.app.Application;
import android.content.Context;

import java.io.IOException;

import mx.com.evvelor.blueadquira.BlueToothService;
import mx.com.evvelor.blueadquira.pockdata.PocketPos;

public class Print extends Application {

	private final Context context;
	
	public Print(Context context) {
		this.context = context;
	}
	
	/**
	 * This is an ordinary method, not a constructor, because it is declared void even though it
	 * shares the class name.
	 */
	public void Print(PrintData myPrint) throws IOException
	{
		byte[] senddata;
		
		// Offset 0 and the full array length frame the whole buffered stream in one packet.
		senddata = PocketPos.FramePack((byte)(0x44), myPrint.canvas.outputStream.toByteArray(), 0, myPrint.canvas.outputStream.toByteArray().length);
		BlueToothService.sendSocketMsg(senddata);


	}
	
	
	
}
