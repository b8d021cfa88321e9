/*
 * Stand-in for ML Kit's BarcodeScanning (its package as QRCodeMgr_MLKit imports it): makes scanners.
 */
package barcode;

public class BarcodeScanning {
    private BarcodeScanning() {}

    public static BarcodeScanner getClient(BarcodeScannerOptions options) {
        return new BarcodeScanner(options.formats);
    }
}
