package agestatus;

import com.google.android.play.agesignals.model.AgeSignalsErrorCode;
import com.google.android.play.agesignals.model.AgeSignalsVerificationStatus;

/**
 * Maps between Play Age Signals' values and those the game's age verification API uses. The game's
 * user age status takes the verification status values (VERIFIED 0 to UNKNOWN 4), and -1 for none;
 * error codes travel to the game by their constant names, e.g. "API_NOT_AVAILABLE".
 */
public final class AgeStatusMapper {
    public static final int NO_STATUS = -1;
    public static final String UNKNOWN_ERROR = "UNKNOWN_ERROR";

    private static final String[] ERROR_NAMES = {
            "API_NOT_AVAILABLE", "PLAY_STORE_NOT_FOUND", "NETWORK_ERROR", "PLAY_SERVICES_NOT_FOUND",
            "CANNOT_BIND_TO_SERVICE", "PLAY_STORE_VERSION_OUTDATED", "PLAY_SERVICES_VERSION_OUTDATED",
            "CLIENT_TRANSIENT_ERROR", "APP_NOT_OWNED", "INTERNAL_ERROR"};
    private static final int[] ERROR_CODES = {
            AgeSignalsErrorCode.API_NOT_AVAILABLE, AgeSignalsErrorCode.PLAY_STORE_NOT_FOUND,
            AgeSignalsErrorCode.NETWORK_ERROR, AgeSignalsErrorCode.PLAY_SERVICES_NOT_FOUND,
            AgeSignalsErrorCode.CANNOT_BIND_TO_SERVICE, AgeSignalsErrorCode.PLAY_STORE_VERSION_OUTDATED,
            AgeSignalsErrorCode.PLAY_SERVICES_VERSION_OUTDATED, AgeSignalsErrorCode.CLIENT_TRANSIENT_ERROR,
            AgeSignalsErrorCode.APP_NOT_OWNED, AgeSignalsErrorCode.INTERNAL_ERROR};

    private AgeStatusMapper() {}

    /** A missing or unknown status gives NO_STATUS. */
    public static int toUserAgeStatus(Integer ageSignalsStatus) {
        return ageSignalsStatus == null ? NO_STATUS : toAgeSignalsStatus(ageSignalsStatus);
    }

    /** Statuses outside the verification status range give NO_STATUS. */
    public static int toAgeSignalsStatus(int userAgeStatus) {
        return userAgeStatus >= AgeSignalsVerificationStatus.VERIFIED
                && userAgeStatus <= AgeSignalsVerificationStatus.UNKNOWN ? userAgeStatus : NO_STATUS;
    }

    /** An unknown code gives UNKNOWN_ERROR. */
    public static String toErrorCodeName(int errorCode) {
        for (int i = 0; i < ERROR_CODES.length; i++) {
            if (ERROR_CODES[i] == errorCode) return ERROR_NAMES[i];
        }
        return UNKNOWN_ERROR;
    }

    /** An unknown name gives INTERNAL_ERROR. */
    public static int toErrorCode(String errorCodeName) {
        for (int i = 0; i < ERROR_NAMES.length; i++) {
            if (ERROR_NAMES[i].equals(errorCodeName)) return ERROR_CODES[i];
        }
        return AgeSignalsErrorCode.INTERNAL_ERROR;
    }
}
