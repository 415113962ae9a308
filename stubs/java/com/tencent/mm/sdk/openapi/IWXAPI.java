// Stand-in for the old WeChat SDK (com.tencent.mm.sdk.openapi.IWXAPI). WeChat is another app.
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {
    boolean registerApp(String appId);

    boolean sendReq(SendMessageToWX.Req req);
}
