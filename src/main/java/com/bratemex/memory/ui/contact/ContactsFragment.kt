/*
 * Shows the stored contacts in a RecyclerView, with a search box, a letter index, a floating add
 * menu and single or batch delete. Rows are loaded from DaoUtils into list and handed to
 * MyContactsAdapter, which reports taps, long presses and checkbox state back through
 * ContactsCallBack. The letter index and the list steer each other: picking a letter scrolls to
 * the first contact with that spell, and scrolling moves the index highlight to the first fully
 * visible row. Adding a contact first needs camera and storage permissions, then opens either
 * FaceActivity or a gallery pick whose image goes to PhotoFaceActivity.
 */
package com.bratemex.memory.ui.contact

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.bratemex.memory.R
import com.bratemex.memory.dao.Contacts
import com.bratemex.memory.ui.FaceActivity
import com.bratemex.memory.ui.PersonDetailsActivity
import com.bratemex.memory.ui.PhotoFaceActivity
import com.bratemex.memory.utils.DaoUtils
import com.bratemex.memory.utils.DialogUtils
import com.bratemex.memory.utils.DisplayUtils
import com.bratemex.memory.utils.StringUtil
import com.bratemex.memory.utils.ToastUtils
import com.bratemex.memory.view.WordsNavigationView

import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions

class ContactsFragment : Fragment(), View.OnClickListener, EasyPermissions.PermissionCallbacks,
    MyContactsAdapter.ContactsCallBack, WordsNavigationView.OnWordsChangeListener {
    /**
     * Request code passed to EasyPermissions and checked again in both permission callbacks.
     */
    private val CAMERA_PERMISSIONS_CODE = 131
    private val GALLERY_CODE = 133
    /**
     * True while the camera and gallery buttons are pushed out; showMoreButton reads it to pick
     * the direction of the animation and then flips it.
     */
    var showButtonFlag: Boolean = false
    /**
     * Latest checkbox state from the adapter, where index i stands for position i of list; emptied
     * after a batch delete.
     */
    private var checkArray: Array<Boolean?> = arrayOf()

    /**
     * Built on first access, which is when onActivityCreated attaches it to the RecyclerView.
     */
    val adapter by lazy {
        MyContactsAdapter()
    }
    /**
     * Rows currently shown; replaced by a fresh DAO result on every search, every cleared search
     * and every resume.
     */
    var list: ArrayList<Contacts> = arrayListOf()
    /**
     * Scratch list for a batch delete, filled during the loop and cleared when it ends.
     */
    private val deleteList = arrayListOf<Contacts>()
    private val handler = Handler()
    /**
     * Assigned in onActivityCreated and reused for every letter jump by resetting its target
     * position.
     */
    private lateinit var smoothScroller: LinearSmoothScroller

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_contacts, container, false)
    }

    /**
     * Wires every view after onCreateView has inflated the layout, so each requireView lookup here
     * finds its view.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        requireView().findViewById<TextView>(R.id.titleText).text = "电子记忆"
        requireView().findViewById<ImageView>(R.id.backImg).visibility = View.GONE
        requireView().findViewById<FloatingActionButton>(R.id.addButton).setOnClickListener(this)
        requireView().findViewById<FloatingActionButton>(R.id.cameraButton).setOnClickListener(this)
        requireView().findViewById<FloatingActionButton>(R.id.selectButton).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.editImg).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.deleteTv).setOnClickListener(this)
        requireView().findViewById<WordsNavigationView>(R.id.wordsNav)
            .setOnWordsChangeListener(this)
        requireView().findViewById<RecyclerView>(R.id.contacts).layoutManager =
            LinearLayoutManager(requireActivity())
        requireView().findViewById<RecyclerView>(R.id.contacts).adapter = adapter
        adapter.setCallback(this)
        requireView().findViewById<EditText>(R.id.searchEdt).addTextChangedListener(object :
            TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Any text runs a search, and clearing the box reloads the full list; typing "a"
                // then deleting it ends with every contact shown again.
                if (s?.length!! > 0) {
                    list = DaoUtils.searchContacts(s.toString())
                    adapter.setData(list)
                } else {
                    list = DaoUtils.getContactsList()
                    adapter.setData(list)
                }
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })

        // SNAP_TO_START lands the target row at the top, so the first contact of the chosen letter
        // becomes the first visible row.
        smoothScroller = object : LinearSmoothScroller(requireActivity()) {
            override fun getVerticalSnapPreference(): Int {
                return SNAP_TO_START
            }
        }

        // Both callbacks update the index, so the highlight follows drags, flings and programmatic
        // scrolls alike.
        requireView().findViewById<RecyclerView>(R.id.contacts)
            .addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    findWords(recyclerView)
                }

                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    findWords(recyclerView)
                }
            })
        // The whole row toggles the select-all box, and the new state is pushed to every row
        // through the adapter.
        requireView().findViewById<View>(R.id.checkboxView).setOnClickListener {
            requireView().findViewById<CheckBox>(R.id.allCheck).isChecked =
                !requireView().findViewById<CheckBox>(R.id.allCheck).isChecked
            adapter.setAllCheck(requireView().findViewById<CheckBox>(R.id.allCheck).isChecked)
        }
    }

    /**
     * Reloads the full list on each return, so contacts added or edited in other screens show up.
     */
    override fun onResume() {
        super.onResume()
        list = DaoUtils.getContactsList()
        adapter.setData(list)
    }

    /**
     * The delete button is enabled only when at least one entry is true, and select-all is ticked
     * only when every entry is true; [true, null, false] enables delete but leaves select-all
     * clear.
     */
    override fun checkBoxClick(checkArray: Array<Boolean?>) {
        this.checkArray = checkArray
        if (checkArray.none { it == true }) {
            requireView().findViewById<Button>(R.id.deleteTv).background =
                requireActivity().resources.getDrawable(R.drawable.shape_circular_gray_bg)
            requireView().findViewById<Button>(R.id.deleteTv).isEnabled = false
        } else {
            requireView().findViewById<Button>(R.id.deleteTv).background =
                requireActivity().resources.getDrawable(R.drawable.shape_circular_blue_bg)
            requireView().findViewById<Button>(R.id.deleteTv).isEnabled = true
        }
        requireView().findViewById<CheckBox>(R.id.allCheck).isChecked = checkArray.all { it == true }
    }

    /**
     * Opens the detail screen by the contact's id.
     */
    override fun itemClick(contacts: Contacts) {
        PersonDetailsActivity.start(requireActivity(), contacts.id)
    }

    /**
     * A contact with a non-empty faceBagCode is refused with a toast; any other is deleted from
     * the DAO first, then the adapter is told, and only then is it taken out of list.
     */
    override fun longItemClick(contacts: Contacts, position: Int) {
        DialogUtils.showDeleteDialog(
            requireActivity(),
            "确定删除此联系人吗?",
            object : DialogUtils.OnDeleteCallback {
                override fun delete() {
                    if (!contacts.faceBagCode.isNullOrEmpty()) {
                        ToastUtils.showMsg("下载的脸谱包成员, 不可删除!")
                    } else {
                        DaoUtils.deleteContacts(contacts.id)
                        adapter.notifyItemRemoved(position)
                        // A removed last row leaves the row before it last, so it is bound again too.
                        adapter.notifyItemRangeChanged(maxOf(position - 1, 0), list.size)
                        list.remove(contacts)
                    }
                }

            })
    }

    /**
     * Routes taps on the add menu, the edit toggle and the batch delete button.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.addButton -> {
                // With all three permissions already held the menu toggles at once; otherwise the
                // request goes out and onPermissionsGranted opens the menu later.
                if (EasyPermissions.hasPermissions(
                        requireActivity(),
                        Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    )
                ) {
                    showMoreButton()
                } else {
                    EasyPermissions.requestPermissions(
                        this,
                        "需要您的相机和读写权限, 请打开",
                        CAMERA_PERMISSIONS_CODE,
                        Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    )
                }
            }
            // Setting the flag to true makes the following showMoreButton call collapse the menu
            // while FaceActivity opens.
            R.id.cameraButton -> {
                FaceActivity.start(requireActivity())
                showButtonFlag = true
                showMoreButton()
            }
            R.id.selectButton -> {
                onFormList()
                showButtonFlag = true
                showMoreButton()
            }
            // Shows or hides the bottom delete bar together with the row checkboxes.
            R.id.editImg -> {
                if (requireView().findViewById<Group>(R.id.bottomGroup).visibility == View.VISIBLE) {
                    requireView().findViewById<Group>(R.id.bottomGroup).visibility =
                        View.GONE
                    adapter.isShowCb(false)
                } else {
                    requireView().findViewById<Group>(R.id.bottomGroup).visibility =
                        View.VISIBLE
                    adapter.isShowCb(true)
                }
            }
            R.id.deleteTv -> {
                // checkArray is only filled by the adapter's checkbox callback, so this branch
                // needs at least one checkbox report since the last batch delete.
                if (checkArray.isNotEmpty()) {
                    DialogUtils.showDeleteDialog(
                        requireActivity(),
                        "确定删除这些联系人吗?",
                        object : DialogUtils.OnDeleteCallback {
                            override fun delete() {
                                // Indices in checkArray match positions in list as it was when the
                                // boxes were ticked. Contacts are gathered in deleteList and
                                // removed only after the loop, so each index still points at the
                                // same contact while iterating. The adapter's rows have already
                                // shifted up by the number removed so far.
                                checkArray.forEachIndexed { index, b ->
                                    if (b == true && list.size > index) {
                                        val contact = list[index]
                                        if (!contact.faceBagCode.isNullOrEmpty()) {
                                            ToastUtils.showMsg("下载的脸谱包成员, 不可删除!")
                                        } else {
                                            DaoUtils.deleteContacts(contact.id)
                                            // Example: with indices 1 and 3 ticked, index 1
                                            // notifies position 1; at index 3 one contact is
                                            // already gone, so position 2 is notified. Refused
                                            // contacts stay, so they never join deleteList and
                                            // never shift the offset.
                                            adapter.notifyItemRemoved(index - deleteList.size)
                                            adapter.notifyItemRangeChanged(0, list.size)
                                            deleteList.add(contact)
                                        }
                                    }
                                }
                                // Removes every deleted contact from list in one step once the
                                // loop no longer reads it by index.
                                list.removeAll(deleteList)
                                adapter.setAllCheck(false)
                                checkArray = arrayOf()
                                deleteList.clear()
                            }

                        })
                } else {
                    ToastUtils.showMsg("请选择要删除的联系人")
                }
            }
        }
    }

    /**
     * Opens a picker over external images; the chosen image comes back in onActivityResult.
     */
    private fun onFormList() {
        val intent = Intent(Intent.ACTION_PICK, null)
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
        startActivityForResult(intent, GALLERY_CODE)
    }

    /**
     * The picked image's content URI is turned into a file path by StringUtil.getPath before
     * PhotoFaceActivity receives it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            val uri = data?.data
            val path = StringUtil.getPath(requireActivity(), uri!!)
            PhotoFaceActivity.start(requireActivity(), path!!)
        }
    }

    /**
     * translationYBy is relative, so calls must alternate to bring the buttons back to rest; the
     * flag keeps that order. Collapsed: camera moves up 56dp, gallery 100dp and the add icon turns
     * to 45 degrees, and the next call reverses the moves and sets the rotation back to 0.
     */
    private fun showMoreButton() {
        if (showButtonFlag) {
            requireView().findViewById<FloatingActionButton>(R.id.cameraButton).animate()
                .translationYBy(DisplayUtils.dip2px(56F).toFloat()).setDuration(300).start()
            requireView().findViewById<FloatingActionButton>(R.id.selectButton).animate()
                .translationYBy(DisplayUtils.dip2px(100F).toFloat()).setDuration(300).start()
            requireView().findViewById<FloatingActionButton>(R.id.addButton).animate().rotation(0F)
                .setDuration(300).start()
        } else {
            requireView().findViewById<FloatingActionButton>(R.id.cameraButton).animate()
                .translationYBy(-DisplayUtils.dip2px(56F).toFloat()).setDuration(300).start()
            requireView().findViewById<FloatingActionButton>(R.id.selectButton).animate()
                .translationYBy(-DisplayUtils.dip2px(100F).toFloat()).setDuration(300).start()
            requireView().findViewById<FloatingActionButton>(R.id.addButton).animate().rotation(45F)
                .setDuration(300).start()
        }
        showButtonFlag = !showButtonFlag
    }

    /**
     * Shows the letter overlay, then scrolls to the first contact whose spell equals the letter;
     * the return leaves wordsChange at that first match, and no match leaves the list where it is.
     */
    override fun wordsChange(words: String) {
        updateWord(words)
        list.forEachIndexed { index, contacts ->
            if (words == contacts.spell) {
                smoothScroller.targetPosition = index
                requireView().findViewById<RecyclerView>(R.id.contacts).layoutManager!!
                    .startSmoothScroll(smoothScroller)
                return
            }
        }
    }

    /**
     * Shows the chosen letter in a large overlay above the list.
     */
    private fun updateWord(words: String) {
        requireView().findViewById<TextView>(R.id.wordsNavTv).text = words
        requireView().findViewById<TextView>(R.id.wordsNavTv).visibility = View.VISIBLE
        // Dropping pending hides restarts the 500 ms timer, so the overlay hides 500 ms after
        // the last letter change.
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed({
            requireView().findViewById<TextView>(R.id.wordsNavTv).visibility = View.GONE
        }, 500)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // A hide still pending would look up the view that is now gone.
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, and the range
     * check skips that case as well as any position past the end of list.
     */
    private fun findWords(recyclerView: RecyclerView) {
        val layoutManager = recyclerView.layoutManager
        if (layoutManager is LinearLayoutManager) {
            val pos = layoutManager.findFirstCompletelyVisibleItemPosition()
            if (pos in list.indices) {
                requireView().findViewById<WordsNavigationView>(R.id.wordsNav)
                    .setTouchIndex(list[pos].spell!!)
            }
        }
    }

    /**
     * Only a permanent denial brings up the settings dialog; after an ordinary denial nothing
     * happens and the add button can ask again.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
        if (requestCode == CAMERA_PERMISSIONS_CODE) {
            if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
                AppSettingsDialog.Builder(this)
                    .setTitle("提醒")
                    .setRationale("请在系统设置中打开相机权限, 否则应用无法正常运行")
                    .build()
                    .show()
            }
        }
    }

    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
        // Called for a partial grant too; the menu opens only once all three are granted.
        if (requestCode == CAMERA_PERMISSIONS_CODE && perms.size == 3) {
            showMoreButton()
        }
    }

    /**
     * Hands the result to EasyPermissions, which then calls onPermissionsGranted or
     * onPermissionsDenied above.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }


}
