/*
 * Runs one ad unit's load round across its line items. start() resets per-round state, applies any
 * pending ad unit, orders the line items either by weighted random draws or by their natural sort,
 * and posts the first load step to a main-thread handler. Each loadNext step reports a ready
 * adapter, reports failure, or starts more adapter loads, each with a timeout message. Adapter
 * callbacks and timeouts record ids in failedIds and timedOutIds and schedule further steps until
 * one loaded or failed notification is sent. Show, click, close and reward callbacks are tracked
 * and forwarded, preferring appListener over internalListener.
 */
package com.tornerel.ads.core.internal.mediation;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;

import com.tornerel.ads.core.api.TorneRelAds;
import com.tornerel.ads.core.api.ad.RewardedVideoAd;
import com.tornerel.ads.core.api.ad.feedlist.Feed;
import com.tornerel.ads.core.api.listener.AdError;
import com.tornerel.ads.core.api.model.Network;
import com.tornerel.ads.core.api.tracker.TorneRelAdsTracker;
import com.tornerel.ads.core.api.utils.LogUtil;
import com.tornerel.ads.core.internal.adbase.AdAdapter;
import com.tornerel.ads.core.internal.adbase.AdStatus;
import com.tornerel.ads.core.internal.adbase.BaseFeedAd;
import com.tornerel.ads.core.internal.adbase.RefreshableAdapter;
import com.tornerel.ads.core.internal.config.model.AdUnit;
import com.tornerel.ads.core.internal.config.model.LineItem;
import com.tornerel.ads.core.internal.config.model.LoadConfig;
import com.tornerel.ads.core.internal.listener.AdListener2;
import com.tornerel.ads.core.internal.listener.MediatorListener;
import com.tornerel.ads.core.internal.listener.RewardListener;
import com.tornerel.ads.core.internal.utils.NetworkUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The mediator registers itself as the listener of every adapter it creates, so all adapter
 * outcomes flow back through the callbacks below.
 */
public class AdMediator<T extends AdAdapter> extends BaseMediator<T> implements AdListener2, RewardListener {
    /**
     * Checked first in every notify path; internalListener is used only when this is null, and the
     * reward callbacks go only here, cast to RewardListener.
     */
    MediatorListener appListener;
    AdUnit adUnit;
    /**
     * True from start() until the first notifyLoaded or notifyFailed; while true, another start()
     * only logs, and adapter callbacks schedule more load steps.
     */
    private boolean isLoading;
    String tag;
    /**
     * Maximum number of loads in flight: loadNext starts at most loadLimit minus countLoading()
     * new loads per step.
     */
    int loadLimit;
    private LoadConfig.SortMode sortMode;
    /**
     * Set once any adapter accepts a load in this round; if every id was attempted and this is
     * still false, the round fails with "No LineItem Started".
     */
    boolean hasStartedLoad;
    /**
     * Current line items in load order, reordered on every start(); allLineItems keeps every line
     * item ever seen, so ids dropped by a later ad unit still resolve through getLineItem.
     */
    List<LineItem> lineItems;
    private List<LineItem> allLineItems;
    private AdapterFactory adapterFactory;
    /**
     * Adapters keyed by line item id; releaseAdapter removes entries so a fresh adapter is built
     * on the next start.
     */
    Map<String, T> adapters;
    MediatorHandler handler;
    /**
     * Ids already tried or found ready in this round; cleared by start() so each round can retry
     * every line item.
     */
    List<String> startedIds;
    List<String> failedIds;
    List<String> timedOutIds;
    AdListener2 internalListener;
    private boolean isNotified;
    /**
     * Pending configuration from updateAdUnit, applied only at the next start() so a running round
     * keeps its line items.
     */
    AdUnit newAdUnit;
    /**
     * Built lazily on the first refresh and only ever grows; ids here but absent from lineItems
     * are the "unstarted" ones whose ready adapters are served first.
     */
    private List<String> initialIds;
    /**
     * Refresh intervals saved from released refreshable adapters and restored when
     * getOrCreateAdapter builds a replacement for the same id.
     */
    private Map<String, Integer> refreshIntervals = new HashMap<>();

    public AdMediator(AdUnit adUnit, AdapterFactory adapterFactory) {
        this.tag = adUnit.getAdTypeName() + "_" + adUnit.getId();
        this.applyAdUnit(adUnit);
        this.allLineItems = new ArrayList<>();
        this.allLineItems.addAll(this.lineItems);
        this.adapterFactory = adapterFactory;
        // The current line item count is only the initial capacity; the map grows as adapters are
        // created.
        this.adapters = Collections.synchronizedMap(new HashMap<>(this.lineItemCount()));
        // Bound to the main looper, so every load step and timeout posted through it runs on the
        // main thread.
        this.handler = new MediatorHandler(this, Looper.getMainLooper());
        this.startedIds = new ArrayList<>();
        // Adapters may report from other threads, so the lists they touch are synchronized.
        this.failedIds = Collections.synchronizedList(new ArrayList<>());
        this.timedOutIds = Collections.synchronizedList(new ArrayList<>());
        LogUtil.d(this.tag, "Init Mediator");
    }

    @Override
    public boolean isLoading() {
        return this.isLoading;
    }

    /**
     * Replaces the unit and the three values derived from it; adapters and the started or failed
     * lists are left untouched.
     */
    private void applyAdUnit(AdUnit adUnit) {
        this.adUnit = adUnit;
        this.loadLimit = this.adUnit.getLoadLimit();
        this.sortMode = this.adUnit.getSortMode();
        this.lineItems = this.adUnit.getLineItems();
    }

    @Override
    public void updateAdUnit(AdUnit newAdUnit) {
        LogUtil.d(this.tag, "updateAdUnit");
        this.newAdUnit = newAdUnit;
    }

    /**
     * On its first call it snapshots the current ids before replacing them, so initialIds keeps
     * ids that the new unit drops. Existing adapters receive their updated line item, and new ids
     * are appended to initialIds and allLineItems; nothing is ever removed from either. Example:
     * old [a, b], new [b, c] gives initialIds [a, b, c], b's adapter updated, c added, and a
     * becomes unstarted.
     */
    void refreshLineItems(AdUnit newAdUnit) {
        if (this.initialIds == null) {
            this.initialIds = new ArrayList<>();
            for (LineItem lineItem : this.lineItems) {
                this.initialIds.add(lineItem.getId());
            }
        }

        this.applyAdUnit(newAdUnit);
        for (LineItem lineItem : this.lineItems) {
            AdAdapter adapter = this.adapters.get(lineItem.getId());
            if (adapter != null) {
                adapter.updateLineItem(lineItem);
            }

            if (!this.initialIds.contains(lineItem.getId())) {
                this.initialIds.add(lineItem.getId());
                this.allLineItems.add(lineItem);
            }
        }

    }

    int lineItemCount() {
        return this.lineItems.size();
    }

    @Override
    public void setAppListener(MediatorListener listener) {
        this.appListener = listener;
    }

    @Override
    public void setInternalListener(AdListener2 listener) {
        this.internalListener = listener;
    }

    /**
     * Calls made while a round is loading are ignored apart from a log line, so start() cannot
     * reset a round in progress.
     */
    @Override
    public void start() {
        if (!this.isLoading) {
            LogUtil.d(this.tag, "Start Mediator: " + (this.adUnit.isUseCacheFirst() ? "Use Cache First" : "Reload Every Time"));
            this.isLoading = true;
            this.startedIds.clear();
            this.hasStartedLoad = false;
            this.isNotified = false;
            this.failedIds.clear();
            this.timedOutIds.clear();
            // The pending unit is applied before ordering, so the new line items are the ones
            // shuffled or sorted.
            if (this.newAdUnit != null) {
                this.refreshLineItems(this.newAdUnit);
                this.newAdUnit = null;
            }

            if (this.adUnit.getLoadOrder() == LoadConfig.LoadOrder.SHUFFLE) {
                this.shuffleLineItems();
            } else {
                // The list is shuffled before the stable Collections.sort, so line items that
                // compare equal end up in random relative order on each round.
                Collections.shuffle(this.lineItems);
                Collections.sort(this.lineItems);
            }

            String modeName = this.adUnit.getLoadOrder().getModeName();
            LogUtil.d(this.tag, "===== " + modeName + ", LineItem List Is: =====");
            for (LineItem lineItem : this.lineItems) {
                LogUtil.d(this.tag, lineItem.getParams());
            }

            LogUtil.d(this.tag, "===== " + modeName + ", LineItem List End. =====");
            // UntrackedMediator instances skip the ad unit request tracking; everything else in
            // the round is the same.
            if (!(this instanceof UntrackedMediator)) {
                TorneRelAdsTracker.getInstance().trackAdUnitRequest(this.adUnit);
            }

            // restart() clears the cancelled flag left by the previous round's cancelAll; without
            // it, requestLoad and handleMessage would ignore every message.
            this.handler.restart();
        } else {
            LogUtil.d(this.tag, "Mediator Is Loading");
        }

    }

    /**
     * Weighted sampling without replacement: each position is drawn by pickWeighted from the items
     * not yet placed, so heavier items tend to come first. The result replaces lineItems with a
     * new list.
     */
    private void shuffleLineItems() {
        LogUtil.d(this.tag, "======== shuffle Start ========");
        List<LineItem> remainingLineItems = new ArrayList<>(this.lineItems);
        List<LineItem> shuffledLineItems = new ArrayList<>();
        int size = remainingLineItems.size();

        for(int i = 0; i < size; ++i) {
            LineItem lineItem = this.pickWeighted(remainingLineItems);
            shuffledLineItems.add(lineItem);
            remainingLineItems.remove(lineItem);
        }

        this.lineItems = shuffledLineItems;
        LogUtil.d(this.tag, "======== shuffle End ========");
    }

    // Picks one line item at random, each with a chance proportional to its weight.
    private LineItem pickWeighted(List<LineItem> list) {
        LogUtil.d(this.tag, "=== findShuffle Start ===");
        int size = list.size();
        if (size == 1) {
            LogUtil.d(this.tag, "List Size is 1, directly return get(0)");
            LogUtil.d(this.tag, "=== findShuffle End ===");
            return list.get(0);
        } else {
            // Weights are summed as int; a total of 0 falls back to the first item instead of
            // calling nextInt(0).
            int sum = 0;

            for (LineItem lineItem : list) {
                sum += lineItem.getWeight();
            }

            LogUtil.d(this.tag, "sum = " + sum);
            if (sum == 0) {
                LogUtil.d(this.tag, "sum==0, directly return get(0)");
                return list.get(0);
            } else {
                // nextInt(sum) gives 0..sum-1, and the increment shifts it to 1..sum to match the
                // upper bounds in cumulativeWeights.
                int random = (new Random()).nextInt(sum);
                ++random;
                LogUtil.d(this.tag, "random: " + random);
                // Prefix sums of the weights: weights [2, 3, 5] give [2, 5, 10], each entry
                // recomputed from the start of the list by cumulativeWeight.
                int[] cumulativeWeights = new int[list.size()];

                for(int i = 0; i < cumulativeWeights.length; ++i) {
                    cumulativeWeights[i] = this.cumulativeWeight(i, list);
                    LogUtil.d(this.tag, "IndexArray[" + i + "]: " + cumulativeWeights[i]);
                }

                int resultIndex = -1;

                // With [2, 5, 10], a draw of 1 to 2 picks index 0, 3 to 5 picks index 1, and 6 to
                // 10 picks index 2.
                for(int i = 0; i < cumulativeWeights.length; ++i) {
                    if (i == 0) {
                        if (random <= cumulativeWeights[i]) {
                            resultIndex = i;
                            break;
                        }
                    } else {
                        // The last index is taken without a range check, so any draw not matched
                        // by an earlier range lands on the last item and resultIndex is set for
                        // sizes of two or more.
                        if (i == cumulativeWeights.length - 1) {
                            resultIndex = i;
                            break;
                        }

                        int startValue = cumulativeWeights[i - 1];
                        int endValue = cumulativeWeights[i];
                        if (random > startValue && random <= endValue) {
                            resultIndex = i;
                            break;
                        }
                    }
                }

                LogUtil.d(this.tag, "resultIndex: " + resultIndex);
                LogUtil.d(this.tag, "=== findShuffle End ===");
                return list.get(resultIndex);
            }
        }
    }

    /**
     * Sum of weights from index 0 through i inclusive.
     */
    private int cumulativeWeight(int i, List<LineItem> list) {
        int weightSum = 0;

        for(int index = 0; index <= i; ++index) {
            weightSum += list.get(index).getWeight();
        }

        return weightSum;
    }

    /**
     * One decision step, run from the handler or directly from onAdLoaded. Phase one serves ready
     * adapters of line items dropped by an ad unit update; phase two serves a ready adapter from
     * the current list, subject to the sort mode; otherwise it checks for total failure or no
     * network and starts more loads up to the limit.
     */
    protected void loadNext() {
        List<String> unstartedIds = this.getUnstartedIds();
        String firstReadyUnstarted = null;
        int countReadyUnstarted = 0;
        if (unstartedIds != null) {
            for (String id : unstartedIds) {
                AdAdapter adapter = this.adapters.get(id);
                if (adapter != null) {
                    if (adapter.innerIsReady()) {
                        if (firstReadyUnstarted == null) {
                            firstReadyUnstarted = id;
                        }

                        ++countReadyUnstarted;
                        LogUtil.d(this.tag, "Find Removed Ready LineItem: " + this.getLineItem(id).getParams());
                    }
                }
            }
        }

        // Ready adapters of dropped line items win immediately, regardless of sort mode or eCPM.
        if (countReadyUnstarted > 0) {
            LogUtil.d(this.tag, "Removed Ready Count is " + countReadyUnstarted);
            this.notifyLoaded(firstReadyUnstarted);
        } else {
            // countReadyUnstarted is zero here and is reused to count ready adapters in the
            // current list; ready ids are marked started so phase three does not reload them.
            String firstReadyId = null;
            for (LineItem lineItem : this.lineItems) {
                AdAdapter adapter = this.getAdapter(lineItem);
                if (adapter != null && adapter.innerIsReady()) {
                    if (!this.startedIds.contains(lineItem.getId())) {
                        this.startedIds.add(lineItem.getId());
                    }

                    if (firstReadyId == null) {
                        firstReadyId = lineItem.getId();
                    }

                    ++countReadyUnstarted;
                    LogUtil.d(this.tag, "Find Ready LineItem: " + lineItem.getParams());
                }
            }

            if (countReadyUnstarted > 0) {
                // For the network checked by isDspNetwork, and for ECPM mode, the first ready item
                // is reported only when no still-loading line item has a strictly higher eCPM;
                // otherwise the step falls through and waits.
                if (this.isDspNetwork(firstReadyId)) {
                    if (!this.hasHigherEcpmReady(firstReadyId)) {
                        this.notifyLoaded(firstReadyId);
                        return;
                    }
                } else {
                    // TIME mode reports the first ready item in list order at once; other sort
                    // modes never report here and fall through to start further loads.
                    if (this.sortMode == LoadConfig.SortMode.TIME) {
                        this.notifyLoaded(firstReadyId);
                        return;
                    }

                    if (this.sortMode == LoadConfig.SortMode.ECPM && !this.hasHigherEcpmReady(firstReadyId)) {
                        this.notifyLoaded(firstReadyId);
                        return;
                    }
                }
            }

            if (this.allFailed()) {
                LogUtil.d(this.tag, "All Failed");
                this.notifyFailed(AdError.INTERNAL_ERROR().innerMessage("All LineItem Failed"));
            } else {
                // With no network and nothing in flight the round fails with a network error; if
                // loads are still running it continues below.
                if (!NetworkUtil.isNetworkConnected(TorneRelAds.getDefault().getContext())) {
                    LogUtil.d(this.tag, "Network Is Not Connected");
                    if (this.countLoading() == 0) {
                        LogUtil.d(this.tag, "Load Failed");
                        this.notifyFailed(AdError.NETWORK_ERROR());
                        return;
                    }
                }

                // Can be zero or negative once the limit is reached, which stops the loop on its
                // first pass. Example: loadLimit 3 with 1 loading starts up to 2 unattempted items
                // in list order; items whose start fails do not count, so the loop moves on to
                // later ones.
                int countToLoad = this.loadLimit - this.countLoading();
                int countStarted = 0;
                for (LineItem lineItem : this.lineItems) {
                    if (countStarted >= countToLoad) {
                        break;
                    }

                    if (!this.startedIds.contains(lineItem.getId())) {
                        this.startedIds.add(lineItem.getId());
                        // Releasing first lets startLoad build a fresh adapter when adapters are
                        // not reused.
                        this.releaseAdapter(lineItem);
                        if (this.startLoad(lineItem)) {
                            ++countStarted;
                        }
                    }
                }

                // startLoad marks rejected items as failed, so the failure check is repeated after
                // the new attempts.
                if (this.allFailed()) {
                    LogUtil.d(this.tag, "All Failed");
                    this.notifyFailed(AdError.INTERNAL_ERROR().innerMessage("All LineItem Failed"));
                    return;
                }

                // Every current id has been attempted in this round, yet no adapter accepted a
                // load.
                if (this.startedIds.size() == this.lineItems.size() && !this.hasStartedLoad) {
                    this.notifyFailed(AdError.INTERNAL_ERROR().innerMessage("No LineItem Started"));
                    return;
                }

            }
        }
    }

    /**
     * Only when the ad unit does not reuse adapters: an adapter that is not ready and can load is
     * dropped from the map, so ready ads are kept. A refreshable adapter's interval is saved for
     * its replacement.
     */
    void releaseAdapter(LineItem lineItem) {
        if (!this.adUnit.isReuseAdapter()) {
            T adapter = this.getAdapter(lineItem);
            if (adapter != null && !adapter.innerIsReady() && adapter.innerCanLoad()) {
                this.adapters.remove(lineItem.getId());
                if (adapter instanceof RefreshableAdapter) {
                    this.refreshIntervals.put(lineItem.getId(), ((RefreshableAdapter)adapter).getRefreshInterval());
                }
            }
        }

    }

    /**
     * Returns true only when the adapter accepts the load, after posting a timeout message that
     * carries the line item and fires after its request timeout. A rejected load is marked failed
     * with no callback; a missing adapter goes through onAdFailedToLoad, which also marks it
     * failed and requests another step.
     */
    private boolean startLoad(LineItem lineItem) {
        T adapter = this.getOrCreateAdapter(lineItem);
        if (adapter != null) {
            if (adapter.innerLoadAd()) {
                this.hasStartedLoad = true;
                Message timeOutMsg = new Message();
                timeOutMsg.what = 4097;
                timeOutMsg.obj = lineItem;
                this.handler.sendMessageDelayed(timeOutMsg, lineItem.getRequestTimeOut());
                LogUtil.d(this.tag, "Start Load LineItem: " + lineItem.getParams());
                TorneRelAdsTracker.getInstance().trackAdRequest(lineItem);
                return true;
            }

            this.failedIds.add(lineItem.getId());
            LogUtil.d(this.tag, "Cannot Load LineItem: " + lineItem.getParams());
        } else {
            AdError error = AdError.INVALID_REQUEST().innerMessage("Failed To Create Adapter, AdUnit Type :" + lineItem.getAdUnitType() + ", Class: " + lineItem.getClassName());
            this.onAdFailedToLoad(lineItem.getId(), error);
        }

        return false;
    }

    /**
     * True when every current id is in failedIds or timedOutIds, so timeouts count as failures; an
     * empty line item list also yields true.
     */
    boolean allFailed() {
        Iterator<LineItem> iterator = this.lineItems.iterator();

        String id;
        do {
            if (!iterator.hasNext()) {
                return true;
            }

            LineItem lineItem = iterator.next();
            id = lineItem.getId();
        } while(this.failedIds.contains(id) || this.timedOutIds.contains(id));

        return false;
    }

    /**
     * Returns true when some current line item whose adapter has started but not finished loading
     * has a strictly higher eCPM than the given one; an unknown id is compared as eCPM 0.
     */
    private boolean hasHigherEcpmReady(String id) {
        LineItem readyLineItem = this.findLineItem(id);
        float readyEcpm = readyLineItem != null ? readyLineItem.getEcpm() : 0.0F;
        for (LineItem lineItem : this.lineItems) {
            AdAdapter adapter = this.adapters.get(lineItem.getId());
            if (adapter != null && adapter.getStatus().isLoadStarted() && !adapter.getStatus().isLoadFinished() && lineItem.getEcpm() > readyEcpm) {
                return true;
            }
        }

        return false;
    }

    private boolean isDspNetwork(String id) {
        LineItem lineItem = this.findLineItem(id);
        return lineItem != null && lineItem.getNetwork() == Network.DSPMOB;
    }

    /**
     * Searches only the current lineItems, so ids dropped by an update return null, unlike
     * getLineItem.
     */
    private LineItem findLineItem(String id) {
        Iterator<LineItem> iterator = this.lineItems.iterator();

        LineItem lineItem;
        do {
            if (!iterator.hasNext()) {
                return null;
            }

            lineItem = iterator.next();
        } while(!lineItem.getId().equals(id));

        return lineItem;
    }

    /**
     * Counts adapters that have started but not finished loading, iterating over a copied list of
     * the map's values rather than the live view.
     */
    protected int countLoading() {
        int counter = 0;
        List<T> adapterList = new ArrayList<>(this.adapters.values());
        int size = adapterList.size();

        for(int i = 0; i < size; ++i) {
            AdStatus status = adapterList.get(i).getStatus();
            if (status.isLoadStarted() && !status.isLoadFinished()) {
                ++counter;
            }
        }

        return counter;
    }

    /**
     * Adapters are cached by line item id; feed adapters take the listener through
     * setFeedAdListener and all others through setAdListener. Returns null when the factory cannot
     * build one, after logging.
     */
    protected T getOrCreateAdapter(LineItem lineItem) {
        T adapter = this.getAdapter(lineItem);
        if (adapter == null) {
            adapter = (T) this.adapterFactory.createAdapter(lineItem);
            if (adapter != null) {
                if (adapter instanceof BaseFeedAd) {
                    ((BaseFeedAd)adapter).setFeedAdListener(this);
                } else {
                    adapter.setAdListener(this);
                }

                if (adapter instanceof RefreshableAdapter && this.refreshIntervals.containsKey(lineItem.getId())) {
                    ((RefreshableAdapter)adapter).setRefreshInterval(this.refreshIntervals.get(lineItem.getId()));
                }

                this.adapters.put(lineItem.getId(), adapter);
            } else {
                LogUtil.e(this.tag, "Failed To Create Adapter: " + lineItem.getNetwork() + ", Class: " + lineItem.getClassName());
            }
        }

        return adapter;
    }

    T getAdapter(LineItem lineItem) {
        return this.adapters.containsKey(lineItem.getId()) ? this.adapters.get(lineItem.getId()) : null;
    }

    @Override
    public boolean hasReadyAd() {
        return this.getReadyAd() != null;
    }

    /**
     * Null until refreshLineItems has run; otherwise the ids in initialIds missing from the
     * current list. In the earlier example this is [a].
     */
    List<String> getUnstartedIds() {
        if (this.initialIds != null) {
            List<String> unstartedIds = new ArrayList<>(this.initialIds);
            for (LineItem lineItem : this.lineItems) {
                unstartedIds.remove(lineItem.getId());
            }

            return unstartedIds;
        } else {
            return null;
        }
    }

    /**
     * Uses the same priority as loadNext: dropped line items first, then the current list in load
     * order.
     */
    @Override
    public T getReadyAd() {
        List<String> unstartedIds = this.getUnstartedIds();
        if (unstartedIds != null) {
            for (String id : unstartedIds) {
                T adapter = this.adapters.get(id);
                if (adapter != null) {
                    if (adapter.innerIsReady()) {
                        return adapter;
                    }
                }
            }
        }

        for (LineItem lineItem : this.lineItems) {
            T adapter = this.adapters.get(lineItem.getId());
            if (adapter != null && adapter.innerIsReady()) {
                return adapter;
            }
        }

        return null;
    }

    /**
     * Collects in the same order as getReadyAd: ready dropped line items first, then ready current
     * ones in load order.
     */
    @Override
    public List<T> getAllReadyAds() {
        List<T> readyAds = new ArrayList<>();
        List<String> unstartedIds = this.getUnstartedIds();
        if (unstartedIds != null) {
            for (String id : unstartedIds) {
                T adapter = this.adapters.get(id);
                if (adapter != null) {
                    if (adapter.innerIsReady()) {
                        readyAds.add(adapter);
                    }
                }
            }
        }

        for (LineItem lineItem : this.lineItems) {
            T adapter = this.adapters.get(lineItem.getId());
            if (adapter != null && adapter.innerIsReady()) {
                readyAds.add(adapter);
            }
        }

        return readyAds;
    }

    /**
     * Pending steps and timeouts are cancelled and listeners detached before each adapter is
     * destroyed, so later adapter callbacks reach neither listener. The adapters map and isLoading
     * are left as they are.
     */
    @Override
    public void destroy() {
        LogUtil.d(this.tag, "destroy");
        this.appListener = null;
        this.internalListener = null;
        this.handler.cancelAll();
        for (T adapter : this.adapters.values()) {
            if (adapter instanceof BaseFeedAd) {
                ((BaseFeedAd)adapter).setFeedAdListener(null);
            } else {
                adapter.setAdListener(null);
            }

            adapter.innerDestroy();
        }

        if (this.initialIds != null) {
            this.initialIds.clear();
        }

    }

    /**
     * Cancelling every pending step and timeout first also makes later requestLoad calls no-ops
     * until the next restart. isNotified lets only the first loaded or failed result of a round
     * reach a listener and clear isLoading.
     */
    void notifyLoaded(String id) {
        this.handler.cancelAll();
        if (!this.isNotified) {
            this.isNotified = true;
            if (this.appListener != null) {
                this.appListener.onAdLoaded(id);
            } else if (this.internalListener != null) {
                this.internalListener.onAdLoaded(id);
            }

            this.isLoading = false;
            LineItem lineItem = this.findLineItem(id);
            if (lineItem != null) {
                LogUtil.d(this.tag, "Notify App Loaded, LineItem: " + lineItem.getParams());
            }

            TorneRelAdsTracker.getInstance().trackAdUnitLoaded(this.adUnit);
        }

    }

    void notifyFailed(AdError adError) {
        this.handler.cancelAll();
        if (!this.isNotified) {
            this.isNotified = true;
            // The unit's id and name are attached before the error is delivered and tracked.
            adError.innerAdUnitId(this.adUnit.getId()).innerAdUnitName(this.adUnit.getName());
            if (this.appListener != null) {
                this.appListener.onAdFailedToLoad("", adError);
            } else if (this.internalListener != null) {
                this.internalListener.onAdFailedToLoad("", adError);
            }

            this.isLoading = false;
            LogUtil.d(this.tag, "Notify App Failed");
            TorneRelAdsTracker.getInstance().trackAdUnitFailedToLoad(this.adUnit, adError);
        }

    }

    /**
     * Searches allLineItems, so ids of line items dropped by an update still resolve.
     */
    @Override
    public LineItem getLineItem(String id) {
        Iterator<LineItem> iterator = this.allLineItems.iterator();

        LineItem lineItem;
        do {
            if (!iterator.hasNext()) {
                return null;
            }

            lineItem = iterator.next();
        } while(!lineItem.getId().equals(id));

        return lineItem;
    }

    /**
     * Clearing the timeout mark means a load that succeeds after its timeout no longer counts
     * toward allFailed. Tracking runs even after the round was notified.
     */
    @Override
    public void onAdLoaded(String id) {
        this.timedOutIds.remove(id);
        LineItem lineItem = this.findLineItem(id);
        if (lineItem != null) {
            if (!this.isNotified) {
                LogUtil.d(this.tag, "onAdLoaded, LineItem: " + lineItem.getParams());
            }

            TorneRelAdsTracker.getInstance().trackAdLoaded(lineItem);
        }

        if (!this.isNotified) {
            AdAdapter adapter = this.adapters.get(id);
            if (adapter != null) {
                long spentTime = adapter.getStatus().getLoadSuccessSpentTime();
                LogUtil.d(this.tag, "Load Success SpentTime is " + spentTime + "ms, time is " + (float)spentTime / 1000.0F + "s");
            }
        }

        if (this.isLoading) {
            // On the main thread the next step runs at once; from other threads it is posted
            // through the handler, which drops it after cancelAll.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                this.loadNext();
            } else {
                this.handler.requestLoad();
            }
        }

    }

    @Override
    public void onAdShown(String id) {
        this.notifyShown(id, null);
    }

    @Override
    public void onAdShown(String id, @Nullable Feed feed) {
        this.notifyShown(id, feed);
    }

    /**
     * appListener receives only the id; the feed reaches only internalListener.
     */
    private void notifyShown(String id, Feed feed) {
        LineItem lineItem = this.findLineItem(id);
        if (lineItem != null) {
            LogUtil.d(this.tag, "onAdShown, LineItem: " + lineItem.getParams());
            TorneRelAdsTracker.getInstance().trackAdShown(lineItem);
        }

        if (this.appListener != null) {
            this.appListener.onAdShown(id);
        } else if (this.internalListener != null) {
            this.internalListener.onAdShown(id, feed);
        }

    }

    @Override
    public void onAdClicked(String id) {
        this.notifyClicked(id, null);
    }

    @Override
    public void onAdClicked(String id, @Nullable Feed feed) {
        this.notifyClicked(id, feed);
    }

    private void notifyClicked(String id, Feed feed) {
        LineItem lineItem = this.findLineItem(id);
        if (lineItem != null) {
            LogUtil.d(this.tag, "onAdClicked, LineItem: " + lineItem.getParams());
        }

        if (this.appListener != null) {
            this.appListener.onAdClicked(id);
        } else if (this.internalListener != null) {
            this.internalListener.onAdClicked(id, feed);
        }

    }

    @Override
    public void onAdClosed(String id) {
        this.notifyClosed(id, null);
    }

    @Override
    public void onAdClosed(String id, @Nullable Feed feed) {
        this.notifyClosed(id, feed);
    }

    private void notifyClosed(String id, Feed feed) {
        LineItem lineItem = this.findLineItem(id);
        if (lineItem != null) {
            LogUtil.d(this.tag, "onAdClosed, LineItem: " + lineItem.getParams());
            TorneRelAdsTracker.getInstance().trackAdClosed(lineItem);
        }

        if (this.appListener != null) {
            this.appListener.onAdClosed(id);
        } else if (this.internalListener != null) {
            this.internalListener.onAdClosed(id, feed);
        }

    }

    /**
     * The error is enriched with network, unit and line item details before tracking. The id is
     * marked failed even if it was already present, and the next step is always posted through the
     * handler, never run inline.
     */
    @Override
    public void onAdFailedToLoad(String id, AdError error) {
        LineItem lineItem = this.findLineItem(id);
        if (lineItem != null) {
            error.innerNetwork(lineItem.getNetwork()).innerAdUnitId(this.adUnit.getId()).innerAdUnitName(this.adUnit.getName()).innerLineItemParams(lineItem.getParams());
            if (!this.isNotified) {
                LogUtil.e(this.tag, "onAdFailedToLoad, LineItem: " + lineItem.getParams() + ", Error is:\n" + error.toString());
            }

            TorneRelAdsTracker.getInstance().trackAdFailedToLoad(lineItem, error);
        }

        if (!this.isNotified) {
            AdAdapter adapter = this.adapters.get(id);
            if (adapter != null) {
                long spentTime = adapter.getStatus().getLoadFailedSpentTime();
                LogUtil.d(this.tag, "Load Failed SpentTime Is " + spentTime + "ms, time is " + (float)spentTime / 1000.0F);
            }
        }

        this.failedIds.add(id);
        if (this.isLoading) {
            this.handler.requestLoad();
        }

    }

    /**
     * The reward callbacks in this block reach only appListener, cast to RewardListener, and are
     * never passed to internalListener.
     */
    @Override
    public void onVideoStarted(String id) {
        LineItem lineItem = this.findLineItem(id);
        if (lineItem != null) {
            LogUtil.d(this.tag, "onVideoStarted, LineItem: " + lineItem.getParams());
            TorneRelAdsTracker.getInstance().trackVideoStarted(lineItem);
        }

        if (this.appListener != null) {
            ((RewardListener)this.appListener).onVideoStarted(id);
        }

    }

    @Override
    public void onVideoCompleted(String id) {
        LineItem lineItem = this.findLineItem(id);
        if (lineItem != null) {
            LogUtil.d(this.tag, "onVideoCompleted, LineItem: " + lineItem.getParams());
            TorneRelAdsTracker.getInstance().trackVideoCompleted(lineItem);
        }

        if (this.appListener != null) {
            ((RewardListener)this.appListener).onVideoCompleted(id);
        }

    }

    @Override
    public void onRewarded(String id, RewardedVideoAd.RewardItem reward) {
        LineItem lineItem = this.findLineItem(id);
        if (lineItem != null) {
            LogUtil.d(this.tag, "onRewarded, LineItem: " + lineItem.getParams());
            TorneRelAdsTracker.getInstance().trackRewarded(lineItem);
        }

        if (this.appListener != null) {
            ((RewardListener)this.appListener).onRewarded(id, reward);
        }

    }

    @Override
    public void onRewardFailed(String id) {
        LineItem lineItem = this.findLineItem(id);
        if (lineItem != null) {
            LogUtil.d(this.tag, "onRewardFailed, LineItem: " + lineItem.getParams());
            TorneRelAdsTracker.getInstance().trackRewardFailed(lineItem);
        }

        if (this.appListener != null) {
            ((RewardListener)this.appListener).onRewardFailed(id);
        }

    }

    // Message 4096 runs the next load step, 4097 marks a line item's load timeout.
    protected static class MediatorHandler extends Handler {
        /**
         * Held weakly so queued messages do not keep a discarded mediator alive; messages for a
         * collected mediator are ignored.
         */
        private WeakReference<AdMediator> mediatorRef;
        /**
         * Set by cancelAll and cleared only by restart; while set, requestLoad and handleMessage
         * do nothing.
         */
        private boolean isCancelled;

        private MediatorHandler(AdMediator mediator, Looper looper) {
            super(looper);
            this.mediatorRef = new WeakReference<>(mediator);
        }

        private void restart() {
            this.isCancelled = false;
            this.sendEmptyMessage(4096);
        }

        private void cancelAll() {
            this.isCancelled = true;
            this.removeMessages(4096);
            this.removeMessages(4097);
        }

        /**
         * Removing a queued step before posting collapses several callbacks in quick succession
         * into one loadNext call.
         */
        private void requestLoad() {
            if (!this.isCancelled) {
                this.removeMessages(4096);
                this.sendEmptyMessage(4096);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            if (!this.isCancelled) {
                AdMediator mediator = this.mediatorRef.get();
                if (mediator != null) {
                    switch(msg.what) {
                        case 4096:
                            mediator.loadNext();
                            break;
                        // A timed-out load is marked only if its adapter is not ready, and the
                        // timeout is logged only when the id has not already failed. A load step
                        // follows either way.
                        case 4097:
                            LineItem lineItem = (LineItem)msg.obj;
                            if (!mediator.getAdapter(lineItem).innerIsReady()) {
                                mediator.timedOutIds.add(lineItem.getId());
                            }

                            if (!mediator.failedIds.contains(lineItem.getId())) {
                                LogUtil.e(mediator.tag, "Load TimeOut, LineItem: " + lineItem.getParams());
                            }

                            mediator.loadNext();
                    }

                }
            }
        }
    }
}
