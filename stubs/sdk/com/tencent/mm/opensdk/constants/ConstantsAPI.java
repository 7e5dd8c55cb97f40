// Stand-in for the WeChat open SDK (its pay is a billing service that no registry serves): just
// what the app calls.
package com.tencent.mm.opensdk.constants;

public final class ConstantsAPI {
    public static final int COMMAND_PAY_BY_WX = 5;

    private ConstantsAPI() {
    }
}
