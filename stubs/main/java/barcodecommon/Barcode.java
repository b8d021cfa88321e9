/*
 * Stand-in for ML Kit's Barcode (its package as QRCodeMgr_MLKit imports it): one decoded code.
 */
package barcodecommon;

public class Barcode {
    public static final int FORMAT_QR_CODE = 256;

    private final String rawValue;

    public Barcode(String rawValue) {
        this.rawValue = rawValue;
    }

    public String getRawValue() {
        return rawValue;
    }
}
