/*
 * Sends a print job to the Bluetooth printer as soon as the activity opens, either text or a
 * decoded image, and reports a status to the caller. The job comes from a TCMPrintExtra under
 * "tcm_print_extras". isImage picks the path, and retryModule records it so individualIntentLogic
 * resends the same kind of job. Both paths frame the printer command with PocketPos.FramePack
 * using the byte 0x44 and write it to the Bluetooth socket. finishAndReturnData maps ON_OK and
 * ON_CANCEL to a result code plus a TCMStatus JSON under "print_response".
 */
package mx.com.evvelor.cv.tcmpintents;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Window;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import mx.com.evvelor.blueadquira.BlueToothService;
import mx.com.evvelor.blueadquira.pockdata.PocketPos;
import mx.com.evvelor.blueadquira.primitives.BAPrint;
import mx.com.evvelor.cv.helperobjects.TCMPrintExtra;
import mx.com.evvelor.cv.helperobjects.TCMStatus;

public class TCMPrintActivity extends TCMAbstractActivity 
{
	//instance variables
    TCMPrintExtra printExtras;
    /**
     * 0 until onCreate picks a path, then 1 for text and 2 for image. While it is 0,
     * individualIntentLogic sends nothing.
     */
    private int retryModule=0;
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	//window features must be requested before the content view is set
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        
        // The layout is looked up by name at runtime instead of through a generated R constant.
        int layoutID=getResources().getIdentifier("activity_tcm_print", "layout", getPackageName()); 
        setContentView(layoutID);
        
        // Get the data from the calling intent
        Intent intent=getIntent(); 
        printExtras = (TCMPrintExtra) intent.getSerializableExtra("tcm_print_extras");      
		System.out.println("Primer Extra: " +printExtras.isImage());
		System.out.println("Segundo Extra: " +printExtras.getPrintExtras());
        if(printExtras.isImage())
        {
        	printImage();
        	// The retry mode is recorded only after the first print has been sent.
        	retryModule=2;
        }
		else 
		{
			printText();
			retryModule=1;
		}
    }
    
	@Override
	protected void individualIntentLogic(Intent data)
	{
		switch (retryModule) 
		{
			case 1:	printText();
						break;

			case 2:
						printImage();
						break;
		}
	}
	
	@Override
	protected void finishAndReturnData(Intent data, int moduleResponse)
	{
		Intent intent=new Intent();
		
		// Only ON_OK and ON_CANCEL set a result. Any other code finishes with the default
		// RESULT_CANCELED and no data.
		if(moduleResponse==ON_OK)
		{
			// we add the respective code with the given status code result
			intent.putExtra("result", "true from print");
			
			//Response
			intent.putExtra("print_response", new TCMStatus(1, "OK").to_json());
			setResult(RESULT_OK, intent); 
		} 
		else if(moduleResponse==ON_CANCEL)
		{
			// we add the respective code with the given status code result
			intent.putExtra("result", "false from print");
			
			//Response
			intent.putExtra("print_response", new TCMStatus(0, "ERROR").to_json());
			setResult(RESULT_CANCELED, intent); 
		}
				
		finish();
	}
	
	private void printText()
	{
		newPickAbt(this);
		BAPrint myTicket=new BAPrint();
		
		myTicket.setLineaImpresion(printExtras.getPrintExtras());
		myTicket.setPrinterLanguage(printExtras.getPrinterLanguage());
		myTicket.setCharPrintSize(printExtras.getCharPrintSize());
		myTicket.setPrintJutification(printExtras.getPrintJutification());
		
		myTicket.createPrintCommand();
									
		// The whole command is framed, from offset 0 through its full length.
		byte[] senddata = PocketPos.FramePack((byte)0x44, myTicket.getCommand(), 0, myTicket.getCommand().length);
		// The stream only copies the frame; toByteArray returns the same bytes that were written.
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

		try 
		{
			outputStream.write(senddata);
		}
		catch (IOException e) 
		{
			e.printStackTrace();
		}
	
		BlueToothService.sendSocketMsg(outputStream.toByteArray());
		System.out.println("Tercer Extra: " +senddata);
	}
	
	private void printImage()
	{
		newPickAbt(this);
		ByteArrayInputStream is = new ByteArrayInputStream(printExtras.getImage_resource());
		// BitmapFactory.decodeStream returns null when the bytes are not a decodable image.
		Bitmap myImage=BitmapFactory.decodeStream(is);
		
		byte[] senddata = PocketPos.FramePack((byte)0x44, new BAPrint().PrintImage(myImage), 0, new BAPrint().PrintImage(myImage).length);
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		try 
		{
			outputStream.write(senddata);
		}
		catch (IOException e) 
		{
			e.printStackTrace();
		}
	
		BlueToothService.sendSocketMsg(outputStream.toByteArray());
	}
}
