package com.dorrotro.android.client.appsdk;

/**
 * Operations of the FIDO and adaptive server API
 */
public enum OperationType {
    INIT_REG,
    FINISH_REG,
    INIT_AUTH,
    FINISH_AUTH,
    DELETE_REG,
    UPDATE_REG,
    LIST_REG,
    FETCH_USER_DATA,
    PURGE_USER_DATA,
    LIST_OOB_AUTH,
    START_OOB_REG,
    START_OOB_AUTH,
    STATUS_OOB_REG,
    STATUS_OOB_AUTH,
    CANCEL_STATUS_OOB_REG,
    CANCEL_STATUS_OOB_AUTH,
    INIT_OOB_REG,
    INIT_OOB_AUTH,
    FINISH_OOB_REG,
    FINISH_OOB_AUTH,
    CANCEL_OOB_REG,
    CANCEL_OOB_AUTH,

    // adaptive server operations
    INIT_ADAPTIVE(true),
    INIT_VERIFY(true),
    VERIFY(true),
    CANCEL_VERIFY(true),
    INIT_ADAPTIVE_REG(true),
    INIT_SETUP(true),
    SETUP(true),
    CANCEL_SETUP(true),
    LIST_METHODS(true),
    DELETE_METHODS(true);

    private final boolean adaptive;

    OperationType() {
        this(false);
    }

    OperationType(boolean adaptive) {
        this.adaptive = adaptive;
    }

    /**
     * @return true for the operations of the adaptive server API, whose requests are sent as they are
     */
    public boolean isAdaptive() {
        return adaptive;
    }

    /**
     * @return the operation with the given name, or null if there is none
     */
    public static OperationType getByName(String name) {
        for (OperationType type : values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return null;
    }
}
