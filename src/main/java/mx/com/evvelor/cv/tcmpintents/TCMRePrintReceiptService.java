/*
 * Reprints the last saved payment receipt on the Bluetooth pinpad printer. onHandleIntent reads
 * the saved response, origin and voucher type from shared preferences and parses the response into
 * static fields. It registers a local error receiver, then either opens the device picker when no
 * pinpad is connected or builds and sends the ticket. imprimirTicket writes text blocks through
 * BAPrint, frames a logo and the text, sends both over the socket and, until the customer copy has
 * printed, asks for it on the pinpad display and in a dialog. Dialog answers and pinpad errors
 * come back as local broadcasts, and their receivers use the same static response and voucher type
 * to reprint.
 */
package mx.com.evvelor.cv.tcmpintents;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import mx.com.evvelor.blueadquira.BlueToothService;
import mx.com.evvelor.blueadquira.PickABT;
import mx.com.evvelor.blueadquira.global.Global;
import mx.com.evvelor.blueadquira.pockdata.PocketPos;
import mx.com.evvelor.blueadquira.primitives.BADisplay;
import mx.com.evvelor.blueadquira.primitives.BAPrint;
import mx.com.evvelor.cv.helperobjects.TCMPrintExtra;
import mx.com.evvelor.cv.helperobjects.TCMStatus;
import mx.com.evvelor.cv.helperservices.TCMContentResponse;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class TCMRePrintReceiptService extends IntentService {

    private boolean forceReconnect = false;
    /**
     * Copied from the saved "ticket_origin": "OTHER" selects the swiped-card layout built from
     * top-level fields, and "EMV" adds the AID and ARQC lines to the full layout.
     */
    private String origin = "";
    /**
     * Status broadcast to the caller; only connectBT fills and sends it.
     */
    Intent returnIntent;
    private String appId;

    /**
     * Parsed saved response, kept static so the dialog receiver can reprint from it after
     * onHandleIntent has returned.
     */
    private static JsonObject jo;
    /**
     * First line of every printed ticket; the customer-copy answer replaces it with the customer
     * label before reprinting.
     */
    private static String tipoVoucher;
    private static boolean areReceiversRegistered = false;
    /**
     * Reset on each request and set when the customer copy is confirmed, which stops
     * imprimirTicket from offering the copy again after printing it.
     */
    private static boolean customerPrinted = false;

    /**
     * Shared-preferences file that holds the ticket_response, ticket_origin and ticket_tipo keys
     * read below.
     */
    public static final String MY_PREFS_NAME = "SavedTicket";

    public TCMRePrintReceiptService() {
        super("TCMPrintReceiptService");
        returnIntent = new Intent("mx.com.evvelor.cv.tcmpintents.RECEIPT_PRINT_ACTION");
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        Log.d("RVC","Entre a reimpresión");
        // Both fields are static, so they are cleared here or values from the previous request
        // would leak into this one.
        tipoVoucher = "";
        customerPrinted = false;
        SharedPreferences prefs = getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        String ticket_response = prefs.getString("ticket_response", null);

        Log.d("RVC","Ticket Response: " + ticket_response);
        // Nothing has been saved, so the request ends before any receiver is registered or status
        // is broadcast.
        if (ticket_response == null)
            return;
        String ticket_origin = prefs.getString("ticket_origin", null);
        String ticket_tipo = prefs.getString("ticket_tipo", null);

        origin = ticket_origin;

        // The saved text must be a JSON object, or the cast throws before anything is printed.
        jo = (JsonObject) new JsonParser().parse(ticket_response);
        if (ticket_tipo != null)
            tipoVoucher = ticket_tipo;


        Log.d("TCMPrintReceiptService", "areReceiversRegistered:" + areReceiversRegistered);
        // The flag is static and survives service instances. An error receiver left by an earlier
        // request belongs to that request's service, so it is released and this one registers its
        // own.
        if (areReceiversRegistered)
            unregisterReceivers();
        // The unregister above clears the flag, so this branch runs on every request and the error
        // receiver always belongs to the current instance.
        if (areReceiversRegistered == false) {
            initErrorReceiver();
            areReceiversRegistered = true;
        }
        // Without a pinpad the picker opens instead of printing.
        if (!Global.btConnected) {
            connectBT();
            return;
        }

        try {
            imprimirTicket(jo, tipoVoucher);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the device picker as a new task, which a service context needs, broadcasts the
     * not-connected status and releases the error receiver registered moments before, so this
     * request ends without printing and must be sent again.
     */
    private void connectBT() {
        final Intent nextIntent = new Intent(this, PickABT.class);
        nextIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(nextIntent);
        returnIntent.putExtra("BT_STATUS_RESPONSE", "PINPAD NO CONECTADA. POR FAVOR REINTENTE");
        sendBroadcast(returnIntent);
        unregisterReceivers();
    }

    private void imprimirTicket(JsonObject jo, String tipoVoucher) throws IOException {
        Log.d("PRINT RECEIPT","Tipo voucher: " + tipoVoucher + "->" + jo.toString());
        // Status code 0 selects the receipt layout; any other code prints the code and message,
        // plus ticket details when the response carries a ticket.
        TCMStatus status = TCMContentResponse.jsonToTCMStatus(jo);
        BAPrint myTicket = new BAPrint();
        // Logo drawable looked up by name at runtime; it is sent ahead of the text at the end.
        int resId =  getResources().getIdentifier("bbva_bancomer_ticket", "drawable", getPackageName());
        Bitmap myImage = BitmapFactory.decodeResource(getResources(), resId);
        if (status.getCode() == 0){
            // With code 0 the response must contain a "ticket" object, since every field in both
            // layouts is read from it or from the top level.
            JsonObject joTicket = (JsonObject) jo.get("ticket");
            myTicket.setPrinterLanguage(TCMPrintExtra.LANGUAGE_SPANISH);
            myTicket.setCharPrintSize(TCMPrintExtra.FONT_48PX);
            myTicket.setPrintJutification(TCMPrintExtra.Align_CENTER);
            // Each block gets its font and alignment set, is staged with setLineaImpresion and is
            // committed with createPrintCommand, in printing order.
            String printText = tipoVoucher + "\n\n";
            if(!origin.equals("OTHER")){
                printText += getString(joTicket, "comercio");
                // Hyphens in the address become line breaks, so "CALLE 5-CENTRO" prints on two
                // lines.
                printText += "\n"+getString(joTicket, "direccion").replaceAll("-", "\n")+"\n\n";
                printText += "AFILIACION: "+getString(joTicket, "afiliacion")+"  "+
                        getString(joTicket, "serie")+"\n";
                printText += "FECHA "+getString(joTicket, "fechaTransaccion")+"     "+
                        "HORA "+getString(joTicket, "horaTransaccion")+"\n";
                myTicket.setLineaImpresion(printText);
                myTicket.setCharPrintSize(TCMPrintExtra.FONT_24PX);
                myTicket.createPrintCommand();
                myTicket.setCharPrintSize(TCMPrintExtra.FONT_48PX);

                printText = getString(joTicket, "tipoOperacion");
                String tarjeta,aid;
                // Card number and AID come from the live EMV data when it exists; if it is null,
                // or reading it throws, the ticket's "tarjeta" and a "-" AID are used.
                if(Global.globalEMV != null){
                    try {
                        tarjeta = Global.globalEMV.getMaskedPan();
                        aid = Global.globalEMV.getAID();
                    }catch (Exception e){
                        tarjeta = getString(joTicket, "tarjeta");
                        aid = "-";
                    }
                }else{
                    tarjeta = getString(joTicket, "tarjeta");
                    aid = "-";
                }
                myTicket.setLineaImpresion(printText+"\n "+tarjeta+" ");
                myTicket.createPrintCommand();
                myTicket.setCharPrintSize(TCMPrintExtra.FONT_24PX);

                myTicket.setLineaImpresion(getString(joTicket, "emisor"));
                myTicket.createPrintCommand();
                myTicket.setCharPrintSize(TCMPrintExtra.FONT_48PX_WIDTH);

                myTicket.setLineaImpresion(getString(joTicket, "tipoPago"));
                myTicket.createPrintCommand();

                myTicket.setPrintJutification(TCMPrintExtra.Align_LEFT);
                myTicket.setCharPrintSize(TCMPrintExtra.FONT_48PX_HEIGHT);
                // Amount comes from the top level of the response and currency from the ticket,
                // e.g. "IMPORTE:        $150.00 MXN ".
                myTicket.setLineaImpresion("IMPORTE:        $"+getString(jo, "amount")+" "+getString(joTicket, "moneda")+" ");
                myTicket.createPrintCommand();
                myTicket.setCharPrintSize(TCMPrintExtra.FONT_48PX);
                myTicket.setLineaImpresion("APROBACION: "+getString(joTicket, "autorizacion")+" ");
                myTicket.createPrintCommand();
                myTicket.setCharPrintSize(TCMPrintExtra.FONT_24PX);
                // Read directly rather than through getString, so transactionId must be present at
                // the top level or this call fails.
                String folio = jo.get("transactionId").getAsString();
                if(origin.equals("EMV")){
                    myTicket.setLineaImpresion("FOLIO:"+folio+"\n"+
                            "REF:"+getString(joTicket,"referencia")+"\nAID: "+aid+"\nARQC: "+
                            getString(joTicket,"criptograma")+"\n");
                }else{
                    myTicket.setLineaImpresion("FOLIO:"+folio+"\n"+
                            "REF:"+getString(joTicket,"referencia")+"\n");
                }

                myTicket.createPrintCommand();
                myTicket.setPrintJutification(TCMPrintExtra.Align_CENTER);
                printText = "'USA SIEMPRE' TU TARJETA BANCOMER\n";
                printText += "TE OFRECE LOS MEJORES BENEFICIOS\n\n\n";
                String titular_str = getString(joTicket,"titular");
                // getString turns an absent or JSON-null holder name into the text "null", so both
                // cases print the generic label instead.
                if (titular_str == null || titular_str.equals("null"))
                    titular_str = "TITULAR";
                // The signature block prints only when the ticket has a "firma" key.
                if(joTicket.has("firma")){
                    printText += getString(joTicket,"firma")+"\n";
                    printText += "    "+titular_str+"\n\n";
                }
                printText += "PAGARE NEGOCIABLE UNICAMENTE CON\nINSTITUCIONES DE CREDITO\n\n";
                printText += "\nv1.5R\n\n\n\n\n\n\n";
                myTicket.setLineaImpresion(printText);
            }else{
                // printText still begins with the voucher header set above, so this layout prints
                // header, date and the swiped-card note as one block.
                printText += "FECHA/HORA "+getString(jo, "paymentDate")+"\n\n";
                printText += "TARJETA DESLIZADA";
                myTicket.setLineaImpresion(printText);
                myTicket.setCharPrintSize(TCMPrintExtra.FONT_24PX);
                myTicket.createPrintCommand();
                myTicket.setCharPrintSize(TCMPrintExtra.FONT_48PX);
                // Only the digits in "cc" follow the fixed mask, so a "1234" value prints "****
                // **** **** 1234".
                printText = "**** **** **** "+getString(jo, "cc")+"\n";
                printText += "APROBACION: "+getString(jo, "authCode")+" "+"\n";
                myTicket.setLineaImpresion(printText);
                myTicket.createPrintCommand();
                myTicket.setPrintJutification(TCMPrintExtra.Align_LEFT);
                myTicket.setCharPrintSize(TCMPrintExtra.FONT_48PX_HEIGHT);
                myTicket.setLineaImpresion("IMPORTE:         $"+getString(jo, "amount")+" "+"M.N");
                myTicket.createPrintCommand();
                myTicket.setCharPrintSize(TCMPrintExtra.FONT_24PX);
                myTicket.setLineaImpresion("REFERENCIA:"+getString(jo , "transactionId"));
                myTicket.createPrintCommand();
                myTicket.setPrintJutification(TCMPrintExtra.Align_CENTER);
                printText = "'USA SIEMPRE' TU TARJETA BANCOMER\n";
                printText += "TE OFRECE LOS MEJORES BENEFICIOS\n\n\n";
                printText += "FIRMA:___________________________\n";
                printText += "               TITULAR\n\n";
                printText += "PAGARE NEGOCIABLE UNICAMENTE CON\nINSTITUCIONES DE CREDITO\n\n";
                printText += "\nv1.5R\n\n\n\n\n\n\n";
                myTicket.setLineaImpresion(printText);
            }
        }else{
            // Error layout: code and message are printed left aligned in the 32px font.
            String printText = "C\ufffdDIGO: "+status.getCode().toString()+"\n"+
                    "MENSAJE: "+status.getMessage();

            Log.d("MESSAGE",status.getMessage());
            myTicket.setCharPrintSize(TCMPrintExtra.FONT_32PX);
            myTicket.setPrintJutification(TCMPrintExtra.Align_LEFT);
            // When a ticket is present, printText is extended and set again below, and the last
            // text set is what the final createPrintCommand commits.
            myTicket.setLineaImpresion(printText);
            if(jo.has("ticket")){
                JsonObject joTicket = (JsonObject) jo.get("ticket");
                printText += "\n\nAFILIACION: "+getString(joTicket, "afiliacion")+"  "+
                        getString(joTicket, "serie")+"\n";
                printText += "FECHA "+getString(joTicket, "fechaTransaccion")+"     "+
                        "HORA "+getString(joTicket, "horaTransaccion")+"\n";
                printText += "IMPORTE:         $"+getString(jo, "amount")+" "+getString(joTicket, "moneda")+"\n";
                String tarjeta;
                // Live EMV data takes priority over the ticket's card field here too.
                if(Global.globalEMV != null){
                    tarjeta = Global.globalEMV.getMaskedPan();
                }else{
                    tarjeta = getString(joTicket, "tarjeta");
                }
                printText += "TARJETA: "+tarjeta;
                myTicket.setLineaImpresion(printText);
            }
        }
        // Commits the last block staged by whichever branch ran.
        myTicket.createPrintCommand();
        // Logo and text are framed separately with the same frame byte and concatenated, so one
        // socket write sends the logo ahead of the text.
        byte[] sendimage = PocketPos.FramePack((byte) 0x44, myTicket.PrintImage(
                myImage), 0, myTicket.PrintImage(myImage).length);

        byte[] senddata = PocketPos.FramePack((byte) 0x44, myTicket.getCommand(), 0,
                myTicket.getCommand().length);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        outputStream.write(sendimage);
        outputStream.write(senddata);

        BlueToothService.sendSocketMsg(outputStream.toByteArray());
        // On the first print this prompts for the customer copy; when the copy itself prints,
        // customerPrinted is already true and no prompt follows.
        if(!customerPrinted)
            requestPrintCustomer();
    }

    /**
     * Returns the literal "null" when the key is absent or holds a JSON null.
     */
    private String getString(JsonObject joTicket, String string) {
        JsonElement obj = (joTicket.has(string)) ? joTicket.get(string) : null;
        // For example, a ticket without "serie" prints "AFILIACION: 123  null".
        return (obj == null || obj.isJsonNull()) ? "null" : obj.getAsString();
    }

    /**
     * Registers the dialog receiver before showing the question, so the answer cannot arrive
     * unheard, then asks both on the pinpad display and in the on-screen dialog.
     */
    private void requestPrintCustomer() {
        initDialogReceiver();

        final BADisplay msrMessage = new BADisplay();
        msrMessage.setLine2("Imprimir");
        msrMessage.setLine3("copia cliente?");
        BlueToothService.sendSocketMsg(msrMessage.createBADisplayCommand());

        synchronized (this) {
            final Intent printCopy = new Intent(this, TCMDialogActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            printCopy.putExtra("DIALOG_TEXT", "\ufffdImprimir copia cliente?");
            printCopy.putExtra("OK_BUTTON_TEXT", "SI");
            printCopy.putExtra("CANCEL_BUTTON_TEXT", "NO");
            // Sequence 2 tells the dialog receiver that a confirm means the customer copy.
            printCopy.putExtra("DIALOG_SEQ_NO", 2);
            startActivity(printCopy);
        }
    }

    /**
     * Set when an error dialog opens, so repeated pinpad errors open only one; any dialog answer
     * clears it.
     */
    protected boolean bbErrorReceived = false;

    /**
     * DIALOG_CANCEL is also the result assumed when the answer carries no result extra.
     */
    private static  final int DIALOG_OK = 1;
    private static  final int DIALOG_CANCEL = 2;
    private int dialogResponse;

    /**
     * Static so that unregisterReceivers from a later service instance can remove a receiver
     * registered by an earlier one.
     */
    private static LocalBroadcastManager lbmError;
    private static LocalBroadcastManager lbmDialog;
    private static BroadcastReceiver errorReceiver;
    private static BroadcastReceiver dialogReceiver;

    /**
     * Listens on the local broadcast bus for pinpad error reports and hands each one to
     * processBroadcastReceiver.
     */
    protected void initErrorReceiver() {
        lbmError = LocalBroadcastManager.getInstance(this);
        errorReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                processBroadcastReceiver(intent);
            }
        };
        lbmError.registerReceiver(errorReceiver, new IntentFilter("mx.com.evvelor.blueadquira.BBACTION"));
    }

    protected void initDialogReceiver() {
        lbmDialog = LocalBroadcastManager.getInstance(this);
        // Only one dialog receiver is live, so one answer is handled once.
        lbmDialog.unregisterReceiver(dialogReceiver);
        dialogReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int seqNo = intent.getIntExtra("DIALOG_SEQ_NO", 0);
                Log.d("TCMPrinteReceiptService", "Dialog SEQ_NO:" + seqNo);
                // A missing result extra counts as a cancel.
                dialogResponse = intent.getIntExtra("TCM_DIALOG_RESULT", DIALOG_CANCEL);
                bbErrorReceived = false; // Volver a armar el dialog de desconexion.

                // A retry reprints the same voucher; only the customer copy (sequence 2) gets the
                // customer header and sets customerPrinted, so after a retry the copy is still
                // offered.
                if (dialogResponse == DIALOG_OK) {
                    if (seqNo == 2) { //Copia cliente
                        tipoVoucher = "C-L-I-E-N-T-E";
                        customerPrinted = true;
                    }
                    try {
                        imprimirTicket(jo, tipoVoucher);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // imprimirTicket may call requestPrintCustomer, which puts a new receiver in
                    // dialogReceiver; removing this old instance leaves that new one registered
                    // for the copy answer.
                    unregisterReceivers();
                    lbmDialog.unregisterReceiver(this);
                } else {
                    // A cancel on either dialog ends the reprint and releases the error receiver.
                    unregisterReceivers();
                    if(seqNo != 2) {
                        lbmDialog.unregisterReceiver(this);
                    }
                }
                // Removes this instance on every path; removing a receiver that is already gone
                // does nothing in LocalBroadcastManager.
                lbmDialog.unregisterReceiver(this);
            }
        };
        lbmDialog.registerReceiver(dialogReceiver, new IntentFilter("mx.com.evvelor.cv.tcmpintents.DIALOG_RESULT_ACTION"));
    }

    /**
     * Only error codes "19" and "40" open the retry dialog, and only while no other error dialog
     * is awaiting an answer.
     */
    protected void processBroadcastReceiver(Intent intent){
        String bbErrorCode = intent.getStringExtra("bbErrorCode");
        if (!bbErrorReceived && (bbErrorCode.equals("19") || bbErrorCode.equals("40"))) {
            bbErrorReceived = true;
            // The dialog receiver is registered before the dialog starts, so a quick answer is
            // still caught.
            initDialogReceiver();

            synchronized (this) {
                final Intent errorIntent = new Intent(this, TCMDialogActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                errorIntent.putExtra("DIALOG_TEXT", bbErrorCode + " " + intent.getStringExtra("bbErrorMessage"));
                errorIntent.putExtra("OK_BUTTON_TEXT", "Reintentar");
                errorIntent.putExtra("CANCEL_BUTTON_TEXT", "Cancelar");
                // Sequence 1 marks the retry dialog: confirming reprints the same voucher and
                // cancelling ends the reprint.
                errorIntent.putExtra("DIALOG_SEQ_NO", 1);
                startActivity(errorIntent);
            }
        }
    }

    /**
     * Uses the static manager set by initErrorReceiver, so it must have run once before this is
     * called.
     */
    public void unregisterReceivers(){
        lbmError.unregisterReceiver(errorReceiver);
        areReceiversRegistered = false;
    }

}
