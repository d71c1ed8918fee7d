/*
 * Inherits WeChat payment callback handling from the DCloud base activity unchanged.
 */
package com.dalnoren.kangxinyuan.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

public class WXPayEntryActivity extends AbsWXPayCallbackActivity {

}
