/*
 * Runs after the subscription check in a purchase commit chain: it caches the purchase when its
 * checks pass, and always hands on the purchase paired with the commit response.
 */
package com.ixtefen.pay.android;

import android.util.Log;
import android.util.Pair;

import com.android.billingclient.api.Purchase;
import com.zalsabex.sdk.networking.model.CommitResp;

import e.g_2;
import e.i_2;

class CommitCacheStep implements g_2<Boolean, i_2<Pair<Purchase, CommitResp>>>
{

	final PurchaseCommitHandler commitHandler;
	final CommitResp commitResp;

	CommitCacheStep(PurchaseCommitHandler commitHandler, CommitResp commitResp)
	{
		this.commitHandler = commitHandler;
		this.commitResp = commitResp;
	}

	@Override
	public i_2<Pair<Purchase, CommitResp>> a(i_2<Boolean> task)
	{
		// All five checks must hold, including a commit response that is not an error, or caching
		// is skipped; the pair below is returned either way.
		if(!task.x() && !task.v() && task.w() && task.t() && commitResp.isError() == false)
		{
			Log.d("google-iab", "commitResp.isError(), before cache, code = " + commitResp.getResultCode());
			com.zalsabex.sdk.t.PurchaseCache.cachePurchase(commitHandler.handler.context, commitHandler.purchase);
		}
		return i_2.r(new Pair<>(commitHandler.purchase, commitResp));
	}
}
