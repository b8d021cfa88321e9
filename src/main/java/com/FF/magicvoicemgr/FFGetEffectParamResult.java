/*
 * Pairs an error code with an effect-parameter string, which the package-private constructor
 * starts at 0 and empty.
 */
package com.FF.magicvoicemgr;

public class FFGetEffectParamResult {
    public int m_errCode;
    public String m_effectParam;

    FFGetEffectParamResult() {
        super();
        m_errCode = 0;
        m_effectParam = "";
    }
};
