/*
 * Answers social invite events by linking SdkEvent ordinals to handler methods, and each handler
 * replies through EventBus.post under its triggering event number. The invite and count handlers
 * first register a listener on the handler context's event queue and then send an HTTP request.
 * The request callback parses the server reply and posts either a value or null to that listener
 * id, and the listener turns this into a Success or Fail result. Attribution data from SdkRuntime
 * decides whether bind or invite runs start on rewardTracker and what source the user is reported
 * to come from. Invite counts are kept in an in-memory cache keyed by name.
 */
package com.britezo.sdk.business.social

import com.britezo.sdk.business.ApiRequestSender
import com.britezo.sdk.business.ResultText
import com.britezo.sdk.business.SdkEvent
import com.britezo.sdk.business.SdkRuntime
import com.britezo.sdk.business.init.AttributionData
import com.britezo.sdk.common.ErrorReporter
import com.britezo.sdk.common.SdkException
import com.britezo.sdk.common.event.CallEventHandler
import com.britezo.sdk.common.event.EventBus
import com.britezo.sdk.common.event.EventHandlerBuilder
import com.britezo.sdk.common.event.EventHandlerContext
import com.britezo.sdk.common.event.EventListener
import com.britezo.sdk.common.event.EventProvider
import com.britezo.sdk.common.event.QueuedEventHandler
import com.britezo.sdk.common.http.HttpRequest
import com.britezo.sdk.common.util.JsonUtils
import com.britezo.sdk.common.util.currentTimeMillis

class SocialModule : EventProvider {
    private val socialLogin= SocialLogin(this)
    private val rewardTracker= SocialTasks()
    /**
     * The key is the requested name, or "default" when none is given. The value pairs the
     * currentTimeMillis() of the fetch with the invite count.
     */
    private val inviteCache= LinkedHashMap<String,Pair<Long,Int>>()

    /**
     * The custom getter builds a new list on every read, so the handler objects are not reused
     * between reads.
     */
    override val handlers: List<QueuedEventHandler<*, *>> get() {
        return listOf(
            EventHandlerBuilder(SdkEvent.AFConversion.ordinal,::onAFConversion),
            CallEventHandler(SdkEvent.SocialInvite.ordinal,::callSocialInvite).addEvents(SdkEvent.Login.ordinal),
            CallEventHandler(SdkEvent.SocialInviteCount.ordinal,::callSocialInviteCount).addEvents(SdkEvent.Login.ordinal),
            CallEventHandler(SdkEvent.SocialFrom.ordinal,::callSocialFrom).addEvents(SdkEvent.Login.ordinal,SdkEvent.AFConversion.ordinal),
            EventHandlerBuilder(SdkEvent.SocialInviteReward.ordinal,::onSocialInviteReward).addEvents(SdkEvent.Login.ordinal)
        )
    }

    override val listeners: List<EventListener<*>> get() {
        return super.listeners
    }

//    AF 回调
    private fun onAFConversion(
        event : Int,
        data: AttributionData,
        context: EventHandlerContext
    ) {
        // A bind run starts only when attribution succeeded and has a nonzero sourceType, so
        // sourceType 0 or a failed conversion does nothing.
        if(data.success && data.sourceType != 0){
            rewardTracker.runBind()
        }
    }

    /**
     * 发起绑定
     * @return Int 1成功 0失败
     */
    private fun callSocialInvite(
        event: Int,
        data: SocialInviteData,
        context: EventHandlerContext
    ) {
        // The analytics event is sent before the request, so it is recorded even when fetching the
        // invite info fails.
        SdkRuntime.analytics.sendEvent("invite",mapOf("tab_a" to data.type,"tab_b" to data.name))
        // The HTTP callback below posts to this listener id. A non-null pair carries the two
        // credential parts, and null makes the event answer ret 0 with Fail.
        val listenerId = context.eventQueue.register<Pair<String, String>?>({ _, socialInfo, _ ->
            if(socialInfo !=null){
                // This listener sits on the global EventBus, and its id is handed to socialLogin
                // so the bind outcome is posted back here. Only a loginCode equal to 1 counts as
                // success, and any other value, including null, gives ret 0.
                var loginId = EventBus.register<Any?>({ _, loginCode, _ ->
                    if(loginCode == 1){
                        EventBus.post(event = event,ret = 1, msgCode = ResultText.Success.ordinal)
                    } else{
                        EventBus.post(event = event,ret = 0, msgCode = ResultText.Fail.ordinal)
                    }
                })
                // Only the type "fb" goes to bindFacebook, and every other type, including an
                // empty one, goes to bindOther.
                if(data.type == "fb"){
                    socialLogin.bindFacebook(socialInfo.first,socialInfo.second,loginId)
                }else{
                    socialLogin.bindOther(socialInfo.first,socialInfo.second,loginId)
                }
            }else{
                EventBus.post(event = event,ret = 0, msgCode = ResultText.Fail.ordinal)
            }
        })
        val request= HttpRequest(
            method = "POST",
            url= SdkRuntime.buildDefaultUrl("/sdk/user/inviteInfo")
        )
        ApiRequestSender.post(request,mapOf("type" to data.type,"name" to data.name,"ext" to data.ext),ApiRequestSender.FLAG_TOKEN){ err, response, _ ->
            if(err !=null){
                // A transport error posts null, so the listener above ends the event with Fail.
                EventBus.post(listenerId, null)
                return@post
            }
            try {
                val content = JsonUtils.getObject(response!!.json!!,"content") ?: throw SdkException("/sdk/user/inviteInfo_error","content empty")
                val result = JsonUtils.getString(content,"data")
                if(result.isNullOrEmpty()){
                    throw SdkException("/sdk/user/inviteInfo_error","content[data] empty")
                }
                // The string is split at the first "_^" only, so "a_^b_^c" becomes "a" and "b_^c".
                // Both parts must be non-empty, or the exception is caught below.
                val cells= result.split("_^",limit = 2)
                if(cells.size !=2 || cells[0].isEmpty() || cells[1].isEmpty()){
                    throw SdkException("/sdk/user/inviteInfo_error","content[data] invalid=$result")
                }

                EventBus.post(listenerId, Pair(cells[0],cells[1]))
            }catch (e:Throwable){
                ErrorReporter.reportException(e)
                EventBus.post(listenerId, null)
            }
        }

    }

    /**
     * 获取别人邀请自己成功，且成功绑定的数量
     * @return Int > -1 成功
     */
    private fun callSocialInviteCount(
        event: Int,
        data: String?,
        context: EventHandlerContext
    ) {
        // A null or empty argument becomes "default", so such calls share one cache entry.
        var name= if (data.isNullOrEmpty()) "default" else data
        var cacheData = inviteCache[name]
        // A cached count younger than 10*1000 currentTimeMillis() units is returned without a request.
        // Entries are never removed, only replaced.
        if(cacheData != null && currentTimeMillis() - cacheData.first < 10*1000 ){
            EventBus.post(event = event, ret = 1,  msgCode = ResultText.Success.ordinal,data =cacheData.second)
            return
        }
        // A fresh pair is stored in the cache before the result is posted, so repeat calls inside
        // the window skip the request. Failure sends data -1, which falls outside the documented
        // success range.
        val listenerId = context.eventQueue.register<Pair<Long, Int>?>({ _, data, _ ->
            if(data !=null){
                inviteCache[name] = data
                EventBus.post(event = event, ret = 1,  msgCode = ResultText.Success.ordinal,data =data.second)
            }else{
                EventBus.post(event = event, ret = 0, msgCode = ResultText.Fail.ordinal, data = -1)
            }
        })
        var request=HttpRequest(
            method = "POST",
            url= SdkRuntime.buildDefaultUrl("/sdk/user/getInvites")
        )
        // The map given to the callback supplies the "time" value that the reply must echo back.
        ApiRequestSender.post(request, mapOf("name" to name),6){ err, response, map ->
            if(err !=null){
                EventBus.post(listenerId, null)
                return@post
            }
            try {
                val content = JsonUtils.getObject(response!!.json!!,"content") ?: throw SdkException("/sdk/user/getInvites_error","content empty")
                val result = JsonUtils.getString(content,"data")
                if(result.isNullOrEmpty()){
                    throw SdkException("/sdk/user/getInvites_error","content[data] empty")
                }
                // The decoded reply must have exactly three non-empty cells: uid, count and time.
                // For example, cells whose uid equals the session uid, whose time equals
                // map["time"], and whose count is "3" post (now, 3).
                var cells=ApiRequestSender.decodeChannels(result)
                if(cells.size !=3 || cells[0].isEmpty() || cells[1].isEmpty() || cells[2].isEmpty()){
                    throw SdkException("/sdk/user/getInvites_error","content[data] invalid=$result")
                }
                // A reply that names a uid other than the current session's uid is rejected.
                if(SdkRuntime.loginSession.uid !=cells[0]){
                    throw SdkException("/sdk/user/getInvites_error","content[data]uid invalid=$result")
                }
                if(map["time"] != cells[2]){
                    throw SdkException("/sdk/user/getInvites_error","content[data]time invalid=$result")
                }
                // A count that is not an integer, such as "3a", parses to null and is rejected.
                var value = cells[1].toIntOrNull()
                if(value == null){
                    throw SdkException("/sdk/user/getInvites_error","content[data]num invalid=$result")
                }
                // The timestamp is taken when the reply arrives, so the cache window runs from the
                // response and not from the request.
                EventBus.post(listenerId, Pair(currentTimeMillis(),value))
            }catch (e:Throwable){
                ErrorReporter.reportException(e)
                EventBus.post(listenerId, null)
            }
        }

    }

    /**
     * 获取是否从social来的
     * @return Int 1 invite 2 share 0 普通的
     */
    private fun callSocialFrom(
        event: Int,
        data: Unit,
        context: EventHandlerContext
    ) {
        // This throws if the attribution data is missing.
        var attribution= SdkRuntime.attribution.value!!
        // A failed attribution answers ret 0, while an ordinary install answers ret 1 with a value
        // of 0, so callers can tell the two cases apart.
        if(!attribution.success){
            EventBus.post(event = event,ret= 0, msgCode = ResultText.Fail.ordinal)
            return
        }
        var type=attribution.mediaSource
        // mediaSource "invite" maps to 1, "share" maps to 2, and anything else maps to 0.
        val value= if(type == "invite") 1 else if(type =="share") 2 else 0
        if(value == 0){
            EventBus.post(event = event,ret= 1, msgCode = ResultText.Success.ordinal, data = Britezo_DataSocialFrom(0))
            return
        }
        // The campaign is split at the first '+', so "abc+x+y" gives "x+y" as the second field,
        // and a campaign without '+' gives "". afSub2 is passed on unchanged.
        val cells= attribution.campaign.split('+',limit = 2)
        EventBus.post(event = event,ret= 1, msgCode = ResultText.Success.ordinal, data = Britezo_DataSocialFrom(
            value,
            if(cells.size ==2) cells[1] else "",
            attribution.afSub2
        ))
    }

    // social 奖励
    private fun onSocialInviteReward(
        event: Int,
        data: Any?,
        context: EventHandlerContext
    ) {
        // Unlike callSocialFrom, missing or failed attribution is tolerated here, and the method
        // returns without posting any result.
        var attributionData= SdkRuntime.attribution.value
        if(attributionData == null || !attributionData.success){
            return
        }
        // Only sourceType 1 starts an invite run, while onAFConversion starts a bind run for any
        // nonzero sourceType.
        if(attributionData.sourceType !=1){
            return
        }
        rewardTracker.runInvite()
    }

}
