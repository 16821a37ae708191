/*
 * Writes OpenRTB request JSON step by step into one shared JSONStringer. Each method opens an
 * object or array that the caller fills and closes in order, since JSONStringer rejects unbalanced
 * or misplaced keys.
 */
package com.velvovik.mediation.bidding

import android.content.Context
import com.cleversolutions.ads.AdSize
import org.json.JSONStringer
import java.util.UUID

/** OpenRTB 2.5: the caller closes what these open. */
class BidRequest(val context: Context, val adSize: AdSize?) {
    /**
     * "at" is the OpenRTB auction type, and each request gets a fresh id.
     */
    fun createBody(at: Int): JSONStringer =
        JSONStringer().`object`().key("id").value(UUID.randomUUID().toString()).key("at").value(at.toLong())

    fun createImp(tagId: String, displayManager: String?, version: String?, body: JSONStringer) {
        // The imp object stays open for more fields until endImp closes it and its array.
        body.key("imp").array().`object`().key("id").value("1").key("tagid").value(tagId)
        if (displayManager != null) body.key("displaymanager").value(displayManager)
        if (version != null) body.key("displaymanagerver").value(version)
    }

    fun endImp(body: JSONStringer): JSONStringer = body.endObject().endArray()

    fun createApp(id: String, name: String, body: JSONStringer): JSONStringer {
        body.key("app").`object`().key("bundle").value(context.packageName)
        if (id.isNotEmpty()) body.key("id").value(id)
        if (name.isNotEmpty()) body.key("name").value(name)
        return body
    }

    fun createUser(body: JSONStringer): JSONStringer = body.key("user").`object`()
}
