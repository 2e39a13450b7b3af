package app.net

/** Marker for the facade's upload entry. */
interface Storage
