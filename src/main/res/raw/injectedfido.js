// Transport of navigator.fido.uaf (mfacsdk) over the "NNLAppSdk" Java bridge: NNLAppSdk.process(FidoIn JSON, callback),
// answered as callback(ResultType name, FIDO response).
(function () {
    var fido = window.navigator && window.navigator.fido;
    if (!fido || !window.NNLAppSdk) {
        return;
    }
    var errorCodes = { SUCCESS: 0, CANCELED: 3, SYSTEM_CANCELED: 3, NOT_COMPATIBLE: 4, NO_MATCH: 5, PROTOCOL_ERROR: 6 };
    var counter = 0;

    fido.transport = function (uafIntent, uafProtocolMessage, done) {
        var name = "nnlFidoCallback" + (++counter);
        window[name] = function (status, response) {
            delete window[name];
            var code = errorCodes.hasOwnProperty(status) ? errorCodes[status] : 255;
            done(code, response === "null" ? null : response);
        };
        NNLAppSdk.process(JSON.stringify({
            uafIntent: uafIntent,
            fidoRequest: uafProtocolMessage,
            checkPolicyOnly: uafIntent === "CHECK_POLICY"
        }), name);
    };
})();
