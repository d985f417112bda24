// Stand-in for the Sunmi printer library (com.sunmi:printerlibrary), which no registry here serves:
// thrown when binding to the printer service fails.
package com.sunmi.peripheral.printer;

public class InnerPrinterException extends Exception {

    public InnerPrinterException(String message) {
        super(message);
    }
}
