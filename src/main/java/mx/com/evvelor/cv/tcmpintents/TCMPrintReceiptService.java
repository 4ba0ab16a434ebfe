/*
 * Prints a payment receipt on a Bluetooth printer from the JSON payment response carried in the
 * incoming intent, then asks on the pinpad display and on screen whether to print a customer copy.
 * onHandleIntent saves the raw response, voucher type and origin to shared preferences, parses the
 * JSON into static state, registers an error receiver, and then either opens the device picker or
 * calls imprimirTicket. imprimirTicket builds a BAPrint command block by block and sends the
 * framed logo and text in one socket write. Printer errors 19 or 40 open a retry dialog, and
 * dialog answers come back as local broadcasts whose receiver reprints from the static jo and
 * tipoVoucher.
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
 * {@link IntentService} that prints the payment receipt on the Bluetooth printer
 * and offers to print the customer copy.
 */
public class TCMPrintReceiptService extends IntentService {
    /**
     * Set from the FORCE_RECONNECT extra on each request and false when the extra is absent.
     */
    private boolean forceReconnect = false;
    /**
     * Picks the receipt layout: "OTHER" gives the swiped-card layout, "EMV" adds AID and ARQC
     * lines, and any other value gets the card layout without them. It is only overwritten when
     * the intent has an Origin extra, so otherwise it keeps the value from an earlier intent on
     * the same instance, or stays empty.
     */
    private String origin = "";

    /**
     * Sent with sendBroadcast, not the local manager, and only from connectBT.
     */
    Intent returnIntent = new Intent("mx.com.evvelor.cv.tcmpintents.RECEIPT_PRINT_ACTION");

    private String appId;
    /**
     * Static so the dialog receiver can reprint the same response after onHandleIntent has
     * returned.
     */
    private static JsonObject jo;
    private static String tipoVoucher;
    /**
     * Tracks whether the static errorReceiver is registered, across service instances.
     */
    private static boolean areReceiversRegistered = false;
    /**
     * Once true, imprimirTicket no longer asks for another copy.
     */
    private static boolean customerPrinted;

    /**
     * Public name of the preferences file that holds the last ticket.
     */
    public static final String MY_PREFS_NAME = "SavedTicket";

    public TCMPrintReceiptService() {
        super("TCMPrintReceiptService");
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        // Gets data from the incoming Intent

        appId = workIntent.getStringExtra("APP_ID");

        if(workIntent.hasExtra("Origin")) {
            origin = workIntent.getStringExtra("Origin");
        }

        // Reset on every request so a customer label or printed flag from an earlier payment does
        // not carry over.
        this.tipoVoucher = "";
        this.customerPrinted = false;

        // Clearing and committing first leaves only the three keys written below; commit writes
        // synchronously.
        SharedPreferences preferences = getSharedPreferences(this.MY_PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.commit();

        SharedPreferences preferences_ = getSharedPreferences(this.MY_PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor_ = preferences_.edit();
        // Stores the raw JSON string; ticket_tipo gets the raw extra, while the tipoVoucher field
        // falls back to an empty string.
        editor_.putString("ticket_response", workIntent.getStringExtra("mx.com.evvelor.cv.helperobjects.TCMPaymentEMVResponse"));
        editor_.putString("ticket_tipo", workIntent.getStringExtra("tipoVoucher"));
        editor_.putString("ticket_origin", origin);
        editor_.commit();

        JsonParser parser = new JsonParser();
        // A missing or non-object response throws here, before any receiver is registered.
        jo = parser.parse(workIntent.getStringExtra("mx.com.evvelor.cv.helperobjects.TCMPaymentEMVResponse")).getAsJsonObject();
        if (workIntent.hasExtra("tipoVoucher")) {
            tipoVoucher = workIntent.getStringExtra("tipoVoucher");
        }

        Log.d("TCMPrintReceiptService", "areReceiversRegistered:" + this.areReceiversRegistered);

        // The flag is static and survives service instances. An error receiver left by an earlier
        // request belongs to that request's service, so it is released and this one registers its
        // own.
        if(this.areReceiversRegistered) unregisterReceivers();
        if(!this.areReceiversRegistered) {
            initErrorReceiver();
            areReceiversRegistered = true;
        }

        // When the extra is absent, false keeps the normal print path.
        forceReconnect = workIntent.getBooleanExtra("FORCE_RECONNECT",false);
        // Without a pinpad, or when a reconnect is asked for, the picker opens instead of printing.
        if (!Global.btConnected || forceReconnect) {
            connectBT();
            return;
        }

        try {
            // An IOException while building the byte stream is only logged; nothing is broadcast
            // back.
            imprimirTicket(jo, tipoVoucher);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the picker as a new task, since a service has no activity stack, reports the status
     * through returnIntent and releases the error receiver. Nothing is printed in this request, so
     * the caller has to send the intent again after connecting.
     */
    private void connectBT() {
        Intent intent = new Intent(this, PickABT.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

        returnIntent.putExtra("BT_STATUS_RESPONSE","PINPAD NO CONECTADA. POR FAVOR REINTENTE");
        sendBroadcast(returnIntent);

        this.unregisterReceivers();
    }

    /**
     * Status code 0 selects one of the two success layouts; any other code prints the code, the
     * message and, if present, the ticket details. Every path leaves its last text pending for the
     * createPrintCommand after the branches, then frames and sends it and, on the first copy, asks
     * for the customer copy.
     */
    private void imprimirTicket(JsonObject jo, String tipoVoucher) throws IOException {

        Log.d("PRINT RECEIPT", "Tipo voucher: " + tipoVoucher + "->" + jo.toString());
        TCMStatus status = TCMContentResponse.jsonToTCMStatus(jo);

        //Create a custom print command for the bbva bancomer ticket
        BAPrint myTicket = new BAPrint();
        int resId = this.getResources().getIdentifier("bbva_bancomer_ticket", "drawable", this.getPackageName());
        Bitmap myImage = BitmapFactory.decodeResource(this.getResources(), resId);

        if (status.getCode() == 0) {
            // Both success layouts need a ticket object, so this read comes before the origin
            // check, and a response without one throws here.
            JsonObject joTicket = jo.get("ticket").getAsJsonObject();

            // Printer setup: language, character size and justification
            myTicket.setPrinterLanguage(TCMPrintExtra.LANGUAGE_SPANISH);
            myTicket.setCharPrintSize(TCMPrintExtra.FONT_48PX);
            myTicket.setPrintJutification(TCMPrintExtra.Align_CENTER);
            // The voucher type is the first line of every success receipt.
            String printText = tipoVoucher + "\n\n";

            if (origin.equals("OTHER")) {
                printText += "FECHA/HORA " + getString(jo, "paymentDate") + "\n\n";
                printText += "TARJETA DESLIZADA";
                myTicket.setLineaImpresion(printText);

                // The size is changed between setting the text and createPrintCommand. It is then
                // put back to FONT_48PX for the following lines.
                myTicket.setCharPrintSize(TCMPrintExtra.FONT_24PX);
                myTicket.createPrintCommand();
                myTicket.setCharPrintSize(TCMPrintExtra.FONT_48PX);

                // Only the card's last digits come from the response; the masked groups are fixed
                // text.
                printText = "**** **** **** " + getString(jo, "cc") + "\n";
                printText += "APROBACION: " + getString(jo, "authCode") + " " + "\n";
                myTicket.setLineaImpresion(printText);

                myTicket.createPrintCommand();
                // Amount and reference are left aligned, and the amount uses the taller font.
                myTicket.setPrintJutification(TCMPrintExtra.Align_LEFT);
                myTicket.setCharPrintSize(TCMPrintExtra.FONT_48PX_HEIGHT);
                myTicket.setLineaImpresion("IMPORTE:         $" + getString(jo, "amount") + " " + "M.N");
                myTicket.createPrintCommand();
                myTicket.setCharPrintSize(TCMPrintExtra.FONT_24PX);
                myTicket.setLineaImpresion("REFERENCIA:" + getString(jo, "transactionId"));
                myTicket.createPrintCommand();

                myTicket.setPrintJutification(TCMPrintExtra.Align_CENTER);
                printText = "'USA SIEMPRE' TU TARJETA BANCOMER" + "\n";
                printText += "TE OFRECE LOS MEJORES BENEFICIOS" + "\n\n\n";
                printText += "FIRMA:___________________________" + "\n";
                printText += "               TITULAR" + "\n\n";
                printText += "PAGARE NEGOCIABLE UNICAMENTE CON" + "\n" + "INSTITUCIONES DE CREDITO" + "\n\n";
                printText += "\n" + "v1.5" + "\n\n\n\n\n\n\n";

                // This closing block stays pending until the createPrintCommand after the
                // branches.
                myTicket.setLineaImpresion(printText);
            } else {
                printText += getString(joTicket, "comercio");
                // Dashes in the address become line breaks, so "CALLE 1-CENTRO" prints as two
                // lines.
                printText += "\n" + getString(joTicket, "direccion").replaceAll("-", "\n") + "\n\n";
                printText += "AFILIACION: " + getString(joTicket, "afiliacion") + "  " + getString(joTicket, "serie") + "\n";
                printText += "FECHA ";
                printText += getString(joTicket, "fechaTransaccion");
                printText += "     HORA ";
                printText += getString(joTicket, "horaTransaccion") + "\n";
                myTicket.setLineaImpresion(printText);

                myTicket.setCharPrintSize(TCMPrintExtra.FONT_24PX);
                myTicket.createPrintCommand();
                myTicket.setCharPrintSize(TCMPrintExtra.FONT_48PX);

                printText = getString(joTicket, "tipoOperacion");

                String tarjeta = "";
                String aid = "";

                try {
                    // Card number and AID come from the card session in Global.globalEMV when one
                    // exists; if it is null or reading it throws, the ticket's tarjeta and "-" are
                    // used.
                    tarjeta = Global.globalEMV != null ? Global.globalEMV.getMaskedPan() : getString(joTicket,"tarjeta");
                    aid = Global.globalEMV != null ? Global.globalEMV.getAID() : "-";
                }catch (Exception e) {
                    tarjeta = getString(joTicket,"tarjeta");
                    aid = "-";
                }

                myTicket.setLineaImpresion(printText + "\n " + tarjeta + " ");
                myTicket.createPrintCommand();

                myTicket.setCharPrintSize(TCMPrintExtra.FONT_24PX);
                myTicket.setLineaImpresion(getString(joTicket, "emisor"));
                myTicket.createPrintCommand();
                myTicket.setCharPrintSize(TCMPrintExtra.FONT_48PX_WIDTH);
                myTicket.setLineaImpresion(getString(joTicket, "tipoPago"));
                myTicket.createPrintCommand();
                myTicket.setPrintJutification(TCMPrintExtra.Align_LEFT);
                myTicket.setCharPrintSize(TCMPrintExtra.FONT_48PX_HEIGHT);

                myTicket.setLineaImpresion("IMPORTE:        $" + getString(jo, "amount") + " " + getString(joTicket, "moneda") + " " + "");
                myTicket.createPrintCommand();
                myTicket.setCharPrintSize(TCMPrintExtra.FONT_48PX);
                myTicket.setLineaImpresion("APROBACION: " + getString(joTicket, "autorizacion") + " " + "");
                myTicket.createPrintCommand();
                myTicket.setCharPrintSize(TCMPrintExtra.FONT_24PX);

                // Unlike getString, this reads transactionId directly, so the key must be present
                // and hold a value.
                String folio = jo.get("transactionId").getAsString();
                if (origin.equals("EMV")) {
                    myTicket.setLineaImpresion("FOLIO:" + folio + "\n" + "REF:" + getString(joTicket, "referencia") + "\n" + "AID: " + aid + "\n" + "ARQC: " + getString(joTicket, "criptograma") + "\n");
                } else {
                    myTicket.setLineaImpresion("FOLIO:" + folio + "\n" + "REF:" + getString(joTicket, "referencia") + "\n");
                }
                myTicket.createPrintCommand();

                myTicket.setPrintJutification(TCMPrintExtra.Align_CENTER);
                printText = "'USA SIEMPRE' TU TARJETA BANCOMER" + "\n";
                printText += "TE OFRECE LOS MEJORES BENEFICIOS" + "\n\n\n";

                String titular_str = getString(joTicket,"titular");
                // Matches the "null" placeholder from getString, so a missing holder name prints
                // as TITULAR.
                if(titular_str == null || titular_str.equals("null")) { titular_str = "TITULAR"; }

                // The signature text and holder name are printed only when the ticket has a firma
                // key.
                if (joTicket.has("firma")) {
                    printText += getString(joTicket, "firma") + "\n";
                    printText += "    " + titular_str + "\n\n";
                }

                printText += "PAGARE NEGOCIABLE UNICAMENTE CON" + "\n" + "INSTITUCIONES DE CREDITO" + "\n\n";
                printText += "\n" + "v1.5" + "\n\n\n\n\n\n\n";
                myTicket.setLineaImpresion(printText);
            }

        } else {
            String printText = "C\ufffdDIGO: " + status.getCode().toString() + "\n"  +
                    "MENSAJE: " + status.getMessage();
            Log.d("MESSAGE", status.getMessage());

            myTicket.setCharPrintSize(TCMPrintExtra.FONT_32PX);
            myTicket.setPrintJutification(TCMPrintExtra.Align_LEFT);
            // When a ticket object exists, this text is replaced below by a string built on the
            // same code and message lines with the ticket details appended.
            myTicket.setLineaImpresion(printText);

            if (jo.has("ticket")) {
                JsonObject joTicket = jo.get("ticket").getAsJsonObject();


                printText += "\n\nAFILIACION: ";
                printText += getString(joTicket, "afiliacion");
                printText += "  " + getString(joTicket, "serie") + "\n";
                printText += "FECHA ";
                printText += getString(joTicket, "fechaTransaccion");
                printText += "     HORA ";
                printText += getString(joTicket, "horaTransaccion") + "\n";
                printText += "IMPORTE:         $" + getString(jo, "amount") + " " + getString(joTicket, "moneda") + "\n";

                // Prefers the card session's masked number over the ticket's, as the success
                // layout does.
                String tarjeta = Global.globalEMV != null ? Global.globalEMV.getMaskedPan() : getString(joTicket,"tarjeta");

                printText += "TARJETA: " + tarjeta;

                myTicket.setLineaImpresion(printText);
            }
        }
        myTicket.createPrintCommand();
        // Logo and text are framed separately with type byte 0x44 and offset 0, then joined so the
        // logo precedes the text in a single sendSocketMsg call.
        byte[] sendimage = PocketPos.FramePack((byte) 0x44, myTicket.PrintImage(myImage), 0x00, myTicket.PrintImage(myImage).length);
        byte[] senddata = PocketPos.FramePack((byte) 0x44, myTicket.getCommand(), 0x00, myTicket.getCommand().length);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        outputStream.write(sendimage);
        outputStream.write(senddata);
        BlueToothService.sendSocketMsg(outputStream.toByteArray());

        // On the first copy this asks for the customer copy; the reprint from the dialog has
        // customerPrinted set and ends here.
        if(!customerPrinted) {
            requestPrintCustomer();
        }
    }

    /**
     * A missing key or a JSON null yields the text "null", which is then printed as is.
     */
    private String getString(JsonObject joTicket, String name) {
        // Keys are looked up per call, so the same helper serves both the response and its ticket
        // object.
        JsonElement obj = joTicket.has(name) ? joTicket.get(name) : null;
        return obj == null || obj.isJsonNull() ? "null" : obj.getAsString();
    }

    /**
     * The dialog receiver is registered before the prompt is shown so the answer is not missed.
     * The question appears on the pinpad display and in TCMDialogActivity, tagged with sequence
     * number 2 so the receiver can tell it from a retry.
     */
    private void requestPrintCustomer() {
        this.initDialogReceiver();

        BADisplay msrMessage = new BADisplay();
        msrMessage.setLine2("Imprimir");
        msrMessage.setLine3("copia cliente?");
        BlueToothService.sendSocketMsg(msrMessage.createBADisplayCommand());

        synchronized(this) {
            Intent dialogIntent = new Intent(this, TCMDialogActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            dialogIntent.putExtra("DIALOG_TEXT", "\ufffdImprimir copia cliente?");
            dialogIntent.putExtra("OK_BUTTON_TEXT","SI");
            dialogIntent.putExtra("CANCEL_BUTTON_TEXT","NO");
            dialogIntent.putExtra("DIALOG_SEQ_NO",2);
            startActivity(dialogIntent);
        }
    }

    /**
     * Lets only the first error 19 or 40 open a retry dialog; a dialog answer resets it.
     */
    protected boolean bbErrorReceived = false;
    /**
     * Values expected in the TCM_DIALOG_RESULT extra of the dialog broadcast.
     */
    private static final int DIALOG_OK=1;
    private static final int DIALOG_CANCEL=2;
    private int dialogResponse;
    /**
     * Managers and receivers are static so a later instance can unregister what an earlier one
     * registered.
     */
    private static LocalBroadcastManager lbmError;
    private static LocalBroadcastManager lbmDialog;
    private static BroadcastReceiver errorReceiver;
    private static BroadcastReceiver dialogReceiver;


    /**
     * Listens for BBACTION local broadcasts and hands each to processBroadcastReceiver. It
     * overwrites the static errorReceiver without unregistering it, so onHandleIntent releases any
     * earlier one first.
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

    /**
     * Replaces the single static dialog receiver with a new one that handles either dialog:
     * sequence 1 for a printer error retry, sequence 2 for the customer copy.
     */
    protected void initDialogReceiver() {
        lbmDialog = LocalBroadcastManager.getInstance(this);
        // Only one dialog receiver is live, so one answer is handled once.
        lbmDialog.unregisterReceiver(dialogReceiver);
        dialogReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                /* Obtener valor del botón seleccionado y seguir imprimiendo ticket */
                int seqNo = intent.getIntExtra("DIALOG_SEQ_NO",0);
                // The default 0 matches neither dialog, so it is handled like a retry answer.
                Log.d("TCMPrinteReceiptService", "Dialog SEQ_NO:" + seqNo);

                // A missing result counts as DIALOG_CANCEL.
                dialogResponse = intent.getIntExtra("TCM_DIALOG_RESULT",DIALOG_CANCEL);  //Botón cancel is default
                // Cleared so a printer error during the reprint can open a new retry dialog.
                bbErrorReceived = false;


                // A retry (sequence 1) reprints the same voucher type; only the customer copy
                // (sequence 2) is labelled as such.
                if (dialogResponse == DIALOG_OK) {
                    if(seqNo == 2) {
                        tipoVoucher = "C-L-I-E-N-T-E";
                        customerPrinted = true;
                    }

                    try {
                        // For a retry of the first copy customerPrinted is still false, so the
                        // reprint asks for the customer copy again.
                        imprimirTicket(jo, tipoVoucher);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // After the reprint the error receiver is released and the static flag
                    // cleared, so the next payment registers it again. A customer-copy prompt
                    // the reprint opened keeps its own new dialog receiver.
                    unregisterReceivers();
                    lbmDialog.unregisterReceiver(this);
                } else {
                    // Declining the customer copy or cancelling a retry ends the print and
                    // releases the error receiver.
                    unregisterReceivers();

                    if(seqNo != 2) {
                        lbmDialog.unregisterReceiver(this);
                    }
                }

                lbmDialog.unregisterReceiver(this);
            }
        };
        lbmDialog.registerReceiver(dialogReceiver, new IntentFilter("mx.com.evvelor.cv.tcmpintents.DIALOG_RESULT_ACTION"));
    }

    /**
     * Only codes "19" and "40" open the retry dialog, and bbErrorCode must be present because
     * equals is called on it. The dialog shows the code and the error message and is tagged with
     * sequence number 1.
     */
    protected void processBroadcastReceiver(Intent intent) {

        final String bbErrorCode = intent.getStringExtra("bbErrorCode");

        if (! bbErrorReceived && (bbErrorCode.equals("19") || bbErrorCode.equals("40"))) {
            bbErrorReceived = true;
            this.initDialogReceiver();

            synchronized(this) {
                Intent dialogIntent = new Intent(this, TCMDialogActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                dialogIntent.putExtra("DIALOG_TEXT", bbErrorCode + " " + intent.getStringExtra("bbErrorMessage"));
                dialogIntent.putExtra("OK_BUTTON_TEXT","Reintentar");
                dialogIntent.putExtra("CANCEL_BUTTON_TEXT", "Cancelar");
                dialogIntent.putExtra("DIALOG_SEQ_NO",1);
                startActivity(dialogIntent);
            }
        }
    }

    /**
     * Needs initErrorReceiver to have run, since lbmError is set there. It releases only the error
     * receiver, not the dialog receiver.
     */
    public void unregisterReceivers() {
        lbmError.unregisterReceiver(errorReceiver);
        areReceiversRegistered = false;
    }

    /**
     * Scales by 10 to the power of places, rounds to the nearest long and scales back:
     * round(12.3456, 2) gives 1234.56, then 1235, then 12.35. Negative places throw
     * IllegalArgumentException.
     */
    public static double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        long factor = (long) Math.pow(10, places);
        value = value * factor;
        long tmp = Math.round(value);
        return (double) tmp / factor;
    }
}
