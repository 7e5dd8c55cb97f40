// Stand-in for the WeChat open SDK (its pay is a billing service that no registry serves): just
// what the app calls.
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseReq {
    public abstract int getType();
}
