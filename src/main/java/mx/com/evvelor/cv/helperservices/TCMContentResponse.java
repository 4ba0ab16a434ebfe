/*
 * Static parsers that turn JSON reply strings from the payment service into typed response
 * objects, mostly with Gson. Most of them read the first element of a status array into a
 * TCMStatus with a numeric code and a message, and the rest of each reply decides which fields are
 * filled. Only the login parser catches exceptions, returning whatever it had filled. The others
 * let a malformed body, a missing required key or a non-numeric code throw to the caller. The
 * class keeps no state of its own apart from two public static ints.
 */
package mx.com.evvelor.cv.helperservices;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Iterator;

import mx.com.evvelor.cv.helperobjects.TCMCancelResponse;
import mx.com.evvelor.cv.helperobjects.TCMLoginResponse;
import mx.com.evvelor.cv.helperobjects.TCMPaymentEMVResponse;
import mx.com.evvelor.cv.helperobjects.TCMPaymentStatusResponse;
import mx.com.evvelor.cv.helperobjects.TCMPaymentSwipeResponse;
import mx.com.evvelor.cv.helperobjects.TCMPrintTicketResponse;
import mx.com.evvelor.cv.helperobjects.TCMSearchTransactionResponse;
import mx.com.evvelor.cv.helperobjects.TCMStatus;
import mx.com.evvelor.cv.helperobjects.TCMTicketResponse;
import mx.com.evvelor.cv.helperobjects.TCMTransactions;

import org.json.JSONException;
import org.json.JSONObject;

public class TCMContentResponse {

    /**
     * Public and non-final, so any code can reassign them; nothing in this class reads them.
     */
    public static int CODE_PAYMENT_SWIPE = 0;
    public static int CODE_PAYMENT_EMV = 1;

    /**
     * Reads the optional auth, token, node and services, then the required status. Everything runs
     * inside one catch-all, so a failure at any step returns the object as filled so far: a body
     * with a token but no status yields a response with that token, no status and no raw JSON.
     */
    public static TCMLoginResponse jsonToLoginResponse(String jsonResponse) {
        
        TCMLoginResponse response = new TCMLoginResponse();
        try {

            // A top-level array or primitive fails this cast, and the exception lands in the outer
            // catch.
            JsonObject jo = (JsonObject) new JsonParser().parse(jsonResponse);

            if (jo.has("auth")) {
                response.setAuth(jo.get("auth").getAsString());
            }

            if (jo.has("token")) {
                response.setToken(jo.get("token").getAsString());
            }

            if (jo.has("node")) {
                response.setNode(jo.get("node").getAsString());
            }
            if (jo.has("services")) {
                // The services object is parsed a second time with org.json to walk its keys. If
                // either parse step fails, the null left behind raises a NullPointerException that
                // the outer catch absorbs.
                JSONObject mainObject = null;
                try {
                    mainObject = new JSONObject(jsonResponse);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                JSONObject uniObject = null;
                try {
                    uniObject = mainObject.getJSONObject("services");

                } catch (JSONException e1) {
                    e1.printStackTrace();
                }

                Iterator<String> iter = uniObject.keys();
                // One row per key, holding the key and the value text in the order the iterator
                // yields them; for {"a":1,"b":{"x":2}} the rows are [a, 1] and [b, {"x":2}].
                String[][] servicios = new String[uniObject.length()][2];

                int cont = 0;
                while (iter.hasNext()) {
                    String key = iter.next();
                    servicios[cont][0] = key;
                    try {
                        Object value = uniObject.get(key);
                        servicios[cont][1] = value.toString();
                    } catch (JSONException e) {
                    }
                    cont++;
                }
                response.setServices(servicios);
            }

            TCMStatus status = new TCMStatus();
            // Status is required: without it, get returns null, the call throws, and status and
            // raw response are never set.
            JsonArray joStatus = jo.get("status").getAsJsonArray();
            JsonObject joStatusObj = (JsonObject) joStatus.get(0);

            // The code goes through its string form, so both 0 and "0" parse; a non-numeric code
            // throws NumberFormatException.
            status.setCode(Integer.parseInt(joStatusObj.get("code").getAsString()));
            status.setMessage(joStatusObj.get("message").getAsString());

            response.setStatus(status);
            response.setResponse(jsonResponse);
            
        } catch (Exception ex) {
        }

        return response;
    }


    /**
     * Exactly one branch runs. A status array fills only the status, an error string fills only
     * the error, and any other body must carry every receipt field. Nothing is caught, so parse
     * failures reach the caller, and the raw JSON is never stored.
     */
    public static TCMPrintTicketResponse jsonToTicketResponse(String jsonResponse) {
        
        TCMPrintTicketResponse response = new TCMPrintTicketResponse();
        JsonObject jo = (JsonObject) new JsonParser().parse(jsonResponse);

        if (jo.has("status")) {

            TCMStatus status = new TCMStatus();
            JsonArray joStatus = jo.get("status").getAsJsonArray();
            // Only the first status entry is read; an empty array throws
            // IndexOutOfBoundsException.
            JsonObject joStatusObj = (JsonObject) joStatus.get(0);

            status.setCode(Integer.parseInt(joStatusObj.get("code").getAsString()));
            status.setMessage(joStatusObj.get("message").getAsString());

            response.setStatus(status);

        } else if (jo.has("error")) {

            response.setError(jo.get("error").getAsString());

        } else {
            // Each receipt key is mandatory. An absent key makes get return null and a JSON null
            // makes getAsString throw, so one missing field aborts the whole parse.
            response.setAfiliacion(jo.get("afiliacion").getAsString());
            response.setAutorizacion(jo.get("autorizacion").getAsString());
            response.setComercio(jo.get("comercio").getAsString());
            response.setDireccion(jo.get("direccion").getAsString());
            response.setEmisor(jo.get("emisor").getAsString());
            response.setFechaTransaccion(jo.get("fechaTransaccion").getAsString());
            response.setFirma(jo.get("firma").getAsString());
            response.setHoraTransaccion(jo.get("horaTransaccion").getAsString());
            response.setMoneda(jo.get("moneda").getAsString());
            response.setMonto(jo.get("monto").getAsString());
            response.setRazonSocial(jo.get("razonSocial").getAsString());
            response.setReferencia(jo.get("referencia").getAsString());
            response.setSerie(jo.get("serie").getAsString());
            response.setTarjeta(jo.get("tarjeta").getAsString());
            response.setTipoOperacion(jo.get("tipoOperacion").getAsString());
            response.setTipoPago(jo.get("tipoPago").getAsString());
            response.setTitular(jo.get("titular").getAsString());
            response.setTotal(jo.get("total").getAsString());

        }
        return response;
    }

    /**
     * Llena el objeto con la respuesta de paymentswipe
     * 
     * @param jsonResponse respuesta JSON del servicio
     */
    public static TCMPaymentSwipeResponse jsonToPaymentSwipeResponse(String jsonResponse) {
        TCMPaymentSwipeResponse response = new TCMPaymentSwipeResponse();

        JsonObject jo = (JsonObject) new JsonParser().parse(jsonResponse);

        // authCode marks an approved payment. Only then are amount, cc, paymentDate and
        // transactionId read, and each of them must be present.
        if (jo.has("authCode")) {

            response.setAmount(jo.get("amount").getAsString());
            response.setAuthCode(jo.get("authCode").getAsString());
            response.setCc(jo.get("cc").getAsString());
            response.setPaymentDate(jo.get("paymentDate").getAsString());
            response.setTransactionId(jo.get("transactionId").getAsString());

        }

        TCMStatus status = new TCMStatus();
        // Unlike the ticket parser, this one reads status whether or not payment details exist, so
        // a body without status throws even after the details were copied.
        JsonArray joStatus = jo.get("status").getAsJsonArray();
        JsonObject joStatusObj = (JsonObject) joStatus.get(0);

        status.setCode(Integer.parseInt(joStatusObj.get("code").getAsString()));
        status.setMessage(joStatusObj.get("message").getAsString());

        response.setStatus(status);
        response.setResponse(jsonResponse);
        Log.d("TCMContentResponse", response.toString());
        return response;
    }

    /**
     * Llena el objeto con la respuesta de paymentemv
     * 
     * @param jsonResponse respuesta JSON del servicio
     */
    public static TCMPaymentEMVResponse jsonToPaymentEMVResponse(String jsonResponse) {
        TCMPaymentEMVResponse response = new TCMPaymentEMVResponse();

        JsonObject jo = (JsonObject) new JsonParser().parse(jsonResponse);

        if (jo.has("authCode")) {

            response.setAmount(jo.get("amount").getAsString());
            response.setAuthCode(jo.get("authCode").getAsString());
            response.setCc(jo.get("cc").getAsString());
            response.setPaymentDate(jo.get("paymentDate").getAsString());
            response.setTransactionId(jo.get("transactionId").getAsString());

        }

        // Ticket extras are all optional; extraParams must be a JSON object and is stored as its
        // compact JSON text.
        if (jo.has("ticket")) {

            JsonObject joTicket = jo.get("ticket").getAsJsonObject();
            if (joTicket.has("error")) {
                response.setError(joTicket.get("error").getAsString());
            }
            if (joTicket.has("extraParams")) {
                response.setExtraParams((joTicket.get("extraParams").getAsJsonObject()).toString());
            }
            if (joTicket.has("criptograma")) {
                response.setCriptograma(joTicket.get("criptograma").getAsString());
            }

        }
        // Read after the ticket, so a top-level error overwrites one from the ticket: ticket error
        // A with top-level error B leaves B.
        if (jo.has("error")) {
            response.setError(jo.get("error").getAsString());
        }
        TCMStatus status = new TCMStatus();
        JsonArray joStatus = jo.get("status").getAsJsonArray();
        JsonObject joStatusObj = (JsonObject) joStatus.get(0);

        status.setCode(Integer.parseInt(joStatusObj.get("code").getAsString()));
        status.setMessage(joStatusObj.get("message").getAsString());

        response.setStatus(status);
        response.setResponse(jsonResponse);
        return response;
    }

    public static TCMPaymentStatusResponse jsonToPaymentStatusResponse(String jsonResponse) {

        TCMPaymentStatusResponse response = new TCMPaymentStatusResponse();
        JsonObject jo = (JsonObject) new JsonParser().parse(jsonResponse);

        // A status array marks a short reply and fills only the status. Otherwise every payment
        // detail key below must be present, and status stays unset.
        if (jo.has("status")) {

            TCMStatus status = new TCMStatus();
            JsonArray joStatus = jo.get("status").getAsJsonArray();
            JsonObject joStatusObj = (JsonObject) joStatus.get(0);

            status.setCode(Integer.parseInt(joStatusObj.get("code").getAsString()));
            status.setMessage(joStatusObj.get("message").getAsString());

            response.setStatus(status);

        } else {

            response.setCcur(jo.get("ccur").getAsString());
            response.setClaveEntidad(jo.get("claveEntidad").getAsString());
            response.setCodigoAutorizacion(jo.get("codigoAutorizacion").getAsString());
            response.setEmisor(jo.get("emisor").getAsString());
            response.setFechaPago(jo.get("fechaPago").getAsString());
            response.setImporte(jo.get("importe").getAsString());
            response.setOperation(jo.get("operation").getAsString());
            response.setPago(jo.get("pago").getAsString());
            response.setPeriodo(jo.get("periodo").getAsString());
            response.setServicio(jo.get("servicio").getAsString());
            response.setStatusCode(jo.get("statusCode").getAsString());
            response.setStatusName(jo.get("statusName").getAsString());
            response.setStransm(jo.get("stransm").getAsString());
            response.setTipoPago(jo.get("tipoPago").getAsString());
            response.setVal1(jo.get("val1").getAsString());
            response.setVal3(jo.get("val3").getAsString());
        }

        return response;
    }

    public static TCMCancelResponse jsonToCancelResponse(String jsonResponse) {

        TCMCancelResponse response = new TCMCancelResponse();
        JsonObject jo = (JsonObject) new JsonParser().parse(jsonResponse);

        // Only the status is parsed; a body without it yields an empty response, and the raw JSON
        // is not kept.
        if (jo.has("status")) {

            TCMStatus status = new TCMStatus();
            JsonArray joStatus = jo.get("status").getAsJsonArray();
            JsonObject joStatusObj = (JsonObject) joStatus.get(0);

            status.setCode(Integer.parseInt(joStatusObj.get("code").getAsString()));
            status.setMessage(joStatusObj.get("message").getAsString());

            response.setStatus(status);
        }

        return response;
    }


    public static TCMSearchTransactionResponse jsonToSearchTransactionResponse(String jsonResponse) {

        TCMSearchTransactionResponse response = new TCMSearchTransactionResponse();
        JsonObject jo = (JsonObject) new JsonParser().parse(jsonResponse);

        // Only the first transaction is mapped, so later entries are ignored and an empty array
        // throws. Without the key, the response has no transactions.
        if (jo.has("transactions")) {

            TCMTransactions transactions = new TCMTransactions();
            JsonArray joTransactions = jo.get("transactions").getAsJsonArray();
            JsonObject joTransactionsObj = (JsonObject) joTransactions.get(0);

            // The id goes through its string form to a long, so quoted and bare numbers both
            // parse.
            transactions.setTransaccionId(Long.parseLong(joTransactionsObj.get("transaccionId").getAsString()));
            transactions.setFecha(joTransactionsObj.get("fecha").getAsString());
            transactions.setImporte(joTransactionsObj.get("importe").getAsString());
            transactions.setConcepto(joTransactionsObj.get("concepto").getAsString());
            transactions.setAprobacion(joTransactionsObj.get("aprobacion").getAsString());
            transactions.setNombrePagador(joTransactionsObj.get("nombrePagador").getAsString());
            transactions.setOrden(joTransactionsObj.get("orden").getAsString());
            // The JSON key medioPago feeds setMediodePago.
            transactions.setMediodePago(joTransactionsObj.get("medioPago").getAsString());
            transactions.setBanco(joTransactionsObj.get("banco").getAsString());
            transactions.setUltimosDigitos(joTransactionsObj.get("ultimosDigitos").getAsString());
            transactions.setMoneda(joTransactionsObj.get("moneda").getAsString());

            response.setTransactions(transactions);
        }

        return response;
    }

    /**
     * An error reply sets only the error; any other reply is treated as success and must carry
     * every receipt field.
     */
    public static TCMTicketResponse jsonToTicket2Response(String jsonResponse) {

        TCMTicketResponse response = new TCMTicketResponse();
        JsonObject jo = (JsonObject) new JsonParser().parse(jsonResponse);

        if (jo.has("error")) {
            response.setError(jo.get("error").getAsString());
        } else {

            // The success status, code 0 and message Exitoso, is built here rather than read from
            // the JSON. It is set before the receipt fields, so a missing field still throws
            // afterwards.
            TCMStatus status = new TCMStatus();
            status.setCode(0);
            status.setMessage("Exitoso");
            Log.d("RVC", "Code Set 0 ");
            response.setStatus(status);

            response.setAfiliacion(jo.get("afiliacion").getAsString());
            response.setAutorizacion(jo.get("autorizacion").getAsString());
            response.setComercio(jo.get("comercio").getAsString());
            response.setDireccion(jo.get("direccion").getAsString());
            response.setEmisor(jo.get("emisor").getAsString());
            response.setFechaTransaccion(jo.get("fechaTransaccion").getAsString());
            response.setFirma(jo.get("firma").getAsString());
            response.setHoraTransaccion(jo.get("horaTransaccion").getAsString());
            response.setMoneda(jo.get("moneda").getAsString());
            response.setMonto(jo.get("monto").getAsString());
            response.setRazonSocial(jo.get("razonSocial").getAsString());
            response.setReferencia(jo.get("referencia").getAsString());
            response.setSerie(jo.get("serie").getAsString());
            response.setTarjeta(jo.get("tarjeta").getAsString());
            response.setTipoOperacion(jo.get("tipoOperacion").getAsString());
            response.setTipoPago(jo.get("tipoPago").getAsString());
            response.setTitular(jo.get("titular").getAsString());
            response.setTotal(jo.get("total").getAsString());

            // The raw JSON is kept only on the success path.
            response.setResponse(jsonResponse);

        }
        return response;
    }

    /**
     * Does the same status extraction the parsers do inline, for a body already parsed. It needs a
     * non-empty status array whose first entry has a numeric code and a message, and nothing in
     * this class calls it.
     */
    public static TCMStatus jsonToTCMStatus(JsonObject jo) {
        TCMStatus status = new TCMStatus();

        JsonArray joStatus = jo.get("status").getAsJsonArray();
        JsonObject joStatusObj = (JsonObject) joStatus.get(0);

        status.setCode(Integer.parseInt(joStatusObj.get("code").getAsString()));
        status.setMessage(joStatusObj.get("message").getAsString());
        return status;
    }
}
