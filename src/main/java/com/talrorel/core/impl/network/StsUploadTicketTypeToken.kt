package com.talrorel.core.impl.network

import app.transfer.model.StsUploadTicket
import com.google.gson.reflect.TypeToken

/** Gson target of the `sts/uploadTicket` data. */
class StsUploadTicketTypeToken : TypeToken<StsUploadTicket>()
