// Stand-in for the Sunmi printer library (com.sunmi:printerlibrary), which no registry here serves:
// told on the main thread when the printer service is bound and unbound (see InnerPrinterManager).
package com.sunmi.peripheral.printer;

public abstract class InnerPrinterCallback {

    protected abstract void onConnected(SunmiPrinterService service);

    protected abstract void onDisconnected();
}
