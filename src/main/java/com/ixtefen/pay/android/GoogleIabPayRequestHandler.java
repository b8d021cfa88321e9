/*
 * Runs payments through Google Play Billing: the constructor builds a BillingClient and starts
 * connecting, and the handler registers itself as both the connection listener and the purchase
 * listener. startPayment records the product, waits on ensureConnected, then calls
 * launchBillingFlow. Play delivers results to onPurchasesUpdated, which filters purchases, checks
 * their account id, commits them through CommitService, and passes the pairs to
 * buildResultHandler. buildResultHandler picks the pair for the recorded product and hands a
 * PaymentResult to paymentAwaitable. The methods share billingClient, connectionAwaitable,
 * paymentAwaitable and productId, and a lifecycle observer calls release when a FragmentActivity
 * context is destroyed.
 */
package com.ixtefen.pay.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.zalsabex.sdk.SdkSession;
import com.zalsabex.sdk.SdkSettings;
import com.zalsabex.sdk.helper.HashHelper;
import com.zalsabex.sdk.networking.model.CommitResp;
import com.zalsabex.sdk.payment.CommitCache;
import com.zalsabex.sdk.payment.PurchaseConsumer;
import com.zalsabex.sdk.result.PaymentResult;
import com.zalsabex.sdk.service.TransactionResultCode;
import com.zalsabex.sdk.service.pay.CommitService;
import com.ixtefen.pay.android.data.GGPayment;
import com.ixtefen.pay.android.util.PayHelper;

import e.i_2;
import e.j_2;

import sdk.pay.res.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;

/**
 * Connection results arrive in onBillingSetupFinished and purchase results in onPurchasesUpdated,
 * because this object is passed as both listeners.
 */
public class GoogleIabPayRequestHandler
    extends PayRequestHandler
    implements BillingClientStateListener, PurchasesUpdatedListener {

  /**
   * Built once in startDataSourceConnections. Each method that uses it checks it for null first
   * and falls back to a false, null or empty outcome instead of throwing.
   */
  transient private BillingClient billingClient;
  final transient Context context;
  /**
   * Both serverId and roleId must be non-null for commitPurchase to call CommitService; the
   * single-argument constructor leaves both null.
   */
  private final Integer serverId;
  private final Integer roleId;
  /**
   * Holds the outcome of the payment in progress. startPayment replaces it, completeWithError and
   * sendPurchaseResult pass results into it, and release calls e() on it.
   */
  transient private j_2<PaymentResult> paymentAwaitable;
  /**
   * Shared by every caller waiting on the billing connection. connectBillingService and
   * setConnectionResult make a new one when the existing one's w() check holds.
   */
  transient private j_2<Boolean> connectionAwaitable;
  /**
   * Non-empty while a payment is running. startPayment rejects a second product while it is set,
   * and buildResultHandler clears it only when a matching purchase is found.
   */
  private String productId;
  /**
   * Kept in a field so the observer can unregister itself and be dropped once the activity is
   * destroyed.
   */
  transient private LifecycleObserver lifecycleObserver;

  /**
   * Without a server or role id, purchases reach the result handler without a server commit.
   */
  GoogleIabPayRequestHandler(Context context) {
    this(context, null, null);
  }

  GoogleIabPayRequestHandler(Context context, Integer serverId, Integer roleId) {
    super();
    this.context = context;
    this.serverId = serverId;
    this.roleId = roleId;
    // The lifecycle hook is registered before the client is built, and connecting starts at
    // construction, so later calls only wait on the existing connection attempt.
    observeLifecycle(context);
    startDataSourceConnections();
  }

  @SuppressLint(value = {"RestrictedApi"})
  private void observeLifecycle(Context context) {
    // For any other kind of context no observer is registered, so nothing in this class calls
    // release automatically.
    if(!(context instanceof FragmentActivity)) {
      return;
    }

    FragmentActivity activity = (FragmentActivity)context;
    lifecycleObserver = new LifecycleEventObserver() {
      @Override
      public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        Log.d("google-iab", "onStateChanged: " + event);
        // Tests the activity's current state rather than the event, so any event seen while
        // DESTROYED triggers cleanup. Removing the observer and nulling the field before release
        // keeps later events from running release again.
        if(activity.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
          Log.d("google-iab", "Activity is destroyed, start to release resource.");
          activity.getLifecycle().removeObserver(lifecycleObserver);
          lifecycleObserver = null;
          release();
        }
      }
    };
    activity.getLifecycle().addObserver(this.lifecycleObserver);
  }

  /**
   * Does nothing when no payment awaitable exists, for example when a purchase update arrives
   * without a startPayment call. The w() check only logs a warning; the error result is still
   * passed to the awaitable.
   */
  private void completeWithError(String msg, ErrorCode errorCode) {
    if(paymentAwaitable != null) {
      if(paymentAwaitable.a().w()) {
        Log.w("google-iab", "Wrong state.");
      }
      paymentAwaitable.g(PaymentResult.error(null, errorCode, msg));
    }
  }

  /**
   * There are three cases. A null client gives false at once, a ready client gives true at once,
   * and a client that is not ready calls startConnection, whose answer comes later through
   * onBillingSetupFinished and setConnectionResult. While the current awaitable exists and its w()
   * check fails, callers get that same awaitable and no new connection attempt starts.
   */
  private i_2<Boolean> connectBillingService() {
    Log.d("google-iab", "connectToPlayBillingService");
    if(connectionAwaitable == null || connectionAwaitable.a().w()) {
      connectionAwaitable = new j_2<Boolean>();
      if(billingClient == null) {
        connectionAwaitable.d(false);
      } else if(!billingClient.isReady()) {
        billingClient.startConnection(this);
      } else {
        connectionAwaitable.d(true);
      }
    }

    return connectionAwaitable.a();
  }

  // Races the billing connection against a 10 second timeout.
  private i_2<Boolean> ensureConnected() {
    // The delay task is tied to cancelHandler, and the continuation calls cancelHandler.b() before
    // it inspects the connection result.
    e.f_2 cancelHandler = new e.f_2();
    return i_2.J(Arrays.asList(new i_2[]{PayHelper.delay(10L, TimeUnit.SECONDS, cancelHandler), this.connectBillingService()}))
        .j(new e.g_2<i_2<Boolean>, Boolean>(){
          @Override
          public Boolean a(i_2<i_2<Boolean>> task) throws Exception {
            cancelHandler.b();
            // The three checks turn a faulted, cancelled or false connection result into a thrown
            // exception, so the chain returns true only after a true connection result.
            i_2<Boolean> connectTask = task.t();
            if(connectTask.x()) {
              Log.d("google-iab", "Failed to build connection: " + connectTask.s());
              throw connectTask.s();
            } else if(connectTask.v()) {
              Log.d("google-iab", "Cancelled");
              throw new CancellationException();
            } else if(!connectTask.t().booleanValue()) {
              throw new Exception("Disconnected");
            }

            return true;
          }
        }, i_2.k);
  }

  /**
   * A purchase that is already acknowledged gives true without a billing call. Otherwise response
   * code 0 (OK) gives true, and any other code or a null client gives false; this path never
   * passes an exception.
   */
  final i_2<Boolean> acknowledgePurchase(Purchase info) {
    j_2 source = new j_2();
    if(info.isAcknowledged()) {
      source.d(true);
    } else {
      AcknowledgePurchaseParams.Builder builder = AcknowledgePurchaseParams.newBuilder();
      builder.setPurchaseToken(info.getPurchaseToken());
      AcknowledgePurchaseParams build = builder.build();
      if(billingClient != null) {
        billingClient.acknowledgePurchase(build, new AcknowledgePurchaseResponseListener() {
          @Override
          public void onAcknowledgePurchaseResponse(BillingResult result) {
            if(result.getResponseCode() == 0) {
              source.d(true);
            } else {
              Log.w("google-iab", "Acknowledge response is: " + result.getDebugMessage());
              source.d(false);
            }
          }
        });
      } else {
        Log.d("google-iab", "doAcknowledge: playStoreBillingClient is null");
        source.d(false);
      }
    }

    return source.a();
  }

  /**
   * When either id is missing, CommitService is not called and null goes to i_2.r. Otherwise the
   * continuation returns the commit result only when neither x() nor v() holds, and null in every
   * other case.
   */
  private i_2<CommitResp> commitPurchase(Purchase purchase) {
    return this.serverId == null || this.roleId == null ? i_2.r(null) : CommitService.commit(context, purchase, this.serverId, this.roleId)
        .i(new e.g_2<CommitResp, CommitResp>() {
          @Override
          public CommitResp a(i_2<CommitResp> task) {
            if(!task.x() && !task.v()) {
              return task.t();
            }

            return null;
          }
        });
  }

  /**
   * Unlike acknowledgePurchase, this always issues a consume call when a client exists. Response
   * code 0 gives TRUE; any other code or a null client gives FALSE.
   */
  final i_2<Boolean> consumePurchase(Purchase info) {
    j_2 source = new j_2();
    ConsumeParams.Builder builder = ConsumeParams.newBuilder();
    builder.setPurchaseToken(info.getPurchaseToken());
    ConsumeParams params = builder.build();
    if(billingClient == null) {
      Log.d("google-iab", "doConsume: playStoreBillingClient is null");
      source.d(Boolean.FALSE);
    } else {
      billingClient.consumeAsync(params, new ConsumeResponseListener() {
        @Override
        public void onConsumeResponse(BillingResult result, String purchaseToken) {
          if(result.getResponseCode() == 0) {
            source.d(Boolean.TRUE);
          } else {
            Log.w("google-iab", "Consume response is: " + result.getDebugMessage());
            source.d(Boolean.FALSE);
          }
        }
      });
    }

    return source.a();
  }

  /**
   * Called from release. A null client is only logged.
   */
  private void endDataSourceConnections() {
    Log.d("google-iab", "endDataSourceConnections");
    if(billingClient == null) {
      Log.d("google-iab", "endDataSourceConnections: playStoreBillingClient is null");
      return;
    }

    billingClient.endConnection();
  }

  /**
   * The listener ignores the BillingResult code and passes on whatever list arrives. A null client
   * passes null, and queryAndProcessPurchases skips null lists.
   */
  private i_2<List<Purchase>> queryPurchasesByType(String type) {
    j_2 source = new j_2<List<Purchase>>();
    if(billingClient == null) {
      Log.d("google-iab", "googleQueryPurchases " + type + ": playStoreBillingClient is null");
      source.d(null);
    } else {
      billingClient.queryPurchasesAsync(type, new PurchasesResponseListener() {
        @Override
        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchaseList) {
          source.d(purchaseList);
        }
      });
    }

    return source.a();
  }

  /**
   * A null purchase counts as not a subscription. Otherwise only the first sku decides, so a
   * purchase needs at least one sku.
   */
  final i_2<Boolean> isSubscriptionPurchase(Purchase info) {
    return info == null ? i_2.r(false) : this.isSubscriptionProduct(info.getSkus().get(0));
  }

  /**
   * Checks run in order. The two test ids are never subscriptions, then the payment channel's
   * denomination answers if it knows the sku, and only then is a "subs" detail query made.
   * Example: "gold_month" is unknown to the channel and the query returns a detail with that sku,
   * so the result is true; a failed or empty query gives false.
   */
  private i_2<Boolean> isSubscriptionProduct(String sku) {
    GGPayment.PaymentChannel channel = getPaymentChannel();
    if("9999".equals(sku) || "android.test.purchased".equals(sku)) {
      return i_2.r(Boolean.FALSE);
    }

    if(channel != null) {
      GGPayment.Denomination denomination = channel.getDenomination(sku);
      if(denomination != null) {
        return i_2.r(denomination.isSubscription());
      }
    }

    return this.querySkuDetails("subs", Collections.singletonList(sku))
               .i(new e.g_2<List<SkuDetails>, Boolean>() {
                    @Override
                    public Boolean a(i_2<List<SkuDetails>> task) {
                      if(!task.x() && !task.v() && task.t() != null) {
                        for(SkuDetails details : task.t()) {
                          if(sku.equals(details.getSku())) {
                            return true;
                          }
                        }
                      }

                      return false;
                    }
                  });
  }

  /**
   * Response code 0 from the "subscriptions" feature check means supported.
   * queryAndProcessPurchases uses this to decide whether to query subscription purchases at all.
   */
  private boolean isSubscriptionSupported2() {
    if(billingClient == null) {
      Log.d("google-iab", "isSubscriptionSupported: playStoreBillingClient is null");
      return false;
    }

    boolean ret = false;
    BillingResult result = billingClient.isFeatureSupported("subscriptions");
    if(result.getResponseCode() == 0) {
      ret = true;
    } else {
      Log.w("google-iab", "isSubscriptionSupported() error: " + result.getDebugMessage());
    }

    return ret;
  }

  /**
   * true here only means the Play purchase screen was launched; the purchase itself arrives later
   * in onPurchasesUpdated. An empty sku gives false without any billing call.
   */
  private i_2<Boolean>
      launchBillingFlow(Activity activity, String sku) {
    Log.d("google-iab", "launchBillingFlow, productId = " + sku);
    j_2 dataSource = new j_2<Boolean>();
    if(TextUtils.isEmpty(sku)) {
      dataSource.d(Boolean.FALSE);
    } else {
      if(sku.equals("9999")) {
        sku = "android.test.purchased";
      }
      // Copied into a new local because sku may have been reassigned just above, and the anonymous
      // class can only capture an effectively final variable.
      String productId = sku;
      this.isSubscriptionProduct(productId)
        .j(new e.g_2<Boolean, Void>() {
             @Override
             public Void a(i_2<Boolean> task) {
               // If the subscription check faults or is cancelled, the product is queried as
               // "inapp".
               String type =
                   !task.x() && !task.v() && task.t().booleanValue() ? "subs" : "inapp";

               SkuDetailsParams.Builder skuParamsBuilder = SkuDetailsParams.newBuilder();
               skuParamsBuilder.setSkusList(Collections.singletonList(productId));
               skuParamsBuilder.setType(type);
               SkuDetailsParams paramsBuilder = skuParamsBuilder.build();
               if(billingClient == null) {
                 Log.d("google-iab", "launchBillingFlow: playStoreBillingClient is null");
                 dataSource.d(Boolean.FALSE);
                 return null;
               } else {
                 billingClient.querySkuDetailsAsync(
                     paramsBuilder,
                     new SkuDetailsResponseListener() {
                       @Override
                       public void onSkuDetailsResponse(
                           BillingResult billingResult,
                           List<SkuDetails> skuDetailsList) {
                         Boolean start = Boolean.FALSE;
                         int responseCode = billingResult.getResponseCode();
                         Log.w(
                             "google-iab",
                             "querySkuDetailsAsync, responseCode = " + responseCode
                                 + ", skuDetailsList = " + skuDetailsList);
                         if(responseCode == 0) {
                           // Exactly one detail is required. An empty or longer list falls
                           // through, logs the debug message and gives false.
                           if(skuDetailsList != null && skuDetailsList.size() == 1) {

                             SkuDetails skuDetail = skuDetailsList.get(0);

                             BillingFlowParams.Builder flowBuilder = BillingFlowParams.newBuilder();
                             flowBuilder.setSkuDetails(skuDetail);
                             SdkSession config = SdkSession
                                              .getInstance();
                             // The account id is the hash of the session account key joined with
                             // the package name. For example, key "abc" and package "com.game"
                             // hash the string "abccom.game". commitVerifiedPurchase computes the
                             // same value to compare against the purchase.
                             if(config != null && !TextUtils.isEmpty(config.getAccountKey())) {
                               String orignalKey = config.getAccountKey() + context.getPackageName();
                               String accountId = HashHelper.hash(orignalKey);
                               // The raw key and the derived id are logged only when the SDK
                               // environment is TEST.
                               if(SdkSettings.getEnvironment() == SdkSettings.Environment.TEST) {
                                 Log.d(
                                     "google-iab",
                                     "Original key: " + orignalKey + ", Account ID: "
                                         + accountId);
                               }
                               flowBuilder.setObfuscatedAccountId(accountId);
                             }

                             if(billingClient == null) {
                               Log.d(
                                   "google-iab",
                                   "Inside querySkuDetailsAsync: playStoreBillingClient is null");
                               dataSource.d(Boolean.FALSE);
                             } else {
                               BillingResult result = billingClient.launchBillingFlow(activity, flowBuilder.build());
                               if(result.getResponseCode() == 0) {
                                 dataSource.d(true);
                               } else {
                                 Log.w(
                                     "google-iab",
                                     "onSkuDetailsResponse, res.getResponseCode() = "
                                         + result.getResponseCode());
                                 dataSource.d(false);
                               }
                             }

                             // Returning here keeps the launched flow from also reaching the error
                             // branch below.
                             return;
                           }

                           Log.e("google-iab", billingResult.getDebugMessage());
                           dataSource.d(start);
                         } else {
                           Log.e("google-iab", billingResult.getDebugMessage());
                           dataSource.d(start);
                         }
                       }
                     });
                 return null;
               }
             }
           }, i_2.k);
    }

    return dataSource.a();
  }

  /**
   * The Intent only serves to collect extras into a bundle for PaymentResult.success. The
   * transaction id prefers the commit response's id and falls back to the Google order id when
   * that is empty, so an empty commit txn id with order "GPA.1" sends "GPA.1".
   */
  private void sendPurchaseResult(Purchase purchase, CommitResp resp) {
    Intent intent = new Intent();
    intent.putExtra("app_point_amount", resp.getAppPointAmount());
    String txnIdFromCommitResp = resp.getCurrentCommitTxnId();
    String txnToSend = TextUtils.isEmpty(txnIdFromCommitResp) ? purchase.getOrderId()
                                                              : txnIdFromCommitResp;
    intent.putExtra("txn_id", txnToSend);
    intent.putExtra("item_name", resp.getItemName());
    intent.putExtra("rebate_card_id", resp.getRebateCardId());
    intent.putExtra("remaining_days", resp.getRemainingDays());
    intent.putExtra("quantity", purchase.getQuantity());
    if(paymentAwaitable != null) {
      paymentAwaitable.g(PaymentResult.success(null, PayHelper.fromBundle(
                                                           intent.getExtras())));
    }
  }

  // Only commits purchases that carry no account id or the one derived for the current session.
  private i_2<Pair<Purchase, CommitResp>> commitVerifiedPurchase(Purchase purchase) {
    SdkSession config = SdkSession.getInstance();
    // A null return drops the purchase, because processPurchases skips null tasks. This happens
    // when there is no session or account key, or when the hash is null.
    if(config == null || TextUtils.isEmpty(config.getAccountKey())) {
      return null;
    }

    String key = config.getAccountKey() + this.context.getPackageName();
    String expectedAccountId = HashHelper.hash(key);
    AccountIdentifiers proxyAccountId = purchase.getAccountIdentifiers();
    if(expectedAccountId == null) {
      return null;
    }
    // Purchases without identifiers or with an empty account id pass. Only a non-empty id that
    // differs from the expected hash is rejected; for example, a purchase made under another
    // account key is never committed here.
    if(proxyAccountId != null
        && !TextUtils.isEmpty(proxyAccountId.getObfuscatedAccountId())
        && !expectedAccountId.equals(proxyAccountId.getObfuscatedAccountId())) {
      return null;
    }

    return this.commitPurchase(purchase).l(new PurchaseCommitHandler(this, purchase));
  }

  // Reports the outcome for the purchase matching the product currently being bought.
  private e.g_2<List<Pair<Purchase, CommitResp>>, List<Pair<Purchase, CommitResp>>>
      buildResultHandler() {
    return new e.g_2<List<Pair<Purchase, CommitResp>>, List<Pair<Purchase, CommitResp>>>() {
      @Override
      public List<Pair<Purchase, CommitResp>> a(
          i_2<List<Pair<Purchase, CommitResp>>> task) {
        // The loop acts on the first pair that matches the product in progress and returns at
        // once, so any later pairs are not reported.
        if(!task.x() && !task.v() && task.t() != null) {
          for(Pair<Purchase, CommitResp> pair : task.t()) {
            Purchase purchase = pair.first;
            CommitResp resp = pair.second;
            List<String> skus = purchase.getSkus();
            // The sku "android.test.purchased" also matches when the recorded product is "9999",
            // mirroring the swap done in launchBillingFlow.
            boolean isProductMatching = skus.get(0).equals(productId);
            boolean isTestPurchase = "android.test.purchased".equals(skus.get(0))
                && "9999".equals(productId);
            if(!isProductMatching && !isTestPurchase) {
              continue;
            }

            // Cleared before reporting, so a new startPayment can begin even if the outcome below
            // is an error.
            productId = null;
            if(resp != null
                && TransactionResultCode.ERR_SUBS_BINDING.getCode() == resp
                       .getResultCode()) {
              completeWithError(
                  resp.getMessage(),
                  ErrorCode.PAYMENT_ERROR_SUBSCRIPTION_BINDING);
              return null;
            } else if(resp != null
                && TransactionResultCode.PENDING_TRANSACTION.getCode() == resp
                       .getResultCode()) {
              completeWithError(
                  resp.getMessage(),
                  ErrorCode.PAYMENT_ERROR_PENDING_TRANSACTION);
              return null;
            } else if(resp != null && !resp.isError()) {
              // With the library's purchase states, 2 is PENDING and 1 is PURCHASED. Only a
              // purchased state with a successful commit is reported as success.
              if(purchase.getPurchaseState() == 2) {
                completeWithError(
                    "Pending transaction",
                    ErrorCode.PAYMENT_ERROR_PENDING_TRANSACTION);
                return null;
              } else if(purchase.getPurchaseState() == 1) {
                sendPurchaseResult(purchase, resp);
                return null;
              } else {
                completeWithError(
                    "Purchase state is incorrect.",
                    ErrorCode.PAYMENT_GENERAL_ERROR);
                return null;
              }
            } else {
              // A null response, for example from a commit skipped for missing ids, is reported as
              // "Failed to commit".
              String msg = resp != null ? resp.getMessage()
                                        : "Failed to commit";
              completeWithError(msg, ErrorCode.PAYMENT_GENERAL_ERROR);
              return null;
            }
          }
        }

        // Reached when no pair matches the recorded product or the task is unusable. The current
        // payment is then given a general error with an empty message.
        completeWithError("", ErrorCode.PAYMENT_GENERAL_ERROR);
        return null;
      }
    };
  }

  /**
   * Each remaining purchase is committed in parallel. i_2.H gathers the tasks, and the
   * continuation reads each task's t() in the order of the input collection.
   */
  private i_2<List<Pair<Purchase, CommitResp>>>
      processPurchases(Collection<Purchase> purchases) {
    ArrayList<i_2<Pair<Purchase, CommitResp>>> list = new ArrayList<>();

    for(Purchase purchase : purchases) {
      // Skips purchases already committed and pending ones that should not be committed yet.
      if(CommitCache.isCommitted(context, purchase)
          || (purchase.getPurchaseState() == 2
              && !PurchaseConsumer.getInstance(context)
                      .shouldCommitPending(context, purchase.getPurchaseToken()))) {
        continue;
      }

      // A null task means the purchase failed the session or account check and is left out of the
      // results.
      i_2<Pair<Purchase, CommitResp>> commitTask = this.commitVerifiedPurchase(purchase);
      if(commitTask != null) {
        list.add(commitTask);
      }
    }

    return i_2.H(list).i(
        new e.g_2<Void, List<Pair<Purchase, CommitResp>>>() {
          @Override
          public List<Pair<Purchase, CommitResp>> a(i_2<Void> unused) {
            ArrayList<Pair<Purchase, CommitResp>> results =
                new ArrayList<Pair<Purchase, CommitResp>>();
            for(i_2<Pair<Purchase, CommitResp>> task : list) {
              results.add(task.t());
            }

            return results;
          }
        });
  }

  /**
   * A null client processes an empty set, which yields an empty result list. In-app purchases are
   * always queried, and subscriptions only when the feature is supported.
   */
  private i_2<List<Pair<Purchase, CommitResp>>> queryAndProcessPurchases() {
    Log.d("google-iab", "queryPurchasesAsync called");
    if(billingClient == null) {
      Log.d("google-iab", "queryPurchasesAsync: playStoreBillingClient is null");
      return this.processPurchases(new HashSet<Purchase>());
    }

    ArrayList<i_2<List<Purchase>>> queries = new ArrayList<>();
    queries.add(this.queryPurchasesByType("inapp"));
    if(isSubscriptionSupported2()) {
      queries.add(this.queryPurchasesByType("subs"));
    }

    return i_2.H(queries)
        .i(new e.g_2<Void, Set<Purchase>>() {
             @Override
             public Set<Purchase> a(i_2<Void> task) {
               // Merging into a HashSet collapses purchases that compare equal, so a purchase
               // returned by both queries is committed once.
               HashSet resultSet = new HashSet();

               for(i_2<List<Purchase>> query : queries) {
                 List<Purchase> purchases = query.t();
                 if(purchases != null) {
                   resultSet.addAll(purchases);
                 }
               }

               return resultSet;
             }
           })
        .A(
            new e.g_2<Set<Purchase>, i_2<List<Pair<Purchase, CommitResp>>>>() {
              @Override
              public i_2<List<Pair<Purchase, CommitResp>>>
                  a(i_2<Set<Purchase>> task) {
                Set purchases = task.t();
                return GoogleIabPayRequestHandler.this.processPurchases(purchases);
              }
            });
  }

  /**
   * Response code 0 passes the returned list; any other code or a null client passes null instead
   * of an exception.
   */
  private i_2<List<SkuDetails>>
      querySkuDetails(String type, List<String> productIds) {
    j_2 dataSource = new j_2();

    SkuDetailsParams.Builder skuParamsBuilder = SkuDetailsParams.newBuilder();
    skuParamsBuilder.setSkusList(productIds);
    skuParamsBuilder.setType(type);
    SkuDetailsParams paramsBuilder = skuParamsBuilder.build();
    if(billingClient == null) {
      Log.d("google-iab", "querySkuDetails: playStoreBillingClient is null");
      dataSource.d(null);
    } else {
      billingClient.querySkuDetailsAsync(
          paramsBuilder, new SkuDetailsResponseListener() {
            @Override
            public void
                onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
              if(billingResult.getResponseCode() == 0) {
                dataSource.d(skuDetailsList);
              } else {
                Log.e("google-iab", billingResult.getDebugMessage());
                dataSource.d(null);
              }
            }
          });
    }

    return dataSource.a();
  }

  /**
   * connectionAwaitable must already exist; connectBillingService creates it before it calls
   * startConnection. A new awaitable replaces the current one when its w() check holds, so a
   * reconnect after an earlier result can report again.
   */
  private
      void
      setConnectionResult(boolean result, Exception exception) {
    if(connectionAwaitable.a().w()) {
      connectionAwaitable = new j_2<Boolean>();
    }

    if(exception != null) {
      connectionAwaitable.c(exception);
    } else {
      connectionAwaitable.d(result);
    }
  }

  /**
   * Pending purchases are enabled, which is why purchase state 2 is handled in processPurchases
   * and buildResultHandler. Setting this as listener routes purchase results to
   * onPurchasesUpdated.
   */
  private void startDataSourceConnections() {
    Log.d("google-iab", "startDataSourceConnections");
    BillingClient.Builder builder = BillingClient.newBuilder(context);
    builder.enablePendingPurchases();
    builder.setListener(this);
    this.billingClient = builder.build();
    this.connectBillingService();
  }

  /**
   * Chains queryAndProcessPurchases after ensureConnected, so owned purchases are fetched,
   * filtered and committed once a connection is set up.
   */
  i_2<List<Pair<Purchase, CommitResp>>> queryPurchases() {
    return this.ensureConnected().A(
        new e.g_2<Boolean, i_2<List<Pair<Purchase, CommitResp>>>>() {
          @Override
          public i_2<List<Pair<Purchase, CommitResp>>>
              a(i_2<Boolean> task) {
            return GoogleIabPayRequestHandler.this.queryAndProcessPurchases();
          }
        });
  }

  /**
   * Both product types are queried at once and flattened into one list. For example, two in-app
   * details plus a failed subscription query give a list of two; the whole result is null only
   * when the combined task fails.
   */
  i_2<List<SkuDetails>>
      querySkuDetailsForAll(List<String> inappIds, List<String> subsIds) {
    return this.ensureConnected().A(
        new e.g_2<Boolean, i_2<List<SkuDetails>>>() {
          @Override
          public i_2<List<SkuDetails>> a(i_2<Boolean> task) {
            return i_2.I(Arrays.asList(new i_2[]{GoogleIabPayRequestHandler.this.querySkuDetails("inapp", inappIds), GoogleIabPayRequestHandler.this.querySkuDetails("subs", subsIds)})).i(new e.g_2<List<List<SkuDetails>>, List<SkuDetails>>(){
              @Override
              public List<SkuDetails> a(i_2<List<List<SkuDetails>>> task) {
                if(task.x() || task.v() || task.t() == null) {
                  return null;
                }

                List<List<SkuDetails>> tasks = (List)task.t();
                ArrayList returnVal = new ArrayList();
                for(Object s : tasks) {
                  // A failed query yields a null list.
                  if(s != null) {
                    returnVal.addAll(((Collection)s));
                  }
                }

                return returnVal;
              }
            });
          }
        });
  }

  @Override
  public String getDisplayName(Context context) {
    return context.getResources().getString(R.string.iab_payment_name);
  }

  @Override
  public int getIconResId() {
    return R.drawable.iab_payment_icon;
  }

  /**
   * Calls e() on both awaitables and then ends the billing connection; the lifecycle observer
   * calls this on destroy.
   */
  @Override
  public void release() {
    if(connectionAwaitable != null) {
      connectionAwaitable.e();
    }

    if(paymentAwaitable != null) {
      paymentAwaitable.e();
    }

    endDataSourceConnections();
  }

  /**
   * A second call while the current awaitable exists and its w() check fails returns the same
   * awaitable, so callers join the running payment. A productId left from an earlier payment makes
   * the new one fail with "Processing another product."
   */
  @Override
  public i_2<PaymentResult>
      startPayment(Activity activity, String productId, e.g_2<Boolean, Boolean> startCheckFunc) {
    if(paymentAwaitable == null || paymentAwaitable.a().w()) {
      paymentAwaitable = new j_2<PaymentResult>();
      if(!TextUtils.isEmpty(this.productId)) {
        paymentAwaitable.c(new Exception("Processing another product."));
        return paymentAwaitable.a();
      }

      this.productId = productId;
      // The chain is ensureConnected, then launchBillingFlow, then startCheckFunc. The payment
      // result itself is filled in later by the onPurchasesUpdated path.
      return this.ensureConnected().B(
          new e.g_2<Boolean, i_2<Boolean>>() {
            @Override
            public i_2<Boolean> a(i_2<Boolean> task) {
              return GoogleIabPayRequestHandler.this.launchBillingFlow(activity, productId);
            }
          },
          i_2.k)
          .j(startCheckFunc, i_2.k)
          .m(
              new e.g_2<Boolean, i_2<PaymentResult>>() {
                @Override
                public i_2<PaymentResult>
                    a(i_2<Boolean> task) {
                  // A faulted, cancelled or false launch step passes task.s() to the awaitable
                  // through f(). On a successful launch the awaitable is left open for the
                  // purchase callback.
                  if(task.x() || task.v() || !task.t().booleanValue()) {
                    paymentAwaitable.f(task.s());
                  }

                  return paymentAwaitable.a();
                }
              },
              i_2.k);
    }

    return paymentAwaitable.a();
  }

  /**
   * Reconnects through connectBillingService. A new startConnection call happens only if the
   * client is not ready and a new awaitable was made.
   */
  @Override
  public void onBillingServiceDisconnected() {
    Log.d("google-iab", "onBillingServiceDisconnected");
    this.connectBillingService();
  }

  /**
   * Code 0 (OK) reports true. Code 3 (BILLING_UNAVAILABLE) reports false without an exception,
   * which ensureConnected turns into "Disconnected". Any other code reports an exception carrying
   * the debug message.
   */
  @Override
  public void onBillingSetupFinished(BillingResult billingResult) {
    int responseCode = billingResult.getResponseCode();
    if(responseCode == 0) {
      Log.d("google-iab", "onBillingSetupFinished successfully");
      setConnectionResult(true, null);
    } else if(responseCode == 3) {
      Log.d("google-iab", billingResult.getDebugMessage());
      setConnectionResult(false, null);
    } else {
      Log.d("google-iab", billingResult.getDebugMessage());
      setConnectionResult(false, new Exception(billingResult.getDebugMessage()));
    }
  }

  /**
   * Code 0 processes the delivered purchases, and a null list is ignored. Code 7
   * (ITEM_ALREADY_OWNED) re-queries all owned purchases, so an earlier purchase that was never
   * consumed still gets committed and reported. Code -1 (SERVICE_DISCONNECTED) reconnects and
   * reports "Error Recd.", code 1 reports a user cancel, and any other code reports a generic
   * error.
   */
  @Override
  public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchaseList) {
    i_2 task;
    int responseCode = billingResult.getResponseCode();
    if(responseCode == 0) {
      if(purchaseList == null) {
        return;
      }

      task = processPurchases(new HashSet<Purchase>(purchaseList));
    } else if(responseCode == 7) {
      Log.d("google-iab", billingResult.getDebugMessage());
      task = queryAndProcessPurchases();
    } else {
      if(responseCode == -1) {
        this.connectBillingService();
      } else {
        Log.i("google-iab", billingResult.getDebugMessage());

        if(responseCode == 1) {
          completeWithError("User cancelled payment", ErrorCode.PAYMENT_USER_CANCELLED);
          return;
        }
      }

      completeWithError("Error Recd.", ErrorCode.ERROR);
      return;
    }

    // Both successful branches end here, so the purchase matching the current product decides the
    // payment outcome.
    task.j(this.buildResultHandler(), i_2.k);
  }
}
