package viewmodel

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.roomdb.RoomDataBaseImplementation
import com.octo.mbcd.consumer.api.ApiRepository
import com.octo.mbcd.consumer.api.requestobject.CommonRequest
import com.octo.mbcd.consumer.api.requestobject.CommonResponse
import com.octo.mbcd.consumer.model.GetPointsResponse
import com.octo.mbcd.consumer.model.GetRewardsChallengesResponse
import com.octo.mbcd.consumer.model.GetRewardsCouponsResponse
import com.octo.mbcd.consumer.model.GetRewardsHistoryResponse
import com.octo.mbcd.consumer.model.GetRewardsResponse
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch

/**
 * Each method below returns its field as LiveData at once, before any data arrives; the value
 * comes later when the repository's Flow emits, so callers must observe the returned object rather
 * than read it immediately.
 */
class RewardsViewModel(
    repository: ApiRepository?, roomDataBase: RoomDataBaseImplementation?,
    schedulerProvider: ErrorListener?
) : BaseViewModel(
    repository, roomDataBase, schedulerProvider
) {
    private val TAG: String = RewardsViewModel::class.java.simpleName
    /**
     * Holds the latest points response across calls, so a new observer receives the previous
     * result before a fresh fetch completes.
     */
    val points = MutableLiveData<GetPointsResponse>()
    val rewards = MutableLiveData<GetRewardsResponse>()
    val history = MutableLiveData<GetRewardsHistoryResponse>()
    val coupons = MutableLiveData<GetRewardsCouponsResponse>()
    val challenges = MutableLiveData<GetRewardsChallengesResponse>()
    val startChallengeResult = MutableLiveData<CommonResponse>()

    /**
     * Launches in viewModelScope, so collection is cancelled when the ViewModel is cleared;
     * calling twice starts two collections that post into the same LiveData, and whichever posts
     * last wins.
     */
    fun fetchChallenges(request: CommonRequest): LiveData<GetRewardsChallengesResponse> {
        viewModelScope.launch {
            // When repository is null the safe calls skip the whole chain, nothing is fetched, and
            // the returned LiveData keeps its last value.
            repository?.getRewardChallenges(request)
                ?.catch { e ->
                    Log.d(TAG, "onError: " + e.message)
                    // catch only sees exceptions from the upstream Flow, not from the collect
                    // block below; after it runs, collection for this call ends and the LiveData
                    // is left unchanged.
                    handleError(e)
                }
                ?.collect {
                    Log.d(TAG, "onNext")
                    // postValue may be called from any thread and hands the value to the main
                    // thread; if several values are posted before that happens, only the last one
                    // reaches observers.
                    challenges.postValue(it)
                }
        }
        return challenges
    }

    fun fetchCoupons(request: CommonRequest): LiveData<GetRewardsCouponsResponse> {
        viewModelScope.launch {
            repository?.getRewardCoupons(request)
                ?.catch { e ->
                    Log.d(TAG, "onError: " + e.message)
                    handleError(e)
                }
                ?.collect {
                    Log.d(TAG, "onNext")
                    coupons.postValue(it)
                }
        }
        return coupons
    }

    fun fetchHistory(request: CommonRequest): LiveData<GetRewardsHistoryResponse> {
        viewModelScope.launch {
            repository?.getRewardHistory(request)
                ?.catch { e ->
                    Log.d(TAG, "onError: " + e.message)
                    handleError(e)
                }
                ?.collect {
                    Log.d(TAG, "onNext")
                    history.postValue(it)
                }
        }
        return history
    }

    fun fetchPoints(request: CommonRequest): LiveData<GetPointsResponse> {
        viewModelScope.launch {
            repository?.getPoints(request)
                ?.catch { e ->
                    Log.d(TAG, "onError: " + e.message)
                    handleError(e)
                }
                ?.collect {
                    Log.d(TAG, "onNext")
                    points.postValue(it)
                }
        }
        return points
    }

    fun fetchRewards(request: CommonRequest): LiveData<GetRewardsResponse> {
        viewModelScope.launch {
            repository?.getRewards(request)
                ?.catch { e ->
                    Log.d(TAG, "onError: " + e.message)
                    handleError(e)
                }
                ?.collect {
                    Log.d(TAG, "onNext")
                    rewards.postValue(it)
                }
        }
        return rewards
    }

    /**
     * Follows the same pattern as the fetch methods, passing challengeId to the repository
     * alongside the request.
     */
    fun startChallenge(
        challengeId: String,
        request: CommonRequest,
    ): LiveData<CommonResponse> {
        viewModelScope.launch {
            repository?.startChallenge(challengeId, request)
                ?.catch { e ->
                    Log.d(TAG, "onError: " + e.message)
                    handleError(e)
                }
                ?.collect {
                    Log.d(TAG, "onNext")
                    startChallengeResult.postValue(it)
                }
        }
        // Returned before the start call finishes; a CommonResponse appears here only if the Flow
        // emits.
        return startChallengeResult
    }
}
