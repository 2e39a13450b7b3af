package app.label

/** A pair of label texts. */
class LabelPair(val first: String, val second: String)
