/*
 * Stores PIN enrollment data and a list of previously used PINs in a bound authenticator database,
 * as Gson JSON under the keys "PIN_ENROLLMENT" and "USED_PINS". Enrollment is either global, kept
 * once in the store's key-value space, or per registration, in which case keyId, callerId and
 * appId must be set before read or write so the matching registration record can be found. In
 * global mode, read and write first call ensurePinEnrollment. If no enrollment is stored yet, it
 * parses the AK config of existing registrations and saves the recovered matcher data as a PinData
 * of length 4.
 */
package com.dorrotro.android.client.asm.pinmanagement;

import android.content.Context;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.garletra.android.framework.tm.core.prov.CryptoModule;
import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;
import com.dorrotro.android.client.asm.api.AsmException;
import com.dorrotro.android.client.asm.authenticator.KsUafCryptoLayer;
import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.android.client.utils.Outcome;
import com.dorrotro.android.uaf.asmcore.AuthenticatorDatabase;
import com.dorrotro.android.uaf.asmcore.AuthenticatorDatabaseFactory;
import com.dorrotro.android.uaf.asmcore.BoundAuthenticatorDatabase;

import java.lang.reflect.Type;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class PinDatabase {
    private final BoundAuthenticatorDatabase store;
    /**
     * True by default, which keeps one enrollment for the whole store; false switches read and
     * write to the registration selected by keyId.
     */
    private boolean globalEnrollment = true;

    /**
     * In per-registration mode these filters go to getRegistrations together with keyId; a null
     * value is passed through unchanged.
     */
    private String callerId = null;
    private String appId = null;
    private String keyId = null;

    public void eraseDatabase() {
        store.eraseDatabase();
    }

    public static class PinConfig {
        @Expose
        public boolean confirmationButton;
        @Expose
        public long nonReusableOldPINs;
        @Expose
        public long lockoutPeriod;
        @Expose
        public long probationPeriod;
        @Expose
        public int minLength;
        @Expose
        public int maxLength;
        @Expose
        public int maxSequentialDigits;
        @Expose
        public int maxRepeatDigits;
        @Expose
        public int maxFalseAttempts;
    }

    public static class PinData {
        @Expose
        public String data;
        @Expose
        public Integer pinLength;
        @Expose
        public PinManager.Algorithm algorithm;
        @Expose
        private Integer iterationCount;

        /**
         * Stores bytes as URL-safe Base64 without padding or line breaks; getData decodes with the
         * same flags, so the two round-trip. A null array clears the field.
         */
        public PinData setData(byte[] data) {
            if (data != null) {
                this.data = Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            } else {
                this.data = null;
            }

            return this;
        }

        public void setIterationCount(int iterationCount) {
            this.iterationCount = iterationCount;
        }

        public PinData setPinLength(int pinLength) {
            this.pinLength = pinLength;
            return this;
        }

        @NonNull
        @Override
        public String toString() {
            // Leaves out data, so logging a PinData does not print the stored bytes.
            return "{length:" + this.pinLength + ", algorithm:" + this.algorithm + ", iteration count:" + this.iterationCount + "}";
        }

        /**
         * Falls back to SHA256 when no algorithm is stored, for example for records written by
         * ensurePinEnrollment, which never sets one.
         */
        public PinManager.Algorithm getAlgorithm() {
            if (this.algorithm == null) {
                return PinManager.Algorithm.SHA256;
            }

            return this.algorithm;
        }

        public byte[] getData() {
            if (this.data != null) {
                return Base64.decode(this.data, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            }

            return null;
        }

        public int getIterationCount() {
            if (this.iterationCount == null) {
                return 0;
            }

            return this.iterationCount;
        }

        public int getPinLength() {
            if (this.pinLength == null) {
                // A missing length defaults to 4, the same length ensurePinEnrollment writes.
                return 4;
            }

            return this.pinLength;
        }

        public PinData setAlgorithm(PinManager.Algorithm algorithm) {
            this.algorithm = algorithm;
            return this;
        }

    }

    public PinDatabase(Context context, String instanceId) {

        // The cast throws ClassCastException if the factory returns a store that is not a
        // BoundAuthenticatorDatabase. The CryptoModule is built for the same instanceId as the
        // store.
        store = (BoundAuthenticatorDatabase) AuthenticatorDatabaseFactory.createAuthenticatorStore(
                        false,
                        instanceId,
                        new CryptoModule(instanceId, context),
                        context, null
        );
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setCallerId(String callerId) {
        this.callerId = callerId;
    }

    public void setKeyId(String keyId) {
        this.keyId = keyId;
    }

    public void setGlobalEnrollment(boolean enabled) {
        this.globalEnrollment = enabled;
    }

    /**
     * Unwraps a Base64 AK config through KsUafCryptoLayer and extracts its matcher data. The
     * layout is chosen by the first little-endian int: 1 selects the old layout, anything else
     * selects TLV.
     */
    private static class AKConfig {
        byte[] matcherData = null;

        void parse(String aKconfig) {
            byte[] OSConfig = KsUafCryptoLayer.unwrapObjectStatic(Base64.decode(aKconfig, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));
            ByteBuffer bb = ByteBuffer.wrap(OSConfig).order(ByteOrder.LITTLE_ENDIAN);

            // Old format starts with an int of value 1
            if (ByteBuffer.wrap(OSConfig, 0, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() == 1) {
                // Old layout: three ints (the first being the 1), a short entry count of at most
                // 5, then per entry a type, a salt length, the salt, a 32-byte hash and a trailing
                // short.
                try {
                    bb.getInt();
                    bb.getInt();
                    bb.getInt();

                    short cPins = bb.getShort();
                    if (cPins > 5) {
                        throw new InvalidParameterException("Invalid AKConfig old format: pins count");
                    }

                    short salt_length = 0;
                    short pin_type = 0;

                    // matcherData ends as the salt of the first entry whose type is below 5, or
                    // else of the last entry read. For example, with types 7 then 3 the second
                    // salt wins. A count of zero or less leaves it null.
                    for (int i = 0; i < cPins; i++) {
                        pin_type = bb.getShort();
                        salt_length = bb.getShort();
                        byte[] salt = new byte[salt_length];
                        bb.get(salt);
                        matcherData = salt;

                        byte[] pinHash = new byte[32];
                        bb.get(pinHash);
                        bb.getShort();

                        if (pin_type < 5) {
                            break;
                        }
                    }
                } catch (BufferUnderflowException e) {
                    throw new InvalidParameterException("failed to parse old format AK configuration");
                }
            } else {   //New TLV format
                try {
                    // TLV items are a little-endian short tag, a short length and that many bytes.
                    // Only tag 0x6224 is kept and it must be exactly 0x30 (48) bytes; a later
                    // occurrence overwrites an earlier one. Other items are read and discarded.
                    while (bb.hasRemaining()) {
                        short tag = bb.getShort();
                        short length = bb.getShort();

                        if (tag == 0x6224/*Tag MatcherData*/) {
                            if (length != 0x30) {
                                throw new InvalidParameterException("Invalid matcherData length");
                            }

                            byte[] matcherData = new byte[length];

                            bb.get(matcherData);
                            this.matcherData = matcherData;
                        } else {
                            byte[] tmpData = new byte[length];
                            bb.get(tmpData);
                        }
                    }
                } catch (InvalidParameterException | BufferUnderflowException | NegativeArraySizeException e) {
                    // Short buffers, negative lengths and a wrong matcher length all end up as one
                    // InvalidParameterException.
                    Logger.e("PinDatabase", "Failed to parse TLV AK configuration");
                    throw new InvalidParameterException("failed to parse TLV AK configuration");
                }

            }
        }
    }

    /**
     * Converts older data in global mode. If a registration exists but no enrollment is stored,
     * the matcher data from the AK config becomes the enrollment.
     */
    private void ensurePinEnrollment() {
        // PIN data already stored; nothing to convert.
        if (this.store.getValue("PIN_ENROLLMENT") != null) {
            return;
        }

        // Otherwise take the PIN data from the AK config of existing registrations.
        byte[] matcherData = null;

        // With no registrations nothing is written, so a fresh store still reads as having no
        // enrollment.
        if (this.store.hasRegistrations())
        {
            try {
                AKConfig config = new AKConfig();
                config.parse(this.store.getAKConfig());
                if (config.matcherData == null) {
                    throw new InvalidParameterException("AK configuration has no matcher data");
                }
                matcherData = Arrays.copyOf(config.matcherData, config.matcherData.length);
            } catch (AsmException | InvalidParameterException e) {
                Logger.e("PinDatabase", "PIN DB converter failed to decode AK config ", e);
                // A config that cannot be decoded erases the whole database, registrations
                // included, and no enrollment is written afterwards.
                this.store.eraseDatabase();
            }
        }

        if (matcherData != null)
        {
            // Only data and length are set, so getAlgorithm and getIterationCount later return
            // SHA256 and 0.
            PinData d = new PinData()
                    .setData(matcherData)
                    .setPinLength(4);

            this.store.addKeyValue("PIN_ENROLLMENT", new Gson().toJson(d));
        }
    }

    public boolean hasRegistrations() {
        return store.hasRegistrations();
    }

    public List<PinData> readUsedPinsList() {
        String jsonData = store.getValue("USED_PINS");
        Type listType = new TypeToken<ArrayList<PinData>>(){}.getType();
        // Gson returns null for a missing key, so the caller always receives a mutable list, empty
        // when nothing is stored.
        List<PinData> list = new Gson().fromJson(jsonData, listType);

        if (list == null) {
            list = new ArrayList<PinData>();
        }

        return list;
    }

    public void write(PinData data) {
        Logger.d("PinDatabase", "set PIN data: " + data);

        if (this.globalEnrollment) {
            // Runs the conversion first, which may erase the database on a bad AK config, before
            // the new enrollment overwrites the key.
            ensurePinEnrollment();
            store.addKeyValue("PIN_ENROLLMENT", new Gson().toJson(data));
        } else {
            if (this.keyId == null) {
                throw new AsmException(Outcome.FAILURE, "Key ID not specified for per registration enrollment");
            }

            ArrayList<String> keyIds = new ArrayList<>();
            keyIds.add(keyId);
            List<AuthenticatorDatabase.RegistrationRecord> rr = store.getRegistrations(callerId, appId, keyIds);

            // Exactly one matching registration gets the JSON in its own kvs. With none or several
            // matches, the data is stashed under keyId instead.
            if (rr.size() == 1) {
                Logger.d("PinDatabase", "write RegistrationRecord");
                AuthenticatorDatabase.RegistrationRecord registration = rr.get(0);
                registration.kvs.put("PIN_ENROLLMENT", new Gson().toJson(data));
                this.store.updateRegistrationRecord(registration);
            } else {
                Logger.d("PinDatabase", "write stashData");
                //write data to stash
                HashMap<String, String> kvs = new HashMap<>();
                kvs.put("PIN_ENROLLMENT", new Gson().toJson(data));
                store.storeStashId(keyId, kvs);
            }
        }

    }

    /**
     * Replaces the whole stored list. It always uses the store's key-value space, whatever the
     * enrollment mode.
     */
    public void writeUsedPinsList(List<PinData> list) {
        String data = new Gson().toJson(list);
        store.addKeyValue("USED_PINS", data);
    }

    /**
     * Returns null when nothing is stored. In per-registration mode it also returns null unless
     * exactly one registration matches; stashed data is not consulted here.
     */
    public PinData read() {
        String jsonData;

        if (this.globalEnrollment) {
            ensurePinEnrollment();
            jsonData = store.getValue("PIN_ENROLLMENT");
        } else {
            if (this.keyId == null) {
                throw new AsmException(Outcome.FAILURE, "Key ID not specified for per registration enrollment");
            }

            ArrayList<String> keyIds = new ArrayList<>();
            keyIds.add(keyId);
            List<AuthenticatorDatabase.RegistrationRecord> registration = store.getRegistrations(callerId, appId, keyIds);

            if (registration.size() == 1) {
                jsonData = registration.get(0).kvs.get("PIN_ENROLLMENT");
            } else {
                return null;
            }
        }

        if (jsonData != null) {
            return new Gson().fromJson(jsonData, PinData.class);
        }
        return null;
    }
}
