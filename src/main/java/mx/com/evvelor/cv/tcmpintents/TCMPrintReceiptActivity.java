/*
 * Prints a card-payment receipt on a Bluetooth printer and returns the formatted text to the
 * caller. The launching intent picks one of two paths. A payment-response JSON extra is printed
 * right away by imprimirTicket. A print-ticket request extra is instead sent through
 * TCMRemoteFacade, and the listener builds ticketFormateado from the reply, prints it and
 * finishes. Both paths end in finish_and_return_data, which puts ticketFormateado, or an empty
 * string, into the result intent.
 */
package mx.com.evvelor.cv.tcmpintents;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import mx.com.evvelor.blueadquira.BlueToothService;
import mx.com.evvelor.blueadquira.global.Global;
import mx.com.evvelor.blueadquira.pockdata.PocketPos;
import mx.com.evvelor.blueadquira.primitives.BAPrint;
import mx.com.evvelor.cv.helperobjects.TCMPrintExtra;
import mx.com.evvelor.cv.helperobjects.TCMPrintTicketRequest;
import mx.com.evvelor.cv.helperobjects.TCMPrintTicketResponse;
import mx.com.evvelor.cv.helperobjects.TCMRequest;
import mx.com.evvelor.cv.helperobjects.TCMResponse;
import mx.com.evvelor.cv.helperobjects.TCMStatus;
import mx.com.evvelor.cv.helperservices.AbstractResponseListener;
import mx.com.evvelor.cv.helperservices.TCMContentResponse;
import mx.com.evvelor.cv.helperservices.TCMRemoteFacade;

/**
 * The fields are filled from the launching intent in onCreate and read later by the asynchronous
 * listener and the result method, so they hold state across the request and its callback.
 */
public class TCMPrintReceiptActivity extends TCMAbstractActivity {


    /**
     * Set only on the request path; staying null is what tells onCreate to finish at once after a
     * direct print.
     */
    private TCMPrintTicketRequest print_ticket_request;
    /**
     * Written only by the remote-success listener, so it stays null on the direct-print path and
     * the result carries an empty string.
     */
    private String ticketFormateado;
    private TCMPrintExtra print_extras;
    /**
     * Defaults to empty so that with no Origin extra the equals check in imprimirTicket chooses
     * the full non-SWIPE layout.
     */
    private String origin = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tcmprint_receipt);

        Intent intent = getIntent();
        TextView txtField = (TextView) findViewById(R.id.txtBluetooth);
        if (intent.hasExtra("Origin")) {
            origin = intent.getStringExtra("Origin");
        }
        // The payment-response path prints synchronously, before the null check below finishes the
        // activity.
        if (intent.hasExtra("mx.com.evvelor.cv.helperobjects.TCMPaymentEMVResponse")) {
            // The literal text "null" is the default, so a missing voucher type prints as the word
            // null on the first line.
            String tipoVoucher = "null";
            // The extra must parse to a JSON object; the cast fails for arrays or primitives.
            JsonObject jo = (JsonObject) new JsonParser().
                    parse(intent.getStringExtra("mx.com.evvelor.cv.helperobjects.TCMPaymentEMVResponse"));
            if (intent.hasExtra("tipoVoucher")) {
                tipoVoucher = intent.getStringExtra("tipoVoucher");
            }
            imprimirTicket(jo, tipoVoucher);
        } else if (intent.hasExtra("tcm_print_ticket_request")) {
            // On this path onCreate does not finish; the remote listener finishes once the reply
            // arrives.
            print_ticket_request = new TCMPrintTicketRequest(intent.getStringExtra("tcm_print_ticket_request"));
            print_extras = new TCMPrintExtra(intent.getStringExtra("tcm_print_extras"));
            executePrintTicketService(print_extras);
        }
        // Covers both the direct-print path and an intent with neither extra; in the second case
        // the caller gets an empty receipt string.
        if (print_ticket_request == null) finish_and_return_data();


        // Lets the user leave while waiting for the remote reply; the result then holds whatever
        // ticketFormateado is at that moment.
        Button btnExitPrintReceipt = (Button) findViewById(R.id.btnExitPrintReceipt);
        btnExitPrintReceipt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish_and_return_data();
            }
        });
    }


    /**
     * The print settings come from the caller's extras, while credentials, token and transaction
     * id come from the stored request; the listener prints with those settings only after a
     * successful reply.
     */
    private void executePrintTicketService(final TCMPrintExtra print_extras) {


        AbstractResponseListener listener = new AbstractResponseListener() {
            @Override
            public void invocationSuccessful(TCMResponse response) {
                System.out.println("response: " + response);
                // The raw response text is converted into a ticket object whose getters feed the
                // receipt template below.
                TCMPrintTicketResponse tr = TCMContentResponse.jsonToTicketResponse(response.getResponse());
                // formatea la respuesta del ticket a mostrar
                ticketFormateado =
                        "Raz\uFFFDn Social: " + tr.getRazonSocial() + "\n"
                                + "Comercio: " + tr.getComercio() + "\n"
                                + "Direcci\uFFFDn: " + tr.getDireccion() + "\n\n"
                                + "Afiliacion: " + tr.getAfiliacion() + " - Terminal: " + tr.getSerie() + "\n\n"
                                + "Emisor: " + tr.getEmisor() + "\n\n"
                                + "FECHA: " + tr.getFechaTransaccion() + " - HORA: " + tr.getHoraTransaccion() + "\n\n"
                                + "N\uFFFDmero Tarjeta: " + tr.getTarjeta() + "\n\n"
                                + "VENC: ??? - Modo Ingreso: " + tr.getTipoPago() + "\n\n"
                                + "Tipo de Operaci\uFFFDn: " + tr.getTipoOperacion() + "\n\n"
                                + "TOTAL: $" + tr.getMonto() + " M.N.\n\n"
                                + "Aprobaci\uFFFDn: " + tr.getAutorizacion() + "\n"
                                + "REF: " + tr.getReferencia() + "\n"
                                + "ARQC: (CRIPTOGRAMA)\n\n"
                                + "Firma: " + tr.getFirma() + "\n"
                                + "Titular Tarjeta: " + tr.getTitular() + "\n"
                                + "Tipo Plan: ???\n\n"
                                + "PAGARE NEGOCIABLE UNICAMENTE CON INSTRUCCIONES DE CR\uFFFDDITO\n\n"
                                + "POR ESTE PAGARE ME OBLIGO INCONDICIONALMENTE A PAGAR LA ORDEN DEL BANCO "
                                + "ACREDITANTE EL IMPORTE DE ESTE TITULO. ESTE PAGARE PROCEDE DEL CONTRATO "
                                + "DE APERTURA DE CR\uFFFDDITO QUE EL BANCO ACREDITANTE Y QUE EL TARJETAHABIENTE TIENE CELEBRADO";

                // Printing comes before finishing, so the returned text matches what was sent to
                // the printer.
                printTestTicket(print_extras);
                finish_and_return_data();
            }

            // Unlike imprimirTicket, this sends the whole receipt as one block, uses the caller's
            // language, size and alignment, and does not check Global.btConnected.
            private void printTestTicket(TCMPrintExtra print_extras) {
                //Test Print
                BAPrint myTicket = new BAPrint();
                myTicket.setLineaImpresion(ticketFormateado);
                myTicket.setPrinterLanguage(print_extras.getPrinterLanguage());
                myTicket.setCharPrintSize(print_extras.getCharPrintSize());
                myTicket.setPrintJutification(print_extras.getPrintJutification());
                myTicket.createPrintCommand();
                // Frames the command bytes from index 0 up to getOffset with a fixed command byte
                // and sends them over the Bluetooth socket.
                byte[] senddata = PocketPos.FramePack((byte) 0x44, myTicket.getCommand(), 0, myTicket.getOffset());
                BlueToothService.sendSocketMsg(senddata);
            }

            // Leaving this empty means a failed call neither prints nor finishes; the activity
            // stays open until the exit button is pressed.
            @Override
            public void invocationError(IntentService service, TCMResponse response) {
            }
        };

        TCMRemoteFacade rf = new TCMRemoteFacade(listener, this);
        // A fresh request is built from only four fields of the incoming one, so nothing else from
        // the caller's request reaches the remote call.
        TCMPrintTicketRequest ticketRequest = new TCMPrintTicketRequest(
                print_ticket_request.getUser(),
                print_ticket_request.getPassword(),
                print_ticket_request.getToken(),
                print_ticket_request.getIdTransaccion()
        );
        rf.execute(ticketRequest);
    }

    private void finish_and_return_data() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("result", "true from print");
        // Maps a null receipt to an empty string so callers always get a non-null extra.
        returnIntent.putExtra("print_receipt_response", (ticketFormateado == null) ? "" : ticketFormateado);
        setResult(RESULT_OK, returnIntent);
        finish();
    }


    /**
     * The text is sent as a series of blocks. Each createPrintCommand call fixes the current line
     * with the size and alignment set just before it, which is why the size is often changed right
     * after a call. The final block is fixed at the shared call after the branches.
     */
    private void imprimirTicket(JsonObject jo, String tipoVoucher) {
        Log.d("PRINT RECEIPT", "Tipo voucher: " + tipoVoucher + "->" + jo.toString());
        // With no Bluetooth connection nothing is built or sent, only logged; onCreate still
        // finishes the activity afterwards.
        if (Global.btConnected) {
            TCMStatus status = TCMContentResponse.jsonToTCMStatus(jo);
            BAPrint myTicket = new BAPrint();
            // A status code of 0 means approval and prints the full receipt; any other code prints
            // an error slip.
            if (status.getCode() == 0) {
                JsonObject joTicket = ((JsonObject) jo.get("ticket"));
                myTicket.setPrinterLanguage(TCMPrintExtra.LANGUAGE_SPANISH);
                myTicket.setCharPrintSize(TCMPrintExtra.FONT_48PX);
                myTicket.setPrintJutification(TCMPrintExtra.Align_CENTER);
                Bitmap myImage = BitmapFactory.decodeResource(getResources(), R.drawable.bbva_bancomer);
                myTicket.PrintImage(myImage);
                String printText = tipoVoucher + "\n\n";
                // SWIPE receipts read flat top-level fields of the response (paymentDate, cc,
                // authCode, amount, transactionId), while the other layout reads the nested ticket
                // object.
                if (!origin.equals("SWIPE")) {
                    printText += getString(joTicket, "comercio");
                    // Each hyphen in the address starts a new line; for example "Calle 1-Centro"
                    // prints as "Calle 1" and "Centro" on separate lines.
                    printText += "\n" + getString(joTicket, "direccion").replaceAll("-", "\n") + "\n\n";
                    printText += "AFILIACION: " + getString(joTicket, "afiliacion") + "  " + getString(joTicket, "serie") + "\n";
                    printText += "FECHA " + getString(joTicket, "fechaTransaccion") + "     HORA " + getString(joTicket, "horaTransaccion") + "\n";
                    myTicket.setLineaImpresion(printText);
                    myTicket.setCharPrintSize(TCMPrintExtra.FONT_24PX);
                    myTicket.createPrintCommand();
                    myTicket.setCharPrintSize(TCMPrintExtra.FONT_48PX);
                    printText = getString(joTicket, "tipoOperacion");
                    String tarjeta;
                    String aid;
                    try {
                        // The card number and AID from the in-memory EMV data take priority; if
                        // there is none, or reading it throws, the JSON card number and the
                        // placeholder "-" are used instead.
                        tarjeta = (Global.globalEMV != null) ? Global.globalEMV.getMaskedPan() : getString(joTicket, "tarjeta");
                        aid = (Global.globalEMV != null) ? Global.globalEMV.getAID() : "-";
                    } catch (Exception e) {
                        tarjeta = getString(joTicket, "tarjeta");
                        aid = "-";
                    }
                    printText += "\n" + tarjeta;
                    myTicket.setLineaImpresion(printText);
                    myTicket.createPrintCommand();
                    myTicket.setCharPrintSize(TCMPrintExtra.FONT_24PX);
                    myTicket.setLineaImpresion(getString(joTicket, "emisor"));
                    myTicket.createPrintCommand();
                    myTicket.setCharPrintSize(TCMPrintExtra.FONT_48PX_WIDTH);
                    myTicket.setLineaImpresion(getString(joTicket, "tipoPago"));
                    myTicket.createPrintCommand();
                    // The amount line switches to left alignment; alignment goes back to centre
                    // before the closing text.
                    myTicket.setPrintJutification(TCMPrintExtra.Align_LEFT);
                    myTicket.setCharPrintSize(TCMPrintExtra.FONT_48PX_HEIGHT);
                    myTicket.setLineaImpresion("IMPORTE:         $" + getString(joTicket, "total") + " " + getString(joTicket, "moneda"));
                    myTicket.createPrintCommand();
                    myTicket.setCharPrintSize(TCMPrintExtra.FONT_24PX);
                    myTicket.setLineaImpresion("BC  I@1  000023  000303");
                    myTicket.createPrintCommand();
                    myTicket.setCharPrintSize(TCMPrintExtra.FONT_48PX);
                    myTicket.setLineaImpresion("APROBACION: " + getString(joTicket, "autorizacion"));
                    myTicket.createPrintCommand();
                    myTicket.setCharPrintSize(TCMPrintExtra.FONT_24PX);
                    myTicket.setLineaImpresion("REF:" + getString(joTicket, "referencia") + "\nAID: " + aid + "\nARQC: " + getString(joTicket, "criptograma") + "\n");
                    myTicket.createPrintCommand();

                    myTicket.setPrintJutification(TCMPrintExtra.Align_CENTER);
                    printText = "'USA SIEMPRE' TU TARJETA BANCOMER\n";
                    printText += "TE OFRECE LOS MEJORES BENEFICIOS\n\n\n";
                    printText += "FIRMA:___________________________\n";
                    printText += "    " + getString(joTicket, "titular") + "\n\n";
                    printText += "PAGARE NEGOCIABLE UNICAMENTE CON\n" +
                            "INSTITUCIONES DE CREDITO\n\n";

                    // This footer is not fixed here; the createPrintCommand after the branches
                    // prints it with the FONT_24PX size still in effect.
                    myTicket.setLineaImpresion(printText);

                } else {
                    printText += "FECHA/HORA " + getString(jo, "paymentDate") + "\n\n";
                    printText += "TARJETA DESLIZADA";
                    myTicket.setLineaImpresion(printText);

                    myTicket.setCharPrintSize(TCMPrintExtra.FONT_24PX);
                    myTicket.createPrintCommand();

                    myTicket.setCharPrintSize(TCMPrintExtra.FONT_48PX);
                    // Three masked groups come first, then the value of the "cc" field as it
                    // stands.
                    printText = "**** **** **** " + getString(jo, "cc") + "\n";

                    printText += "APROBACION: " + getString(jo, "authCode") + "\n";


                    myTicket.setLineaImpresion(printText);


                    myTicket.createPrintCommand();

                    myTicket.setPrintJutification(TCMPrintExtra.Align_LEFT);
                    myTicket.setCharPrintSize(TCMPrintExtra.FONT_48PX_HEIGHT);
                    myTicket.setLineaImpresion("IMPORTE:         $" + getString(jo, "amount") + " M.N");

                    myTicket.createPrintCommand();
                    myTicket.setCharPrintSize(TCMPrintExtra.FONT_24PX);
                    myTicket.setLineaImpresion("REFERENCIA:" + getString(jo, "transactionId"));
                    myTicket.createPrintCommand();
                    myTicket.setPrintJutification(TCMPrintExtra.Align_CENTER);
                    printText = "'USA SIEMPRE' TU TARJETA BANCOMER\n";
                    printText += "TE OFRECE LOS MEJORES BENEFICIOS\n\n\n";
                    printText += "FIRMA:___________________________\n";
                    printText += "               TITULAR\n\n";
                    printText += "PAGARE NEGOCIABLE UNICAMENTE CON\n" +
                            "INSTITUCIONES DE CREDITO\n\n";


                    // Fixed by the shared createPrintCommand below, at the size and alignment set
                    // just above.
                    myTicket.setLineaImpresion(printText);
                }
            } else {
                // Error slip: first the code and message at 32px, left-aligned.
                String printText = "C\uFFFDDIGO: " + status.getCode().toString() + "\nMENSAJE: " + status.getMessage();
                Log.d("MESSAGE", status.getMessage());
                myTicket.setCharPrintSize(TCMPrintExtra.FONT_32PX);
                myTicket.setPrintJutification(TCMPrintExtra.Align_LEFT);
                myTicket.setLineaImpresion(printText);
                // If the response still carries a ticket, the text set just above is replaced by a
                // longer one that adds affiliation, date, amount and card; for example code 5 with
                // message "X" prints "CÓDIGO: 5", "MENSAJE: X" and then those lines.
                if (jo.has("ticket")) {
                    JsonObject joTicket = ((JsonObject) jo.get("ticket"));
                    printText += "\n\nAFILIACION: " + getString(joTicket, "afiliacion") + "  " + getString(joTicket, "serie") + "\n";
                    printText += "FECHA " + getString(joTicket, "fechaTransaccion") + "     HORA " + getString(joTicket, "horaTransaccion") + "\n";
                    printText += "IMPORTE:         $" + getString(joTicket, "total") + " " + getString(joTicket, "moneda") + "\n";
                    String tarjeta = (Global.globalEMV != null) ? Global.globalEMV.getMaskedPan() : getString(joTicket, "tarjeta");
                    printText += "TARJETA: " + tarjeta;
                    myTicket.setLineaImpresion(printText);
                }
            }
            // Fixes the last text set in whichever branch ran, then the whole command is framed
            // and sent in one message.
            myTicket.createPrintCommand();
            byte[] senddata = PocketPos.FramePack((byte) 0x44, myTicket.getCommand(), 0, myTicket.getOffset());
            BlueToothService.sendSocketMsg(senddata);
        } else {
            Log.d("PRINT RECEIPT", "Bluetooth no conectado");
        }

    }

    /**
     * Gives the literal string "null" when the key is missing or holds JSON null, so receipts
     * print "null" rather than failing; a nested object or array under the key throws from
     * getAsString.
     */
    private String getString(JsonObject joTicket, String string) {
        JsonElement obj = joTicket.has(string) ? joTicket.get(string) : null;
        return (obj == null || obj.isJsonNull()) ? "null" : obj.getAsString();
    }


}
