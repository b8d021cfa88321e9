/*
 * Turns event-payment results into Unity messages. An init failure maps the server error code into
 * a ProcessPaymentResult that is always marked CLOSED_WITH_ERROR and sent as the exception
 * message. A processed payment is converted by IAP.Convert and sent under the normal or the
 * exception message name, depending on its status.
 */
package com.ixtefen.sdkunity;

import com.ixtefen.pay.android.data.TransactionInfo;
import com.ixtefen.pay.android.data.TransactionStatus;
import com.ixtefen.pay.android.ErrorCode;
import com.ixtefen.pay.android.EventPayResponseCallback;

import model.PaymentResult;

class EventPayResponseCallbackImpl implements EventPayResponseCallback {
    
    public void onEventPayInitFailure(int errorCode, Exception e) {
        ProcessPaymentResult result = new ProcessPaymentResult();
        TransactionStatus status;
        // 4001, 4002 and 4003 map to 4500, 4501 and 4502 with short tags, and 0 maps to the
        // invalid-server-response code; any other code gets the general error code and leaves
        // errorMessage unset.
        switch (errorCode) {
            case 0:
                result.errorCode = ErrorCode.PAYMENT_INVALID_SERVER_RESPONSE.getCode();
                result.errorMessage = "false_init";
                break;
            case 4001:
                result.errorCode = 4500;
                result.errorMessage = "invalid_event";
                break;
            case 4002:
                result.errorCode = 4501;
                result.errorMessage = "txn_pending";
                break;
            case 4003:
                result.errorCode = 4502;
                result.errorMessage = "unknown";
                break;
            default:
                result.errorCode = ErrorCode.PAYMENT_GENERAL_ERROR.getCode();
                break;
        }

        status = TransactionStatus.CLOSED_WITH_ERROR;
        result.status = status.getValue();
        result.transactionStatus = status.getValue();
        result.resultCode = PaymentResult.ResultCode.ERROR.getValue();

        UnityMessage.getInstance().sendToUnity("onEventPaymentProcessed_Exception", result);
    }

    @Override
    public void onPaymentProcessed(TransactionStatus transactionStatus,
                                   Exception e,
                                   TransactionInfo transactionInfo) {
        String event_name = "onEventPaymentProcessed";
        // Any status numerically at or above CLOSED_WITH_ERROR goes to the exception message, so
        // the numeric order of the TransactionStatus values decides the routing.
        if (transactionStatus.getValue().intValue() >= TransactionStatus.CLOSED_WITH_ERROR.getValue().intValue()) {
            event_name = "onEventPaymentProcessed_Exception";
        }

        UnityMessage.getInstance().sendToUnity(event_name, IAP.Convert(transactionInfo, transactionStatus, e));
    }
}
