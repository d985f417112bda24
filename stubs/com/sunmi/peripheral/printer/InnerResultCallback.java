// Stand-in for the Sunmi printer library (com.sunmi:printerlibrary), which no registry here serves:
// the optional per-command result callback of SunmiPrinterService.
package com.sunmi.peripheral.printer;

public abstract class InnerResultCallback {

    public abstract void onRunResult(boolean isSuccess);
}
