package sdk.common.ext

/** A level as the SDK keeps it: the number as an Int, or null when there is none. */
fun Number?.toLevelValue(): Int? = this?.toInt()
