package common.android.util

import androidx.exifinterface.media.ExifInterface
import java.io.InputStream

/** Reads the EXIF orientation of an image stream. */
class ExifReader(stream: InputStream) {
    private val exif = ExifInterface(stream)

    /** Clockwise rotation (0, 90, 180 or 270) that the orientation tag asks for; 0 without one. */
    fun rotationDegrees(): Int = exif.rotationDegrees
}
