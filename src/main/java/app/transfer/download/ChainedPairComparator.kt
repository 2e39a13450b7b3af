/*
 * Orders values by the delegate comparator first and, only on a tie, by the second element of each
 * value cast to a Pair, using CoroutineUtils.compareValues.
 */
package app.transfer.download

import app.transfer.model.CoroutineUtils

class ChainedPairComparator<T>(val delegate: Comparator<Any?>) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): kotlin.Int {
        val kotlinValue: kotlin.Int = delegate.compare(a, b)
        return if (kotlinValue != 0) kotlinValue else CoroutineUtils.compareValues(
            (a as Pair<kotlin.Int, Long>).second as Comparable<Any?>,
            (b as Pair<kotlin.Int, Long>).second as Comparable<Any?>
        )
    }
}
