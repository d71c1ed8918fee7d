/*
 * Inherits WeChat OAuth callback handling from the DCloud base activity unchanged.
 */
package com.dalnoren.kangxinyuan.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {

}
