package io.elnovex.norobots;

import com.google.gson.annotations.SerializedName;

import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * The verification service's answer: whether the token passed, and the error codes it reported.
 * CustomApi reads it from the JSON body, where the codes stand under "error-codes".
 */
@Immutable
public class ReCaptchaResponse {

    private final boolean success;

    @SerializedName("error-codes")
    private final Set<String> errorCodes;

    public ReCaptchaResponse(boolean success, Set<String> errorCodes) {
        this.success = success;
        this.errorCodes = errorCodes;
    }

    public boolean isSuccess() {
        return success;
    }

    /**
     * Null, not an empty set, when the service reported no error.
     */
    public Set<String> getErrorCodes() {
        return errorCodes;
    }
}
