// FIDO UAF DOM API (navigator.fido.uaf) for web pages. The transport to the FIDO client is set by injectedfido.
(function () {
    if (!window.navigator) {
        return;
    }
    var fido = window.navigator.fido = window.navigator.fido || {};
    if (fido.uaf) {
        return;
    }
    var ErrorCode = {
        NO_ERROR: 0,
        WAIT_USER_ACTION: 1,
        INSECURE_TRANSPORT: 2,
        USER_CANCELLED: 3,
        UNSUPPORTED_VERSION: 4,
        NO_SUITABLE_AUTHENTICATOR: 5,
        PROTOCOL_ERROR: 6,
        UNTRUSTED_FACET_ID: 7,
        UNKNOWN: 255
    };

    function send(uafIntent, message, completionCallback, errorCallback) {
        if (!fido.transport) {
            errorCallback(ErrorCode.UNKNOWN);
            return;
        }
        fido.transport(uafIntent, message ? message.uafProtocolMessage : null, function (errorCode, response) {
            if (errorCode === ErrorCode.NO_ERROR) {
                completionCallback(response);
            } else {
                errorCallback(errorCode);
            }
        });
    }

    fido.uaf = {
        ErrorCode: ErrorCode,
        discover: function (completionCallback, errorCallback) {
            send("DISCOVER", null, function (response) { completionCallback(response ? JSON.parse(response) : null); }, errorCallback);
        },
        checkPolicy: function (message, cb) {
            send("CHECK_POLICY", message, function () { cb(ErrorCode.NO_ERROR); }, cb);
        },
        processUAFOperation: function (message, completionCallback, errorCallback) {
            send("UAF_OPERATION", message, function (response) {
                completionCallback({ uafProtocolMessage: response, additionalData: message.additionalData });
            }, errorCallback);
        },
        notifyUAFResult: function (responseCode, uafResponse) {
        }
    };
})();
