/*
 * Orders values as map entries by their values, using CoroutineUtils.compareValues.
 */
package app.transfer.upload

import app.transfer.model.CoroutineUtils

class EntryValueComparator<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): kotlin.Int {
        return CoroutineUtils.compareValues(
            (a as Map.Entry<String, Long>).value,
            (b as Map.Entry<String, Long>).value
        )
    }
}
