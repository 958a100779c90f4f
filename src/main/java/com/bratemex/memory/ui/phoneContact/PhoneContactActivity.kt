/*
 * Lets the user pick a phone contact and returns it to the calling activity as a result. onCreate
 * sets up the list and loads contacts on a background thread while a progress bar is shown. The
 * adapter callback, the letter navigation and the scroll listener are wired only after loading,
 * because each of them reads beans, which stays unset until then. Tapping a letter smooth-scrolls
 * to the first contact with that label and shows the letter briefly. Scrolling highlights the
 * label of the first fully visible row in the navigation view.
 */
package com.bratemex.memory.ui.phoneContact

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

import com.jaeger.library.StatusBarUtil
import com.bratemex.memory.R
import com.bratemex.memory.bean.FaceBean
import com.bratemex.memory.utils.ContactsUtils
import com.bratemex.memory.view.WordsNavigationView

class PhoneContactActivity : AppCompatActivity(), WordsNavigationView.OnWordsChangeListener, ContactAdapter.Callback {
    private lateinit var thread: Thread
    private lateinit var smoothScroller: LinearSmoothScroller
    lateinit var beans:List<FaceBean>
    lateinit var adapter: ContactAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        StatusBarUtil.setLightMode(this)
        setContentView(R.layout.activity_phone_contact)
        findViewById<TextView>(R.id.titleText).text = "我的通讯录"
        findViewById<RecyclerView>(R.id.contactsList).layoutManager = LinearLayoutManager(this)
        adapter = ContactAdapter()
        findViewById<RecyclerView>(R.id.contactsList).adapter = adapter
        // SNAP_TO_START makes the target row land at the top of the list instead of just scrolling
        // into view.
        smoothScroller = object : LinearSmoothScroller(this) {
            override fun getVerticalSnapPreference(): Int {
                return SNAP_TO_START
            }
        }
        // Contact loading runs off the UI thread, so every view change inside this thread goes
        // through runOnUiThread.
        thread = Thread {
            runOnUiThread {
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            }
            // beans is assigned only here, and wordsChange and findWords would throw if they ran
            // before this. For that reason their listeners are registered in the block below.
            beans = ContactsUtils.getAllContactsName(this)
            runOnUiThread{
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                adapter.setData(beans)
                adapter.setCallback(this)
                findViewById<WordsNavigationView>(R.id.words).setOnWordsChangeListener(this)
                findViewById<RecyclerView>(R.id.contactsList).addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                        super.onScrollStateChanged(recyclerView, newState)
                        findWords(recyclerView)
                    }

                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        super.onScrolled(recyclerView, dx, dy)
                        findWords(recyclerView)
                    }
                })
            }

        }
        thread.start()
        findViewById<ImageView>(R.id.backImg).setOnClickListener {
            finish()
        }
    }

    /**
     * The bean goes to ContactsUtils.getContactsMoreInfo before it is put in the result intent
     * under the "contact" key with RESULT_OK. The activity then closes.
     */
    override fun selClick(faceBean: FaceBean) {
        ContactsUtils.getContactsMoreInfo(this, faceBean)
        val intent = Intent()
        intent.putExtra("contact", faceBean)
        setResult(RESULT_OK, intent)
        finish()
    }


    /**
     * The selected letter is always shown. The list scrolls only if some bean's label equals the
     * letter, and it stops at the first match.
     */
    override fun wordsChange(words: String) {
        updateWord(words)
        for (i in beans.indices){
            if (words == beans[i].label){
                smoothScroller.targetPosition = i
                findViewById<RecyclerView>(R.id.contactsList).layoutManager!!.startSmoothScroll(smoothScroller)
                break
            }
        }
    }

    private fun updateWord(words: String) {
        findViewById<TextView>(R.id.textViewSelectedWord).text = words
        findViewById<TextView>(R.id.textViewSelectedWord).visibility = View.VISIBLE
        // Dropping pending callbacks makes each new letter restart the 500 ms hide delay. For
        // example, letters chosen at 0 ms and 300 ms keep the text visible until 800 ms.
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed({ findViewById<TextView>(R.id.textViewSelectedWord).visibility = View.GONE }, 500)
    }

    /**
     * Handler() binds to the looper of the thread that constructs the activity, which is the main
     * thread. The delayed hide therefore runs on the UI thread.
     */
    private val handler = Handler()
    /**
     * Runs on every scroll event and scroll-state change. It does nothing unless the layout
     * manager is a LinearLayoutManager.
     */
    internal fun findWords(recyclerView: RecyclerView) {
        val linearLayoutManager = recyclerView.layoutManager
        if (linearLayoutManager !is LinearLayoutManager) {
            return
        }
        val position = linearLayoutManager.findFirstCompletelyVisibleItemPosition()
        // The position is -1 while no row is completely visible.
        if (position in beans.indices) {
            val bean = beans[position]
            findViewById<WordsNavigationView>(R.id.words).setTouchIndex(bean.label!!)
        }
    }

    override fun onDestroy() {
        try {
            // Tells the loading thread to stop; teardown does not wait for it.
            if (thread.isAlive) {
                thread.interrupt()
            }
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }

        super.onDestroy()
    }

    companion object {
        /**
         * The picked contact reaches the caller's onActivityResult under this requestCode, carried
         * in the "contact" extra.
         */
        fun startForResult(activity: Activity, requestCode: Int) {
            val intent = Intent(activity, PhoneContactActivity::class.java)
            activity.startActivityForResult(intent, requestCode)
        }
    }


}
