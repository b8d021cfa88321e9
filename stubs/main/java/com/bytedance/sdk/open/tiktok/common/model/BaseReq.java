/* Stand-in for the TikTok open SDK's request (no registry here serves that SDK). */
package com.bytedance.sdk.open.tiktok.common.model;

public class BaseReq {
}
