/*
 * Stand-in for ML Kit's BarcodeScannerOptions (its package as QRCodeMgr_MLKit imports it): the
 * formats a scanner looks for, as Barcode.FORMAT_* bits.
 */
package barcode;

public class BarcodeScannerOptions {
    final int formats;

    private BarcodeScannerOptions(int formats) {
        this.formats = formats;
    }

    public static class Builder {
        private int formats;

        public Builder setBarcodeFormats(int format) {
            formats = format;
            return this;
        }

        public BarcodeScannerOptions build() {
            return new BarcodeScannerOptions(formats);
        }
    }
}
