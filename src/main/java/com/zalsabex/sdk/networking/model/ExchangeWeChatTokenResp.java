/*
 * Builds a token-exchange response from JSON text and stores the outcome as an ErrorCode value in
 * errorCode. Text that fails to parse gives NETWORK_RESPONSE_PARSE_FAIL. A non-empty "error" field
 * maps to a banned-user, invalid-grant or general exchange-failure code and stops parsing.
 * Otherwise SUCCESS is set and the id, token, expiry and platform fields are read.
 */
package com.zalsabex.sdk.networking.model;

import android.text.TextUtils;

import com.zalsabex.sdk.x.ExceptionLogger;
import com.ixtefen.pay.android.ErrorCode;

import org.json.JSONException;
import org.json.JSONObject;

public class ExchangeWeChatTokenResp extends BaseResp
{

	private String openId = "";
	private String accessToken = "";
	private int expireTime;
	private int platform;

	public static ExchangeWeChatTokenResp parse(String responseText)
	{
		ExchangeWeChatTokenResp resp = new ExchangeWeChatTokenResp();
		JSONObject obj;

		try
		{
			obj = new JSONObject(responseText);
		}
		catch(JSONException e)
		{
			ExceptionLogger.d(e);
			resp.errorCode = ErrorCode.NETWORK_RESPONSE_PARSE_FAIL.getValue();
			return resp;
		}

		// A missing error field is treated the same as an empty one and leads to the success path.
		String error = obj.optString("error");
		if(!TextUtils.isEmpty(error))
		{
			ErrorCode errorCode;

			if("error_user_ban".equals(error))
			{
				errorCode = ErrorCode.ERROR_USER_BANNED;
			}
			else if("invalid_grant".equals(error))
			{
				com.facebook.a.v(null);
				errorCode = ErrorCode.ACCESS_TOKEN_INVALID_GRANT;
			}
			else
			{
				errorCode = ErrorCode.ACCESS_TOKEN_EXCHANGE_FAILED;
			}

			resp.errorCode = errorCode.getValue();
			return resp;
		}

		// Absent fields fall back to defaults. For example, with no expiry_time in the JSON,
		// expireTime is 0.
		resp.errorCode = ErrorCode.SUCCESS.getValue();
		resp.openId = obj.optString("open_id");
		resp.accessToken = obj.optString("access_token");
		resp.expireTime = obj.optInt("expiry_time");
		resp.platform = obj.optInt("platform");

		return resp;
	}

	public String getOpenId()
	{
		return openId;
	}

	public String getAccessToken()
	{
		return accessToken;
	}

	public int getExpireTime()
	{
		return expireTime;
	}

	public int getPlatform()
	{
		return platform;
	}

}
