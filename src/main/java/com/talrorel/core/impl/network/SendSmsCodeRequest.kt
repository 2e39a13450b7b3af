/*
 * Asks the server, through a GET to login/sms.e, to send an SMS code for a phone number and
 * business type; ResultMapper.toUnit turns the reply into a Unit result.
 */
package com.talrorel.core.impl.network

import lib.sdk.core.common.network.SmsCodeTypeToken
import lib.sdk.core.common.network.mapper.ResultMapper

internal class SendSmsCodeRequest {

    suspend fun sendSmsCode(phone: String?, businessType: Int?) = ResultMapper.toUnit(
        LDSdkNetworkApiImpl.get<Any?>(
            path = "login/sms.e",
            query = mapOf("phone" to phone, "businessType" to businessType),
            type = SmsCodeTypeToken().type,
        ),
    )
}
