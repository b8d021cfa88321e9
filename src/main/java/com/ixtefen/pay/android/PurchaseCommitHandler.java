/*
 * Decides what follows a server commit of a purchase. When purchase.d() equals 1 and the response
 * is present and not an error, it asks the handler whether this is a subscription purchase. It
 * then chains CommitRecoveryStep to acknowledge or consume the purchase, and CommitCacheStep to
 * cache it and pass the pair on. When the response instead carries the pending-transaction code,
 * it records the purchase token with PendingPurchaseManager.
 */
package com.ixtefen.pay.android;

import android.util.Log;
import android.util.Pair;

import com.android.billingclient.api.Purchase;
import com.zalsabex.sdk.networking.model.CommitResp;
import com.zalsabex.sdk.t.PendingPurchaseManager;
import com.zalsabex.sdk.z.CommitResultCode;

import e.g_2;
import e.i_2;

class PurchaseCommitHandler implements g_2<CommitResp, i_2<Pair<Purchase, CommitResp>>>
{

	final GoogleIabPayRequestHandler handler;
	final Purchase purchase;

	PurchaseCommitHandler(GoogleIabPayRequestHandler handler, Purchase purchase)
	{
		this.handler = handler;
		this.purchase = purchase;
	}

	@Override
	public i_2<Pair<Purchase, CommitResp>> a(i_2<CommitResp> task)
	{
		CommitResp commitResp = task.t();
		// The default result, used on the pending path and every other outcome, pairs the purchase
		// with the response, which may be null.
		i_2<Pair<Purchase, CommitResp>> continuation = i_2.r(new Pair<>(purchase, commitResp));

		final boolean purchased = purchase.d() == 1;
		final boolean normal = commitResp != null && !commitResp.isError();
		final boolean pending = commitResp != null && CommitResultCode.PENDING_TRANSACTION.getCode() == commitResp.getResultCode();
		Log.d("google-iab", "after doCommit, isPurchased = " + purchased + ", isNormal = " + normal + ", isPending = " + pending + ", rstCode = " + (commitResp != null ? (Object) Integer.valueOf(commitResp.getResultCode()) : "null"));
		if(purchased && normal)
		{
			continuation = handler.isSubscriptionPurchase(purchase)
					.l(new CommitRecoveryStep(this))
					.l(new CommitCacheStep(this, commitResp));
		}
		else if(pending)
		{
			PendingPurchaseManager.getInstance(handler.context)
					.addPendingToken(handler.context, purchase.e());
		}
		return continuation;
	}
}
