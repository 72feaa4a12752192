package com.norbero.cloud;

/**
 * Answer of the cloud to a UID check: the exit code, and the device type the cloud knows for the
 * UID ("" when it gave none, null when the check failed).
 */
public class CheckUidResult {

    private int exitCode;
    private String devType;

    public CheckUidResult(int exitCode, String devType) {
        this.exitCode = exitCode;
        this.devType = devType;
    }

    public int getExitCode() {
        return exitCode;
    }

    public String getDevType() {
        return devType;
    }
}
