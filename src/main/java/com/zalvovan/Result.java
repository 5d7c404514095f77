/*
 * An immutable value that carries every SDK answer. Callers test isSuccess, then read the code and
 * message. The two-argument constructor stamps DOMAIN, so only the three-argument one can report
 * another domain.
 */
package com.zalvovan;

/**
 * Outcome of an SDK call: a code (0 is success), the domain that gave it and a message.
 */
public class Result {
    public static final String DOMAIN = "ZALVOVAN_DOMAIN";

    public static final int SUCCESS = 0;
    /**
     * ForumGuild and Push answer with this code when there is no sign-in or setup.
     */
    public static final int NOT_READY = 196609;

    private final String domain;
    private final int code;
    private final String message;

    public Result(int code, String message) {
        this(DOMAIN, code, message);
    }

    public Result(String domain, int code, String message) {
        this.domain = domain;
        this.code = code;
        this.message = message;
    }

    /**
     * Only the code is checked, so a 0 from any domain counts as success.
     */
    public boolean isSuccess() {
        return code == SUCCESS;
    }

    public String getDomain() {
        return domain;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "Result{domain=" + domain + ", code=" + code + ", message=" + message + "}";
    }
}
