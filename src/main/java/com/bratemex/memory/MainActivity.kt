/*
 * Hosts the contacts list fragment in the main layout's container; it is the app's home screen.
 */
package com.bratemex.memory

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.bratemex.memory.ui.contact.ContactsFragment

class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // 首页: 联系人列表
        if (savedInstanceState == null) {
            // Added only on a fresh start: after recreation the fragment manager restores the
            // existing fragment, so adding it again would stack a second list.
            supportFragmentManager.beginTransaction().add(R.id.container, ContactsFragment()).commit()
        }
    }
}
