/*
 * Settles a committed purchase by asking the handler to acknowledge it when the checks on the
 * incoming task pass, and to consume it in every other case.
 */
package com.ixtefen.pay.android;

import e.g_2;
import e.i_2;

class CommitRecoveryStep implements g_2<Boolean, i_2<Boolean>>
{

	final PurchaseCommitHandler commitHandler;

	CommitRecoveryStep(PurchaseCommitHandler commitHandler)
	{
		this.commitHandler = commitHandler;
	}

	@Override
	public i_2<Boolean> a(i_2<Boolean> task)
	{
		if(!task.x() && !task.v() && task.t())
		{
			return commitHandler.handler.acknowledgePurchase(commitHandler.purchase);
		}
		return commitHandler.handler.consumePurchase(commitHandler.purchase);
	}
}
