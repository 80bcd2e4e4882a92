// Injected by WebAppSDK.onPageFinished: promise wrappers around the "NNLAppSdk" Java bridge.
// Each call registers a one-time global callback, which the bridge calls as callback(status, message).
(function () {
    if (window.nnlAppSdk || !window.NNLAppSdk) {
        return;
    }
    var counter = 0;

    function call(invoke) {
        return new Promise(function (resolve) {
            var name = "nnlAppSdkCallback" + (++counter);
            window[name] = function (status, message) {
                delete window[name];
                resolve({ status: status, message: message });
            };
            invoke(name);
        });
    }

    window.nnlAppSdk = {
        // operation: an AppSDK2.Operation name (REG, AUTH, ...); rpData: RPData object.
        // Resolves {status: ResultType ordinal, message: base64url message for the server}
        initOperation: function (operation, rpData) {
            return call(function (cb) { NNLAppSdk.initOperation(operation, JSON.stringify(rpData || {}), cb); });
        },
        // Processes the server message. Resolves {status: ResultType ordinal, message: base64url message for the server}
        process: function (rpData, serverMessage) {
            return call(function (cb) { NNLAppSdk.process(JSON.stringify(rpData || {}), serverMessage, cb); });
        },
        // Processes a FidoIn object with the FIDO client. Resolves {status: ResultType name, message: FIDO response}
        processFido: function (fidoIn) {
            return call(function (cb) { NNLAppSdk.process(JSON.stringify(fidoIn), cb); });
        },
        // Text of a ResultType ordinal
        getResultType: function (code) {
            return NNLAppSdk.getResultType(code);
        },
        deleteSession: function () {
            NNLAppSdk.deleteSession();
        }
    };
})();
