/*
 * Checks the server's adaptive result for one request, then either updates the request's method
 * from the response or throws. process picks its rules by the request operation and then by
 * result.status. Some statuses throw at once, partial success and method failure copy the response
 * method into the request, and the rest go to handleStatus. Each thrown AppSDKException passes
 * through core.attachErrorInfo with the request and response, and its message marks whether the
 * status was expected for that operation. On SUCCESS with session data and a user name, the result
 * also gains session and profile data.
 */
package com.dorrotro.android.client.appsdk.adaptive;

import com.dorrotro.android.client.appsdk.AppSDKException;

import java.util.HashMap;
import java.util.List;

public class MessageStatusParser {
    private final AdaptiveRequest request;
    private final AdaptiveResponse response;
    private final AdaptiveResult result;
    private final AdaptiveCore core;

    MessageStatusParser(AdaptiveResult result, AdaptiveRequest request, AdaptiveResponse response, AdaptiveCore core) {
        this.result = result;
        this.request = request;
        this.response = response;
        this.core = core;
    }

    /**
     * Copies only when the response carries a method; otherwise the request keeps its own.
     */
    private void copyResponseMethod() {
        if (response.method != null) {
            request.method.copyFrom(response.method);
        }
    }

    /**
     * Applies to MAX_ATTEMPTS_REACHED on a FIDO or FIDO OOB method that has an error code. The
     * status is replaced by one derived from that code: numeric when the code parses as an
     * integer, by its string otherwise. A USER_CANCELED result marks the request method CANCELLED
     * and returns; every other case throws with the final status.
     */
    private void handleMaxAttempts() {
        if (result.status == AdaptiveStatus.MAX_ATTEMPTS_REACHED && response.method != null
                && ((FidoAuthMethodUI.FIDO_METHOD_TYPE.equals(response.method.type))
                || (FidoOOBAuthMethodUI.FIDO_OOB_METHOD_TYPE.equals(response.method.type)))
                && response.method.errorCode != null) {
            try {
                result.status = AdaptiveStatus.fromErrorCode(Integer.parseInt(response.method.errorCode));
            } catch (NumberFormatException e) {
                result.status = AdaptiveStatus.fromErrorCode(response.method.errorCode);
            }
            if (result.status.equals(AdaptiveStatus.USER_CANCELED)) {
                request.method.copyFrom(response.method);
                // Set after the copy so the response's state does not overwrite it.
                request.method.state = "CANCELLED";
                return;
            }
        }
        throwStatusError(result.status, true);
    }

    /**
     * Operations not listed in the switch pass without any check.
     */
    public void process() {
        AdaptiveStatus status;

        switch (request.operation) {
            case INIT_ADAPTIVE_REG:
                status = result.status;
                switch (result.status) {
                    case CLIENT_MESSAGE_IS_INCORRECT:
                    case RULESET_VERIFICATION_EXCEPTION:
                    case BAD_REQUEST:
                        throwStatusError(status, true);
                        break;

                    case PARTIAL_SUCCESS:
                        copyResponseMethod();
                        break;

                    default:
                        handleStatus(status);
                        break;
                }
                break;

            case INIT_ADAPTIVE:
                status = result.status;
                switch (result.status) {
                    case CLIENT_MESSAGE_IS_INCORRECT:
                    case RULESET_VERIFICATION_EXCEPTION:
                    case BAD_REQUEST:
                        throwStatusError(status, true);
                        break;

                    default:
                        handleStatus(status);
                        break;
                }
                break;

            case INIT_VERIFY:
                status = result.status;
                switch (result.status) {
                    case CLIENT_MESSAGE_IS_INCORRECT:
                    case RULESET_VERIFICATION_EXCEPTION:
                    case OPERATION_EXPIRED:
                        throwStatusError(status, true);
                        break;

                    // Unlike the init operations, BAD_REQUEST here is labelled unexpected.
                    case BAD_REQUEST:
                        throwStatusError(status, false);
                        break;

                    case MAX_ATTEMPTS_REACHED:
                        handleMaxAttempts();
                        break;

                    case PARTIAL_SUCCESS:
                    case METHOD_FAILED:
                        copyResponseMethod();
                        break;

                    default:
                        handleStatus(status);
                        break;
                }
                break;

            case VERIFY:
                status = result.status;
                switch (result.status) {
                    case RULESET_VERIFICATION_EXCEPTION:
                    case OPERATION_EXPIRED:
                        throwStatusError(status, true);
                        break;

                    case MAX_ATTEMPTS_REACHED:
                        handleMaxAttempts();
                        break;

                    default:
                        handleStatus(status);
                        break;
                }
                break;

            case INIT_SETUP:
            case SETUP:
                status = result.status;
                switch (result.status) {
                    case METHOD_FAILED:
                        copyResponseMethod();
                        break;

                    default:
                        handleStatus(status);
                        break;
                }
                break;

            case CANCEL_SETUP:
            case CANCEL_VERIFY:
                status = result.status;
                switch (result.status) {
                    case OPERATION_EXPIRED:
                        throwStatusError(status, true);
                        break;

                    // INCOMPLETE throws for cancel operations, whereas handleStatus would accept
                    // it.
                    case INCOMPLETE:
                        throwStatusError(status, false);
                        break;

                    default:
                        handleStatus(status);
                        break;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Example: VERIFY with BAD_REQUEST and is_expected false gives "VERIFY failed with unexpected
     * error BAD_REQUEST"; when is_expected is true the middle word is empty. The ResultType comes
     * from AdaptiveErrorInfoHelper.
     */
    private void throwStatusError(AdaptiveStatus status, Boolean is_expected) {
        throw core.attachErrorInfo(new AppSDKException(AdaptiveErrorInfoHelper.adaptiveStatus2ResultType(status),
                String.format("%s failed with %s error %s", request.operation, is_expected ? "" : "unexpected", status)), request, response);
    }

    private void handleStatus(AdaptiveStatus status) {
        switch (status) {
            case SUCCESS:
                // Session data is copied only when the user list is non-empty, and the first user
                // name becomes profileData "userName". The method is copied either way.
                if (response.sessionData != null && response.userNames != null && response.userNames.size() > 0) {
                    result.sessionData = response.sessionData;
                    result.profileData = new HashMap<>();
                    result.profileData.put("userName", response.userNames.get(0));
                    result.additionalInfo = response.additionalInfo;
                }
                copyResponseMethod();
                break;

            case INCOMPLETE:
                copyResponseMethod();
                break;

            case INTERNAL_SERVER_ERROR:
            case SECURITY_EXCEPTION:
            case UNACCEPTABLE_CONTENT:
                throwStatusError(status, true);
                break;

            // Any status not listed throws as unexpected, including PARTIAL_SUCCESS when an
            // operation routes it here.
            default:
                throwStatusError(status, false);
                break;
        }
    }
}
