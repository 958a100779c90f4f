/*
 * A LitePal-stored picture record with its id, date, date text and file path; toString lists all
 * four.
 */
package com.bratemex.memory.dao

import org.litepal.crud.LitePalSupport

data class Picture(
    var id:Int = 0,
    var date:String? = null,
    var dateString:String? = null,
    var path:String? = null
):LitePalSupport() {
    override fun toString(): String {
        return "Picture(id=$id, date=$date, dateString=$dateString, path=$path)"
    }
}
