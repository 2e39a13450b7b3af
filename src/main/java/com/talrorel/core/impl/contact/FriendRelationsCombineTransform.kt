package com.talrorel.core.impl.contact

import app.sdk.core.api.model.contact.FriendContext

/**
 * Copies the observed friend relation array into the public list response.
 */
internal class FriendRelationsCombineTransform {

    /**
     * Converts the latest relation array into a public list response.
     *
     * @param records Latest relation records emitted by all source flows.
     * @return Read-only relation list.
     */
    fun transform(records: Array<FriendContext?>): List<FriendContext?> {
        // toList copies the elements, so the returned list does not depend on the array passed in.
        return records.toList()
    }
}
