/*
 * Runs the UAF ASM commands for one AAID. initialize must run first, because it builds the matcher
 * and kernel by reflection from the descriptor, opens the per-AAID database and sets up
 * anti-hammering, and every other method uses those fields. Register and authenticate hash the
 * final challenge with the kernel's digest, build the TLV request through newRequest, verify the
 * user through verifyUser, pass the request to AKProcessor and store any returned AK config.
 * Registrations are kept in the database as records with base64url keyId and keyHandle, filtered
 * by caller facet and appID, and authenticate, deregister, getRegistrations and eraseKeys read
 * them back. Failures leave as AsmException carrying the Outcome that becomes the ASM status code.
 */
package com.dorrotro.android.client.asm.core.uaf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.dorrotro.android.client.asm.api.AsmException;
import com.dorrotro.android.client.asm.api.uaf.json.ASMResponse;
import com.dorrotro.android.client.asm.api.uaf.json.AuthenticateIn;
import com.dorrotro.android.client.asm.api.uaf.json.AuthenticateOut;
import com.dorrotro.android.client.asm.api.uaf.json.AuthenticatorInfo;
import com.dorrotro.android.client.asm.api.uaf.json.DeregisterIn;
import com.dorrotro.android.client.asm.api.uaf.json.Extension;
import com.dorrotro.android.client.asm.api.uaf.json.RegisterIn;
import com.dorrotro.android.client.asm.api.uaf.json.RegisterOut;
import com.dorrotro.android.client.asm.api.uaf.json.Transaction;
import com.dorrotro.android.client.asm.api.uaf.json.Version;
import com.dorrotro.android.client.asm.authenticator.KsUafAuthenticatorKernel;
import com.dorrotro.android.client.asm.authenticator.matcherparams.KSMatcherInParams;
import com.dorrotro.android.client.asm.sdk.AuthenticatorException;
import com.dorrotro.android.client.asm.sdk.IAKSelector;
import com.dorrotro.android.client.asm.sdk.IAuthenticatorDescriptor;
import com.dorrotro.android.client.asm.sdk.IAuthenticatorKernel;
import com.dorrotro.android.client.asm.sdk.IMatcher;
import com.dorrotro.android.client.asm.sdk.ProtocolType;
import com.dorrotro.android.client.asm.sdk.UVTMatcherInParams;
import com.dorrotro.android.client.asm.sdk.UVTMatcherOutParams;
import com.dorrotro.android.client.extension.ExtensionManager;
import com.dorrotro.android.client.utils.ActivityProxy;
import com.dorrotro.android.client.utils.Charsets;
import com.dorrotro.android.client.utils.ConfirmationActivity;
import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.android.client.utils.Outcome;
import com.dorrotro.android.client.utils.TransactionUIFactory;
import com.dorrotro.android.uaf.asmcore.AKProcessor;
import com.dorrotro.android.uaf.asmcore.AuthenticatorDatabase;
import com.dorrotro.android.uaf.asmcore.AuthenticatorDatabaseFactory;
import com.dorrotro.android.uaf.asmcore.TLVCommandEncoder;
import com.dorrotro.android.uaf.extensions.ExtensionList;
import com.garletra.android.framework.tm.core.prov.CryptoModule;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One authenticator of the ASM (a descriptor and one of its AAIDs): it runs the ASM requests with the
 * matcher and the authenticator kernel, and keeps the registrations in the authenticator database.
 */
public class AuthenticatorCore {
    private static final String TAG = "AuthenticatorCore";
    /**
     * Base64url without padding or line breaks, used for the keyIds, key handles, AK config and
     * assertions this class encodes or decodes; a value must be decoded with the same flags it was
     * encoded with.
     */
    private static final int B64 = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
    /**
     * Only the presence of this id in a register request matters; a returned attestation chain
     * goes back under the same id.
     */
    private static final String KEY_ATTESTATION_EXTENSION = "fido.uaf.android.key_attestation";
    /**
     * Versions 1.0 and 1.1 in an unmodifiable list, so getInfo copies it into a new list;
     * hasAsmVersion relies on Version's equals through contains.
     */
    private static final List<Version> ASM_VERSIONS = Collections.unmodifiableList(Arrays.asList(
            new Version((short) 1, (short) 0), new Version((short) 1, (short) 1)));

    /**
     * A user name with its key handle, when a sign command finds several registrations.
     */
    public static class Username {
        public final String username;
        public final String keyHandle;
        public final long timestamp;

        public Username(final String username, final String keyHandle, final long timestamp) {
            this.username = username;
            this.keyHandle = keyHandle;
            this.timestamp = timestamp;
        }
    }

    /**
     * Set once by the constructor; it supplies the matcher and selector classes, the title,
     * description and icon, and the settings and transaction UI options.
     */
    private final IAuthenticatorDescriptor descriptor;
    private final Gson gson = new Gson();
    /**
     * context through antiHammering stay null until initialize has run, so every other method
     * requires initialize to be called first.
     */
    private Context context;
    private IAuthenticatorDescriptor.AAIDInfo aaidInfo;
    private IMatcher matcher;
    private IAuthenticatorKernel kernel;
    private AuthenticatorDatabase database;
    private AntiHammering antiHammering;

    public AuthenticatorCore(final IAuthenticatorDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    /**
     * Creates the matcher, the kernel (through the descriptor's selector) and opens the database.
     *
     * @throws RuntimeException if the authenticator is not available on this device
     */
    public void initialize(final Context context, final IAuthenticatorDescriptor.AAIDInfo aaidInfo) {
        // The application context is stored instead of the caller's, so the core does not keep an
        // Activity alive.
        this.context = context.getApplicationContext();
        this.aaidInfo = aaidInfo;

        try {
            // Matcher classes need a public (Context, ProtocolType) constructor, and this core
            // always passes ProtocolType.UAF.
            matcher = descriptor.getMatcherClass().getConstructor(Context.class, ProtocolType.class)
                    .newInstance(this.context, ProtocolType.UAF);
            // The selector gets the same matcher instance and returns the kernel. A null kernel is
            // rejected by the check below.
            IAKSelector selector = descriptor.getAuthenticatorSelectorClass()
                    .getConstructor(Context.class, ProtocolType.class, IAuthenticatorDescriptor.class, IMatcher.class, IAuthenticatorDescriptor.AAIDInfo.class)
                    .newInstance(this.context, ProtocolType.UAF, descriptor, matcher, aaidInfo);
            kernel = selector.getAuthenticatorKernel();
        } catch (InvocationTargetException e) {
            // Constructor failures arrive wrapped in InvocationTargetException; a RuntimeException
            // cause is rethrown unchanged, and a checked cause becomes IllegalStateException.
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new IllegalStateException("Cannot create the authenticator", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create the authenticator", e);
        }

        // A null kernel, or postProcess returning false, means the authenticator is not usable on
        // this device, so initialize throws before any database is opened.
        if (kernel == null || !kernel.postProcess()) {
            throw new IllegalStateException(String.format("Authenticator %s is not available", aaidInfo.aaid));
        }

        // One registration database per AAID, protected by a CryptoModule created for the same
        // AAID.
        database = AuthenticatorDatabaseFactory.createAuthenticatorStore(false, aaidInfo.aaid,
                new CryptoModule(aaidInfo.aaid, this.context), this.context, null);

        // For key store kernels only: when checkDatabase returns false, the keys are treated as
        // gone and the whole database is erased, not single records.
        if (kernel instanceof KsUafAuthenticatorKernel && !((KsUafAuthenticatorKernel) kernel).checkDatabase(database)) {
            Logger.w(TAG, String.format("Keys of %s are gone, erasing its registrations", aaidInfo.aaid));
            database.eraseDatabase();
        }

        // Anti-hammering shares the open database and calls eraseKeys on final lockout, so it has
        // to be built after the database.
        antiHammering = new AntiHammering(database, this::eraseKeys);
    }

    /**
     * @return true if the ASM version is supported
     */
    public boolean hasAsmVersion(final Version version) {
        return ASM_VERSIONS.contains(version);
    }

    /**
     * Merges the kernel's GetInfo answer with facts from the matcher, descriptor and resources; a
     * kernel exception or a null answer becomes AUTHENTICATOR_DISCONNECTED.
     */
    public AuthenticatorInfo getInfo() {
        AKProcessor.AKRequestParams request = new AKProcessor.AKRequestParams();
        request.cmd = TLVCommandEncoder.TAG_UAFV1_GETINFO_CMD;
        byte[] response;
        try {
            // Only cmd is set on the request, and the empty map gives the kernel no extra data.
            response = kernel.processRequest(TLVCommandEncoder.encodeRequest(request), new HashMap<>());
        } catch (AuthenticatorException e) {
            throw new AsmException(Outcome.AUTHENTICATOR_DISCONNECTED, "GetInfo failed", e);
        }
        if (response == null) {
            throw new AsmException(Outcome.AUTHENTICATOR_DISCONNECTED, "GetInfo failed");
        }
        // The parsed TLV fields are copied below unchanged, except that attestationType is wrapped
        // in a list and tcDisplayContentType may be dropped.
        TLVCommandEncoder.GetInfoData data = TLVCommandEncoder.parseGetInfoResponse(response);

        AuthenticatorInfo info = new AuthenticatorInfo();
        info.asmVersions = new ArrayList<>(ASM_VERSIONS);
        // Any enroll state other than NOT_ENROLLED counts as enrolled.
        info.isUserEnrolled = matcher.isUserEnrolled() != IMatcher.EnrollState.NOT_ENROLLED;
        info.hasSettings = descriptor.hasSettings();
        info.aaid = data.aaid;
        info.assertionScheme = data.assertionScheme;
        info.authenticationAlgorithm = data.authenticationAlgorithm;
        // The kernel reports a single attestation type, so it goes into a mutable one-item list.
        info.attestationTypes = new ArrayList<>(Collections.singletonList(data.attestationType));
        info.userVerification = data.userVerification;
        info.keyProtection = data.keyProtection;
        info.matcherProtection = data.matcherProtection;
        info.attachmentHint = IAuthenticatorKernel.AttachmentHint.getUafValue(kernel.getAttachmentHint());
        // Both flags are fixed to false whatever the kernel reports.
        info.isSecondFactorOnly = false;
        info.isRoamingAuthenticator = false;
        info.supportedExtensionIDs = data.supportedExtensionIDs;
        info.tcDisplay = data.tcDisplay;
        // Without a transaction display there is no content type to advertise, so a zero tcDisplay
        // leaves it null.
        info.tcDisplayContentType = data.tcDisplay != 0 ? data.tcDisplayContentType : null;
        info.title = context.getString(descriptor.getTitle());
        info.description = context.getString(descriptor.getDescription());
        info.icon = iconDataUrl();
        return info;
    }

    /**
     * Draws the descriptor's drawable into an ARGB bitmap and returns it as a PNG data URL with
     * standard, not URL-safe, base64. Drawables with no intrinsic size, such as color drawables,
     * are drawn at 48 by 48 pixels.
     */
    private String iconDataUrl() {
        Drawable drawable = context.getResources().getDrawable(descriptor.getIcon(), null);
        int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 48;
        int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 48;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Verifies the user, lets the kernel create the key and assertion, stores a record whose keyId
     * comes from the assertion, and returns the assertion plus any attestation chain.
     */
    public ASMResponse register(final RegisterIn in, final List<Extension> exts, final ActivityProxy activityProxy, final String facetId) {
        // in.finalChallenge must be non-null. Its UTF-8 bytes are digested with the kernel's
        // method, and the command carries the hash, not the challenge.
        byte[] finalChallengeHash = kernel.getDigestMethod().digest(in.finalChallenge.getBytes(Charsets.utf8Charset));
        Map<IAuthenticatorKernel.AKDataKeys, Object> data = new HashMap<>();
        // Only the presence of the extension is checked, not its data. The challenge hash is then
        // given to the kernel under KSATTESTATIONCHALLENGE.
        if (findExtension(exts, KEY_ATTESTATION_EXTENSION) != null) {
            data.put(IAuthenticatorKernel.AKDataKeys.KSATTESTATIONCHALLENGE, finalChallengeHash);
        }

        AKProcessor.AKRequestParams request = newRequest(TLVCommandEncoder.TAG_UAFV1_REGISTER_CMD, in.appID, facetId);
        request.finalChallenge = finalChallengeHash;
        request.userName = in.username.getBytes(Charsets.utf8Charset);
        request.attestationType = in.attestationType;

        // Has to run before process: the command needs either the matcher params in data or the
        // user verification token on the request.
        verifyUser(request, data, true, activityProxy, exts, facetId, in.appID, null, null);

        AKProcessor.AKResponseParams response = AKProcessor.process(kernel, request, data);
        // AK info returned by the kernel replaces the stored config, and newRequest sends it with
        // every later command.
        storeAkConfig(response);

        // The keyId is read out of the registration assertion, so the stored record uses the same
        // id that the assertion carries.
        byte[] keyId = TLVCommandEncoder.getKeyIdFromRegAssertion(response.assertion);
        AuthenticatorDatabase.RegistrationRecord record = new AuthenticatorDatabase.RegistrationRecord();
        record.callerId = facetId;
        record.appId = in.appID;
        record.keyId = Base64.encodeToString(keyId, B64);
        record.keyHandle = response.regToBeStored.keyHandle;
        record.username = in.username;
        // A millisecond timestamp, which authenticate uses to prefer the newest of several
        // matching registrations.
        record.timestamp = System.currentTimeMillis();
        database.addRegistration(record);
        Logger.i(TAG, String.format("%s registered %s", aaidInfo.aaid, record.keyId));

        RegisterOut out = new RegisterOut();
        out.assertion = Base64.encodeToString(response.assertion, B64);
        out.assertionScheme = "UAFV1TLV";

        ASMResponse asmResponse = new ASMResponse();
        asmResponse.setOutcome(Outcome.SUCCESS);
        asmResponse.responseData = (JsonObject) gson.toJsonTree(out);
        // Read back from the data map shared with the kernel. When present, the UTF-8 JSON array
        // becomes the extension's text data, with fail_if_unknown false.
        byte[] chain = (byte[]) data.get(IAuthenticatorKernel.AKDataKeys.KSATTESTATIONX509);
        if (chain != null) {
            asmResponse.exts = new ArrayList<>();
            asmResponse.exts.add(new Extension(KEY_ATTESTATION_EXTENSION, new String(chain, Charsets.utf8Charset), false));
        }
        return asmResponse;
    }

    /**
     * Fails with ACCESS_DENIED when no record matches the caller facet, appID and keyIDs;
     * otherwise it signs with a single chosen registration.
     */
    public ASMResponse authenticate(final AuthenticateIn in, final List<Extension> exts, final ActivityProxy activityProxy, final String facetId) {
        byte[] finalChallengeHash = kernel.getDigestMethod().digest(in.finalChallenge.getBytes(Charsets.utf8Charset));

        List<AuthenticatorDatabase.RegistrationRecord> registrations = database.getRegistrations(facetId, in.appID, in.keyIDs);
        if (registrations.isEmpty()) {
            throw new AsmException(Outcome.ACCESS_DENIED, "No registration for the request");
        }
        // The latest registration answers.
        AuthenticatorDatabase.RegistrationRecord registration = registrations.get(0);
        // Example: for timestamps 100, 300 and 200 the loop keeps 300. Because the comparison is
        // strict, on a tie the record earlier in the list stays.
        for (AuthenticatorDatabase.RegistrationRecord record : registrations) {
            if (record.timestamp > registration.timestamp) {
                registration = record;
            }
        }

        AKProcessor.AKRequestParams request = newRequest(TLVCommandEncoder.TAG_UAFV1_SIGN_CMD, in.appID, facetId);
        request.finalChallenge = finalChallengeHash;
        // Only the chosen record's handle, decoded from base64url, is sent, so the kernel has a
        // single key to sign with.
        request.keyHandles = new ArrayList<>(Collections.singletonList(Base64.decode(registration.keyHandle, B64)));

        String transText = null;
        // Only the first text/plain entry is used and its base64url content is decoded. If none is
        // text/plain, the call fails with INVALID_TRANSACTION_CONTENT.
        if (in.transaction != null) {
            for (Transaction transaction : in.transaction) {
                if ("text/plain".equals(transaction.contentType)) {
                    request.transaction = Base64.decode(transaction.content, B64);
                    transText = new String(request.transaction, Charsets.utf8Charset);
                    // Confirmation runs before user verification, so a rejected transaction ends
                    // the call before the matcher is asked.
                    confirmTransaction(transaction, exts, activityProxy);
                    break;
                }
            }
            if (request.transaction == null) {
                throw new AsmException(Outcome.INVALID_TRANSACTION_CONTENT, "No supported transaction content type");
            }
        }

        Map<IAuthenticatorKernel.AKDataKeys, Object> data = new HashMap<>();
        // Gives the matcher the chosen record's keyId and the decoded transaction text.
        verifyUser(request, data, false, activityProxy, exts, facetId, in.appID, registration.keyId, transText);

        // The token is built from the digest of the raw transaction bytes and the final challenge
        // hash, both made with the kernel's digest method.
        if (request.transaction != null) {
            request.transactionConfirmationToken = TLVCommandEncoder.createTcToken(
                    kernel.getDigestMethod().digest(request.transaction), finalChallengeHash);
        }

        AKProcessor.AKResponseParams response = AKProcessor.process(kernel, request, data);
        storeAkConfig(response);

        AuthenticateOut out = new AuthenticateOut();
        out.assertion = Base64.encodeToString(response.assertion, B64);
        out.assertionScheme = "UAFV1TLV";

        ASMResponse asmResponse = new ASMResponse();
        asmResponse.setOutcome(Outcome.SUCCESS);
        asmResponse.responseData = (JsonObject) gson.toJsonTree(out);
        return asmResponse;
    }

    /**
     * Records are removed from the database first and only then is the kernel told. An empty keyID
     * is handled like a missing one and passed on as null, and SUCCESS is returned even when
     * nothing matched.
     */
    public ASMResponse deregister(final DeregisterIn in, final List<Extension> exts, final String facetId) {
        String keyId = (in.keyID == null || in.keyID.isEmpty()) ? null : in.keyID;
        List<AuthenticatorDatabase.RegistrationRecord> removed = database.removeRegistrations(facetId, in.appID, keyId);

        // The kernel is only called when at least one record was removed.
        if (!removed.isEmpty()) {
            AKProcessor.AKRequestParams request = newRequest(TLVCommandEncoder.TAG_UAFV1_DEREGISTER_CMD, in.appID, facetId);
            if (keyId != null) {
                request.keyId = Base64.decode(keyId, B64);
            }
            // Kernels that need handles get one handle per removed record, because the removed
            // list can hold several records.
            if (kernel.requiresKeyHandleForDereg()) {
                request.keyHandles = new ArrayList<>();
                for (AuthenticatorDatabase.RegistrationRecord record : removed) {
                    request.keyHandles.add(Base64.decode(record.keyHandle, B64));
                }
            }
            AKProcessor.process(kernel, request, new HashMap<>());
        }
        Logger.i(TAG, String.format("%s deregistered %d key(s)", aaidInfo.aaid, removed.size()));

        ASMResponse asmResponse = new ASMResponse();
        asmResponse.setOutcome(Outcome.SUCCESS);
        return asmResponse;
    }

    /**
     * @return GetRegistrationsOut: appRegs [{appID, keyIDs}] of the caller
     */
    public ASMResponse getRegistrations(final String facetId) {
        // Groups keyIDs per appID and keeps the appIDs in first-seen order. Example: records
        // (A,k1), (B,k2), (A,k3) give appRegs [{A,[k1,k3]}, {B,[k2]}].
        Map<String, JsonArray> keyIdsByApp = new LinkedHashMap<>();
        for (AuthenticatorDatabase.RegistrationRecord record : database.getRegistrations(facetId, null, null)) {
            JsonArray keyIds = keyIdsByApp.get(record.appId);
            if (keyIds == null) {
                keyIds = new JsonArray();
                keyIdsByApp.put(record.appId, keyIds);
            }
            keyIds.add(record.keyId);
        }
        JsonArray appRegs = new JsonArray();
        for (Map.Entry<String, JsonArray> entry : keyIdsByApp.entrySet()) {
            JsonObject appReg = new JsonObject();
            appReg.addProperty("appID", entry.getKey());
            appReg.add("keyIDs", entry.getValue());
            appRegs.add(appReg);
        }
        ASMResponse asmResponse = new ASMResponse();
        asmResponse.setOutcome(Outcome.SUCCESS);
        asmResponse.responseData = new JsonObject();
        asmResponse.responseData.add("appRegs", appRegs);
        return asmResponse;
    }

    /**
     * Throws CMD_NOT_SUPPORTED when the descriptor has no settings. Otherwise the matcher's
     * settings get the shared anti-hammering, and a null answer is mapped through
     * fromResult(null).
     */
    public ASMResponse openSettings(final ActivityProxy activityProxy) {
        if (!descriptor.hasSettings()) {
            throw new AsmException(Outcome.CMD_NOT_SUPPORTED, "The authenticator has no settings");
        }
        IMatcher.MatcherSettingsOutParams out = matcher.settings(
                new IMatcher.MatcherSettingsInParams(aaidInfo.aaid, activityProxy, antiHammering));
        Outcome outcome = IMatcher.RESULT.fromResult(out == null ? null : out.getResult());
        if (outcome != Outcome.SUCCESS) {
            throw new AsmException(outcome);
        }
        ASMResponse asmResponse = new ASMResponse();
        asmResponse.setOutcome(Outcome.SUCCESS);
        return asmResponse;
    }

    /////////////////////////// helpers //////////////////////////////

    private AKProcessor.AKRequestParams newRequest(final int cmd, final String appId, final String facetId) {
        // Every command shares this setup. KHAccessToken is the digest of appID and facetId joined
        // by a bar, e.g. appId A and facet F give digest("A|F"), so key handle access is bound to
        // that pair; the stored AK config, if any, is attached decoded.
        AKProcessor.AKRequestParams request = new AKProcessor.AKRequestParams();
        request.cmd = cmd;
        request.appId = appId;
        request.KHAccessToken = kernel.getDigestMethod().digest(
                (appId + "|" + facetId).getBytes(Charsets.utf8Charset));
        String akConfig = database.getAKConfig();
        if (akConfig != null) {
            request.additionalAKArgument = Base64.decode(akConfig, B64);
        }
        return request;
    }

    /**
     * A null AK info leaves the previously stored config in place.
     */
    private void storeAkConfig(final AKProcessor.AKResponseParams response) {
        if (response.additionalAKInfoToBeStored != null) {
            database.storeAKConfig(Base64.encodeToString(response.additionalAKInfoToBeStored, B64));
        }
    }

    /**
     * Verifies the user: a kernel managed matcher gets its parameters through the data map and runs inside
     * the command; any other matcher runs here and its user verification token goes into the command.
     */
    private void verifyUser(final AKProcessor.AKRequestParams request, final Map<IAuthenticatorKernel.AKDataKeys, Object> data,
                            final boolean registering, final ActivityProxy activityProxy, final List<Extension> exts,
                            final String facetId, final String appId, final String keyId, final String transText) {
        // The params class depends on who runs the matcher: KSMatcherInParams when the kernel runs
        // it, UVTMatcherInParams when it runs here.
        IMatcher.MatcherInParams params = descriptor.isAKManagedMatcher() ? new KSMatcherInParams() : new UVTMatcherInParams();
        params.setAAID(aaidInfo.aaid)
                .setCallerId(facetId)
                .setAppId(appId)
                .setKeyId(keyId)
                .setAntihammeringCallback(antiHammering)
                .setFinalChallenge(request.finalChallenge)
                .setTransText(transText)
                .setCallerActivity(activityProxy)
                .setExtensions(matcherExtensions(exts));

        if (descriptor.isAKManagedMatcher()) {
            // The kernel reads MATCHER_IN_PARAMS and runs the matcher itself, so no token is set
            // here.
            data.put(IAuthenticatorKernel.AKDataKeys.MATCHER_IN_PARAMS, params);
            return;
        }

        IMatcher.MatcherOutParams out = registering ? matcher.register(params) : matcher.authenticate(params);
        // A null matcher answer is passed to fromResult as null; any outcome other than SUCCESS
        // ends the operation with that outcome.
        Outcome outcome = IMatcher.RESULT.fromResult(out == null ? null : out.getMatchResult());
        if (outcome != Outcome.SUCCESS) {
            throw new AsmException(outcome, "User verification failed");
        }
        // Only UVT out params carry a token; other out params leave userVerifyToken unset.
        if (out instanceof UVTMatcherOutParams) {
            request.userVerifyToken = ((UVTMatcherOutParams) out).getUVT();
        }
    }

    /**
     * Shows the transaction on the transaction UI unless the descriptor has none or the caller showed it already
     * (extension dorrotro.showTransaction "false"); an answer other than SUCCESS ends the operation.
     */
    private void confirmTransaction(final Transaction transaction, final List<Extension> exts, final ActivityProxy activityProxy) {
        Extension shown = findExtension(exts, ExtensionManager.SHOW_TRANSACTION_EXT_ID);
        if (descriptor.getTransactionUIType() == IAuthenticatorDescriptor.TransactionUI.None || (shown != null && "false".equals(shown.data))) {
            return;
        }
        Map<String, String> uiExtensions = new HashMap<>();
        // The show-when-locked flag is true whenever that extension is present, whatever its data.
        uiExtensions.put(ConfirmationActivity.KEY_SHOW_WHEN_LOCKED, String.valueOf(findExtension(exts, ExtensionList.SHOWWHENLOCKED_ID) != null));
        // The UI receives the content still base64url-encoded, together with its content type.
        Outcome outcome = TransactionUIFactory.getInstance().createTransactionUIInstance()
                .openUI(activityProxy, transaction.content, transaction.contentType, uiExtensions);
        if (outcome != Outcome.SUCCESS) {
            throw new AsmException(outcome, "The transaction was not confirmed");
        }
    }

    /**
     * A null list stays null and an empty list gives an empty list; each entry keeps its id, data
     * and fail_if_unknown.
     */
    private static List<IMatcher.Extension> matcherExtensions(final List<Extension> exts) {
        if (exts == null) {
            return null;
        }
        List<IMatcher.Extension> list = new ArrayList<>();
        for (Extension ext : exts) {
            list.add(new IMatcher.Extension(ext.id, ext.data, ext.fail_if_unknown));
        }
        return list;
    }

    /**
     * Returns the first extension whose id matches, or null; later duplicates are ignored.
     */
    private static Extension findExtension(final List<Extension> exts, final String id) {
        if (exts != null) {
            for (Extension ext : exts) {
                if (id.equals(ext.id)) {
                    return ext;
                }
            }
        }
        return null;
    }

    /**
     * Called by the anti-hammering when the user is locked out for good: the keys of all registrations are deleted.
     */
    private void eraseKeys() {
        // Fetched with no caller, app or key filter, so the handles of every stored record are
        // collected.
        List<AuthenticatorDatabase.RegistrationRecord> registrations = database.getRegistrations(null, null, null);
        if (registrations.isEmpty()) {
            return;
        }
        AKProcessor.AKRequestParams request = new AKProcessor.AKRequestParams();
        // Unlike deregister, no appId, keyId or KHAccessToken is set; the kernel gets only the key
        // handles.
        request.cmd = TLVCommandEncoder.TAG_UAFV1_DEREGISTER_CMD;
        request.keyHandles = new ArrayList<>();
        for (AuthenticatorDatabase.RegistrationRecord record : registrations) {
            request.keyHandles.add(Base64.decode(record.keyHandle, B64));
        }
        // Failures are logged instead of thrown, so an AsmException does not reach the
        // anti-hammering caller. The database records are not removed here.
        try {
            AKProcessor.process(kernel, request, new HashMap<>());
        } catch (AsmException e) {
            Logger.e(TAG, "Erasing the keys failed", e);
        }
    }
}
