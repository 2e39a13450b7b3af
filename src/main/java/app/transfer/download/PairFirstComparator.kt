/*
 * Orders values by the first element of each, cast to a Pair, using CoroutineUtils.compareValues.
 */
package app.transfer.download

import app.transfer.model.CoroutineUtils

class PairFirstComparator<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): kotlin.Int {
        return CoroutineUtils.compareValues(
            (a as Pair<kotlin.Int, Long>).first as Comparable<Any?>,
            (b as Pair<kotlin.Int, Long>).first as Comparable<Any?>
        )
    }
}
