// Stand-in for android_extend's ExtByteArrayOutputStream (com.guo.android_extend), which no
// reachable registry serves.
package com.guo.android_extend.java

import java.io.ByteArrayOutputStream

class ExtByteArrayOutputStream : ByteArrayOutputStream() {
    /** The bytes written so far, exactly as many as size() (FaceView decodes the whole array). */
    fun getByteArray(): ByteArray = toByteArray()
}
