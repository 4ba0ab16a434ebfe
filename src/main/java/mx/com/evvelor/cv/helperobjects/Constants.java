/*
 * Holds shared constants: fully qualified class names of request DTOs, responses and primitives
 * kept as strings, a map key, numeric activity codes and the fallback service code. Payment
 * requests built from a PaymentRequestDto use DEFAULT_SERVICE when the DTO gives no service.
 */
package mx.com.evvelor.cv.helperobjects;

public class Constants {
	
	public static final String LOGIN_RESPONSE = "mx.com.evvelor.cv.helperobjects.TCMLoginResponse";
	public static final String SWIPE_RESPONSE = "mx.com.evvelor.cv.helperobjects.TCMPaymentSwipeResponse";
	public static final String EMV_RESPONSE = "mx.com.evvelor.cv.helperobjects.TCMPaymentEMVResponse";
	public static final String CANCEL_RESPONSE =  "mx.com.evvelor.cv.helperobjects.TCMCancelResponse";
	/**
	 * Holds the same class name as EMV_RESPONSE, so a ticket reply resolves to the EMV payment
	 * response type.
	 */
	public static final String TICKET_RESPONSE =  "mx.com.evvelor.cv.helperobjects.TCMPaymentEMVResponse";
	public static final String ERROR_RESPONSE = "mx.com.evvelor.cv.helperobjects.TCMResponse";



	public static final String TIPO_VOUCHER ="tipoVoucher";
	public static final String PAYMENT_REQUEST_DTO = "mx.com.evvelor.cv.dto.PaymentRequestDto";
	public static final String LOGIN_REQUEST_DTO = "mx.com.evvelor.cv.dto.LoginRequestDto";
	public static final String CANCEL_REQUEST_DTO = "mx.com.evvelor.cv.dto.CancelRequestDto";
	public static final String SEARCH_TRANSACTION_REQUEST_DTO = "mx.com.evvelor.cv.dto.SearchTransactionRequestDto";
	public static final String TICKET_REQUEST_DTO = "mx.com.evvelor.cv.dto.TicketRequestDto";
	public static final String MSRE = "mx.com.evvelor.blueadquira.primitives.MSRE";
	public static final String EMV = "mx.com.evvelor.blueadquira.primitives.EMV";

	/**
	 * Activity codes run from 1 to 8 with no repeats, and each one identifies one kind of
	 * activity.
	 */
	public static final int TCM_LOGIN_ACTIVITY = 1;
	public static final int TCM_PAYMENT_ACTIVITY = 2;
	public static final int TCM_PRINT_ACTIVITY = 3;
	public static final int TCM_PRINT_RECEIPT_ACTIVITY = 4;
	public static final int TCM_PAYMENT_EMV_ACTIVITY = 5;
	public static final int TCM_PAYMENT_SWIPE_ACTIVITY = 6;
	public static final int TCM_STATUS_ACTIVITY = 7;
	public static final int TCM_PICKABT_ACTIVITY = 8;


	/**
	 * Kept as a string, not a number, because the payment requests pass it straight to setService.
	 */
	public static final String DEFAULT_SERVICE = "120";
	
	
}
